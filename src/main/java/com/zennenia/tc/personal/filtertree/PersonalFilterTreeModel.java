/*
 * Exposes a copy of the filtered personal hierarchy to a JTree, wrapping each item in a
 * LinkedTreeNode together with its selection descriptor. setSelectionData must run first, because
 * until then the root is null. It rebuilds the tree recursively from the data holder, sorts every
 * level, indexes the nodes by item id and tells listeners the structure changed. fillSelectionData
 * carries descriptor edits made on the nodes back into that same selection data object.
 */
package com.zennenia.tc.personal.filtertree;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.personal.PersonalDataFiltered;
import com.zennenia.tc.tree.LinkedTreeNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class PersonalFilterTreeModel implements TreeModel {

    private final PersonalTreeNodeComparator comparator = new PersonalTreeNodeComparator();
    /**
     * Item id to node, rebuilt on each setSelectionData. If two nodes share an id, the one visited
     * later in the pre-order walk wins.
     */
    private final Map<Integer, LinkedTreeNode<PersonalTreeItemDescriptor>> nodesMap = new HashMap<>();
    private final Collection<TreeModelListener> listeners = new ArrayList<>();
    private final PersonalDataFiltered personalDataHolder;
    /**
     * The object passed to setSelectionData; fillSelectionData writes into it and returns it
     * rather than a copy.
     */
    private PersonalFilterTreeSelectionData selectionData = null;
    private LinkedTreeNode<PersonalTreeItemDescriptor> root = null;

    public PersonalFilterTreeModel(PersonalDataFiltered personalDataHolder) {
        this.personalDataHolder = personalDataHolder;
    }

    @Override
    public Object getRoot() {
        return root;
    }

    @Override
    public Object getChild(Object o, int i) {
        return castToTreeNode(o).getChildren()
                                .get(i);
    }

    @Override
    public int getChildCount(Object o) {
        return castToTreeNode(o).getChildrenCount();
    }

    @Override
    public boolean isLeaf(Object o) {
        // Leaf status comes from the item being an employee, not from the child count, so a
        // department with no children still shows as a folder.
        return castToTreeNode(o).getData().getDataItem()
                                                                         .isEmp();
    }

    @Override
    public void valueForPathChanged(TreePath treePath, Object o) {
        // Only forwards a nodes-changed event with the given value as source; no node data is
        // altered here.
        listeners.forEach(l -> l.treeNodesChanged(new TreeModelEvent(o, treePath)));
    }

    @Override
    public int getIndexOfChild(Object o, Object child) {
        return castToTreeNode(o).getChildren()
                                .indexOf((LinkedTreeNode<PersonalTreeItemDescriptor>) child);
    }

    @Override
    public void addTreeModelListener(TreeModelListener treeModelListener) {
        listeners.add(treeModelListener);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener treeModelListener) {
        listeners.remove(treeModelListener);
    }

    /**
     * Follows parent links up from the indexed node, then reverses, so the array runs root first.
     * For root, department 5 and employee 17, the id 17 yields [root, dept5, emp17]. An unknown id
     * gives null.
     */
    Object[] getTreePathToItem(int id) {
        LinkedTreeNode<PersonalTreeItemDescriptor> node = nodesMap.get(id);
        if (node == null) {
            return null;
        }

        List<Object> result = new ArrayList<>();
        for (; node != null; node = node.getParentNode()) {
            result.add(node);
        }
        Collections.reverse(result);
        return result.toArray();
    }

    public void setSelectionData(PersonalFilterTreeSelectionData selectionData) {
        this.selectionData = selectionData;
        nodesMap.clear();
        // The root's descriptor is always read under object id 0.
        root = new LinkedTreeNode<>(new PersonalTreeItemDescriptor((PersonalDataItem) personalDataHolder.getRoot(),
                                    selectionData.getByObjId(0)));

        // Order matters: children are built first, then every level is sorted, then the id map is
        // filled, and only then are listeners notified.
        addChildren(personalDataHolder, root, selectionData);
        sort(root);
        fillMap(root);
        listeners.forEach(l -> l.treeStructureChanged(new TreeModelEvent(root, getTreePathToItem(-1))));
    }

    public PersonalFilterTreeSelectionData fillSelectionData() {
        fillNodeSelectionData(root, selectionData);
        return selectionData;
    }

    /**
     * Pre-order walk writing each node's descriptor back by item id. Zero descriptors drop the
     * entry, and ids not present in the tree keep whatever the map already held.
     */
    private static void fillNodeSelectionData(LinkedTreeNode<PersonalTreeItemDescriptor> node,
                                              PersonalFilterTreeSelectionData selectionData) {
        PersonalTreeItemDescriptor treeItemDescriptor = node.getData();
        selectionData.setSelectionData(treeItemDescriptor.getDataItem().id, treeItemDescriptor.getDescriptor());
        node.getChildren()
            .forEach(child -> fillNodeSelectionData(child, selectionData));
    }

    private LinkedTreeNode<PersonalTreeItemDescriptor> castToTreeNode(Object o) {
        return (LinkedTreeNode<PersonalTreeItemDescriptor>) o;
    }

    /**
     * Depth-first copy of the holder's children in the holder's order. Each child's descriptor is
     * looked up by its id, giving 0 when none is stored.
     */
    private void addChildren(PersonalDataFiltered personalDataHolder, LinkedTreeNode<PersonalTreeItemDescriptor> parentNode,
                             PersonalFilterTreeSelectionData selectionData) {

        PersonalDataItem parentDataItem = parentNode.getData()
                                                    .getDataItem();
        int childrenCount = personalDataHolder.getChildCount(parentDataItem);

        for (int childrenIndex = 0; childrenIndex < childrenCount; childrenIndex++) {
            PersonalDataItem child = (PersonalDataItem) personalDataHolder.getChild(parentDataItem, childrenIndex);
            PersonalTreeItemDescriptor childTreeItemDescriptor = new PersonalTreeItemDescriptor(child,
                                                                                                selectionData.getByObjId(child.id));
            LinkedTreeNode<PersonalTreeItemDescriptor> childNode = parentNode.addChild(childTreeItemDescriptor);
            addChildren(personalDataHolder, childNode, selectionData);
        }
    }

    /**
     * Sorts each level independently with PersonalDataItem.comparator, recursing after the
     * parent's own children are ordered.
     */
    private void sort(LinkedTreeNode<PersonalTreeItemDescriptor> node) {
        node.sort(comparator);
        node.getChildren()
            .forEach(this::sort);
    }

    private void fillMap(LinkedTreeNode<PersonalTreeItemDescriptor> node) {
        nodesMap.put(node.getData()
                         .getDataItem().id, node);
        node.getChildren()
            .forEach(this::fillMap);
    }

    private static class PersonalTreeNodeComparator implements Comparator<LinkedTreeNode<PersonalTreeItemDescriptor>> {

        @Override
        public int compare(LinkedTreeNode<PersonalTreeItemDescriptor> treeNode1,
                           LinkedTreeNode<PersonalTreeItemDescriptor> treeNode2) {
            return PersonalDataItem.comparator.compare(treeNode1.getData()
                                                                .getDataItem(),
                                                       treeNode2.getData()
                                                                .getDataItem());
        }
    }
}

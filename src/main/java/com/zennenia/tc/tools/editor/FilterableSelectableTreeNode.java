/*
 * A Swing tree node that can hide children not matching a filter text while keeping the real
 * children list intact. filteredChildren is null when no filter is active; otherwise getChildAt,
 * getChildCount, getIndex and children answer from it, while the Pure methods still reach the real
 * children. filter and resetFilter change the visible list and return NodeEvents for each removed
 * or re-inserted child.
 */
package com.zennenia.tc.tools.editor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class FilterableSelectableTreeNode extends DefaultMutableTreeNode {
    public boolean isSelected;
    public boolean isTargeted;
    public boolean allChildrenSelected;

    public boolean isEnabled = true;

    /**
     * Null means unfiltered; when set, it holds the visible subset of children in their real
     * order.
     */
    protected Vector<FilterableSelectableTreeNode> filteredChildren;


    public FilterableSelectableTreeNode(Object o) {
        super(o);
    }

    public FilterableSelectableTreeNode getChildAtPure(int i) {
        return (FilterableSelectableTreeNode) super.getChildAt(i);
    }

    @Override
    public FilterableSelectableTreeNode getChildAt(int i) {
        if (filteredChildren != null) {
            return filteredChildren.elementAt(i);
        }
        return (FilterableSelectableTreeNode) super.getChildAt(i);
    }

    public int getChildCountPure() {
        return super.getChildCount();
    }

    @Override
    public int getChildCount() {
        if (filteredChildren != null) {
            return filteredChildren.size();
        }
        return super.getChildCount();
    }

    @Override
    public int getIndex(TreeNode node) {
        // A node that is not a real child gives -1; a real child hidden by the filter also gives
        // -1, since indexOf does not find it.
        if (!super.isNodeChild(node)) {
            return -1;
        }
        if (filteredChildren != null) {
            return filteredChildren.indexOf(node);
        }
        return super.getIndex(node);
    }

    @Override
    public Enumeration<TreeNode> children() {
        if (filteredChildren != null) {
            // Wraps the filtered enumeration only to widen its element type to TreeNode.
            return new Enumeration<TreeNode>() {
                private final Enumeration<FilterableSelectableTreeNode> original
                        = filteredChildren.elements();

                public boolean hasMoreElements() {
                    return original.hasMoreElements();
                }

                public TreeNode nextElement() {
                    return original.nextElement();
                }
            };
        }
        return super.children();
    }

    /**
     * Visible children when filtered; otherwise a snapshot of the real children that are
     * FilterableSelectableTreeNode.
     */
    public Enumeration<FilterableSelectableTreeNode> filteredChildrenEnumeration() {
        if (filteredChildren != null) {
            return filteredChildren.elements();
        } else {
            Vector<FilterableSelectableTreeNode> superChildren = new Vector<>();
            Enumeration<TreeNode> children = super.children();
            while (children.hasMoreElements()) {
                TreeNode node = children.nextElement();
                if (node instanceof FilterableSelectableTreeNode) {
                    superChildren.add((FilterableSelectableTreeNode) node);
                }
            }
            return superChildren.elements();
        }
    }

    public ArrayList<FilterableTreeModel.NodeEvents> filter(String text) {
        ArrayList<FilterableTreeModel.NodeEvents> result = new ArrayList<>();
        Vector<FilterableSelectableTreeNode> newFilteredChildren;

        // The new list starts from what is visible now, so a second filter call narrows the first
        // result; hidden nodes come back only through resetFilter.
        if (children != null) {
            if (filteredChildren == null) {
                newFilteredChildren = new Vector<>();
                for (TreeNode node : children) {
                    if (node instanceof FilterableSelectableTreeNode) {
                        newFilteredChildren.add((FilterableSelectableTreeNode) node);
                    }
                }

            } else {
                newFilteredChildren = new Vector<>(filteredChildren);
            }
        } else {
            newFilteredChildren = new Vector<>();
        }

        Enumeration<FilterableSelectableTreeNode> enumeration = filteredChildrenEnumeration();
        int removedObjects = 0;
        while (enumeration.hasMoreElements()) {
            FilterableSelectableTreeNode object = enumeration
                    .nextElement();
            // Children are filtered before this node tests them, so a branch whose children all
            // vanish now counts as a leaf, because isLeaf uses the overridden getChildCount.
            if (!object.isLeaf()) {
                result.addAll(object.filter(text));
            }
            // The match is a substring of the lower-cased node text; text itself is not
            // lower-cased, so callers pass it in lower case. A branch with any visible child stays
            // even when its own text does not match.
            if (!object.toString().toLowerCase().contains(text)) {
                if (object.isLeaf() || object.getChildCount() == 0) {
                    newFilteredChildren.remove(object);
                    FilterableSelectableTreeNode parent = (FilterableSelectableTreeNode) object.getParent();
                    // the old filtered list is still active here, so shift the index by the nodes removed before
                    result.add(new FilterableTreeModel.NodeEvents(parent, parent.getIndex(object) - removedObjects, object));
                    // E.g. visible [A,B,C] with A and B dropped: A reports 0 - 0 = 0, B reports 1
                    // - 1 = 0, matching removal one at a time.
                    removedObjects++;
                }
            }
        }
        // The new list is installed only after all events are computed, which the index shift
        // above relies on.
        this.filteredChildren = newFilteredChildren;
        return result;
    }

    public ArrayList<FilterableTreeModel.NodeEvents> resetFilter() {
        ArrayList<FilterableTreeModel.NodeEvents> result = new ArrayList<>();
        // A node that was never filtered returns no events and does not descend into its children.
        if (filteredChildren == null) return result;
        Vector<FilterableSelectableTreeNode> newFilteredChildren = new Vector<>(filteredChildren);
        for (int i = 0; i < children.size(); i++) {
            FilterableSelectableTreeNode e = (FilterableSelectableTreeNode) children.get(i);
            // Walks real children in order and inserts each missing one at its real index; e.g.
            // real [A,B,C] with visible [B]: A goes in at 0, B matches at 1, C goes in at 2,
            // giving events at 0 and 2.
            if (newFilteredChildren.size() <= i || e != newFilteredChildren.get(i)) {
                newFilteredChildren.insertElementAt(e, i);
                result.add(new FilterableTreeModel.NodeEvents(this, i, null));
            }
            // Resets descendants too, appending their events after this child's own.
            if (e.children != null && !e.children.isEmpty()) {
                result.addAll(e.resetFilter());
            }
        }
        // Dropping the list returns to the real children; the copy was only used to compute
        // indices.
        filteredChildren = null;
        return result;
    }
}

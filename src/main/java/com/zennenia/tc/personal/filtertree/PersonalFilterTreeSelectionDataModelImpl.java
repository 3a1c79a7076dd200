/*
 * Works out the selection mode of a node in a tree of personal items from the byte descriptor that
 * each node stores, and toggles it. A node counts as selected or auto by its own descriptor,
 * unless that descriptor is in base mode; then it takes the state of the nearest ancestor that is
 * not in base mode. Items whose data item reports isEmp() are only SELECTED or NOT_SELECTED, while
 * other nodes combine their children's modes recursively. changeSelectionMode reads the current
 * mode, rewrites the node's descriptor and resets every descendant to base mode, so the
 * descendants then follow the node.
 */
package com.zennenia.tc.personal.filtertree;

import com.zennenia.tc.tree.LinkedTreeNode;

public class PersonalFilterTreeSelectionDataModelImpl implements PersonalFilterTreeSelectionDataModel {

    @Override
    public SelectionMode getSelectionMode(LinkedTreeNode<PersonalTreeItemDescriptor> descriptorNode) {
        // For an isEmp() item the children are never consulted; only its own or inherited selected
        // state counts.
        if (descriptorNode.getData().getDataItem().isEmp()) {
            return isSelectedOrAuto(descriptorNode) ? SelectionMode.SELECTED : SelectionMode.NOT_SELECTED;
        }

        // Example: a node in base mode under a parent that is selected counts as auto; if one of
        // its children then evaluates to NOT_SELECTED, the node yields PART_SELECTED_WITH_AUTO.
        boolean isAutoAdd = isSelectedOrAuto(descriptorNode);
        if (isAutoAdd) {
            for (var child : descriptorNode.getChildren()) {
                // The recursion walks the whole subtree below this node, so each call costs time
                // in proportion to the subtree's size.
                if (getSelectionMode(child) != SelectionMode.SELECTED) {
                    return SelectionMode.PART_SELECTED_WITH_AUTO;
                }
            }
            return SelectionMode.SELECTED;
        } else {
            for (var child : descriptorNode.getChildren()) {
                // A child that is SELECTED or either partial mode is enough to make this
                // unselected node PART_SELECTED.
                if (getSelectionMode(child) != SelectionMode.NOT_SELECTED) {
                    return SelectionMode.PART_SELECTED;
                }
            }
            return SelectionMode.NOT_SELECTED;
        }
    }

    /**
     * Current to next selection mode mapping:
     * <ul>
     *     <li>{@link SelectionMode#NOT_SELECTED} -> {@link SelectionMode#SELECTED}</li>
     *     <li>{@link SelectionMode#SELECTED} -> {@link SelectionMode#NOT_SELECTED}</li>
     *     <li>{@link SelectionMode#PART_SELECTED} -> {@link SelectionMode#SELECTED}</li>
     *     <li>{@link SelectionMode#PART_SELECTED_WITH_AUTO} -> {@link SelectionMode#SELECTED}</li>
     * </ul>
     */
    @Override
    public void changeSelectionMode(LinkedTreeNode<PersonalTreeItemDescriptor> descriptorNode) {
        SelectionMode currentSelectionMode = getSelectionMode(descriptorNode);
        setNodeSelected(descriptorNode, currentSelectionMode != SelectionMode.SELECTED);
    }

    /**
     * A root in base mode has no parent to inherit from, so it resolves to false.
     */
    private boolean isSelectedOrAuto(LinkedTreeNode<PersonalTreeItemDescriptor> descriptorNode) {
        byte descriptor = descriptorNode.getData().getDescriptor();
        if (PersonalDescriptors.isBaseMode(descriptor)) {
            return isParentAutoAdd(descriptorNode);
        }
        return PersonalDescriptors.isSelectedOrAuto(descriptor);
    }

    private boolean isParentAutoAdd(LinkedTreeNode<PersonalTreeItemDescriptor> descriptorNode) {
        LinkedTreeNode<PersonalTreeItemDescriptor> parentNode = descriptorNode.getParentNode();
        if (parentNode == null) {
            return false;
        }
        return isSelectedOrAuto(parentNode);
    }

    private void setNodeSelected(LinkedTreeNode<PersonalTreeItemDescriptor> descriptorNode, boolean isSelected) {
        byte descriptor = descriptorNode.getData().getDescriptor();
        // If the parent already auto-selects, selecting means falling back to base mode to
        // inherit, and deselecting sets the flag off explicitly. Otherwise selecting sets the flag
        // on, and deselecting returns to base mode, which inherits the parent's unselected state.
        if (isParentAutoAdd(descriptorNode)) {
            descriptor = isSelected ? PersonalDescriptors.setBaseMode(descriptor) : PersonalDescriptors.setSelected(descriptor, false);
        } else {
            descriptor = isSelected ? PersonalDescriptors.setSelected(descriptor, true) : PersonalDescriptors.setBaseMode(descriptor);
        }
        descriptorNode.getData().setDescriptor(descriptor);
        // Explicit choices made lower in the subtree are discarded, so every descendant follows
        // this node's new state.
        descriptorNode.getChildren().forEach(this::setBaseModeRecursive);
    }

    private void setBaseModeRecursive(LinkedTreeNode<PersonalTreeItemDescriptor> descriptorNode) {
        byte descriptor = descriptorNode.getData().getDescriptor();
        descriptorNode.getData().setDescriptor(PersonalDescriptors.setBaseMode(descriptor));
        descriptorNode.getChildren().forEach(this::setBaseModeRecursive);
    }
}

/*
 * Lets the tree renderer and other callers read and toggle a node's checkbox selection mode.
 */
package com.zennenia.tc.personal.filtertree;

import com.zennenia.tc.tree.LinkedTreeNode;

public interface PersonalFilterTreeSelectionDataModel {

    SelectionMode getSelectionMode(LinkedTreeNode<PersonalTreeItemDescriptor> node);

    void changeSelectionMode(LinkedTreeNode<PersonalTreeItemDescriptor> node);
}

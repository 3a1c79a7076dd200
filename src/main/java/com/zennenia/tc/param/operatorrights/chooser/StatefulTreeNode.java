package com.zennenia.tc.param.operatorrights.chooser;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node of StatefulTree: the object it shows and the node's current state. Its text (toString)
 * is the object's text.
 *
 * @param <T> Tree node type
 * @param <S> Tree node state type
 */
public class StatefulTreeNode<T, S> extends DefaultMutableTreeNode {
    private S state;

    public StatefulTreeNode(T userObject, S state) {
        super(userObject);
        this.state = state;
    }

    /**
     * The cast is unchecked. If setUserObject stored a value of another type, the
     * ClassCastException surfaces at the caller that uses the result as T.
     */
    @Override
    @SuppressWarnings("unchecked")
    public T getUserObject() {
        return (T) super.getUserObject();
    }

    public S getState() {
        return state;
    }

    public void setState(S state) {
        this.state = state;
    }
}

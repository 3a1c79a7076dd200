package com.zennenia.tc.param.operatorrights.chooser;

import javax.swing.JLabel;

/**
 * State view interface
 *
 * @param <T> Tree node type
 * @param <S> State type
 */
public interface StateView<T, S> {
    /**
     * Draws item for specified node in specified state on specified label
     *
     * @param label Label to paint on
     * @param object Object represented by the tree node
     * @param state Item state
     */
    void draw(JLabel label, T object, S state);
}

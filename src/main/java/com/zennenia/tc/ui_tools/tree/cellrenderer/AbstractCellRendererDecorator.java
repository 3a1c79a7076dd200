/*
 * Base for tree cell renderers that wrap another renderer and keep it for subclasses to delegate
 * to.
 */
package com.zennenia.tc.ui_tools.tree.cellrenderer;

import javax.swing.tree.TreeCellRenderer;

public abstract class AbstractCellRendererDecorator implements TreeCellRenderer {

    protected TreeCellRenderer decorated;

    public AbstractCellRendererDecorator(TreeCellRenderer decorated) {
        this.decorated = decorated;
    }
}

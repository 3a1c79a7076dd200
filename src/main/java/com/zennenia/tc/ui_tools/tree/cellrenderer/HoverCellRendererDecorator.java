/*
 * Highlights the tree row under the mouse pointer by tinting the background of the component that
 * the wrapped renderer returns. The constructor adds a mouse-motion listener to the tree. That
 * listener records the hovered path and row in oldPath and oldRow and repaints the bounds of the
 * old and new rows when the hover target changes. The tree then calls the rendering method for
 * those rows, and it tints a cell only when its value is the same object as the last component of
 * oldPath.
 */
package com.zennenia.tc.ui_tools.tree.cellrenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A JTree cell renderer decorator implementation, highlighting cells which mouse hovers over
 */
public class HoverCellRendererDecorator extends AbstractCellRendererDecorator {

    /**
     * Last hovered path, or null while the pointer is over no row; the renderer reads it to decide
     * which cell to tint.
     */
    private TreePath oldPath;
    /**
     * Row index of oldPath, or -1 once the pointer has left every row; it starts at 0 before any
     * mouse movement.
     */
    private int oldRow;
    private final Color hoverColor;

    public HoverCellRendererDecorator(final TreeCellRenderer decorated, final JTree tree) {
        super(decorated);

        // The look and feel must define this key, since a null color would make the next line
        // throw NullPointerException.
        Color color = UIManager.getColor("Tree.selectionBackground");
        // Keeps the selection hue but sets alpha 80 of 255, so the hover tint reads as a lighter
        // shade of selection.
        hoverColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), 80);

        final MouseMotionAdapter mouseMotionAdapter = new MouseMotionAdapter() {

            @Override
            public void mouseMoved(MouseEvent mouseEvent) {
                int selRow = tree.getRowForLocation(mouseEvent.getX(), mouseEvent.getY());

                // A negative row means the pointer is over no row, so only the previous row needs
                // repainting to erase its tint.
                if (selRow < 0) {
                    if (oldRow != -1) {
                        Rectangle rectangle = tree.getRowBounds(oldRow);

                        if (rectangle != null) {
                            tree.repaint(rectangle);
                        }
                    }

                    oldPath = null;
                    oldRow = selRow;
                } else {
                    final TreePath selectedPath = tree.getPathForLocation(mouseEvent.getX(), mouseEvent.getY());

                    // Repaints only when the hovered path changes, so moving within one row
                    // triggers no repaint.
                    if (selectedPath != null && !selectedPath.equals(oldPath)) {
                        if (oldRow != -1) {
                            final Rectangle rectangle = tree.getRowBounds(oldRow);
                            if (rectangle != null) {
                                tree.repaint(rectangle);
                            }
                        }

                        Rectangle rectangle = tree.getRowBounds(selRow);

                        tree.repaint(rectangle);

                        oldPath = selectedPath;
                        oldRow = selRow;
                    }
                }
            }
        };

        tree.addMouseMotionListener(mouseMotionAdapter);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

        // The cast requires the wrapped renderer to return a JComponent, otherwise it throws
        // ClassCastException.
        final JComponent comp = (JComponent) decorated.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        // Selected cells are left non-opaque so no background from here is filled in behind the
        // selection painting.
        comp.setOpaque(!sel);

        // Identity comparison: the cell is tinted only if its value is the exact node object at
        // the end of the hovered path.
        boolean highlight = oldPath != null && value == oldPath.getLastPathComponent();

        comp.setBackground(highlight ? hoverColor : null);

        return comp;
    }
}

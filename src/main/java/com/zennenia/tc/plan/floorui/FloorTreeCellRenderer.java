/*
 * Draws plan tree nodes. Nodes that allow children get a folder icon, open when expanded, with
 * bold text, or italic bold when the floor id is 0; other nodes get a document icon with plain
 * text. Colors are applied on each call: modified items turn blue, and a selected row in a focused
 * tree uses the look-and-feel selection foreground, which also recolors the icon.
 */
package com.zennenia.tc.plan.floorui;

import com.zennenia.tc.Common;
import com.zennenia.tc.plan.objects.PlanFloor;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class FloorTreeCellRenderer extends DefaultTreeCellRenderer {
    /**
     * Read once from the look-and-feel defaults when the renderer is built, so a later theme
     * change needs a new renderer.
     */
    private final Color foregroundColor = UIManager.getLookAndFeelDefaults().getColor("Tree.foreground");
    private final Color selectionForegroundColor = UIManager.getLookAndFeelDefaults().getColor("Tree.selectionForeground");
    private final FlatSVGIcon depIconNormal = Common.createFlatSVGIcon("tree-folder-closed.svg",
            Common.IconType.NORMAL);
    private final FlatSVGIcon depIconExpanded = Common.createFlatSVGIcon("tree-folder-open.svg",
            Common.IconType.NORMAL);
    private final FlatSVGIcon itemIcon = Common.createFlatSVGIcon("tree-doc-item.svg",
            Common.IconType.NORMAL);
    private final Font plainFont = new JLabel().getFont();
    private final Font boldFont = plainFont.deriveFont(Font.BOLD);
    private final Font italicBoldFont = plainFont.deriveFont(Font.BOLD | Font.ITALIC);

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The superclass hands back the same label on every call, so the foreground is reset
        // before any override.
        JLabel comp = (JLabel)super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        comp.setForeground(foregroundColor);
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
        PlanFloor item = (PlanFloor)node.getUserObject();

        if (node.getAllowsChildren()) {
            comp.setIcon(expanded ? depIconExpanded : depIconNormal);
            comp.setFont(item.getId() == 0 ? italicBoldFont : boldFont);
        } else {
            comp.setIcon(itemIcon);
            comp.setFont(plainFont);
        }

        // Applied before the selection check, so the selection color wins when both hold.
        if (item.isModified()) {
            comp.setForeground(ColorHandler.ForegroundColor.THEME_BLUE.getColor());
        }

        if (sel && tree.hasFocus()) {
            comp.setForeground(selectionForegroundColor);
        }

        Common.changeColorOfFlatSVGIconInTree(comp.getIcon(), sel && tree.hasFocus());
        return comp;
    }
}

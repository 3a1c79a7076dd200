/*
 * Draws each node of a personal tree as a tristate checkbox with an icon label on its right, using
 * the node's FilterableSelectableTreeNode flags and its PersonalDataItem. One panel instance is
 * reused for every row, so each call resets the label colour, icon, text and checkbox state before
 * returning itself. Icons and colours are loaded once into static fields shared by all renderers.
 */
package com.zennenia.tc.tools.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.JTristateCheckBox;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

public class PersonalCheckBoxCellRenderer extends JPanel implements TreeCellRenderer {
    /**
     * Read from the look-and-feel defaults once, when the class is loaded.
     */
    static Color selectionForeground  = UIManager.getLookAndFeelDefaults().getColor("Tree.selectionForeground");
    static Color nonSelectionForeground  = UIManager.getLookAndFeelDefaults().getColor("Tree.foreground");
    static FlatSVGIcon iconEmpNoPhotoNormal = Common.createFlatSVGIcon("personaltree-emp-nophoto.svg",Common.IconType.NORMAL);
    static FlatSVGIcon iconEmpWithPhotoNormal = Common.createFlatSVGIcon("personaltree-emp-withphoto.svg",Common.IconType.NORMAL);
    static FlatSVGIcon iconCarNormal = Common.createFlatSVGIcon("personaltree-car.svg",Common.IconType.NORMAL);
    static FlatSVGIcon iconDepGuest = Common.createFlatSVGIcon("personaltree-guest.svg", Common.IconType.NORMAL);
    static FlatSVGIcon iconDepNormal = Common.createFlatSVGIcon("tree-folder-closed.svg", Common.IconType.NORMAL);
    static FlatSVGIcon iconDepExpanded = Common.createFlatSVGIcon("tree-folder-open.svg", Common.IconType.NORMAL);
    static FlatSVGIcon iconQrNormal = Common.createFlatSVGIcon("toolicon-qr-hover-small.svg", Common.IconType.NORMAL);

    JTristateCheckBox checkBox;
    JLabel label;

    public PersonalCheckBoxCellRenderer() {
        super();
        setLayout(new BorderLayout());
        checkBox = new JTristateCheckBox();
        label = new JLabel();
        add(checkBox, BorderLayout.CENTER);
        add(label, BorderLayout.EAST);
        label.setOpaque(false);
        this.setOpaque(false);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {

        // A null node returns the panel as it was left by the previous row.
        FilterableSelectableTreeNode cn = (FilterableSelectableTreeNode) value;
        if (cn == null) return this;

        // Reset first, because the shared label may still carry the gray or selection colour from
        // the previous row.
        label.setForeground(nonSelectionForeground);

        // Every node's user object must be a PersonalDataItem, otherwise this cast throws
        // ClassCastException.
        PersonalDataItem item = (PersonalDataItem) ((FilterableSelectableTreeNode) value).getUserObject();

        switch (item.getEmpType()) {
            case AUTO_PERSONAL, AUTO_OFFICIAL -> {
                label.setIcon(iconCarNormal);
            }
            case GUEST -> {
                label.setIcon(iconDepGuest);
            }
            case QR_CODE -> {
                label.setIcon(iconQrNormal);
            }
            // Other types: leaves get a photo or no-photo icon, inner nodes an open or closed
            // folder depending on expansion; fired items are drawn gray.
            default -> {
                if(leaf) label.setIcon(item.isPhotoAvailable() ? iconEmpWithPhotoNormal : iconEmpNoPhotoNormal);
                else label.setIcon(expanded ? iconDepExpanded : iconDepNormal);
                if(item.isFired()) label.setForeground(ColorHandler.ForegroundColor.THEME_GRAY.getColor());
            }
        }

        // Leaves show only two states. Inner nodes show SELECTED when allChildrenSelected is set,
        // DONT_CARE when only isSelected is set, and NOT_SELECTED otherwise.
        if(leaf) {
            checkBox.setThirdStateEnabled(false);
            checkBox.setSelected(cn.isSelected);
        }
        else {
            checkBox.setThirdStateEnabled(true);
            checkBox.setState(cn.allChildrenSelected ? JTristateCheckBox.State.SELECTED : (cn.isSelected ? JTristateCheckBox.State.DONT_CARE : JTristateCheckBox.State.NOT_SELECTED));
        }

        label.setText(value.toString());

        // The selection colour applies only when the row is selected and the tree has focus; the
        // icon is recoloured to match.
        if (selected && tree.hasFocus()) label.setForeground(selectionForeground);
        Common.changeColorOfFlatSVGIconInTree(label.getIcon(), selected && tree.hasFocus());

        return this;
    }
}

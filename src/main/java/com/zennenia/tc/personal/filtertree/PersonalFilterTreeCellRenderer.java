/*
 * Draws each row of the personal filter tree as a panel with a checkbox on the left and a styled
 * label in the centre. The label comes from the superclass. It then gets a font by tree level, an
 * icon by employee type and leaf state, and a colour for locked, fired or focused-selected rows.
 * The checkbox shows the selection mode read from the shared selection data model. One panel and
 * one checkbox are reused for every row, so each call resets all of their visible state.
 */
package com.zennenia.tc.personal.filtertree;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.RulebindingRepo;
import com.zennenia.tc.personal.filtertree.icon.PartSelectedIcon;
import com.zennenia.tc.personal.lock.PersonalLockService;
import com.zennenia.tc.personal.lock.PersonalLockServiceImpl;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.tree.LinkedTreeNode;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

public class PersonalFilterTreeCellRenderer extends DefaultTreeCellRenderer {

    /**
     * Source of each node's checkbox state; only getSelectionMode is used here.
     */
    private final PersonalFilterTreeSelectionDataModel selectionDataModel;

    /**
     * Read once from the look-and-feel defaults when the renderer is built and reapplied to every
     * row before any override.
     */
    private final Color foregroundColor = UIManager.getLookAndFeelDefaults().getColor("Tree.foreground");

    private final Color selectionForegroundColor = UIManager.getLookAndFeelDefaults().getColor("Tree.selectionForeground");

    /**
     * Built once per renderer; isPersonLocked is asked about every painted item.
     */
    private final PersonalLockService personalLockService = new PersonalLockServiceImpl(Database.getPersonalLockHolder(),
                                                                                       RepositoryProvider.getInstance().getRepository(RulebindingRepo.class), Globals.get());

    final FlatSVGIcon iconEmpNoPhotoNormal;
    final FlatSVGIcon iconEmpWithPhotoNormal;
    final FlatSVGIcon iconCarNormal;
    final FlatSVGIcon iconDepGuest;
    final FlatSVGIcon iconDepNormal;
    final FlatSVGIcon iconDepExpanded;
    final FlatSVGIcon iconQrNormal;

    final Font fontPlain;
    final Font fontBold;
    final Font fontItalicBold;

    /**
     * Single shared container returned for every row, so nothing set for one row may be left unset
     * for the next.
     */
    private final JPanel panelComponent = new JPanel(new BorderLayout());
    private final JCheckBox checkBox = new PersonalFilterTreeCheckBox();

    public PersonalFilterTreeCellRenderer(PersonalFilterTreeSelectionDataModel selectionDataModel, Font fontPlain) {
        this.selectionDataModel = selectionDataModel;

        iconEmpNoPhotoNormal = Common.createFlatSVGIcon("personaltree-emp-nophoto.svg", Common.IconType.NORMAL);
        iconEmpWithPhotoNormal = Common.createFlatSVGIcon("personaltree-emp-withphoto.svg", Common.IconType.NORMAL);
        iconCarNormal = Common.createFlatSVGIcon("personaltree-car.svg", Common.IconType.NORMAL);
        iconDepGuest = Common.createFlatSVGIcon("personaltree-guest.svg", Common.IconType.NORMAL);
        iconDepNormal = Common.createFlatSVGIcon("tree-folder-closed.svg", Common.IconType.NORMAL);
        iconDepExpanded = Common.createFlatSVGIcon("tree-folder-open.svg", Common.IconType.NORMAL);
        iconQrNormal = Common.createFlatSVGIcon("toolicon-qr-hover-small.svg", Common.IconType.NORMAL);

        this.fontPlain = fontPlain;
        fontBold = fontPlain.deriveFont(Font.BOLD);
        fontItalicBold = fontPlain.deriveFont(Font.BOLD | Font.ITALIC);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree jTree, Object object, boolean selected, boolean expanded, boolean leaf,
                                                  int row, boolean hasFocus) {

        // The superclass sets text, selection background and a default icon on its label, which
        // this method then overrides.
        JLabel component = (JLabel) super.getTreeCellRendererComponent(jTree, object, selected, expanded, leaf, row, hasFocus);
        // Every tree value is assumed to be a LinkedTreeNode of PersonalTreeItemDescriptor; any
        // other value ends in a ClassCastException.
        LinkedTreeNode<PersonalTreeItemDescriptor> personalItemNode = (LinkedTreeNode<PersonalTreeItemDescriptor>) object;
        PersonalDataItem personalItem = personalItemNode.getData()
                                                        .getDataItem();
        panelComponent.setFocusable(false);
        panelComponent.setRequestFocusEnabled(false);
        panelComponent.setOpaque(false);
        component.setForeground(foregroundColor);

        // The root is bold, other branch nodes are bold italic and leaves are plain.
        component.setFont(personalItem.isRoot() ? fontBold : (leaf ? fontPlain : fontItalicBold));

        // Colour precedence follows call order: the default colour, then error red for locked
        // people, then grey for fired items in the default branch, and finally the selection
        // colour when the row is selected in a focused tree.
        if (personalLockService.isPersonLocked(personalItem)) {
            component.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
        }

        switch (personalItem.getEmpType()) {
            case AUTO_PERSONAL:
            case AUTO_OFFICIAL:
                component.setIcon(iconCarNormal);
                break;
            case GUEST:
                component.setIcon(iconDepGuest);
                break;
            case QR_CODE:
                component.setIcon(iconQrNormal);
                break;
            default:
                // Leaves get a person icon that depends on whether a photo exists; branch nodes
                // get an open or closed folder that follows the expanded flag.
                if (leaf) {
                    component.setIcon(personalItem.isPhotoAvailable() ? iconEmpWithPhotoNormal : iconEmpNoPhotoNormal);
                } else {
                    component.setIcon(expanded ? iconDepExpanded : iconDepNormal);
                }

                if (personalItem.isFired()) {
                    component.setForeground(ColorHandler.ForegroundColor.THEME_GRAY.getColor());
                }
                break;
        }

        checkBox.setEnabled(true);
        checkBox.setFont(fontPlain);
        checkBox.setFocusable(false);
        checkBox.setOpaque(false);

        // Both partial modes draw a custom icon, whose flag marks the variant with auto. Every
        // other mode clears the icon so the checkbox falls back to its default look. Only SELECTED
        // ticks the box, so partial rows show unticked under the custom icon.
        SelectionMode selectionMode = selectionDataModel.getSelectionMode(personalItemNode);
        if (selectionMode == SelectionMode.PART_SELECTED || selectionMode == SelectionMode.PART_SELECTED_WITH_AUTO) {
            checkBox.setIcon(new PartSelectedIcon(selectionMode == SelectionMode.PART_SELECTED_WITH_AUTO));
        } else {
            checkBox.setIcon(null);
        }
        checkBox.setSelected(selectionMode == SelectionMode.SELECTED);

        // Adding to the same BorderLayout regions again replaces what the previous row placed
        // there, and Swing detaches the label from its old parent first.
        panelComponent.add(checkBox, BorderLayout.WEST);
        panelComponent.add(component, BorderLayout.CENTER);

        panelComponent.setOpaque(false);
        if (selected && jTree.hasFocus()) {
            component.setForeground(selectionForegroundColor);
        }
        // Called for every row with true or false, so the icon colour follows whether this
        // particular row is selected in a focused tree.
        Common.changeColorOfFlatSVGIconInTree(component.getIcon(), selected && jTree.hasFocus());

        return panelComponent;
    }
}

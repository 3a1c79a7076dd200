/*
 * Renders each hardware tree row as a checkbox with a status label to its east. For a device row,
 * the label's icon and colour come from the shared TurnStateData: an online device gets an icon
 * for its management state, and a device with no data or offline gets the offline icon in the
 * error colour. Group rows show a folder icon and a three-state checkbox built from the node's
 * selection flags. One panel instance serves every row, so each call resets the label colour
 * before choosing a new one.
 */
package com.zennenia.tc.tools.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.JTristateCheckBox;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hw.MngState;
import com.zennenia.tc.hw.TurnStateData;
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

public class HwDataItemCellRenderer
    extends JPanel
    implements TreeCellRenderer
{
    /**
     * Read once from the look-and-feel defaults when the class loads, because the fields are
     * static final.
     */
    private static final Color selectionForeground = UIManager.getLookAndFeelDefaults().getColor("Tree.selectionForeground");
    private static final Color nonSelectionForeground = UIManager.getLookAndFeelDefaults().getColor("Tree.foreground");

    /**
     * When false, each render disables the checkbox and also clears the node's isEnabled flag.
     */
    private boolean isEditable = true;

    protected FlatSVGIcon iconFolderNormal = Common.createFlatSVGIcon("tree-folder-closed.svg", Common.IconType.NORMAL);
    protected FlatSVGIcon iconFolderExpanded = Common.createFlatSVGIcon("tree-folder-open.svg", Common.IconType.NORMAL);
    protected FlatSVGIcon iconLocked = Common.createFlatSVGIcon("hwtree-lockedmode.svg", Common.IconType.NORMAL);
    protected FlatSVGIcon iconUnlocked = Common.createFlatSVGIcon("hwtree-unlockedmode.svg", Common.IconType.NORMAL);
    protected FlatSVGIcon iconNormal = Common.createFlatSVGIcon("hwtree-normalmode.svg", Common.IconType.NORMAL);
    protected FlatSVGIcon iconOffline = Common.createFlatSVGIcon("hwtree-offline.svg", Common.IconType.NORMAL);
    protected FlatSVGIcon iconUnconfigured = Common.createFlatSVGIcon("hwtree-unconfigured.svg", Common.IconType.NORMAL);

    private final JTristateCheckBox checkBox;
    private final JLabel label;

    public HwDataItemCellRenderer() {
        super();
        setLayout(new BorderLayout());
        checkBox = new JTristateCheckBox();
        label = new JLabel();
        add(checkBox, BorderLayout.CENTER);
        add(label, BorderLayout.EAST);
        label.setOpaque(false);
        setOpaque(false);
    }
    
    public HwDataItemCellRenderer(boolean isEditable) {
        this();
        this.isEditable = isEditable;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
        boolean hasFocus)
    {
        // The tree must hold FilterableSelectableTreeNode values that wrap HwDataItem objects; any
        // other type fails these casts with a ClassCastException.
        FilterableSelectableTreeNode treeNode = (FilterableSelectableTreeNode) value;
        HwDataItem item = (HwDataItem) treeNode.getUserObject();

        // Reset first because the panel is shared, so a previous row's blue or error colour would
        // otherwise carry over.
        label.setForeground(nonSelectionForeground);

        int iDev = item.getId();
        // An id of -1 marks a no-data entry: it gets only the no-data text, with no state lookup
        // and no checkbox update.
        if(iDev == -1){
            label.setText(Common.getStr("DevTab.DevState.NoData"));
        } else {
            label.setText(item.toString());
            TurnStateData xData = TurnStateData.get();

            // For example, a device with data that is online and LOCKED gets the locked icon in
            // theme blue, while an online device in any state other than the three checked gets
            // the unconfigured icon in the default colour.
            if (!item.isGroup()){
                if (xData.isDataAvailable(iDev)) {
                    if (xData.isApOnline(iDev)) {
                        MngState eMngState = xData.getApMngState(iDev);
                        if (eMngState == MngState.NORMAL) {
                            label.setIcon(iconNormal);
                        }
                        else
                        if (eMngState == MngState.LOCKED) {
                            label.setIcon(iconLocked);
                            label.setForeground(ColorHandler.ForegroundColor.THEME_BLUE.getColor());
                        }
                        else
                        if (eMngState == MngState.UNLOCKED) {
                            label.setIcon(iconUnlocked);
                            label.setForeground(ColorHandler.ForegroundColor.THEME_BLUE.getColor());
                        }
                        else {
                            label.setIcon(iconUnconfigured);
                        }
                    }
                    else {
                        label.setIcon(iconOffline);
                        label.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
                    }
                }
                else {
                    label.setIcon(iconOffline);
                    label.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
                }

                // Device checkboxes are two-state and simply mirror the node's isSelected flag.
                checkBox.setThirdStateEnabled(false);
                checkBox.setSelected(treeNode.isSelected);
            }
            else{
                label.setIcon(expanded ? iconFolderExpanded : iconFolderNormal);
                checkBox.setThirdStateEnabled(true);
                // SELECTED when allChildrenSelected is set, DONT_CARE when only isSelected is set,
                // NOT_SELECTED when neither is.
                checkBox.setState(treeNode.allChildrenSelected ? JTristateCheckBox.State.SELECTED :
                                  (treeNode.isSelected ? JTristateCheckBox.State.DONT_CARE : JTristateCheckBox.State.NOT_SELECTED));
            }
        }

        // The selection colour applies only while the tree has focus, and it overrides any status
        // colour chosen above.
        if (sel && tree.hasFocus()) {
            label.setForeground(selectionForeground);
        }

        // Tints the SVG icon with the final label colour, so icon and text always match, including
        // after the selection override.
        Common.setCustomColorFilterForFlatSVGIcon(label.getIcon(), label.getForeground());

        checkBox.setEnabled(isEditable);
        // Painting writes the editable flag into the node, so node state changes as a side effect
        // of rendering.
        treeNode.isEnabled = isEditable;

        // The same panel is returned for every row.
        return this;
    }
}

/*
 * Lets the user edit a monitoring item's storage-device tabs, building on the generic matrix edit
 * panel. setMonItemImpl takes the tabs and deletedTabs lists from the item, and the rest of the
 * panel works on those lists. Selecting a row in the tab table shows a properties strip with that
 * tab's device name. The "..." button opens a device chooser and writes the single chosen device
 * into the selected tab. Tabs with no device are drawn in the error colour, both in the table and
 * in the label.
 */
package com.zennenia.tc.monitoringV3.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Ecos.AddStorageDeviceDialog;
import com.zennenia.tc.Integration.Ecos.tools.database.EcosStorageDeviceDataHolderOperatorRightsAware;
import com.zennenia.tc.Integration.StorageDevices.Personal.StorageDeviceOverviewData;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem;
import com.zennenia.tc.monitoringV3.sqlobjects.StorageDeviceObjectsMatrixTab;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

public class StorageDeviceObjectsEditPanel extends AbstractMatrixEditPanel<StorageDeviceObjectsMatrixTab> {

    private JLabel storageDeviceLabel;

    public StorageDeviceObjectsEditPanel(int panelWidth) {
        super(panelWidth);
    }

    @Override
    protected void initializeTabPropertiesPanel() {

        // The strip uses absolute positioning (null layout), so these bounds and the bounds of its
        // children fix where it sits below the table, at y 380, and how the label and button line
        // up.
        tabPropertiesPanel = new JPanel();
        tabPropertiesPanel.setBorder(BorderFactory.createTitledBorder(getTabPropertiesTitle()));
        tabPropertiesPanel.setLayout(null);
        tabPropertiesPanel.setBounds(0, 380, panelWidth - 5, 60);
        add(tabPropertiesPanel);

        storageDeviceLabel = new JLabel();
        storageDeviceLabel.setBounds(10, 20, 230, 20);
        storageDeviceLabel.setHorizontalAlignment(JLabel.LEFT);
        storageDeviceLabel.setBorder(BorderFactory.createLineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        tabPropertiesPanel.add(storageDeviceLabel);

        selectElementPropButton = new JButton("...");
        selectElementPropButton.setBounds(240, 20, 30, 20);
        selectElementPropButton.addActionListener(e -> {
            // A click with no selected row does nothing, because the chosen device would have no
            // tab to go into.
            int row = tabTable.getSelectedRow();
            if (row < 0) {
                return;
            }

            // select storage device
            List<StorageDeviceOverviewData> allDevices = new ArrayList<>(EcosStorageDeviceDataHolderOperatorRightsAware.getInstance().findAll());
            // The devices used by every tab, including the selected one, are passed to the dialog
            // as pre-selected. A tab with no device adds a null entry, which Stream.toList keeps.
            List<StorageDeviceOverviewData> preSelectedDevices = tabs.stream().map(StorageDeviceObjectsMatrixTab::getStorageDevice).toList();
            List<StorageDeviceOverviewData> selectedDevices = AddStorageDeviceDialog.execute(
                    SwingUtilities.windowForComponent(this),
                    0, allDevices, preSelectedDevices
            );
            // A null result, or a choice of zero or several devices, leaves the tab unchanged.
            // Picking two devices does not fall back to the first one.
            if (selectedDevices == null || selectedDevices.size() != 1) {
                return;
            }

            StorageDeviceOverviewData storageDevice = selectedDevices.get(0);
            tabs.get(row).setStorageDevice(storageDevice);
            // A full data-changed event clears the JTable selection, so the row is selected again.
            // That reselection fires the selection handler, which shows the new device name in the
            // label.
            tabTableModel.fireTableDataChanged();
            tabTable.setRowSelectionInterval(row, row);
        });
        tabPropertiesPanel.add(selectElementPropButton);

        // Column 0 holds the tab object itself, and both this renderer and the selection handler
        // read it as StorageDeviceObjectsMatrixTab. The default renderer supplies the text, and
        // only the colour is changed here.
        tabTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                JLabel cell = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // Values of any other type keep the foreground the default renderer gave them.
                if (value instanceof StorageDeviceObjectsMatrixTab storageDeviceTab) {
                    if (storageDeviceTab.getStorageDevice() == null) {
                        cell.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
                    } else {
                        cell.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
                    }
                }
                return cell;
            }
        });
    }

    @Override
    protected void setMonItemImpl(MonItem monItem) {
        // The button handler and onAddTab both read tabs, so they depend on this having been
        // called with an item first.
        this.tabs = monItem.getStorageDeviceObjectsMatrixTabs();
        this.deletedTabs = monItem.getDeletedStorageDeviceObjectsMatrixTabs();
    }

    @Override
    protected void onAddTab() {
        // A new tab starts with 0 and a null device, so it shows in the error colour until a
        // device is chosen.
        tabs.add(new StorageDeviceObjectsMatrixTab(0, null));
        tabTableModel.fireTableDataChanged();
    }

    @Override
    protected ListSelectionListener createTableSelectionHandler() {
        return e -> {
            // With no row selected the strip is hidden, so the "..." button can only be clicked
            // while a row is selected.
            if (tabTable.getSelectedRow() < 0) {
                tabPropertiesPanel.setVisible(false);
            } else {
                tabPropertiesPanel.setVisible(true);
                // display storage device name for user
                StorageDeviceObjectsMatrixTab storageDeviceTab = (StorageDeviceObjectsMatrixTab) tabTable.getValueAt(tabTable.getSelectedRow(), 0);
                if (storageDeviceTab.getStorageDevice() == null) {
                    storageDeviceLabel.setText(Common.getStr("ChooserCommon.NotSelected"));
                    storageDeviceLabel.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
                } else {
                    storageDeviceLabel.setText(storageDeviceTab.getStorageDevice().getName());
                    storageDeviceLabel.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
                }
            }
        };
    }

    @Override
    protected String getMatrixPropertiesTitle() {
        return Common.getStr("MonitoringV3.ViewEditor.ItemProperties.StorageDevices.MatrixProp");
    }

    @Override
    protected String getFontSizeLabel() {
        return Common.getStr("MonitoringV3.ViewEditor.ItemProperties.StorageDevices.FontSize");
    }

    @Override
    protected String getCellNumberLabel() {
        return Common.getStr("MonitoringV3.ViewEditor.ItemProperties.StorageDevices.HrCellNumber");
    }

    @Override
    protected String getTabsTitle() {
        return Common.getStr("MonitoringV3.ViewEditor.ItemProperties.StorageDevices.Tabs");
    }

    /**
     * Unlike the other title getters this one is not an override; it gives the border title of the
     * properties strip.
     */
    protected String getTabPropertiesTitle() {
        return Common.getStr("MonitoringV3.ViewEditor.ItemProperties.StorageDevices.Tab");
    }

}

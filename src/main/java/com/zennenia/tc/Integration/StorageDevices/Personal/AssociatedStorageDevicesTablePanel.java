/*
 * Shows the storage devices associated with one employee in a multi-select table and keeps the
 * bookkeeping a save needs: the current rows, the devices removed since the last load and the
 * devices that load returned. dbToPanel clears everything and reloads from the KeyGuard SQL tables
 * and the Ecos repository. addAssociatedStorageDevice and removeAssociatedStorageDevice keep the
 * editor's settings-panel map in step with the rows. A selection listener swaps the editor's
 * settings container between one device's own settings panel, the shared BaseSettingsPanel for
 * several Ecos devices, a blank panel for mixed vendors, and hidden when nothing is selected.
 */
package com.zennenia.tc.Integration.StorageDevices.Personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Ecos.EcosDeviceOverviewData;
import com.zennenia.tc.Integration.KeyGuard.KeyGuardDeviceOverviewData;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.repository.EcosStorageDeviceRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.BorderLayout;
import java.awt.Component;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import lombok.Getter;

public class AssociatedStorageDevicesTablePanel extends JPanel {
    private final JTable storageDeviceTable;
    @Getter
    private final List<StorageDeviceOverviewData> storageDeviceOverviewList;
    private final StorageDevicesTableModel storageDevicesTableModel;
    
    /**
     * Devices removed since the last load; adding a device takes it out again, so removing and
     * then re-adding a device cancels out.
     */
    private final List<StorageDeviceOverviewData> sdsToRemove;
    /**
     * Devices returned by the last dbToPanel; it is emptied by clearData.
     */
    private final List<StorageDeviceOverviewData> sdsInDb;
    
    @Getter
    private final BaseSettingsPanel baseSettingsPanel;
    
    private final EmpStorageDevicesEditor context;
    private final EcosStorageDeviceRepo ecosStorageDeviceRepo;
    
    public AssociatedStorageDevicesTablePanel(EmpStorageDevicesEditor context) {
        ecosStorageDeviceRepo = RepositoryProvider.getInstance().getRepository(EcosStorageDeviceRepo.class);
        this.context = context;
        sdsToRemove = new ArrayList<>();
        sdsInDb = new ArrayList<>();
        baseSettingsPanel = new BaseSettingsPanel(context);
        
        setLayout(new BorderLayout());
        
        // Storage devices table panel
        {
            storageDeviceOverviewList = new ArrayList<>();
            storageDevicesTableModel = new StorageDevicesTableModel(storageDeviceOverviewList);
            storageDeviceTable = new JTable(storageDevicesTableModel);
            
            storageDeviceTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            storageDeviceTable.setRowSelectionAllowed(true);
            
            TableColumnModel columnModel = storageDeviceTable.getColumnModel();
            // Column 0 holds the vendor icon and is fixed at 40 pixels wide.
            TableColumn iconColumn = columnModel.getColumn(0);
            iconColumn.setMinWidth(40);
            iconColumn.setMaxWidth(40);
            
            storageDeviceTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    // The suppress-mod flag stays set for the whole swap, including the dbToPanel
                    // load of the settings panel, and is cleared at the end of the handler.
                    context.setSuppressMod(true);
                    JPanel settingsContainer = context.getSettingsContainer();
                    List<StorageDeviceOverviewData> sdod = getSelectedStorageDevices();
                    if (sdod.size() == 1) {
                        // The panel comes from the editor's map, which addAssociatedStorageDevice
                        // fills for KEYGUARD and ECOS devices. It loads data for this device id
                        // and the employee id from the last update before it is shown.
                        context.getSettingsPanels().get(sdod.get(0)).dbToPanel(sdod.get(0).getId(), context.getEmpIdFromLastUpdate());
                        settingsContainer.removeAll();
                        settingsContainer.add((Component) context.getSettingsPanels().get(sdod.get(0)), BorderLayout.CENTER);
                        settingsContainer.setVisible(true);
                    } else if (sdod.size() > 1) {
                        settingsContainer.removeAll();
                        // For example, two Ecos devices show the base panel with freshly fetched
                        // schedules, while one Ecos device plus one KeyGuard device show an empty
                        // panel.
                        boolean allEcosDevices = sdod.stream().allMatch(device -> device.getVendor() == StorageDeviceOverviewData.Vendor.ECOS);
                        if (allEcosDevices) {
                            baseSettingsPanel.updateScheduleComboBox(baseSettingsPanel.fetchSchedules());
                            settingsContainer.add(baseSettingsPanel, BorderLayout.CENTER);
                        } else {
                            settingsContainer.add(new JPanel(), BorderLayout.CENTER);
                        }
                    } else {
                        // With no selection the container is only hidden; its previous contents
                        // stay in place.
                        settingsContainer.setVisible(false);
                    }
                    context.setSuppressMod(false);
                    // updateUI is deferred with invokeLater, so it runs after the current
                    // selection event has finished.
                    SwingUtilities.invokeLater(settingsContainer::updateUI);
                }
            });
            
            // Centered, recolored vendor icons in the icon column
            storageDeviceTable.setDefaultRenderer(Icon.class, new DefaultTableCellRenderer() {
                @Override
                public JLabel getTableCellRendererComponent(JTable table,
                        Object value,
                        boolean isSelected,
                        boolean hasFocus,
                        int row,
                        int column) {
                    JLabel label =
                            (JLabel) super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
                    if (value instanceof FlatSVGIcon icon) {
                        // The icon is recolored according to whether its row is selected while the
                        // table has focus.
                        Common.changeColorOfFlatSVGIconInTable(icon, table.isRowSelected(row) && table.hasFocus());
                        label.setIcon(icon);
                        label.setHorizontalAlignment(SwingConstants.CENTER);
                    } else {
                        // The renderer label is reused for every cell, so values that are not
                        // icons must clear any icon left from an earlier cell.
                        label.setIcon(null);
                    }
                    return label;
                }
            });
            
            // Container stacking header and table, with glue filling the remaining space
            JPanel storageDeviceScrollPaneContent = new JPanel();
            storageDeviceScrollPaneContent.setLayout(new BoxLayout(storageDeviceScrollPaneContent, BoxLayout.Y_AXIS));
            // The header is added by hand because the scroll pane's view is this panel rather than
            // the table, so JTable does not install its header as the column header.
            storageDeviceScrollPaneContent.add(storageDeviceTable.getTableHeader());
            storageDeviceScrollPaneContent.add(storageDeviceTable);
            storageDeviceScrollPaneContent.add(Box.createVerticalGlue());
            
            JScrollPane storageDeviceScrollPane = new JScrollPane(storageDeviceScrollPaneContent);
            
            add(storageDeviceScrollPane, BorderLayout.CENTER);
        }
    }
    
    public void addAssociatedStorageDevice(StorageDeviceOverviewData sdod) {
        // Runs before the duplicate check, so re-adding a device that is already present or was
        // just removed still clears its pending removal.
        sdsToRemove.remove(sdod);
        
        // Duplicates, as judged by the device's equals, get no second row and no new settings
        // panel, but their row is still selected below.
        if (!storageDeviceOverviewList.contains(sdod)) {
            storageDeviceOverviewList.add(sdod);
            storageDevicesTableModel.fireTableDataChanged();
            if (sdod.getVendor() == StorageDeviceOverviewData.Vendor.KEYGUARD) {
                context.getSettingsPanels().put(sdod, new KgUserSettingsPanel(context));
            } else if (sdod.getVendor() == StorageDeviceOverviewData.Vendor.ECOS) {
                context.getSettingsPanels().put(sdod,
                        new EcosUserSettingsPanel((EcosDeviceOverviewData) sdod, context));
            }
        }
        
        // Select the row of the device
        storageDeviceTable.changeSelection(storageDeviceOverviewList.indexOf(sdod), 0, false, false);
    }
    
    public void removeAssociatedStorageDevice(StorageDeviceOverviewData sdod) {
        // Remember device as removed
        if (!sdsToRemove.contains(sdod)) {
            // The device is recorded as removed even if it is not in the table.
            sdsToRemove.add(sdod);
        }
        // Remove from panel too
        if (storageDeviceOverviewList.remove(sdod)) {
            storageDevicesTableModel.fireTableDataChanged();
            // The settings panel is only dropped when a row was actually removed.
            context.getSettingsPanels().remove(sdod);
        }
    }
    
    public void clearData() {
        sdsToRemove.clear();
        sdsInDb.clear();
        // This also empties the editor's settings-panel map, so every panel is recreated on the
        // next add.
        context.getSettingsPanels().clear();
        
        storageDeviceOverviewList.clear();
        storageDevicesTableModel.fireTableDataChanged();
    }
    
    public StorageDeviceOverviewData getSelectedStorageDevice() {
        int selectedRow = storageDeviceTable.getSelectedRow();
        // Returns null when nothing is selected; with several rows selected it returns the first
        // selected row.
        return selectedRow > -1 ? storageDeviceOverviewList.get(selectedRow) : null;
    }
    
    public List<StorageDeviceOverviewData> getSelectedStorageDevices() {
        int[] selectedRows = storageDeviceTable.getSelectedRows();
        List<StorageDeviceOverviewData> selectedKeyRacks = new ArrayList<>();
        for (int rowIndex : selectedRows) {
            // Selected row indices are used directly as indexes into the list.
            selectedKeyRacks.add(storageDeviceOverviewList.get(rowIndex));
        }
        return selectedKeyRacks;
    }
    
    public List<StorageDeviceOverviewData> getSdsToRemove() {
        // A read-only view: callers cannot change the list, but they do see later changes made by
        // this panel.
        return Collections.unmodifiableList(sdsToRemove);
    }
    
    public List<StorageDeviceOverviewData> getSds() {
        return Collections.unmodifiableList(storageDeviceOverviewList);
    }
    
    public List<StorageDeviceOverviewData> getSdsInDb() {
        return Collections.unmodifiableList(sdsInDb);
    }
    
    public void dbToPanel(int empId) {
        // Read before clearData wipes the rows; it is -1 when nothing is selected.
        int selectedId = getSelectedStorageDeviceId();
        clearData();
        
        // In multi mode, or with no valid employee (id below 1), the panel is left empty after
        // clearing.
        if (context.isMultiMode() || empId < 1) {
            return;
        }
        
        List<StorageDeviceOverviewData> sdodList = getStorageDevicesForEmployee(empId);
        for (StorageDeviceOverviewData sdod : sdodList) {
            // Each add also selects its row, so after the loop the last loaded device is selected.
            // If id 12 was selected before and is reloaded, selectStorageDeviceById moves the
            // selection back to it; otherwise the last row stays selected.
            addAssociatedStorageDevice(sdod);
        }
        // Filled after the adds, so sdsInDb holds exactly what this load returned.
        sdsInDb.addAll(sdodList);
        
        storageDevicesTableModel.fireTableDataChanged();
        selectStorageDeviceById(selectedId);
    }
    
    private List<StorageDeviceOverviewData> getStorageDevicesForEmployee(int empId) {
        List<StorageDeviceOverviewData> storageDeviceOverviewList = new ArrayList<>();
        
        // Multi mode is checked again here, although dbToPanel has already returned in that case.
        if (EmpStorageDevicesEditor.isFunctionKeyGuardEnabled() && !context.isMultiMode()) {
            SqlConnection sqlConnection = null;
            try {
                sqlConnection = SqlPool.alloc();
                // Picks the KR_DEVICES rows whose ID appears as KEYRACK_ID in a key account of
                // this employee, with the employee id bound to the placeholder.
                ResultSet resultSet = sqlConnection.query(
                        "SELECT ID, NAME, VENDOR, KG_ADDR FROM KR_DEVICES " + "WHERE ID IN (" + "SELECT KEYRACK_ID FROM KR_KG_KEY_ACCOUNTS " + "WHERE PERSONAL_ID = ?)",
                        empId);
                while (resultSet.next()) {
                    storageDeviceOverviewList.add(new KeyGuardDeviceOverviewData(resultSet));
                }
            } catch (SQLException e) {
                Common.logException(e);
            } finally {
                SqlPool.release(sqlConnection);
            }
        }
        if (EmpStorageDevicesEditor.isFunctionEcosEnabled()) {
            // Only Ecos devices assigned to this employee, sorted by address in the same way as in
            // the add dialog's candidate list.
            List<EcosDeviceOverviewData> allowedDevices = ecosStorageDeviceRepo.findAssignedToEmp(empId);
            storageDeviceOverviewList.addAll(allowedDevices.stream()
                    .sorted(Comparator.comparingInt(EcosDeviceOverviewData::getDeviceAddress)).toList());
        }
        
        return storageDeviceOverviewList;
    }
    
    private void selectStorageDeviceById(int selectedId) {
        for (int i = 0; i < storageDeviceOverviewList.size(); i++) {
            // The first row with a matching id is selected; if none matches, the current selection
            // is left unchanged.
            if (storageDeviceOverviewList.get(i).getId() == selectedId) {
                storageDeviceTable.changeSelection(i, 0, false, false);
                return;
            }
        }
    }
    
    public int getSelectedStorageDeviceId() {
        StorageDeviceOverviewData sdod = getSelectedStorageDevice();
        // Returns -1 when nothing is selected; selectStorageDeviceById then matches only a device
        // whose id is -1.
        return sdod == null ? -1 : sdod.getId();
    }
}

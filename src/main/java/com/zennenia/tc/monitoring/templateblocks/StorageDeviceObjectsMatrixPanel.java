/*
 * Shows the stored objects of configured storage devices as grids of colored cells, one grid per
 * configured tab, with a tab strip only when there is more than one tab. The constructor loads
 * each tab's equipment from the data holder, sorts it by storage cell number and marks every item
 * NONE, then builds the tables and registers for server status messages. Each status message is
 * parsed from JSON into a state that is written to a ConcurrentHashMap keyed by equipment id; the
 * renderer reads that map to color each cell. A change into the alarm state also selects the tab
 * holding that object.
 */
package com.zennenia.tc.monitoring.templateblocks;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Ecos.Equipment;
import com.zennenia.tc.Integration.Ecos.tools.database.EcosEquipmentDataHolderOperatorRightsAware;
import com.zennenia.tc.Integration.StorageDevices.Personal.StorageDeviceOverviewData;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem;
import com.zennenia.tc.monitoringV3.sqlobjects.StorageDeviceObjectsMatrixTab;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import org.json.JSONException;
import org.json.JSONObject;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class StorageDeviceObjectsMatrixPanel extends JPanel {
    private final MonItem monItem;
    private final JTabbedPane matrixTabbedPane;
    /**
     * Holds one entry per configured tab, in the same order as monItem's tab list; filling and tab
     * selection both rely on that index match.
     */
    private final List<MatrixTab> tabs;

    /**
     * Written by the status handler and read by the renderer; every loaded equipment id gets an
     * entry, starting at NONE.
     */
    private final Map<Integer, EquipmentState> equipmentStateMap = new ConcurrentHashMap<>();

    private static class MatrixTab {
        private String name;
        private final List<Equipment> equipments = new ArrayList<>();
    }

    /**
     * Lays a tab's list out row-major, with the column count taken from monItem, so index = row *
     * columns + column.
     */
    private static class StorageObjectTableModel extends AbstractTableModel {
        private final MatrixTab matrixTab;
        private final MonItem monItem;

        public StorageObjectTableModel(MatrixTab matrixTab, MonItem monItem) {
            this.matrixTab = matrixTab;
            this.monItem = monItem;
        }

        public int getEquipmentsCount() {
            return matrixTab.equipments.size();
        }

        /**
         * With 4 columns, row 2 column 1 maps to list index 9.
         */
        public int getEquipmentId(int row, int col) {
            return matrixTab.equipments.get(row * getColumnCount() + col).getId();
        }

        /**
         * Ceiling division: 10 items in 4 columns give 3 rows. Zero columns give zero rows instead
         * of dividing by zero.
         */
        @Override
        public int getRowCount() {
            if (getColumnCount() == 0) {
                return 0;
            }
            if (getEquipmentsCount() % getColumnCount() == 0) {
                return getEquipmentsCount() / getColumnCount();
            } else {
                return (getEquipmentsCount() / getColumnCount()) + 1;
            }
        }

        @Override
        public int getColumnCount() {
            return monItem.getHorizontalCellNumber();
        }

        @Override
        public Object getValueAt(int r, int c) {
            // Cells past the end of the list return null: with 10 items and 4 columns, row 2
            // column 2 is index 10 > 9, so it renders blank.
            if (r * getColumnCount() + c > getEquipmentsCount() - 1) {
                return null;
            }
            int cell = r * getColumnCount() + c;
            return matrixTab.equipments.get(cell);
        }
    }

    private class StorageObjectMatrixRenderer extends DefaultTableCellRenderer {
        public StorageObjectMatrixRenderer() {
            super();
            this.setHorizontalAlignment(SwingConstants.CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (value == null) {
                Component c = super.getTableCellRendererComponent(table, "", isSelected, false, row, column);
                c.setBackground(ColorHandler.BackgroundColor.THEME_DESKTOP.getColor());
                c.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
                return c;
            }
            Equipment equipment = (Equipment) value;
            // Cell text is the name with the storage cell number in parentheses, and the colors
            // come from the object's current state.
            EquipmentState equipmentState = equipmentStateMap.get(equipment.getId());
            String cellValue = equipment.getName() + " (" + equipment.getStorageCellNumber() + ")";
            Color cellBackgroundColor = equipmentState.backgroundColor;
            Color cellForegroundColor = equipmentState.foregroundColor;
            // hasFocus is passed as false so cells never draw a focus border.
            Component c = super.getTableCellRendererComponent(table, cellValue, isSelected, false, row, column);
            c.setBackground(cellBackgroundColor);
            c.setForeground(cellForegroundColor);
            return c;
        }
    }

    private record StorageObjectStatus(int deviceId, int deviceAddress, int objectId,
                                       String lastActionTime, boolean objectIsInField, boolean objectHasError) {
        /**
         * The org.json getters throw JSONException when a key is missing or of the wrong type; the
         * handler catches it and drops the message.
         */
        public static StorageObjectStatus fromJson(JSONObject json) throws JSONException {
            return new StorageObjectStatus(
                    json.getInt("deviceId"),
                    json.getInt("deviceAddress"),
                    json.getInt("objectId"),
                    json.getString("lastActionTime"),
                    json.getBoolean("objectIsInField"),
                    json.getBoolean("objectHasError")
            );
        }
    }

    /**
     * NONE is the state before any status arrives; the others follow a status message, each with
     * its own pair of theme colors.
     */
    private enum EquipmentState {
        NONE(ColorHandler.BackgroundColor.THEME_DESKTOP.getColor(), ColorHandler.ForegroundColor.THEME_FONT.getColor()),
        ALARM(ColorHandler.BackgroundColor.ERROR.getColor(), ColorHandler.ForegroundColor.ERROR.getColor()),
        IN_FIELD(ColorHandler.BackgroundColor.SUCCESS.getColor(), ColorHandler.ForegroundColor.SUCCESS.getColor()),
        OUT_OF_FIELD(ColorHandler.BackgroundColor.WARNING.getColor(), ColorHandler.ForegroundColor.WARNING.getColor());

        private final Color backgroundColor, foregroundColor;

        EquipmentState(Color backgroundColor, Color foregroundColor) {
            this.backgroundColor = backgroundColor;
            this.foregroundColor = foregroundColor;
        }
    }


    public StorageDeviceObjectsMatrixPanel(MonItem monItem) {
        setLayout(new BorderLayout());
        this.monItem = monItem;
        this.tabs = new ArrayList<>();
        this.matrixTabbedPane = new JTabbedPane();

        // With this item type and its module disabled, the panel stays empty: no tabs, no tables
        // and no listener.
        if (monItem.getItemType().equals(MonItem.ItemType.ECOS_EQUIPMENT) && !ModuleManager.get().isEcosEnabled()){
            return;
        }

        for (StorageDeviceObjectsMatrixTab storageDeviceObjectsMatrixTab : this.monItem.getStorageDeviceObjectsMatrixTabs()) {
            MatrixTab matrixTab = new MatrixTab();
            matrixTab.name = storageDeviceObjectsMatrixTab.getName();
            this.tabs.add(matrixTab);
        }

        // Equipment is loaded and sorted before the tables are built, and the listener is added
        // last, once the state map is filled.
        updateStorageObjectsInTabs();
        initTabbedPane();
        // Registers the status handler for async messages sent with the code shown.
        Server.get().addAsyncListener(435, this::onEcosStorageObjectStatusAsync);
    }

    private void initTabbedPane() {
        // A single tab goes straight into a scroll pane with no tab strip, leaving
        // matrixTabbedPane unused; with zero tabs an empty tabbed pane is added.
        if (tabs.size() == 1) {
            JScrollPane scrollPane = new JScrollPane(getMatrixTableForTab(tabs.get(0)));
            add(scrollPane);
        } else {
            for (MatrixTab tab : tabs) {
                JScrollPane scrollPane = new JScrollPane(getMatrixTableForTab(tab));
                matrixTabbedPane.addTab(tab.name, scrollPane);
            }
            add(matrixTabbedPane);
        }
    }

    private JTable getMatrixTableForTab(MatrixTab tab) {
        JTable matrixTable = new JTable(new StorageObjectTableModel(tab, monItem));
        // Row height is 1.5 times the font size, truncated: 14 gives 21.
        matrixTable.setFont(new Font("Default", Font.PLAIN, monItem.getFontSize()));
        matrixTable.setTableHeader(null);
        // Registered for Object.class, which the model reports for every column, so this renderer
        // draws all cells.
        matrixTable.setDefaultRenderer(Object.class, new StorageObjectMatrixRenderer());
        matrixTable.repaint();
        matrixTable.setRowHeight((int) (monItem.getFontSize() * 1.5));
        return matrixTable;
    }

    private void updateStorageObjectsInTabs() {
        fillStorageObjectsInTabs();
        sortStorageObjectsInTabs();
    }

    private void fillStorageObjectsInTabs() {
        // Walks monItem's tabs by index in step with tabs.
        for (int i = 0; i < monItem.getStorageDeviceObjectsMatrixTabs().size(); i++) {
            MatrixTab tab = tabs.get(i);
            StorageDeviceObjectsMatrixTab storageDeviceObjectsMatrixTab = monItem.getStorageDeviceObjectsMatrixTabs().get(i);
            StorageDeviceOverviewData storageDevice = storageDeviceObjectsMatrixTab.getStorageDevice();

            // Only devices of the vendor checked here get equipment; other tabs keep an empty
            // list.
            if (storageDevice != null && storageDevice.getVendor() == StorageDeviceOverviewData.Vendor.ECOS) {
                List<Equipment> equipments = EcosEquipmentDataHolderOperatorRightsAware.getInstance().findAllByDeviceId(storageDevice.getId());
                // Clearing first makes a repeat call replace the list instead of appending; the
                // states of the loaded items are reset to NONE.
                tab.equipments.clear();
                tab.equipments.addAll(equipments);
                equipments.forEach(eq -> equipmentStateMap.put(eq.getId(), EquipmentState.NONE));
            }
        }
    }

    private void sortStorageObjectsInTabs() {
        for (MatrixTab tab : tabs) {
            tab.equipments.sort(Comparator.comparing(Equipment::getStorageCellNumber));
        }
    }

    private void onEcosStorageObjectStatusAsync(Message message) {
        try {
            // The message payload is a single JSON string with the fields read by
            // StorageObjectStatus.
            String storageObjectStatusStr = message.extractStr();
            StorageObjectStatus storageObjectStatus = StorageObjectStatus.fromJson(new JSONObject(storageObjectStatusStr));
            int equipmentId = storageObjectStatus.objectId();
            EquipmentState newState = getEquipmentStateFromStorageObjectStatus(storageObjectStatus);
            EquipmentState currentState = equipmentStateMap.get(equipmentId);
            // Switches tabs only on a change into ALARM, so repeated alarms for the same object do
            // not keep pulling the view, and only when a tab strip exists.
            if (newState == EquipmentState.ALARM && currentState != EquipmentState.ALARM && tabs.size() > 1) {
                selectDeviceTabWithEquipment(equipmentId);
            }
            equipmentStateMap.put(equipmentId, newState);
            // Repaints the whole panel so the tables pick up the new color on their next paint.
            repaint();
        } catch (Exception e) {
            // A bad message is logged and dropped, and the state map stays unchanged.
            Common.logException(e);
        }
    }

    private static EquipmentState getEquipmentStateFromStorageObjectStatus(StorageObjectStatus storageObjectStatus) {
        // An error overrides the field flag, so a faulty object shows the alarm colors whether or
        // not it is in the field.
        if (storageObjectStatus.objectHasError) {
            return EquipmentState.ALARM;
        } else {
            if (storageObjectStatus.objectIsInField) {
                return EquipmentState.IN_FIELD;
            } else {
                return EquipmentState.OUT_OF_FIELD;
            }
        }
    }

    /**
     * Selects the first tab holding the id; tab indexes in the pane match the list because the
     * tabs were added in list order.
     */
    private void selectDeviceTabWithEquipment(int equipmentId) {
        for (int i = 0; i < tabs.size(); i++) {
            MatrixTab tab = tabs.get(i);
            if (tab.equipments.stream().anyMatch(e -> e.getId() == equipmentId)) {
                matrixTabbedPane.setSelectedIndex(i);
                return;
            }
        }
    }
}

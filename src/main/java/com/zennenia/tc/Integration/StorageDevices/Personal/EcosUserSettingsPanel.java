/*
 * Swing settings panel that shows, for one employee and one storage device, the equipment items
 * and equipment lists assigned to them in two side-by-side tables, each with an Edit button that
 * opens a chooser. dbToPanel loads the stored assignments into two selection lists. Those lists
 * are the only source the update*Table methods render into the table models, and they are what
 * panelToDb writes back. In single mode the save diffs stored ids against the selection and both
 * revokes and assigns, only after an edit has set isModified. In multi mode it only adds missing
 * assignments. Each change is written with an audit entry inside a SyncTransaction.
 */
package com.zennenia.tc.Integration.StorageDevices.Personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Ecos.EcosDeviceOverviewData;
import com.zennenia.tc.Integration.Ecos.Equipment;
import com.zennenia.tc.Integration.Ecos.EquipmentList;
import com.zennenia.tc.Integration.Ecos.tools.editor.EquipmentListsChooser;
import com.zennenia.tc.Integration.Ecos.tools.editor.EquipmentsChooser;
import com.zennenia.tc.Integration.KeyGuard.OverviewData;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.EcosEquipmentListRepo;
import com.zennenia.tc.db.orm.repository.EcosEquipmentRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.tools.Changes;
import com.zennenia.tc.tools.editor.NumberTextField;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Extends the shared settings panel: the base class handles the common fields through
 * super.dbToPanel and super.panelToDb, and this class adds the equipment and equipment-list
 * assignments.
 */
class EcosUserSettingsPanel extends BaseSettingsPanel {
    /**
     * Device being edited; its type picks the label texts, it is handed to both choosers, and its
     * type, vendor and name go into every audit description.
     */
    private final EcosDeviceOverviewData ecosDevice;

    private final KeysTableModel equipmentsTableModel;

    private final ListsTableModel equipmentListsTableModel;

    /**
     * Working copy of the equipment selection; dbToPanel or the chooser replaces it wholesale, and
     * panelToDb compares it against the database.
     */
    private final List<Equipment> selectedEquipments = new ArrayList<>();

    /**
     * Working copy of the equipment-list selection, kept the same way as selectedEquipments.
     */
    private final List<EquipmentList> selectedEquipmentLists = new ArrayList<>();

    /**
     * Both repositories are fetched once, when the panel is constructed, from the
     * RepositoryProvider singleton.
     */
    private final EcosEquipmentListRepo ecosEquipmentListRepo = RepositoryProvider.getInstance().getRepository(EcosEquipmentListRepo.class);

    private final EcosEquipmentRepo ecosEquipmentRepo = RepositoryProvider.getInstance().getRepository(EcosEquipmentRepo.class);

    public EcosUserSettingsPanel(EcosDeviceOverviewData ecosDevice, EmpStorageDevicesEditor context) {
        super(context);
        JPanel tablePanel = new JPanel(new GridBagLayout());
        this.ecosDevice = ecosDevice;

        // equipments table
        TableColumnModel keysColumnModel = new KeysColumnModel();
        equipmentsTableModel = new KeysTableModel();

        JTable keysTable = new JTable(equipmentsTableModel, keysColumnModel);
        keysTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        JScrollPane keysScrollPane = new JScrollPane(keysTable);
        JLabel keysLabel;
        // Only a LOCKER device gets the locker wording; every other device type falls through to
        // the keyrack wording.
        if (ecosDevice.getDeviceType() == StorageDeviceOverviewData.DeviceType.LOCKER) {
            keysLabel = new JLabel(Common.getStr("EcosUserSettingsPanel.KeysLabelLockerText"));
        } else {
            keysLabel = new JLabel(Common.getStr("EcosUserSettingsPanel.KeysLabelKeyrackText"));
        }
        JButton keysEditButton = new JButton(Common.getStr("EcosUserSettingsPanel.EditButtonText"));
        ActionListener keysEditButtonListener = e -> onEquipmentsEditButtonClicked();
        keysEditButton.addActionListener(keysEditButtonListener);

        // Keys group layout: label and button share row 0 in columns 0 and 1, and the table spans
        // both columns in row 1 with weight 1 so it takes the spare space.
        tablePanel.add(keysLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        tablePanel.add(keysEditButton, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 10), 0, 0));
        tablePanel.add(keysScrollPane, new GridBagConstraints(0, 1, 2, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 10), 0, 0));

        // equipment lists table
        TableColumnModel listsColumnModel = new ListsColumnModel();
        equipmentListsTableModel = new ListsTableModel();

        JTable listsTable = new JTable(equipmentListsTableModel, listsColumnModel);
        listsTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        JScrollPane listsScrollPane = new JScrollPane(listsTable);
        JLabel listsLabel;
        if (ecosDevice.getDeviceType() == StorageDeviceOverviewData.DeviceType.LOCKER) {
            listsLabel = new JLabel(Common.getStr("EcosUserSettingsPanel.ListsLabelLockerText"));
        } else {
            listsLabel = new JLabel(Common.getStr("EcosUserSettingsPanel.ListsLabelKeyrackText"));
        }
        JButton listsEditButton = new JButton(Common.getStr("EcosUserSettingsPanel.EditButtonText"));
        ActionListener listsEditButtonListener = e -> onEquipmentListsEditButtonClicked();
        listsEditButton.addActionListener(listsEditButtonListener);

        // The lists group repeats the keys layout in columns 2 and 3, with 30-pixel outer insets
        // to set it apart from the keys group.
        tablePanel.add(listsLabel, new GridBagConstraints(2, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 30, 5, 5), 0, 0));
        tablePanel.add(listsEditButton, new GridBagConstraints(3, 0, 1, 1, 0, 0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 30), 0, 0));
        tablePanel.add(listsScrollPane, new GridBagConstraints(2, 1, 2, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(5, 30, 5, 30), 0, 0));

        // The two-group grid is added under the BorderLayout.CENTER constraint.
        add(tablePanel, BorderLayout.CENTER);
    }

    /**
     * A null result from the chooser leaves the selection, the table and isModified untouched.
     * Otherwise the new list replaces the old one entirely rather than being merged into it, and
     * the parent is notified of the change.
     */
    private void onEquipmentsEditButtonClicked() {
        List<Equipment> newSelection = EquipmentsChooser.execute(ecosDevice, selectedEquipments);
        if (newSelection != null) {
            selectedEquipments.clear();
            selectedEquipments.addAll(newSelection);
            updateEquipmentsTable();
            context.notifyParentListener();
            isModified = true;
        }
    }

    /**
     * Same flow as the equipment handler, applied to equipment lists.
     */
    private void onEquipmentListsEditButtonClicked() {
        List<EquipmentList> newSelection = EquipmentListsChooser.execute(ecosDevice, selectedEquipmentLists);
        if (newSelection != null) {
            selectedEquipmentLists.clear();
            selectedEquipmentLists.addAll(newSelection);
            updateEquipmentListsTable();
            context.notifyParentListener();
            isModified = true;
        }
    }

    /**
     * In multi mode only the base part is loaded, and the selections keep whatever they already
     * hold. An id below 1 returns before anything is loaded, so the panel keeps its previous
     * content. Sorting by natural order makes the row numbering stable: stored items B, A are
     * shown as row 1 = A and row 2 = B.
     */
    @Override
    public void dbToPanel(int sdId, int empId) {
        if (context.isMultiMode()) {
            super.dbToPanel(sdId, empId);
            return;
        }
        if ((sdId < 1) || (empId < 1)) {
            return;
        }

        super.dbToPanel(sdId, empId);
        // Records the device id in the field inherited from the base panel.
        storageDeviceId = sdId;

        List<Equipment> equipments = ecosEquipmentRepo.findAssignedToEmpByDeviceId(empId, sdId);
        selectedEquipments.clear();
        selectedEquipments.addAll(equipments);
        selectedEquipments.sort(Comparator.naturalOrder());
        updateEquipmentsTable();

        List<EquipmentList> objectLists = ecosEquipmentListRepo.findAssignedToEmpByDeviceId(empId, sdId);
        selectedEquipmentLists.clear();
        selectedEquipmentLists.addAll(objectLists);
        selectedEquipmentLists.sort(Comparator.naturalOrder());
        updateEquipmentListsTable();
    }

    /**
     * Rebuilds the model from scratch with 1-based row numbers, so three selected items give rows
     * 1, 2 and 3 in list order. clear fires no event, so the final fireTableDataChanged is what
     * repaints an empty selection.
     */
    public void updateEquipmentsTable() {
        equipmentsTableModel.clear();
        int index = 1;
        for (Equipment equipment : selectedEquipments) {
            equipmentsTableModel.addRow(new KeysTableModelRow(index++, equipment.getStorageCellNumber(), equipment.getName()));
        }
        equipmentsTableModel.fireTableDataChanged();
    }

    /**
     * Same rebuild as updateEquipmentsTable, for the lists table, which has no cell column.
     */
    public void updateEquipmentListsTable() {
        equipmentListsTableModel.clear();
        int index = 1;
        for (EquipmentList equipmentLists : selectedEquipmentLists) {
            equipmentListsTableModel.addRow(new ListsTableModelRow(index++, equipmentLists.getName()));
        }
        equipmentListsTableModel.fireTableDataChanged();
    }

    /**
     * Single mode saves only after an edit has set isModified; multi mode always saves, but only
     * adds assignments. Single mode without an edit writes nothing in this branch.
     */
    @Override
    public void panelToDb(int sdId, int empId) {
        if (isModified && !context.isMultiMode()) {
            super.panelToDb(sdId, empId);

            updateEquipmentBindingsSingleMode(empId, sdId);
            updateEquipmentListBindingsSingleMode(empId, sdId);
        } else if (context.isMultiMode()) {
            super.panelToDb(sdId, empId);

            updateEquipmentBindingsMultiMode(empId, sdId);
            updateEquipmentListBindingsMultiMode(empId, sdId);
        }

        // When more than one storage device is selected in the associated table panel and sdId is
        // one of them, that panel's base settings are also saved for this device and employee.
        // This happens after the branch above, whether or not it wrote anything.
        if (context.getAssociatedTablePanel().getSelectedStorageDevices().size() > 1
                && context.getAssociatedTablePanel().getSelectedStorageDevices().stream().anyMatch(device -> device.getId() == sdId)
        ) {
            context.getAssociatedTablePanel().getBaseSettingsPanel().panelToDb(sdId, empId);
        }
    }

    /**
     * Diffs the stored equipment ids against the selected ids using Integer::equals. Ids the
     * helper puts in toRemove are revoked and those in toAdd are assigned. Each step gets one
     * audit entry per id.
     */
    private void updateEquipmentBindingsSingleMode(int empId, int sdId) {
        List<Integer> existingEquipmentIds = ecosEquipmentRepo.findAssignedToEmpByDeviceId(empId, sdId).stream()
                .map(Equipment::getId)
                .toList();
        List<Integer> newEquipment = selectedEquipments.stream().map(OverviewData::getId).collect(Collectors.toList());

        Changes<Integer> changes = Changes.getChanges(existingEquipmentIds, newEquipment, Integer::equals);

        // The employee record is looked up once and reused for every audit entry of both steps.
        PersonalDataItem emp = Database.getPersonalDataHolder().getById(empId);
        if (!changes.toRemove.isEmpty()) {
            // Removal and addition run in separate transactions. A failure while adding does not
            // undo a removal that has already been committed.
            try (SyncTransaction transaction = new SyncTransaction()) {
                transaction.execute(connection -> ecosEquipmentRepo.revokeFromEmpByIds(connection, changes.toRemove, empId));
                for (Integer equipmentToRemove : changes.toRemove) {
                    saveEquipmentLog(transaction, AuditAction.EMP_STORAGE_OBJECT_REMOVE, emp, equipmentToRemove);
                }
                transaction.commit();
            } catch (SQLException e) {
                Common.logException(e);
                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            }
        }

        if (!changes.toAdd.isEmpty()) {
            try (SyncTransaction transaction = new SyncTransaction()) {
                // The audit entries for the added ids are recorded through the transaction and
                // committed together with it.
                ecosEquipmentRepo.assignToEmpByIds(changes.toAdd, empId);
                for (Integer equipmentToAdd : changes.toAdd) {
                    saveEquipmentLog(transaction, AuditAction.EMP_STORAGE_OBJECT_ADD, emp, equipmentToAdd);
                }
                transaction.commit();
            } catch (SQLException e) {
                Common.logException(e);
                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            }
        }
    }

    /**
     * Multi mode only adds: a selected item already assigned on this device (by Equipment.equals)
     * is skipped, and nothing is revoked. The transaction opens even when there is nothing to add;
     * in that case the loop writes no audit entries.
     */
    private void updateEquipmentBindingsMultiMode(int empId, int sdId) {
        List<Equipment> existingEquipment = ecosEquipmentRepo.findAssignedToEmpByDeviceId(empId, sdId);
        List<Integer> objectsToAdd = new ArrayList<>();

        for (Equipment equipment : selectedEquipments) {
            if (!existingEquipment.contains(equipment)) {
                objectsToAdd.add(equipment.getId());
            }
        }

        try (SyncTransaction transaction = new SyncTransaction()) {
            ecosEquipmentRepo.assignToEmpByIds(objectsToAdd, empId);
            for (Integer equipmentToAdd : objectsToAdd) {
                PersonalDataItem emp = Database.getPersonalDataHolder().getById(empId);
                saveEquipmentLog(transaction, AuditAction.EMP_STORAGE_OBJECT_ADD, emp, equipmentToAdd);
            }
            transaction.commit();
        } catch (SQLException e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        }
    }

    /**
     * Multi-mode counterpart for lists. It works like the equipment version, but the assignment
     * runs through transaction.execute on the transaction's connection.
     */
    private void updateEquipmentListBindingsMultiMode(int empId, int sdId) {
        List<EquipmentList> existingEquipmentLists = ecosEquipmentListRepo.findAssignedToEmpByDeviceId(empId, sdId);
        List<Integer> objectsToAdd = new ArrayList<>();

        for (EquipmentList equipmentList : selectedEquipmentLists) {
            if (!existingEquipmentLists.contains(equipmentList)) {
                objectsToAdd.add(equipmentList.getId());
            }
        }

        try (SyncTransaction transaction = new SyncTransaction()) {
            transaction.execute(connection -> ecosEquipmentListRepo.assignToEmpByIds(connection, objectsToAdd, empId));

            // Looked up once, before the loop, for all list audit entries.
            PersonalDataItem emp = Database.getPersonalDataHolder().getById(empId);
            for (Integer equipmentListToAdd : objectsToAdd) {
                saveEquipmentListLog(transaction, AuditAction.EMP_STORAGE_LIST_ADD, emp, equipmentListToAdd);
            }
            transaction.commit();
        } catch (SQLException e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        }
    }

    /**
     * Single-mode diff for equipment lists. It follows the equipment version, with revoke and
     * assign each in its own transaction and one audit entry per changed id.
     */
    private void updateEquipmentListBindingsSingleMode(int empId, int sdId) {
        List<EquipmentList> existingEquipmentLists = ecosEquipmentListRepo.findAssignedToEmpByDeviceId(empId, sdId);
        List<Integer> existingEquipmentListsString = existingEquipmentLists.stream().map(OverviewData::getId).toList();
        List<Integer> newEquipmentLists = selectedEquipmentLists.stream().map(OverviewData::getId).collect(Collectors.toList());

        Changes<Integer> changes = Changes.getChanges(existingEquipmentListsString, newEquipmentLists, Integer::equals);

        PersonalDataItem emp = Database.getPersonalDataHolder().getById(empId);
        if (!changes.toRemove.isEmpty()) {
            try (SyncTransaction transaction = new SyncTransaction()) {
                transaction.execute(connection -> ecosEquipmentListRepo.revokeFromEmpByIds(connection, changes.toRemove, empId));

                for (Integer equipmentListToRemove : changes.toRemove) {
                    saveEquipmentListLog(transaction, AuditAction.EMP_STORAGE_LIST_REMOVE, emp, equipmentListToRemove);
                }
                transaction.commit();
            } catch (SQLException e) {
                Common.logException(e);
                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            }
        }

        if (!changes.toAdd.isEmpty()) {
            try (SyncTransaction transaction = new SyncTransaction()) {
                transaction.execute(connection -> ecosEquipmentListRepo.assignToEmpByIds(connection, changes.toAdd, empId));

                for (Integer equipmentListToAdd : changes.toAdd) {
                    saveEquipmentListLog(transaction, AuditAction.EMP_STORAGE_LIST_ADD, emp, equipmentListToAdd);
                }
                transaction.commit();
            } catch (SQLException e) {
                Common.logException(e);
                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            }
        }
    }

    /**
     * Mutable row holder. numberColumn is the display position from updateEquipmentsTable, not an
     * equipment id.
     */
    private static class KeysTableModelRow {
        public int numberColumn;
        public int cellColumn;
        public String name;

        public KeysTableModelRow(int numberColumn, int cellColumn, String name) {
            this.numberColumn = numberColumn;
            this.cellColumn = cellColumn;
            this.name = name;
        }
    }

    /**
     * Row holder for the lists table; numberColumn is the 1-based display position.
     */
    private static class ListsTableModelRow {
        public int numberColumn;
        public String name;

        public ListsTableModelRow(int numberColumn, String name) {
            this.numberColumn = numberColumn;
            this.name = name;
        }
    }

    /**
     * Hand-built columns whose model indexes 0 to 2 match the branches of
     * KeysTableModel.getValueAt. The second constructor argument is each column's width.
     */
    private static class KeysColumnModel extends DefaultTableColumnModel {
        /**
         * Must match both the number of columns added below and the column branches in
         * KeysTableModel.
         */
        public static final int COLUMN_COUNT = 3;

        public KeysColumnModel() {
            TableColumn numberColumn = new TableColumn(0, 10, new DefaultTableCellRenderer(),
                    new DefaultCellEditor(new NumberTextField(0, Integer.MAX_VALUE)));
            numberColumn.setHeaderValue(Common.getStr("EcosUserSettingsPanel.ColumnModel.Num"));
            addColumn(numberColumn);

            TableColumn cellColumn = new TableColumn(1, 10, new DefaultTableCellRenderer(),
                    new DefaultCellEditor(new NumberTextField(0, Integer.MAX_VALUE)));
            cellColumn.setHeaderValue(Common.getStr("EcosUserSettingsPanel.ColumnModel.Cell"));
            addColumn(cellColumn);


            TableColumn nameColumn = new TableColumn(2, 100, new DefaultTableCellRenderer(),
                    new DefaultCellEditor(new JTextField()));
            nameColumn.setHeaderValue(Common.getStr("EcosUserSettingsPanel.ColumnModel.KeyName"));
            addColumn(nameColumn);
        }
    }

    /**
     * Backing model for the keys table. Rows are only appended or cleared as a whole by
     * updateEquipmentsTable; nothing updates rows in place.
     */
    private static class KeysTableModel extends AbstractTableModel {
        private final List<KeysTableModelRow> data = new ArrayList<>();

        @Override
        public int getRowCount() {
            return data.size();
        }

        @Override
        public int getColumnCount() {
            return KeysColumnModel.COLUMN_COUNT;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            KeysTableModelRow row = data.get(rowIndex);
            if (columnIndex == 0) return row.numberColumn;
            if (columnIndex == 1) return row.cellColumn;
            if (columnIndex == 2) return row.name;
            // Any column index outside 0 to 2 throws instead of returning a value.
            throw new IllegalArgumentException();
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            KeysTableModelRow row = data.get(rowIndex);
            // Columns 0 and 1 cast the value to int, so a value that is not an Integer throws
            // ClassCastException.
            if (columnIndex == 0) row.numberColumn = (int) aValue;
            else if (columnIndex == 1) row.cellColumn = (int) aValue;
            else if (columnIndex == 2) row.name = (String) aValue;
            else throw new IllegalArgumentException();
            fireTableDataChanged();
        }

        public void addRow(KeysTableModelRow row) {
            data.add(row);
            fireTableDataChanged();
        }

        /**
         * Fires no event; callers must fire one afterwards, as the update methods do.
         */
        public void clear() {
            data.clear();
        }
    }

    /**
     * Two columns whose model indexes 0 and 1 match the branches of ListsTableModel.getValueAt.
     */
    private static class ListsColumnModel extends DefaultTableColumnModel {
        public static final int COLUMN_COUNT = 2;

        public ListsColumnModel() {
            TableColumn numberColumn = new TableColumn(0, 10, new DefaultTableCellRenderer(),
                    new DefaultCellEditor(new NumberTextField(0, Integer.MAX_VALUE)));
            numberColumn.setHeaderValue(Common.getStr("EcosUserSettingsPanel.ColumnModel.Num"));
            addColumn(numberColumn);

            TableColumn nameColumn = new TableColumn(1, 180, new DefaultTableCellRenderer(),
                    new DefaultCellEditor(new JTextField()));
            nameColumn.setHeaderValue(Common.getStr("EcosUserSettingsPanel.ColumnModel.ListName"));
            addColumn(nameColumn);
        }
    }

    /**
     * Backing model for the lists table, filled the same way as KeysTableModel.
     */
    private static class ListsTableModel extends AbstractTableModel {
        private final List<ListsTableModelRow> data = new ArrayList<>();

        @Override
        public int getRowCount() {
            return data.size();
        }

        @Override
        public int getColumnCount() {
            return ListsColumnModel.COLUMN_COUNT;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            ListsTableModelRow row = data.get(rowIndex);
            if (columnIndex == 0) return row.numberColumn;
            if (columnIndex == 1) return row.name;
            // Any column index other than 0 or 1 throws.
            throw new IllegalArgumentException();
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            ListsTableModelRow row = data.get(rowIndex);
            if (columnIndex == 0) row.numberColumn = (int) aValue;
            else if (columnIndex == 1) row.name = (String) aValue;
            else throw new IllegalArgumentException();
            fireTableDataChanged();
        }

        public void addRow(ListsTableModelRow row) {
            data.add(row);
            fireTableDataChanged();
        }

        /**
         * Like KeysTableModel.clear, this fires no event.
         */
        public void clear() {
            data.clear();
        }
    }

    /**
     * Reads the equipment through the same transaction, using the connection supplied by
     * transaction.compute. If no equipment is found, "?" is used as its name. The entry names the
     * employee as first object and the equipment as second, and is linked to the employee id. It
     * is queued on the transaction, so it commits or fails together with the binding change. An
     * SQLException propagates to the caller's catch, which skips the remaining entries and the
     * commit.
     */
    private void saveEquipmentLog(SyncTransaction transaction, AuditAction auditAction, PersonalDataItem emp, int equipmentId) throws SQLException {
        Equipment equipment = transaction.compute(connection -> ecosEquipmentRepo.findById(connection, equipmentId));

        String deviceType = ecosDevice.getDeviceType().toString();
        String deviceVendor = ecosDevice.getVendor().toString();
        String deviceName = ecosDevice.getName();
        // getObjectString gives the type-specific word used for a single stored object in the
        // audit text.
        String equipmentType = ecosDevice.getDeviceType().getObjectString();
        String equipmentName = equipment == null ? "?" : equipment.getName();

        AuditObject firstObject = AuditObject.of(emp);
        AuditObject secondObject = AuditObject.getStorageObject(equipmentName, equipmentType);
        AuditDescription description = AuditDescription.of(auditAction, equipmentType, equipmentName, emp.name, deviceType, deviceVendor, deviceName);
        AuditLog auditLog = AuditLog.builder(context.getAuditPoint(), description)
                .firstObject(firstObject)
                .secondObject(secondObject)
                .objLink(emp.id)
                .build();

        transaction.audit(auditLog);
    }

    /**
     * Mirror of saveEquipmentLog for lists. It uses getObjectListString for the type word, and the
     * list repository's findById takes the id before the connection.
     */
    private void saveEquipmentListLog(SyncTransaction transaction, AuditAction auditAction, PersonalDataItem emp, int equipmentListId) throws SQLException {
        EquipmentList equipmentList = transaction.compute(connection -> ecosEquipmentListRepo.findById(equipmentListId, connection));

        String deviceType = ecosDevice.getDeviceType().toString();
        String deviceVendor = ecosDevice.getVendor().toString();
        String deviceName = ecosDevice.getName();
        String equipmentListType = ecosDevice.getDeviceType().getObjectListString();
        String equipmentListName = equipmentList == null ? "?" : equipmentList.getName();

        AuditObject firstObject = AuditObject.of(emp);
        AuditObject secondObject = AuditObject.getStorageObject(equipmentListName, equipmentListType);
        AuditDescription description = AuditDescription.of(auditAction, equipmentListType, equipmentListName, emp.name, deviceType, deviceVendor, deviceName);
        AuditLog auditLog = AuditLog.builder(context.getAuditPoint(), description)
                .firstObject(firstObject)
                .secondObject(secondObject)
                .objLink(emp.id)
                .build();

        transaction.audit(auditLog);
    }
}

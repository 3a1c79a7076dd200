/*
 * Shows a Swing table of employees with the zone each one is currently in and the time of that
 * location record. Everything is driven by the bit flags of the monitoring item. fillTableWithData
 * picks employee ids through the chosen filter, resolves names, departments and zones, sorts the
 * rows and hands the whole list to TableDataModel. After init the block listens to
 * PersonalLocationData: an update for one employee patches a single row through updateRow, while a
 * change in zone occupancy rebuilds the whole table. Column visibility, row order and filter are
 * reread from the flags on each call, so init and release rely on the flags staying the same.
 */
package com.zennenia.tc.monitoringV3.itemblocks;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.monitoring.templateblocks.EventItem;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.personal.PersonalLocationData;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * блок - таблица сотрудников с привязкой и актуальностью прохода
 */
public class EmpLocationTableBlock extends MonItemBlock implements PersonalLocationData.EmpListener, PersonalLocationData.ZoneListener {

    //порядок строк в таблице (какой по счету по сортировке идти сотрудник или зона)
    enum RowOrder {
        EMP,
        ZONE
    }

    //какая фильтрация списка сотрудников
    enum FilterType {
        NONE,           //нет фильтра, выводить всех
        EMP,            //выводить только сотрудников с определенными id
        ZONE,           //выводить только сотрудников с определенных зон
        ZONEANDEMP      //выводить только сотрудников, которые есть и в emp add'е, и зоне add'е
    }

    /**
     * Built inside the block so it can read the column flags. Columns are added in the fixed order
     * name, position, department, zone, time. Each column keeps its COLUMN_ constant as its model
     * index, which is how getValueAt maps a view column back to a Row field even when some columns
     * are hidden.
     */
    private class TableColumnModel extends DefaultTableColumnModel {

        /**
         * Model indices start at 1; index 0 is never added and would fall through to the
         * placeholder in getValueAt.
         */
        private static final int COLUMN_NAME = 1;
        private static final int COLUMN_POS = 2;
        private static final int COLUMN_DEPARTMENT = 3;
        private static final int COLUMN_ZONE = 4;
        private static final int COLUMN_ACTTIME = 5;

        public TableColumnModel() {
            super();

            //имя
            TableColumn column = new TableColumn(COLUMN_NAME, 100, null, null);
            column.setPreferredWidth(100);
            column.setHeaderValue(Common.getStr("Monitoring.EmpLocationTable.Column.Name"));
            addColumn(column);

            //должность
            if (isPosColumnEnabled()) {
                column = new TableColumn(COLUMN_POS, 100, null, null);
                column.setPreferredWidth(100);
                column.setHeaderValue(Common.getStr("Monitoring.EmpLocationTable.Column.Pos"));
                addColumn(column);
            }

            //отдел
            if (isDepartmentColumnEnabled()) {
                column = new TableColumn(COLUMN_DEPARTMENT, 100, null, null);
                column.setPreferredWidth(100);
                column.setHeaderValue(Common.getStr("Monitoring.EmpLocationTable.Column.Department"));
                addColumn(column);
            }

            //зона
            if (isZoneColumnEnabled()) {
                column = new TableColumn(COLUMN_ZONE, 100, null, null);
                column.setPreferredWidth(100);
                column.setHeaderValue(Common.getStr("Monitoring.EmpLocationTable.Column.Zone"));
                addColumn(column);
            }

            //актуальность тайм
            if (isActTimeColumnEnabled()) {
                column = new TableColumn(COLUMN_ACTTIME, 100, null, null);
                column.setPreferredWidth(40);
                column.setHeaderValue(Common.getStr("Monitoring.EmpLocationTable.Column.Act"));
                addColumn(column);
            }
        }
    }

    /**
     * One table line. empName and zoneName feed the comparators, so both must be non-null before
     * sort runs. fillTableWithData and onEmpLocationUpdated always put text in zoneName, at worst
     * the unknown marker or the id fallback.
     */
    private static class Row {
        public int empId;
        public String empName;
        public String empPos;
        public String empDepartment;
        public int zoneId;
        public String zoneName;
        public String actTime;
    }

    /**
     * компаратор по empName и потом по zoneName
     */
    private static class ByNameComparator implements Comparator<Row> {
        @Override
        public int compare(Row o1, Row o2) {
            // Example: rows (Ann, Z2) and (Ann, Z1) tie on name, so the zone decides and (Ann, Z1)
            // sorts first.
            int r = o1.empName.compareTo(o2.empName);
            if (r != 0)
                return r;
            else
                return o1.zoneName.compareTo(o2.zoneName);
        }

        /**
         * Identity equality; each comparator is used only through its one shared static instance.
         */
        @Override
        public boolean equals(Object obj) {
            return this == obj;
        }
    }

    /**
     * компаратор по zoneName и потом по empName
     */
    private static class ByZoneComparator implements Comparator<Row> {
        @Override
        public int compare(Row o1, Row o2) {
            // Zone comes first, so in ZONE order all people in one zone sit together, sorted by
            // name within it.
            int r = o1.zoneName.compareTo(o2.zoneName);
            if (r != 0)
                return r;
            else
                return o1.empName.compareTo(o2.empName);
        }

        @Override
        public boolean equals(Object obj) {
            return this == obj;
        }
    }

    /**
     * Stateless, so one instance of each is shared by all blocks.
     */
    private static ByNameComparator byNameComparator = new ByNameComparator();
    private static ByZoneComparator byZoneComparator = new ByZoneComparator();


    /**
     * Holds the current rows. Reads take the model's monitor; the rows are either replaced whole
     * through setNewData or patched in place by updateRow.
     */
    private class TableDataModel extends AbstractTableModel {

        private ArrayList<Row> data = new ArrayList<>();

        public TableDataModel() {
            super();
        }

        @Override
        public int getRowCount() {
            synchronized (this) {
                return data.size();
            }
        }

        @Override
        public int getColumnCount() {
            return 108;
        }

        @Override
        public Object getValueAt(int row, int column) {
            Row item;
            synchronized (this) {
                // An index outside the current list yields null instead of an exception.
                if (row < 0 || row >= data.size())
                    return null;
                // Only the row lookup is locked; the row's fields are read after the lock is
                // released.
                item = data.get(row);
            }

            if (column == TableColumnModel.COLUMN_NAME)
                return item.empName;
            else if (column == TableColumnModel.COLUMN_POS)
                return item.empPos;
            else if (column == TableColumnModel.COLUMN_DEPARTMENT)
                return item.empDepartment;
            else if (column == TableColumnModel.COLUMN_ZONE)
                return item.zoneName;
            else if (column == TableColumnModel.COLUMN_ACTTIME)
                return item.actTime;

            // Any model index not among the COLUMN_ constants, such as 0, shows this placeholder.
            return "???";
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // nothing
        }

        /**
         * Swaps in the list reference and fires a full refresh. The caller must pass a fully
         * built, sorted list that it no longer changes.
         */
        public void setNewData(ArrayList<Row> newData) {
            data = newData;
            fireTableDataChanged();
        }

        /**
         * после обновления в локации
         */
        public void updateRow(int empId, int zoneId, String zoneName, String actTime) {

            // Takes a local copy of the reference, so the search and the edit use the same list
            // even if setNewData replaces data in between.
            var dataRef = data;
            int idx = -1;
            for (int i = 0; i < dataRef.size(); i++) {
                if (dataRef.get(i).empId == empId) {
                    idx = i;
                    break;
                }
            }
            // Updates for employees not in the table, for example because they are filtered out,
            // are dropped; such employees appear only after the next full fill.
            if (idx < 0)
                return;     // такого не нашли в таблице
            // In EMP order the row is edited in place and only that row is repainted.
            if (getRowOrder() == RowOrder.EMP) {
                dataRef.get(idx).zoneId = zoneId;
                dataRef.get(idx).zoneName = zoneName;
                dataRef.get(idx).actTime = actTime;
                fireTableRowsUpdated(idx, idx);
            } else if (getRowOrder() == RowOrder.ZONE) {
                // TODO переделать, прямо сразу под лок
                ArrayList<Row> newData = new ArrayList<>(dataRef);
                // In ZONE order a new zone name can move the row, so a new list is resorted and
                // installed whole. The Row objects are shared with the old list, so the edit shows
                // in both.
                newData.get(idx).zoneId = zoneId;
                newData.get(idx).zoneName = zoneName;
                newData.get(idx).actTime = actTime;
                sort(newData);
                setNewData(newData);
            }
        }

    };


    private JTable table;
    private JScrollPane scrollPane;
    private TableColumnModel columnModel;
    private TableDataModel dataModel;

    protected EmpLocationTableBlock() {
        super(false);
    }

    @Override
    protected String getBlockBorderName() {
        return null;
    }

    /**
     * Incoming events are ignored; this table is fed only by the location listeners.
     */
    @Override
    protected boolean onEventItemReceived(EventItem eItem) {
        return false;
    }

    /**
     * включен ли столбец с названием зоны?
     */
    private boolean isZoneColumnEnabled() {
        int flags = getItem().getFlags();
        return (flags & 4) != 0;
    }

    /**
     * включен ли столбец со временем актуальности?
     */
    private boolean isActTimeColumnEnabled() {
        int flags = getItem().getFlags();
        return (flags & 1) != 0;
    }

    /**
     * включена ли колонка с должностью?
     */
    private boolean isPosColumnEnabled() {
        int flags = getItem().getFlags();
        return (flags & 0x10) != 0;
    }

    /**
     * включена ли колонка с департаментом?
     */
    private boolean isDepartmentColumnEnabled() {
        int flags = getItem().getFlags();
        return (flags & 0x40) != 0;
    }

    //порядок строк
    private RowOrder getRowOrder() {
        // Flag bit 2 clear means rows are ordered by employee, set means ordered by zone; for
        // example, flags 6 gives ZONE.
        int flags = getItem().getFlags();
        return (flags & 2) == 0 ? RowOrder.EMP : RowOrder.ZONE;
    }

    //фильтр
    private FilterType getFilterType() {
        // Two bits give four cases: flags 0x28 gives ZONEANDEMP, 0x20 alone gives EMP, 8 alone
        // gives ZONE, and neither gives NONE.
        int flags = getItem().getFlags();
        boolean isEmpFilter = (flags & 0x20) != 0;
        boolean isZoneFilter = (flags & 8) != 0;
        if (isZoneFilter && isEmpFilter)
            return FilterType.ZONEANDEMP;
        else if (isEmpFilter)
            return FilterType.EMP;
        else if (isZoneFilter)
            return FilterType.ZONE;
        else
            return FilterType.NONE;
    }


    @Override
    protected void init() {

        dataModel = new TableDataModel();
        // The column model reads the item flags while it is built, so getItem must already return
        // the item when init runs.
        columnModel = new TableColumnModel();

        table = new JTable(dataModel, columnModel);
        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        int fontSize = getItem().getFontSize();
        Font font = getFont().deriveFont((float)fontSize);
        table.setFont(font);
        table.getTableHeader().setFont(font);
        // The font size applies to both cells and header, and the row height adds 4 pixels; size
        // 12 gives rows 16 high.
        table.setRowHeight(fontSize+4);

        scrollPane = new JScrollPane(table);
        add(scrollPane, BorderLayout.CENTER);

        // The employee listener, with -1, is registered for every filter except ZONE. The zone
        // listener, with the item's zones, is registered for every filter except EMP. NONE and
        // ZONEANDEMP get both.
        if (getFilterType() != FilterType.ZONE) {
            PersonalLocationData.get().addEmpListener(-1, this);
        }
        if (getFilterType() != FilterType.EMP) {
            PersonalLocationData.get().addZoneListener(getItem().getMonItemZones(), this);
        }

        // Initial rows are built once here; later changes arrive through the listener callbacks.
        fillTableWithData();
    }

    @Override
    public void release() {
        // Uses the same conditions as init, so the listeners added there are removed, provided the
        // flags have not changed since.
        if (getFilterType() != FilterType.ZONE) {
            PersonalLocationData.get().delEmpListener(this);
        }
        if (getFilterType() != FilterType.EMP) {
            PersonalLocationData.get().delZoneListener(this);
        }
        super.release();
    }


    /**
     * Sorts in place with the comparator that matches the current row order.
     */
    private void sort(ArrayList<Row> dataToSort) {
        RowOrder rowOrder = getRowOrder();
        if (rowOrder == RowOrder.EMP) {
            Collections.sort(dataToSort, byNameComparator);
        } else if (rowOrder == RowOrder.ZONE) {
            Collections.sort(dataToSort, byZoneComparator);
        }
    }

    private void fillTableWithData() {

        Set<Integer> empSet;

        // Example: item employees {1,2,3} and zones holding {2,3,4} leave {2,3}.
        if (getFilterType() == FilterType.ZONEANDEMP) {
            empSet = new HashSet<>(getItem().getMonItemEmps());
            Set<Integer> empSetFromZones = new HashSet<>();
            Set<Integer> zonesSet = getItem().getMonItemZones();
            for (int zoneId : zonesSet) {
                empSetFromZones.addAll(PersonalLocationData.get().getEmpsInZone(zoneId));
            }
            empSet.removeIf(id -> !empSetFromZones.contains(id));
        } else if (getFilterType() == FilterType.EMP) {
            // The item's own set is used directly without a copy; it is only read below.
            empSet = getItem().getMonItemEmps();
        } else if (getFilterType() == FilterType.ZONE) {
            // The union of everyone currently in any of the item's zones.
            Set<Integer> zonesSet = getItem().getMonItemZones();
            empSet = new HashSet<>();
            for (int zoneId : zonesSet) {
                empSet.addAll(PersonalLocationData.get().getEmpsInZone(zoneId));
            }
        } else {
            // нет фильтра, выводим всех

            empSet = new HashSet<>();
            // Collects entries that are employees, guests or vehicles, limited to the user's
            // accessible departments when department restriction is on. The loop below still
            // builds rows only for entries whose isEmp is true.
            for (var i : PersonalDataHolder.getInstance().getAll()) {
                if (i.isEmp() || i.isGuest() || i.isAuto()) {
                    if (ActiveUser.getUser().isDepRestriction()) {
                        if (ActiveUser.getUser().getAccessableDepSet().contains(i.getDepId())) {
                            empSet.add(i.id);
                        }
                    } else {
                        empSet.add(i.id);
                    }
                }
            }
        }

        ArrayList<Row> newData = new ArrayList<>();

        // Limits the zone holder refresh from the database to one per fill, however many zones are
        // missing.
        boolean triedToUpdateZoneDataHolder = false;
        for (int empId : empSet) {
            PersonalDataItem emp = Database.getPersonalDataHolder().getById(empId);
            if (emp == null || !emp.isEmp())
                continue;       // не найден или не сотрудник

            PersonalDataItem parent = Database.getPersonalDataHolder().getById(emp.parentId);
            // The department is the parent's name only when parentId is positive and the parent
            // exists; otherwise it is empty.
            String department = parent != null && emp.parentId > 0 ? parent.name : "";

            PersonalLocationData.EmpLocationInfo locInfo = PersonalLocationData.get().getEmpLocation(empId);

            String zoneName;
            // A negative zone id means the location is unknown.
            if (locInfo.getZoneId() < 0) {
                zoneName = Common.getStr("Common.unknownInBrackets");
            } else {
                Zone zone = Database.getZoneDataHolder().getById(locInfo.getZoneId());
                if (zone == null && !triedToUpdateZoneDataHolder) {
                    // зона не найдена, один раз обновим список зон из базы вручную
                    Database.getZoneDataHolder().updateFromDb();
                    zone = Database.getZoneDataHolder().getById(locInfo.getZoneId());
                    triedToUpdateZoneDataHolder = true;
                }
                // If the zone is still missing after the refresh, id 17, for example, shows as ???
                // (id=17).
                zoneName = (zone == null) ? String.format("??? (id=%d)", locInfo.getZoneId()) : zone.name;
            }

            Row row = new Row();
            row.empId = empId;
            row.empName = emp.name;
            row.empPos = emp.position;
            row.empDepartment = department;
            row.zoneId = locInfo.getZoneId();
            row.zoneName = zoneName;
            // A null time shows the unknown marker instead of a formatted date.
            row.actTime = (locInfo.getActTime() == null) ? Common.getStr("Common.unknownInBrackets") : Common.formatDatetime(locInfo.getActTime());

            newData.add(row);
        }

        sort(newData);

        dataModel.setNewData(newData);
    }

    @Override
    public void onEmpLocationUpdated(int empId, int zoneId, Date actTime) {
        String zoneName;
        if (zoneId < 0) {
            zoneName = Common.getStr("Common.unknownInBrackets");
        } else {
            Zone zone = Database.getZoneDataHolder().getById(zoneId);
            zoneName = (zone == null) ? String.format("??? (id=%d)", zoneId) : zone.name;
        }
        String actTimeStr = (actTime == null) ? Common.getStr("Common.unknownInBrackets") : Common.formatDatetime(actTime);
        dataModel.updateRow(empId, zoneId, zoneName, actTimeStr);
    }

    @Override
    public void onEmpLocationZonesUpdated(Set<Integer> zones) {
        // Any change in zone occupancy rebuilds the whole table, because zone filters can add or
        // remove people.
        fillTableWithData();
    }
}

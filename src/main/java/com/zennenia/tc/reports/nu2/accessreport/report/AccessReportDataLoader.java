/*
 * Loads report inputs from the shared personal and hardware holders and from the database. These
 * inputs are access objects filtered to current employees in the tree, access points, parent names
 * or department paths, and side-parameter names and values. Holder reads happen inside a
 * synchronized block on the holder object; the object and point lists refresh the holder from the
 * database first. Side-parameter values are read through one pooled SQL connection, released in a
 * finally block.
 */
package com.zennenia.tc.reports.nu2.accessreport.report;

import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.hw.HwDataHolder;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.sideparam.SideParamTypesManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

class AccessReportDataLoader {

    /**
     * Unknown ids and items that isWrongEmp flags are dropped silently. The result is an unordered
     * set, so callers sort it as needed.
     */
    public Set<PersonalDataItem> getFilteredAccessObjectList(Set<Integer> accessObjectIdSet) {
        PersonalDataHolder personalDataHolder = Database.getPersonalDataHolder();
        synchronized (personalDataHolder) {
            // Refreshing inside the lock means the configured ids are resolved against current
            // data with no other synchronized holder use in between.
            personalDataHolder.updateFromDb();

            return accessObjectIdSet.stream()
                    .map(personalDataHolder::getById)
                    .filter(Objects::nonNull)
                    .filter(accessObject -> !isWrongEmp(personalDataHolder, accessObject))
                    .collect(Collectors.toSet());
        }
    }

    /**
     * Получает имя родителя объекта доступа
     *
     * @param accessObject Объект доступа, для которого нужно найти родителя
     * @return Имя родителя или пустую строку, если его нет
     */
    public String getAccessObjectParentName(PersonalDataItem accessObject) {
        PersonalDataHolder personalDataHolder = Database.getPersonalDataHolder();
        synchronized (personalDataHolder) {
            PersonalDataItem parentAccessObject = personalDataHolder.getById(accessObject.parentId);
            // A missing parent and a parent with a null name both give an empty string.
            return parentAccessObject == null ? "" : valueOrEmpty(parentAccessObject.name);
        }
    }

    /**
     * Строит путь от корня до родителя объекта доступа
     *
     * @param accessObject Объект доступа, для которого нужно построить путь
     * @return Строка с путем, разделенным запятыми
     */
    public String getAccessObjectPath(PersonalDataItem accessObject) {
        List<String> nodeList = new ArrayList<>();

        PersonalDataHolder personalDataHolder = Database.getPersonalDataHolder();
        synchronized (personalDataHolder) {
            PersonalDataItem next = personalDataHolder.getById(accessObject.parentId);
            // Walks up from the parent, inserting each name at the front so the result reads
            // top-down. It stops at a null node or a negative id. For example, a chain A over B
            // over the parent C, all with non-negative ids, gives "A, B, C".
            while (next != null && next.id >= 0) {
                nodeList.add(0, valueOrEmpty(next.name));
                next = PersonalDataHolder.getInstance().getParent(next);
            }

            return String.join(", ", nodeList);
        }
    }

    public Set<HwDataItem> getAccessPointList(Set<Integer> accessPointIdSet) {
        HwDataHolder hwDataHolder = Database.getHwDataHolder();
        synchronized (hwDataHolder) {
            hwDataHolder.updateFromDb();

            // Unknown ids are dropped; unlike access objects, points get no further filtering.
            return accessPointIdSet.stream()
                    .map(hwDataHolder::getById)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
        }

    }

    /**
     * One entry per id in the set's iteration order, with an empty string for unknown ids, so
     * header positions match the positions in each value list.
     */
    public List<String> getSideParamNameList(LinkedHashSet<Integer> sideParamIdOrderedSet) {
        List<String> sideParamNames = new ArrayList<>();

        SideParamTypesManager sideParamTypesManager = new SideParamTypesManager(SideParamType.TableId.PERSONAL);
        for (int sideParamId : sideParamIdOrderedSet) {
            SideParamType sideParamType = sideParamTypesManager.getSideParam(sideParamId);
            if (sideParamType != null) {
                sideParamNames.add(sideParamType.getName());
            } else {
                sideParamNames.add("");
            }
        }
        return sideParamNames;
    }

    public Map<Integer, List<String>> getAccessObjectIdSideParamValueListMap(List<Integer> accessObjectIdList, LinkedHashSet<Integer> sideParamIdOrderedSet) throws SQLException {
        Map<Integer, List<String>> accessObjectIdSideParamValueListMap = new HashMap<>();

        // A single connection serves every query in the loop and is released even when a lookup
        // throws SQLException.
        SqlConnection sqlConnection = Objects.requireNonNull(SqlPool.alloc());

        try {
            // Each listed object id gets an entry, including when it has no side-parameter values;
            // ids not in the list get none.
            for (Integer empId : accessObjectIdList) {
                List<String> sideParamValueList = new ArrayList<>();

                for (Integer paramIdx : sideParamIdOrderedSet) {
                    String sideParamValue = SideParamTypesHolder.get().getSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, empId, paramIdx);
                    String humanizedSideParamValue = SideParamTypesHolder.get().humanizeSideparamValue(SideParamType.TableId.PERSONAL, paramIdx, sideParamValue);
                    // Values follow the order of sideParamIdOrderedSet, and a null humanized value
                    // becomes an empty string, so every list has one entry per parameter.
                    sideParamValueList.add(humanizedSideParamValue == null ? "" : humanizedSideParamValue);
                }
                accessObjectIdSideParamValueListMap.put(empId, sideParamValueList);
            }
        } finally {
            SqlPool.release(sqlConnection);
        }

        return accessObjectIdSideParamValueListMap;
    }

    /**
     * Returns true, meaning exclude, for a non-employee, an item whose parent id is not in the
     * holder, a fired employee, an item no longer found by its own id, or one whose tree path is
     * missing, empty or does not start at the current root.
     */
    private static boolean isWrongEmp(PersonalDataHolder personalDataHolder, PersonalDataItem emp) {
        // не сотрудник
        if (!emp.isEmp()) {
            return true;
        }

        // устаревшая ветка
        if (personalDataHolder.getById(emp.parentId) == null) {
            return true;
        }

        // уволенный
        if (emp.isFired()) {
            return true;
        }

        PersonalDataItem actualEmp = personalDataHolder.getById(emp.id);
        if (actualEmp == null) {
            return true;
        }

        PersonalDataItem[] path = personalDataHolder.getTreePath(actualEmp);
        // Comparing the first path element with the root id keeps only objects reachable from the
        // current root of the tree.
        return path == null || path.length == 0 || path[0].id != personalDataHolder.getRoot().id;
    }

    private static String valueOrEmpty(@Nullable String value) {
        return value == null ? "" : value;
    }
}

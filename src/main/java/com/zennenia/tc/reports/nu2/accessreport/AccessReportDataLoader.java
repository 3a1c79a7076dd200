/*
 * Reads report inputs from the shared holders in Database and from the side param store. The list
 * methods refresh their holder from the database first, then resolve ids in the given order and
 * drop ids the holder does not know. The department helpers and isWrongEmp read the personal
 * holder without refreshing it; in AccessReport they run after getFilteredAccessObjectList has
 * refreshed it. Side param values are read over one pooled SQL connection.
 */
package com.zennenia.tc.reports.nu2.accessreport;

import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.sideparam.SideParamTypesManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

class AccessReportDataLoader {

    public List<PersonalDataItem> getFilteredAccessObjectList(List<Integer> accessObjectIdList){
        // keeps only existing, not fired employees placed under the root
        Database.getPersonalDataHolder().updateFromDb();
        // Configured id order is kept and duplicate ids stay duplicated; unknown ids map to null
        // and are dropped before isWrongEmp runs.
        return accessObjectIdList.stream()
                .map(id -> Database.getPersonalDataHolder().getById(id))
                .filter(Objects::nonNull)
                .filter(accessObject -> !isWrongEmp(accessObject))
                .toList();
    }

    public String getAccessObjectParentName(PersonalDataItem accessObject) {
        PersonalDataItem parentAccessObject = Database.getPersonalDataHolder().getById(accessObject.parentId);
        // A missing parent gives an empty name rather than an error.
        return parentAccessObject == null ? "" : parentAccessObject.name;
    }

    public String getAccessObjectPath(PersonalDataItem accessObject) {
        List<String> nodeList = new ArrayList<>();
        // The object itself must be in the holder, and its own name ends the path.
        PersonalDataItem next = Objects.requireNonNull(Database.getPersonalDataHolder().getById(accessObject.id));
        // The walk goes up through parents until an id below zero, inserting each name at the
        // front: for A, then its child B, then the object C, the result is "A, B, C".
        while (next.id >= 0) {
            nodeList.add(0, next.name);
            next = PersonalDataHolder.getInstance().getParent(next);
        }
        return String.join(", ", nodeList);
    }


    public List<HwDataItem> getAccessPointList(List<Integer> accessPointIdList) {
        Database.getHwDataHolder().updateFromDb();
        // Same refresh, lookup and drop-unknown pattern as for access objects, on the hardware
        // holder.
        return accessPointIdList.stream()
                .map(id -> Database.getHwDataHolder().getById(id))
                .filter(Objects::nonNull)
                .toList();
    }


    public List<String> getSideParamNameList(List<Integer> sideParamIdList) {
        List<String> sideParamNames = new ArrayList<>();

        SideParamTypesManager sideParamTypesManager = new SideParamTypesManager(SideParamType.TableId.PERSONAL);
        // One entry per id in the given order; unknown types give an empty name, so the header
        // names stay aligned with the SIDEPARAM columns.
        for (int sideParamId : sideParamIdList) {
            SideParamType sideParamType = sideParamTypesManager.getSideParam(sideParamId);
            if (sideParamType != null) {
                sideParamNames.add(sideParamType.getName());
            } else {
                sideParamNames.add("");
            }
        }

        return sideParamNames;
    }

    public Map<Integer, List<String>> getAccessObjectIdSideParamValueListMap(
            List<Integer> accessObjectIdList, List<Integer> sideParamIdList)
            throws SQLException {

        Map<Integer, List<String>> accessObjectIdSideParamValueListMap = new HashMap<>();

        // One connection serves every lookup, for example 12 for 4 objects and 3 params, and
        // finally returns it to the pool even on SQLException.
        SqlConnection sqlConnection = SqlPool.alloc();
        try {
            for (Integer empId : accessObjectIdList) {
                List<String> sideParamValueList = new ArrayList<>();
                for (Integer paramIdx: sideParamIdList) {
                    String sideParamValue = SideParamTypesHolder.get().getSideparamValue(
                            sqlConnection, SideParamType.TableId.PERSONAL, empId, paramIdx);
                    String humanizedSideParamValue = SideParamTypesHolder.get().humanizeSideparamValue(
                            SideParamType.TableId.PERSONAL, paramIdx, sideParamValue);
                    // Values follow sideParamIdList order, and a null humanized value becomes an
                    // empty string.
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
     * Rejects, in this order: non-employees, items whose parent is not in the holder, fired ones,
     * and items whose tree path does not start at the holder's root.
     */
    private static boolean isWrongEmp(PersonalDataItem emp) {
        if(!emp.isEmp()) {
            return true;
        }
        if(Database.getPersonalDataHolder().getById(emp.parentId) == null) {
            return true;
        }
        if(emp.isFired()) {
            return true;
        }
        PersonalDataItem[] path = PersonalDataHolder.getInstance()
                .getTreePath(PersonalDataHolder.getInstance().getById(emp.id));
        // A null or empty path also counts as rejected.
        if(path == null || path.length == 0 || path[0].id != Database.getPersonalDataHolder().getRoot().id) {
            return true;
        }
        return false;
    }


}

/*
 * Converts the per-device employee index table DEVEMPIDX into two tables: DEVEMPIDX_DATA stores
 * each distinct list of employee/index pairs once under a numbered map ID, and DEVEMPIDX_MAP links
 * each device ID to its map ID. Loading reads all rows grouped by device, sorts each device's list
 * and reuses an earlier equal list, filling the shared maps and apMaps state. Saving then numbers
 * the maps and writes both tables, and the old table is dropped only when requested and nothing
 * failed.
 */
package com.zennenia.tc.adminui.dbservice.customupdate93;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.Vector;

public class DevEmpIdxConverter {
    /**
     * One row's employee and index; ordering uses only emp, while equality needs both fields to
     * match.
     */
    private static class EmpIdx implements Comparable<EmpIdx> {
        public EmpIdx(int iEmp, int iIdx) {
            emp = iEmp;
            idx = iIdx;
        }

        public int emp;
        public int idx;

        @Override
        public int hashCode() {
            // Puts emp in the upper bits, e.g. emp 3, idx 5 gives 196608 ^ 5 = 196613.
            return (emp << 16) ^ idx;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof EmpIdx)) {
                return false;
            }
            EmpIdx objImpl = (EmpIdx) obj;
            return objImpl.emp == emp && objImpl.idx == idx;
        }

        @Override
        public int compareTo(EmpIdx o) {
            return emp - o.emp;
        }
    }

    /**
     * A list of pairs that several devices may share; id stays -1 until saveNewTable numbers it.
     */
    private static class Map {
        public int id = -1;
        public Vector<EmpIdx> data = new Vector<>();

        public void sort() {
            // Stable sort by emp, so pairs with the same emp keep their read order; done before
            // the element-by-element comparison in loadOldTable_processApData.
            Collections.sort(data);
        }
    }

    /**
     * Links one device ID to a Map that other devices may also point to.
     */
    private static class ApMap {
        public int ap;
        public Map map;
    }

    /**
     * Distinct lists in first-seen order; this order decides the map IDs written later.
     */
    private Vector<Map> maps = new Vector<>();
    private Vector<ApMap> apMaps = new Vector<>();
    private boolean failed = false;

    private DevEmpIdxConverter() {
    }

    private void loadOldTable_processApData(int ap, Map map) {
        map.sort();
        Map availableMap = null;
        // Vector.equals compares elements in order using EmpIdx.equals, and the first match wins;
        // e.g. devices 10 and 11 both holding (1,0),(2,1) get one Map and two ApMap entries.
        for (Map x : maps) {
            if (availableMap == null && x.data.equals(map.data)) {
                availableMap = x;
            }
        }
        ApMap apMap = new ApMap();
        apMap.ap = ap;
        if (availableMap == null) {
            maps.add(map);
            apMap.map = map;
        } else {
            apMap.map = availableMap;
        }
        apMaps.add(apMap);
    }

    private void loadOldTable() {
        SqlConnection xConnection = null;
        int currentAp = -1;
        Map currentMap = null;
        try {
            xConnection = SqlConnectionFactory.createSqlConnection();
            ResultSet xSqlRes = xConnection.query("SELECT DEVID,EMPID,EMPIDX FROM DEVEMPIDX ORDER BY DEVID");
            while (xSqlRes.next()) {
                int ap = xSqlRes.getInt("DEVID");
                int emp = xSqlRes.getInt("EMPID");
                int idx = xSqlRes.getInt("EMPIDX");
                // Rows arrive ordered by DEVID, so a new device closes the previous group; -1
                // means no group is open yet.
                if (ap != currentAp) {
                    if (currentAp != -1) {
                        loadOldTable_processApData(currentAp, currentMap);
                    }
                    currentAp = ap;
                    currentMap = new Map();
                }
                currentMap.data.add(new EmpIdx(emp, idx));
            }
            // The last group has no following row to close it, so it is handled here.
            if (currentAp != -1) {
                loadOldTable_processApData(currentAp, currentMap);
            }
        } catch (Exception xE) {
            xE.printStackTrace();
            Common.logException(xE);
            // On failure maps and apMaps keep whatever was already processed, and the later steps
            // are skipped so that partial data is not saved.
            failed = true;
            return;
        } finally {
            if (xConnection != null) {
                xConnection.close();
                xConnection = null;
            }
        }
    }

    private void saveNewTable() {
        SqlConnection xConnection = null;
        try {
            xConnection = SqlConnectionFactory.createSqlConnection();
            // Both new tables are cleared first, so a rerun rewrites them instead of adding rows.
            xConnection.update("DELETE FROM DEVEMPIDX_MAP");
            xConnection.update("DELETE FROM DEVEMPIDX_DATA");
            // IDs start at 1 and are set on every map before the device rows below read
            // apMap.map.id.
            int mapId = 1;
            for (Map map : maps) {
                map.id = mapId++;
                for (EmpIdx x : map.data) {
                    xConnection.update("INSERT INTO DEVEMPIDX_DATA (MAPID,EMPID,EMPIDX) VALUES (?,?,?)", map.id, x.emp, x.idx);
                }
            }
            for (ApMap apMap : apMaps) {
                xConnection.update("INSERT INTO DEVEMPIDX_MAP (DEVID,MAPID) VALUES (?,?)", apMap.ap, apMap.map.id);
            }
        } catch (Exception xE) {
            xE.printStackTrace();
            Common.logException(xE);
            failed = true;
            return;
        } finally {
            if (xConnection != null) {
                xConnection.close();
                xConnection = null;
            }
        }
    }

    private void dropOldTable() {
        SqlConnection xConnection = null;
        try {
            xConnection = SqlConnectionFactory.createSqlConnection();
            // Unlike loading and saving, a failure here does not set failed.
            xConnection.update("DROP TABLE DEVEMPIDX");
        } catch (Exception xE) {
            xE.printStackTrace();
            Common.logException(xE);
            return;
        } finally {
            if (xConnection != null) {
                xConnection.close();
                xConnection = null;
            }
        }
    }

    /**
     * Runs the steps in order; load and save catch their own errors, and a failed load skips the
     * save, while a failed load or save skips the drop.
     */
    private void executeImpl(boolean doNotDropOldTable) {
        loadOldTable();
        if (failed) {
            return;
        }
        saveNewTable();
        if (!doNotDropOldTable && !failed) {
            dropOldTable();
        }
    }

    public static void execute(boolean doNotDropOldTable) {
        // A new instance per call, so maps, apMaps and failed start empty on each run.
        DevEmpIdxConverter instance = new DevEmpIdxConverter();
        instance.executeImpl(doNotDropOldTable);
    }
}

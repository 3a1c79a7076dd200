/*
 * One-time data update that, when the lockers feature is enabled and at least one of its two AP
 * settings is positive, adds an enumerated device side parameter with Not defined, Big and Small
 * choices. It then stores values keyed by the two AP settings and copies each locker row's cell
 * type into its GROUPNAME column. One pooled connection serves the whole run, and exceptions are
 * logged rather than thrown.
 */
package com.zennenia.tc.adminui.dbservice.customupdate289;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.sideparam.SideParamTypesManager;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class CustomUpdate289 {
    /**
     * Two-way cell classification used only while mapping locker rows to group names.
     */
    enum CellType {
        BIG,
        SMALL
    }

    public static void execute() {
        SqlConnection xConnection = SqlPool.alloc();
        try {
            int enabled = Globals.get().getInt("MISC_MOLOCKERS_ENABLED");
            if (enabled != 1) {
                return;
            }
            int AP_SMALL = Globals.get().getInt("MISC_MOLOCKERS_AP_SMALL");
            int AP_BIG = Globals.get().getInt("MISC_MOLOCKERS_AP_BIG");
            // The update is skipped only when both settings are zero or below; if just one is
            // positive, both stores below still run.
            if (AP_SMALL <= 0 && AP_BIG <= 0) {
                return;
            }
            // The group side parameter already exists, so the update has been applied before
            int idx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.DEVICE, Common.getStr("MiscMOLockers.SideParam.Group"));
            if (idx >= 0) {
                return;
            }
            SideParamTypesManager pgr = new SideParamTypesManager(SideParamType.TableId.DEVICE);
            SideParamType parGroup = pgr.addParam(Common.getStr("MiscMOLockers.SideParam.Group"));
            parGroup.setType(SideParamType.Type.ENUM);
            parGroup.getParams().add(Common.getStr("MiscMOLockersDataHolder.NotDefined"));
            parGroup.getParams().add(Common.getStr("MiscMOLockers.CustomUpdate.Big"));
            parGroup.getParams().add(Common.getStr("MiscMOLockers.CustomUpdate.Small"));
            pgr.saveToSql();
            // Looked up again after saveToSql so the index refers to the newly saved parameter,
            // since the earlier lookup returned a negative index.
            idx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.DEVICE, Common.getStr("MiscMOLockers.SideParam.Group"));
            SideParamTypesHolder.get().storeSideparamValue(SideParamType.TableId.DEVICE, AP_SMALL, idx, Common.getStr("MiscMOLockers.CustomUpdate.Small"));
            SideParamTypesHolder.get().storeSideparamValue(SideParamType.TableId.DEVICE, AP_BIG, idx, Common.getStr("MiscMOLockers.CustomUpdate.Big"));
            ResultSet rs = xConnection.query("SELECT ID, CELLTYPE FROM MISC_MOLOCKERS");
            // Every row is read into the map before any UPDATE runs, so updates never interleave
            // with reading the result set; a repeated ID keeps its last type.
            HashMap<Integer, CellType> cellsTypeMap = new HashMap<>();
            while (rs.next()) {
                int id = rs.getInt("ID");
                // The match is exact and null-safe: null, "big" or any other text becomes SMALL.
                CellType type = "BIG".equals(rs.getString("CELLTYPE")) ? CellType.BIG : CellType.SMALL;
                cellsTypeMap.put(id, type);
            }
            for (Map.Entry<Integer, CellType> entry : cellsTypeMap.entrySet()) {
                String groupName = Common.getStr("MiscMOLockers.CustomUpdate.Big");
                if (entry.getValue() == CellType.SMALL) {
                    groupName = Common.getStr("MiscMOLockers.CustomUpdate.Small");
                }
                xConnection.update("UPDATE MISC_MOLOCKERS SET GROUPNAME='" + groupName + "' WHERE ID=" + entry.getKey());
            }
            // Reached only after every row update succeeded; an exception earlier skips it and
            // leaves the flag unchanged.
            Globals.get().setInt("MISC_LOCKERS_ENABLED", 1);
        } catch (Exception e) {
            Common.logException(e);
        } finally {
            // Also runs on the early returns above, so the connection goes back to the pool on
            // every path.
            SqlPool.release(xConnection);
        }
    }
}

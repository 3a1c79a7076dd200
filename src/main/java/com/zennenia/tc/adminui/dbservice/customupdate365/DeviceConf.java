/*
 * Loads saved device configurations from the DEVICECONFS table and exposes their parameter words,
 * port map, gate value and display name. The static block fills the shared savedDeviceConfs vector
 * when the class loads, and each later getSavedDeviceConfs call replaces it with a fresh query
 * result. The constructor decodes one result row: CONFDATA into 16-bit parameter values, IOREC
 * into PortMapEntry objects, and NAME into a display name, resolving names that begin with '$'
 * through Common.getStr. getParam substitutes values for some stored words, and equals compares
 * through getParam, so stored words that read the same through getParam count as equal.
 */
package com.zennenia.tc.adminui.dbservice.customupdate365;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.hwtab.confedit.portmap.PortMapEntry;
import com.zennenia.tc.unit1.fw.ControllerInfo;
import com.zennenia.tc.unit1.fw.DevVar;
import com.zennenia.tc.unit1.fw.UnitMemory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Set;
import java.util.Vector;

public class DeviceConf {

    public static final String customName = Common.getStr("DeviceConfEditor.Custom");
    /**
     * Rebuilt on every getSavedDeviceConfs call by assigning a new Vector, so a caller holding an
     * earlier result keeps the old list.
     */
    private static Vector<DeviceConf> savedDeviceConfs;
    private int id;
    /**
     * One entry per two CONFDATA bytes, read big-endian, so each entry lies in 0..0xFFFF.
     */
    private int[] paramValues = null;
    private int gateSm;
    private ArrayList<PortMapEntry> portMap = new ArrayList<>();
    private String name;
    private DevVar.ConfigurationStyle style;

    static {
        getSavedDeviceConfs();
    }

    public DeviceConf(ResultSet data) throws SQLException {
        id = data.getInt("ID");
        setParamValuesFromBytes(data.getBytes("CONFDATA"));
        setPortMapFromBytes(data.getBytes("IOREC"), data.getInt("IOCOUNT"));
        gateSm = data.getInt("GATESM");
        name = Common.bytesToStr(data.getBytes("NAME"));
        // A leading '$' marks a key for Common.getStr, and the prefix is stripped before lookup:
        // "$E2$abc" drops four characters, "$E510$abc" drops six, and any other '$' name such as
        // "$abc" drops only the '$'.
        if (name.charAt(0) == '$') {
            // No overlap with the six-character prefixes: "$E210$key" fails startsWith("$E2$")
            // because its fourth character is '1', so it reaches the next branch.
            if (name.startsWith("$E2$") || name.startsWith("$E4$")) {
                name = Common.getStr(name.substring(4));
            } else if (name.startsWith("$E510$") || name.startsWith("$E310$") || name.startsWith("$E210$")) {
                name = Common.getStr(name.substring(6));
            } else {
                name = Common.getStr(name.substring(1));
            }
        }
        style = new DevVar.ConfigurationStyle(DevVar.ConfigurationStyle.ControllerType.UNIVERSAL_CONTROLLER, 4, 4);
    }

    /**
     * Returns 0x8000 when there are no parameters or the index is past the end, and the index must
     * not be negative. Example: a stored 0xffff at index 30 returns CONFPARAMDEFAULTSU[30], a
     * stored 0xffff at index 5 is returned unchanged, and a stored 7967 at index 36 returns 0.
     */
    public int getParam(int iParamNumber) {
        if (paramValues == null || paramValues.length <= iParamNumber) {
            return 0x8000;
        }
        if (paramValues[iParamNumber] == 0xffff) {
            // With the universal style that the constructor sets, a stored 0xffff is replaced only
            // at index 0 or from index 30 to the end of CONFPARAMDEFAULTSU.
            if (style.getType() == DevVar.ConfigurationStyle.ControllerType.UNIVERSAL_CONTROLLER) {
                if ((iParamNumber >= 30 && iParamNumber < UnitMemory.CONFPARAMDEFAULTSU.length)
                        || iParamNumber == 0) {
                    return UnitMemory.CONFPARAMDEFAULTSU[iParamNumber];
                }
            } else {
                if ((iParamNumber >= 30 && iParamNumber <= 33)
                        || (iParamNumber >= 36 && iParamNumber < UnitMemory.CONFPARAMDEFAULTSU.length)) {
                    return UnitMemory.CONFPARAMDEFAULTS[iParamNumber];
                }
            }
        }
        // 7967 reads as 0 only at indexes 36, 37, 61 and 62; at any other index it is returned as
        // stored.
        if (paramValues[iParamNumber] == 7967) {
            if ((iParamNumber >= 36 && iParamNumber <= 37) || (iParamNumber >= 61 && iParamNumber <= 62)) {
                return 0;
            }
        }
        return paramValues[iParamNumber];
    }

    /**
     * An index past the end, or a value outside 0..0xFFFF, is ignored without error and the old
     * value stays.
     */
    public void setParam(int iParamNumber, int iParamValue) {

        if (paramValues == null || paramValues.length <= iParamNumber) {
            return;
        }
        if (iParamValue < 0 || iParamValue > 0xFFFF) {
            return;
        }
        paramValues[iParamNumber] = iParamValue;
    }

    /**
     * Returns a copy of the raw stored words, without the substitutions getParam applies.
     */
    public int[] getParams() {
        return paramValues.clone();
    }

    /**
     * Compares parameters through getParam, then gateSm, then the port maps as unordered
     * collections; id and name are not compared.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof DeviceConf))
            return false;
        DeviceConf conf = (DeviceConf)obj;
        if (paramValues != null && conf.paramValues != null) {
            if (paramValues.length != conf.paramValues.length) {
                return false;
            }
            for (int i = 0; i < paramValues.length; i++) {
                if (getParam(i) != conf.getParam(i))
                    return false;
            }
        } else if (!(paramValues == null && conf.paramValues == null)) {
            return false;
        }

        if (gateSm != conf.gateSm) {
            return false;
        }
        if (portMap == null || conf.portMap == null) {
            if (!(portMap == null && conf.portMap == null)) {
                return false;
            }
        } else {
            if (portMap.size() != conf.portMap.size()) {
                return false;
            }
            // Works on a copy so that each matched entry can be removed, which makes duplicates
            // count. Example: [A, A] against [A, B] matches the first A, removes it, and then
            // finds no match for the second A.
            Vector<PortMapEntry> confPortMapCopy = new Vector<>();
            for (PortMapEntry confEntry : conf.portMap)
                confPortMapCopy.add(confEntry);
            for (PortMapEntry entry : portMap) {
                int i = 0;
                for (; i < confPortMapCopy.size(); i++) {
                    if (entry.equals(confPortMapCopy.get(i))) {
                        break;
                    }
                }
                if (i == confPortMapCopy.size())
                    return false;
                confPortMapCopy.remove(i);
            }
        }
        return true;
    }

    public String toString() {
        if (id == -1) {
            return customName;
        } else {
            return name;
        }
    }

    private void setParamValuesFromBytes(byte[] data) {
        int i;
        // A trailing odd byte is ignored, and masking with 0xff00 and 0xff strips the sign
        // extension of Java bytes, so 0x12, 0x34 gives 0x1234 = 4660.
        paramValues = new int[data.length / 2];
        for (i = 0; i < data.length / 2; i++) {
            setParam(i, ((data[i * 2] << 8) & 0xff00) | (data[i * 2 + 1] & 0xff));
        }
    }

    /**
     * IOCOUNT gives the entry count, so IOREC must hold at least twice that many bytes. Example:
     * x1 = 0x85, x2 = 0xFE gives ap 2 and ll 5 | 0x40 = 69, port 0x3e widened to 0x7e, and invert
     * true.
     */
    private void setPortMapFromBytes(byte[] data, int count) {
        int i;
        for (i = 0; i < count; i++) {
            int x1 = data[i * 2] & 0xff;
            int x2 = data[i * 2 + 1] & 0xff;
            int ap = (x1 >> 6) & 0x03;
            int ll = x1 & 0x3f;
            if ((x2 & 0x40) != 0) {
                ll |= 0x40;
            }
            int port = x2 & 0x3f;
            if (port == 0x3e) {
                port = 0x7e;
            }
            boolean invert = (x2 & 0x80) != 0;
            portMap.add(new PortMapEntry(ll, ap, port, invert));
        }
    }

    public static Vector<DeviceConf> getSavedDeviceConfs() {
        return getSavedDeviceConfs(null);
    }

    /**
     * The filter comes from the first branch set with an available index, checked in the order e2,
     * e310, e210, e4, e510; a null array, or one with no match, leaves the filter empty.
     */
    public static Vector<DeviceConf> getSavedDeviceConfs(boolean[] bBranchAvail) {
        savedDeviceConfs = new Vector<>();
        SqlConnection xSqlConnection = SqlPool.alloc();
        ResultSet result;
        try {
            DeviceConf newConf;
            String filter = "";
            if (bBranchAvail != null) {
                if (isBranchAvail(bBranchAvail, ControllerInfo.e2Branches))
                    filter = "$E2";
                else if (isBranchAvail(bBranchAvail, ControllerInfo.e310Branches))
                    filter = "$E310";
                else if (isBranchAvail(bBranchAvail, ControllerInfo.e210Branches))
                    filter = "$E210";
                else if (isBranchAvail(bBranchAvail, ControllerInfo.e4Branches))
                    filter = "$E4";
                else if (isBranchAvail(bBranchAvail, ControllerInfo.e510Branches))
                    filter = "$E510";
            }
            // First collects rows whose NAME begins with the filter followed by "$uconf.", in ID
            // order.
            String query = "SELECT ID, NAME, CONFDATA, IOCOUNT, IOREC, GATESM FROM DEVICECONFS WHERE NAME LIKE '" + filter + "$uconf.%' ORDER BY ID";
            result = xSqlConnection.query(query);
            while (result.next()) {
                newConf = new DeviceConf(result);
                savedDeviceConfs.add(newConf);
            }

            // Then appends every row whose NAME does not begin with '$', whatever the filter, so
            // the prefixed rows always come first.
            query = "SELECT ID, NAME, CONFDATA, IOCOUNT, IOREC, GATESM FROM DEVICECONFS WHERE NAME NOT LIKE '$%' ORDER BY ID";
            result = xSqlConnection.query(query);
            while (result.next()) {
                newConf = new DeviceConf(result);
                savedDeviceConfs.add(newConf);
            }
        } catch (SQLException xE) {
            Common.logException(xE);
            Common.fatalErrorNoOwner(Common.getStr("Common.errorAccessingDb"));
        } finally {
            SqlPool.release(xSqlConnection);
        }

        return savedDeviceConfs;
    }

    @SafeVarargs
    static boolean isBranchAvail(boolean[] branchAvail, Set<Integer>... branchSets) {
        if (branchAvail == null || branchSets == null || branchSets.length <= 0)
            return false;
        for (Set<Integer> branchSet : branchSets) {
            for (Integer branch : branchSet) {
                if (branchAvail[branch])
                    return true;
            }
        }
        return false;
    }


    public int getId() {
        return id;
    }

}

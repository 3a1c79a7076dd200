package com.zennenia.tc.hw;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.users.ActiveUser;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public class DeviceLinkDataHolder {
    /**
     * updateFromDb builds constants with valueOf on the LINKTYPE column, so stored text must match
     * a constant name exactly; any other value throws and aborts the whole load.
     */
    public enum LinkType {
        DO_NOT_CHANGE,
        FT,
        ETH,
        ETHACTIVE,
        ETHACTIVE_SERIAL,
        APERIOHUB,
        SALTO_DOOR,
        SALTO_ONLINE_DOOR,
        SOAA,
        NFC_TERMINAL,
        SV,
        ANVIZ,
        BASIP,
        TRUEIP,
        MATRIX_DOOR,
        BEWARD_TERMINAL;

        public String toString() {
            return Common.getStr("Hw.LinkType." + name());
        }
    }

    /**
     * The display text comes from the localized string under "Hw.ModelType." plus the constant
     * name.
     */
    public enum ModelType {
        E300X_E500X_E900X,
        E510_E2_E4,
        E210_E310;

        public String toString() {
            return Common.getStr("Hw.ModelType." + name());
        }
    }

    /**
     * The display text comes from the localized string under "Hw.AccessPolicy." plus the constant
     * name.
     */
    public enum AccessPolicy {
        DENY_ACCESS,
        ALLOW_ACCESS_ACCORDING_TO_EMP_SCHEDULE,
        ALLOW_ACCESS_ACCORDING_TO_EMP_SCHEDULE_AND_AP_RULES;

        public String toString() {
            return Common.getStr("Hw.AccessPolicy." + name());
        }
    }

    public static class InfoRecord {
        public int ap;
        public LinkType linkType;
        public String linkParam1;
        public String linkParam2;
        public String linkParam3;

        public String getLinkParam1() {
            return linkParam1;
        }

        /**
         * Returns -1 and logs the exception when the text is null or not an integer, for example
         * "abc". Callers rely on their own range checks to reject it.
         */
        public int getLinkParam1i() {
            int r = -1;
            try {
                r = Integer.parseInt(linkParam1);
            } catch (Exception xE) {
                Common.logException(xE);
            }
            return r;
        }

        public String getLinkParam2() {
            return linkParam2;
        }

        public int getLinkParam2i() {
            int r = -1;
            try {
                r = Integer.parseInt(linkParam2);
            } catch (Exception xE) {
                Common.logException(xE);
            }
            return r;
        }

        public String getLinkParam3() {
            return linkParam3;
        }

        /**
         * Filled only by updateFromDb. A non-empty list marks the record as colliding, and
         * fillConflictsCond uses emptiness to avoid adding the same list twice.
         */
        Vector<String> conflicts = new Vector<>();
    }

    /**
     * Records keyed by ID, holding only rows whose TYPE is "DEVICE".
     */
    HashMap<Integer, InfoRecord> data = new HashMap<>();
    ApMask usedIdMask = new ApMask();

    /**
     * Clears both structures first, so nothing from a previous load survives. On a database error
     * it shows a dialog and returns early, keeping any rows read before the failure and skipping
     * every conflict check.
     */
    public void updateFromDb() {
        data.clear();
        usedIdMask.clear();
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            ResultSet xSqlRes = xSqlConnection.query("SELECT ID,TYPE,LINKTYPE,LINKPARAM1,LINKPARAM2,LINKPARAM3 FROM DEVICES");
            while (xSqlRes.next()) {
                int id = xSqlRes.getInt("ID");
                // The mask is set before the TYPE filter, so non-device rows still reserve their
                // IDs for getMinFreeId.
                usedIdMask.set(id);
                if (!"DEVICE".equals(xSqlRes.getString("TYPE"))) {
                    continue;
                }
                InfoRecord xInfoRecord = new InfoRecord();
                xInfoRecord.ap = id;
                xInfoRecord.linkType = LinkType.valueOf(xSqlRes.getString("LINKTYPE"));
                xInfoRecord.linkParam1 = xSqlRes.getString("LINKPARAM1");
                xInfoRecord.linkParam2 = xSqlRes.getString("LINKPARAM2");
                xInfoRecord.linkParam3 = xSqlRes.getString("LINKPARAM3");
                data.put(xInfoRecord.ap, xInfoRecord);
            }
        } catch (Exception xE) {
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb") + ": " + xE);
            return;
        } finally {
            // The finally block releases the pooled connection on every path, including the early
            // return from the catch.
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
        // Slots indexed by bus address hold the ID that first claimed the address; 0 means free.
        class Rs485Line {
            public int ap[] = new int[256];
        }
        // Seventeen entries let line numbers 1..16 index the array directly, leaving index 0
        // unused.
        Rs485Line[] xUsb = new Rs485Line[17];
        HashMap<String, Rs485Line> xEth = new HashMap<>();
        // Four slots for sub-addresses 0..3, filled the same way as the bus-address slots.
        class IpController {
            public int ap[] = new int[4];
        }
        HashMap<String, IpController> xIp = new HashMap<>();
        HashMap<String, IpController> snMap = new HashMap<>();
        for (int i = 0; i < xUsb.length; i++) {
            xUsb[i] = new Rs485Line();
        }
        for (var xAp : data.keySet()) {
            InfoRecord xInfoRecord = data.get(xAp);
            int iAp = xInfoRecord.ap;
            LinkType eLinkType = xInfoRecord.linkType;
            int iConflictAp = 0;
            if (eLinkType == LinkType.FT) {
                int iRs485Line = xInfoRecord.getLinkParam1i();
                int iBusAddr = xInfoRecord.getLinkParam2i();
                if (iRs485Line >= 1 && iRs485Line <= 16 && iBusAddr >= 1 && iBusAddr <= 255) {
                    iConflictAp = xUsb[iRs485Line].ap[iBusAddr];
                    if (iConflictAp <= 0) {
                        xUsb[iRs485Line].ap[iBusAddr] = iAp;
                    }
                }
            } else if (eLinkType == LinkType.ETH) {
                String ip = xInfoRecord.linkParam1;
                int iBusAddr = xInfoRecord.getLinkParam2i();
                Rs485Line xRs485Line = xEth.get(ip);
                if (xRs485Line == null) {
                    xRs485Line = new Rs485Line();
                    xEth.put(ip, xRs485Line);
                }
                // Unlike FT, ETH accepts bus address 0.
                if (iBusAddr >= 0 && iBusAddr <= 255) {
                    iConflictAp = xRs485Line.ap[iBusAddr];
                    if (iConflictAp <= 0) {
                        xRs485Line.ap[iBusAddr] = iAp;
                    }
                }
            } else if (eLinkType == LinkType.ETHACTIVE) {
                String ip = xInfoRecord.linkParam1;
                int iSubAddr = xInfoRecord.getLinkParam2i();
                String port = xInfoRecord.linkParam3;
                // The key is IP plus port, so the same IP on two ports counts as two controllers.
                IpController xIpController = xIp.get(ip + ":" + port);
                if (xIpController == null) {
                    xIpController = new IpController();
                    xIp.put(ip + ":" + port, xIpController);
                }
                if (iSubAddr >= 0 && iSubAddr <= 3) {
                    iConflictAp = xIpController.ap[iSubAddr];
                    if (iConflictAp <= 0) {
                        xIpController.ap[iSubAddr] = iAp;
                    }
                }
            } else if (eLinkType == LinkType.ETHACTIVE_SERIAL) {
                String sn = xInfoRecord.linkParam1;
                int subAddr = xInfoRecord.getLinkParam2i();
                IpController ipController = snMap.get(sn);
                if (ipController == null) {
                    ipController = new IpController();
                    snMap.put(sn, ipController);
                }
                if (subAddr >= 0 && subAddr <= 3) {
                    iConflictAp = ipController.ap[subAddr];
                    if (iConflictAp <= 0) {
                        ipController.ap[subAddr] = iAp;
                    }
                }
            }
            // Both sides are marked. Because fillConflictsCond scans every record, a third device
            // on the same slot also appears in their lists.
            if (iConflictAp > 0) {
                fillConflictsCond(iConflictAp);
                fillConflictsCond(iAp);
            }
        }
        // Controllers without a device at sub-address 0 have no master
        HashSet<IpController> controllers = new HashSet<>();
        controllers.addAll(xIp.values());
        controllers.addAll(snMap.values());
        // The set merges both controller maps. Any controller with slot 0 empty flags each visible
        // device in slots 1..3.
        for (IpController xIpController : controllers) {
            if (xIpController.ap[0] < 1) {
                for (int iApSubAddr = 1; iApSubAddr < 4; iApSubAddr++) {
                    int iAp = xIpController.ap[iApSubAddr];
                    {
                        if (ActiveUser.getUser().canSeeAp(iAp) && iAp > 0) {
                            var xInfoRecord = data.get(iAp);
                            if (xInfoRecord != null) {
                                xInfoRecord.conflicts.add(Common.getStr("hw.Collision.noMaster"));
                            }
                        }
                    }
                }
            }
        }
        for (var xAp : data.keySet()) {
            if (AppTypeHolder.getAppType() == AppTypeHolder.AppType.CLIENT_EMAIL || ActiveUser.getUser().canSeeAp(xAp)) {
                InfoRecord xInfoRecord = data.get(xAp);
                if (xInfoRecord.linkType == LinkType.ETH || xInfoRecord.linkType == LinkType.ETHACTIVE) {
                    if ("0.0.0.0".equals(xInfoRecord.linkParam1)) {
                        xInfoRecord.conflicts.add(Common.getStr("hw.Collision.ipIsNotSet"));
                    }
                }
            }
        }
    }

    /**
     * Does nothing for an unknown ID or for a record that already has conflicts. Otherwise it
     * compares the record with every other record and adds one message per matching mate.
     */
    private void fillConflictsCond(int iAp) {
        InfoRecord xInfoRecord = data.get(iAp);
        if (xInfoRecord == null) {
            return;
        }
        if (xInfoRecord.conflicts.size() != 0) {
            return;
        }
        for (var iMateAp : data.keySet()) {
            InfoRecord xMateInfoRecord = data.get(iMateAp);
            if (xMateInfoRecord == null) {
                continue;
            }
            if (iAp == iMateAp) {
                continue;
            }
            fillConflictsCondImpl(xInfoRecord, xMateInfoRecord);
        }
    }

    /**
     * Adds a message only when both IDs are visible to the current user, the link types match, the
     * line keys match, and param2 is equal as text.
     */
    private void fillConflictsCondImpl(InfoRecord xInfoRecord, InfoRecord xMateInfoRecord) {
        boolean canSeeFirst = ActiveUser.getUser().canSeeAp(xInfoRecord.ap);
        boolean canSeeSecond = ActiveUser.getUser().canSeeAp(xMateInfoRecord.ap);
        if (!canSeeFirst || !canSeeSecond) {
            return;
        }
        if (xInfoRecord.linkType != xMateInfoRecord.linkType) {
            return;
        }
        // For ETHACTIVE the line key is IP plus port, matching the controller key in updateFromDb;
        // every other type uses param1 alone.
        String sLine = xInfoRecord.linkType == LinkType.ETHACTIVE ? xInfoRecord.linkParam1 + ":" + xInfoRecord.linkParam3 : xInfoRecord.linkParam1;
        String sMateLine = xMateInfoRecord.linkType == LinkType.ETHACTIVE ? xMateInfoRecord.linkParam1 + ":" + xMateInfoRecord.linkParam3 : xMateInfoRecord.linkParam1;
        if (!sLine.equals(sMateLine)) {
            return;
        }
        if (!xInfoRecord.linkParam2.equals(xMateInfoRecord.linkParam2)) {
            return;
        }
        xInfoRecord.conflicts.add(Common.getStr("hw.Collision.addrColl") + " " + xMateInfoRecord.ap);
    }

    /**
     * For FT and ETH, a device is master when its bus address equals the caller's value. For other
     * types it is master at sub-address 0, the slot the no-master check tests.
     */
    public boolean isMaster(int iAp, int iFirstNetIdVar) {
        InfoRecord xInfoRecord = data.get(iAp);
        if (xInfoRecord == null) {
            return false;
        }
        if (xInfoRecord.linkType == LinkType.FT || xInfoRecord.linkType == LinkType.ETH) {
            return xInfoRecord.getLinkParam2i() == iFirstNetIdVar;
        }
        return xInfoRecord.getLinkParam2i() == 0;
    }

    /**
     * Returns the lowest ID from 1 to 65535 not set in the mask, or -1 when all are used.
     */
    public int getMinFreeId() {
        for (int i = 1; i < 65536; i++) {
            if (!usedIdMask.get(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Marks addresses 1..255 used by FT records on the given line and returns the lowest unmarked
     * one. Example: addresses 1, 2 and 4 in use give 3; with all 255 taken it returns -1.
     */
    public int getMinFreeBusAddr(int iRs485Line) {
        boolean[] bInUse = new boolean[256];
        for (var xAp : data.keySet()) {
            InfoRecord xInfoRecord = data.get(xAp);
            if (xInfoRecord.linkType != LinkType.FT) {
                continue;
            }
            if (xInfoRecord.getLinkParam1i() != iRs485Line) {
                continue;
            }
            int iBusAddr = xInfoRecord.getLinkParam2i();
            if (iBusAddr < 1 || iBusAddr > 255) {
                continue;
            }
            bInUse[iBusAddr] = true;
        }
        for (int i = 1; i <= 255; i++) {
            if (!bInUse[i]) return i;
        }
        return -1;
    }

    /**
     * True as soon as any record has at least one conflict message.
     */
    public boolean isAnyCollisionAvail() {
        for (var xAp : data.keySet()) {
            InfoRecord xInfoRecord = data.get(xAp);
            if (xInfoRecord.conflicts.size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks IDs 1..65535 in ascending order, so the report is sorted by ID whatever the map's
     * order. Each conflict is indented four spaces under its ID header.
     */
    public String getCollisionsText() {
        StringBuffer sb = new StringBuffer();
        sb.append(Common.getStr("hw.Collision.Report.Head"));
        sb.append("\n");
        for (int iAp = 1; iAp < 65536; iAp++) {
            InfoRecord xInfoRecord = data.get(iAp);
            if (xInfoRecord != null) {
                if (xInfoRecord.conflicts.size() > 0) {
                    sb.append(String.format(Common.getStr("hw.Collision.Report.ApHead"), iAp));
                    sb.append("\n");
                    Vector<String> xConflicts = xInfoRecord.conflicts;
                    for (var sConflict : xConflicts) {
                        sb.append("    ");
                        sb.append(sConflict);
                        sb.append("\n");
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Offset 0 returns iAp unchecked, and offsets outside 0..3 return -1. For 1..3 it looks for a
     * record with the same link type and param1 whose param2 equals the base value plus the
     * offset, also requiring the same port for ETHACTIVE. Example: base "0" with offset 2 seeks
     * "2"; an unparsable base becomes -1+offset.
     */
    public int getFollower(int iAp, int iOffset) {
        if (iOffset < 0 || iOffset > 3) {
            return -1;
        }
        if (iOffset == 0) {
            return iAp;
        }
        InfoRecord xInfoRecord = data.get(iAp);
        if (xInfoRecord == null) {
            return -1;
        }
        String sFollowerParam1 = xInfoRecord.getLinkParam1();
        String sFollowerParam2 = Integer.toString(xInfoRecord.getLinkParam2i() + iOffset);
        String sFollowerParam3 = xInfoRecord.linkType == LinkType.ETHACTIVE ? xInfoRecord.getLinkParam3() : null;
        for (var xCondAp : data.keySet()) {
            var xCondRecord = data.get(xCondAp);
            if (xCondRecord.linkType != xInfoRecord.linkType) {
                continue;
            }
            if (!xCondRecord.getLinkParam1().equals(sFollowerParam1)) {
                continue;
            }
            if (!xCondRecord.getLinkParam2().equals(sFollowerParam2)) {
                continue;
            }
            if (sFollowerParam3 != null) {
                if (!xCondRecord.getLinkParam3().equals(sFollowerParam3)) {
                    continue;
                }
            }
            return xCondAp;
        }
        return -1;
    }

    /**
     * Returns null for an unknown ID.
     */
    public LinkType getLinkType(int iAp) {
        InfoRecord xInfoRecord = data.get(iAp);
        if (xInfoRecord == null) {
            return null;
        }
        return xInfoRecord.linkType;
    }

    /**
     * Returns null for an unknown ID.
     */
    public String getLinkParam1(int iAp) {
        InfoRecord xInfoRecord = data.get(iAp);
        if (xInfoRecord == null) {
            return null;
        }
        return xInfoRecord.linkParam1;
    }

    /**
     * Returns null for an unknown ID.
     */
    public String getLinkParam2(int iAp) {
        InfoRecord xInfoRecord = data.get(iAp);
        if (xInfoRecord == null) {
            return null;
        }
        return xInfoRecord.linkParam2;
    }

    /**
     * Returns -1 both for an unknown ID and for a parameter that is not an integer.
     */
    public int getLinkParam2i(int iAp) {
        InfoRecord xInfoRecord = data.get(iAp);
        if (xInfoRecord == null) {
            return -1;
        }
        return xInfoRecord.getLinkParam2i();
    }

    /**
     * Returns null for an unknown ID.
     */
    public String getLinkParam3(int iAp) {
        InfoRecord xInfoRecord = data.get(iAp);
        if (xInfoRecord == null) {
            return null;
        }
        return xInfoRecord.getLinkParam3();
    }

    /**
     * Returns -1 if any argument is null. Otherwise all four values must match exactly, and when
     * several records match it returns the first in the map's iteration order.
     */
    public int findApByLink(LinkType linkType, String linkParam1, String linkParam2, String linkParam3) {
        if (linkType == null || linkParam1 == null || linkParam2 == null || linkParam3 == null) {
            return -1;
        }
        for (var r : data.values()) {
            if (linkType != r.linkType) {
                continue;
            }
            if (!linkParam1.equals(r.linkParam1)) {
                continue;
            }
            if (!linkParam2.equals(r.linkParam2)) {
                continue;
            }
            if (!linkParam3.equals(r.linkParam3)) {
                continue;
            }
            return r.ap;
        }
        return -1;
    }
}

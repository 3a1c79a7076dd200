/*
 * Builds a spreadsheet of every device the active user may see, with its connection type, up to
 * three connection parameters and its current state. generateReport first reads link settings from
 * the DEVICES table into a map keyed by device id. It then walks the hardware tree order with
 * groups removed, joins each item with that map and with live state from TurnStateData, and writes
 * one ROW per item after a HEAD row holding the creation time. execute keeps the parameter panel,
 * calls start() and then frees the spreadsheet resources. Items the user cannot see are skipped in
 * both passes.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.hw.DeviceLinkDataHolder;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hw.HwTreeOrder;
import com.zennenia.tc.hw.MngState;
import com.zennenia.tc.hw.TurnStateData;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.users.ActiveUser;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;

public class DoorsReport extends Report{

    /**
     * Raw link settings of one DEVICES row, decoded from bytes to strings; which of the four
     * parameters matter depends on linkType.
     */
    static class DeviceInfo {
        public int id;
        public String linkType;
        public String linkParam1;
        public String linkParam2;
        public String linkParam3;
        public String linkParam4;
        /**
         * Reads linkParam2 as a number, falling back to 0 when it is null or not numeric; for
         * example "3" gives 3 and "x" gives 0.
         */
        public int getLinkParam2int() {
            try {
                return Integer.parseInt(linkParam2);
            }
            catch (Exception ignored) { }

            return 0;
        }
    }

    /**
     * Set only while execute runs and reset to null after start() returns; generateReport does not
     * read it.
     */
    private DoorsReportParamPanel reportParamPanel = null;

    @Override
    public ReportParamPanel createReportParamPanel(){
        return new DoorsReportParamPanel();
    }

    @Override
    public void execute(ReportParamPanel xReportParamPanel){
        // Any other panel type is reported as an internal error and no report is started.
        if (!(xReportParamPanel instanceof DoorsReportParamPanel)) {
            Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
            return;
        }

        reportParamPanel = (DoorsReportParamPanel)xReportParamPanel;

        setProgressValue(0.0);
        setCancelable(true, null);
        setTextFieldVisible(true);
        clearLog();

        setCloseAfterCompletion(true);
        start();

        // After start() returns, the panel reference is dropped and the spreadsheet resources are
        // released.
        reportParamPanel = null;
        this.xlsFree();
    }

    @Override
    protected void generateReport() throws ReportingException, XlReportWriter.EndRequest, IOException{
        this.xlsBegin("doors");

        this.xlsWriter().beginRow("HEAD");
        this.xlsWriter().setValue("CREATION", Common.formatDatetime(new Date()));
        this.xlsWriter().endRow();

        // Device id to link settings; devices the user cannot see are never added, so lookups for
        // them return null.
        HashMap<Integer, DeviceInfo> apToInfo = new HashMap<>();

        SqlConnection xSqlConnection = null;
        try{
            xSqlConnection = SqlPool.alloc();
            // Only rows whose TYPE is 'DEVICE' are loaded.
            ResultSet xSqlRes = xSqlConnection.query("SELECT ID,LINKTYPE,LINKPARAM1,LINKPARAM2,LINKPARAM3,LINKPARAM4 FROM DEVICES WHERE TYPE='DEVICE'");
            while (xSqlRes.next()){
                DeviceInfo x = new DeviceInfo();
                x.id = xSqlRes.getInt("ID");
                if (!ActiveUser.getUser().canSeeAp(x.id))
                    continue;

                x.linkType = Common.bytesToStr(xSqlRes.getBytes("LINKTYPE"));
                x.linkParam1 = Common.bytesToStr(xSqlRes.getBytes("LINKPARAM1"));
                x.linkParam2 = Common.bytesToStr(xSqlRes.getBytes("LINKPARAM2"));
                x.linkParam3 = Common.bytesToStr(xSqlRes.getBytes("LINKPARAM3"));
                x.linkParam4 = Common.bytesToStr(xSqlRes.getBytes("LINKPARAM4"));
                apToInfo.put(x.id, x);
            }
        }
        catch (Exception xE){
            // Any failure while reading rows is logged and reported through fatalErrorNoOwner;
            // rows read before the failure stay in the map.
            Common.logException(xE);
            Common.fatalErrorNoOwner(Common.getStr("Common.errorAccessingDb"));
        }
        finally {
            // The connection goes back to the pool whether or not the query succeeded.
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }

        // The tree order decides the row order of the report, not the DEVICES table.
        HwTreeOrder hwTreeOrder = new HwTreeOrder();
        hwTreeOrder.load();
        hwTreeOrder.removeGroups();

        for (int i=0;i<hwTreeOrder.getCount();i++){
            HwDataItem item = hwTreeOrder.get(i);
            if (!ActiveUser.getUser().canSeeAp(item.getId()))
                continue;

            // Defaults stay when the item has no loaded DEVICES row or its LINKTYPE does not name
            // a LinkType constant.
            String connType = "?";
            String connParam1 = "";
            String connParam2 = "";
            String connParam3 = "";

            DeviceInfo info = apToInfo.get(item.getId());
            if (info != null){
                DeviceLinkDataHolder.LinkType linkType = null;
                try{
                    // valueOf throws for null or unknown names; the exception is swallowed so
                    // linkType stays null and the defaults are kept.
                    linkType = DeviceLinkDataHolder.LinkType.valueOf(info.linkType);
                }catch (Exception ignored) {}

                if (linkType != null){
                    connType = linkType.toString();
                    // Each link type fills the columns with a localized label plus a raw
                    // parameter, and the stored parameter behind each column differs per type,
                    // e.g. ETHACTIVE shows the port from linkParam3.
                    if (linkType == DeviceLinkDataHolder.LinkType.FT){
                        connParam1 = Common.getStr("ReportTemplate.Doors.ConnParam.RsLine") + " " + info.linkParam1;
                        connParam2 = Common.getStr("ReportTemplate.Doors.ConnParam.RsAddr") + " " + info.linkParam2;
                    }
                    else if (linkType == DeviceLinkDataHolder.LinkType.ETH) {
                        connParam1 = Common.getStr("ReportTemplate.Doors.ConnParam.Ip") + " " + info.linkParam1;
                        connParam2 = Common.getStr("ReportTemplate.Doors.ConnParam.RsAddr") + " " + info.linkParam2;
                    }
                    else if (linkType == DeviceLinkDataHolder.LinkType.ETHACTIVE) {
                        connParam1 = Common.getStr("ReportTemplate.Doors.ConnParam.Ip") + " " + info.linkParam1;
                        connParam2 = Common.getStr("ReportTemplate.Doors.ConnParam.Port") + " " + info.linkParam3;
                        // The access point number is shown one-based: a stored "0" prints as 1,
                        // and a non-numeric value also prints as 1.
                        connParam3 = Common.getStr("ReportTemplate.Doors.ConnParam.Ap") + " " + Integer.toString(info.getLinkParam2int() + 1);
                    }
                    else if (linkType == DeviceLinkDataHolder.LinkType.ETHACTIVE_SERIAL) {
                        connParam1 = Common.getStr("ReportTemplate.Doors.ConnParam.Sn") + " " + info.linkParam1;
                        connParam2 = Common.getStr("ReportTemplate.Doors.ConnParam.Ap") + " " + Integer.toString(info.getLinkParam2int() + 1);
                    }
                    else if (linkType == DeviceLinkDataHolder.LinkType.APERIOHUB) {
                        connParam1 = Common.getStr("ReportTemplate.Doors.ConnParam.Ip") + " " + info.linkParam1;
                        connParam2 = Common.getStr("ReportTemplate.Doors.ConnParam.Lock") + " " + info.linkParam2;
                    }
                    else if (linkType == DeviceLinkDataHolder.LinkType.SALTO_DOOR || linkType == DeviceLinkDataHolder.LinkType.SALTO_ONLINE_DOOR) {
                        //no connection parameters shown for these doors
                    }
                    else if (linkType == DeviceLinkDataHolder.LinkType.SOAA) {
                        connParam1 = Common.getStr("ReportTemplate.Doors.ConnParam.Lock") + " "  + info.linkParam1;
                    }
                    else if (linkType == DeviceLinkDataHolder.LinkType.NFC_TERMINAL) {
                        // ONLINE and OFFLINE map to localized text; any other value, null
                        // included, shows "?".
                        if ("ONLINE".equals(info.linkParam1))
                            connParam1 = Common.getStr("ReportTemplate.Doors.ConnParam.NfcOnline");
                        else if ("OFFLINE".equals(info.linkParam1))
                            connParam1 = Common.getStr("ReportTemplate.Doors.ConnParam.NfcOffline");
                        else
                            connParam1 = "?";
                        connParam2 = Common.getStr("ReportTemplate.Doors.ConnParam.NfcId") + " "  + info.linkParam2;
                    }
                    else if (linkType == DeviceLinkDataHolder.LinkType.SV) {
                        connParam1 = Common.getStr("ReportTemplate.Doors.ConnParam.Ip") + " " + info.linkParam1;
                        connParam2 = Common.getStr("ReportTemplate.Doors.ConnParam.Port") + " " + info.linkParam3;
                        connParam3 = Common.getStr("ReportTemplate.Doors.ConnParam.Lock") + " "  + info.linkParam2;
                    }
                    else if (linkType == DeviceLinkDataHolder.LinkType.ANVIZ) {
                        connParam1 = Common.getStr("ReportTemplate.Doors.ConnParam.Ip") + " " + info.linkParam1;
                        connParam2 = Common.getStr("ReportTemplate.Doors.ConnParam.Port") + " " + info.linkParam2;
                    }
                    else if (linkType == DeviceLinkDataHolder.LinkType.BASIP) {
                        connParam1 = Common.getStr("ReportTemplate.Doors.ConnParam.Ip") + " " + info.linkParam1;
                    }
                }
            }

            // State stays "?" when no state data exists, and also for an online device whose
            // management state is none of NORMAL, LOCKED or UNLOCKED.
            String stateStr = "?";
            if (TurnStateData.get().isDataAvailable(item.getId())){
                if (TurnStateData.get().isApOnline(item.getId())){
                    MngState eMngState = TurnStateData.get().getApMngState(item.getId());
                    if (eMngState == MngState.NORMAL)
                        stateStr = Common.getStr("DevTab.DevState.OnlineNormal");
                    else if (eMngState == MngState.LOCKED)
                        stateStr = Common.getStr("DevTab.DevState.OnlineLocked");
                    else if (eMngState == MngState.UNLOCKED)
                        stateStr = Common.getStr("DevTab.DevState.OnlineUnlocked");
                }
                else
                    stateStr = Common.getStr("DevTab.DevState.Offline");
            }

            // One ROW per visible tree item; devices missing from DEVICES still get a row with the
            // defaults.
            this.xlsWriter().beginRow("ROW");
            this.xlsWriter().setValue("ID", Integer.toString(item.getId()));
            this.xlsWriter().setValue("NAME", item.getName());
            this.xlsWriter().setValue("CONNTYPE", connType);
            this.xlsWriter().setValue("CONNPARAM1", connParam1);
            this.xlsWriter().setValue("CONNPARAM2", connParam2);
            this.xlsWriter().setValue("CONNPARAM3", connParam3);
            this.xlsWriter().setValue("STATE", stateStr);
            this.xlsWriter().endRow();
        }


        // Closes the workbook once every row has been written.
        this.xlsEnd(true);
    }
}

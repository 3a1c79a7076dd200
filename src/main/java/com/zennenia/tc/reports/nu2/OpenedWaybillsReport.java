/*
 * Lists every waybill that has a creation date but no finish date as rows of an "opened_waybills"
 * spreadsheet, after a HEAD row stamped with the current date. generateReport first counts the
 * open waybills to size the progress bar, then reads them and resolves the vehicle and person ids
 * through the PersonalDataHolder. execute resets the progress dialog, then calls start() and
 * xlsFree(). The report takes no parameters.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.waybills.WayBillsHolder;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class OpenedWaybillsReport extends Report
{
    /**
     * No parameter panel is offered; execute ignores its argument.
     */
    @Override public ReportParamPanel createReportParamPanel()
    {
        return null;
    }

    @Override protected void generateReport() throws ReportingException, XlReportWriter.EndRequest, IOException
    {
        xlsBegin("opened_waybills");
        xlsWriter().beginRow("HEAD");
        xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
        xlsWriter().endRow();

        PersonalDataHolder pdh = Database.getPersonalDataHolder();
        SqlConnection conn = SqlPool.alloc();
        try {
            String query = "SELECT COUNT(*) AS COUNT FROM WAYBILLS WHERE DATECRE IS NOT NULL AND DATEFIN IS NULL";
            ResultSet r = conn.query(query);
            int count = 0;
            if (r.next()) {
                count = r.getInt("COUNT");
            }

            // With no open waybills the workbook is finished with only the HEAD row and progress
            // jumps to 100, so the second query is skipped.
            if (count == 0) {
                setProgressValue(100.0d);
                xlsEnd(true);
                return;
            }

            query = "SELECT NUM, AUTO_ID, PERSON_ID, DATECRE, TYPE FROM WAYBILLS WHERE DATECRE IS NOT NULL AND DATEFIN IS NULL";
            r = conn.query(query);

            int processed = 0;
            while (r.next()) {
                int num = r.getInt("NUM");
                int auto_id = r.getInt("AUTO_ID");
                int person_id = r.getInt("PERSON_ID");
                Date datecre = r.getTimestamp("DATECRE");
                // The raw TYPE is wrapped in single quotes before it is compared with the enum's
                // toString(). When neither type matches, the quoted string itself goes into the
                // TYPE cell.
                String type = "'" + r.getString("TYPE") + "'";
                if (WayBillsHolder.TransportType.OFFICIAL.toString().equals(type)) {
                    type = Common.getStr("ReportTemplate.Waybills.Waybill.Type.Official");
                } else if (WayBillsHolder.TransportType.PERSONAL.toString().equals(type)) {
                    type = Common.getStr("ReportTemplate.Waybills.Waybill.Type.Personal");
                }

                // AUTO_ID is looked up in the same personal data holder as PERSON_ID; its name
                // fills the LP column, and "???" marks an id the holder does not know.
                PersonalDataItem pdi = pdh.getById(auto_id);
                String lp = pdi == null ? "???" : pdi.name;

                pdi = pdh.getById(person_id);
                String name = pdi == null ? "???" : pdi.name;
                String dep = pdi == null ? "???" : pdh.getPathStr(pdi, false);

                xlsWriter().beginRow("ROW");
                xlsWriter().setValue("NUMBER",
                    num <= 0 ? Common.getStr("common.noInBrackets") : Integer.toString(num));
                xlsWriter().setValue("TYPE", type);
                xlsWriter().setValue("DATECRE", Common.formatDatetime(datecre));
                xlsWriter().setValue("LP", lp);
                xlsWriter().setValue("NAME", name);
                xlsWriter().setValue("DEP", dep);
                xlsWriter().endRow();

                ++processed;
                // Progress is measured against the count from the first query, e.g. the 3rd of 4
                // rows gives 75.0.
                double persent = (double) processed / count;
                setProgressValue(100.0 * persent);
            }

            xlsEnd(true);
        } catch (SQLException ex) {
            Common.logException(ex);
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
            xlsEnd(false);
            return;
        } finally {
            // The nested finally clears the local reference even when release throws.
            try {
                SqlPool.release(conn);
            } finally {
                conn = null;
            }
        }
    }

    @Override public void execute(ReportParamPanel xReportParamPanel)
    {
        setProgressValue(0.0d);
        setCancelable(true, null);
        setTextFieldVisible(true);
        clearLog();
        setCloseAfterCompletion(true);
        start();
        xlsFree();
    }
}

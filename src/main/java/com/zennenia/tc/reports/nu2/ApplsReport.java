/*
 * Builds a spreadsheet report of guest applications whose validity period overlaps a chosen date
 * range, optionally with each application's people, cars and guest bindings. execute checks the
 * parameter panel, stores it in the reportParamPanel field and calls start(); generateReport,
 * fillReportLines and fillSideParams all read that field, so it must be set before start() and is
 * cleared only after start() returns. generateReport switches optional column groups on or off,
 * writes a header row and then calls fillReportLines. fillReportLines writes one full row per
 * application and extra reduced rows for its remaining people, cars and guests. fillSideParams
 * fills the numbered side-parameter cells of whichever row is currently open.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.docrecog.DocType;
import com.zennenia.tc.guestappltab.GuestApplPerson;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.sideparam.SideParamTypesManager;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

public class ApplsReport extends Report {

    /**
     * Set by execute for the duration of one run and reset to null afterwards; every
     * report-building method dereferences it without a null check.
     */
    private ApplsReportParamPanel reportParamPanel = null;

    /**
     * One person listed on an application; docType already holds the display form of the stored
     * document type, or the raw stored text when it is not a known DocType name.
     */
    private record Person(int id, GuestApplPerson.PersonType type,
                  String fio, Date birthday,
                  String docType, String docNumber, String comment) {
    }
    /**
     * Scratch list for the application currently being written: cleared and refilled for each
     * application, then read by index when the full and reduced rows are laid out. Only meaningful
     * while the people option is on.
     */
    private final List<Person> currentPeople = new ArrayList<>();

    /**
     * One car listed on an application, with text columns decoded from bytes; collected in
     * currentCars the same way people are collected.
     */
    private record Car(int id, String lpr, String model, String color, String comment) {
    }
    private final List<Car> currentCars = new ArrayList<>();

    /**
     * One guest binding of an application: issued and closed come from the DATECRE and DATEFIN
     * columns, cardName from the joined PERSONAL row of the card.
     */
    private record Guest(int id, Date issued, Date closed,
                         String cardName, GuestApplPerson.PersonType type,
                         String fio, String comeTo, String comment) {
    }
    /**
     * Scratch list of guest bindings for the current application, reused across applications in
     * the same way as currentPeople.
     */
    private final List<Guest> currentGuests = new ArrayList<>();

    @Override
    public ReportParamPanel createReportParamPanel() {
        return new ApplsReportParamPanel();
    }

    @Override
    public void execute(ReportParamPanel xReportParamPanel) {
        if (xReportParamPanel instanceof ApplsReportParamPanel) {
            // Stored in the field because generateReport and its helpers take no parameters and
            // read the panel from here.
            reportParamPanel = (ApplsReportParamPanel) xReportParamPanel;
            if (reportParamPanel.getDatetime1() != null && reportParamPanel.getDatetime2() != null &&
                    !reportParamPanel.getDatetime1().after(reportParamPanel.getDatetime2())) {
                setProgressValue(0.0);
                setCancelable(true, null);
                setTextFieldVisible(true);
                clearLog();
                setCloseAfterCompletion(true);
                start();
                // Cleared and the writer freed only after start() returns, so the panel stays
                // available to everything start() triggers.
                reportParamPanel = null;
                xlsFree();
            } else {
                Common.info(MainWindow.get(), Common.getStr("ReportsTab.WrongPeriod"));
            }
        } else {
            // Reached only when the framework passes a panel that did not come from
            // createReportParamPanel.
            Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
        }
    }

    @Override
    protected void generateReport() throws ReportingException, XlReportWriter.EndRequest, IOException {
        xlsBegin("applications");

        // Application-level side columns are shown whenever parameters are selected, with no
        // separate on/off option, unlike the people, car and guest groups below.
        int iParamsSetSize = reportParamPanel.getParamsApplsIdxSet() == null
                ? 0 : reportParamPanel.getParamsApplsIdxSet().size();
        // Five numbered side columns exist per group; a column is shown when its number is within
        // the selected count. With 3 selected, SIDE...1 to 3 are shown and 4 and 5 hidden.
        for (int iSideParamIndex = 1; iSideParamIndex <= 5; iSideParamIndex++) {
            xlsWriter().setColumnState("SIDE" + SideParamType.TableId.GUEST_APPL.name() + iSideParamIndex,
                    iSideParamIndex <= iParamsSetSize);
        }
        xlsWriter().setColumnState("PEOPLE", reportParamPanel.isPeoplesInfoNeeded());
        // The count is forced to 0 when people info is off, so all five people side columns are
        // hidden along with the PEOPLE group and its delimiter.
        iParamsSetSize = reportParamPanel.isPeoplesInfoNeeded() && reportParamPanel.getParamsPeoplesIdxSet() != null
                ? reportParamPanel.getParamsPeoplesIdxSet().size() : 0;
        for (int iSideParamIndex = 1; iSideParamIndex <= 5; iSideParamIndex++) {
            xlsWriter().setColumnState("SIDE" + SideParamType.TableId.GUEST_APPLPEOPLE.name() + iSideParamIndex,
                    iSideParamIndex <= iParamsSetSize);
        }
        xlsWriter().setColumnState("DELIMITER" + SideParamType.TableId.GUEST_APPLPEOPLE.name(),
                reportParamPanel.isPeoplesInfoNeeded());
        xlsWriter().setColumnState("CAR", reportParamPanel.isCarsInfoNeeded());
        // Same rule as for people: car side columns appear only when car info is on and car
        // parameters are selected.
        iParamsSetSize = reportParamPanel.isCarsInfoNeeded() && reportParamPanel.getParamsCarsIdxSet() != null
                ? reportParamPanel.getParamsCarsIdxSet().size() : 0;
        for (int iSideParamIndex = 1; iSideParamIndex <= 5; iSideParamIndex++) {
            xlsWriter().setColumnState("SIDE" + SideParamType.TableId.GUEST_APPLCARS.name() + iSideParamIndex,
                    iSideParamIndex <= iParamsSetSize);
        }
        xlsWriter().setColumnState("DELIMITER" + SideParamType.TableId.GUEST_APPLCARS.name(),
                reportParamPanel.isCarsInfoNeeded());
        xlsWriter().setColumnState("GUEST", reportParamPanel.isGuestInfoNeeded());
        // Same rule for guest bindings, whose side parameters belong to the GUEST_BINDING table.
        iParamsSetSize = reportParamPanel.isGuestInfoNeeded() && reportParamPanel.getParamsGuestsIdxSet() != null
                ? reportParamPanel.getParamsGuestsIdxSet().size() : 0;
        for (int iSideParamIndex = 1; iSideParamIndex <= 5; iSideParamIndex++) {
            xlsWriter().setColumnState("SIDE" + SideParamType.TableId.GUEST_BINDING.name() + iSideParamIndex,
                    iSideParamIndex <= iParamsSetSize);
        }
        xlsWriter().setColumnState("DELIMITER" + SideParamType.TableId.GUEST_BINDING.name(),
                reportParamPanel.isGuestInfoNeeded());

        // The header row carries the creation time, the requested period and the titles of the
        // selected side parameters.
        xlsWriter().beginRow("HEAD");

        xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
        xlsWriter().setValue("DATEBEG", Common.dateToStr(reportParamPanel.getDatetime1()));
        xlsWriter().setValue("DATEEND", Common.dateToStr(reportParamPanel.getDatetime2()));

        // Titles are looked up per table through a manager built for that table; an index whose
        // type cannot be found is skipped and the column number is not advanced, so the found
        // titles fill columns 1, 2, 3 without gaps.
        SideParamTypesManager xMng = new SideParamTypesManager(SideParamType.TableId.GUEST_APPL);
        int iSideParamIdxIndex = 1;
        if (reportParamPanel.getParamsApplsIdxSet() != null) {
            for (int iSideParamIdx : reportParamPanel.getParamsApplsIdxSet()) {
                SideParamType xSP = xMng.getSideParam(iSideParamIdx);
                if (xSP != null) {
                    xlsWriter().setValue("SIDE" + SideParamType.TableId.GUEST_APPL.name() + iSideParamIdxIndex, xSP.getName());
                    iSideParamIdxIndex++;
                }
            }
        }
        // The people, car and guest title loops run even when that group's info is off; their
        // columns were hidden above.
        xMng = new SideParamTypesManager(SideParamType.TableId.GUEST_APPLPEOPLE);
        iSideParamIdxIndex = 1;
        if (reportParamPanel.getParamsPeoplesIdxSet() != null) {
            for (int iSideParamIdx : reportParamPanel.getParamsPeoplesIdxSet()) {
                SideParamType xSP = xMng.getSideParam(iSideParamIdx);
                if (xSP != null) {
                    xlsWriter().setValue("SIDE" + SideParamType.TableId.GUEST_APPLPEOPLE.name() + iSideParamIdxIndex, xSP.getName());
                    iSideParamIdxIndex++;
                }
            }
        }
        xMng = new SideParamTypesManager(SideParamType.TableId.GUEST_APPLCARS);
        iSideParamIdxIndex = 1;
        if (reportParamPanel.getParamsCarsIdxSet() != null) {
            for (int iSideParamIdx : reportParamPanel.getParamsCarsIdxSet()) {
                SideParamType xSP = xMng.getSideParam(iSideParamIdx);
                if (xSP != null) {
                    xlsWriter().setValue("SIDE" + SideParamType.TableId.GUEST_APPLCARS.name() + iSideParamIdxIndex, xSP.getName());
                    iSideParamIdxIndex++;
                }
            }
        }
        xMng = new SideParamTypesManager(SideParamType.TableId.GUEST_BINDING);
        iSideParamIdxIndex = 1;
        if (reportParamPanel.getParamsGuestsIdxSet() != null) {
            for (int iSideParamIdx : reportParamPanel.getParamsGuestsIdxSet()) {
                SideParamType xSP = xMng.getSideParam(iSideParamIdx);
                if (xSP != null) {
                    xlsWriter().setValue("SIDE" + SideParamType.TableId.GUEST_BINDING.name() + iSideParamIdxIndex, xSP.getName());
                    iSideParamIdxIndex++;
                }
            }
        }

        xlsWriter().endRow();

        // Data rows go after the header row has been closed; fillReportLines logs and swallows SQL
        // and reporting errors, so xlsEnd still runs and a partial report is finished.
        fillReportLines();

        xlsEnd(true);
    }

    /**
     * For each matching application, writes a ROWFULL row with the application fields and the
     * first person, car and guest, then ROWREDUCED rows for the rest. The
     * XlReportWriter.EndRequest thrown by the writer is not caught here and passes up to
     * generateReport.
     */
    private void fillReportLines() throws XlReportWriter.EndRequest {

        SqlConnection xSqlConnection = null, xSqlConnection2 = null;
        try {
            // Two connections are taken so the outer application result set stays open on its own
            // connection while the per-application detail queries run on the second one; both are
            // returned to the pool in finally.
            xSqlConnection = SqlPool.alloc();
            xSqlConnection2 = SqlPool.alloc();
            // Selects applications overlapping the period: begin at or before the end date and end
            // at or after the start date. With a range of 1–10 March, an application running 25
            // February to 2 March qualifies and one ending 28 February does not. Rows are ordered
            // by creation time.
            String query = String.format("SELECT " +
                    "GSTAPPL.ID AS APPL_ID,GSTAPPL.CREATEDTIME,GSTAPPL.PERIOD_BEGIN,GSTAPPL.PERIOD_END,PERSONAL.NAME AS OWNERNAME,GSTAPPL.COMMENT," +
                    "(SELECT PERSONAL.NAME FROM PERSONAL WHERE PERSONAL.ID=GSTAPPL.COMETO_ID) AS COMETONAME " +
                    "FROM GSTAPPL LEFT JOIN PERSONAL ON GSTAPPL.OWNER_ID=PERSONAL.ID WHERE PERIOD_BEGIN<='%s' AND PERIOD_END>='%s' " +
                    "ORDER BY GSTAPPL.CREATEDTIME",
                    Common.formatDatetime(reportParamPanel.getDatetime2()), Common.formatDatetime(reportParamPanel.getDatetime1()));
            ResultSet xSqlRes = xSqlConnection.query(query);
            // A null result is treated as no data: the method returns and finally still releases
            // both connections.
            if (xSqlRes == null) {
                return;
            }
            while (xSqlRes.next()) {

                xlsWriter().beginRow("ROWFULL");

                xlsWriter().setValue("DATECRE", Common.formatDatetime(xSqlRes.getTimestamp("CREATEDTIME")));
                xlsWriter().setValue("DATEBEG", Common.formatDatetime(xSqlRes.getTimestamp("PERIOD_BEGIN")));
                xlsWriter().setValue("DATEFIN", Common.formatDatetime(xSqlRes.getTimestamp("PERIOD_END")));
                // The LEFT JOIN yields a null owner name when no PERSONAL row matches, and the
                // localized service label is written instead.
                xlsWriter().setValue("OWNER", xSqlRes.getString("OWNERNAME") == null
                        ? Common.getStr("GUEST_APPLICATIONS_SERVICE") : xSqlRes.getString("OWNERNAME"));
                xlsWriter().setValue("APPLCOMETO", xSqlRes.getString("COMETONAME"));
                xlsWriter().setValue("APPLCOMMENT", xSqlRes.getString("COMMENT"));

                // Application side parameters are written into the full row that was just begun.
                fillSideParams(SideParamType.TableId.GUEST_APPL, xSqlRes.getInt("APPL_ID"));

                if (reportParamPanel.isPeoplesInfoNeeded()) {
                    ResultSet xSqlRes2 = xSqlConnection2.query("SELECT ID,TYPE,NAME,EMP_ID,BIRTHDATE,DOCTYPE,DOCNUMBER,COMMENT " +
                            "FROM GSTAPPL_PEOPLE WHERE APPL_ID=" + xSqlRes.getInt("APPL_ID") + " ORDER BY NAME");
                    currentPeople.clear();
                    while (xSqlRes2.next()) {
                        // The stored document type is shown as the matching DocType's toString();
                        // a value that is not a DocType name stays as stored because the
                        // IllegalArgumentException is ignored.
                        String documentDisplayName = xSqlRes2.getString("DOCTYPE");
                        if (documentDisplayName != null) {
                            try {
                                documentDisplayName = DocType.valueOf(documentDisplayName).toString();
                            } catch (IllegalArgumentException ignored) {}
                        }

                        currentPeople.add(new Person(xSqlRes2.getInt("ID"),
                                GuestApplPerson.PersonType.valueOf(xSqlRes2.getString("TYPE")),
                                Common.bytesToStr(xSqlRes2.getBytes("NAME")), xSqlRes2.getDate("BIRTHDATE"),
                                documentDisplayName,
                                Common.bytesToStr(xSqlRes2.getBytes("DOCNUMBER")),
                                Common.bytesToStr(xSqlRes2.getBytes("COMMENT"))));
                    }
                    xSqlRes2.close();
                }

                if (reportParamPanel.isCarsInfoNeeded()) {
                    // Cars are loaded ordered by plate number, so the first car in the full row is
                    // the one with the lowest plate text.
                    ResultSet xSqlRes2 = xSqlConnection2.query("SELECT ID,LPNUMBER,MODEL,COLOR,COMMENT " +
                            "FROM GSTAPPL_CAR WHERE APPL_ID=" + xSqlRes.getInt("APPL_ID") + " ORDER BY LPNUMBER");
                    currentCars.clear();
                     while (xSqlRes2.next()) {
                        currentCars.add(new Car(xSqlRes2.getInt("ID"),
                                Common.bytesToStr(xSqlRes2.getBytes("LPNUMBER")),
                                Common.bytesToStr(xSqlRes2.getBytes("MODEL")),
                                Common.bytesToStr(xSqlRes2.getBytes("COLOR")),
                                Common.bytesToStr(xSqlRes2.getBytes("COMMENT"))));
                     }
                     xSqlRes2.close();
                }

                if (reportParamPanel.isGuestInfoNeeded()) {
                    // The INNER JOIN on the card keeps only bindings whose CARD_ID matches a
                    // PERSONAL row; guests are ordered by creation time.
                    ResultSet xSqlRes2 = xSqlConnection2.query("SELECT GUESTBINDINGS.ID,DATECRE,DATEFIN,DATEEXP," +
                            "PERSONAL.NAME AS CARDNAME,GUESTBINDINGS.TYPE,GUESTBINDINGS.NAME AS GNAME," +
                            "(SELECT PERSONAL.NAME FROM PERSONAL WHERE ID=GUESTBINDINGS.COMETO) AS COMETONAME," +
                            "GUESTBINDINGS.COMMENT " +
                            "FROM GUESTBINDINGS INNER JOIN PERSONAL ON GUESTBINDINGS.CARD_ID=PERSONAL.ID " +
                            "WHERE GUESTBINDINGS.APPL_ID=" + xSqlRes.getInt("APPL_ID") + " ORDER BY DATECRE");
                    currentGuests.clear();
                    while (xSqlRes2.next()) {
                        currentGuests.add(new Guest(xSqlRes2.getInt("ID"), xSqlRes2.getTimestamp("DATECRE"),
                                xSqlRes2.getTimestamp("DATEFIN"),
                                Common.bytesToStr(xSqlRes2.getBytes("CARDNAME")),
                                GuestApplPerson.PersonType.valueOf(xSqlRes2.getString("TYPE")),
                                Common.bytesToStr(xSqlRes2.getBytes("GNAME")),
                                Common.bytesToStr(xSqlRes2.getBytes("COMETONAME")),
                                Common.bytesToStr(xSqlRes2.getBytes("COMMENT"))));
                    }
                    xSqlRes2.close();
                }

                // Only the first entry of each list goes into the full row; the empty check leaves
                // those cells unset for an application with no people.
                if (reportParamPanel.isPeoplesInfoNeeded() && !currentPeople.isEmpty()) {
                    if (currentPeople.get(0).type != null) {
                        xlsWriter().setValue("TYPEPEOPLE", currentPeople.get(0).type.toString());
                        // Birthday and document data are written only for NORMAL persons; other
                        // types get just the type, name, comment and side parameters.
                        if (GuestApplPerson.PersonType.NORMAL.equals(currentPeople.get(0).type)) {
                            if (currentPeople.get(0).birthday != null) {
                                xlsWriter().setValue("DATEBIRTHDAY", Common.formatDate(currentPeople.get(0).birthday));
                            }
                            if (currentPeople.get(0).docType != null) {
                                xlsWriter().setValue("PEOPLEDOCTYPE", currentPeople.get(0).docType);
                            }
                            xlsWriter().setValue("PEOPLEDOCNUMBER", currentPeople.get(0).docNumber);
                        }
                    }
                    xlsWriter().setValue("PEOPLEFIO", currentPeople.get(0).fio);
                    xlsWriter().setValue("PEOPLECOMMENT", currentPeople.get(0).comment);

                    fillSideParams(SideParamType.TableId.GUEST_APPLPEOPLE, currentPeople.get(0).id);
                }

                if (reportParamPanel.isCarsInfoNeeded() && !currentCars.isEmpty()) {
                    xlsWriter().setValue("CARLPR", currentCars.get(0).lpr);
                    xlsWriter().setValue("CARMODEL", currentCars.get(0).model);
                    xlsWriter().setValue("CARCOLOR", currentCars.get(0).color);
                    xlsWriter().setValue("CARCOMMENT", currentCars.get(0).comment);

                    fillSideParams(SideParamType.TableId.GUEST_APPLCARS, currentCars.get(0).id);
                }

                if (reportParamPanel.isGuestInfoNeeded() && !currentGuests.isEmpty()) {
                    // Null issue or close times leave the cell unset rather than formatting a null
                    // date.
                    if (currentGuests.get(0).issued != null) {
                        xlsWriter().setValue("DATEGUESTISSUED", Common.formatDatetime(currentGuests.get(0).issued));
                    }
                    if (currentGuests.get(0).closed != null) {
                        xlsWriter().setValue("DATEGUESTCLOSED", Common.formatDatetime(currentGuests.get(0).closed));
                    }
                    xlsWriter().setValue("GUESTCARDNAME", currentGuests.get(0).cardName);
                    if (currentGuests.get(0).type != null) {
                        xlsWriter().setValue("TYPEGUEST", currentGuests.get(0).type.toString());
                    }
                    xlsWriter().setValue("GUESTFIO", currentGuests.get(0).fio);
                    xlsWriter().setValue("GUESTCOMETO", currentGuests.get(0).comeTo);
                    xlsWriter().setValue("GUESTCOMMENT", currentGuests.get(0).comment);

                    fillSideParams(SideParamType.TableId.GUEST_BINDING, currentGuests.get(0).id);
                }

                // The full row is closed before any reduced rows so that the reduced rows follow
                // their application.
                xlsWriter().endRow();

                // With no detail option on, each application is a single row; this also keeps
                // xRowsCounts below from being empty, since Collections.max throws
                // NoSuchElementException on an empty list.
                if (!reportParamPanel.isPeoplesInfoNeeded() && !reportParamPanel.isCarsInfoNeeded()
                        && !reportParamPanel.isGuestInfoNeeded()) {
                    continue;
                }
                // Remaining people, cars and guests of the application go into additional reduced rows
                ArrayList<Integer> xRowsCounts = new ArrayList<>();
                if (reportParamPanel.isPeoplesInfoNeeded()) xRowsCounts.add(currentPeople.size());
                if (reportParamPanel.isCarsInfoNeeded()) xRowsCounts.add(currentCars.size());
                if (reportParamPanel.isGuestInfoNeeded()) xRowsCounts.add(currentGuests.size());
                // The number of rows an application needs is its longest enabled list. Example: 3
                // people, 1 car and 2 guests give 3, so reduced rows are written for i = 1 and 2;
                // row 1 carries person 1 and guest 1, row 2 only person 2. With every list empty
                // the max is 0 and no reduced row is written.
                int iCurrentRowsMax = Collections.max(xRowsCounts);
                for (int i = 1; i < iCurrentRowsMax; i++) {
                    xlsWriter().beginRow("ROWREDUCED");
                    // Each group fills a reduced row only while it still has an entry at index i,
                    // so shorter lists leave their cells empty in later rows.
                    if (reportParamPanel.isPeoplesInfoNeeded() && i < currentPeople.size()) {
                        if (currentPeople.get(i).type != null) {
                            xlsWriter().setValue("TYPEPEOPLE", currentPeople.get(i).type.toString());
                            if (GuestApplPerson.PersonType.NORMAL.equals(currentPeople.get(i).type)) {
                                if (currentPeople.get(i).birthday != null) {
                                    xlsWriter().setValue("DATEBIRTHDAY", Common.formatDate(currentPeople.get(i).birthday));
                                }
                                if (currentPeople.get(i).docType != null) {
                                    xlsWriter().setValue("PEOPLEDOCTYPE", currentPeople.get(i).docType);
                                }
                                xlsWriter().setValue("PEOPLEDOCNUMBER", currentPeople.get(i).docNumber);
                            }
                        }
                        xlsWriter().setValue("PEOPLEFIO", currentPeople.get(i).fio);
                        xlsWriter().setValue("PEOPLECOMMENT", currentPeople.get(i).comment);

                        fillSideParams(SideParamType.TableId.GUEST_APPLPEOPLE, currentPeople.get(i).id);
                    }
                    if (reportParamPanel.isCarsInfoNeeded() && i < currentCars.size()) {
                        xlsWriter().setValue("CARLPR", currentCars.get(i).lpr);
                        xlsWriter().setValue("CARMODEL", currentCars.get(i).model);
                        xlsWriter().setValue("CARCOLOR", currentCars.get(i).color);
                        xlsWriter().setValue("CARCOMMENT", currentCars.get(i).comment);

                        fillSideParams(SideParamType.TableId.GUEST_APPLCARS, currentCars.get(i).id);
                    }
                    if (reportParamPanel.isGuestInfoNeeded() && i < currentGuests.size()) {
                        if (currentGuests.get(i).issued != null) {
                            xlsWriter().setValue("DATEGUESTISSUED", Common.formatDatetime(currentGuests.get(i).issued));
                        }
                        if (currentGuests.get(i).closed != null) {
                            xlsWriter().setValue("DATEGUESTCLOSED", Common.formatDatetime(currentGuests.get(i).closed));
                        }
                        xlsWriter().setValue("GUESTCARDNAME", currentGuests.get(i).cardName);
                        if (currentGuests.get(0).type != null) {
                            xlsWriter().setValue("TYPEGUEST", currentGuests.get(i).type.toString());
                        }
                        xlsWriter().setValue("GUESTFIO", currentGuests.get(i).fio);
                        xlsWriter().setValue("GUESTCOMETO", currentGuests.get(i).comeTo);
                        xlsWriter().setValue("GUESTCOMMENT", currentGuests.get(i).comment);

                        fillSideParams(SideParamType.TableId.GUEST_BINDING, currentGuests.get(i).id);
                    }
                    xlsWriter().endRow();
                }
            }
            // Closed after the loop so the outer cursor stays valid for the nested queries on the
            // second connection.
            xSqlRes.close();
        } catch (ReportingException|SQLException xE) {
            // A failed query stops the remaining applications but the rows already written are
            // kept.
            Common.logException(xE);
        } finally {
            SqlPool.release(xSqlConnection);
            SqlPool.release(xSqlConnection2);
        }
    }

    /**
     * Writes the values of the selected side parameters of one record into SIDE<table>1,
     * SIDE<table>2 and so on of the row currently open. It takes its own pooled connection per
     * call and logs any exception instead of passing it on, so one failing record does not end the
     * report.
     */
    private void fillSideParams(SideParamType.TableId eTableId, int iDataID) {
        // The cell number advances once for every selected index, including empty ones, so the
        // n-th selected parameter always lands in column n.
        int iSideParamNumber = 1;
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            LinkedHashSet<Integer> xSideParamsSet = null;
            // The table id selects which selected-index set from the panel applies; an id outside
            // these four leaves the set null and nothing is written.
            if (SideParamType.TableId.GUEST_APPL.equals(eTableId)) {
                xSideParamsSet = reportParamPanel.getParamsApplsIdxSet();
            } else if (SideParamType.TableId.GUEST_APPLPEOPLE.equals(eTableId)) {
                xSideParamsSet = reportParamPanel.getParamsPeoplesIdxSet();
            } else if (SideParamType.TableId.GUEST_APPLCARS.equals(eTableId)) {
                xSideParamsSet = reportParamPanel.getParamsCarsIdxSet();
            } else if (SideParamType.TableId.GUEST_BINDING.equals(eTableId)) {
                xSideParamsSet = reportParamPanel.getParamsGuestsIdxSet();
            }
            if (xSideParamsSet == null) {
                return;
            }
            for (int iSideParamIdx : xSideParamsSet) {
                String sSideParamValue = SideParamTypesHolder.get().getSideparamValue(
                        xSqlConnection, eTableId, iDataID, iSideParamIdx);
                // An empty stored value still writes an empty string so that the cell is set
                // explicitly.
                if (sSideParamValue == null || sSideParamValue.isEmpty()) {
                    xlsWriter().setValue("SIDE" + eTableId.name() + iSideParamNumber, "");
                    iSideParamNumber++;
                    continue;
                }
                // The raw stored value is converted into display text for its parameter type; if
                // that conversion gives nothing, the cell is again set to an empty string.
                sSideParamValue = SideParamTypesHolder.get().humanizeSideparamValue(eTableId, iSideParamIdx, sSideParamValue);
                if (sSideParamValue == null || sSideParamValue.isEmpty()) {
                    xlsWriter().setValue("SIDE" + eTableId.name() + iSideParamNumber, "");
                    iSideParamNumber++;
                    continue;
                }
                xlsWriter().setValue("SIDE" + eTableId.name() + iSideParamNumber, sSideParamValue);
                iSideParamNumber++;
            }
        } catch (Exception x) {
            // Catching every exception here also covers errors from the writer, which are logged
            // rather than passed to fillReportLines.
            Common.logException(x);
        } finally {
            SqlPool.release(xSqlConnection);
        }
    }

}

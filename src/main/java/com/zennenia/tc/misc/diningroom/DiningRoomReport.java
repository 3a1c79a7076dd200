/*
 * Builds four spreadsheet reports about dining-room use. Each report is driven by a parameter
 * panel and a chosen report type. The executeN methods store the panel and type in fields and then
 * call execute(). generateReport reads those fields, loads the filtered employee IDs (plus
 * department IDs for the fourth type) into shared lists, and dispatches to one generateReportN
 * method. Each generateReportN writes HEAD, ROW and TOTAL rows through xlsWriter between xlsBegin
 * and xlsEnd. invokeReport4ForCurrentDay runs the fourth report directly for today, without a
 * panel. Row details for employees come from setReportsCommonPart and the cached name splitting in
 * getNameParts.
 */
package com.zennenia.tc.misc.diningroom;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.pay.Account;
import com.zennenia.tc.pay.AccountSet;
import com.zennenia.tc.pay.PayMenuItem;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Vector;

/**
 * Класс для формирования (стандартных) отчётов по столовой.
 */
public class DiningRoomReport extends Report {
    /**
     * Chooses which generateReportN method generateReport dispatches to. It is set by execute1 to
     * execute4 before execute() runs.
     */
    private ReportType reportType;
    private enum ReportType { TYPE1, TYPE2, TYPE3, TYPE4, }

    /**
     * Holds one employee/department pair from the generateReport4 join, so the department name can
     * be written when the department changes without another lookup.
     */
    private class EmpWithParentData {
        public int empId;
        public int parentId;
        public String parentName;

        public EmpWithParentData(int empId, int parentId, String parentName) {
            this.empId = empId;
            this.parentId = parentId;
            this.parentName = parentName;
        }
    }

    /**
     * Employee IDs selected by generateReport, in name order. The list is refilled on each run and
     * read by generateReport1, generateReport2 and generateReport3.
     */
    private Vector<Integer> emps = new Vector<>();
    /**
     * The panel supplies the period and the employee and department filters. It is only set
     * through execute1 to execute4.
     */
    private DiningRoomReportParamPanel diningRoomReportParamPanel = null;
    /**
     * Department IDs for the fourth report. generateReport fills it for TYPE4 only, and
     * invokeReport4ForCurrentDay fills it without filters.
     */
    private Vector<Integer> deps = new Vector<>();
    /**
     * Cache of lower-cased name parts keyed by employee ID. It lives as long as this report
     * object, so later runs reuse earlier splits.
     */
    private Map<Integer, String[]> nameParts = new HashMap<>();


    @Override
    public ReportParamPanel createReportParamPanel() {
        // No panel is built here; the caller passes its own DiningRoomReportParamPanel into one of
        // the executeN methods instead.
        return null;
    }

    /**
     * Each of the four executeN methods differs only in the type it stores. The panel and the type
     * must both be set before execute(null), because generateReport reads both fields.
     */
    public void execute1(DiningRoomReportParamPanel xDiningRoomReportParamPanel) {
        diningRoomReportParamPanel = xDiningRoomReportParamPanel;
        reportType = ReportType.TYPE1;
        execute(null);
    }

    public void execute2(DiningRoomReportParamPanel xDiningRoomReportParamPanel) {
        diningRoomReportParamPanel = xDiningRoomReportParamPanel;
        reportType = ReportType.TYPE2;
        execute(null);
    }

    public void execute3(DiningRoomReportParamPanel xDiningRoomReportParamPanel) {
        diningRoomReportParamPanel = xDiningRoomReportParamPanel;
        reportType = ReportType.TYPE3;
        execute(null);
    }

    public void execute4(DiningRoomReportParamPanel xDiningRoomReportParamPanel) {
        diningRoomReportParamPanel = xDiningRoomReportParamPanel;
        reportType = ReportType.TYPE4;
        execute(null);
    }

    @Override
    public void execute(ReportParamPanel reportParamPanel) {
        // Prepares the progress display for a new run: progress at zero, cancel allowed, text
        // field shown, old log cleared, and the window closed when the run finishes.
        setProgressValue(0);
        setCancelable(true, null);
        setTextFieldVisible(true);
        clearLog();
        setCloseAfterCompletion(true);
        start();
        // After start returns, xlsFree is called for this report.
        xlsFree();
    }

    @Override
    protected void generateReport() throws XlReportWriter.EndRequest {
        /* Формируем указанный вариант отчёта */
        if (reportType != ReportType.TYPE1 && diningRoomReportParamPanel.getDatetime1().after(diningRoomReportParamPanel.getDatetime2())) {
            // Only types 2 to 4 use the period, so type 1 skips this check. An inverted period
            // stops the run with a message before any database work.
            Common.info(this, Common.getStr("ReportsTab.WrongPeriod"));
            return;
        }

        // The connection is taken from the pool and handed to whichever generateReportN runs. The
        // finally block returns it on every exit path.
        SqlConnection xSqlConnection = null;
        try {
            /* Список сотрудников */
            ResultSet xSqlRes = null;

            xSqlConnection = SqlPool.alloc();

            /* Составим запрос по фильтрам */
            StringBuffer sb = new StringBuffer();
            // Only active employee records are selected. The ORDER BY NAME below fixes the row
            // order of reports 1 to 3.
            sb.append("SELECT ID FROM PERSONAL WHERE ");
            sb.append("STATUS='AVAILABLE' AND TYPE='EMP'");
            // The filter is pushed into SQL only when it can be expressed as an ID list. Otherwise
            // every active employee is fetched and the Java check below does the filtering.
            if (diningRoomReportParamPanel.getEmpFilter().isActive() && diningRoomReportParamPanel.getEmpFilter().canBeOptimized()) {
                sb.append(" AND ID IN (");
                sb.append(diningRoomReportParamPanel.getEmpFilter().getWhereList());
                sb.append(")");
            }
            sb.append(" ORDER BY NAME");
            xSqlRes = xSqlConnection.query(sb.toString());

            // Cleared first because the same object can be run again, and the previous run's IDs
            // would otherwise remain.
            emps.clear();
            while (xSqlRes.next()){
                // The set check runs even when the SQL already limited the IDs. This keeps the
                // result right whether or not the filter could be optimized.
                int id = xSqlRes.getInt("ID");

                /* Проверим попадание в фильтр */
                if (diningRoomReportParamPanel.getEmpFilter().isActive() && !diningRoomReportParamPanel.getEmpFilter().getIdSet().contains(id)) {
                    continue;
                }
                emps.add(id);
            }
            xSqlRes.close();

            /* Только для шаблона №4 из списков подразделений */
            if (reportType == ReportType.TYPE4) {
                /* Составляем список подразделений */
                xSqlRes = null;
                sb = new StringBuffer();
                // Departments are limited to records with ID above 4. The department filter is
                // applied in the same two-stage way as the employee filter.
                sb.append("STATUS='AVAILABLE' AND TYPE='DEP' AND ID>4");
                if (diningRoomReportParamPanel.getDepFilter().isActive() && diningRoomReportParamPanel.getDepFilter().canBeOptimized()) {
                    sb.append(" AND ID IN (");
                    sb.append(diningRoomReportParamPanel.getDepFilter().getWhereList());
                    sb.append(")");
                }
                xSqlRes = xSqlConnection.query("SELECT ID FROM PERSONAL WHERE " + sb.toString());

                // Filled here only for TYPE4, so the other report types do not depend on its
                // contents.
                deps.clear();
                while (xSqlRes.next()){
                    int id = xSqlRes.getInt("ID");

                    /* Проверим фильтр */
                    if (diningRoomReportParamPanel.getDepFilter().isActive() && !diningRoomReportParamPanel.getDepFilter().getIdSet().contains(id)) {
                        continue;
                    }
                    deps.add(id);
                }
            }

            // Type 4 gets the period as formatted strings. The others read the period from the
            // panel themselves.
            if (reportType == ReportType.TYPE1) {
                generateReport1(xSqlConnection);
            } else if (reportType == ReportType.TYPE2) {
                generateReport2(xSqlConnection);
            } else if (reportType == ReportType.TYPE3) {
                generateReport3(xSqlConnection);
            } else if (reportType == ReportType.TYPE4) {
                // The same formatted strings are used both in the SQL conditions and, with seconds
                // cut off, in the report header.
                generateReport4(xSqlConnection, Common.formatDatetime(diningRoomReportParamPanel.getDatetime1()), Common.formatDatetime(diningRoomReportParamPanel.getDatetime2()));
            }
        } catch (ReportingException | SQLException | IOException xE) {
            // Reporting, SQL and I/O errors are logged and the run ends without a rethrow.
            // XlReportWriter.EndRequest is not caught here and leaves the method.
            Common.logException(xE);
        } finally {
            SqlPool.release(xSqlConnection);
        }
    }

    /**
     * Формирование отчёта по списку сотрудников для заказа талонов
     * @throws ReportingException
     * @throws XlReportWriter.EndRequest
     * @throws SQLException
     */
    private void generateReport1(SqlConnection xSqlConnection) throws ReportingException, XlReportWriter.EndRequest, SQLException, IOException {
        // Uses the misc_dinner_room1 template. It lists employees who take part in ticket
        // ordering, with no period involved.
        xlsBegin("misc_dinner_room1");
        xlsWriter().beginRow("HEAD");
        xlsWriter().setValue("CREATION", Common.formatDatetime(new java.util.Date()));
        xlsWriter().endRow();

        /* Проходимся по списку сотрудников, уже упорядоченному по имени */
        int iIterationsPerPercent = emps.size() > 100 ? emps.size() / 100 : 1;
        // The row number grows only when a row is actually written, so skipped employees leave no
        // gaps.
        int rowNumber =  1;
        for (int i = 0; i < emps.size(); i++) {
            /* Каждые 1% устанавливаем новое положение прогресса */
            if (i % iIterationsPerPercent == 0) {
                // Progress goes up once every emps.size()/100 employees. For example, with 250
                // employees the step is 2, so 125 updates run from 0 to 99.6 percent; with 50
                // employees it updates every row.
                double d = i;
                d /= emps.size();
                setProgressValue(100 * d);
            }

            /* Читаем данные сотрудника */
            int iEmpId = emps.get(i);
            // Employee data comes from the in-memory holder, not from SQL. IDs missing there are
            // skipped silently.
            PersonalDataItem emp = Database.getPersonalDataHolder().getById(iEmpId);

            // Both checks are needed because setReportsCommonPart looks up both the employee and
            // its department.
            if (emp != null) { /* Есть данные по сотруднику */
                /* Читаем данные по подразделению сотрудника */
                PersonalDataItem dep = Database.getPersonalDataHolder().getById(emp.parentId);
                /* Сотрудников без подразделения пропускаем */
                if (dep != null) {
                    /* Читаем параметры сотрудника для заказа талонов */
                    String sRequest = "SELECT (SELECT VALUE FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND OBJ_ID=ID AND PARAM_IDX=0) AS SIDEPARAM0," +
                            "(SELECT VALUE FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND OBJ_ID=ID AND PARAM_IDX=1) AS SIDEPARAM1," +
                            "(SELECT VALUE FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND OBJ_ID=ID AND PARAM_IDX=2) AS SIDEPARAM2"+
                            " FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP' AND ID=" + iEmpId;
                    // Three correlated subqueries read side parameters 0, 1 and 2 of this
                    // employee, matching OBJ_ID to PERSONAL.ID. A missing parameter yields a NULL
                    // column.
                    ResultSet xSqlRes = xSqlConnection.query(sRequest);

                    String sSideParam0Value = "";
                    String sSideParam1Value = "";
                    String sSideParam2Value = "";

                    if (xSqlRes.next()) {
                        // Values are stored as bytes and converted to strings. If the employee row
                        // is not found, all three stay empty.
                        sSideParam0Value = Common.bytesToStr(xSqlRes.getBytes("SIDEPARAM0"));
                        sSideParam1Value = Common.bytesToStr(xSqlRes.getBytes("SIDEPARAM1"));
                        sSideParam2Value = Common.bytesToStr(xSqlRes.getBytes("SIDEPARAM2"));
                    }
                    // Turns a null from bytesToStr into an empty string, so the equals checks
                    // below can run.
                    if (sSideParam0Value==null) { sSideParam0Value = ""; }
                    if (sSideParam1Value==null) { sSideParam1Value = ""; }
                    if (sSideParam2Value==null) { sSideParam2Value = ""; }

                    // An employee is listed if any of the three parameters equals exactly "1"; any
                    // other value counts as no. For example, values 1, 0 and empty produce yes,
                    // no, no in SHIFT1, SHIFT2 and EXTRAFAT.
                    if (sSideParam0Value.equals("1")||sSideParam1Value.equals("1")||sSideParam2Value.equals("1")) { /* Сотрудник учавствует в заказе талонов на питание */
                        xlsWriter().beginRow("ROW");

                        setReportsCommonPart(rowNumber++, iEmpId);
                        xlsWriter().setValue("SHIFT1", sSideParam0Value.equals("1")?Common.getStr("common.yes"):Common.getStr("common.no"));
                        xlsWriter().setValue("SHIFT2", sSideParam1Value.equals("1")?Common.getStr("common.yes"):Common.getStr("common.no"));
                        xlsWriter().setValue("EXTRAFAT", sSideParam2Value.equals("1")?Common.getStr("common.yes"):Common.getStr("common.no"));

                        xlsWriter().endRow();
                    }
                }
            }
        }

        // Closes the workbook. This is reached only if no exception left the loop.
        xlsEnd(true);
    }

    /**
     * Формирование отчета об отоваривании сотрудников по списку
     * Учитываются только операции с талоном и гарниром
     * @throws ReportingException
     * @throws XlReportWriter.EndRequest
     * @throws SQLException
     */
    private void generateReport2(SqlConnection xSqlConnection) throws ReportingException, XlReportWriter.EndRequest, IOException, SQLException {
        /* Пытаемся получить ID меню, ID его составляющих, &c. Если не получается - фатальная ошибка */
        if (DiningRoomTab.getDiningRoomMenu() == null) {
            Common.fatalError(MainWindow.get(), Common .getStr("Common.fatalErrorMessage"));
        }

        // Items 1 and 2 of the dining-room menu are the only items whose pay log details are
        // counted in reports 2 to 4.
        PayMenuItem menuItem1 = DiningRoomTab.getDiningRoomMenuItem(DiningRoomTab.getDiningRoomMenu(), 1); /* талон */
        PayMenuItem menuItem2 = DiningRoomTab.getDiningRoomMenuItem(DiningRoomTab.getDiningRoomMenu(), 2); /* Гарнир */

        if ( (menuItem1 == null) || (menuItem2 == null) ) {
            Common.fatalError(MainWindow.get(), Common.getStr("Common.fatalErrorMessage"));
        }

        // The header carries the creation time and the period without seconds.
        xlsBegin("misc_dinner_room2");
        xlsWriter().beginRow("HEAD");
        xlsWriter().setValue("CREATION", Common.formatDatetime(new java.util.Date()));
        xlsWriter().setValue("DATEBEG", Common.dateToStrNoSec(diningRoomReportParamPanel.getDatetime1()));
        xlsWriter().setValue("DATEEND", Common.dateToStrNoSec(diningRoomReportParamPanel.getDatetime2()));
        xlsWriter().endRow();

        int iIndex = 1; /* Счётчик строк, передаётся в метод, который заполняет общие поля, &c. */

        /* Проходимся по списку сотрудников */
        int iIterationsPerPercent = emps.size() > 100 ? emps.size() / 100 : 1;
        // Employees without holder data or without a department are skipped before any account
        // lookup.
        for (int i = 0; i < emps.size(); i += 1) {
            /* Каждые 1% устанавливаем новое положение прогресса */
            if (i % iIterationsPerPercent == 0) {
                double d = i;
                d /= emps.size();
                setProgressValue(100 * d);
            }

            int iEmpId = emps.get(i);
            PersonalDataItem emp = Database.getPersonalDataHolder().getById(iEmpId);
            /* Сотрудников без данных или без подразделения пропускаем */
            if (emp == null || Database.getPersonalDataHolder().getById(emp.parentId) == null) {
                continue;
            }

            /* Создаем набор счетов, а затем загружаем данные по счетам сотрудника */
            AccountSet accountSet = new AccountSet();
            // Accounts are loaded per employee, which costs one load per employee in the list.
            accountSet.loadForEmp(iEmpId);

            /* Находим счет (он должен быть в списке единственным), проверяем на null */
            Account empAccount = accountSet.findByType(DiningRoomTab.getDinnerAccTypeId());

            // Employees without an account of the dinner type produce no rows at all.
            if (empAccount != null) {
                /* Читаем операции по выдаче */
                String sRequest = "SELECT PAYLOG.LOGTIME, PAYLOGDETAILS.COSTVALUE FROM PAYLOG JOIN PAYLOGDETAILS ON PAYLOG.ID = PAYLOGDETAILS.LOGID"
                        + " WHERE PAYLOG.ACCID = " + empAccount.getId()
                        + " AND PAYLOG.LOGTIME>='" + Common.formatDatetime(diningRoomReportParamPanel.getDatetime1()) + "' AND PAYLOG.LOGTIME<='" + Common.formatDatetime(diningRoomReportParamPanel.getDatetime2())
                        + "' AND (PAYLOGDETAILS.ITEMID = " + menuItem1.getId() + " OR PAYLOGDETAILS.ITEMID = " + menuItem2.getId() + ") ORDER BY PAYLOG.LOGTIME";
                // Both period bounds are inclusive. Each joined detail row for item 1 or item 2
                // becomes its own report row, in time order.
                ResultSet xSqlRes = xSqlConnection.query(sRequest);

                /* Задаём поле DATE в виде даты, поле TIME - в виде времени */
                while (xSqlRes.next()){
                    xlsWriter().beginRow("ROW");

                    setReportsCommonPart(iIndex++, iEmpId);

                    // The same timestamp is split into separate DATE and TIME cells.
                    xlsWriter().setValue("DATE", Common.formatDate(xSqlRes.getTimestamp("PAYLOG.LOGTIME")));
                    xlsWriter().setValue("TIME", Common.formatTime(xSqlRes.getTimestamp("PAYLOG.LOGTIME")));
                    // The cost is written with two decimals, so 12.5 becomes "12.50". The decimal
                    // separator follows the default locale.
                    xlsWriter().setValue("SUM", String.format("%.02f", xSqlRes.getDouble("PAYLOGDETAILS.COSTVALUE")));

                    xlsWriter().endRow();
                }
            }
        }

        xlsEnd(true);
    }

    /**
     * Формирование отчёта об отоваривании сотрудников по списку с суммарными итогами
     * Учитываются только операции с талоном и гарниром
     * @throws ReportingException
     * @throws XlReportWriter.EndRequest
     * @throws IOException
     * @throws SQLException
     */
    private void generateReport3(SqlConnection xSqlConnection) throws ReportingException, XlReportWriter.EndRequest, IOException, SQLException {
        /* Пытаемся получить ID меню, ID его составляющих, &c. Если не получается - фатальная ошибка */
        if (DiningRoomTab.getDiningRoomMenu() == null) {
            Common.fatalError(MainWindow.get(), Common .getStr("Common.fatalErrorMessage"));
        }

        PayMenuItem menuItem1 = DiningRoomTab.getDiningRoomMenuItem(DiningRoomTab.getDiningRoomMenu(), 1); /* талон */
        PayMenuItem menuItem2 = DiningRoomTab.getDiningRoomMenuItem(DiningRoomTab.getDiningRoomMenu(), 2); /* Гарнир */

        if ( (menuItem1 == null) || (menuItem2 == null) ) {
            Common.fatalError(MainWindow.get(), Common.getStr("Common.fatalErrorMessage"));
        }

        // Same selection as report 2, but one row per employee with a count and a sum, plus a
        // final TOTAL row.
        xlsBegin("misc_dinner_room3");
        xlsWriter().beginRow("HEAD");
        xlsWriter().setValue("CREATION", Common.formatDatetime(new java.util.Date()));
        xlsWriter().setValue("DATEBEG", Common.dateToStrNoSec(diningRoomReportParamPanel.getDatetime1()));
        xlsWriter().setValue("DATEEND", Common.dateToStrNoSec(diningRoomReportParamPanel.getDatetime2()));
        xlsWriter().endRow();

        int iIndex = 1; /* Счётчик строк, передаётся в метод, который заполняет общие поля, &c. */
        // Grand totals add up only employees who had at least one matching detail row.
        int iTotalTickets = 0;
        double dTotalSum = 0;

        /* Проходимся по списку сотрудников */
        int iIterationsPerPercent = emps.size() > 100 ? emps.size() / 100 : 1;
        for (int i = 0; i < emps.size(); i += 1) {
            /* Каждые 1% устанавливаем новое положение прогресса */
            if (i % iIterationsPerPercent == 0) {
                double d = i;
                d /= emps.size();
                setProgressValue(100 * d);
            }

            int iEmpId = emps.get(i);
            PersonalDataItem emp = Database.getPersonalDataHolder().getById(iEmpId);
            /* Сотрудников без данных или без подразделения пропускаем */
            if (emp == null || Database.getPersonalDataHolder().getById(emp.parentId) == null) {
                continue;
            }

            /* Создаем набор счетов, а затем загружаем данные по счетам сотрудника */
            AccountSet accountSet = new AccountSet();
            accountSet.loadForEmp(iEmpId);

            /* Находим счет (он должен быть в списке единственным), проверяем на null */
            Account empAccount = accountSet.findByType(DiningRoomTab.getDinnerAccTypeId());

            if (empAccount != null) {
                /* Читаем операции по выдаче */
                String sRequest = "SELECT PAYLOG.LOGTIME, PAYLOGDETAILS.COSTVALUE FROM PAYLOG JOIN PAYLOGDETAILS ON PAYLOG.ID = PAYLOGDETAILS.LOGID"
                        + " WHERE PAYLOG.ACCID = " + empAccount.getId()
                        + " AND PAYLOG.LOGTIME>='" + Common.formatDatetime(diningRoomReportParamPanel.getDatetime1()) + "' AND PAYLOG.LOGTIME<='" + Common.formatDatetime(diningRoomReportParamPanel.getDatetime2())
                        + "' AND (PAYLOGDETAILS.ITEMID = " + menuItem1.getId() + " OR PAYLOGDETAILS.ITEMID = " + menuItem2.getId() + ")";
                // This query has no ORDER BY, since only the count and the sum are used.
                ResultSet xSqlRes = xSqlConnection.query(sRequest);

                int tickets = 0;
                double sum = 0;

                /* Подсчитываем число талонов и сумму */
                while (xSqlRes.next()){
                    // Each matching PAYLOGDETAILS row counts as one ticket, whether it is item 1
                    // or item 2.
                    tickets += 1;
                    sum += xSqlRes.getDouble("COSTVALUE");
                }

                // Employees with no matching operations get no row, so iIndex numbers only the
                // rows that were written.
                if (tickets != 0) {
                    xlsWriter().beginRow("ROW");

                    setReportsCommonPart(iIndex++, iEmpId);

                    xlsWriter().setValue("TICKETNUMBER", Integer.toString(tickets));
                    xlsWriter().setValue("SUM", String.format("%.02f", sum));

                    xlsWriter().endRow();

                    iTotalTickets += tickets;
                    dTotalSum += sum;
                }
            }
        }

        // TOTAL is written even when no employee rows were, and then shows 0 and 0.00.
        xlsWriter().beginRow("TOTAL");
        xlsWriter().setValue("TICKETNUMBER", Integer.toString(iTotalTickets));
        xlsWriter().setValue("SUM", String.format("%.02f", dTotalSum));
        xlsWriter().endRow();

        xlsEnd(true);
    }

    /**
     * Формирование отчета об отоваривании сотрудников по списку подразделений за период, промежуточные и суммарные итоги, упорядочивание по подразделениям
     * @param xSqlConnection
     * @param sDatetime1
     * @param sDatetime2
     * @throws ReportingException
     * @throws XlReportWriter.EndRequest
     * @throws SQLException
     */
    private void generateReport4(SqlConnection xSqlConnection, String sDatetime1, String sDatetime2) throws ReportingException, XlReportWriter.EndRequest, SQLException, IOException {
        /* Пытаемся получить ID меню, ID его составляющих, &c. Если не получается - фатальная ошибка */
        if (DiningRoomTab.getDiningRoomMenu() == null) {
            Common.fatalError(MainWindow.get(), Common .getStr("Common.fatalErrorMessage"));
        }

        PayMenuItem menuItem1 = DiningRoomTab.getDiningRoomMenuItem(DiningRoomTab.getDiningRoomMenu(), 1); /* талон */
        PayMenuItem menuItem2 = DiningRoomTab.getDiningRoomMenuItem(DiningRoomTab.getDiningRoomMenu(), 2); /* Гарнир */

        if ( (menuItem1 == null) || (menuItem2 == null) ) {
            Common.fatalError(MainWindow.get(), Common.getStr("Common.fatalErrorMessage"));
        }

        /* Формируем список ID подразделений для запроса */
        StringBuilder depsString = new StringBuilder();
        {
            // Joins the department IDs with commas for the IN clause, so [7, 9, 12] becomes
            // "7,9,12". An empty list gives an empty string.
            boolean addComma = false;
            for (int iDepId : deps) {
                if (addComma) {
                    depsString.append(",");
                }
                addComma = true;
                depsString.append(iDepId);
            }
        }

        // Department summary: one row per department with tickets, then a TOTAL row. The panel is
        // not read, so invokeReport4ForCurrentDay can call this method without one.
        xlsBegin("misc_dinner_room4");

        /* Заполнение заголовка */
        xlsWriter().beginRow("HEAD");
        // The creation cell uses dateToStr here, unlike reports 1 to 3, which use formatDatetime.
        xlsWriter().setValue("CREATION", Common.dateToStr(new java.util.Date()));
        // Cuts each bound at its last colon, so a value ending in ":ss" loses its seconds in the
        // header. The full strings are still used in the SQL.
        xlsWriter().setValue("DATEBEG", sDatetime1.substring(0, sDatetime1.lastIndexOf(":")));
        xlsWriter().setValue("DATEEND", sDatetime2.substring(0, sDatetime2.lastIndexOf(":")));
        xlsWriter().endRow();

        // iIndex numbers department rows, not employees.
        int iIndex = 1;
        int iTotalTickets = 0;
        double dTotalSum = 0;

        /* Отбираем по списку подразделений все подходящие по условиям записи со сводными данными */
        if (!depsString.toString().equals("")) { /* Проверяем, что список подразделений не пуст */
            // Sorting by department name and then department ID keeps each department's employees
            // together. Grouping below relies on this, even when two departments share a name.
            String sRequest = "SELECT A.ID AS A_ID, B.ID AS B_ID, B.NAME AS B_NAME FROM PERSONAL AS A " +
                    "JOIN PERSONAL AS B ON A.PARENT_ID = B.ID WHERE A.STATUS='AVAILABLE' AND A.TYPE='EMP' AND A.PARENT_ID IN (" + depsString.toString() + ") " +
                    "ORDER BY B.NAME, B.ID";

            ResultSet xSqlRes;
            xSqlRes = xSqlConnection.query(sRequest);

            // This local list of employee/department pairs hides the field emps inside this block;
            // the field's IDs and filter play no part in this report.
            Vector<EmpWithParentData> emps = new Vector<>();
            while (xSqlRes.next()){
                emps.add(new EmpWithParentData(xSqlRes.getInt("A_ID"), xSqlRes.getInt("B_ID"), Common.bytesToStr(xSqlRes.getBytes("B_NAME"))));
            }

            int iIterationsPerPercent = emps.size() > 100 ? emps.size() / 100 : 1;

            /* Проходимся по списку сотрудников */
            int lastParentId = -1;
            // Running totals for the department currently being read. They are reset whenever the
            // parent ID changes.
            int iTotalTicketsForCurrentDep = 0;
            double dTotalSumForCurrentDep = 0;
            // The loop runs one step past the last employee so the final department can be flushed
            // at i == emps.size(). For example, parents [7, 7, 9] flush 7 at i = 2 and flush 9 at
            // i = 3.
            for (int i = 0; i <= emps.size(); i += 1) {
                /* Каждые 1% устанавливаем новое положение прогресса */
                if (i % iIterationsPerPercent == 0) {
                    double d = i;
                    d /= emps.size();
                    setProgressValue(100 * d);
                }

                // The extra final step writes the last department if it had tickets. Either way it
                // ends the loop.
                if (i == emps.size()) {
                    /* Проверяем, что число талонов подразделения больше нуля */
                    if (iTotalTicketsForCurrentDep == 0) {
                        // At this point continue makes i exceed emps.size(), so the loop ends
                        // without writing a row.
                        continue;
                    }

                    /* Увеличиваем итоги */
                    iTotalTickets += iTotalTicketsForCurrentDep;
                    dTotalSum += dTotalSumForCurrentDep;

                    /* Записываем строку */
                    xlsWriter().beginRow("ROW");
                    xlsWriter().setValue("LINENUMBER", Integer.toString(iIndex++));
                    // The name comes from the previous entry, which belongs to the department
                    // being flushed.
                    xlsWriter().setValue("DEP", emps.get(i - 1).parentName);
                    xlsWriter().setValue("TICKETNUMBER", Integer.toString(iTotalTicketsForCurrentDep));
                    // Department sums use Double.toString, so 12.5 prints as "12.5", while the
                    // TOTAL row below uses two decimals.
                    xlsWriter().setValue("SUM", Double.toString(dTotalSumForCurrentDep));
                    xlsWriter().endRow();

                    break;
                }

                /* Если начали работать со следующим подразделением... */
                if (lastParentId != emps.get(i).parentId && lastParentId != -1) {
                    /* Проверяем, что число талонов подразделения больше нуля */
                    if (iTotalTicketsForCurrentDep != 0) {
                        /* Увеличиваем итоги */
                        iTotalTickets += iTotalTicketsForCurrentDep;
                        dTotalSum += dTotalSumForCurrentDep;

                        // A department change flushes the previous department's row, but only if
                        // it had at least one ticket. The -1 start value prevents a flush before
                        // the first employee.
                        xlsWriter().beginRow("ROW");
                        xlsWriter().setValue("LINENUMBER", Integer.toString(iIndex++));
                        xlsWriter().setValue("DEP", emps.get(i - 1).parentName);
                        xlsWriter().setValue("TICKETNUMBER", Integer.toString(iTotalTicketsForCurrentDep));
                        xlsWriter().setValue("SUM", Double.toString(dTotalSumForCurrentDep));
                        xlsWriter().endRow();
                    }
                    // Reset happens even when no row was written, so a department with zero
                    // tickets contributes nothing.
                    iTotalTicketsForCurrentDep = 0;
                    dTotalSumForCurrentDep = 0;
                }
                // Updated after the check, so the comparison above always sees the previous
                // employee's department.
                lastParentId = emps.get(i).parentId;

                /* Создаем набор счетов, а затем загружаем данные по счетам сотрудника */
                AccountSet accountSet = new AccountSet();
                // Accounts are loaded for the employee ID from the join, not from the filtered
                // emps field.
                accountSet.loadForEmp(emps.get(i).empId);

                /* Находим счет (он должен быть в списке единственным), проверяем на null */
                Account empAccount = accountSet.findByType(DiningRoomTab.getDinnerAccTypeId());

                if (empAccount != null) {
                    /* Читаем операции по выдаче */
                    sRequest = "SELECT PAYLOG.LOGTIME, PAYLOGDETAILS.COSTVALUE FROM PAYLOG JOIN PAYLOGDETAILS ON PAYLOG.ID = PAYLOGDETAILS.LOGID"
                            + " WHERE PAYLOG.ACCID = " + empAccount.getId()
                            + " AND PAYLOG.LOGTIME>='" + sDatetime1 + "' AND PAYLOG.LOGTIME<='" + sDatetime2 + "' AND (PAYLOGDETAILS.ITEMID = "
                            + menuItem1.getId() + " OR PAYLOGDETAILS.ITEMID = " + menuItem2.getId() + ")";
                    // Reuses sRequest and xSqlRes, so the employee/department result set is no
                    // longer referenced after this.
                    xSqlRes = xSqlConnection.query(sRequest);

                    /* Накапливаем число талонов и сумму по подразделению */
                    while (xSqlRes.next()) {
                        // As in report 3, each matching detail row adds one ticket and its
                        // COSTVALUE to the current department.
                        iTotalTicketsForCurrentDep += 1;
                        dTotalSumForCurrentDep += xSqlRes.getDouble("PAYLOGDETAILS.COSTVALUE");
                    }
                }
            }
        }

        /* Строка "ИТОГО" */
        xlsWriter().beginRow("TOTAL");
        // Grand totals include only departments that had a row written.
        xlsWriter().setValue("TICKETNUMBER", Integer.toString(iTotalTickets));
        xlsWriter().setValue("SUM", String.format("%.02f", dTotalSum));
        xlsWriter().endRow();

        // An empty department list skips the whole block, so only HEAD and a zero TOTAL are
        // written.
        xlsEnd(true);
    }

    /**
     * Runs the department summary for the current calendar day over all active departments with ID
     * above 4. It ignores filters and the panel.
     */
    public void invokeReport4ForCurrentDay() {
        /* Получаем дату начала текущего дня */
        Date xDateDayBegin = new Date();
        GregorianCalendar xCalTemp = Common.createCalendar();
        xCalTemp.setTime(xDateDayBegin);
        // Hours, minutes and seconds are zeroed but milliseconds are left unchanged. For example,
        // a call at 14:25:10 gives 00:00:00 of that day.
        xCalTemp.set(Calendar.HOUR_OF_DAY, 0);
        xCalTemp.set(Calendar.MINUTE, 0);
        xCalTemp.set(Calendar.SECOND, 0);
        xDateDayBegin = xCalTemp.getTime();
        /* Получаем дату конца текущего дня */
        Date xDateDayEnd = new Date();
        xCalTemp = Common.createCalendar();
        xCalTemp.setTime(xDateDayEnd);
        // The end bound is 23:59:59 of the same day. With the inclusive <= in the query, that
        // covers the full day to the second.
        xCalTemp.set(Calendar.HOUR_OF_DAY, 23);
        xCalTemp.set(Calendar.MINUTE, 59);
        xCalTemp.set(Calendar.SECOND, 59);
        xDateDayEnd = xCalTemp.getTime();

        /* Составляем список подразделений, для которого будет формироваться отчёт */
        SqlConnection xSqlConnection = null;
        try {
            // This method owns its own connection and returns it in the finally block below.
            xSqlConnection = SqlPool.alloc();

            // Same department condition as the TYPE4 branch of generateReport, but without the
            // department filter.
            String sRequest = "SELECT ID FROM PERSONAL WHERE STATUS = 'AVAILABLE' AND TYPE = 'DEP' AND ID > 4";
            ResultSet xSqlRes = xSqlConnection.query(sRequest);

            deps.clear();
            while (xSqlRes.next()){
                // Replaces any departments left from an earlier run, since generateReport4 reads
                // this field.
                deps.add(xSqlRes.getInt("ID"));
            }

            /* Делаем запрос отчёта */
            generateReport4(xSqlConnection, Common.formatDatetime(xDateDayBegin), Common.formatDatetime(xDateDayEnd));
        } catch (XlReportWriter.EndRequest xE) {
            try {
                // If generateReport4 ends with XlReportWriter.EndRequest, the workbook is still
                // closed here. Errors while closing are only logged.
                xlsEnd(true);
            } catch (ReportingException | IOException e) {
                Common.logException(e);
            }
        } catch (ReportingException | SQLException | IOException xE) {
            // Other failures are logged and not rethrown to the caller.
            Common.logException(xE);
        } finally {
            SqlPool.release(xSqlConnection);
        }
    }

    /**
     * Заполнение общих полей отчета
     * @param iIndex номер строки таблицы
     * @param iEmpId ID сотрудника, по которому идёт процесс формирования отчёта
     * @throws ReportingException
     */
    private void setReportsCommonPart(int iIndex, int iEmpId) throws ReportingException {
        // The row number comes from the caller's counter, so each report numbers only the rows it
        // writes.
        xlsWriter().setValue("LINENUMBER", String.valueOf(iIndex));
        // This assumes the employee and its department both exist in the holder; a missing one
        // throws NullPointerException. Types 1, 2 and 3 check for this beforehand.
        xlsWriter().setValue("DEP", Database.getPersonalDataHolder().getById(Database.getPersonalDataHolder().getById(iEmpId).parentId).toString());
        // TABNUMBER takes the holder's number field as is.
        xlsWriter().setValue("TABNUMBER", Database.getPersonalDataHolder().getById(iEmpId).number);

        PersonalDataItem item = Database.getPersonalDataHolder().getById(iEmpId);
        // Name parts are lower case and come from the cache when this ID was seen before.
        String[] empNameParts = getNameParts(item.id, item.name);
        char [] sBuffer;
        String  sString;
        // Each part gets its first character upper-cased and the rest kept, so "smith" becomes
        // "Smith". Scanner tokens are never empty, so the buffer length is at least zero.
        if (empNameParts.length >= 1) {
            sString = empNameParts[0];
            sBuffer = new char[sString.length()-1];
            sString.getChars(1, sString.length(), sBuffer, 0);
            xlsWriter().setValue("SURNAME", String.valueOf(sString.charAt(0)).toUpperCase() + String.valueOf(sBuffer));
        }
        if (empNameParts.length >= 2) {
            sString = empNameParts[1];
            sBuffer = new char[sString.length()-1];
            sString.getChars(1, sString.length(), sBuffer, 0);
            xlsWriter().setValue("NAME", String.valueOf(sString.charAt(0)).toUpperCase() + String.valueOf(sBuffer));
        }
        // A third part is written only when the name has exactly three parts. With four or more
        // parts, only SURNAME and NAME are filled.
        if (empNameParts.length == 3) {
            sString = empNameParts[2];
            sBuffer = new char[sString.length()-1];
            sString.getChars(1, sString.length(), sBuffer, 0);
            xlsWriter().setValue("ADDITIONALNAME", String.valueOf(sString.charAt(0)).toUpperCase() + String.valueOf(sBuffer));
        }
    }

    /**
     * Разбивает имя сотрудника на части (в нижнем регистре), результат кэшируется по ID сотрудника
     */
    public final String[] getNameParts(int empId, String name) {
        // The first name seen for an ID is cached. Later calls with the same ID return the cached
        // parts even if the name argument differs.
        if (nameParts.get(empId) == null) {
            // Trimmed and lower-cased before splitting. For example, "  Anna  Maria Smith "
            // becomes "anna  maria smith".
            String s = name.trim().toLowerCase();
            // The first pass only counts the whitespace-separated tokens, which sets the array
            // size. The example above gives 3.
            Scanner scanner = new Scanner(s).useDelimiter("\\s+");
            int count = 0;
            while (scanner.hasNext()) {
                count++; scanner.next();
            }
            // The array is stored before it is filled. An empty or blank name stores a zero-length
            // array, which is not null and so is also cached.
            nameParts.put(empId, new String[count]);
            if (count > 0) {
                scanner = new Scanner(s).useDelimiter("\\s+");
                int pos = 0;
                while (scanner.hasNext()) {
                    String token = scanner.next();
                    // The second pass fills the stored array in order. The bound check keeps the
                    // index within the counted size.
                    if (pos < count) {
                        nameParts.get(empId)[pos++] = token;
                    }
                }
            }
        }
        // Returns the cached array itself, so callers share one instance per employee ID.
        return nameParts.get(empId);
    }

}

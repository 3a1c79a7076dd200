/*
 * Fills one timesheet document in an external 1C database over COM, using the Jacob library.
 * createInstance connects either as the application object or through a COM connector, creates the
 * manager objects and a query, and returns an instance in INITIALIZED state. Callers then call
 * beginReport, then for each employee beginEmp, setHours and setHoursType as needed, and endEmp,
 * and finally endReport. The state field enforces this order, and a call made out of turn throws
 * ReportingException. beginReport loads the employee list that beginEmp searches, and the document
 * and wtRow fields carry the open document and current row between calls.
 */
package com.zennenia.tc.reports.onec;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.Onec8ParamsEditPanel.OnecComponentType;
import com.zennenia.tc.reports.fw.HoursType;
import com.zennenia.tc.reports.fw.ReportingException;
import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComFailException;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Vector;

/**
 * There is no explicit constructor, so an instance not built by createInstance stays
 * NOT_INITIALIZED with null Dispatch fields, and beginReport rejects it.
 */
public class Onec8Zup3 implements Onec {
    /**
     * Read only by endReport, which makes the exit call just for APPLICATION.
     */
    private OnecComponentType onecComponentType;

    /**
     * Holds the ActiveXComponent itself for APPLICATION, or the connection object returned by
     * Connect for COMCONNECTOR. Message, XMLString, ValueIsFilled and the exit call all go through
     * it.
     */
    private Dispatch application;
    private Dispatch empDirectory;
    private Dispatch t13docManager;
    private Dispatch enumManager;
    private Dispatch wtUsageDirectory;
    private Dispatch query;
    /**
     * Keyed by hours-type code. The lookup result is stored even when it is not filled, so each
     * code is looked up in the directory at most once per instance.
     */
    private HashMap<String, Variant> wtUsageCodesCache = new HashMap<>();
    /**
     * Created by beginReport, then written and set back to null by endReport.
     */
    private Dispatch document;
    /**
     * Current table row: set by beginEmp, cleared by endEmp, and the target of setHours and
     * setHoursType.
     */
    private Dispatch wtRow;

    /**
     * Reset by beginReport; the document organization is taken from the first employee that
     * beginEmp finds.
     */
    private boolean isDocOrganizationSet;

    private State state = State.NOT_INITIALIZED;

    /**
     * Rebuilt by beginReport from the employee directory; holds only employees that have at least
     * one query row and are not excluded by a past firing.
     */
    private Vector<Emp1C> emps1C;

    /**
     * Pairs an employee reference with its Code value, so beginEmp can match personnel numbers
     * without walking the directory again.
     */
    private class Emp1C {

        private Variant emp;
        private Variant tabNum;

        private Emp1C(Variant xEmp, Variant xTabNum) {
            this.emp = xEmp;
            this.tabNum = xTabNum;
        }
    }

    /**
     * Goes from NOT_INITIALIZED to INITIALIZED in createInstance, to BETWEEN_ROWS in beginReport,
     * back and forth between BETWEEN_ROWS and IN_ROW through beginEmp and endEmp, and to FINALIZED
     * in endReport. Nothing leads back to INITIALIZED, so an instance produces a single report.
     */
    private enum State {
        NOT_INITIALIZED,
        INITIALIZED,
        BETWEEN_ROWS,
        IN_ROW,
        FINALIZED,
    }

    /**
     * Creates the document, fills its header, then loads the employee list. On any failure the
     * cause is wrapped in a ReportingException and state stays INITIALIZED, so the call can be
     * repeated.
     */
    public void beginReport(Date date1, Date date2) throws ReportingException {
        if (state != State.INITIALIZED) {
            throw new ReportingException("Wrong instance state");
        }

        try {
            document = DispatchEx.call(t13docManager, "CreateDocument").toDispatch();

            isDocOrganizationSet = false;

            // The period is the first day of date1's month, with hour, minute and millisecond
            // zeroed; for example 2009-06-17 becomes 2009-06-01 00:00.
            GregorianCalendar xPeriod = Common.createCalendar();
            xPeriod.setTime(date1);
            xPeriod.set(Calendar.DATE, 1);
            xPeriod.set(Calendar.HOUR_OF_DAY, 0);
            xPeriod.set(Calendar.MINUTE, 0);
            xPeriod.set(Calendar.MILLISECOND, 0);

            DispatchEx.put(document,
                    Common.getStr("external.1c.81.doc.period"),
                    xPeriod.getTime());

            // The document date is the moment of the call, independent of date1 and date2.
            DispatchEx.put(document,
                    Common.getStr("external.1c.81.doc.date"),
                    new Date());

            // поля начальной и конечной даты могут отсутствовать в документе
            try {
                DispatchEx.put(document,
                        Common.getStr("external.1c.81.doc.date1"),
                        date1);

                // Reached only if date1 was written. A failure on either field is swallowed and
                // the header is completed without them.
                DispatchEx.put(document,
                        Common.getStr("external.1c.81.doc.date2"),
                        date2);
            } catch (Exception exc) {
            }

            // The period-way value is read as a member of an enumeration, which is itself a member
            // of the enum manager, and is stored on the document as returned.
            Dispatch calcPeriods = DispatchEx.get(enumManager, Common.getStr("external.1c.8zup3.periodWaysEnum")).toDispatch();
            Variant calcPeriod = DispatchEx.get(calcPeriods, Common.getStr("external.1c.8zup3.periodWaysEnum.pastPeriod"));
            DispatchEx.put(document,
                    Common.getStr("external.1c.8zup3.doc.periodWay"),
                    calcPeriod);

            emps1C = new Vector<>();

            Variant empsSet = null;
            // Select and Next walk every directory entry. Entries whose Ref is null or empty, and
            // those with a null Code, are skipped.
            empsSet = DispatchEx.call(empDirectory, "Select");
            while (DispatchEx.call(empsSet.toDispatch(), "Next").getBoolean()) {
                Variant emp = DispatchEx.call(empsSet.toDispatch(), "Ref");
                if (emp != null && !DispatchEx.call(emp.toDispatch(), "IsEmpty").getBoolean()) {
                    Variant tabNumber = DispatchEx.call(emp.toDispatch(), "Code");
                    if (tabNumber == null)
                        continue;

                    // The query text is rebuilt with each employee's Code, so one query runs per
                    // employee.
                    DispatchEx.put(query,
                            "Text",
                            Common.getStr("external.1c.8zup3.query.textValue", tabNumber.getString()));

                    Variant result = DispatchEx.call(query, "Execute");
                    Variant valuesTable = DispatchEx.call(result.toDispatch(), "Unload");
                    // Only the last element, at Count - 1, is used from the event-kind and period
                    // columns, so the row order the query returns decides which event counts. An
                    // employee with no rows is never added.
                    Variant eventArray = DispatchEx.call(valuesTable.toDispatch(),
                            "UnloadColumn",
                            Common.getStr("external.1c.8zup3.query.eventKindLink"));
                    Variant eventsCount = DispatchEx.call(eventArray.toDispatch(), "Count");
                    if (eventsCount.getInt() > 0) {
                        Variant event = DispatchEx.call(eventArray.toDispatch(),
                                "Get",
                                eventsCount.getInt() - 1);

                        // XMLString turns the reference into a string that can be compared with
                        // the configured firing value.
                        Variant eventName = DispatchEx.call(application,
                                "XMLString",
                                event);

                        Variant dataArray = DispatchEx.call(valuesTable.toDispatch(),
                                "UnloadColumn",
                                Common.getStr("external.1c.8zup3.query.eventPeriod"));
                        Variant data = DispatchEx.call(dataArray.toDispatch(),
                                "Get",
                                eventsCount.getInt() - 1);

                        Variant dataValue = DispatchEx.call(application,
                                "XMLString",
                                data);

                        // Skips the employee only when the last event is a firing whose date is
                        // not after now: a firing dated yesterday drops them, one dated tomorrow
                        // keeps them. The 'T' separator of the XML date form is replaced by a
                        // space so the pattern can parse it.
                        if (Common.getStr("external.1c.8zup3.firing").equals(eventName.getString()) &&
                                !new Date().before(new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(dataValue.getString().replace('T', ' '))))
                            continue;

                        emps1C.add(new Emp1C(emp, tabNumber));
                    }
                }
            }
        } catch (Exception exc) {
            // A parse error or any COM failure aborts the whole call, even partway through the
            // employee loop.
            throw new ReportingException("Error creating document: " + exc);
        }
        state = State.BETWEEN_ROWS;
    }

    // tabNum может быть пустым
    public void beginEmp(String tabNum, String fio) throws
            ReportingException,
            EmpNotFoundReportingException {
        // Finds the employee, sets the organization once per document and appends a table row for
        // them. EmpNotFoundReportingException is rethrown unchanged, so callers can tell a missing
        // employee from a COM error. On any failure the state stays BETWEEN_ROWS.
        if (state != State.BETWEEN_ROWS) {
            throw new ReportingException("Wrong instance state");
        }

        Variant curEmp = null;
        try {
            // Ищем сотрудника сначала по табельному номеру, затем по ФИО
            boolean empFound = false;

            // The first pass compares trimmed strings exactly and takes the first match: "
            // 0000000010" matches "0000000010 ", but "10" does not match "0000000010".
            for (Emp1C emp1C : emps1C) {
                if (tabNum != null &&
                        emp1C.tabNum != null &&
                        emp1C.tabNum.getString() != null &&
                        tabNum.trim().equals(emp1C.tabNum.getString().trim())) {
                    curEmp = emp1C.emp;
                    empFound = true;
                    break;
                }
            }

            if (!empFound) {
                // The second pass compares fio with the description of each employee's FizFace
                // attribute, exactly and without trimming. The first match wins, and a COM failure
                // on one entry is logged and that entry skipped.
                for (Emp1C emp1C : emps1C) {
                    Variant fizFace = null;
                    try {
                        fizFace = DispatchEx.get(emp1C.emp.toDispatch(), Common.getStr("external.1c.8zup3.FizFace"));
                        // Entries whose attribute is null, prints as "null" or is an empty
                        // reference are passed over.
                        if (fizFace == null ||
                                fizFace.toString() == null ||
                                fizFace.toString().equals("null") ||
                                DispatchEx.call(fizFace.toDispatch(), "IsEmpty").getBoolean()) {
                            continue;
                        }

                        Variant desc = DispatchEx.get(fizFace.toDispatch(), Common.getStr("external.1c.81.Desc"));

                        boolean isFullDescFilled = desc != null &&
                                DispatchEx.call(application, "ValueIsFilled", desc).getBoolean();

                        if (!isFullDescFilled || !fio.equals(desc.getString())) {
                            continue;
                        }

                        curEmp = emp1C.emp;
                    } catch (ComFailException xCFE) {
                        Common.logException("ComFailException catched: ", xCFE);
                        continue;
                    }
                    // Reached only after a match, since every other path continues.
                    break;
                }

                // A name match counts only if the reference is not empty.
                if (curEmp != null && !DispatchEx.call(curEmp.toDispatch(), "IsEmpty").getBoolean()) {
                    empFound = true;
                }
            }

            if (!empFound) {
                throw new EmpNotFoundReportingException("Failed to find emp");
            }

            // Later employees never change the organization, even if theirs differs.
            if (!isDocOrganizationSet) {
                Variant curEmpOrg = DispatchEx.get(curEmp.toDispatch(), Common.getStr("external.1c.8zup3.emp.org"));

                DispatchEx.put(document,
                        Common.getStr("external.1c.81.doc.org"),
                        curEmpOrg);

                isDocOrganizationSet = true;
            }

            // Add appends a new row to the document's table part; the employee is set on it before
            // any hours are written.
            Dispatch wtRowMng = DispatchEx.get(document, Common.getStr("external.1c.8zup3.doc.line")).toDispatch();

            wtRow = DispatchEx.call(wtRowMng,
                    "Add").toDispatch();

            DispatchEx.put(wtRow,
                    Common.getStr("external.1c.81.doc.line.emp"),
                    curEmp);
        } catch (EmpNotFoundReportingException exc) {
            throw exc;
        } catch (Exception exc) {
            throw new ReportingException("Error creating document: " + exc);
        }
        state = State.IN_ROW;
    }

    /**
     * Writes hours into the row field named by the prefix followed by the day number, so day 5
     * goes to prefix + "5". day is not range-checked: a day with no such field makes the put fail
     * and surfaces as ReportingException.
     */
    public void setHours(int day, double hours) throws ReportingException {
        if (state != State.IN_ROW) {
            throw new ReportingException("Wrong instance state");
        }

        try {
            DispatchEx.put(wtRow,
                    Common.getStr("external.1c.8zup3.doc.line.hrsCountPrefix") + day,
                    new Variant(hours));
        } catch (Exception exc) {
            throw new ReportingException("Error setting hours: " + exc);
        }
    }

    /**
     * Only the first code in the vector is written; a null or empty vector leaves the day
     * untouched.
     */
    public void setHoursType(int day, Vector<String> codes) throws ReportingException {
        if (state != State.IN_ROW) {
            throw new ReportingException("Wrong instance state");
        }

        if (codes == null || codes.size() < 1) {
            return;
        }

        try {
            if (codes.size() > 0) {
                String code = codes.get(0);

                Variant value = wtUsageCodesCache.get(code);
                if (value == null) {
                    // Looks up the directory entry whose letter-code attribute equals the code.
                    value = DispatchEx.call(wtUsageDirectory,
                            "FindByAttribute",
                            Common.getStr("external.1c.81.wtClassMng.LetterCode"),
                            code);

                    // Any other unfilled result is kept, cached and written to the row as it is.
                    if (!DispatchEx.call(application, "ValueIsFilled", value).getBoolean()) {
                        Common.log("value is not filled");

                        // если у нас нет Я в Letter Code, значит у нас как обычном 1С именно YAbyDigits
                        if (code != null && code.equals(Common.getStr("report.t13.HoursType.Onec." + HoursType.YA.name()))) {
                            value = DispatchEx.call(wtUsageDirectory,
                                    "FindByAttribute",
                                    Common.getStr("external.1c.81.wtClassMng.DigitalCode"),
                                    Common.getStr("report.t13.HoursType.Onec.YAbyDigits"));
                        }
                    }

                    // Caching after the fallback means the next call with the same code skips both
                    // lookups.
                    wtUsageCodesCache.put(code, value);
                }

                DispatchEx.put(wtRow,
                        Common.getStr("external.1c.8zup3.doc.line.hrsTypePrefix") + day,
                        value);
            }
        } catch (Exception exc) {
            throw new ReportingException("Error setting hours type: " + exc);
        }
    }

    /**
     * Accepted in any state without a check, so it never throws; setTotalDays behaves the same.
     */
    public void setTotalHours(double hours) throws ReportingException {
        // ничего не делаем
    }

    public void setTotalDays(int days) throws ReportingException {
        // ничего не делаем
    }

    public void endEmp() throws ReportingException {
        if (state != State.IN_ROW) {
            throw new ReportingException("Wrong instance state");
        }
        // Dropping the reference leaves the row in the document; the next beginEmp adds a new one.
        wtRow = null;
        state = State.BETWEEN_ROWS;
    }

    /**
     * Writes the document, closes the application when connected as APPLICATION, releases the COM
     * object and sets FINALIZED. If Write fails, state and document stay as they were, so the call
     * can be retried.
     */
    public void endReport() throws ReportingException {
        if (state != State.BETWEEN_ROWS) {
            throw new ReportingException("Wrong instance state");
        }

        if (document == null) {
            throw new ReportingException("document is not available");
        }

        try {
            DispatchEx.call(document, "Write");
        } catch (Exception exc) {
            throw new ReportingException("Error creating document: " + exc);
        }
        // Cleared right after writing: if the exit call then fails, a repeated call stops at the
        // document check instead of writing twice.
        document = null;

        if (OnecComponentType.APPLICATION.equals(onecComponentType)) {
            try {
                DispatchEx.call(application, Common.getStr("external.1c.81.exitFunc"), false);
            } catch (Exception exc) {
                throw new ReportingException("Error closing 1c: " + exc);
            }
        }

        try {
            // A failing release is only printed; the state still becomes FINALIZED.
            application.safeRelease();
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        state = State.FINALIZED;
    }

    /**
     * Has no state check, so it can be used before beginReport, as the test entry point does.
     */
    public void message(String text) throws ReportingException {
        try {
            DispatchEx.call(application, "Message", text);
        } catch (Exception exc) {
            throw new ReportingException("Message() failed");
        }
    }


    /**
     * Returns null when no connection string is given, when the component type is neither
     * APPLICATION nor COMCONNECTOR, or when no COM object can be created. Connection and
     * configuration errors throw ReportingException.
     */
    public static Onec8Zup3 createInstance(
            OnecPlatform platformVer,
            String connectionStr,
            OnecComponentType eOnecComponentType) throws ReportingException {

        if (connectionStr == null)
            return null; // ничего не выбрано
        if (!OnecComponentType.APPLICATION.equals(eOnecComponentType) && !OnecComponentType.COMCONNECTOR.equals(eOnecComponentType))
            return null; // не выбрано

        // Initializes COM for the calling thread in multithreaded mode before any ActiveX object
        // is made.
        ComThread.InitMTA();

        ActiveXComponent xAXC = OnecComponentType.APPLICATION.equals(eOnecComponentType)
                ?
                OnecTools.createInstance(platformVer)
                :
                OnecTools.createInstanceCOM(platformVer);
        Dispatch connector = null;
        if (xAXC == null) {
            return null;

        }

        if (OnecComponentType.APPLICATION.equals(eOnecComponentType)) {
            try {
                // The application object's Connect returns a success flag, and the component
                // itself is then used. The COM connector's Connect instead returns the connection
                // object that is used from then on.
                if (!DispatchEx.call(xAXC, "Connect", connectionStr).getBoolean()) {
                    throw new ReportingException("Connect failed");
                }
            } catch (Exception exc) {
                throw new ReportingException("Connect failed: " + exc);
            }
        } else {
            try {
                connector = DispatchEx.call(xAXC, "Connect", connectionStr).toDispatch();
                if (connector == null) {
                    throw new ReportingException("(COMConnector) Connect failed");
                }
            } catch (Exception exc) {
                throw new ReportingException("(COMConnector) Connect failed: " + exc);
            }
        }

        Dispatch empDirectory;
        Dispatch t13docManager;
        Dispatch wtUsageDirectory;
        Dispatch enumManager;
        Dispatch query;
        try {
            // Each manager is created by NewObject on the target chosen at connect time; a failure
            // on any of the five objects aborts with a single ReportingException.
            empDirectory =
                    DispatchEx.call(
                            OnecComponentType.APPLICATION.equals(eOnecComponentType) ? xAXC : connector,
                            "NewObject",
                            Common.getStr("external.1c.8zup3.empMng")
                    ).toDispatch();
            t13docManager =
                    DispatchEx.call(
                            OnecComponentType.APPLICATION.equals(eOnecComponentType) ? xAXC : connector,
                            "NewObject",
                            Common.getStr("external.1c.8zup3.t13docMng")
                    ).toDispatch();
            wtUsageDirectory =
                    DispatchEx.call(
                            OnecComponentType.APPLICATION.equals(eOnecComponentType) ? xAXC : connector,
                            "NewObject",
                            Common.getStr("external.1c.8zup3.wtClassMng")
                    ).toDispatch();
            enumManager =
                    DispatchEx.call(
                            OnecComponentType.APPLICATION.equals(eOnecComponentType) ? xAXC : connector,
                            "NewObject",
                            Common.getStr("external.1c.81.enumMng")
                    ).toDispatch();
            query =
                    DispatchEx.call(
                            OnecComponentType.APPLICATION.equals(eOnecComponentType) ? xAXC : connector,
                            "NewObject",
                            "Query"
                    ).toDispatch();
        } catch (Exception exc) {
            throw new ReportingException("Error reading 1C configuration: " + exc);
        }

        // The instance is built only after every object exists, so it never starts INITIALIZED
        // with a missing manager.
        Onec8Zup3 instance = new Onec8Zup3();

        instance.onecComponentType = eOnecComponentType;
        instance.application = OnecComponentType.APPLICATION.equals(eOnecComponentType) ? xAXC : connector;
        instance.empDirectory = empDirectory;
        instance.t13docManager = t13docManager;
        instance.enumManager = enumManager;
        instance.wtUsageDirectory = wtUsageDirectory;
        instance.query = query;

        instance.state = State.INITIALIZED;

        return instance;
    }
}

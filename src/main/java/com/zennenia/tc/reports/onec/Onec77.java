package com.zennenia.tc.reports.onec;

import com.zennenia.tc.Common;
import com.zennenia.tc.OsType;
import com.zennenia.tc.reports.fw.ReportingException;
import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.util.Date;
import java.util.Vector;

/**
 * Writes one time-sheet document into a 1C:Enterprise 7.7 database through its COM server
 * (V77.Application, Windows only). The database is picked in 1C's own start dialog, since 7.7 has
 * no connection settings here. The call order is the one of Onec; any other order throws "Wrong
 * instance state". Object and attribute names come from the external.1c.77.* strings.
 */
public class Onec77 implements Onec {

    /**
     * Moves to INITIALIZED in createInstance, to BETWEEN_ROWS in beginReport, between BETWEEN_ROWS
     * and IN_ROW per employee, and to FINALIZED in endReport.
     */
    private enum State {
        NOT_INITIALIZED,
        INITIALIZED,
        BETWEEN_ROWS,
        IN_ROW,
        FINALIZED
    }

    /**
     * emp is the directory reference that beginEmp writes into the document line.
     */
    private record Emp1C(Variant emp, String tabNum, String fio) {}

    private ActiveXComponent application;
    private Dispatch document;
    private Vector<Emp1C> emps1C;
    private State state = State.NOT_INITIALIZED;

    /**
     * Creates a new document for the period and reads the employee directory (code, name and
     * reference of each element).
     */
    public void beginReport(Date date1, Date date2) throws ReportingException {
        if (state != State.INITIALIZED)
            throw new ReportingException("Wrong instance state");

        try {
            document = DispatchEx.call(application, "CreateObject", Common.getStr("external.1c.77.t13doc")).toDispatch();
            DispatchEx.call(document, "New");
            // Configurations without period attributes still get a document.
            try {
                DispatchEx.put(document, Common.getStr("external.1c.77.doc.date1"), date1);
                DispatchEx.put(document, Common.getStr("external.1c.77.doc.date2"), date2);
            } catch (Exception e) {
            }

            emps1C = new Vector<>();
            Dispatch empDirectory = DispatchEx.call(application, "CreateObject", Common.getStr("external.1c.77.empDirectory")).toDispatch();
            DispatchEx.call(empDirectory, "SelectItems", 0);
            // GetItem returns false after the last selected element, so every element is read into
            // emps1C.
            while (DispatchEx.call(empDirectory, "GetItem").getBoolean()) {
                Variant emp = DispatchEx.call(empDirectory, "CurrentItem");
                String tabNum = DispatchEx.get(empDirectory, "Code").toString();
                String fio = DispatchEx.get(empDirectory, "Description").toString();
                emps1C.add(new Emp1C(emp, tabNum, fio));
            }
        } catch (Exception e) {
            // Any COM failure leaves the state INITIALIZED, so beginReport can be called again.
            throw new ReportingException("Error creating document: " + e);
        }

        state = State.BETWEEN_ROWS;
    }

    /**
     * Matches by trimmed tab number first, then by exact name; adds a document line for the
     * employee.
     */
    public void beginEmp(String tabNum, String fio) throws ReportingException, EmpNotFoundReportingException {
        if (state != State.BETWEEN_ROWS)
            throw new ReportingException("Wrong instance state");

        Emp1C found = null;
        for (Emp1C emp1C : emps1C) {
            // Both tab numbers are trimmed, so " 0012" matches "0012". The first match wins.
            if (tabNum != null && emp1C.tabNum() != null && tabNum.trim().equals(emp1C.tabNum().trim())) {
                found = emp1C;
                break;
            }
        }
        if (found == null) {
            for (Emp1C emp1C : emps1C) {
                // The name must match exactly, including case and surrounding spaces.
                if (fio != null && fio.equals(emp1C.fio())) {
                    found = emp1C;
                    break;
                }
            }
        }
        if (found == null)
            throw new EmpNotFoundReportingException("Failed to find emp");

        try {
            DispatchEx.call(document, "NewLine");
            DispatchEx.put(document, Common.getStr("external.1c.77.doc.line.emp"), found.emp());
        } catch (Exception e) {
            throw new ReportingException("Error creating document: " + e);
        }

        state = State.IN_ROW;
    }

    public void setHours(int day, double hours) throws ReportingException {
        if (state != State.IN_ROW)
            throw new ReportingException("Wrong instance state");

        try {
            // For day 12 the attribute is the hrsCountPrefix string followed by 12.
            DispatchEx.put(document, Common.getStr("external.1c.77.doc.line.hrsCountPrefix") + day, new Variant(hours));
        } catch (Exception e) {
            throw new ReportingException("Error setting hours: " + e);
        }
    }

    /**
     * The codes of a day are written as one text, separated by "/".
     */
    public void setHoursType(int day, Vector<String> codes) throws ReportingException {
        if (state != State.IN_ROW)
            throw new ReportingException("Wrong instance state");

        if (codes == null || codes.isEmpty())
            return;

        try {
            // For example, codes X and Y are written as "X/Y".
            DispatchEx.put(document, Common.getStr("external.1c.77.doc.line.hrsTypePrefix") + day, String.join("/", codes));
        } catch (Exception e) {
            throw new ReportingException("Error setting hours type: " + e);
        }
    }

    /**
     * Totals are not written to the document (1C computes them).
     */
    public void setTotalHours(double hours) throws ReportingException {
    }

    public void setTotalDays(int days) throws ReportingException {
    }

    public void endEmp() throws ReportingException {
        if (state != State.IN_ROW)
            throw new ReportingException("Wrong instance state");

        state = State.BETWEEN_ROWS;
    }

    /**
     * An open employee must be ended first. A failed Write leaves the state BETWEEN_ROWS, so it
     * can be retried. The application is not shut down here.
     */
    public void endReport() throws ReportingException {
        if (state != State.BETWEEN_ROWS)
            throw new ReportingException("Wrong instance state");

        try {
            DispatchEx.call(document, "Write");
        } catch (Exception e) {
            throw new ReportingException("Error creating document: " + e);
        }
        document = null;
        state = State.FINALIZED;
    }

    public void message(String text) throws ReportingException {
        try {
            DispatchEx.call(application, "Message", text);
        } catch (Exception e) {
            throw new ReportingException("Message() failed");
        }
    }

    /**
     * Returns null off Windows or when the 7.7 COM server is not installed; throws when 1C does
     * not start (start dialog cancelled, wrong login).
     */
    public static Onec77 createInstance() throws ReportingException {
        if (Common.getOsType() != OsType.WINDOWS)
            return null;

        // COM is initialized on the calling thread before the component is created.
        ComThread.InitMTA();
        ActiveXComponent app;
        try {
            app = new ActiveXComponent("V77.Application");
        } catch (Exception e) {
            // A failed creation is reported as null, not as an exception.
            return null;
        }

        try {
            Variant rmTrade = DispatchEx.get(app, "RMTrade");
            if (!DispatchEx.call(app, "Initialize", rmTrade, "", "NO_SPLASH_SHOW").getBoolean())
                throw new ReportingException("Initialize failed");
        } catch (ReportingException e) {
            // Rethrown as is, so the message is not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new ReportingException("Initialize failed: " + e);
        }

        // The state is set last, so an instance is returned only after Initialize succeeded.
        Onec77 instance = new Onec77();
        instance.application = app;
        instance.state = State.INITIALIZED;
        return instance;
    }
}

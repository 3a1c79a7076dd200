package com.zennenia.tc.reports.onec;

import com.zennenia.tc.reports.fw.ReportingException;

import java.util.Date;
import java.util.Vector;

/**
 * A time-sheet document in a 1C database, filled in the order beginReport, then per employee
 * beginEmp, setHours/setHoursType, setTotalHours/setTotalDays, endEmp, and finally endReport.
 */
public interface Onec {

    /**
     * Both implementations allow message in any state.
     */
    void message(String text) throws ReportingException;

    void beginReport(Date date1, Date date2) throws ReportingException;

    /**
     * Throws EmpNotFoundReportingException when no employee of the 1C database matches.
     */
    void beginEmp(String tabNum, String fio) throws ReportingException, EmpNotFoundReportingException;

    /**
     * In both implementations the day number becomes part of the attribute name. Values go to the
     * current employee's line.
     */
    void setHours(int day, double hours) throws ReportingException;

    void setHoursType(int day, Vector<String> codes) throws ReportingException;

    void setTotalHours(double hours) throws ReportingException;

    void setTotalDays(int days) throws ReportingException;

    void endEmp() throws ReportingException;

    void endReport() throws ReportingException;
}

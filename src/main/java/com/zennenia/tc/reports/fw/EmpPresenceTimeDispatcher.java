/*
 * Declares the callbacks a report gets while walking presence data: day start and end keyed by a
 * long day value, employee start and end with the personal record, and one call per presence
 * interval.
 */
package com.zennenia.tc.reports.fw;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.reports.xl.XlReportWriter;

public interface EmpPresenceTimeDispatcher {
    void onDayBegin(long lDay) throws ReportingException;

    boolean needNavigationOverRecord();

    void onDayEnd(long lDay) throws ReportingException;

    void onEmpBegin(PersonalDataItem xRec) throws ReportingException, XlReportWriter.EndRequest;

    void onEmpEnd(PersonalDataItem xRec) throws ReportingException, XlReportWriter.EndRequest;

    void onNextInterval(EmpPresenceRecord xRec, EmpPresenceTime xInterval) throws ReportingException;
}

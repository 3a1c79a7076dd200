/*
 * Runs one report by calling the dispatcher method that matches the represent type given at
 * construction. setEventDispatcher has to be called before parse, since parseImpl calls the
 * dispatcher without a null check. A ReportingException is logged and swallowed, while EndRequest
 * passes through to the caller of parse. A represent type other than the four handled ones does
 * nothing.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;

public class WorkUniversalParser {

    ParamsHolder.RepresentType representType;
    WorkUniversalEventDispatcher eventDispatcher = null;
    IdFilter  ownerFilter = null;

    public WorkUniversalParser(ParamsHolder.RepresentType eRepresentType) {
        representType = eRepresentType;
    }

    public void setEventDispatcher(WorkUniversalEventDispatcher xDispatcher) {
        this.eventDispatcher = xDispatcher;
    }

    private void parseImpl() throws XlReportWriter.EndRequest {
        try {
            if (representType == ParamsHolder.RepresentType.BY_EMP) {
                eventDispatcher.produceReportByEmp();
            } else if (representType == ParamsHolder.RepresentType.BY_DEPEMP) {
                eventDispatcher.produceReportByDep();
            } else if (representType == ParamsHolder.RepresentType.BY_DAY) {
                eventDispatcher.produceReportByDay();
            } else if (representType == ParamsHolder.RepresentType.TOTAL_ONLY) {
                eventDispatcher.produceReportByTotalOnly();
            }
        } catch (ReportingException xE) {
            Common.logException(xE);
        }
    }

    public void parse() throws XlReportWriter.EndRequest {
        parseImpl();
    }
}

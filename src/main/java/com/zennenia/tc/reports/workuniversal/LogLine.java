/*
 * Holds one log record as public mutable fields: an employee id, a timestamp and its pass
 * information.
 */
package com.zennenia.tc.reports.workuniversal;

import java.util.Date;

public class LogLine {
    public int empId;
    public Date date;
    public PassInfo passInfo;
    public LogLine(int empId, Date date, PassInfo passInfo) {
        this.empId = empId;
        this.date = date;
        this.passInfo = passInfo;
    }
}

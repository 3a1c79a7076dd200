/*
 * Loads each employee's daily schedule intervals for a date range from the SAPNL_DAYRULES table
 * into an in-memory map keyed by employee id, and returns them through get. load first counts the
 * matching rows so it can report progress as a percentage. It then reads the rows in date order
 * and turns each one into a DaytimeInterval, filed under its day of month in that employee's
 * EmpScheduleData. An optional listener receives 0 at the start, a value after each row, and 100
 * at the end.
 */
package com.zennenia.tc.misc.sapnl.reports.common;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EmpScheduleDataHolder {

    /**
     * Maps employee id to that employee's schedule. load adds to this map and never clears it, so
     * repeated loads accumulate entries.
     */
    private Map<Integer, EmpScheduleData> data = new HashMap<Integer, EmpScheduleData>();
    private EmpScheduleDataHolderLoadProgressListener listener;

    public void setLoadProgressListener(EmpScheduleDataHolderLoadProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Progress is dropped when no listener is set, so load also works without one.
     */
    private void fireLoadProgress(double progress) {
        if (listener == null)
            return;
        listener.onEmpScheduleDataHolderLoadProgress(progress);
    }

    public void load(final Set<Integer> staff, final Calendar begin, final Calendar end)
            throws SQLException {
        Tools.trace("staff="
                + ((staff == null) ? "NULL" : staff.toString())
                + ". begin=["
                + Common.formatDatetime(begin.getTime()) + "]. end=["
                + Common.formatDatetime(end.getTime()) + "]");
        SqlConnection connection = SqlPool.alloc();
        try {
            String staffFilter = "";
            // A Set's toString gives "[1, 2, 3]"; cutting off the first and last characters leaves
            // "1, 2, 3" for the IN list. A null staff set means no employee filter.
            if (staff != null)
                staffFilter = " AND EMPID IN (" + staff.toString().substring(1, staff.toString().length() - 1) + ") ";
            ResultSet r = null;
            // compute rowcount
            int rowCount = 0;
            int processedRowCount = 0;
            // The count uses the same inclusive date range and staff filter as the data query, so
            // rowCount matches the number of rows iterated below.
            r = connection.query("SELECT COUNT(*) AS COUNT FROM SAPNL_DAYRULES WHERE" +
                    " (DAYDATE >= '"
                    + Common.formatDate(begin.getTime()) + "'" + " AND DAYDATE <= '"
                    + Common.formatDate(end.getTime()) + "')"
                    + staffFilter
                    + "ORDER BY DAYDATE");
            // COUNT(*) returns exactly one row, so next() is called once without checking its
            // result.
            r.next();
            rowCount = r.getInt("COUNT");
            Tools.trace("rowCount="+rowCount);
            // init progress
            fireLoadProgress(0.0);
            // get data
            r = connection.query("SELECT * FROM SAPNL_DAYRULES WHERE" +
                    " (DAYDATE >= '"
                    + Common.formatDate(begin.getTime()) + "'" + " AND DAYDATE <= '"
                    + Common.formatDate(end.getTime()) + "')"
                    + staffFilter
                    + "ORDER BY DAYDATE");
            while (r.next()) {
                int empId = r.getInt("EMPID");
                Date dayDate = r.getDate("DAYDATE");
                String timeBegin = r.getString("TIME_BEGIN");
                String timeEnd = r.getString("TIME_END");
                Calendar c = new GregorianCalendar();
                c.setTime(dayDate);
                // Only the day of month is kept as the key; for example, a DAYDATE on the 7th
                // becomes 7.
                int day = c.get(Calendar.DAY_OF_MONTH);
                DaytimeInterval schedule = new DaytimeInterval();
                schedule.setBeginAsString(timeBegin);
                schedule.setEndAsString(timeEnd);
                // An employee's EmpScheduleData is created on that employee's first row.
                EmpScheduleData d = data.get(empId);
                if (d == null) {
                    d = new EmpScheduleData();
                    data.put(empId, d);
                }
                d.add(day, schedule);
                // fill progress
                processedRowCount++;
                // This is a percentage of the counted rows; for example, the 3rd of 12 rows gives
                // 25.0.
                double progress = 100.0 * processedRowCount / rowCount;
                fireLoadProgress(progress);
                Tools.trace("new schedule added for emp with id =" + empId
                        + ". [day=" + day + ", schedule=[" + schedule.toString()
                        + "]]. progress now = " + progress);
            }
            // finish progress
            fireLoadProgress(100.);
        } finally {
            // The release is in finally, so the pooled connection is returned even when a query or
            // a row conversion throws.
            SqlPool.release(connection);
            connection = null;
        }
    }

    /**
     * Returns null for an employee who had no rows in any loaded range.
     */
    public EmpScheduleData get(int emp) {
        return data.get(emp);
    }

    /**
     * The listener is called with percentage values from 0 to 100.
     */
    public interface EmpScheduleDataHolderLoadProgressListener {
        void onEmpScheduleDataHolderLoadProgress(double progress);
    }
}

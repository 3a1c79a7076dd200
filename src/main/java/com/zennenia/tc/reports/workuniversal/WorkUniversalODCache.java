/*
 * Caches, per employee id and day index, the ODITEMS rows whose time span overlaps that day. Each
 * pair is loaded with one query on first request, and repeat requests are served from memory. The
 * mode decides the day's date: UNIVERSAL maps the index through WorkUniversalFactory, while T13
 * uses the single processing date for every index. Entries are not keyed by mode or date, so
 * setMode and setProcessingDate belong before the first lookup, and clear is needed before a run
 * with other dates.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.od.ODItem;

import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class WorkUniversalODCache {
    private static WorkUniversalODCache instance = new WorkUniversalODCache();

    private HashMap<Integer, HashMap<Integer, Vector<ODItem>>> oDCache;

    private WorkUniversalODCache() {
        oDCache = new HashMap<Integer, HashMap<Integer, Vector<ODItem>>>();
    }

    public static WorkUniversalODCache get() {
        return instance;
    }

    public Vector<ODItem> getODItems(int iEmpId, int iDay) {
        HashMap<Integer, Vector<ODItem>> xDayODItemsMapForEmp = oDCache.get(iEmpId);
        if (xDayODItemsMapForEmp != null) {
            Vector<ODItem> xODItems = xDayODItemsMapForEmp.get(iDay);
            if (xODItems != null)
                return xODItems;
        }
        Vector<ODItem> xODItems = new Vector<ODItem>();
        Date xDate = null;
        // When the mode yields no date, as in T13 before setProcessingDate, the method returns
        // null rather than an empty list and caches nothing.
        if (mode == Mode.UNIVERSAL) {
            xDate = WorkUniversalFactory.get().getDayDate(iDay);
        } else if (mode == Mode.T13) {
            xDate = processingDate;
        }
        if (xDate == null) {
            return null;
        }
        Calendar xCalBeginDay = Common.createCalendar();
        xCalBeginDay.setTime(xDate);
        xCalBeginDay.set(Calendar.HOUR_OF_DAY, 0);
        xCalBeginDay.set(Calendar.MINUTE, 0);
        xCalBeginDay.set(Calendar.SECOND, 0);

        Calendar xCalEndDay = Common.createCalendar();
        xCalEndDay.setTime(xDate);
        xCalEndDay.set(Calendar.HOUR_OF_DAY, 23);
        xCalEndDay.set(Calendar.MINUTE, 59);
        xCalEndDay.set(Calendar.SECOND, 59);

        SqlConnection xSqlConnection = null;
        ResultSet xSqlRes = null;
        try {
            xSqlConnection = SqlPool.alloc();
            // A row overlaps the day when it begins no later than 23:59:59 and ends no earlier
            // than 00:00:00 of that date; ORDER BY ID returns the rows in ascending ID order.
            String sQuery = "SELECT * FROM ODITEMS WHERE EMP_ID=" + iEmpId +
                    " AND BEGIN_TIME<='" + Common.formatDatetime(xCalEndDay.getTime()) + "'" +
                    " AND END_TIME>='" + Common.formatDatetime(xCalBeginDay.getTime()) + "'" +
                    " ORDER BY ID";
            xSqlRes = xSqlConnection.query(sQuery);
            while (xSqlRes.next()) {
                xODItems.add(new ODItem(xSqlRes));
            }
            xSqlRes.close();
        } catch (Exception xE) {
            Common.logException(xE);
            xE.printStackTrace();
            // On a query failure the partly filled list is returned but not cached, so the next
            // call for the same pair queries again.
            return xODItems;
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
        xDayODItemsMapForEmp = oDCache.get(iEmpId);
        if (xDayODItemsMapForEmp != null) {
            xDayODItemsMapForEmp.put(iDay, xODItems);
        } else {
            xDayODItemsMapForEmp = new HashMap<Integer, Vector<ODItem>>();
            xDayODItemsMapForEmp.put(iDay, xODItems);
            oDCache.put(iEmpId, xDayODItemsMapForEmp);
        }
        return xODItems;
    }

    public void clear() {
        oDCache.clear();
    }

    public enum Mode {
        UNIVERSAL,
        T13
    }

    private Mode mode = Mode.UNIVERSAL;

    public void setMode(Mode xMode) {
        mode = xMode;
    }

    private Date processingDate = null;

    public void setProcessingDate(Date xDate) {
        processingDate = xDate;
    }
}

/*
 * Keeps two live head counts for listeners, total and entered, and recomputes both on every device
 * log event through updateNow. total counts available EMP records whose side parameter 0 is
 * absent, or has a single value that is null, empty or equal to a configured value. entered counts
 * the same records that are located in the zone named by the "VVManager.InnerTerritory" string,
 * with LOCATIONACT at or after the datetime held in the SIDEPARAM0 global. Listeners are notified
 * only after both queries succeed; any failure leaves the old values in place.
 */
package com.zennenia.tc.misc.vvmanager;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.db.orm.provider.zones.ZonesProvider;
import com.zennenia.tc.devevent.DevEventListener;
import com.zennenia.tc.devevent.DevEventManager;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.editor.Notifier;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Optional;

public class VVManager implements DevEventListener, Notifier {
    /**
     * Created lazily by get(); the constructor subscribes the single instance to DevEventManager.
     */
    private static VVManager instance;
    /**
     * These hold the last successful results and read 0 until the first successful update.
     */
    int total = 0;
    int entered =0;

    /**
     * Every log event triggers a full recount with two database queries; the other event kinds are
     * ignored.
     */
    @Override
    public void onLog(Date logTime, int apHint, int empHint, byte[] xTextUtf8, String logTag) {
        updateNow();
    }

    @Override
    public void onOprBegin(Date logTime, int apHint, int empHint, LogEventDispatcher.Direction2 direction, boolean opened) {
    }

    @Override
    public void onOprEnd(Date logTime, int apHint, int empHint, LogEventDispatcher.Direction2 direction) {
    }

    @Override
    public void onAlarmLog(Date logTime, int apId, int empId, int lineNum, int oldState, int newState) {
    }

    /**
     * If setAllAvailable throws, the message is printed and the subscription still goes ahead with
     * the mask as it stands.
     */
    private VVManager() {
        ApMask apMask = new ApMask();
        try {
            apMask.setAllAvailable(false);
        } catch (SQLException xE) {
            System.out.println(xE.getMessage());
        }
        DevEventManager.get().subscribe(this, apMask);
    }

    public static VVManager get() {
        if (instance == null) {
            instance = new VVManager();
        }
        return instance;
    }

    public int getTotalCount(){
        return total;
    }

    public int getEnteredCount(){
        return entered;
    }

    public void updateNow() {
        String sql;
        SqlConnection sqlConnection = null;
        try {
            sqlConnection = SqlPool.alloc();
            // OBJ_ID=ID correlates to the outer PERSONAL row. A person counts when there is no
            // parameter 0 row, or when exactly one row has a null, empty or configured value.
            sql = "SELECT COUNT(*) AS R FROM PERSONAL WHERE TYPE='EMP' AND STATUS='AVAILABLE' AND" +
                            "((SELECT COUNT(*) FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND PARAM_IDX=0 AND OBJ_ID=ID) = 0 OR" +
                            "(SELECT COUNT(*) FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND PARAM_IDX=0 AND OBJ_ID=ID AND" +
                            " (VALUE IS NULL OR VALUE='' OR VALUE=?)) = 1)";


            // The single ? is bound to the configuration value "Personal_SideParam0Combo.1"; the
            // second query binds the same value.
            try (ResultSet resultSet = sqlConnection.query(sql, Configuration.get().getValue("Personal_SideParam0Combo.1"))) {
                // Returning here keeps the old total and notifies no one, but the connection is
                // released first.
                if (resultSet == null) {
                    SqlPool.release(sqlConnection);
                    return;
                }
                if (resultSet.next()) {
                    int result = resultSet.getInt("R");
                    resultSet.close();
                    total = result;
                } else {
                    //no results at all!
                    resultSet.close();
                    SqlPool.release(sqlConnection);
                    return;
                }
            }
        }catch (Exception e){
            System.out.println(e.getMessage());
            if (sqlConnection != null)
                SqlPool.release(sqlConnection);
            return;
        }

        try {
            Date dateTimeBeginning = Common.parseDateTime(Globals.get().getString("SIDEPARAM0"));
            Calendar calendar = Common.createCalendar();
            calendar.setTime(dateTimeBeginning);
            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so March arrives as 2 and is written as 03 in the
            // literal below.
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);

            // If the zone is missing, the method returns. total may already be updated, but
            // listeners are not notified; the finally block still releases the connection.
            Optional<Zone> zoneOptional = ZonesProvider.getInstance().findByNameEquals(Common.getStr("VVManager.InnerTerritory"));
            if(!zoneOptional.isPresent())
                return;
            int innerTerritoryZoneId= zoneOptional.get().id;

            // This is the same person filter as above, narrowed to the zone id and to a location
            // time no earlier than the start datetime.
            sql = "SELECT COUNT(*) AS R FROM PERSONAL WHERE TYPE='EMP' AND STATUS='AVAILABLE' AND" +
                            "((SELECT COUNT(*) FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND PARAM_IDX=0 AND OBJ_ID=ID) = 0 OR" +
                            "(SELECT COUNT(*) FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND PARAM_IDX=0 AND OBJ_ID=ID AND" +
                            " (VALUE IS NULL OR VALUE='' OR VALUE=?)) = 1)" +
                            " AND LOCATIONZONE="+innerTerritoryZoneId+" AND LOCATIONACT IS NOT NULL" +
                            String.format(" AND LOCATIONACT>='%04d-%02d-%02d %02d:%02d:%02d'", year, month, day, hour, minute, second);

            try (ResultSet resultSet = sqlConnection.query(sql, Configuration.get().getValue("Personal_SideParam0Combo.1"))) {
                if (resultSet == null)
                    return;
                if (resultSet.next()) {
                    int result = resultSet.getInt("R");
                    resultSet.close();
                    entered = result;
                } else {
                    //no results at all!
                    resultSet.close();
                    return;
                }
            }
        }catch (Exception e){
            System.out.println(e.getMessage());
            return;
        }finally {
            SqlPool.release(sqlConnection);
        }
        // This is reached only when both counts were read.
        notifyNotifierListeners();
    }

}

/*
 * Keeps an in-memory list of guest binding records for one card, filled from the GUESTBINDINGS
 * table joined with PERSONAL and left sorted with the newest creation date first. A caller loads
 * either every record created within a date range with loadRecords, or only the open ones with no
 * end date with loadActiveRecords. Both loads clear the list before querying, so the list holds
 * only the latest load. Records are then read by index, and getActiveRecord picks out the open
 * one. guestRecordChanged must be called after a record's creation date changes so that the order
 * is restored.
 */
package com.zennenia.tc.guests;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class GuestRecordsHolder {
    /**
     * The card id is fixed for the holder's life and filters every query through CARD_ID.
     */
    public GuestRecordsHolder(int iCardId){
        cardId = iCardId;
    }

    public final int getRecordsCount(){
        return data.size();
    }

    public final GuestRecord getRecord(int index){
        return data.get(index);
    }

    public final int indexOf(GuestRecord xRecord){
        return data.indexOf(xRecord);
    }

    public final void clear(){
        data.clear();
    }

    /**
     * Returns the first record with no end date. Since the list is sorted newest first, that is
     * the most recently created open record; the result is null when every record is closed or the
     * list is empty.
     */
    public GuestRecord getActiveRecord(){
        Iterator<GuestRecord> xIter = data.iterator();
        GuestRecord xRes = null;
        while (xIter.hasNext()){
            GuestRecord xRec = xIter.next();
            if (xRec.getDateFin() == null){
                xRes = xRec;
                break;
            }
        }
        return xRes;
    }

    /**
     * Re-sorts the whole list instead of moving one record, so any change to a creation date is
     * reflected in the order.
     */
    public void guestRecordChanged(GuestRecord xRecord){
        doSort();
    }

    /**
     * Both bounds are inclusive, so a record created exactly at xDate2 is kept. The dates are
     * formatted with Common.formatDatetime and placed in the query as quoted literals.
     */
    public void loadRecords(Date xDate1, Date xDate2){
        data.clear();
        HashMap<Integer, GuestRecord> xGuestRecords = new HashMap<Integer, GuestRecord>();
        SqlConnection xSqlConnection = null;
        String sQuery = String.format("SELECT GUESTBINDINGS.ID AS ID, GUESTBINDINGS.DATECRE AS DATECRE, GUESTBINDINGS.DATEFIN AS DATEFIN, GUESTBINDINGS.DATEEXP AS DATEEXP, GUESTBINDINGS.NAME AS NAME, GUESTBINDINGS.TYPE AS TYPE, PERSONAL.NAME AS EMP_NAME FROM GUESTBINDINGS LEFT JOIN PERSONAL ON GUESTBINDINGS.EMP_ID=PERSONAL.ID  " +
                                      " WHERE CARD_ID=%d AND DATECRE >= '%s' AND DATECRE <= '%s'", cardId, Common.formatDatetime(xDate1), Common.formatDatetime(xDate2));
        try {
            xSqlConnection = SqlPool.alloc();
            ResultSet xResult = xSqlConnection.query(sQuery);
            while (xResult.next()) {
                int iId = xResult.getInt("ID");
                String sName = Common.bytesToStr(xResult.getBytes("NAME"));
                Date xDateCre = xResult.getTimestamp("DATECRE");
                Date xDateFin = xResult.getTimestamp("DATEFIN");
                Date xDateExp = xResult.getTimestamp("DATEEXP");
                String type = xResult.getString("TYPE");
                // For rows of type EMP, the name shown is the employee's name from the joined
                // PERSONAL row, which replaces the binding's own NAME column.
                if ("EMP".equals(type)){
                    sName = Common.bytesToStr(xResult.getBytes("EMP_NAME"));
                }
                GuestRecord x = new GuestRecord(iId, cardId, xDateCre, xDateFin, xDateExp, sName);
                data.add(x);
                xGuestRecords.put(iId, x);
            }

        } catch (SQLException xE) {
            // A database error is reported as fatal through the main window; rows read before the
            // failure stay in the list.
            Common.log("Error accessing DB: " + xE);
            Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } catch (Exception x) {
            Common.logException(x);
            x.printStackTrace();
        } finally {
            // The pooled connection is handed back in every case, including after an exception.
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
        // Sorting runs even after a failure, so a partial result is still ordered.
        doSort();
    }

    public void loadActiveRecords() {
        data.clear();

        String query = String.format("SELECT GUESTBINDINGS.ID AS ID, GUESTBINDINGS.DATECRE AS DATECRE, GUESTBINDINGS.DATEFIN AS DATEFIN, GUESTBINDINGS.DATEEXP AS DATEEXP, " +
                "GUESTBINDINGS.NAME AS NAME, GUESTBINDINGS.TYPE AS TYPE, PERSONAL.NAME AS EMP_NAME FROM GUESTBINDINGS " +
                "LEFT JOIN PERSONAL ON GUESTBINDINGS.EMP_ID=PERSONAL.ID  " +
                " WHERE CARD_ID=%d AND DATEFIN IS NULL", cardId);

        // try-with-resources closes the result set. Unlike loadRecords, this method takes no
        // connection from SqlPool.
        try (ResultSet resultSet = SqlConnection.staticQuery(query)) {
            while (resultSet.next()) {
                int id = resultSet.getInt("ID");
                String name = Common.bytesToStr(resultSet.getBytes("NAME"));
                Date dateCre = resultSet.getTimestamp("DATECRE");
                Date dateFin = resultSet.getTimestamp("DATEFIN");
                Date dateExp = resultSet.getTimestamp("DATEEXP");
                String type = resultSet.getString("TYPE");
                if ("EMP".equals(type)){
                    name = Common.bytesToStr(resultSet.getBytes("EMP_NAME"));
                }
                data.add(new GuestRecord(id, cardId, dateCre, dateFin, dateExp, name));
            }
        } catch (SQLException e) {
            Common.logException(e);
            Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } catch (Exception e){
            Common.logException(e);
        }

        doSort();
    }

    /**
     * Orders by creation date, descending, so a record created on day 5 comes before one created
     * on day 3. Null entries sort to the end.
     */
    protected void doSort(){
        Collections.sort(data, new Comparator<GuestRecord>() {
            public int compare(GuestRecord xRec1, GuestRecord xRec2) {
                if (xRec1 == null && xRec2 != null)
                    return 1;
                if (xRec1 != null && xRec2 == null)
                    return -1;
                return -xRec1.getDateCre().compareTo(xRec2.getDateCre());
            }}
        );
    }

    protected int cardId;
    /**
     * Records from the last load, kept in doSort order and shared by all accessors; each load
     * replaces the contents rather than merging into them.
     */
    protected ArrayList <GuestRecord> data = new ArrayList<GuestRecord>();
}

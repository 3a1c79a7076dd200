/*
 * Keeps one in-memory copy of the available 'EMP' rows of PERSONAL, with their five side
 * parameters, and serves them to Swing as a ListModel. updateFromDb reloads the full list,
 * rebuilds the filtered view that every index-based and id-based lookup reads, and then tells the
 * registered list listeners that the whole content changed. addNewCard, the uniqueness checks and
 * the name generator each take a pooled connection, run their queries and release the connection
 * in finally. Database errors are reported through Common.errorNoOwner rather than thrown.
 */
package com.zennenia.tc.misc.simonsvossclub2.base;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class DataHolder implements ListModel {
    // singleton
    private static DataHolder instance = new DataHolder();
    public static DataHolder get() {
        return instance;
    }
    private DataHolder() {
        super();
        allData = new ArrayList();
        listeners = new ArrayList<ListDataListener>();
        filteredData = new ArrayList();
    }

    // data
    private ArrayList<DataItem> allData;
    /**
     * Subset of allData that passes the filter; this is what the list model exposes, and it is
     * rebuilt only by updateFilteredData, so that must run after any change to allData or to the
     * filter.
     */
    private ArrayList<DataItem> filteredData;
    private ArrayList<ListDataListener> listeners;
    private CardFilter filter;

    private void updateFilteredData() {
        filteredData.clear();
        for (DataItem x : allData) {
            // With a null filter every row is kept, and the order of allData, which the query
            // sorts by POS then NAME, is preserved.
            if ((filter != null) && (!filter.matches(x)))
                continue;
            filteredData.add(x);
        }
    }

    public CardFilter getFilter() {
        return filter;
    }

    public void setFilter(CardFilter value) {
        filter = value;
        updateFilteredData();
        fireContentsChanged();
    }

    public void updateFromDb() {
        allData.clear();
        SqlConnection sqlConnection = null;
        try {
            sqlConnection = SqlPool.alloc();
            // The five nested selects bring side-parameter indexes 0 to 4 of each row in as
            // columns SIDEPARAM0 to SIDEPARAM4, which DataItem maps to its fields; only rows with
            // STATUS 'AVAILABLE' are loaded, so soft-deleted cards drop out on the next reload.
            try (ResultSet sqlRes = sqlConnection.query(
                "SELECT ID,NAME,DESCRIPTION,POS,TABID,CODEKEY," + 
                "(SELECT VALUE FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND OBJ_ID=ID AND PARAM_IDX=0) AS SIDEPARAM0," + 
                "(SELECT VALUE FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND OBJ_ID=ID AND PARAM_IDX=1) AS SIDEPARAM1," + 
                "(SELECT VALUE FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND OBJ_ID=ID AND PARAM_IDX=2) AS SIDEPARAM2," + 
                "(SELECT VALUE FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND OBJ_ID=ID AND PARAM_IDX=3) AS SIDEPARAM3," + 
                "(SELECT VALUE FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND OBJ_ID=ID AND PARAM_IDX=4) AS SIDEPARAM4" + 
                " FROM PERSONAL WHERE PARENT_ID=0 AND TYPE='EMP' AND STATUS='AVAILABLE' ORDER BY POS,NAME"
                    )) {

                while (sqlRes.next()) {
                    DataItem x = new DataItem(sqlRes);
                    allData.add(x);
                }
            }
        } catch(Exception e) {
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + e);
            // Clears again so that rows read before the failure are not kept as a partial list;
            // the filtered view and the listeners are still refreshed below, leaving the list
            // empty.
            allData.clear();
        } finally {
            SqlPool.release(sqlConnection);
            sqlConnection = null;
        }
        updateFilteredData();
        fireContentsChanged();
    }

    public int getCount() {
        return filteredData.size();
    }

    public DataItem getItem(int index) {
        if ((index < 0) || (index >= filteredData.size()))
            return null;
        return filteredData.get(index);
    }

    public DataItem getItemById(int id) {
        for (DataItem x : filteredData) {
            if (x.getId() == id)
                return x;
        }
        return null;
    }

    /**
     * Matches by id rather than by reference, so a different DataItem object for the same row
     * still finds its position; item must not be null, and -1 means the card is not in the
     * filtered view.
     */
    public int getItemIndex(DataItem item) {
        int count = filteredData.size();
        for (int i=0; i<count; i++) {
            if (filteredData.get(i).getId() == item.getId())
                return i;
        }
        return -1;
    }

    @Override
    public void addListDataListener(ListDataListener l) {
        listeners.add(l);
    }

    @Override
    public Object getElementAt(int index) {
        return getItem(index);
    }

    @Override
    public int getSize() {
        return getCount();
    }

    @Override
    public void removeListDataListener(ListDataListener l) {
        listeners.remove(l);
    }

    private void fireContentsChanged() {
        // The event spans index 0 up to a fixed upper bound instead of the current size, so
        // listeners treat every row as possibly changed whether the list grew or shrank.
        ListDataEvent e = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, 0x10000);
        for (ListDataListener l : listeners) {
            l.contentsChanged(e);
        }
    }

    public String generateNewCardName() {
        int maxN = 0;
        String namePrefix = Common.getStr("SimonsVossClub2.NewCardNamePrefix") + " ";
        String name, afterName;
        int n;
        SqlConnection sqlConnection = null;
        try {
            sqlConnection = SqlPool.alloc();
            // Scans the POS column, which DataItem reads as the surname and which addNewCard fills
            // with the generated name.
            ResultSet sqlRes = sqlConnection.query("SELECT POS FROM PERSONAL WHERE PARENT_ID=0 AND TYPE='EMP' AND STATUS='AVAILABLE'");
            while (sqlRes.next()) {
                name = Common.bytesToStr(sqlRes.getBytes("POS"));
                name = name.trim();
                if (!name.startsWith(namePrefix))
                    continue;
                // Example: if the trimmed values include "<prefix> 3" and "<prefix> 7", maxN ends
                // at 7 and the result is "<prefix> 8"; a non-numeric tail is logged and skipped,
                // and with no match or after a database error the number is 1.
                afterName = name.substring(namePrefix.length());
                try {
                    n = Integer.parseInt(afterName);
                    if (n > maxN)
                        maxN = n;
                } catch(Exception e) {
                    Common.logException(e);
                    continue;
                }            
            }
        } catch(Exception e) {
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + e);
            maxN = 0;
        } finally {
            SqlPool.release(sqlConnection);
            sqlConnection = null;
        }
        return String.format("%s%d", namePrefix, maxN+1);
    }

    public DataItem addNewCard() {
        String name = generateNewCardName();
        String pin = PinCodeGenerator.generateOne();
        SqlConnection sqlConnection = null;
        int id = -1;
        try {
            sqlConnection = SqlPool.alloc();
            // The generated name goes into POS and the generated PIN into TABID, matching how
            // DataItem maps those columns; CREATEDTIME is formatted into the SQL text while the
            // other values are bound.
            sqlConnection.update(String.format("INSERT INTO PERSONAL (PARENT_ID,TYPE,POS,STATUS,CREATEDTIME,TABID) VALUES (0,'EMP',?,'AVAILABLE','%s',?)", Common.formatDatetime(new Date())), name, pin);
            id = sqlConnection.queryLastAutoId("PERSONAL");
            String query;
            // Side parameter 1 holds the access level; an existing row for that index is updated,
            // and only when none exists is a new one inserted, so a second row for index 1 is not
            // added.
            try (ResultSet resultSet = sqlConnection.query("SELECT PARAM_IDX FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND PARAM_IDX=1 AND OBJ_ID="+id)) {
                if (resultSet.next())
                    query = "UPDATE SIDEPARAMVALUES SET VALUE=? WHERE TABLE_ID=0 AND OBJ_ID="+id+" AND PARAM_IDX=1";
                else
                    query = "INSERT INTO SIDEPARAMVALUES (TABLE_ID,OBJ_ID,PARAM_IDX,VALUE) VALUES(0,"+id+",1,?)";
                sqlConnection.update(query, AccessLevel.getDefault().name());
            }
        } catch(Exception e) {
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + e);
            return null;
        } finally {
            SqlPool.release(sqlConnection);
            sqlConnection = null;
        }
        // Only the full reload makes the new row visible; because getItemById searches the
        // filtered view alone, the result is null when the current filter excludes the new card.
        updateFromDb();
        return getItemById(id);
    }

    /**
     * Sends a change event for one row at the card's filtered position so the list redraws only
     * that row, for instance after its name was edited; a card outside the filtered view sends
     * nothing.
     */
    public void fireItemChanged(DataItem item) {
        int index = getItemIndex(item);
        if (index < 0)
            return;
        ListDataEvent e = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, index, index);
        for (ListDataListener l : listeners) {
            l.contentsChanged(e);
        }
    }

    public boolean isKeyUnique(String keyStr, int ignoreId) {
        byte[] key = DataItem.strToKey(keyStr);
        // A key that Common.isKeyCorrect rejects is reported as unique without any query, and a
        // database error below also yields true.
        if (!Common.isKeyCorrect(key))
            return true;
        SqlConnection sqlConnection = null;
        int count = 0;
        try {
            sqlConnection = SqlPool.alloc();
            // ignoreId leaves out the card being edited so it does not clash with its own stored
            // key; only available cards are counted, so the key of a deleted card can be used
            // again.
            String sQuery = String.format("SELECT COUNT(*) AS R FROM PERSONAL WHERE CODEKEY=? AND ID != %d AND STATUS='AVAILABLE'", ignoreId);
            ResultSet sqlRes = sqlConnection.query(sQuery, key);
            sqlRes.next();
            count = sqlRes.getInt("R");
        } catch(Exception e) {
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + e);
            return true;
        } finally {
            SqlPool.release(sqlConnection);
            sqlConnection = null;
        }
        return count == 0;
    }

    public boolean isPinUnique(String pinStr, int ignoreId) {        
        SqlConnection sqlConnection = null;
        int count = 0;
        try {
            sqlConnection = SqlPool.alloc();
            // Same count for the PIN stored in TABID, but unlike the key check there is no format
            // test before the query.
            String sQuery = String.format("SELECT COUNT(*) AS R FROM PERSONAL WHERE TABID=? AND ID != %d AND STATUS='AVAILABLE'", ignoreId);
            ResultSet sqlRes = sqlConnection.query(sQuery, pinStr);
            sqlRes.next();
            count = sqlRes.getInt("R");
        } catch(Exception e) {
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + e);
            return true;
        } finally {
            SqlPool.release(sqlConnection);
            sqlConnection = null;
        }
        return count == 0;
    }
}

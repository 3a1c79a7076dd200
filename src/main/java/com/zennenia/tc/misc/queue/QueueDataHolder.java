/*
 * Keeps an in-memory, time-ordered list of entries for one queue, loaded from the MISC_QUEUE table
 * left-joined with PERSONAL, and writes changes back. The single shared instance reads its queue
 * ID from configuration on first access and loads at once. Each entry carries a flag (NEW,
 * MODIFIED, NOT_MODIFIED) that storeInDb uses to choose an INSERT, an UPDATE or nothing. Deletions
 * go straight to the database and are followed by a full reload, so the row indexes that callers
 * pass in refer to the list as it stood before that reload.
 */
package com.zennenia.tc.misc.queue;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

public class QueueDataHolder {
    /**
     * One queue row, whose fields the enclosing holder reads and writes directly; id stays -1
     * until storeInDb inserts the row and reads back the generated key.
     */
    public class QueueDataItem {
        private int id;
        private Date time;
        private int empID;
        private String empName;
        private QueueItemStatus status;
        private ModifyStatus modifyStatus;

        private QueueDataItem(Date time, int empID, String empName, QueueItemStatus status) {
            id = -1;
            modifyStatus = ModifyStatus.NEW;
            this.time = time;
            this.empID = empID;
            this.empName = empName;
            this.status = status;
        }

        /**
         * Builds an item from the current row of the joined query; the STATUS text must equal an
         * enum constant name exactly, or valueOf throws.
         */
        private QueueDataItem(ResultSet xSqlRes) throws SQLException {
            modifyStatus = ModifyStatus.NOT_MODIFIED;
            id = xSqlRes.getInt("ID");
            time = xSqlRes.getTimestamp("TIME");
            empID = xSqlRes.getInt("EMP_ID");
            empName = Common.bytesToStr(xSqlRes.getBytes("EMP_NAME"));
            status = QueueItemStatus.valueOf(xSqlRes.getString("STATUS"));
        }

        public String toString() {
            return empName;
        }

        /**
         * Flags the item so that the next storeInDb writes its status.
         */
        public void setStatus(QueueItemStatus eStatus) {
            status = eStatus;
            modifyStatus = ModifyStatus.MODIFIED;
        }

        public QueueItemStatus getStatus() {
            return status;
        }

        public int getQueueDataItemID() {
            return id;
        }

        public Date getTime() {
            return time;
        }
    }

    /**
     * toString gives the localized label looked up by constant name, while name() is the text
     * stored in the STATUS column.
     */
    public static enum QueueItemStatus {
        WAITING, INVITED;

        public String toString() {
            return Common.getStr("MiscQueue.Tab.Status." + name());
        }
    }

    private enum ModifyStatus {
        NEW, MODIFIED, NOT_MODIFIED;
    }

    private static QueueDataHolder instance = null;
    private Vector<QueueDataItem> data;
    private int queueID;

    private QueueDataHolder() {
        queueID = Configuration.get().getValueInt("MISC_QUEUE.queueId");
        data = new Vector<QueueDataItem>();
        updateFromDb();
    }

    /**
     * Creates the shared instance lazily, so the first call also loads rows from the database.
     */
    public static QueueDataHolder get() {
        if (instance == null) {
            instance = new QueueDataHolder();
        }
        return instance;
    }

    /**
     * Switching queues clears the list and reloads the rows for the new ID, so items flagged NEW
     * or MODIFIED but not yet stored are dropped.
     */
    public void setQueueID(int iQueueID) {
        queueID = iQueueID;
        updateFromDb();
    }

    public int getHolderSize() {
        return data.size();
    }

    public QueueDataItem getItem(int iIdx) {
        return data.get(iIdx);
    }

    /**
     * Maps a table cell to a value: column 1 gives the short-formatted time, 2 the employee name
     * and 3 the status enum, shown through its localized toString; any other column gives null.
     */
    public Object getItemField(int iRow, int iColumn) {
        Object xRetObj = null;
        QueueDataItem xItem = data.get(iRow);
        if (xItem == null) {
            return xRetObj;
        }
        switch (iColumn) {
            case 1:
                xRetObj = Common.formatTimeShort(xItem.time);
                break;
            case 2:
                xRetObj = xItem.toString();
                break;
            case 3:
                xRetObj = xItem.status;
        }
        return xRetObj;
    }

    /**
     * Clears the list first, so after a database error it stays empty and the error is reported
     * rather than thrown; rows arrive sorted by TIME, which fixes the indexes used by the other
     * methods.
     */
    public void updateFromDb() {
        data.clear();
        SqlConnection xSqlConnection = SqlPool.alloc();
        try {
            ResultSet xSqlRes = xSqlConnection.query("SELECT MISC_QUEUE.ID AS ID,MISC_QUEUE.QUEUE_ID AS QUEUE_ID,MISC_QUEUE.TIME AS TIME,MISC_QUEUE.EMP_ID AS EMP_ID,MISC_QUEUE.STATUS AS STATUS,PERSONAL.NAME AS EMP_NAME FROM MISC_QUEUE LEFT JOIN PERSONAL ON MISC_QUEUE.EMP_ID=PERSONAL.ID WHERE QUEUE_ID=" + queueID + " ORDER BY TIME");
            while (xSqlRes.next()) {
                data.add(new QueueDataItem(xSqlRes));
            }
        } catch (SQLException xE) {
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + xE);
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
    }

    public void storeInDb() {
        SqlConnection xSqlConnection = SqlPool.alloc();
        try {
            for (QueueDataItem item : data) {
                // Items flagged NOT_MODIFIED produce no statement.
                if ((item.modifyStatus != ModifyStatus.MODIFIED) && (item.modifyStatus != ModifyStatus.NEW)) {
                    continue;
                }
                if (item.modifyStatus == ModifyStatus.MODIFIED) {
                    xSqlConnection.update("UPDATE MISC_QUEUE SET STATUS='" + item.status.name() + "' WHERE ID=" + item.id);
                } else if (item.modifyStatus == ModifyStatus.NEW) {
                    xSqlConnection.update("INSERT INTO MISC_QUEUE (QUEUE_ID,TIME,EMP_ID,STATUS) VALUES (" + queueID + ",'" + Common.formatDatetime(item.time) + "'," + item.empID + ",'" + item.status.name() + "')");
                    // Reads the generated key right after the INSERT, on the same connection, so
                    // the item can later be updated or deleted by id.
                    item.id = xSqlConnection.queryLastAutoId("MISC_QUEUE");
                }
                // Resets the flag only after its statement succeeds; if a statement throws, the
                // loop ends and this item and the later ones keep their flags for the next store.
                item.modifyStatus = ModifyStatus.NOT_MODIFIED;
            }
        } catch (SQLException xE) {
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + xE);
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
    }

    /**
     * Returns false without change when the employee already has an entry in the list. The name is
     * looked up so the new item can be shown without a reload; it stays "???" if no PERSONAL row
     * matches or the lookup fails. The item is stamped with the current time as WAITING, appended
     * and stored at once.
     */
    public boolean addItem(int iEmpID) {
        for (QueueDataItem item : data) {
            if (item.empID == iEmpID) {
                return false;
            }
        }
        String sEmpName = "???";
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            ResultSet sqlRes = xSqlConnection.query("SELECT NAME FROM PERSONAL WHERE ID=" + iEmpID);
            if (sqlRes.next()) {
                sEmpName = Common.bytesToStr(sqlRes.getBytes("NAME"));
            }
        } catch (SQLException xE) {
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + xE);
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
        QueueDataItem xNewItem = new QueueDataItem(new Date(), iEmpID, sEmpName, QueueItemStatus.WAITING);
        data.add(xNewItem);
        storeInDb();
        return true;
    }

    private void deleteItemImpl(int iItemId) {
        SqlConnection xSqlConnection = SqlPool.alloc();
        try {
            xSqlConnection.update("DELETE FROM MISC_QUEUE WHERE ID=" + iItemId + " AND QUEUE_ID=" + queueID);
        } catch (SQLException xE) {
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + xE);
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
    }

    public void deleteItem(int iID) {
        deleteItemImpl(iID);
        updateFromDb();
    }

    /**
     * Deletes by the ids of the listed rows and reloads only once at the end, so every index still
     * points into the list the caller saw.
     */
    public void deleteItems(int[] iIDXs) {
        for (int idx : iIDXs) {
            deleteItemImpl(data.get(idx).id);
        }
        updateFromDb();
    }

    /**
     * Removes every INVITED entry of the current queue in one statement, then reloads.
     */
    public void deleteInvitedItems() {
        SqlConnection xSqlConnection = SqlPool.alloc();
        try {
            xSqlConnection.update("DELETE FROM MISC_QUEUE WHERE STATUS='" + QueueItemStatus.INVITED.name() + "' AND QUEUE_ID=" + queueID);
        } catch (SQLException xE) {
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + xE);
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
        updateFromDb();
    }

    /**
     * Returns true as soon as one selected row is WAITING; for example, selection {0, 2} with row
     * 2 WAITING gives true.
     */
    public boolean checkForAskWhenRemoveItems(int[] iIDXs) {
        boolean isAskRequired = false;
        for (int idx : iIDXs) {
            if (data.get(idx).status == QueueItemStatus.WAITING) {
                isAskRequired = true;
                break;
            }
        }
        return isAskRequired;
    }

    /**
     * Returns true only when the queue holds some INVITED item and no selected row is INVITED. For
     * example, with rows WAITING and INVITED, selection {0} sets true in the first loop and leaves
     * it, giving true, while selection {1} gives false.
     */
    public boolean checkForAskToRemoveItems(int[] iIDXs) {
        boolean isAskRequired = false;
        for (QueueDataItem item : data) {
            if (item.status == QueueItemStatus.INVITED) {
                isAskRequired = true;
                break;
            }
        }
        for (int idx : iIDXs) {
            if (data.get(idx).status == QueueItemStatus.INVITED) {
                isAskRequired = false;
                break;
            }
        }
        return isAskRequired;
    }

    /**
     * Linear search by database id; an item not yet stored still has id -1.
     */
    public QueueDataItem getElementById(int iID) {
        if (data == null) {
            return null;
        }
        for (QueueDataItem item : data) {
            if (item.id == iID) {
                return item;
            }
        }
        return null;
    }

    /**
     * Linear search by employee ID, returning the first match or null.
     */
    public QueueDataItem getElementByEmpId(int empId) {
        if (data == null) {
            return null;
        }
        for (QueueDataItem item : data) {
            if (item.empID == empId) {
                return item;
            }
        }
        return null;
    }
}

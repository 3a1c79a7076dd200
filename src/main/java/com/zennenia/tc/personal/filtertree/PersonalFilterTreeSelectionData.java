/*
 * Holds the per-object selection descriptors of one stored filter tree, keyed by object id, plus
 * the tree's database id and owner name. Instances are read from a header table and a data table,
 * edited through setSelectionData, and written back by saveToDb. saveToDb first stores the header
 * row, then diffs the in-memory map against the database rows so that only changed rows are
 * deleted, inserted or updated. Table locking around both save phases is done per database type
 * for MySQL and PostgreSQL.
 */
package com.zennenia.tc.personal.filtertree;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.param.operatorrights.chooser.TreeBuilder;
import com.zennenia.tc.param.operatorrights.chooser.TreeUtils;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.tools.SqlUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class PersonalFilterTreeSelectionData {

    private int id;
    private final Map<Integer, Byte> selectionDataMap;
    private String ownerName;

    public PersonalFilterTreeSelectionData() {
        this(-1, "", new HashMap<>());
    }

    public PersonalFilterTreeSelectionData(String ownerName) {
        this(-1, ownerName, new HashMap<>());
    }

    /**
     * The given map is stored as is, so later changes through this object show up in the caller's
     * map.
     */
    public PersonalFilterTreeSelectionData(int id, String ownerName, Map<Integer, Byte> selectionData) {
        this.id = id;
        this.ownerName = ownerName;
        this.selectionDataMap = selectionData;
    }

    /**
     * Copies the map, so edits on the copy do not reach the source object.
     */
    public PersonalFilterTreeSelectionData(PersonalFilterTreeSelectionData data) {
        id = data.id;
        ownerName = data.ownerName;
        selectionDataMap = new HashMap<>(data.selectionDataMap);
    }

    public int getId() {
        return id;
    }

    /**
     * An absent id reads as 0, matching setSelectionData's rule that a zero value is not stored.
     */
    public byte getByObjId(int id) {
        Byte result = selectionDataMap.get(id);
        if (result == null) {
            result = 0;
        }
        return result;
    }

    /**
     * Removing on zero keeps 0 and absent equivalent, which is what the save diff relies on to
     * delete rows.
     */
    public void setSelectionData(int id, byte value) {
        if (value == 0) {
            selectionDataMap.remove(id);
        } else {
            selectionDataMap.put(id, value);
        }
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    /**
     * Takes a pooled connection and returns it in the finally block even when the load throws.
     */
    public static PersonalFilterTreeSelectionData loadFromDatabase(int id) throws SQLException {
        SqlConnection sqlConnection = null;
        try {
            sqlConnection = SqlPool.alloc();
            return loadFromDatabase(sqlConnection, id);
        } finally {
            SqlPool.release(sqlConnection);
        }
    }

    public static PersonalFilterTreeSelectionData loadFromDatabase(SqlConnection sqlConnection, int id) throws SQLException {
        Map<Integer, Byte> selectionDataMap = new HashMap<>();
        ResultSet resultSet = sqlConnection.query("SELECT OWNER FROM PERSONAL_FILTER_TREE WHERE ID = " + id);
        if (!resultSet.next()) {
            // A missing header row is reported as IllegalStateException, not SQLException.
            throw new IllegalStateException("Unable to find tree with id " + id);
        }
        String ownerName = resultSet.getString("OWNER");
        resultSet = sqlConnection.query(
                "SELECT OBJ_ID, DESCRIPTOR FROM PERSONAL_FILTER_TREE_DATA WHERE TREE_ID = " + id);
        while (resultSet.next()) {
            // Masking keeps the low 8 bits. A stored 200 becomes the byte -56 in memory, and
            // saveImpl's & 0xFF writes 200 back.
            selectionDataMap.put(resultSet.getInt("OBJ_ID"), (byte) (resultSet.getInt("DESCRIPTOR") & 0xFF));
        }
        return new PersonalFilterTreeSelectionData(id, ownerName, selectionDataMap);
    }

    /**
     * Two locked phases on one connection. First the header row is inserted or updated under a
     * write lock, and for a new tree the auto id is read while that lock is still held. Then, with
     * the header read-locked and the data table write-locked, the stored rows are reloaded, diffed
     * and applied.
     */
    public void saveToDb() throws SQLException {
        SqlConnection sqlConnection = null;
        try {
            sqlConnection = SqlPool.alloc();

            try {
                lockTableWrite(sqlConnection, "PERSONAL_FILTER_TREE");
                if (id < 0) {
                    sqlConnection.update("INSERT INTO PERSONAL_FILTER_TREE (OWNER) VALUES (?)", ownerName);
                    id = sqlConnection.queryLastAutoId("PERSONAL_FILTER_TREE");
                } else {
                    sqlConnection.update("UPDATE PERSONAL_FILTER_TREE SET OWNER = ? WHERE ID = " + id, ownerName);
                }
            } finally {
                unlockTables(sqlConnection);
            }

            try {
                lockTableReadLockTableWrite(sqlConnection, "PERSONAL_FILTER_TREE", "PERSONAL_FILTER_TREE_DATA");
                // A null database version makes the diff treat every current entry as an insert.
                PersonalFilterTreeSelectionData dbSelectionData = id > 0 ? loadFromDatabase(sqlConnection, id) : null;
                PersonalFilterTreeSelectionDataDiff diff = new PersonalFilterTreeSelectionDataDiff(this, dbSelectionData);
                saveImpl(sqlConnection, diff);
            } finally {
                unlockTables(sqlConnection);
            }

        } finally {
            SqlPool.release(sqlConnection);
        }
    }

    /**
     * Deletes data rows before the header row, using the caller's connection without taking any
     * lock.
     */
    public void delete(SqlConnection sqlConnection) throws SQLException {
        sqlConnection.update("DELETE FROM PERSONAL_FILTER_TREE_DATA WHERE TREE_ID = " + id);
        sqlConnection.update("DELETE FROM PERSONAL_FILTER_TREE WHERE ID = " + id);
    }

    /**
     * On MySQL this is LOCK TABLES. On PostgreSQL it turns off autocommit and opens a transaction
     * whose exclusive table lock lasts until unlockTables commits. Other database types get no
     * lock.
     */
    private void lockTableWrite(SqlConnection sqlConnection, String tableName) throws SQLException {
        if(SqlConnectionFactory.getDbmsType().isMysql()) {
            sqlConnection.update("LOCK TABLES " + tableName + " WRITE");
        } else if(SqlConnectionFactory.getDbmsType().isPostgres()) {
            sqlConnection.setAutoCommit(false);
            sqlConnection.update("BEGIN");
            sqlConnection.update("LOCK TABLE " + tableName + " IN EXCLUSIVE MODE");
        }
    }

    /**
     * MySQL requires every table touched while LOCK TABLES is active to be listed, and
     * loadFromDatabase reads both of these tables.
     */
    private void lockTableReadLockTableWrite(SqlConnection sqlConnection, String readLockTable, String writeLockTable) throws SQLException {
        if (SqlConnectionFactory.getDbmsType().isMysql()) {
            sqlConnection.update("LOCK TABLES " + readLockTable + " READ LOCAL, " + writeLockTable + " WRITE");
        } else if(SqlConnectionFactory.getDbmsType().isPostgres()) {
                sqlConnection.setAutoCommit(false);
                sqlConnection.update("BEGIN");
                sqlConnection.update("LOCK TABLE " + readLockTable + " IN SHARE MODE");
                sqlConnection.update("LOCK TABLE " + writeLockTable + " IN EXCLUSIVE MODE");
        }
    }

    /**
     * Must follow every lock call: on PostgreSQL the COMMIT ends the transaction and autocommit is
     * switched back on.
     */
    private void unlockTables(SqlConnection sqlConnection) throws SQLException {
        if(SqlConnectionFactory.getDbmsType().isMysql()) {
            sqlConnection.update("UNLOCK TABLES");
        } else if(SqlConnectionFactory.getDbmsType().isPostgres()) {
            sqlConnection.update("COMMIT");
            sqlConnection.setAutoCommit(true);
        }
    }


    /**
     * Up to one DELETE with an IN list, one multi-row INSERT and one UPDATE per changed entry.
     * Removing ids 4 and 9 builds OBJ_ID IN (4,9); adding 7→3 to tree 12 builds (12,7,3). Empty
     * sets are skipped because an empty IN () or VALUES list is invalid SQL.
     */
    private void saveImpl(SqlConnection sqlConnection, PersonalFilterTreeSelectionDataDiff diff) throws SQLException {
        if (!diff.descriptorsToRemove.isEmpty()) {
            sqlConnection.update("DELETE FROM PERSONAL_FILTER_TREE_DATA WHERE TREE_ID = " + id + " AND OBJ_ID IN " +
                                 diff.descriptorsToRemove.stream()
                                                         .map(String::valueOf)
                                                         .collect(Collectors.joining(",", "(", ")")));
        }
        if (!diff.descriptorsToAdd.isEmpty()) {
            sqlConnection.update("INSERT INTO PERSONAL_FILTER_TREE_DATA (TREE_ID,OBJ_ID,DESCRIPTOR) VALUES " +
                                 diff.descriptorsToAdd.entrySet()
                                                      .stream()
                                                      .map(e -> String.format("(%d,%d,%d)", id, e.getKey(),
                                                                              e.getValue() & 0xFF))
                                                      .collect(Collectors.joining(",")));
        }
        for (Map.Entry<Integer, Byte> entry : diff.descriptorsToUpdate.entrySet()) {
            sqlConnection.update("UPDATE PERSONAL_FILTER_TREE_DATA SET DESCRIPTOR = ? WHERE TREE_ID = ? AND OBJ_ID = ?",
                                 entry.getValue() & 0xFF, id, entry.getKey());
        }
    }

    private static class PersonalFilterTreeSelectionDataDiff {

        final Set<Integer> descriptorsToRemove;
        final Map<Integer, Byte> descriptorsToAdd;
        final Map<Integer, Byte> descriptorsToUpdate;

        /**
         * First adds entries to the current object's own map, then splits the ids. Ids only in the
         * database are removed, ids only in memory are added, and ids with differing values are
         * updated. For database {1→2, 3→4} and current {1→2, 3→5, 6→1}: remove {}, add {6}, update
         * {3}.
         */
        public PersonalFilterTreeSelectionDataDiff(PersonalFilterTreeSelectionData currentVersion,
                                                   PersonalFilterTreeSelectionData dbVersion) throws SQLException {

            addUnavailablePersonalToSelectionDataMap(currentVersion.selectionDataMap);

            if (dbVersion == null) {
                descriptorsToRemove = Collections.emptySet();
                descriptorsToUpdate = Collections.emptyMap();
                // The current map itself becomes the insert set, not a copy.
                descriptorsToAdd = currentVersion.selectionDataMap;
            } else {
                descriptorsToRemove = new HashSet<>(dbVersion.selectionDataMap.keySet());
                descriptorsToRemove.removeAll(currentVersion.selectionDataMap.keySet());
                descriptorsToAdd = new HashMap<>();
                descriptorsToUpdate = new HashMap<>();

                for (Map.Entry<Integer, Byte> currentEntry : currentVersion.selectionDataMap.entrySet()) {
                    int objId = currentEntry.getKey();
                    Byte currentDescriptor = currentEntry.getValue();
                    Byte oldDescriptor = dbVersion.selectionDataMap.get(objId);
                    if (oldDescriptor == null) {
                        descriptorsToAdd.put(objId, currentDescriptor);
                    } else if (!currentDescriptor.equals(oldDescriptor)) {
                        descriptorsToUpdate.put(objId, currentDescriptor);
                    }
                }
            }
        }

        /**
         * Looks up available persons whose ids are absent from the in-memory personal tree and
         * stores them with one fixed descriptor, overwriting any existing entry for those ids. Key
         * -3 is added with that descriptor only if it is missing.
         */
        private void addUnavailablePersonalToSelectionDataMap(Map<Integer, Byte> selectionDataMap) throws SQLException {
            TreeBuilder<PersonalDataItem> tree = PersonalDataHolder.getInstance()
                                                                   .getTreeBuilder();

            String query = "SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND " +
                           "ID NOT IN " +
                           SqlUtils.toIdString(TreeUtils.collectToList(tree.getRoot(), tree::getChildren),
                                    item -> item.id);

            byte descriptor = PersonalDescriptors.setSelected((byte) 1, false);

            // Runs through SqlConnection.staticQuery, not the connection that holds the save
            // locks; try-with-resources closes the result set.
            try (ResultSet result = SqlConnection.staticQuery(query)) {
                while (result.next()) {
                    selectionDataMap.put(result.getInt(1), descriptor);
                }
            }

            if (!selectionDataMap.containsKey(-3)) {
                selectionDataMap.put(-3, descriptor);
            }
        }
    }

    /**
     * Equality covers id, owner and the whole descriptor map, and hashCode uses the same three
     * fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PersonalFilterTreeSelectionData that = (PersonalFilterTreeSelectionData) o;
        return id == that.id &&
               Objects.equals(selectionDataMap, that.selectionDataMap) &&
               Objects.equals(ownerName, that.ownerName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, selectionDataMap, ownerName);
    }
}

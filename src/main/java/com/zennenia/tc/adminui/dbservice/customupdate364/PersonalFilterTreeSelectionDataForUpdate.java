/*
 * Keeps a map from object id to descriptor byte, together with an owner name and a
 * PERSONAL_FILTER_TREE id, and syncs them with PERSONAL_FILTER_TREE and PERSONAL_FILTER_TREE_DATA.
 * loadFromDatabase reads the owner row and then the data rows. saveToDb works in two locked
 * phases. First it inserts or updates the owner row, taking the generated id when the id is
 * negative. Then it reloads the stored rows, diffs them against the in-memory map, and issues only
 * the DELETE, INSERT and UPDATE statements needed. MySQL locks with LOCK/UNLOCK TABLES; PostgreSQL
 * opens a transaction with LOCK TABLE and commits to release it.
 */
package com.zennenia.tc.adminui.dbservice.customupdate364;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Данные выделенных записей для дерева. Сохраняются в таблицы PERSONAL_FILTER_TREE и PERSONAL_FILTER_TREE_DATA с указанием владельца.
 */
public class PersonalFilterTreeSelectionDataForUpdate {

	/**
	 * Внутренний идентификатор (PERSONAL_FILTER_TREE.ID)
	 */
	private int id;

	/**
	 * eid - byte
	 */
	private final Map<Integer, Byte> selectionDataMap;

	/**
	 * Владелец данных
	 */
	private String ownerName;


	public PersonalFilterTreeSelectionDataForUpdate() {
		this(-1, "", new HashMap<>());
	}

	public PersonalFilterTreeSelectionDataForUpdate( String ownerName) {
		this(-1, ownerName, new HashMap<>());
	}

	/**
	 * The map is stored as given, not copied, so later setSelectionData calls change the caller's
	 * map.
	 */
	public PersonalFilterTreeSelectionDataForUpdate(int id, String ownerName, Map<Integer, Byte> selectionData) {
		this.id = id;
		this.ownerName = ownerName;
		this.selectionDataMap = selectionData;
	}

	/**
	 * The map is copied, so edits to the copy leave the source's map untouched.
	 */
	public PersonalFilterTreeSelectionDataForUpdate(PersonalFilterTreeSelectionDataForUpdate data) {
		this.id = data.id;
		this.ownerName = data.ownerName;
		this.selectionDataMap = new HashMap<>(data.selectionDataMap);
	}

	public int getId() {
		return id;
	}

	/**
	 * A missing key reads as 0, which matches setSelectionData removing zero values.
	 */
	public byte getByObjId(int id) {
		Byte result = selectionDataMap.get(id);
		if (result == null) {
			result = 0;
		}
		return result;
	}

	/**
	 * For example, setSelectionData(5, 0) removes key 5, so the next saveToDb deletes any stored
	 * row with OBJ_ID 5.
	 */
	public void setSelectionData(int id, byte value) {
		if (value == 0) {
			selectionDataMap.remove(id);
		} else {
			selectionDataMap.put(id, value);
		}
	}

	public void setOwnerName(final String ownerName) {
		this.ownerName = ownerName;
	}

	public static PersonalFilterTreeSelectionDataForUpdate loadFromDatabase(int id) throws SQLException {
		SqlConnection sqlConnection = null;
		try {
			sqlConnection = SqlPool.alloc();
			return loadFromDatabase(sqlConnection, id);
		} finally {
			SqlPool.release(sqlConnection);
		}
	}

	/**
	 * Throws IllegalStateException when no owner row exists. DESCRIPTOR is masked with 0xFF and
	 * cast to byte, so a stored 200 becomes (byte)-56; saveImpl masks it again when inserting,
	 * which writes 200 back.
	 */
	public static PersonalFilterTreeSelectionDataForUpdate loadFromDatabase(final SqlConnection sqlConnection, int id) throws SQLException {
		Map<Integer, Byte> selectionDataMap = new HashMap<>();
		String ownerName;
		ResultSet resultSet = sqlConnection.query("SELECT OWNER FROM PERSONAL_FILTER_TREE WHERE ID = " + id);
		if (resultSet.next()) {
			ownerName = resultSet.getString("OWNER");
		} else {
			throw new IllegalStateException("Unable to find tree with id " + id);
		}

		resultSet = sqlConnection.query("SELECT OBJ_ID, DESCRIPTOR FROM PERSONAL_FILTER_TREE_DATA WHERE TREE_ID = " + id);
		while (resultSet.next()) {
			selectionDataMap.put(resultSet.getInt("OBJ_ID"), (byte) (resultSet.getInt("DESCRIPTOR") & 0xFF));
		}

		return new PersonalFilterTreeSelectionDataForUpdate(id, ownerName, selectionDataMap);
	}

	public void saveToDb() throws SQLException {
		SqlConnection sqlConnection = null;
		try {
			sqlConnection = SqlPool.alloc();
			try { // At first we need to get id
				lockTableWrite(sqlConnection, "PERSONAL_FILTER_TREE");
				// A negative id means the tree was never saved. queryLastAutoId reads the new key
				// while the table is still write-locked.
				if (id < 0) {
					sqlConnection.update("INSERT INTO PERSONAL_FILTER_TREE (OWNER) VALUES (?)", ownerName);
					id = sqlConnection.queryLastAutoId("PERSONAL_FILTER_TREE");
				} else {
					sqlConnection.update("UPDATE PERSONAL_FILTER_TREE SET OWNER = ? WHERE ID = " + id, ownerName);
				}
			} finally {
				unlockTables(sqlConnection);
			}
			try { // Modify data
				// PERSONAL_FILTER_TREE is locked too because loadFromDatabase reads it, and MySQL
				// allows only locked tables to be used while LOCK TABLES is held.
				lockTableReadLockTableWrite(sqlConnection, "PERSONAL_FILTER_TREE", "PERSONAL_FILTER_TREE_DATA");
				// A null dbSelectionData makes the diff treat every in-memory entry as an insert.
				PersonalFilterTreeSelectionDataForUpdate dbSelectionData = id > 0 ? loadFromDatabase(sqlConnection, id) : null;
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
	 * The data rows are deleted before the owner row they reference.
	 */
	public void delete(final SqlConnection sqlConnection) throws SQLException {
		sqlConnection.update("DELETE FROM PERSONAL_FILTER_TREE_DATA WHERE TREE_ID = " + id);
		sqlConnection.update("DELETE FROM PERSONAL_FILTER_TREE WHERE ID = " + id);
	}

	private void lockTableWrite(final SqlConnection sqlConnection, String tableName) throws SQLException {
		if (SqlConnectionFactory.getDbmsType().isMysql()) {
			sqlConnection.update("LOCK TABLES " + tableName + " WRITE");
		} else if (SqlConnectionFactory.getDbmsType().isPostgres()) {
			// With autocommit off and an explicit BEGIN, the lock lasts until unlockTables issues
			// COMMIT.
			sqlConnection.setAutoCommit(false);
			sqlConnection.update("BEGIN");
			sqlConnection.update("LOCK TABLE " + tableName + " IN EXCLUSIVE MODE");
		}
	}

	private void lockTableReadLockTableWrite(final SqlConnection sqlConnection,
										 final String readLockTable, final String writeLockTable) throws SQLException {
		if (SqlConnectionFactory.getDbmsType().isMysql()) {
			sqlConnection.update("LOCK TABLES " + readLockTable + " READ LOCAL, " + writeLockTable + " WRITE");
		} else if (SqlConnectionFactory.getDbmsType().isPostgres()) {
			sqlConnection.setAutoCommit(false);
			sqlConnection.update("BEGIN");
			sqlConnection.update("LOCK TABLE " + readLockTable + " IN SHARE MODE");
			sqlConnection.update("LOCK TABLE " + writeLockTable + " IN EXCLUSIVE MODE");
		}
	}

	private void unlockTables(final SqlConnection sqlConnection) throws SQLException {
		if (SqlConnectionFactory.getDbmsType().isMysql()) {
			sqlConnection.update("UNLOCK TABLES");
		} else if (SqlConnectionFactory.getDbmsType().isPostgres()) {
			// COMMIT ends the transaction and releases the PostgreSQL locks, and then autocommit
			// is restored for the pooled connection.
			sqlConnection.update("COMMIT");
			sqlConnection.setAutoCommit(true);
		}
	}

	/**
	 * Empty parts issue no statement. For example, removing {3,7} from tree 10 runs "... OBJ_ID IN
	 * (3,7)". Adds are joined into one multi-row INSERT such as "(10,4,1),(10,9,2)", with each
	 * byte masked to 0..255. Updates run one statement per entry.
	 */
	private void saveImpl(final SqlConnection sqlConnection, final PersonalFilterTreeSelectionDataDiff diff) throws SQLException {
		if (!diff.descriptorsToRemove.isEmpty()) {
			sqlConnection.update("DELETE FROM PERSONAL_FILTER_TREE_DATA WHERE TREE_ID = " + id +
					" AND OBJ_ID IN " + diff.descriptorsToRemove.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")")));
		}
		if (!diff.descriptorsToAdd.isEmpty()) {
			sqlConnection.update("INSERT INTO PERSONAL_FILTER_TREE_DATA (TREE_ID,OBJ_ID,DESCRIPTOR) VALUES " +
					diff.descriptorsToAdd.entrySet().stream()
								 .map(e -> String.format("(%d,%d,%d)", id, e.getKey(), e.getValue() & 0xFF))
								 .collect(Collectors.joining(",")));
		}
		for (Map.Entry<Integer, Byte> entry : diff.descriptorsToUpdate.entrySet()) {
			sqlConnection.update("UPDATE PERSONAL_FILTER_TREE_DATA SET DESCRIPTOR = ? WHERE TREE_ID = ? AND OBJ_ID = ?", entry.getValue(), id, entry.getKey());
		}
	}

	/**
	 * Splits the in-memory map against the stored one into rows to delete, insert and update.
	 */
	private static class PersonalFilterTreeSelectionDataDiff {
		final Set<Integer> descriptorsToRemove;
		final Map<Integer, Byte> descriptorsToAdd;
		final Map<Integer, Byte> descriptorsToUpdate;

		public PersonalFilterTreeSelectionDataDiff(PersonalFilterTreeSelectionDataForUpdate currentVersion,
												   PersonalFilterTreeSelectionDataForUpdate dbVersion)
		{
			if (dbVersion == null) { // Nothing stored yet, all entries are added
				descriptorsToRemove = Collections.emptySet();
				descriptorsToUpdate = Collections.emptyMap();
				// This aliases the live map rather than copying it.
				descriptorsToAdd = currentVersion.selectionDataMap;
			} else {
				// Stored keys that are absent from the current map are deleted.
				descriptorsToRemove = new HashSet<>(dbVersion.selectionDataMap.keySet());
				descriptorsToRemove.removeAll(currentVersion.selectionDataMap.keySet());
				descriptorsToAdd = new HashMap<>();
				descriptorsToUpdate = new HashMap<>();
				// For example, stored {1:1, 2:1} against current {2:3, 4:1} gives remove {1},
				// update {2:3} and add {4:1}; an equal value such as 2:1 against 2:1 causes no
				// statement.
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
	}

	/**
	 * Two objects are equal only when the id, the map contents and the owner name all match.
	 * hashCode uses the same three fields, so the two stay consistent.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		PersonalFilterTreeSelectionDataForUpdate that = (PersonalFilterTreeSelectionDataForUpdate) o;
		return id == that.id &&
				Objects.equals(selectionDataMap, that.selectionDataMap) &&
				Objects.equals(ownerName, that.ownerName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, selectionDataMap, ownerName);
	}

}

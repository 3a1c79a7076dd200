/*
 * Holds an in-memory copy of table rows and stages inserts, updates and removes against it until
 * commit hands them to the subclass's onCommit. Committed rows are keyed by primary key. Pending
 * updates and removes are keyed the same way, while pending insertions are a plain list because
 * they have no database key yet. getRows merges all four into one cached list that is rebuilt
 * whenever mChanged is set. Registered listeners are notified after each change, except that a
 * batch collects changes and fires one notification at its end.
 */
package com.zennenia.tc.param.ind.repos;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.param.ind.repos.rows.Row;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Repository<T extends Row> {

    /**
     * Rows as last loaded or committed; iteration follows insertion order, which getRows
     * preserves.
     */
    private Map<PrimaryKey, T> mRows = new LinkedHashMap<>();
    /**
     * Pending replacement for a committed row with the same key; it exists only while the
     * replacement differs from the committed row.
     */
    private Map<PrimaryKey, T> mUpdates = new LinkedHashMap<>();
    /**
     * Keys of committed rows marked for deletion.
     */
    private Set<PrimaryKey> mRemoves = new LinkedHashSet<>();
    private List<T> mInsertions = new LinkedList<>();
    private Collection<T> mCachedRows;
    /**
     * Starts true so the first getRows builds the cache.
     */
    private boolean mChanged = true;
    private boolean mBatched;

    private Set<OnDataChangeListener> mListeners = new HashSet<>();

    protected Repository() {
    }

    /**
     * Starts from the committed rows, overlays pending updates, drops pending removes, then
     * appends pending insertions at the end. Each caller receives a fresh copy, so changing the
     * returned list does not touch the cache.
     */
    protected List<T> getRows() {
        if (mChanged) {
            Map<PrimaryKey, T> cached = new LinkedHashMap<>(mRows);
            cached.putAll(mUpdates);
            for (PrimaryKey key : mRemoves) {
                cached.remove(key);
            }
            mCachedRows = new ArrayList<>(cached.values());
            mCachedRows.addAll(mInsertions);
            mChanged = false;
        }

        return new ArrayList<>(mCachedRows);
    }

    protected T getRowByMemoryId(long id) {
        for (T row : getRows()) {
            if (row.memoryId() == id) {
                return row;
            }
        }
        return null;
    }

    /**
     * Pending updates win over committed rows. Pending insertions are not searched, so a row that
     * has not been committed yet is found only by memory id.
     */
    protected T getRowByPrimaryKey(Object... key) {
        PrimaryKey wrapper = new PrimaryKey(key);
        if (mUpdates.containsKey(wrapper)) {
            return mUpdates.get(wrapper);
        }
        if (mRows.containsKey(wrapper) && !mRemoves.contains(wrapper)) {
            return mRows.get(wrapper);
        }
        return null;
    }

    protected List<T> getInsertions() {
        return mInsertions;
    }

    /**
     * With isLoading true the row is stored as committed without notifying listeners, and any
     * equal pending insertion is dropped. Otherwise a pending remove for the key is cancelled. If
     * a committed row has that key, the method records an update or, when the row equals the
     * committed one, discards the update. Rows without a committed match are queued as insertions.
     */
    protected void insertOrUpdate(T row, boolean isLoading) {
        PrimaryKey pk = new PrimaryKey(row.primaryKey());
        if (isLoading) {
            mRows.put(pk, row);
            mInsertions.remove(row);
            mChanged = true;
        } else {
            mRemoves.remove(pk);
            if (mRows.containsKey(pk)) {
                T rref = mRows.get(pk);
                if (rref.equals(row)) {
                    mUpdates.remove(pk);
                } else {
                    mUpdates.put(pk, row);
                }
            } else {
                mInsertions.add(row);
            }

            mChanged = true;

            if (!mBatched) {
                notifyListeners();
            }
        }
    }

    /**
     * Both rows must share memory id and primary key, or IllegalArgumentException is thrown. For a
     * committed row, an update equal to the stored row cancels itself. A repeat of the same
     * pending update returns false without notifying. For an uncommitted row, the old value must
     * be found in the insertions list, and it is replaced in place.
     */
    protected boolean update(T row, T newRow) {
        if (row.memoryId() != newRow.memoryId()) {
            throw new IllegalArgumentException("Incompatible rows' memory id: " + row.memoryId() + ", " + newRow.memoryId());
        }
        PrimaryKey pk = new PrimaryKey(row.primaryKey());
        PrimaryKey newPk = new PrimaryKey(newRow.primaryKey());
        if (!pk.equals(newPk)) {
            throw new IllegalArgumentException("Different rows' primary keys: " + pk + ", " + newPk);
        }
        if (mRows.containsKey(pk)) {
            T rref = mRows.get(pk);
            if (rref.equals(newRow)) {
                mUpdates.remove(pk);
            } else {
                T prev = mUpdates.get(pk);
                if (prev != null && prev.equals(newRow)) {
                    return false;
                }
                mUpdates.put(pk, newRow);
            }
        } else {
            int index = mInsertions.indexOf(row);
            if (index == -1) {
                return false;
            }
            mInsertions.set(index, newRow);
        }
        mChanged = true;
        if (!mBatched) {
            notifyListeners();
        }
        return true;
    }

    /**
     * An uncommitted row is simply dropped from the insertions. Otherwise the removal is keyed by
     * primary key, and it is ignored when no committed row has that key.
     */
    protected void remove(T row) {
        if (mInsertions.remove(row)) {
            mChanged = true;
            if (!mBatched) {
                notifyListeners();
            }
        } else {
            remove(row.primaryKey());
        }
    }

    private void remove(Object[] key) {
        PrimaryKey pk = new PrimaryKey(key);
        if (mRows.containsKey(pk)) {
            mRemoves.add(pk);
            // A pending update for a row being removed is discarded so it is not written.
            mUpdates.remove(pk);
            mChanged = true;

            if (!mBatched) {
                notifyListeners();
            }
        }
    }

    /**
     * Reports pending work, unlike mChanged, which only tracks whether the cached list must be
     * rebuilt.
     */
    public boolean changed() {
        return !mInsertions.isEmpty() || !mUpdates.isEmpty() || !mRemoves.isEmpty();
    }

    public void revert() {
        mUpdates.clear();
        mInsertions.clear();
        mRemoves.clear();
        mChanged = true;

        if (!mBatched) {
            notifyListeners();
        }
    }

    /**
     * Each pending update is paired with the row's own changes diff against the committed row.
     * Each pending remove becomes its committed row. After onCommit succeeds, updates and removes
     * are applied to the committed map, the returned rows are added under their new keys, and all
     * pending state is cleared. No listener is notified here.
     */
    public boolean commit(SqlConnection sqlConnection) throws SQLException {
        // convert mUpdates
        Map<T, Object[]> mappedUpdates = new LinkedHashMap<>();
        for (Map.Entry<PrimaryKey, T> entry : mUpdates.entrySet()) {
            Object[] diff = entry.getValue().changes(mRows.get(entry.getKey()));
            mappedUpdates.put(entry.getValue(), diff);
        }

        // convert mRemoves
        Collection<T> mappedRemoves = new LinkedHashSet<>();
        for (PrimaryKey key : mRemoves) {
            T row = mRows.get(key);
            if (row != null) {
                mappedRemoves.add(mRows.get(key));
            }
        }

        Collection<T> inserted = onCommit(sqlConnection, mappedUpdates, mappedRemoves, mInsertions);
        // A null result leaves every pending change in place, so the caller can retry or revert.
        if (inserted == null) {
            return false;
        }

        // merge
        mRows.putAll(mUpdates);

        for (PrimaryKey key : mRemoves) {
            mRows.remove(key);
        }

        // Inserted rows are keyed by the primary key the subclass returned, not by the pending
        // insertion, which had none in the database yet.
        for (T insertion : inserted) {
            PrimaryKey pk = new PrimaryKey(insertion.primaryKey());
            mRows.put(pk, insertion);
        }

        // clean
        mUpdates.clear();
        mRemoves.clear();
        mInsertions.clear();
        mChanged = true;

        return true;
    }

    protected abstract Collection<T> onCommit(SqlConnection sqlConnection,
                                              Map<T, Object[]> updates,
                                              Collection<T> removes,
                                              Collection<T> insertions) throws SQLException;

    //------------------------ Listeners ---------------------------------

    public void addOnDataChangeListener(OnDataChangeListener l) {
        mListeners.add(l);
    }

    public void removeOnDataChangeListener(OnDataChangeListener l) {
        mListeners.remove(l);
    }

    /**
     * Until executeBatchedUpdate, changes set mChanged but skip notification.
     */
    public void beginBatchedUpdate() {
        if (!mBatched) {
            mBatched = true;
        }
    }

    public void executeBatchedUpdate() {
        if (mBatched) {
            notifyListeners();
            mBatched = false;
        }
    }

    protected void notifyListeners() {
        for (OnDataChangeListener l : mListeners) {
            l.onDataChanged();
        }
    }

    public interface OnDataChangeListener {
        void onDataChanged();
    }

    /**
     * Wraps a key array so it can serve as a map key, with hash and equality taken from the array
     * elements instead of the array's identity.
     */
    private static class PrimaryKey {

        private final Object[] mObjects;

        PrimaryKey(Object[] objects) {
            mObjects = objects;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(mObjects);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj == null) {
                return false;
            }

            if (!(obj instanceof PrimaryKey)) {
                return false;
            }

            // Comparison runs over this key's length and uses the elements' equals, so [5] matches
            // another [5] wrapper even if the two arrays are different objects.
            for (int i = 0; i < mObjects.length; i++) {
                if (!mObjects[i].equals(((PrimaryKey) obj).mObjects[i])) {
                    return false;
                }
            }

            return true;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(super.toString()).append(": ");
            sb.append('[');
            for (Object o : mObjects) {
                sb.append(o).append(", ");
            }
            sb.append(']');
            return sb.toString();
        }
    }
}

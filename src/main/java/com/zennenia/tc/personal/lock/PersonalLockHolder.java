/*
 * Wraps another lock provider and keeps its locks in memory, indexed by employee id. Every write
 * goes to the downstream provider first and then updates the in-memory list. A change to that list
 * triggers a rebuild of the index. Lookups with fromCache true and getAll are served from memory,
 * and the cache stays empty until updateFromDb is called. All public methods synchronize on the
 * holder.
 */
package com.zennenia.tc.personal.lock;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.entities.PersonalLock;
import com.zennenia.tc.tools.ObservableCollection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections4.collection.IndexedCollection;

public final class PersonalLockHolder implements PersonalLockDataProvider {

    private final PersonalLockDataProvider downstreamProvider;

    private final Collection<PersonalLock> cacheStorage;

    private final IndexedCollection<Integer, PersonalLock> empIdIndex;

    public PersonalLockHolder(PersonalLockDataProvider downstreamProvider) {
        Objects.requireNonNull(downstreamProvider);
        this.downstreamProvider = downstreamProvider;
        // The list is changed directly rather than through empIdIndex, so the change callback
        // rebuilds the index to keep it in step with the list.
        cacheStorage = new ObservableCollection<>(new ArrayList<>(), this::reindex);
        empIdIndex = IndexedCollection.nonUniqueIndexedCollection(cacheStorage, PersonalLock::empId);
    }

    public synchronized void updateFromDb() {
        try {
            // If getAll throws after the list has been cleared, the cache is left empty and the
            // failure is rethrown unchecked.
            cacheStorage.clear();
            cacheStorage.addAll(downstreamProvider.getAll());
        } catch (SQLException ex) {
            Common.logException(ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public synchronized void create(Collection<PersonalLock> locks) throws SQLException {
        Objects.requireNonNull(locks);
        // Because the downstream write comes first, a failing write throws before the cache
        // changes.
        downstreamProvider.create(locks);
        cacheStorage.addAll(locks);
    }

    @Override
    public synchronized void create(SqlConnection connection, PersonalLock lock) throws SQLException {
        Objects.requireNonNull(lock);
        downstreamProvider.create(connection, lock);
        cacheStorage.add(lock);
    }

    @Override
    public synchronized List<PersonalLock> getByPerson(SqlConnection connection, PersonalDataItem personalDataItem, boolean fromCache) throws SQLException {
        Objects.requireNonNull(personalDataItem);
        if (fromCache) {
            // The index returns null for an employee id it has never seen; here that becomes an
            // empty list, and a match is copied into an unmodifiable list.
            return Optional.ofNullable(empIdIndex.values(personalDataItem.id))
                    .map(values -> values.stream().toList())
                    .orElse(Collections.emptyList());
        }
        // Passing false keeps the downstream provider from using any cache of its own.
        return downstreamProvider.getByPerson(connection, personalDataItem, false);
    }

    @Override
    public synchronized List<PersonalLock> getByPerson(PersonalDataItem personalDataItem, boolean fromCache) throws SQLException {
        Objects.requireNonNull(personalDataItem);
        if (fromCache) {
            return Optional.ofNullable(empIdIndex.values(personalDataItem.id))
                    .map(values -> values.stream().toList())
                    .orElse(Collections.emptyList());
        }
        return downstreamProvider.getByPerson(personalDataItem, false);
    }

    @Override
    public synchronized List<PersonalLock> getAll() {
        // Returns only the cached contents, which are empty before updateFromDb runs, and never
        // queries the downstream provider.
        return empIdIndex.stream().toList();
    }

    @Override
    public synchronized void delete(SqlConnection connection, PersonalLock lock) throws SQLException {
        Objects.requireNonNull(lock);
        downstreamProvider.delete(connection, lock);
        // Removal from the cache matches the lock through its equals method.
        cacheStorage.remove(lock);
    }

    private void reindex() {
        empIdIndex.reindex();
    }
}

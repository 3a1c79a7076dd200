/*
 * Defines storage operations for personal locks: creating one or many, looking up a person's locks
 * with or without a cache, listing all of them and deleting one. The overloads that take a
 * SqlConnection let callers run the work on a connection they control, as PersonalLockServiceImpl
 * does inside a Transaction.
 */
package com.zennenia.tc.personal.lock;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.entities.PersonalLock;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public interface PersonalLockDataProvider {
    void create(Collection<PersonalLock> locks) throws SQLException;

    void create(SqlConnection connection, PersonalLock lock) throws SQLException;

    List<PersonalLock> getByPerson(SqlConnection connection, PersonalDataItem personalDataItem, boolean fromCache) throws SQLException;

    List<PersonalLock> getByPerson(PersonalDataItem personalDataItem, boolean fromCache) throws SQLException;

    List<PersonalLock> getAll() throws SQLException;

    void delete(SqlConnection connection, PersonalLock lock) throws SQLException;
}

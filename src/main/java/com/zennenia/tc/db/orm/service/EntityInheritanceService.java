/*
 * Contract for keeping per-operator access bindings in step when entities are created under a
 * parent or deleted.
 */
package com.zennenia.tc.db.orm.service;

import com.zennenia.tc.db.SqlConnection;

import java.sql.SQLException;
import java.util.Collection;

public interface EntityInheritanceService<T> {
    void deleteBindings(SqlConnection connection, Collection<? extends T> objects) throws SQLException;
    void addBindings(SqlConnection connection, T object) throws SQLException;
}

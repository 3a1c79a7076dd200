/*
 * Declares the data access contract for bindings between users and entities of type T. It covers
 * lookups by one user, by a set of users and by entity ids, upserts, and deletes by entity, by
 * user, by several users, or by one user and some of their entities. The connection-free forms
 * exist only for getByUserId, getByEntityIds, both saves and deleteByEntityIds. Every other method
 * needs a caller-supplied SqlConnection.
 */
package com.zennenia.tc.db.orm.repository.userrights;

import com.zennenia.tc.db.SqlConnection;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Set;

import org.jspecify.annotations.NonNull;

public interface UserEntityBindingRepository<T> {
    Collection<T> getByUserId(int userId) throws SQLException;

    Collection<T> getByUserId(SqlConnection connection, int userId) throws SQLException;

    Collection<T> getByUserIds(SqlConnection connection, @NonNull Set<Integer> userIds) throws SQLException;

    Collection<T> getByEntityIds(Collection<Integer> entityIds) throws SQLException;

    Collection<T> getByEntityIds(SqlConnection connection, Collection<Integer> entityIds) throws SQLException;

    /**
     * The userId form supplies one user for every binding in the collection.
     */
    void save(int userId, Collection<? extends T> bindings) throws SQLException;

    void save(SqlConnection connection, int userId, Collection<? extends T> bindings) throws SQLException;

    /**
     * Without a userId, each binding carries its own user.
     */
    void save(Collection<? extends T> bindings) throws SQLException;

    void save(SqlConnection connection, Collection<? extends T> bindings) throws SQLException;

    void deleteByEntityIds(Collection<Integer> entityIds) throws SQLException;

    void deleteByEntityIds(SqlConnection connection, Collection<Integer> entityIds) throws SQLException;

    void deleteByUserId(SqlConnection connection, int userId) throws SQLException;

    void deleteAllByUserId(SqlConnection connection, Collection<Integer> userIds) throws SQLException;

    void deleteByUserIdAndEntityIds(SqlConnection connection, int userId, Collection<Integer> entityIds) throws SQLException;
}

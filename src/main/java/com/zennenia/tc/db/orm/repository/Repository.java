/*
 * Base for repositories: each subclass reports a type used by RepositoryProvider for lookup. Each
 * subclass runs database work through helpers that borrow a pooled connection, log the
 * SQLException and show an error dialog on failure, and return the connection to the pool.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.SQLException;

public abstract class Repository {

    public abstract Class<?> getType();

    protected <T> T executeQuery(ThrowingFunction<SqlConnection, T> func) {
        SqlConnection sqlConnection = SqlPool.alloc();
        try {
            return func.apply(sqlConnection);
        } catch (SQLException sqlException) {
            Common.logException(sqlException);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            // The caller receives null when the query fails, after the error has been logged and
            // shown.
            return null;
        } finally {
            // Runs after success and failure alike, so each allocated connection goes back to the
            // pool.
            SqlPool.release(sqlConnection);
        }
    }

    protected void executeUpdateQuery(UpdateQuery ud) {
        SqlConnection sqlConnection = SqlPool.alloc();
        try {
            ud.execute(sqlConnection);
        } catch (SQLException e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            SqlPool.release(sqlConnection);
        }
    }

    /**
     * Lets lambdas passed to executeQuery throw SQLException, which java.util.function.Function
     * does not permit.
     */
    interface ThrowingFunction<T, R> {
        R apply(T t) throws SQLException;
    }

    interface UpdateQuery {
        void execute(SqlConnection sqlConnection) throws SQLException;
    }

}

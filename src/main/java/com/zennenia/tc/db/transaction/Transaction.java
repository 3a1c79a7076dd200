/*
 * Collects SQL actions as deferred steps and runs them all on one pooled connection at commit,
 * inside a single transaction with auto-commit and auto-retry off. Any exception causes a rollback
 * and is rethrown, and the connection settings are restored before the connection is released.
 */
package com.zennenia.tc.db.transaction;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.functional.ThrowingConsumer;

import java.util.ArrayList;
import java.util.Collection;

@Deprecated
public class Transaction {
    private SqlConnection connection;
    /**
     * Runs in insertion order at commit; nothing touches the database before then.
     */
    private final Collection<ThrowingConsumer<SqlConnection, Exception>> consumers =  new ArrayList<>();

    private Transaction() {
    }

    public static Transaction startTransaction() {
        return new Transaction();
    }

    public Transaction update(String query, Object... params) {
        consumers.add(connection -> connection.update(query, params));
        return this;
    }

    public Transaction execute(ThrowingConsumer<SqlConnection, Exception> consumer) {
        consumers.add(consumer);
        return this;
    }

    public void commit() throws Exception {
        try {
            // start
            connection = SqlPool.alloc();
            connection.setAutoRetry(false);
            connection.setAutoCommit(false);

            // consume all actions configured by update() and execute()
            for (var consumer : consumers) {
                consumer.accept(connection);
            }

            // commit
            connection.commit();
        }
        catch (Exception e) {
            // Undoes every step that already ran before the error propagates to the caller.
            connection.rollback();
            throw e;
        }
        finally {
            connection.setAutoRetry(true);
            connection.setAutoCommit(true);
            SqlPool.release(connection);
        }
    }
}

/*
 * Wraps one pooled SQL connection as an explicit transaction that ends in a commit or a rollback,
 * after which the connection goes back to the pool. Transaction mode (auto-retry and auto-commit
 * off) is switched on only when the DBMS is Postgres; otherwise commit and rollback just release
 * the connection. Callers run work through execute, compute or update, queue audit records with
 * audit, then call commit. close, as in try-with-resources, rolls back anything not committed.
 * Audit records are written through the same connection, so in transaction mode they are part of
 * the same commit.
 */
package com.zennenia.tc.db.transaction;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.audit.AuditService;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.functional.ThrowingConsumer;
import com.zennenia.tc.functional.ThrowingFunction;

import java.sql.SQLException;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jspecify.annotations.NullMarked;

@NullMarked
public class SyncTransaction implements AutoCloseable {
    /**
     * Once this many records are queued, audit writes them out before commit; for example, the
     * 1000th call triggers a flush.
     */
    private static final int AUDIT_BUFFER_SIZE = 1_000;

    private final SqlConnection connection;
    /**
     * Set by closeImpl. close checks it so a committed transaction is not rolled back, and in
     * transaction mode checkNotClosed uses it to reject further calls.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final boolean        enable;
    private final Queue<AuditLog> auditBuffer;
    /**
     * Read once per instance from the SqlDebug setting; when true, each step is printed and logged
     * through debugLog.
     */
    private final boolean debug = Configuration.get().getValueBoolean("SqlDebug");

    public SyncTransaction() throws SQLException {
        this.enable      = SqlConnectionFactory.getDbmsType().isPostgres();
        this.auditBuffer = new ConcurrentLinkedQueue<>();
        this.connection  = Objects.requireNonNull(SqlPool.alloc());
        if (enable) {
            try {
                connection.setAutoRetry(false);
                connection.setAutoCommit(false);
                if (debug) debugLog("%s OPEN".formatted(this));
            }
            catch (SQLException | RuntimeException e) {
                // If switching modes fails, rollback restores the connection settings and returns
                // the connection to the pool before the error is rethrown, so a failed constructor
                // does not keep a pooled connection.
                rollback();
                throw e;
            }
        }
    }

    public void execute(ThrowingConsumer<SqlConnection, SQLException> consumer) throws SQLException {
        checkNotClosed();
        consumer.accept(connection);
    }
    
    public <R> R compute(ThrowingFunction<SqlConnection, R, SQLException> function) throws SQLException {
        checkNotClosed();
        return function.apply(connection);
    }

    public void update(String query, Object... params) throws SQLException {
        execute(connection -> connection.update(query, params));
    }

    /**
     * Only queues the record. It reaches the database at the next size-triggered flush or at
     * commit.
     */
    public void audit(AuditLog auditLog) throws SQLException {
        checkNotClosed();
        auditBuffer.add(auditLog);
        if (auditBuffer.size() >= AUDIT_BUFFER_SIZE) {
            flushAuditBuffer();
        }
    }

    /**
     * Hands the whole queue to AuditService.log on this transaction's connection and skips an
     * empty queue. The size is captured first only for the debug messages.
     */
    private void flushAuditBuffer() throws SQLException {
        checkNotClosed();
        if (auditBuffer.isEmpty()) return;

        var size = auditBuffer.size();

        if (debug) debugLog("Flushing audit buffer. Size: %d".formatted(size));

        AuditService.log(connection, auditBuffer);

        if (debug) debugLog("Successful audit buffer flush. Size: %d".formatted(size));
    }

    public void commit() throws SQLException {
        // Audits are flushed before the commit so they belong to the same transaction. If flushing
        // throws, the commit and closeImpl are skipped and a later close rolls back.
        flushAuditBuffer();
        checkNotClosed();
        try {
            if (enable) {
                connection.commit();
                if (debug) debugLog("%s COMMIT".formatted(this));
            }
        }
        finally {
            // Runs even if commit throws, so the connection is restored and released in both
            // cases.
            closeImpl();
        }
    }

    private void rollback() throws SQLException {
        checkNotClosed();
        try {
            if (enable) {
                connection.rollback();
                if (debug) debugLog("%s ROLLBACK".formatted(this));
            }
        }
        finally {
            closeImpl();
        }
    }

    @Override
    public void close() throws SQLException {
        // Does nothing once commit or rollback has already run closeImpl; otherwise uncommitted
        // work is discarded.
        if (!closed.get()) {
            rollback();
        }
    }

    /**
     * Restores auto-retry and auto-commit before the connection returns to the pool. It still
     * releases the connection and marks this instance closed if restoring fails.
     */
    private void closeImpl() throws SQLException {
        try {
            if (enable) {
                connection.setAutoRetry(true);
                connection.setAutoCommit(true);
            }
        }
        finally {
            SqlPool.release(connection);
            closed.set(true);

            if (enable && debug) debugLog("%s CLOSE".formatted(this));
        }
    }

    /**
     * Enforced only in transaction mode; when the DBMS is not Postgres, a closed instance is not
     * rejected.
     */
    private void checkNotClosed() {
        if (enable) {
            if (closed.get()) throw new IllegalStateException("Transaction is already closed");
        }
    }

    private static void debugLog(String s) {
        var sqlLog = "SQL. " + s;
        System.out.println(sqlLog);
        Common.log(sqlLog);
    }
}

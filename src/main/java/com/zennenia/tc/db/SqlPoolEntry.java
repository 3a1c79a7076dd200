/*
 * Tracks one pooled connection for SqlPool: whether it is allocated, and the nanoTime of its last
 * allocation, release and validation. An entry starts out allocated, matching alloc opening a
 * connection for an immediate caller. allocate and release are synchronized on the entry and
 * report whether they changed the flag, so a repeated claim or release has no effect. With
 * DebugSqlPool on, allocate records a stack trace that dump prints.
 */
package com.zennenia.tc.db;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;

import java.sql.SQLException;
import java.util.Optional;

class SqlPoolEntry {
    private final SqlConnection connection;

    private volatile long lastAllocTime = 0;
    private volatile long lastReleaseTime = 0;
    /**
     * Not volatile; it is written by validateConnection and read by SqlPool's sweep, both under
     * the pool lock.
     */
    private long lastValidationTime;

    private volatile boolean allocated;

    /**
     * Set only when DebugSqlPool is on at allocate time, so an entry created by the constructor
     * and never reused has none.
     */
    private StackTraceElement[] stackTrace;

    SqlPoolEntry(SqlConnection xConnection) {
        connection = xConnection;
        allocated = true;
        lastAllocTime = System.nanoTime();
        // Starting the validation clock at creation puts the first check 30 s after the connection
        // opens.
        lastValidationTime = lastAllocTime;
    }

    static SqlPoolEntry createAllocated(SqlConnection sqlConnection) {
        return new SqlPoolEntry(sqlConnection);
    }

    public boolean isAllocated() {
        return allocated;
    }

    /**
     * Returns empty when the entry is already taken, which lets SqlPool's stream move past busy
     * entries.
     */
    synchronized Optional<SqlConnection> allocate() {
        if (allocated)
            return Optional.empty();

        allocated = true;
        lastAllocTime = System.nanoTime();
        if (Configuration.get().getValueBoolean("DebugSqlPool"))
            stackTrace = Thread.currentThread().getStackTrace();
        return Optional.of(connection);
    }

    /**
     * An SQLException counts as invalid; the finally block stamps the validation time on every
     * outcome, so the next check waits a full period.
     */
    public boolean validateConnection(int timeout) {
        try {
            return connection.validateConnection(timeout);
        } catch (SQLException ex) {
            Common.logException(ex);
            return false;
        } finally {
            lastValidationTime  = System.nanoTime();
        }
    }

    /**
     * Returns false when the entry is already free, which SqlPool logs as a release of an
     * unallocated connection.
     */
    public synchronized boolean release() {
        if (!allocated)
            return false;

        allocated = false;
        lastReleaseTime = System.nanoTime();
        return true;
    }

    public long getLastAllocTime() {
        return lastAllocTime;
    }

    public long getLastReleaseTime() {
        return lastReleaseTime;
    }

    public long getLastValidationTime() {
        return lastValidationTime;
    }

    public void dump() {
        Common.log("    entry " + this);
        Common.log("        status:                         " + (allocated ? "allocated" : "released"));
        Common.log("        lastAllocTime:               " + lastAllocTime);
        Common.log("        lastReleaseTime:             " + lastReleaseTime);
        Common.log("        lastValidationTime:          " + lastValidationTime);
        Common.log("        connection:                  " + connection);
        if (Configuration.get().getValueBoolean("DebugSqlPool") && stackTrace != null) {
            Common.log("        stack trace of last allocation: ");
            for (int i = 0; i < stackTrace.length; i++) {
                Common.log("                " + stackTrace[i].getClassName() + "." + stackTrace[i].getMethodName() + "()");
            }
        }
    }
}

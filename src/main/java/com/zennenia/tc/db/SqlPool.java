/*
 * Keeps one process-wide pool of SqlConnections, each tracked by a SqlPoolEntry holding its
 * allocated flag and timestamps. alloc claims the first free entry or opens a new connection
 * through SqlConnectionFactory; release marks the entry free again. A background thread, started
 * when the class loads, sweeps the pool about once a second to force-release long-busy entries,
 * close long-idle ones and drop connections that fail validation. Every method touching dataMap is
 * synchronized on the single instance, so the sweep, alloc and release never run at the same time.
 */
package com.zennenia.tc.db;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

public class SqlPool {
    /**
     * With this many entries and none free, alloc reports a fatal pool overflow instead of opening
     * another connection.
     */
    private final static int MAX_POOL_SIZE = 32;
    private final static long MAX_CONNECTION_BUSY_TIME = TimeUnit.MINUTES.toNanos(10);
    /**
     * These timeouts are nanoTime spans compared against each entry's timestamps by
     * processTimeouts.
     */
    private final static long MAX_NOT_USED_CONNECTION_LIFE_TIME = TimeUnit.MINUTES.toNanos(20);
    /** Time interval in ns to validate database connections */
    private final static long CONNECTION_VALIDATION_PERIOD_NS = TimeUnit.SECONDS.toNanos(30);
    private final static int CONNECTION_VALIDATION_TIMEOUT_SEC = 5;

    private class TimeoutThread implements Runnable {
        @Override
        public void run() {
            // Loops for the life of the process; the one-second sleep is outside the synchronized
            // sweep, so alloc and release can take the lock between passes.
            while (true) {
                processTimeouts();
                Common.sleep(1000);
            }
        }
    }

    private SqlPool() {
    }

    private void init() {
        Thread th = new Thread(new TimeoutThread());
        th.setName("#SqlPool$TimeoutThread");
        th.start();
    }

    /**
     * Identity keys mean release finds an entry only for the exact object alloc returned, whatever
     * SqlConnection.equals does.
     */
    private final Map<SqlConnection, SqlPoolEntry> dataMap = new IdentityHashMap<SqlConnection, SqlPoolEntry>();
    private final static SqlPool instance = new SqlPool();

    static {
        // Runs after instance is assigned because that field is declared first, so the sweep
        // thread starts when the class is first loaded.
        instance.init();
    }

    private synchronized SqlConnection allocImpl() {
        // allocate() marks an entry as taken as the stream reaches it, and findFirst stops at the
        // first entry that hands back a connection.
        Optional<SqlConnection> connection = dataMap.values().stream()
                .flatMap(poolEntry -> poolEntry.allocate()
                        .map(Stream::of)
                        .orElseGet(Stream::empty))
                .findFirst();

        if (connection.isPresent() == false && dataMap.size() >= MAX_POOL_SIZE) {
            if (Configuration.get().getValueBoolean("DebugSqlPool")) {
                dumpImpl();
            }

            Common.fatalErrorNoOwner(Common.getStr("SqlPool.Assert.poolOverflow"));

            return null;
        }

        // A new connection enters the map already allocated; a creation failure is logged and
        // becomes null, which the check below turns into a fatal error.
        SqlConnection finalConnection = connection.orElseGet(() -> {
            try {
                SqlConnection conn = SqlConnectionFactory.createSqlConnection();
                SqlPoolEntry xEntry = SqlPoolEntry.createAllocated(conn);
                dataMap.put(conn, xEntry);
                return conn;
            } catch (Exception xE) {
                Common.logException(xE);
                return null;
            }
        });

        if (finalConnection == null) {
            Common.fatalErrorNoOwner(Common.getStr("SqlPool.Assert.poolConnectFailed"));
            return null;
        } else {
            return finalConnection;
        }
    }

    private synchronized void releaseImpl(SqlConnection sqlConnection) {
        if (sqlConnection == null) {
            return;
        }

        // Connections not in the map, such as ones the sweep already closed, are ignored;
        // releasing an entry that is already free only logs.
        SqlPoolEntry sqlPoolEntry = dataMap.get(sqlConnection);
        if (sqlPoolEntry != null) {
            if (sqlPoolEntry.release() == false) {
                Common.log("Releasing connection that is not allocated");
            }
        }
    }

    public static SqlConnection alloc() {
        return instance.allocImpl();
    }

    public static void release(SqlConnection xConnection) {
        instance.releaseImpl(xConnection);
    }

    public static void dump() {
        instance.dumpImpl();
    }

    /** lookup pool entries, validate, close too old connections and release busy connections */
    private synchronized void processTimeouts() {
        // An explicit iterator lets the sweep remove entries while walking the map.
        Iterator<Map.Entry<SqlConnection, SqlPoolEntry>> iterator = dataMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<SqlConnection, SqlPoolEntry> entry = iterator.next();
            SqlPoolEntry poolEntry = entry.getValue();
            if (poolEntry.isAllocated()) {
                // Example: allocated at time t, the entry is forced free on the first pass after t
                // + 10 min, and it still goes on to the validation check below.
                if ((poolEntry.getLastAllocTime() + MAX_CONNECTION_BUSY_TIME) < System.nanoTime()) {
                    Common.log("Releasing connection since it is busy more than allowed MAX_CONNECTION_BUSY_TIME ms: " + entry.getKey());
                    poolEntry.release();
                }
            } else {
                // A free entry released at t is closed and removed after t + 20 min; continue
                // skips validating an entry that is already gone.
                if ((poolEntry.getLastReleaseTime() + MAX_NOT_USED_CONNECTION_LIFE_TIME) < System.nanoTime()) {
                    entry.getKey().close();
                    iterator.remove();
                    continue;
                }
            }
            // Free and allocated entries alike are validated every 30 s; a failed check closes and
            // drops the connection even if a caller still holds it, and that caller's later
            // release is ignored.
            if ((poolEntry.getLastValidationTime() + CONNECTION_VALIDATION_PERIOD_NS) < System.nanoTime()) {
                if (!poolEntry.validateConnection(CONNECTION_VALIDATION_TIMEOUT_SEC)) {
                    Common.log("The SQLConnection is not valid. Going to close it: " + entry.getKey());
                    entry.getKey().close();
                    iterator.remove();
                }
            }
        }
    }

    private synchronized void dumpImpl() {
        Common.log("SQL pool dump:");

        for (SqlPoolEntry entry : dataMap.values()) {
            entry.dump();
        }
    }
}

package com.zennenia.tc.tools;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.login.ClientLogin;

import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A single pass allowed from an event whose direction is unknown (the events table's pop-up
 * menu passes the event's direction) is written to the operators' log with its own text. Needs
 * MariaDB with the program's schema and the stand-in server (scripts/ci-services.sh).
 */
class AllowSinglePassTest {

    /**
     * Log rows are found and deleted by this APID alone, so any other USERLOG row with it is
     * removed as well.
     */
    private static final int AP = 64140;

    @Test
    void aSinglePassOfUnknownDirectionIsLogged() throws Exception {
        ClientLogin.asSeededOperator();
        // Direction2.X is the unknown direction.
        AllowSinglePass.execute(null, AP, 0, LogEventDispatcher.Direction2.X);
        SqlConnection c = SqlPool.alloc();
        try {
            ResultSet rs = c.query("SELECT TEXT FROM USERLOG WHERE APID=?", AP);
            assertTrue(rs.next());
            // a missing string is logged as "??? (id)"
            assertFalse(rs.getString("TEXT").startsWith("???"), rs.getString("TEXT"));
        } finally {
            // The delete is in finally, so the log row goes even when an assertion fails.
            c.update("DELETE FROM USERLOG WHERE APID=?", AP);
            SqlPool.release(c);
        }
    }
}

package com.zennenia.tc.sm;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.DbUsersCfg;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

/**
 * The client's "sm &lt;id&gt;" mode: a state machine read from SM, SMSTATES and SMTRANS and serialised
 * to the controller's byte layout. Needs MariaDB with the program's schema and
 * /etc/sphinx/dbusers.cfg (scripts/ci-services.sh); the machine it adds is removed afterwards.
 */
class SmTest
{
    /**
     * Stays 0 if the insert fails, and the cleanup then deletes by id 0.
     */
    private int smId;

    @BeforeAll
    static void connect()
    {
        AppTypeHolder.setAppType(AppTypeHolder.AppType.CLIENT);
        Configuration.get();
        DbUsersCfg cfg = new DbUsersCfg();
        cfg.loadFromCfg();
        SqlConnectionFactory.init(cfg);
    }

    @AfterEach
    void removeMachine() throws Exception
    {
        SqlConnection c = SqlPool.alloc();
        try {
            // Transitions and states are deleted before the machine row that they reference by
            // SMID.
            c.update("DELETE FROM SMTRANS WHERE SMID=?", smId);
            c.update("DELETE FROM SMSTATES WHERE SMID=?", smId);
            c.update("DELETE FROM SM WHERE ID=?", smId);
        } finally {
            SqlPool.release(c);
        }
    }

    @Test
    void initialStateComesFirstAndEachStateCarriesItsOutputTimerAndPortTransitions() throws Exception
    {
        SqlConnection c = SqlPool.alloc();
        try {
            // stored with the open state first: the initial state (idle) still gets index 0
            c.update("INSERT INTO SM (NAME, DESCRIPTION, INITIAL_STATE, UNIV) VALUES (?, ?, 10, 0)", "Turnstile", "");
            smId = c.queryLastAutoId("SM");
            // State 20 (open) is inserted before state 10 (idle). Open has flags 1 and output port
            // -1 (no output). Idle sets output port 1 to 1.
            c.update("INSERT INTO SMSTATES (SMID, STATEID, NAME, FLAGS, OUTPUT_PORT, OUTPUT_VALUE) VALUES (?, 20, ?, 1, -1, 0), (?, 10, ?, 0, 1, 1)",
                    smId, "open", smId, "idle");
            // PORT: idle to open when port 2 reads 1. TIME: open back to idle after 1000 ms. A -1
            // marks a field that the transition type does not use.
            c.update("INSERT INTO SMTRANS (SMID, NAME, TYPE, SOURCE_STATE, TARGET_STATE, TRTIME, TIMEPARAM, PORT, PORTVALUE) VALUES "
                    + "(?, ?, 'PORT', 10, 20, -1, -1, 2, 1), (?, ?, 'TIME', 20, 10, 1000, -1, -1, 0)", smId, "press", smId, "timeout");
        } finally {
            SqlPool.release(c);
        }

        Sm sm = new Sm();
        sm.updateFromDb(smId);

        // The header is 5 bytes: the count, then two 2-byte offsets. Idle's record is 6 bytes plus
        // 2 for its transition, so open starts at 5 + 8 = 13. 1000 ms halved is 500 = 0x01F4.
        assertArrayEquals(new byte[] {
                2, 0, 5, 0, 13,                                    // two states, record offsets 5 and 13
                0, (byte) 0x81, (byte) 0xFF, (byte) 0xFF, 0, 1,    // idle: output 1 on, no timer, one port transition
                (byte) 0x82, 1,                                    //   port 2 high -> state index 1
                1, 0x7F, 0x01, (byte) 0xF4, 0, 0                   // open: flags 1, no output, 1000 ms (stored halved) -> index 0
        }, sm.serialize());
    }
}

package com.zennenia.tc.login;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.users.ActiveUser;
import com.zennenia.tc.users.UsersList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The client's automatic login (Login.executeAuto, as "autologin" runs it) against the stand-in
 * server and the database. Needs MariaDB with the program's schema and the stand-in server
 * running on this machine: scripts/ci-services.sh starts both. The seeded operator is
 * Administrator / admin (src/main/resources/resources/sql/mysql-init.sql).
 * The server connection is a singleton, so the refused login runs before the successful one.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginTest {

    @BeforeAll
    static void startLikeMain() {
        // The app type must be set before Configuration.get(), as in ClientLogin.
        AppTypeHolder.setAppType(AppTypeHolder.AppType.CLIENT);
        Configuration.get();
    }

    @Test
    @Order(1)
    void wrongPasswordIsRefusedAndLeavesNoSession() {
        // Must run first: after a successful login the singleton connection stays connected, and
        // the isConnected check would fail.
        assertFalse(Login.executeAuto("Administrator", "not-the-password"));
        assertFalse(Server.get().isConnected());
        // -1 means that no user is active.
        assertEquals(-1, ActiveUser.getId());
    }

    @Test
    @Order(2)
    void seededOperatorLogsInAndBecomesTheActiveUser() {
        assertTrue(Login.executeAuto("Administrator", "admin"));
        assertTrue(Server.get().isConnected());
        // The expected id is looked up rather than written in, so the test does not depend on the
        // seeded row's id.
        assertEquals(UsersList.getUserId("Administrator"), ActiveUser.getId());
        assertEquals("Administrator", ActiveUser.getUser().getLogin());
        // the database settings came from the server's info: this machine's MariaDB
        assertEquals("127.0.0.1", Server.get().getServerInfo().getDbUsersCfg().getValue("mysql.host"));
    }
}

package com.zennenia.tc.db;

import com.zennenia.tc.login.ClientLogin;

import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The static query helper hands its pooled connection back before the caller reads the result, so
 * the next caller gets that connection: the first caller's result set stays readable. Needs
 * MariaDB and the stand-in server (scripts/ci-services.sh).
 */
class SqlConnectionStaticQueryTest {

    @BeforeAll
    static void login() {
        ClientLogin.asSeededOperator();
    }

    @Test
    void aResultSetStaysReadableWhileTheNextCallerQueries() throws Exception {
        try (ResultSet first = SqlConnection.staticQuery("SELECT 1 AS R");
             ResultSet second = SqlConnection.staticQuery("SELECT 2 AS R")) {
            assertTrue(first.next());
            assertEquals(1, first.getInt("R"));
            assertTrue(second.next());
            assertEquals(2, second.getInt("R"));
        }
    }

    @Test
    void aParameterisedResultSetStaysReadableWhileTheNextCallerQueries() throws Exception {
        try (ResultSet first = SqlConnection.staticQuery("SELECT ? AS R", 1);
             ResultSet second = SqlConnection.staticQuery("SELECT ? AS R", 2)) {
            assertTrue(first.next());
            assertEquals(1, first.getInt("R"));
            assertTrue(second.next());
            assertEquals(2, second.getInt("R"));
        }
    }
}

package com.zennenia.tc.login;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.Configuration;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Logs the seeded operator in as the client's start does ("autologin Administrator admin"), for
 * the tests that read and write through the logged-in client. Needs MariaDB and the stand-in
 * server (scripts/ci-services.sh).
 */
public final class ClientLogin {

    private ClientLogin() {
    }

    public static void asSeededOperator() {
        AppTypeHolder.setAppType(AppTypeHolder.AppType.CLIENT);
        Configuration.get();
        assertTrue(Login.executeAuto("Administrator", "admin"));
    }
}

package com.zennenia.tc.Integration.Biosmart.personal.enroller;

import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.server.PendingRequests;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Fingerprint and palm vein enrolment on a networked device that the server reaches (request 187).
 * Needs MariaDB and the stand-in server (scripts/ci-services.sh).
 */
class BiosmartEthernetEnrollerTest {

    @BeforeAll
    static void login() {
        ClientLogin.asSeededOperator();
    }

    /** Runs the enroller; the device-not-found reply comes back before its sendRequest returns. */
    private static void assertEndsOnAQuickNotFoundReply(Runnable enroller) throws Exception {
        Thread enrolment = new Thread(enroller);
        // 3: the device is not found
        PendingRequests.replyBeforeSendReturns(enrolment::start, enroller.getClass(),
                l -> l.getClass().getEnclosingClass() == enroller.getClass(), new byte[]{3});
        enrolment.join(3000);
        try {
            assertFalse(enrolment.isAlive(), "the enrolment still waits for a template");
        } finally {
            enrolment.interrupt();
        }
    }

    @Test
    void fingerprintEnrolmentEndsOnAQuickNotFoundReply() throws Exception {
        assertEndsOnAQuickNotFoundReply(new BiosmartFPEthernetEnroller("192.0.2.10", 5001));
    }

    @Test
    void palmVeinEnrolmentEndsOnAQuickNotFoundReply() throws Exception {
        assertEndsOnAQuickNotFoundReply(new BiosmartPVEthernetEnroller("192.0.2.10", 5001));
    }
}

package com.zennenia.tc.Integration.Suprema.personal.enroller;

import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.server.PendingRequests;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Fingerprint enrolment on a terminal that the server reaches (request 423). Needs MariaDB and the
 * stand-in server (scripts/ci-services.sh).
 */
class SupremaFPEthernetEnrollerTest {

    @BeforeAll
    static void login() {
        ClientLogin.asSeededOperator();
    }

    @Test
    void aDeviceBusyReplyThatComesBackAtOnceEndsTheEnrolment() throws Exception {
        Thread enrolment = new Thread(new SupremaFPEthernetEnroller(1, "IN"));
        // 2: the device is busy
        PendingRequests.replyBeforeSendReturns(enrolment::start, SupremaFPEthernetEnroller.class,
                SupremaServerReplyListener.class::isInstance, new byte[]{2});
        enrolment.join(3000);
        try {
            assertFalse(enrolment.isAlive(), "the enrolment still waits for a template");
        } finally {
            enrolment.interrupt();
        }
    }
}

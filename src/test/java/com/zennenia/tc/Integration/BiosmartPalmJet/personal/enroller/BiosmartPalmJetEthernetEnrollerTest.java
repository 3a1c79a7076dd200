/*
 * Checks that a palm enrolment thread ends soon after the terminal's busy reply arrives before the
 * enroller's send call returns. The enroller runs on its own thread, started through
 * PendingRequests; the test then gives it three seconds and interrupts it in any case. ClientLogin
 * runs once, before the test.
 */
package com.zennenia.tc.Integration.BiosmartPalmJet.personal.enroller;

import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.server.PendingRequests;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Palm enrolment on a terminal that the server reaches (request 423). Needs MariaDB and the
 * stand-in server (scripts/ci-services.sh).
 */
class BiosmartPalmJetEthernetEnrollerTest {

    @BeforeAll
    static void login() {
        ClientLogin.asSeededOperator();
    }

    @Test
    void aTerminalBusyReplyThatComesBackAtOnceEndsTheEnrolment() throws Exception {
        Thread enrolment = new Thread(new BiosmartPalmJetEthernetEnroller(1, "IN"));
        // 2: the terminal is busy
        PendingRequests.replyBeforeSendReturns(enrolment::start, BiosmartPalmJetEthernetEnroller.class,
                PalmJetServerReplyListener.class::isInstance, new byte[]{2});
        // The timed join returns whether or not the thread ended, so the isAlive check below is
        // what decides the test.
        enrolment.join(3000);
        try {
            assertFalse(enrolment.isAlive(), "the enrolment still waits for a template");
        } finally {
            // Interrupting in finally stops a thread still waiting for a template from running on
            // into later tests.
            enrolment.interrupt();
        }
    }
}

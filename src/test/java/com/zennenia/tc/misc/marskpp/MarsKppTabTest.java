package com.zennenia.tc.misc.marskpp;

import com.zennenia.tc.Common;
import com.zennenia.tc.login.ClientLogin;

import java.awt.Component;
import java.awt.Container;
import java.util.Date;

import javax.swing.JList;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * The checkpoint tab lists the cards presented at its gate: a card refused at the access point
 * (here an unknown key entering) arrives as a device event and is shown, through the tab's stored
 * event filter MARS_KPP. Logs in as the client does: needs MariaDB and the stand-in server
 * (scripts/ci-services.sh).
 */
class MarsKppTabTest {

    /**
     * Depth-first search for the first JList among nested containers, in component order. Returns
     * null when the tree holds none, which the test then reports.
     */
    private static JList<?> list(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JList<?> l)
                return l;
            if (child instanceof Container inner && list(inner) != null)
                return list(inner);
        }
        return null;
    }

    @Test
    void aRefusedCardAtTheGateIsListed() throws Exception {
        ClientLogin.asSeededOperator();
        MarsKppTab tab = new MarsKppTab();
        JList<?> cards = list(tab);
        assertNotNull(cards);
        // The list must start empty so that the one event fed below accounts for exactly one
        // listed card.
        assertEquals(0, cards.getModel().getSize());

        // as DevEventManager hands over a device event: a pass refused to an unknown key, direction in
        tab.onLog(new Date(), 64120, 0, Common.hexStringToBytes("FE07189C0201000018BE0000000000A1B2C4"), null);

        assertEquals(1, cards.getModel().getSize());
    }
}

package com.zennenia.tc.misc.marskpp;

import com.zennenia.tc.Common;
import com.zennenia.tc.login.ClientLogin;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.jupiter.api.BeforeAll;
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

    private static JList<?> list(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JList<?> l)
                return l;
            if (child instanceof Container inner && list(inner) != null)
                return list(inner);
        }
        return null;
    }

    @BeforeAll
    static void loginLikeTheClient() {
        ClientLogin.asSeededOperator();
    }

    @Test
    void aRefusedCardAtTheGateIsListed() throws Exception {
        MarsKppTab tab = new MarsKppTab();
        JList<?> cards = list(tab);
        assertNotNull(cards);
        assertEquals(0, cards.getModel().getSize());

        // as DevEventManager hands over a device event: a pass refused to an unknown key, direction in
        tab.onLog(new Date(), 64120, 0, Common.hexStringToBytes("FE07189C0201000018BE0000000000A1B2C4"), null);

        assertEquals(1, cards.getModel().getSize());
    }

    @Test
    void aCardWaitRunsOutOnTheEventThread() throws Exception {
        MarsKppTab tab = new MarsKppTab();
        JList<?> cards = list(tab);
        // the wait for the car to pass (MarsKppTabFirstTimer) set to one second
        Field wait = MarsKppTab.class.getDeclaredField("timeFirstTimer");
        wait.setAccessible(true);
        wait.setInt(tab, 1);
        tab.onLog(new Date(), 64120, 0, Common.hexStringToBytes("FE07189C0201000018BE0000000000A1B2C4"), null);
        assertEquals(1, cards.getModel().getSize());

        List<Boolean> onEventThread = new CopyOnWriteArrayList<>();
        cards.getModel().addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {
                onEventThread.add(SwingUtilities.isEventDispatchThread());
            }

            public void intervalRemoved(ListDataEvent e) {
                onEventThread.add(SwingUtilities.isEventDispatchThread());
            }

            public void contentsChanged(ListDataEvent e) {
                onEventThread.add(SwingUtilities.isEventDispatchThread());
            }
        });
        for (int i = 0; i < 100 && onEventThread.isEmpty(); i++)
            Thread.sleep(50);

        // the timed-out car is cleared from the list by the event thread, where Swing reads it
        assertEquals(List.of(true), onEventThread);
        assertEquals(0, cards.getModel().getSize());
    }
}

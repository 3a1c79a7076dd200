package com.zennenia.tc.event;

import com.zennenia.tc.event.action.CondAction;
import com.zennenia.tc.event.action.CondActionAPsState;
import com.zennenia.tc.event.action.CondActionEditor;
import com.zennenia.tc.event.action.CondActionFactory;
import com.zennenia.tc.event.action.CondActionGsmSms;
import com.zennenia.tc.event.action.CondActionType;
import com.zennenia.tc.event.cond.CondCE;
import com.zennenia.tc.event.cond.CondCEEditor;
import com.zennenia.tc.event.cond.CondOnSchedule;
import com.zennenia.tc.event.condhelpers.MngStateChangeSetEditor;
import com.zennenia.tc.hw.MngState;
import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.modern.di.Dependencies;
import com.zennenia.tc.tools.EmpNotifications;
import com.zennenia.tc.tools.editor.FloatTextField;
import com.zennenia.tc.tools.editor.IncompleteEntityException;

import org.junit.jupiter.api.Test;
import org.koin.core.context.GlobalContext;

import java.awt.Component;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The event tab's editing of conditions and actions: an action handed to its editor the way the
 * tab does (as a plain CondAction) is edited as a copy, and a condition's bit set keeps the bits its
 * editor does not show. Headless Swing; the common-event condition editor needs the seeded
 * operator logged in, so that case needs MariaDB and the stand-in server (scripts/ci-services.sh).
 */
class EventEditorsTest
{
    @Test
    void actionEditorEditsACopyOfTheActionItIsGiven() throws Exception
    {
        CondActionAPsState action = new CondActionAPsState();
        action.setId(7);
        action.setAPsState(MngState.LOCKED);

        CondActionEditor<?> editor = CondActionFactory.createCondActionEditor(CondActionType.SET_APMODE);
        // Passed as a plain CondAction, as the tab passes it; the editor still makes its own copy.
        editor.setData((CondAction) action);
        CondActionAPsState edited = (CondActionAPsState) editor.getData();

        assertNotSame(action, edited);
        assertEquals(7, edited.getId());
        assertEquals(MngState.LOCKED, edited.getAPsState());
        // A change to the original after getData must not reach the copy.
        action.setAPsState(MngState.UNLOCKED);
        assertEquals(MngState.LOCKED, edited.getAPsState());
    }

    @Test
    void messageActionEditorKeepsTheStoredPushChannel() throws Exception
    {
        CondActionGsmSms action = new CondActionGsmSms();
        action.setNotificationType(EmpNotifications.Type.PUSH);
        action.setTarget("+79001234567");
        // the editor's chat-id fields take the REST client, as after Main's start
        if (GlobalContext.INSTANCE.getOrNull() == null) Dependencies.initialize();

        // The guard above keeps dependency setup to one run when several tests reach it.
        CondActionEditor<?> editor = CondActionFactory.createCondActionEditor(CondActionType.GSM_SMS);
        editor.setData((CondAction) action);

        // The push type survives a round trip through the editor.
        assertEquals(EmpNotifications.Type.PUSH, ((CondActionGsmSms) editor.getData()).getNotificationType());
    }

    @Test
    void stateChangeSetKeepsTheBitsItDoesNotShowAndTellsItsListeners()
    {
        MngStateChangeSetEditor editor = new MngStateChangeSetEditor();
        int[] notified = {0};
        editor.addListener(() -> notified[0]++);
        // 0x18 | 1 is 25. The 0x18 bits lie outside the three boxes the editor shows.
        editor.setValue(0x18 | 1);

        // components: label, normal, locked, unlocked
        ((JCheckBox) editor.getComponent(2)).doClick();

        // 25 with bit 2 added is 27, and one click gives exactly one listener call.
        assertEquals(0x18 | 1 | 2, editor.getValue());
        assertEquals(1, notified[0]);
    }

    @Test
    void commonEventConditionKeepsItsEventsWhenLoadedAgainAfterAnEdit()
    {
        // The editor needs the seeded operator logged in before it is built.
        ClientLogin.asSeededOperator();
        CondCE cond = new CondCE();
        cond.setEventSet(new HashSet<>(Set.of(1, 2)));
        CondCEEditor editor = new CondCEEditor();
        editor.setData(cond);
        // Each check box is clicked once; this is the edit.
        for (Component c : editor.getComponents())
        {
            if (c instanceof JCheckBox) ((JCheckBox) c).doClick();
        }

        // Loading the edited result again must not lose the stored events.
        editor.setData(editor.getData());

        assertEquals(Set.of(1, 2), editor.getData().getEventSet());
    }

    @Test
    void payBalanceValueThatIsNotANumberIsNotReadAsZero() throws Exception
    {
        // the value field of the pay balance condition, as the generated editor builds it
        FloatTextField field = new FloatTextField();
        JTextField text = (JTextField) field.getComponent(0);

        // An empty field reads as 0.0.
        assertEquals(0.0, field.getData());
        // A comma decimal is rejected rather than read as zero.
        text.setText("12,5");
        assertThrows(IncompleteEntityException.class, field::getData);
        text.setText("12.5");
        assertEquals(12.5, field.getData());
    }

    @Test
    void scheduleConditionCopyHasItsOwnTimes()
    {
        CondOnSchedule cond = new CondOnSchedule();
        HashMap<Integer, Vector<Integer>> schedule = new HashMap<>();
        // A single time, so the size check below expects 1.
        schedule.put(1, new Vector<>(Set.of(600)));
        cond.setSchedule(schedule);

        // Adding to the clone's list must leave the original's list unchanged, so the lists
        // themselves are copied.
        cond.clone().getSchedule().get(1).add(720);

        assertEquals(1, cond.getSchedule().get(1).size());
    }
}

/*
 * Tests the base tab class through a small subclass that records its saves. Several settings
 * editors round-trip their data. The file also checks the SMS sender type lookup and the QR and
 * PIN title constant.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.param.sms.SMSSender;
import com.zennenia.tc.param.sms.SMSSenderEditor;
import com.zennenia.tc.param.sms.SMSSenderType;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The contract between the settings dialog and its tabs (validation, saving a tab when the user
 * leaves it, change events), the stored SMS sender type and the names of indication items.
 */
class SettingsTabRulesTest {

    /** A tab of the older kind: it only checks its input in validateTab. */
    static class OldTab extends ParamEditTab {
        boolean valid;
        /**
         * Counts panelToCfg calls, so the tests see whether and how often the tab was saved.
         */
        int saved;

        OldTab(boolean valid) {
            super("Old tab");
            this.valid = valid;
        }

        @Override
        public boolean validateTab() {
            return valid;
        }

        @Override
        public void cfgToPanel() {
        }

        @Override
        public void panelToCfg() {
            saved++;
        }
    }

    /**
     * An invalid tab is not saved by applyChanges and reports itself invalid, while a valid one is
     * saved exactly once.
     */
    @Test
    void leavingATabSavesItOnlyWhenItsOwnCheckPasses() {
        OldTab invalid = new OldTab(false);
        invalid.applyChanges();
        assertFalse(invalid.validateData());
        assertEquals(0, invalid.saved);

        OldTab valid = new OldTab(true);
        valid.applyChanges();
        assertEquals(1, valid.saved);
    }

    @Test
    void changeEventsNameTheTabAsTheirSource() {
        OldTab tab = new OldTab(true);
        List<ChangeEvent> events = new ArrayList<>();
        tab.addChangeListener(events::add);

        tab.notifyChangeListeners();

        assertEquals(1, events.size());
        // The event's source is the tab itself, not some helper object.
        assertSame(tab, events.get(0).getSource());
    }

    @Test
    void oauthSettingsSaveWhileOAuthIsOffWithNoAddress() throws Exception {
        OAuthSettingsEditor editor = new OAuthSettingsEditor();
        // OAuth is off and every text is empty, yet getData must still return settings rather than
        // null.
        editor.setData(new OAuthSettings(false, "", "", "", "", false, ""));
        assertNotNull(editor.getData());
    }

    @Test
    void aOneCConnectionWithoutFileOrServerGivesAnEmptyString() {
        Onec8ParamsEditPanel panel = new Onec8ParamsEditPanel();
        panel.setConnectionString("file=c:/base;usr=admin;pwd=secret");
        // The second, empty string has to clear the file, user and password taken from the first.
        panel.setConnectionString("");
        assertEquals("", panel.getConnectionString());
    }

    @Test
    void everySmsSenderTypeReadsBackFromItsStoredName() {
        for (SMSSenderType type : SMSSenderType.values()) {
            // Every constant maps back from its own name, and an unknown name falls back to NONE.
            assertEquals(type, SMSSenderType.valueOfStr(type.name()));
        }
        assertEquals(SMSSenderType.NONE, SMSSenderType.valueOfStr("UNKNOWN"));
    }

    @Test
    void aStoredSmsServiceSenderKeepsItsTypeLoginAndPassword() {
        SMSSenderEditor editor = new SMSSenderEditor();
        // The first two parameters hold the login and password, and getSender returns them in the
        // same places.
        editor.setSender(new SMSSender(SMSSenderType.SPHINX_SERVICE, "sms-user", "sms-pwd", "", "", "", ""));
        SMSSender saved = editor.getSender();
        assertEquals(SMSSenderType.SPHINX_SERVICE, saved.getSenderType());
        assertEquals("sms-user", saved.getParam1());
        assertEquals("sms-pwd", saved.getParam2());
    }

    @Test
    void theQrAndPinEditorIsLabelledWithItsOwnTitle() {
        // The editor and its tab share one title constant.
        assertEquals(QrAndPinGenerationParamEditTab.NAME, QrAndPinGenerationEditor.NAME);
    }
}

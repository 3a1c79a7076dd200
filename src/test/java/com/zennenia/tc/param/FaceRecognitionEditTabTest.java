package com.zennenia.tc.param;

import com.zennenia.tc.login.ClientLogin;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Settings › Face recognition loads the seeded frame size, N1, N2 and T1: none of its fields reads
 * 0, which its OK refuses once recognition is turned on. Logs in as the client does: needs MariaDB
 * and the stand-in server (scripts/ci-services.sh).
 */
class FaceRecognitionEditTabTest {

    @Test
    void theSeededSettingsPassTheOkCheck() {
        ClientLogin.asSeededOperator();
        FaceRecognitionEditTab tab = new FaceRecognitionEditTab();
        // The fields are filled from the loaded settings before their text is read.
        tab.cfgToPanel();
        List<String> values = texts(tab);
        // On failure, the message shows every field value, so it is clear which field held 0.
        assertFalse(values.contains("0"), values.toString());
    }

    /**
     * This collects the trimmed text of every JTextField at any depth, so a 0 padded with spaces
     * still counts as "0".
     */
    private static List<String> texts(Container c) {
        List<String> texts = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (child instanceof JTextField t)
                texts.add(t.getText().trim());
            if (child instanceof Container inner)
                texts.addAll(texts(inner));
        }
        return texts;
    }
}

package com.zennenia.tc.misc.faces;

import com.zennenia.tc.login.ClientLogin;

import java.awt.Component;

import javax.swing.JRadioButton;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The face settings panel shows both algorithm choices, detection and recognition, two buttons
 * each. Needs MariaDB and the stand-in server (scripts/ci-services.sh).
 */
class MiscFaceParamPanelTest {

    /**
     * Only direct children of the panel are counted, so all four radio buttons must sit on the
     * panel itself and not inside a nested container.
     */
    @Test
    void theAlgorithmButtonsAreShown() {
        ClientLogin.asSeededOperator();
        int buttons = 0;
        for (Component c : new MiscFaceParamPanel().getComponents())
            if (c instanceof JRadioButton)
                buttons++;
        assertEquals(4, buttons);
    }
}

package com.zennenia.tc.param.ind.ui.profiles;

import com.zennenia.tc.SwingSearch;
import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.param.ind.repos.IndContext;
import com.zennenia.tc.param.ind.repos.rows.IndicationProfile;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationAction;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationActionLed;
import com.zennenia.tc.param.ind.ui.ColorPickerButton;

import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The idle indication of a profile on the settings' indication page: a read-only profile shown
 * after another profile shows its own color on the disabled color button. Needs a display
 * (skipped without one), MariaDB and the stand-in server (scripts/ci-services.sh). The profiles
 * are made in memory and not saved.
 */
class NoEventsPanelTest {

    @Test
    void aReadOnlyProfileShowsItsOwnColorWhenDisabled() throws Exception {
        ClientLogin.withTheMainWindow();
        Object[] style = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            IndicationProfile shown = IndContext.createProfile();
            IndicationProfile other = IndContext.createProfile();
            IndicationAction idle = IndContext.getActionForEvent(other, 0x8000);
            IndContext.updateAction(idle, new IndicationAction(idle.memoryId(), idle.getId(), idle.getName(),
                    List.of(new IndicationActionLed(1, IndicationActionLed.LedType.CONTINUOUS, Arrays.asList(
                            new IndicationActionLed.LedColor(0xffff8000, 500),
                            new IndicationActionLed.LedColor(0xff000000, 500)), 0)),
                    idle.getSound(), false, idle.getType()));
            IndicationProfile readOnly = new IndicationProfile(other.memoryId(), other.getId(), other.getType(), other.getName(), true);

            NoEventsPanel panel = new NoEventsPanel(e -> { });
            panel.fromProfile(shown);
            panel.fromProfile(readOnly);
            // the first color button is the flash color's
            style[0] = SwingSearch.find(panel, ColorPickerButton.class).getClientProperty("FlatLaf.style");
        });

        assertEquals("disabledBackground: #ff8000", style[0]);
    }
}

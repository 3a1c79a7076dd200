package com.zennenia.tc;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The three-state check box of the multi-record editors: the click cycle and what its listeners
 * and isSelected() see.
 */
class JTristateCheckBoxTest {

    @Test
    void clicksCycleThroughTheThirdStateOnlyWhileItIsEnabled() {
        JTristateCheckBox box = new JTristateCheckBox("flag");
        List<JTristateCheckBox.State> heard = new ArrayList<>();
        box.addStateListener(heard::add);
        List<Boolean> selectedSeenByActionListener = new ArrayList<>();
        box.addActionListener(e -> selectedSeenByActionListener.add(box.isSelected()));

        box.setThirdStateEnabled(true);
        box.doClick();
        box.doClick();
        box.doClick();
        assertEquals(List.of(JTristateCheckBox.State.SELECTED, JTristateCheckBox.State.DONT_CARE,
                JTristateCheckBox.State.NOT_SELECTED), heard);
        // action listeners already see the new state
        assertEquals(List.of(true, false, false), selectedSeenByActionListener);

        box.setThirdStateEnabled(false);
        box.doClick();
        box.doClick();
        assertEquals(JTristateCheckBox.State.NOT_SELECTED, box.getState());
        assertFalse(box.isThirdState());
    }

    @Test
    void restrictedOperatorCannotClearTheBoxOnceSet() {
        JTristateCheckBox box = new JTristateCheckBox();
        box.setThirdStateEnabled(true);
        box.setFirstStateEnabled(false);
        box.setThirdState();
        assertTrue(box.isThirdState());
        assertFalse(box.isSelected());

        box.doClick();
        assertEquals(JTristateCheckBox.State.SELECTED, box.getState());
        box.doClick();
        assertEquals(JTristateCheckBox.State.DONT_CARE, box.getState());
        box.setThirdStateEnabled(false);
        box.doClick();
        assertEquals(JTristateCheckBox.State.SELECTED, box.getState());
        box.doClick();
        assertEquals(JTristateCheckBox.State.SELECTED, box.getState());
    }

    @Test
    void settingTheValueInCodeIsHeardLikeAClick() {
        JTristateCheckBox box = new JTristateCheckBox("flag", JTristateCheckBox.State.SELECTED);
        List<JTristateCheckBox.State> heard = new ArrayList<>();
        box.addEntityListener(heard::add);
        box.setSelected(true);   // no change: nothing heard
        box.setSelected(false);
        box.setState(JTristateCheckBox.State.DONT_CARE);
        assertEquals(List.of(JTristateCheckBox.State.NOT_SELECTED, JTristateCheckBox.State.DONT_CARE), heard);
    }
}

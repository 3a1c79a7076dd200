/*
 * Wraps the Anviz attendance-mode radio panel in a labelled editor, with the label on top and the
 * panel filling the rest, and passes the integer mode code straight to and from the panel.
 */
package com.zennenia.tc.Integration.Anviz.settings;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.awt.BorderLayout;

import javax.swing.JLabel;

public class AnvizAttModeEditor extends SwingPanelDataEditor<Integer> {
    private final AnvizAttModeRadioPanel panel = new AnvizAttModeRadioPanel();

    public AnvizAttModeEditor() {
        setLayout(new BorderLayout(0, 5));
        var anvizAttModeLabel = new JLabel(Common.getStr("BiometricsEditTab.Anviz.AttMode"));
        add(anvizAttModeLabel, BorderLayout.PAGE_START);
        add(panel, BorderLayout.CENTER);
        // Forwarding the panel's notifications lets owners of this editor react to each radio
        // change.
        panel.addNotifierListener(this::notifyNotifierListeners);
    }

    @Override
    public void setDataImplementation(Integer value) {
        panel.setValue(value);
    }

    @Override
    public Integer getData() {
        return panel.getValue();
    }
}

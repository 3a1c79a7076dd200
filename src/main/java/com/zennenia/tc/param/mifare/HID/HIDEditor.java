/*
 * An editor that wraps a single HIDControl. It creates the control in getControls, forwards the
 * control's modifications to its own listeners, and passes validation, loading and saving straight
 * to that control.
 */
package com.zennenia.tc.param.mifare.HID;

import com.zennenia.tc.param.mifare.MifareEditor;
import com.zennenia.tc.param.mifare.MifareEditorControl;

import java.util.ArrayList;
import java.util.List;

public class HIDEditor extends MifareEditor {
    private HIDControl control;

    @Override
    protected List<MifareEditorControl> getControls() {
        List<MifareEditorControl> controls = new ArrayList<>();

        // The control exists only after getControls runs; validateEditor, cfgToEditor and
        // editorToCfg all dereference it.
        control = new HIDControl();
        control.setModificationListener(this::fireModification);

        controls.add(control);

        return controls;
    }

    @Override
    public boolean validateEditor() {
        if (!control.validateControl())
            return false;

        return true;
    }

    @Override
    public void cfgToEditor() {
        control.cfgToControl();
    }

    @Override
    public void editorToCfg() {
        control.controlToCfg();
    }
}

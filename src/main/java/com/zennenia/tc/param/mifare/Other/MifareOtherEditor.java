/*
 * An editor holding one MifareOtherIdControl. It creates the control in getControls and passes
 * validation, loading and saving to it unchanged.
 */
package com.zennenia.tc.param.mifare.Other;

import com.zennenia.tc.param.mifare.MifareEditor;
import com.zennenia.tc.param.mifare.MifareEditorControl;

import java.util.ArrayList;
import java.util.List;

public class MifareOtherEditor extends MifareEditor {
    private MifareOtherIdControl idControl;

    @Override
    public boolean validateEditor() {
        return idControl.validateControl();
    }

    @Override
    public void cfgToEditor() {
        idControl.cfgToControl();
    }

    @Override
    public void editorToCfg() {
        idControl.controlToCfg();
    }

    @Override
    protected List<MifareEditorControl> getControls() {
        List<MifareEditorControl> controls = new ArrayList<>();

        // idControl stays null until getControls runs, and the other three methods dereference it.
        idControl = new MifareOtherIdControl();
        idControl.setModificationListener(this::fireModification);

        controls.add(idControl);

        return controls;
    }
}

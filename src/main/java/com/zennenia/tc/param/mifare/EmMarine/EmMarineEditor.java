/*
 * Wraps one EmMarineControl as the editor's only control. It forwards validation, loading and
 * saving to that control and passes its modifications on to the editor's own listeners.
 */
package com.zennenia.tc.param.mifare.EmMarine;

import com.zennenia.tc.param.mifare.MifareEditor;
import com.zennenia.tc.param.mifare.MifareEditorControl;

import java.util.ArrayList;
import java.util.List;

/**
 * Editor for settings of support for EM-Marine cards.
 */
public class EmMarineEditor extends MifareEditor
{
    private EmMarineControl control;

    @Override
    protected List<MifareEditorControl> getControls()
    {
        final List<MifareEditorControl> controls = new ArrayList<>();

        // The control exists only after getControls runs, so validateEditor, cfgToEditor and
        // editorToCfg assume it has already been called.
        this.control = new EmMarineControl();
        this.control.setModificationListener(() -> fireModification());
        controls.add(this.control);

        return controls;
    }

    @Override
    public boolean validateEditor()
    {
        if (!this.control.validateControl())
        {
            return false;
        }

        return true;
    }

    @Override
    public void cfgToEditor()
    {
        this.control.cfgToControl();
    }

    @Override
    public void editorToCfg()
    {
        this.control.controlToCfg();
    }
}

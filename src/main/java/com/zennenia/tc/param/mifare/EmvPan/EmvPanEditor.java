/*
 * Hosts one EmvPanControl as its only control. It forwards validation, loading, saving and the
 * Wiegand mode to that control and passes its modifications on to the editor's listeners.
 */
package com.zennenia.tc.param.mifare.EmvPan;

import com.zennenia.tc.param.mifare.MifareEditor;
import com.zennenia.tc.param.mifare.MifareEditorControl;
import com.dralevel.reader.pcsc.WiegandMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Editor for settings of support for EMV_PAN cards.
 */
public class EmvPanEditor extends MifareEditor
{
    /**
     * Passes the Wiegand mode on to the control.
     *
     * @param mode the Wiegand mode
     */
    public void setWiegandMode(final WiegandMode mode)
    {
        // The mode changes the offset maximum only while a SHA type is selected; for the other
        // types the control just stores it.
        this.emvPanControl.setWiegandMode(mode);
    }

    @Override
    public boolean validateEditor()
    {
        return this.emvPanControl.validateControl();
    }

    @Override
    public void cfgToEditor()
    {
        this.emvPanControl.cfgToControl();
    }

    @Override
    public void editorToCfg()
    {
        this.emvPanControl.controlToCfg();
    }

    @Override
    protected List<MifareEditorControl> getControls()
    {
        final List<MifareEditorControl> controls = new ArrayList<>();

        // emvPanControl is assigned only here, so every other method needs getControls to have run
        // first.
        this.emvPanControl = new EmvPanControl();
        this.emvPanControl.setModificationListener(() -> EmvPanEditor.this.fireModification());
        controls.add(this.emvPanControl);

        return controls;
    }

    private EmvPanControl emvPanControl;
}

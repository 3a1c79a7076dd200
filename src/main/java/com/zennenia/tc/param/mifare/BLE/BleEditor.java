/*
 * Groups three BLE parameter controls into one Mifare editor page. getControls creates the
 * service, tag and ISBC tag controls, forwards each one's modification notice to the editor's
 * fireModification, and returns them in that order. The other methods use the fields it sets, so
 * it must run before any of them. Validation stops at the first control that fails, and loading
 * and saving visit the controls in the same order.
 */
package com.zennenia.tc.param.mifare.BLE;

import com.zennenia.tc.param.mifare.MifareEditor;
import com.zennenia.tc.param.mifare.MifareEditorControl;

import java.util.ArrayList;
import java.util.List;

public class BleEditor extends MifareEditor
{
    private BleServiceControl serviceControl;
    private BleTagControl tagControl;
    private IsbcTagControl isbcControl;

    @Override
    protected List<MifareEditorControl> getControls ()
    {
        List<MifareEditorControl> controls = new ArrayList<> ();
        serviceControl = new BleServiceControl ();
        serviceControl.setModificationListener (() -> fireModification ());
        tagControl = new BleTagControl ();
        tagControl.setModificationListener (() -> fireModification ());
        isbcControl = new IsbcTagControl ();
        isbcControl.setModificationListener (() -> fireModification ());

        controls.add (serviceControl);
        controls.add (tagControl);
        controls.add (isbcControl);

        return controls;
    }

    @Override
    public boolean validateEditor ()
    {
        // Later controls are not checked once one fails, so at most one control's message is shown
        // per call.
        if (!serviceControl.validateControl ())
            return false;

        if (!tagControl.validateControl ())
            return false;

        if (!isbcControl.validateControl ())
            return false;

        return true;
    }

    @Override
    public void cfgToEditor ()
    {
        // Every control is refreshed from the stored BLE parameters.
        serviceControl.cfgToControl ();
        tagControl.cfgToControl ();
        isbcControl.cfgToControl ();
    }

    @Override
    public void editorToCfg ()
    {
        serviceControl.controlToCfg ();
        tagControl.controlToCfg ();
        isbcControl.controlToCfg ();
    }
}

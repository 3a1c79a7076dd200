/*
 * Edits the DESFire EV1 settings kept in the "DF" parameter section: an enabled flag, a data mode,
 * a reverse flag, and secure-id settings handled by their own control. The three control fields
 * are assigned only in getControls, so it must run before the load, save and validate methods.
 * cfgToEditor loads the stored values into the controls and editorToCfg writes them back.
 * Listeners on the controls update visibility and report each change through fireModification.
 */
package com.zennenia.tc.param.mifare.DesfireEv1;

import com.zennenia.tc.param.mifare.MifareEditor;
import com.zennenia.tc.param.mifare.MifareEditorControl;
import com.zennenia.tc.param.mifare.MifareEditorDataModeControl;
import com.zennenia.tc.param.mifare.MifareParamModificationListener;
import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.dralevel.reader.pcsc.PcscDataMode;

import java.util.ArrayList;
import java.util.List;

public class MifareDesfireEv1Editor extends MifareEditor {

    private MifareEditorDataModeControl dataModeControl;
    private MifareDesfireEv1SecureIdControl secureIdControl;
    private MifareDesfireEv1UseControl useControl;

    @Override
    public boolean validateEditor() {
        PcscDataMode dataMode = dataModeControl.getDataMode();
        // UID mode ignores the secure-id control, so its input is not validated.
        if (dataMode == PcscDataMode.UID) {
            return true;
        }
        return secureIdControl.validateControl();
    }

    @Override
    public void cfgToEditor() {
        // A missing ENABLED value defaults to 1, which counts as enabled.
        useControl.setState(MifareDbParams.getInt("DF", "ENABLED", 1) > 0);
        PcscDataMode dataMode = PcscDataMode.fromName(MifareDbParams.getString("DF", "DATA_MODE"));
        // An absent or unrecognised mode name falls back to UID.
        if (dataMode == null) {
            dataMode = PcscDataMode.UID;
        }
        dataModeControl.setDataMode(dataMode);
        // Only a stored value of exactly 1 turns reverse on.
        boolean reverse = MifareDbParams.getInt("DF", "REVERSE") == 1;
        dataModeControl.setReverse(reverse);
        secureIdControl.cfgToControl();
        setComponentsVisibility();
    }

    @Override
    public void editorToCfg() {
        MifareDbParams.setInt("DF", "ENABLED", useControl.isUse() ? 1 : 0);
        PcscDataMode dataMode = dataModeControl.getDataMode();
        MifareDbParams.setString("DF", "DATA_MODE", dataMode.name());
        MifareDbParams.setInt("DF", "REVERSE", dataModeControl.isReverse() ? 1 : 0);
        // In UID mode the secure-id values are not saved, so their stored values stay unchanged.
        if (dataMode == PcscDataMode.UID) {
            return;
        }
        secureIdControl.controlToCfg();
    }

    @Override
    protected List<MifareEditorControl> getControls() {
        List<MifareEditorControl> list = new ArrayList<>();
        useControl = new MifareDesfireEv1UseControl();
        useControl.setModificationListener(() -> {
            setComponentsVisibility();
            fireModification();
        });
        dataModeControl = new MifareEditorDataModeControl();
        dataModeControl.setModificationListener(new MifareParamModificationListener() {
            @Override
            public void onModification() {
                secureIdControl.setVisible(dataModeControl.getDataMode() == PcscDataMode.MEMORY);
                fireModification();
            }
        });
        secureIdControl = new MifareDesfireEv1SecureIdControl();
        secureIdControl.setModificationListener(new MifareParamModificationListener() {
            @Override
            public void onModification() {
                fireModification();
            }
        });
        list.add(useControl);
        list.add(dataModeControl);
        list.add(secureIdControl);
        return list;
    }

    /**
     * For example, with use on and UID mode, the data mode control is shown and the secure-id
     * control is hidden. With use off, both are hidden.
     */
    private void setComponentsVisibility() {
        boolean visible = useControl.isUse();
        dataModeControl.setVisible(visible);
        if (visible) {
            secureIdControl.setVisible(dataModeControl.getDataMode() == PcscDataMode.MEMORY);
        } else {
            secureIdControl.setVisible(false);
        }
    }

}

/*
 * An editor for the "P" settings, built from five controls. A use toggle gates the SL1 mode and
 * data mode controls, and only the MEMORY data mode reveals the secure ID and prox emission
 * controls. cfgToEditor and editorToCfg move values between those controls and MifareDbParams
 * under the "P" qualifier. Prox emission requests arriving from outside are passed to the prox
 * emission control.
 */
package com.zennenia.tc.param.mifare.Plus;

import com.zennenia.tc.param.mifare.MifareEditor;
import com.zennenia.tc.param.mifare.MifareEditorControl;
import com.zennenia.tc.param.mifare.MifareEditorDataModeControl;
import com.zennenia.tc.param.mifare.MifareEditorSl1ModeControl;
import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.dralevel.reader.pcsc.PcscDataMode;

import java.util.ArrayList;
import java.util.List;

public class MifarePlusEditor extends MifareEditor {
    private MifareEditorSl1ModeControl sl1ModeControl;
    private MifareEditorDataModeControl dataModeControl;

    private MifarePlusSecureIdControl secureIdControl;
    private MifarePlusProxEmissionControl proxEmissionControl;
    private MifarePlusUseControl useControl;

    /**
     * Only the two prox request types are forwarded; any other type is ignored here.
     */
    public void performProxEmissionAccordingToRequest(MifarePlusEmissionRequest request) {
        String type = request.getType();

        if ("prox_initialization_card_emission_request".equals(type) ||
            "prox_programming_card_emission_request".equals(type)) {
            proxEmissionControl.performEmissionAccordingToRequest(request);
        }
    }

    @Override
    public boolean validateEditor() {
        PcscDataMode mode = dataModeControl.getDataMode();

        // The secure ID control is checked only in MEMORY mode, the only mode in which editorToCfg
        // saves it.
        if (mode == PcscDataMode.MEMORY)
            return secureIdControl.validateControl();

        return true;
    }

    @Override
    public void cfgToEditor() {
        // Any positive stored value counts as in use.
        useControl.setState(MifareDbParams.getInt("P", "ENABLED", 1) > 0);
        sl1ModeControl.cfgToControl();

        // When fromName returns null for a stored name it does not recognise, the mode falls back
        // to UID.
        PcscDataMode mode = PcscDataMode.fromName(MifareDbParams.getString("P", "DATA_MODE"));
        if (mode == null)
            mode = PcscDataMode.UID;

        dataModeControl.setDataMode(mode);

        // Only a stored 1 counts as reverse.
        boolean isReverse = MifareDbParams.getInt("P", "REVERSE") == 1;

        dataModeControl.setReverse(isReverse);

        secureIdControl.cfgToControl();

        // Visibility is computed last because it reads both the use state and the data mode, and
        // both have been loaded by this point.
        setComponentsVisibility();
    }

    @Override
    public void editorToCfg() {
        MifareDbParams.setInt("P", "ENABLED", useControl.isUse() ? 1 : 0);
        sl1ModeControl.controlToCfg();

        PcscDataMode mode = dataModeControl.getDataMode();
        MifareDbParams.setString("P", "DATA_MODE", mode.name());
        MifareDbParams.setInt("P", "REVERSE", dataModeControl.isReverse() ? 1 : 0);

        // Outside MEMORY mode the secure ID values already stored are left untouched.
        if (mode == PcscDataMode.MEMORY)
            secureIdControl.controlToCfg();
    }

    public void setEmissionRequestListener(MifarePlusEmissionRequestListener listener) {
        proxEmissionControl.setEmissionRequestListener(listener);
    }

    @Override
    protected List<MifareEditorControl> getControls() {
        List<MifareEditorControl> controls = new ArrayList<>();

        useControl = new MifarePlusUseControl();
        // Toggling use reruns the full visibility pass, which reads the data mode as well.
        useControl.setModificationListener(() -> {
            setComponentsVisibility();
            fireModification();
        });

        sl1ModeControl = new MifareEditorSl1ModeControl();
        sl1ModeControl.setModificationListener(this::fireModification);

        dataModeControl = new MifareEditorDataModeControl();
        // This listener ignores the use toggle. When it fires during cfgToEditor, the
        // setComponentsVisibility call at the end overrides its result.
        dataModeControl.setModificationListener(() -> {
            boolean isMemory = dataModeControl.getDataMode() == PcscDataMode.MEMORY;
            secureIdControl.setVisible(isMemory);
            proxEmissionControl.setVisible(isMemory);
            fireModification();
        });

        secureIdControl = new MifarePlusSecureIdControl();
        secureIdControl.setModificationListener(this::fireModification);

        // No modification listener is attached here; this control holds no configuration, as its
        // cfg methods are empty.
        proxEmissionControl = new MifarePlusProxEmissionControl();

        controls.add(useControl);
        controls.add(sl1ModeControl);
        controls.add(dataModeControl);
        controls.add(secureIdControl);
        controls.add(proxEmissionControl);

        return controls;
    }

    private void setComponentsVisibility() {
        boolean isUse = useControl.isUse();

        dataModeControl.setVisible(isUse);
        sl1ModeControl.setVisible(isUse);

        // For example, use on with mode UID shows the data mode and SL1 controls and hides the
        // other two, while use off hides all four.
        if (isUse) {
            boolean isMemory = dataModeControl.getDataMode() == PcscDataMode.MEMORY;
            secureIdControl.setVisible(isMemory);
            proxEmissionControl.setVisible(isMemory);
        } else {
            secureIdControl.setVisible(false);
            proxEmissionControl.setVisible(false);
        }
    }
}

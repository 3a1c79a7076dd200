/*
 * Settings tab for biometric integrations that loads each integration's parameters from storage
 * into its editor, writes them back, and then notifies the server. cfgToPanel takes the parameter
 * list each editor reports from its current state. It rereads each value by name from global
 * (Globals) or local (Configuration) storage, then loads the resulting holder into that editor.
 * panelToCfg applies or discards pending edits depending on the user's answer, stores every
 * editor's parameters the same way, and finally sends four async messages. Change notifications
 * from the list editor are forwarded to the tab's listeners.
 */
package com.zennenia.tc.param.biometrics;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.Integration.BioParam;
import com.zennenia.tc.Integration.BiometricIntegrationDataHolder;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.editor.IncompleteEntityException;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class BiometricsEditTab extends ParamEditTab {


    public final static String NAME = Common.getStr("BiometricsEditTab.Title");


    private final BiometricIntegrationListEditor biometricIntegrationListEditor;

    public BiometricsEditTab() {

        // Null layout means absolute positioning, so the list editor's bounds must be set
        // explicitly.
        setLayout(null);

        biometricIntegrationListEditor = new BiometricIntegrationListEditor();
        biometricIntegrationListEditor.setBounds(10, 5, 700, 600);
        add(biometricIntegrationListEditor);
        biometricIntegrationListEditor.addNotifierListener(this::notifyChangeListeners);
    }


    @Override
    public boolean validateData() {

        return true;

    }

    @Override
    public void cfgToPanel() {

        for (BiometricIntegrationDataHolder integration : biometricIntegrationListEditor.getData()) {

            List<BioParam<?>> newBioParams = new LinkedList<>();

            // Every list entry has an editor here, because the list was built from this map's
            // keys.
            BiometricIntegrationDataEditor editor = biometricIntegrationListEditor.getEditorMap().get(integration.getName());

            // The editor's current parameters act as a template of names, storage types and value
            // types. loadParam maps each one to a freshly read value, or to null when the type
            // combination is not handled.
            editor.getDefaultData().getParams().stream().map(this::loadParam).forEach(newBioParams::add);

            newBioParams.forEach(integration::addParam);

            editor.setData(integration);
        }


    }

    @Override
    public void panelToCfg() {

        try {

            boolean saveChanges = true;

            // Only asks when something is pending. Otherwise saveChanges stays true and
            // applyChanges runs with nothing to apply.
            if (containsUnsavedChanges()) {
                saveChanges = Common.askConfirm(this, Common.getStr("Common.askToSaveModifications.Text"));
            }

            if (saveChanges) {
                applyChanges();
            } else {
                discardChanges();
            }

            // Values come from each editor's getData, not from the list entries, so what is stored
            // reflects the editors' current fields.
            for (BiometricIntegrationDataHolder integration : biometricIntegrationListEditor.getData()) {
                BiometricIntegrationDataHolder currentIntegrationState = biometricIntegrationListEditor
                        .getEditorMap()
                        .get(integration.getName())
                        .getData();

                // An IncompleteEntityException from any editor's getData jumps to the catch. This
                // stops storing the remaining integrations and skips the server messages.
                currentIntegrationState.getParams().forEach(this::saveParam);
            }

            // Sent only after every parameter has been stored.
            sendAsyncBiometricUpdates();


        } catch (IncompleteEntityException e) {
            Common.logException(e);
        }


    }

    @Override
    public boolean containsUnsavedChanges() {

        // With no selection the tab reports nothing unsaved, without asking any editor.
        if (biometricIntegrationListEditor.getSelectedItem() == null)
            return false;


        // Collects isChanged for every editor in the map, not only the shown one. The result is
        // true if any editor reports a change.
        Map<BiometricIntegrationDataEditor, Boolean> modifiedEditorMap = biometricIntegrationListEditor
                .getEditorMap()
                .entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getValue, entry -> entry.getValue().isChanged()));

        return modifiedEditorMap.values().stream().anyMatch(a -> a);
    }

    @Override
    public void discardChanges() {

        biometricIntegrationListEditor.onDiscardClicked();
    }

    @Override
    public void applyChanges() {
        biometricIntegrationListEditor.onApplyClicked();
    }


    private BioParam<?> loadParam(BioParam<?> bioParam) {

        // The template value's runtime type picks the branch. For example, a GLOBAL template
        // holding 5 takes the Integer branch. The template's own value is supplied to
        // computeIfAbsentInt, together with the parameter name.
        if (bioParam.getParamType() == BioParam.ParamType.GLOBAL) {

            if (bioParam.getValue() instanceof Integer) {

                return new BioParam<Integer>(bioParam.getName(), bioParam.getParamType(), Globals.get().computeIfAbsentInt(bioParam.getName(), bioParam::getIntValue));
            }


            if (bioParam.getValue() instanceof String) {

                return new BioParam<String>(bioParam.getName(), bioParam.getParamType(), Globals.get().computeIfAbsentString(bioParam.getName(), bioParam::getStringValue));

            }
        } else if (bioParam.getParamType() == BioParam.ParamType.LOCAL) {

            if (bioParam.getValue() instanceof Integer) {
                return new BioParam<Integer>(bioParam.getName(), bioParam.getParamType(), Configuration.get().getValueInt(bioParam.getName()));
            }

            if (bioParam.getValue() instanceof String){
                    return new BioParam<String>(bioParam.getName(), bioParam.getParamType(), Configuration.get().getValue(bioParam.getName()));

            }
        }

        // Reached for a value that is neither Integer nor String, or for any other parameter type.
        return null;
    }

    /**
     * Mirrors loadParam. Storage is chosen by parameter type and value type, and any other
     * combination is not stored.
     */
    private void saveParam(BioParam<?> bioParam) {

        if (bioParam.getParamType() == BioParam.ParamType.GLOBAL) {

            if (bioParam.getValue() instanceof Integer ){

                Globals.get().setInt(bioParam.getName(), bioParam.getIntValue());

            } else if (bioParam.getValue() instanceof String ){

                Globals.get().setString(bioParam.getName(), bioParam.getStringValue());
            }
        } else if (bioParam.getParamType() == BioParam.ParamType.LOCAL) {

            if (bioParam.getValue() instanceof Integer ){
                Configuration.get().setValueInt(bioParam.getName(), bioParam.getIntValue());
            } else if (bioParam.getValue() instanceof String ){
                Configuration.get().setValue(bioParam.getName(), bioParam.getStringValue());
            }
        }
    }


    private void sendAsyncBiometricUpdates() {

        // Each message is a new object with one async header. An exception from any send is logged
        // and also skips the sends after it.
        try {
            Message message = new Message();
            message.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHECKGLOBALS);
            Server.get().sendAsync(message);

            message = new Message();
            message.putAsyncHeader(ServerProtocol.GATE_ASYNC_BSUPDATE);
            Server.get().sendAsync(message);

            message = new Message();
            message.putAsyncHeader(ServerProtocol.GATE_ASYNC_ELUPDATEDEVICES);
            Server.get().sendAsync(message);

            message = new Message();
            message.putAsyncHeader(ServerProtocol.GATE_ASYNC_ANVIZUPDATE);
            Server.get().sendAsync(message);

        } catch (Exception e) {
            Common.logException(e);
        }

    }
}

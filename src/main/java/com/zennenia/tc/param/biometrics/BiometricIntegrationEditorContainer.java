/*
 * Shows one integration editor at a time, chosen from a shared name-to-editor map by the name in
 * the loaded data holder. Loading data hides the previously shown editor, then fills, shows and
 * adds the matching one to this vertical box. getData reads from whichever editor is current, so
 * setData must have run first.
 */
package com.zennenia.tc.param.biometrics;

import com.zennenia.tc.Integration.BiometricIntegrationDataHolder;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.awt.Component;
import java.util.Map;

import javax.swing.BoxLayout;

class BiometricIntegrationEditorContainer extends SwingPanelDataEditor<BiometricIntegrationDataHolder> {


    private final Map<String, BiometricIntegrationDataEditor> editorMap;
    private BiometricIntegrationDataEditor currentDataEditor;

    public BiometricIntegrationEditorContainer(Map<String, BiometricIntegrationDataEditor> editorMap) {

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.editorMap = editorMap;
    }

    @Override
    public void setDataImplementation(BiometricIntegrationDataHolder data) {

        if (currentDataEditor != null) {
            currentDataEditor.setVisible(false);
        }

        // The holder's name must be a key in the map. Otherwise this is null and the next call
        // fails.
        currentDataEditor = editorMap.get(data.getName());
        currentDataEditor.setData(data);
        // Registered on each setData so the chosen editor's changes reach this container's
        // listeners.
        currentDataEditor.addNotifierListener(this::notifyNotifierListeners);
        currentDataEditor.setVisible(true);
        currentDataEditor.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(currentDataEditor);
        // Re-lays out the panel after the editor is added, so the newly shown editor is sized and
        // placed.
        validate();
    }


    @Override
    public BiometricIntegrationDataHolder getData() throws IncompleteEntityException {
        return currentDataEditor.getData();
    }
}

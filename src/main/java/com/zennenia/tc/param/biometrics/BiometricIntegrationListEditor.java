/*
 * Builds the set of available biometric integration editors and shows one list entry per editor.
 * The map is built lazily from a fixed sequence of vendor editor singletons, some added only on
 * Windows or when a licence check passes. These are followed by editors whose classes a
 * database-backed class loader finds as subclasses of BiometricIntegrationDataEditor. Each map key
 * is an editor's name, and each list entry is a new data holder created from that name, in map
 * order. The editing pane is a container that switches among these editors, sharing the same map.
 */
package com.zennenia.tc.param.biometrics;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Anviz.settings.AnvizEditor;
import com.zennenia.tc.Integration.BiometricIntegrationDataHolder;
import com.zennenia.tc.Integration.Biosmart.settings.BiosmartEditor;
import com.zennenia.tc.Integration.BiosmartPalmJet.BiosmartPalmJetEditor;
import com.zennenia.tc.Integration.BiosmartQuasar.settings.BiosmartQuasarEditor;
import com.zennenia.tc.Integration.EyeLock.settings.EyeLockEditor;
import com.zennenia.tc.Integration.HikVisionTerminal.HikVisionTerminalEditor;
import com.zennenia.tc.Integration.Suprema.SupremaEditor;
import com.zennenia.tc.Integration.Vzor.settings.VzorEditor;
import com.zennenia.tc.Integration.zkteco.ZkTecoEditor;
import com.zennenia.tc.OsType;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.tools.CacheClassLoader;
import com.zennenia.tc.tools.DatabaseClassLoader;
import com.zennenia.tc.tools.editor.SwingDataListEditorButtons;
import com.zennenia.tc.tools.editor.SwingListEntityEditor;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JList;

public class BiometricIntegrationListEditor extends SwingListEntityEditor<BiometricIntegrationDataHolder> {

    /**
     * Name-to-editor map shared with every container from getEditor. It is null until getEditorMap
     * is first called.
     */
    private Map<String, BiometricIntegrationDataEditor> editorMap;

    public BiometricIntegrationListEditor() {
        // Triggers the map build, then fills the list with one holder per editor name, in the
        // map's order.
        setData(getEditorMap().keySet().stream().map(BiometricIntegrationDataHolder::new).collect(Collectors.toList()));
    }

    public Map<String, BiometricIntegrationDataEditor> getEditorMap() {

        // A map that is missing or empty is rebuilt before being returned.
        if (editorMap == null || editorMap.isEmpty()) {
            buildEditorMap();
        }

        return editorMap;
    }


    private void buildEditorMap() {

        // LinkedHashMap keeps the order of getEditors, which becomes the list order. Two editors
        // with the same name leave the later instance under the first one's position.
        editorMap = new LinkedHashMap<>();
        getEditors().forEach(editor -> editorMap.put(editor.getName(), editor));
    }


    private List<BiometricIntegrationDataEditor> getEditors() {

        List<BiometricIntegrationDataEditor> editors = new LinkedList<>();

        editors.add(ZkTecoEditor.getInstance());

        editors.add(HikVisionTerminalEditor.getInstance());

        // The EyeLock editor is offered only when the OS type is WINDOWS.
        if (Common.getOsType() == OsType.WINDOWS) {
            editors.add(EyeLockEditor.getInstance());
        }

        // Licence flags and the PalmJet licence check decide whether those vendor editors are
        // listed.
        if (ModuleManager.get().getBool(LicenceField.MODULE_BIOSMART)){
            editors.add(BiosmartEditor.getInstance());
        }

        editors.add(BiosmartQuasarEditor.getInstance());

        if (BiosmartPalmJetEditor.isLicenceOk()){
            editors.add(BiosmartPalmJetEditor.getInstance());
        }

        if (ModuleManager.get().getBool(LicenceField.MODULE_ANVIZ)) {
            editors.add(AnvizEditor.getInstance());
        }

        editors.add(SupremaEditor.getInstance());

        editors.add(VzorEditor.getInstance());

        // Editor classes loaded at run time are appended after the built-in ones. Any exception
        // while loading them is logged, and the built-in list is still returned.
        try {

            CacheClassLoader classLoader = new CacheClassLoader(new DatabaseClassLoader());
            Set<Class<?>> editorClasses = classLoader.loadClassesByParent(BiometricIntegrationDataEditor.class);
            editorClasses.forEach(item -> {
                try {
                    // Each class needs an accessible no-argument constructor. A class that fails
                    // this is logged and skipped, and the others are still added.
                    editors.add((BiometricIntegrationDataEditor) item.newInstance());
                } catch (InstantiationException | IllegalAccessException e) {
                    Common.logException(e);
                }
            });
        } catch (Exception e) {
            Common.logException(e);
        }

        return editors;
    }

    @Override
    protected SwingPanelDataEditor<BiometricIntegrationDataHolder> getEditor() {
        // Each call creates a new container, but all containers share the one editor map, and so
        // the same editor instances.
        return new BiometricIntegrationEditorContainer(getEditorMap());
    }

    @Override
    protected SwingDataListEditorButtons<BiometricIntegrationDataHolder> getListButtons(JList<BiometricIntegrationDataHolder> list) {
        return new BiometricIntegrationListButtons(list);
    }
}

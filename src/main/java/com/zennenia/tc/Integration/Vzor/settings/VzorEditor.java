/*
 * Singleton editor for the VZOR subsystem's general settings: a checkbox panel that toggles the
 * nested VzorSettingsEditor. The VZOR_ENABLED parameter maps to the checkbox state on load.
 * getData rebuilds a holder with that flag as 1 or 0, followed by every parameter of the nested
 * editor, and changes in the panel are forwarded to this editor's listeners.
 */
package com.zennenia.tc.Integration.Vzor.settings;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.BioParam;
import com.zennenia.tc.Integration.BiometricIntegrationDataHolder;
import com.zennenia.tc.param.biometrics.BiometricIntegrationDataEditor;
import com.zennenia.tc.tools.editor.CheckboxPanel;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.OptionalData;

import javax.swing.BoxLayout;

/**
 * Редактор общих настроек подсистемы биометрии ВЗОР.
 *
 */
public class VzorEditor extends BiometricIntegrationDataEditor
{
    /**
     * Синглтон.
     */
    private static final VzorEditor INSTANCE = new VzorEditor();

    /**
     * Включен ли ВЗОР.
     */
    public static final String VZOR_ENABLED = "VZOR_ENABLED";
    /**
     * Редактор основных настроек.
     */
    private final CheckboxPanel<BiometricIntegrationDataHolder> vzorMainSettingsPanel;

    /**
     * Возвращает редактор.
     *
     * @return редактор.
     */
    public static VzorEditor getInstance()
    {
        return INSTANCE;
    }

    /**
     * Конструктор.
     */
    private VzorEditor()
    {
        super();
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        vzorMainSettingsPanel = new CheckboxPanel<BiometricIntegrationDataHolder>(Common.getStr("BiometricsEditTab.Vzor.Enable"), new VzorSettingsEditor());
        vzorMainSettingsPanel.addEntityListener(event -> notifyNotifierListeners());
        add(vzorMainSettingsPanel);
    }

    @Override
    public void setDataImplementation(BiometricIntegrationDataHolder data)
    {
        // Only the value 1 checks the box; 0 or any other integer leaves it unchecked, while the
        // same holder is passed along as the panel's data.
        vzorMainSettingsPanel.setData(new OptionalData<>(data.getParamByName(VZOR_ENABLED).getIntValue() == 1, data));
    }

    @Override
    public BiometricIntegrationDataHolder getData() throws IncompleteEntityException
    {
        BiometricIntegrationDataHolder data = new BiometricIntegrationDataHolder(getName());
        data.addParam(new BioParam<Integer>(VZOR_ENABLED, vzorMainSettingsPanel.getData().isPresent ? 1 : 0));
        // Nested parameters are appended after VZOR_ENABLED, so the flag comes first in the
        // resulting holder.
        vzorMainSettingsPanel.getData().actualData.getParams().forEach(data::addParam);
        return data;
    }

    @Override
    public String getName()
    {
        return "Vzor";
    }
}

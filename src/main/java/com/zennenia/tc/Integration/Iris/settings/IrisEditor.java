/*
 * Singleton settings editor for the iris integration, combining a checkbox-guarded device settings
 * panel with a checkbox-guarded code key generation tool panel. setDataImplementation unpacks
 * named parameters from a BiometricIntegrationDataHolder into both panels, and getData packs them
 * back under the same names. The tool panel is visible only while the main panel is checked. The
 * device address affects validity only when the main panel is enabled.
 */
package com.zennenia.tc.Integration.Iris.settings;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.BioParam;
import com.zennenia.tc.Integration.BiometricIntegrationDataHolder;
import com.zennenia.tc.Integration.Iris.settings.codekeygenerationtool.IrisCodekeyGenerationToolSettingsEditor;
import com.zennenia.tc.Integration.Iris.settings.codekeygenerationtool.IrisCodekeyGenerationToolSettingsHolder;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.param.biometrics.BiometricIntegrationDataEditor;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.editor.CheckboxPanel;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.OptionalData;

import javax.swing.Box;
import javax.swing.BoxLayout;

/**
 * Editor for iris biometric integration
 */
public class IrisEditor extends BiometricIntegrationDataEditor
{
	private static final String IRIS_ENABLED_LOCALE = "BiometricsEditTab.Iris.Enable";
	private static final String IRIS_CODE_KEY_GENERATION_ENABLED_LOCALE = "BiometricsEditTab.CodekeyGenerationTool.Settings.Enable";
	/**
	 * Created eagerly when the class loads; with a private constructor, getInstance is the only
	 * access.
	 */
	private static final IrisEditor INSTANCE = new IrisEditor();
	public static final String READERS_IRIS_ENABLED = "READERS_IRIS_ENABLED";
	public static final String IRIS_CODEKEY_TOOL_ENABLED = "READERS_IRIS_CODEKEY_GENERATION_TOOL_ENABLED";
	private static final String INTEGRATION_NAME = "IRIS ID";
	private static final String DEFAULT_IP = "";
	private static final String DEFAULT_W26_STANDARD = "HID";

	private final IrisDeviceSettingsEditor irisSettingsEditor;
	private final CheckboxPanel<IrisDeviceSettingsHolder> irisMainPanel;
	private final CheckboxPanel<IrisCodekeyGenerationToolSettingsHolder> irisCodekeyGenerationToolPanel;

	/**
	 * Reads the iris licence count from the module manager and requires it to be above zero.
	 */
	public static boolean isLicenceOk()
	{
		int count = ModuleManager.get().getInt(LicenceField.INTEGRATION_IRIS_ID_COUNT, LicenceField.INTEGRATION_IRIS_ID_EXPTIME);
		return count > 0;
	}

	/**
	 * Returns singleton instance of this editor
	 */
	public static IrisEditor getInstance()
	{
		return INSTANCE;
	}

	private IrisEditor()
	{
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		irisSettingsEditor = new IrisDeviceSettingsEditor();
		irisMainPanel = new CheckboxPanel<>(Common.getStr(IRIS_ENABLED_LOCALE), irisSettingsEditor);
		this.add(irisMainPanel);
		this.add(Box.createVerticalStrut(20));

		// Main panel changes both notify listeners and re-evaluate the tool panel's visibility.
		irisMainPanel.addEntityListener(e -> notifyNotifierListeners());
		irisMainPanel.addEntityListener(e -> updateControlsState());

		irisCodekeyGenerationToolPanel = new CheckboxPanel<>(Common.getStr(IRIS_CODE_KEY_GENERATION_ENABLED_LOCALE),
				new IrisCodekeyGenerationToolSettingsEditor());
		this.add(irisCodekeyGenerationToolPanel);
		irisCodekeyGenerationToolPanel.addEntityListener(e -> notifyNotifierListeners());
		// Sets the initial visibility before any data is loaded.
		updateControlsState();
	}

	private void updateControlsState()
	{
		// Visible only when the main checkbox is set, with false passed as the fallback if the
		// data cannot be read.
		irisCodekeyGenerationToolPanel.setVisible(Common.getOrDefaultSafe(
				() -> irisMainPanel.getData().isPresent,
				false
		));
	}

	@Override
	public void setDataImplementation(BiometricIntegrationDataHolder data)
	{
		// A missing address or W26 parameter falls back to an empty address or HID. The enabled
		// flags and key type are read without a fallback.
		String serviceIp = Common.getOrDefaultSafe(() -> data.getParamByName(IrisDeviceSettingsEditor.READERS_IRIS_SERVICE_ADDRESS).getStringValue(), DEFAULT_IP);
		String w26Standard = Common.getOrDefaultSafe(() -> data.getParamByName(IrisDeviceSettingsEditor.READERS_IRIS_W26_STANDARD).getStringValue(), DEFAULT_W26_STANDARD);
		// Only an integer value of exactly 1 enables the panel; 0 or any other value leaves it
		// unchecked.
		irisMainPanel.setData(new OptionalData<>(data.getParamByName(READERS_IRIS_ENABLED).getIntValue() == 1,
				new IrisDeviceSettingsHolder(serviceIp, w26Standard)));
		// The stored key type string must match a CodeKeyDispFormat constant name, because valueOf
		// throws otherwise.
		irisCodekeyGenerationToolPanel.setData(new OptionalData<>(
				data.getParamByName(IRIS_CODEKEY_TOOL_ENABLED).getIntValue() == 1,
				new IrisCodekeyGenerationToolSettingsHolder(CodeKeyDispFormat.valueOf(data.getParamByName("READERS_IRIS_CODEKEY_GENERATION_TOOL_KEY_TYPE").getStringValue()))
		));

		// Re-evaluated after loading because the enabled flag may have changed.
		updateControlsState();
	}

	@Override
	public BiometricIntegrationDataHolder getData() throws IncompleteEntityException
	{
		BiometricIntegrationDataHolder data = new BiometricIntegrationDataHolder(getName());
		OptionalData<IrisDeviceSettingsHolder> mainSettings = irisMainPanel.getData();
		// Settings are written even when a panel is unchecked, with the flag stored as 1 or 0
		// alongside them.
		data.addParam(new BioParam<>(READERS_IRIS_ENABLED, mainSettings.isPresent ? 1 : 0));
		data.addParam(new BioParam<>(IrisDeviceSettingsEditor.READERS_IRIS_SERVICE_ADDRESS, mainSettings.actualData.serviceIpAddress()));
		OptionalData<IrisCodekeyGenerationToolSettingsHolder> toolSettings = irisCodekeyGenerationToolPanel.getData();
		data.addParam(new BioParam<>(IRIS_CODEKEY_TOOL_ENABLED, toolSettings.isPresent ? 1 : 0));
		// The key type is stored by enum constant name, matching the valueOf lookup in
		// setDataImplementation.
		data.addParam(new BioParam<>("READERS_IRIS_CODEKEY_GENERATION_TOOL_KEY_TYPE", toolSettings.actualData.dispFormatToGenerate().name()));
		data.addParam(new BioParam<>(IrisDeviceSettingsEditor.READERS_IRIS_W26_STANDARD, mainSettings.actualData.w26Standard()));
		return data;
	}

	@Override
	public String getName()
	{
		return INTEGRATION_NAME;
	}

	@Override
	public void onDeviceRewriteButtonClicked()
	{
		// Cancelling the confirmation sends nothing.
		if (!Common.askImportantConfirm(this, Common.getStr("BiometricsEditTab.Iris.RewriteConfirm"), Common.getStr("Common.confirmTitle")))
		{
			return;
		}
		try
		{
			Message message = new Message();
			// Sent without waiting for a reply; a buffer error is only logged, so the click has no
			// visible failure.
			message.putAsyncHeader(408);
			message.putInt(1);
			message.putStr("Readers_Iris");
			Server.get().sendAsync(message);
		}
		catch (Message.EndOfBufferException e)
		{
			Common.logException(e);
		}
	}

	@Override
	public boolean isDataValid()
	{
		// Valid when the main panel is unchecked, or checked with an acceptable address; false is
		// the fallback if its data cannot be read.
		return Common.getOrDefaultSafe(() -> !irisMainPanel.getData().isPresent || irisSettingsEditor.isIpValid(), false);
	}
}

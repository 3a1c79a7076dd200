/*
 * Swing editor for the PalmJet biometric integration: a checkbox panel wraps a smart-hub settings
 * editor holding the enabled flag with host, port, login and password. setDataImplementation
 * unpacks five named parameters from a BiometricIntegrationDataHolder into that panel. getData
 * packs the panel back into a new holder under the same names, which getDefaultData also uses.
 * Panel edits reach the editor's notifier listeners, and a button handler sends an asynchronous
 * server message only after confirmation.
 */
package com.zennenia.tc.Integration.BiosmartPalmJet;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.BioParam;
import com.zennenia.tc.Integration.BiometricIntegrationDataHolder;
import com.zennenia.tc.Integration.BiosmartPalmJet.smarthub.BiosmartPalmJetSmartHubSettingsEditor;
import com.zennenia.tc.Integration.BiosmartPalmJet.smarthub.BiosmartPalmJetSmartHubSettingsHolder;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.param.biometrics.BiometricIntegrationDataEditor;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.editor.CheckboxPanel;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.OptionalData;

import javax.swing.BoxLayout;

public class BiosmartPalmJetEditor extends BiometricIntegrationDataEditor {
	/**
	 * Parameter names shared by setDataImplementation, getData and getDefaultData; renaming one
	 * breaks the round trip between stored data and the panel.
	 */
	public static final String READERS_PALMJET_ENABLED = "READERS_PALMJET_ENABLED";
	public static final String READERS_PALMJET_SMARTHUB_HOST = "READERS_PALMJET_SMARTHUB_HOST";
	public static final String READERS_PALMJET_SMARTHUB_PORT = "READERS_PALMJET_SMARTHUB_PORT";
	public static final String READERS_PALMJET_SMARTHUB_LOGIN = "READERS_PALMJET_SMARTHUB_LOGIN";
	public static final String READERS_PALMJET_SMARTHUB_PASSWORD = "READERS_PALMJET_SMARTHUB_PASSWORD";
	private static final String READERS_PALMJET_SMARTHUB_DEFAULT_HOST = "127.0.0.1";
	private static final int READERS_PALMJET_SMARTHUB_DEFAULT_PORT = 8081;
	/**
	 * Created eagerly at class load; the constructor stays public, so getInstance returns this
	 * shared one but other instances can still be made.
	 */
	private static final BiosmartPalmJetEditor INSTANCE = new BiosmartPalmJetEditor();
	private final CheckboxPanel<BiosmartPalmJetSmartHubSettingsHolder> palmJetSmartHubSettingsPanel;

	public static BiosmartPalmJetEditor getInstance() {
		return INSTANCE;
	}

	public static boolean isLicenceOk() {
		// True only when the licence count is above zero; zero or a negative count reports no
		// licence.
		int count = ModuleManager.get().getInt(LicenceField.INTEGRATION_BIOSMART_PALMJET_COUNT, LicenceField.INTEGRATION_BIOSMART_PALMJET_EXPTIME);
		return count > 0;
	}

	public BiosmartPalmJetEditor() {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		palmJetSmartHubSettingsPanel = new CheckboxPanel<>(Common.getStr("BiometricsEditTab.BiosmartPalmJet.Enable"), new BiosmartPalmJetSmartHubSettingsEditor());
		// Forwards every change made inside the checkbox panel to this editor's notifier
		// listeners, so outer screens learn of edits.
		palmJetSmartHubSettingsPanel.addEntityListener(e -> {
			notifyNotifierListeners();
		});

		add(palmJetSmartHubSettingsPanel);
	}

	@Override
	public void setDataImplementation(BiometricIntegrationDataHolder data) {
		String host = data.getParamByName(READERS_PALMJET_SMARTHUB_HOST).getStringValue();
		Integer port = data.getParamByName(READERS_PALMJET_SMARTHUB_PORT).getIntValue();
		String login = data.getParamByName(READERS_PALMJET_SMARTHUB_LOGIN).getStringValue();
		String password = data.getParamByName(READERS_PALMJET_SMARTHUB_PASSWORD).getStringValue();
		// Only a stored value of exactly 1 ticks the checkbox; 0 or any other number leaves it
		// unticked, while host, port, login and password are loaded either way.
		palmJetSmartHubSettingsPanel.setData(new OptionalData<>(data.getParamByName(READERS_PALMJET_ENABLED).getIntValue() == 1, new BiosmartPalmJetSmartHubSettingsHolder(host, port, login, password.toCharArray())));
	}

	@Override
	public BiometricIntegrationDataHolder getData() throws IncompleteEntityException {
		BiometricIntegrationDataHolder data = new BiometricIntegrationDataHolder(getName());
		OptionalData<BiosmartPalmJetSmartHubSettingsHolder> smartHubSettings = palmJetSmartHubSettingsPanel.getData();
		// Writes 1 or 0 to match the == 1 test when loading; the connection fields below are saved
		// even when the checkbox is off, so they survive being disabled and re-enabled.
		data.addParam(new BioParam<>(READERS_PALMJET_ENABLED, smartHubSettings.isPresent ? 1 : 0));
		data.addParam(new BioParam<>(READERS_PALMJET_SMARTHUB_HOST, smartHubSettings.actualData.host()));
		data.addParam(new BioParam<>(READERS_PALMJET_SMARTHUB_PORT, smartHubSettings.actualData.port()));
		data.addParam(new BioParam<>(READERS_PALMJET_SMARTHUB_LOGIN, smartHubSettings.actualData.login()));
		// The panel keeps the password as a char array, so it is turned back into a String for the
		// parameter.
		data.addParam(new BioParam<>(READERS_PALMJET_SMARTHUB_PASSWORD, new String(smartHubSettings.actualData.password())));
		return data;
	}

	@Override
	public BiometricIntegrationDataHolder getDefaultData() {
		BiometricIntegrationDataHolder data = new BiometricIntegrationDataHolder(getName());
		data.addParam(new BioParam<>(READERS_PALMJET_ENABLED, 0));
		data.addParam(new BioParam<>(READERS_PALMJET_SMARTHUB_HOST, READERS_PALMJET_SMARTHUB_DEFAULT_HOST));
		data.addParam(new BioParam<>(READERS_PALMJET_SMARTHUB_PORT, READERS_PALMJET_SMARTHUB_DEFAULT_PORT));
		data.addParam(new BioParam<>(READERS_PALMJET_SMARTHUB_LOGIN, ""));
		data.addParam(new BioParam<>(READERS_PALMJET_SMARTHUB_PASSWORD, ""));
		return data;
	}

	@Override
	public String getName() {
		//TODO нужно переводить
		return "Biosmart PalmJet";
	}

	@Override
	public void onDeviceRewriteButtonClicked() {
		// Nothing is sent unless the user confirms.
		if (!Common.askImportantConfirm(this, Common.getStr("BiometricsEditTab.BioSmartPalmJet.RewriteConfirm"), Common.getStr("Common.confirmTitle")))
			return;

		try {
			Message message = new Message();
			message.putAsyncHeader(408);
			message.putInt(1);//индекс
			message.putStr("Readers_BioSmart_PalmJet");//данные
			Server.get().sendAsync(message);
		} catch (Message.EndOfBufferException e) {
			Common.logException(e);
		}
	}
}

/*
 * Settings panel for the ZkTeco biometric integration, holding a single checkbox for whether it is
 * enabled. setDataImplementation and getData both map the checkbox to the ZKTECO_ENABLED parameter
 * as 1 or 0. Each click notifies the editor's listeners. The rewrite action asks for confirmation,
 * then sends an asynchronous message to the server.
 */
package com.zennenia.tc.Integration.zkteco;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.BioParam;
import com.zennenia.tc.Integration.BiometricIntegrationDataHolder;
import com.zennenia.tc.param.biometrics.BiometricIntegrationDataEditor;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;

public class ZkTecoEditor extends BiometricIntegrationDataEditor
{

	private static final ZkTecoEditor INSTANCE = new ZkTecoEditor();
	public static final String ZKTECO_ENABLED = "ZKTECO_ENABLED";
	private final JCheckBox enabledCheck;

	public static ZkTecoEditor getInstance()
	{
		return INSTANCE;
	}

	private ZkTecoEditor()
	{
		super();
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		enabledCheck = new JCheckBox(Common.getStr("BiometricsEditTab.ZkTeco.Enable"));
		this.add(enabledCheck);
		this.add(Box.createVerticalStrut(20));
		// Lets listeners registered through the base class learn that the setting changed.
		enabledCheck.addActionListener(e -> notifyNotifierListeners());
	}

	@Override
	public void setDataImplementation(BiometricIntegrationDataHolder data)
	{
		// Any value other than 1 leaves the box unchecked.
		enabledCheck.setSelected(data.getParamByName(ZKTECO_ENABLED).getIntValue() == 1);
	}

	@Override
	public BiometricIntegrationDataHolder getData()
	{
		// A new holder is built on each call, tagged with the name returned by getName.
		BiometricIntegrationDataHolder data = new BiometricIntegrationDataHolder(getName());
		data.addParam(new BioParam<>(ZKTECO_ENABLED, enabledCheck.isSelected() ? 1 : 0));
		return data;
	}

	@Override
	public String getName()
	{
		return "ZkTeco";
	}

	@Override
	public void onDeviceRewriteButtonClicked()
	{
		if (!Common.askConfirm(this, Common.getStr("BiometricsEditTab.ZkTeco.RewriteConfirm"))) {
			return;
		}
		try
		{
			Message xM = new Message();
			xM.putAsyncHeader(350);
			xM.putInt(2);
			// No reply is read here, and only Message.EndOfBufferException is caught and logged.
			Server.get().sendAsync(xM);
		}
		catch (Message.EndOfBufferException e)
		{
			Common.logException(e);
		}
	}
}

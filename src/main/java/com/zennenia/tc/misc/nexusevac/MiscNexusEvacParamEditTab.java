/*
 * Settings tab for the evacuation alarm that wraps MiscNexusEvacEditor in a checkbox panel.
 * cfgToPanel ticks the box only when the stored AP id is positive. panelToCfg stores the AP (0
 * when unticked) and the sound, then refreshes the alarm's subscription so the new AP takes effect
 * at once.
 */
package com.zennenia.tc.misc.nexusevac;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.tools.editor.CheckboxPanel;
import com.zennenia.tc.tools.editor.OptionalData;

import java.awt.FlowLayout;

public class MiscNexusEvacParamEditTab extends ParamEditTab
{
	public static String NAME = Common.getStr("Misc.NexusEvac.ParamTab.Title");

	private final CheckboxPanel<MiscNexusEvacSettings> evacSettingsPanel;

	public MiscNexusEvacParamEditTab()
	{
		setLayout(new FlowLayout(FlowLayout.LEADING, 10, 10));

		evacSettingsPanel = new CheckboxPanel<>(
				Common.getStr("Misc.NexusEvac.ParamTab.AutomaticSwitch"),
				new MiscNexusEvacEditor()
		);

		evacSettingsPanel.addNotifierListener(this::notifyChangeListeners);

		add(evacSettingsPanel);
	}

	@Override
	public void cfgToPanel()
	{
		int apID = Globals.get().getInt("MISC_NEXUSEVAC_AP");
		String soundName = Globals.get().getString("MISC_NEXUSEVAC_SOUND");

		boolean showSettings = apID > 0;
		evacSettingsPanel.setData(new OptionalData<>(showSettings, new MiscNexusEvacSettings(apID, soundName)));
	}

	@Override
	public void panelToCfg()
	{
		// If getData throws, the fallback is unticked with no data: the AP becomes 0, the sound
		// setting is left unchanged, and updateSubscription then unsubscribes the alarm.
		OptionalData<MiscNexusEvacSettings> settings = Common.getOrDefaultSafe(
				evacSettingsPanel::getData, // Can throw IncompleteEntityException
				new OptionalData<>(false, null) // Should not normally be used
		);

		Globals.get().setInt("MISC_NEXUSEVAC_AP", settings.isPresent ? settings.actualData.apID : 0);
		// Settings that are filled in but unticked still save their sound name.
		if (settings.actualData != null)
			Globals.get().setString("MISC_NEXUSEVAC_SOUND", settings.actualData.soundName);

		MiscNexusEvacAlarm.get().updateSubscription();
	}

	@Override
	public boolean validateData()
	{
		return true;
	}
}

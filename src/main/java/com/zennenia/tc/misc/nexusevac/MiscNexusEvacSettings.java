package com.zennenia.tc.misc.nexusevac;

/**
 * AP id and alarm sound name
 */
public class MiscNexusEvacSettings
{
	public final int apID;
	public final String soundName;

	public MiscNexusEvacSettings(int apID, String soundName)
	{
		this.apID = apID;
		this.soundName = soundName;
	}
}

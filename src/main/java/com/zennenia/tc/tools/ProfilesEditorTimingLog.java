/*
 * Writes timing log lines for profile editor operations when a boolean configuration flag, read on
 * every call, is on. Callers pass the stamp returned by start back to end, which logs elapsed
 * milliseconds.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;

public final class ProfilesEditorTimingLog
{
	public static final String CONFIG_FLAG = "ProfilesEditorTimingLog";

	private static final String PREFIX = "PROFILES_EDITOR_TIMING ";

	private ProfilesEditorTimingLog()
	{
	}

	public static boolean isEnabled()
	{
		return Configuration.get().getValueBoolean(CONFIG_FLAG);
	}

	public static long start(String operation)
	{
		// Taken even when logging is off, so a later end still measures correctly if the flag
		// turns on in between.
		long startedAt = System.nanoTime();
		if (isEnabled())
			Common.log(PREFIX + operation + " START");
		return startedAt;
	}

	public static void end(String operation, long startedAt)
	{
		if (!isEnabled())
			return;

		// Integer division truncates, so 1,999,999 ns logs as 1.
		long durationMs = (System.nanoTime() - startedAt) / 1000000L;
		Common.log(PREFIX + operation + " END durationMs=" + durationMs);
	}

	public static void message(String message)
	{
		if (isEnabled())
			Common.log(PREFIX + message);
	}
}

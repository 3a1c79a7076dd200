/*
 * Maps numeric boot-up reason codes to named constants; codes 7 and 9 have no constant.
 */
package com.zennenia.tc.logdb;

public enum BootUpReason
{
	UNKNOWN(0),
	POWER_ON_RESET (1),
	PIN_RESET (2),
	BROWNOUT_RESET (3),
	SOFTWARE_RESET (4),
	CPU_RESET (5),
	WINDOW_WATCHDOG_RESET (6),
	INDEPENDENT_WATCHDOG_RESET(8),
	D1RST(10),
	D2RST(11),
	LPWR1RST(12),
	LPWR2RST(13);

	private final int reason;

	BootUpReason(int reason)
	{
		this.reason = reason;
	}

	public int getCode()
	{
		return reason;
	}

	/**
	 * Scans the values in order; an unmatched code such as 7 returns null.
	 */
	public static BootUpReason getReasonByCode(int code)
	{
		for (BootUpReason r: BootUpReason.values())
		{
			if (r.reason == code)
			{
				return r;
			}
		}
		return null;
	}
}

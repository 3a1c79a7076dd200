package com.dralevel.reader;

/**
 * Licence parameters of the server (e.g. "Esmart.UsbReaders", "Cards.SmartMX"), as the
 * application supplies them. A parameter that is missing or not a number counts as 0, so the
 * licensed function stays off.
 */
public interface LicenseManager
{
	/**
	 * The licence value; missing or expired parameters read as "" (or null).
	 */
	String getParam(String key);

	/**
	 * Null, "" and non-numbers such as "1.5" all read 0, so the licensed function stays off.
	 */
	default int getParamInt(String key)
	{
		String value = getParam(key);
		if (value == null || value.isEmpty())
		{
			return 0;
		}
		try
		{
			return Integer.parseInt(value);
		}
		catch (NumberFormatException ex)
		{
			return 0;
		}
	}
}

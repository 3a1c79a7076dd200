package com.dralevel.reader;

import java.util.function.Supplier;

/**
 * Settings the readers read (reader names, ports, flags). The application sets FACTORY to a
 * configuration over its own settings; until then no setting is set.
 */
public abstract class Configuration
{
	public static volatile Supplier<? extends Configuration> FACTORY = () -> new Configuration()
	{
		@Override
		public String getValue(String sParameter)
		{
			return null;
		}
	};

	public static Configuration get()
	{
		return FACTORY.get();
	}

	/**
	 * The setting's text, or null when it is not set.
	 */
	public abstract String getValue(String sParameter);

	/**
	 * The setting as a number; 0 when it is not set or not a number.
	 */
	public int getValueInt(String sParameter)
	{
		try
		{
			return Integer.parseInt(getValue(sParameter));
		}
		catch (NumberFormatException ex)
		{
			return 0;
		}
	}

	/**
	 * True for any non-zero number.
	 */
	public boolean getValueBoolean(String sParameter)
	{
		return getValueInt(sParameter) != 0;
	}
}

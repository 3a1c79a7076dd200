/*
 * Card data modes. fromName matches case-sensitively and returns null for unknown names.
 */
package com.dralevel.reader.pcsc;

public enum PcscDataMode
{
	UID, MEMORY;

	public static PcscDataMode fromName(String str)
	{
		for (PcscDataMode mode : values())
		{
			if (mode.name().equals(str))
			{
				return mode;
			}
		}
		return null;
	}
}

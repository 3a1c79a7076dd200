/*
 * Packs a selection state into the two low bits of a byte and leaves the other bits untouched. Bit
 * 0 clear means base mode, and bit 1 set means selected-or-auto. For example, setSelected(0, true)
 * gives 3, for which isBaseMode is false and isSelectedOrAuto is true, and setBaseMode(3) gives 0
 * again.
 */
package com.zennenia.tc.personal.filtertree;

public class PersonalDescriptors
{
	private static final int BASE_MODE_BIT = 0;
	private static final int SELECTED_OR_AUTO_MODE_BIT = 1;


	public static boolean isBaseMode(byte descriptor)
	{
		return (descriptor & (1 << BASE_MODE_BIT)) == 0;
	}

	public static boolean isSelectedOrAuto(byte descriptor)
	{
		return (descriptor & (1 << SELECTED_OR_AUTO_MODE_BIT)) > 0;
	}

	public static byte setBaseMode(byte descriptor)
	{
		byte result = descriptor;
		// set both base-mode-bits to zero
		result &= ~(1 << BASE_MODE_BIT);
		// Bit 1 is cleared together with bit 0, so a base-mode byte never also reads as selected.
		result &= ~(1 << SELECTED_OR_AUTO_MODE_BIT);
		return result;
	}

	public static byte setSelected(byte descriptor, boolean isSelected)
	{
		byte result = descriptor;
		// set base-mode active
		result |= (1 << BASE_MODE_BIT);

		if (isSelected)
		{
			result |= (1 << SELECTED_OR_AUTO_MODE_BIT);
		} else
		{
			result &= ~(1 << SELECTED_OR_AUTO_MODE_BIT);
		}
		return result;
	}
}

/*
 * Defines two item kinds, DEVICE and GROUP; each constant overrides the abstract getTypeName to
 * return a string equal to its own constant name.
 */
package com.zennenia.tc.hw;

public enum HwItemType
{
// ================================================================================================
	DEVICE
	{
		@Override
		public final String getTypeName()
		{
			return "DEVICE";
		}
	},
	GROUP
	{
		@Override
		public final String getTypeName()
		{
			// This matches what the built-in name() returns for this constant.
			return "GROUP";
		}
	};
// ================================================================================================
	public abstract String getTypeName();
// ================================================================================================
}

/*
 * Two cardholder kinds, each constant returning its own fixed integer code.
 */
package com.zennenia.tc.mr;

public enum BleCardholderType
{
	EMP
	{
		@Override
		public int getCode()
		{
			return 0;
		}
		
	},

	GUEST
	{
		@Override
		public int getCode()
		{
			return 1;
		}
		
	};
	
	public abstract int getCode();
}

/*
 * Defines the two MIFARE Plus variants, found by exact constant name and shown as text looked up
 * by that name.
 */
package com.zennenia.tc.reader.mifare.Plus;

import com.zennenia.tc.Common;

public enum MifarePlusType
{
	PLUS_S,
	PLUS_X,
	;

	public static MifarePlusType fromName( final String name )
	{
		for ( final MifarePlusType mt : MifarePlusType.values() )
		{
			if ( mt.name().equals( name ) )
			{
				return mt;
			}
		}
		// Matching is case-sensitive, so unknown or null names fall through to null.
		return null;
	}

	@Override
	public String toString()
	{
		// For PLUS_S the key is Mifare.Plus.Type.PLUS_S.
		return Common.getStr( "Mifare.Plus.Type." + name() );
	}
}

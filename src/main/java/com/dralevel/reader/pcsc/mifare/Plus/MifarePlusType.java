/*
 * Lists the MIFARE Plus variants and maps an exact, case-sensitive constant name back to its
 * value, giving null when none matches.
 */
package com.dralevel.reader.pcsc.mifare.Plus;

public enum MifarePlusType
{
    PLUS_S, PLUS_X;

    public static MifarePlusType fromName( final String name )
    {
        for( MifarePlusType v : values() )
        {
            if( v.name().equals(name) )
                return v;
        }
        return null;
    }
}

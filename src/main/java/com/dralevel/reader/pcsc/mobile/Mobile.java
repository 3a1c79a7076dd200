/*
 * Groups the Mode and Policy enums, each able to look up a constant by position and returning null
 * when no constant has it.
 */
package com.dralevel.reader.pcsc.mobile;

public class Mobile
{
    public enum Mode
    {
        DISABLED, SIMPLE, ADVANCED;

        /**
         * For example, 1 gives SIMPLE and 3 gives null.
         */
        public static Mode fromOrdinal( final int ordinal )
        {
            for( Mode v : values() )
            {
                if( v.ordinal() == ordinal )
                    return v;
            }
            return null;
        }
    }

    public enum Policy
    {
        APP_LAUNCHED, DEV_UNLOCKED, ALWAYS;

        public static Policy fromOrdinal( final int ordinal )
        {
            for( Policy v : values() )
            {
                if( v.ordinal() == ordinal )
                    return v;
            }
            return null;
        }
    }
}

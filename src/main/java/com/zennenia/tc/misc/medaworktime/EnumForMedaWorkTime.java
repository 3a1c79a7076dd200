/*
 * Lists modes whose display text comes from Common.getStr, keyed by the constant name.
 */
package com.zennenia.tc.misc.medaworktime;

import com.zennenia.tc.Common;

public class EnumForMedaWorkTime
{
    public static enum Mode 
	{
    	BY_FACT,
    	FIRST_TO_LAST,
        BY_EXCEPT_BREAK,
    	BY_SCHEDULE,
    	BY_COMMING;    		

    	/**
    	 * For BY_FACT the key passed is "EnumForMedaWorkTime.Mode.Name.BY_FACT".
    	 */
    	public String toString() {
            return Common.getStr("EnumForMedaWorkTime.Mode.Name." + name());
        }    
    };
}

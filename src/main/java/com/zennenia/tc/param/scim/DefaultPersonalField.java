/*
 * Lists default personal fields; toString returns the localized label under
 * "ScimParamTab.DefaultPersonalField." plus the constant name.
 */
package com.zennenia.tc.param.scim;

import com.zennenia.tc.Common;

enum DefaultPersonalField
{
    LOGIN,
    NAME,
    EMAIL,
    ROLE,
    NUMBER;

    @Override
    public String toString ()
    {
        return Common.getStr ( "ScimParamTab.DefaultPersonalField." + name () );
    }
}

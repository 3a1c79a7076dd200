/*
 * Supplies two variables, CURRENTDATE and CURRENTDATETIME. Their values are the current moment
 * formatted by Common at the time of the call; getVarValue returns null for any other name.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.vars.CondVar;

import java.util.Date;
import java.util.Vector;

public class VarDataSourceStatic implements StringVarDataSource {
    public static Vector<CondVar> getVars() {
        final Vector<CondVar> r = new Vector<>();
        r.add(new CondVar("CURRENTDATE"));
        r.add(new CondVar("CURRENTDATETIME"));
        return r;
    }

    @Override
    public String getVarValue(final String vn) {
        if ("CURRENTDATE".equals(vn)) {
            return Common.formatDate(new Date());
        }

        if ("CURRENTDATETIME".equals(vn)) {
            return Common.formatDatetime(new Date());
        }

        return null;
    }
}

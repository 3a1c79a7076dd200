/*
 * Holds one column's name, post-processing rule, rule parameter and type, and writes them to a
 * Message as four strings then the type's side parameter index, in that order.
 */
package com.zennenia.tc.param.extdbsyncV2.onec;

import com.zennenia.tc.param.extdbsyncV2.ColumnParam;
import com.zennenia.tc.param.extdbsyncV2.ColumnParamType;
import com.zennenia.tc.server.Message;

class Column{
    public String name = "";
    public PostProcRule postProcRule = PostProcRule.NONE;
    public String postProcRuleParam1 = "";
    public ColumnParam type = new ColumnParam(ColumnParamType.ID);

    @Override    
    public String toString(){
        // A null or empty name prints as "?".
        return (name!=null && name.length()>0) ? name : "?";
    }

    public void put( Message m ) throws Message.EndOfBufferException {
        m.putStr(name);
        m.putStr(postProcRule.name());
        m.putStr(postProcRuleParam1);
        m.putStr(type.type.name());
        m.putInt(type.sideParamIdx);  
    }
}

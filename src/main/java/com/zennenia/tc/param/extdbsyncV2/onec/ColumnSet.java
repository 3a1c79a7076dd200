package com.zennenia.tc.param.extdbsyncV2.onec;

import com.zennenia.tc.server.Message;

import java.util.ArrayList;

/**
 * Keeps columns in order and writes each to a Message, then an empty string marking the end.
 */
class ColumnSet{
    public ArrayList<Column> data = new ArrayList<>();
    
    @Override
    public ColumnSet clone(){
        ColumnSet r = new ColumnSet();
        // ArrayList clone is shallow, so both sets share the same Column objects.
        r.data = (ArrayList<Column>) data.clone();
        return r;
    }
    
    public void put( Message m ) throws Message.EndOfBufferException {
        for(Column col:data)
            col.put(m);
        m.putStr("");
    }
}

/*
 * Base of repository rows: stores the memory id and has each subclass supply its primary key and
 * changed columns.
 */
package com.zennenia.tc.param.ind.repos.rows;

public abstract class Row {


    public static final Object[] PRIMARY_KEY_UNDEFINED = new Object[0];


    private long mMemoryId;


    protected Row(long memoryId) {
        mMemoryId = memoryId;
    }


    public long memoryId() {
        return mMemoryId;
    }


    public abstract Object[] primaryKey();
    public abstract Object[] changes(Row comparedRow);


}

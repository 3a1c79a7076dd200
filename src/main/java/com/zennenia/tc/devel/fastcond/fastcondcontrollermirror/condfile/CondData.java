/*
 * Base for records kept in the condition file: subclasses serialise themselves through getBytes,
 * while CondFile fills in the id and the head block pointer of the stored chain.
 */
package com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.condfile;

public abstract class CondData {
    /**
     * -1 until CondFile.addCond assigns an id; addCond skips records holding any other value.
     */
    private int condId = -1;
    private short condPtr = -1;

    public CondData() {
    }

    public byte[] getPtrBytes() {
        byte[] result = new byte[2];
        result[0] = (byte)((condPtr >> 8) & 0xFF);
        result[1] = (byte)(condPtr & 0xFF);
        return result;
    }

    public void setPtr(short ptr) {
        this.condPtr = ptr;
    }

    public short getPtr(){
        return this.condPtr;
    }

    public void setCondId(int id) {
        this.condId = id;
    }

    public int getCondId() {
        return condId;
    }

    public abstract byte[] getBytes();
}

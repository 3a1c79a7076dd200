/*
 * Serialises an ordered list of CondDesc records as their block pointers: a page byte of 1, two
 * bytes per entry with the high byte first, and an FF FF end mark, giving 1 + 2n + 2 bytes.
 */
package com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.condfile;

import java.util.Vector;

public class CondList extends CondData {
    private Vector<CondDesc> list;

    public CondList() {

    }

    public void setList(Vector<CondDesc> list) {
        this.list = list;
    }

    public Vector<CondDesc> getList() {
        return list;
    }

    public byte[] getBytes() {
        byte[] result = new byte[1 + list.size() * 2 + 2];
        int offset = 0;
        result[offset++] = 1; // Номер страницы
        for (int i = 0; i < list.size(); i++) {
            // Pointers are read at this moment, so a CondDesc not yet added still has -1 and
            // appears as FF FF.
            byte[] condPtr = list.get(i).getPtrBytes();
            result[offset++] = condPtr[0];
            result[offset++] = condPtr[1];
        }

        result[offset++] = (byte) 0xFF;
        result[offset++] = (byte) 0xFF;

        return result;
    }
}

/*
 * A sound that holds only a name, with -1 ids and a stream factory for sound id -1; toString shows
 * just the name.
 */
package com.zennenia.tc.param.ind.utils;

import com.zennenia.tc.param.ind.repos.rows.IndicationSound;

public class DummySound extends IndicationSound {
    public DummySound(String name){
        super(-1L, -1, name, new IndSndInputStreamFactory(-1), false);
    }

    @Override
    public String toString() {
        return super.getName();
    }
}

/*
 * Groups up to eight reader configurations in fixed slots; the JSpecify annotations mark every
 * slot as allowed to be null.
 */
package com.zennenia.tc.hwtab.jsonconf.dto.records;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

@Builder
public record FullReadersConfig(
        @Nullable ReadersConfig reader1 ,
        @Nullable ReadersConfig reader2 ,
        @Nullable ReadersConfig reader3 ,
        @Nullable ReadersConfig reader4 ,
        @Nullable ReadersConfig reader5 ,
        @Nullable ReadersConfig reader6 ,
        @Nullable ReadersConfig reader7 ,
        @Nullable ReadersConfig reader8
) {
    public FullReadersConfig(){
        // Unlike the access point set, the defaults leave all eight reader slots null, so code
        // reading a slot has to handle null.
        this(
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null
        );
    }
}

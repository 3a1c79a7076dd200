/*
 * Checks that CachedData built from Cache.WILL_FETCH answers getBytes with null and does not
 * block.
 */
package com.zennenia.tc.cacheddata;

import com.zennenia.tc.cache.Cache;
import com.zennenia.tc.tools.image.RasterImage;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

/** Cached image data given as bytes. */
class CachedDataTest {

    @Test
    void bytesGivenAsThePendingFetchMarkerReadAsNoDataInsteadOfWaitingForever() {
        CachedData<RasterImage> data = new CachedData<>(RasterImage.class, Cache.WILL_FETCH);
        // assertTimeoutPreemptively runs getBytes on another thread and fails after five seconds
        // if it has not returned; otherwise its result goes to assertNull.
        assertNull(assertTimeoutPreemptively(Duration.ofSeconds(5), data::getBytes));
    }
}

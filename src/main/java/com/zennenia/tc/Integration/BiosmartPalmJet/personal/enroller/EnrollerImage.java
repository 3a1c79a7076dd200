/*
 * Holds one scanner image with its dimensions. The compact constructor requires non-null bytes and
 * checks that width and height lie between 0 and Integer.MAX_VALUE.
 */
package com.zennenia.tc.Integration.BiosmartPalmJet.personal.enroller;

import com.zennenia.tc.RangeAssertions;

import java.util.Arrays;
import java.util.Objects;

/**
 * Zdjęcie ręki
 * @param bytes Bajty zdjęcia
 * @param width Szerokość zdjęcia
 * @param height Wysokość zdjęcia
 */
public record EnrollerImage(
    byte[] bytes,
    int width,
    int height
) {
    /**
     * Konstruktor
     */
    public EnrollerImage {
        Objects.requireNonNull(bytes);
        RangeAssertions.assertInRangeInclusive(width, 0, Integer.MAX_VALUE, "width");
        RangeAssertions.assertInRangeInclusive(height, 0, Integer.MAX_VALUE, "height");
    }

    @Override
    public String toString() {
        // Prints the byte contents with Arrays.toString, where a record's default toString would
        // show only the array's identity.
        return "EnrollerImage{" +
            "bytes=" + Arrays.toString(bytes) +
            ", width=" + width +
            ", height=" + height +
            '}';
    }
}

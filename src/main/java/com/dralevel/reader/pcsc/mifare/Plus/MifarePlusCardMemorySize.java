/*
 * Enumerates the three MIFARE Plus memory sizes, each printing as its short label, such as "1K",
 * through toString.
 */
package com.dralevel.reader.pcsc.mifare.Plus;

public enum MifarePlusCardMemorySize
{
    PLUS_1K("1K"), PLUS_2K("2K"), PLUS_4K("4K");

    private final String shortName;

    MifarePlusCardMemorySize(String shortName)
    {
        this.shortName = shortName;
    }

    @Override
    public String toString()
    {
        return shortName;
    }
}

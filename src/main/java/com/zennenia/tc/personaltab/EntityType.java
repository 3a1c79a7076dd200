package com.zennenia.tc.personaltab;

/**
 * Kind of record a messenger chat id is bound to; stored and passed by name().
 */
public enum EntityType {
    /**
     * Values are stored by name(), so renaming or removing a constant breaks stored rows.
     */
    EMP,
    AUTO_OFFICIAL,
    ACTION
}

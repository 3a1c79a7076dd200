/*
 * Names which common field of an edited object changed, carried by CommonChangeEvent.
 */
package com.zennenia.tc.personaltab.events;

public enum CommonProperties {
    OBJECT_TYPE,
    PARENT,
    NAME,
    POSITION,
    NUMBER,
    DESCRIPTION,
    BADGES,
    PIN_CODE,
    DEV_ACCESS,
    ACCESS_PERIOD,
    START_END_TIME_PERIOD,
    SIDE_PARAMS
}

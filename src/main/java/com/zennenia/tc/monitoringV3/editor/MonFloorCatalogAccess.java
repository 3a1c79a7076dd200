/*
 * Floor catalog access states drawn by FloorAccessStateView: full or none.
 */
package com.zennenia.tc.monitoringV3.editor;

public enum MonFloorCatalogAccess
{
    FULL,
    NO,
}

/*
 * Holds one side-param value keyed by tableId, objId and paramIdx, stored as text.
 */
package com.zennenia.tc.fileimport.model.core.entities;

public record SideParamValueEntity(int tableId, int objId, int paramIdx, String value) {
}

/*
 * Decoded read reply; both modes are -1 when resultCode is 1.
 */
package com.zennenia.tc.hwtab.confedit.settings.model.responce;

public record GetSettingsResponse(int resultCode, int mainMode, int additionalMode) {
}

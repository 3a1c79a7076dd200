/*
 * Decoded save reply that holds only the server's result code.
 */
package com.zennenia.tc.hwtab.confedit.settings.model.responce;

public record SaveSettingsResponse(int resultCode) {
}

/*
 * Immutable pair of the tracker's connection state and synchronization state, as returned by
 * checkStatus.
 */
package com.zennenia.tc.tools.https.dto;

import com.zennenia.tc.tools.https.ConnectionStateS2;
import com.zennenia.tc.tools.https.SynchronizationStateS2;

public record S2StateDTO(ConnectionStateS2 connectionStateS2, SynchronizationStateS2 synchronizationStateS2) {
}

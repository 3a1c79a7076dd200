package com.zennenia.tc.StatusManager;

import lombok.Value;

/**
 * Key of a status-manager entity: its type and its id within that type. Equal by both, so it can
 * key the entity and listener maps.
 */
@Value
public class SmEntityId {
    /**
     * Fields are final under Value, so a key cannot change while it sits in a map.
     */
    String type;
    String id;
}

/*
 * Defines two report kinds, one for card issue and one for card expiration.
 */
package com.zennenia.tc.misc.cardissue;

public enum CardReportType
{
    CARD_ISSUE,
    CARD_EXPIRATION
}

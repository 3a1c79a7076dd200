package com.zennenia.tc.docrecog;

import org.junit.jupiter.api.Test;

import static com.zennenia.tc.docrecog.DocumentSmartId.TextFieldType.AUTHORITY;
import static com.zennenia.tc.docrecog.DocumentSmartId.TextFieldType.AUTHORITY_CODE;
import static com.zennenia.tc.docrecog.DocumentSmartId.TextFieldType.DRVLIC_EXPIRATION;
import static com.zennenia.tc.docrecog.DocumentSmartId.TextFieldType.NAME;
import static com.zennenia.tc.docrecog.DocumentSmartId.TextFieldType.SURNAME;
import static com.zennenia.tc.docrecog.DocumentSmartId.TextFieldType.fromSmartIdString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * How the field names of the recognition engine map to the document's fields: the more specific
 * names win over the names they contain, and unknown names are dropped.
 */
class DocumentSmartIdTest {
    @Test
    void specificNamesWinAndUnknownNamesAreDropped() {
        // "surname" contains "name" yet maps to SURNAME.
        assertEquals(SURNAME, fromSmartIdString("surname"));
        assertEquals(NAME, fromSmartIdString("name"));
        // "authority_code" contains "authority" and still maps to the more specific field.
        assertEquals(AUTHORITY_CODE, fromSmartIdString("authority_code"));
        assertEquals(AUTHORITY, fromSmartIdString("authority"));
        // The engine's "expiry_date" maps to the licence expiration field.
        assertEquals(DRVLIC_EXPIRATION, fromSmartIdString("expiry_date"));
        // Unknown names give null, even when they contain a known name such as "name".
        assertNull(fromSmartIdString("first_name"));
        assertNull(fromSmartIdString(""));
    }
}

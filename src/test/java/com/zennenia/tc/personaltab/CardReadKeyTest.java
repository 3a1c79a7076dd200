package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Main;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.login.ClientLogin;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * A card read on the personnel tab with "Set for the current item" or "Add to the current item":
 * PersonalTab.onTabCardRead hands the key editor the read key and the card serial through
 * Common.hexStringToBytes, and a reader without a serial (or File > Emulate card read) gives null.
 * The key editor reads the PIN settings from the database: needs MariaDB and the stand-in server
 * (scripts/ci-services.sh).
 */
class CardReadKeyTest {

    @Test
    void aCardReadWithoutASerialSetsAndAddsTheKey() throws Exception {
        ClientLogin.asSeededOperator();
        // the key rows' validity pickers take their formats from the client's start
        Main.setPickerFormats();
        KeySetEditor editor = new KeySetEditor(AuditPoint.createRoot(AuditPointType.MODAL, "DevelFrame.Title"));
        // This is a reader without a serial: the null goes through the same conversion PersonalTab
        // uses, and the key must end up with a null uid.
        String sUid = null;

        byte[] read = Common.strToKey("1811223300000000");
        // set replaces the editor's keys with the read one. The add below appends a second key, so
        // the sizes go 1 then 2.
        editor.set(read, null, Common.hexStringToBytes(sUid));
        KeySet value = editor.getValue();
        assertEquals(1, value.items.size());
        assertArrayEquals(read, value.items.get(0).codekey);
        assertNull(value.items.get(0).uid);

        byte[] second = Common.strToKey("1801000100000000");
        editor.add(second, null, Common.hexStringToBytes(sUid));
        value = editor.getValue();
        assertEquals(2, value.items.size());
        assertArrayEquals(second, value.items.get(1).codekey);
    }
}

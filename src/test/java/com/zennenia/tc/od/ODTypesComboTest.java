package com.zennenia.tc.od;

import com.zennenia.tc.login.ClientLogin;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The OD type picker of the OD editors, filled from ODTypesManager. Needs MariaDB with the
 * program's schema and the stand-in server (scripts/ci-services.sh).
 */
class ODTypesComboTest {

    @Test
    void aTypeCanBeSelectedWhileTheEmptyEntryIsListed() {
        ClientLogin.asSeededOperator();
        ODType type = ODTypesManager.get().addODType("OD types combo test");
        try {
            ODTypesCombo combo = new ODTypesCombo();
            // In multiple mode an empty entry is listed as well. Selecting the type must still
            // return that same object, not the empty entry.
            combo.setMult(true);

            combo.setSelection(type);

            assertSame(type, combo.getSelection());
        } finally {
            ODTypesManager.get().getODTypes().remove(type);
        }
    }
}

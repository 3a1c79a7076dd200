package com.zennenia.tc.misc.personaltabfire;

import com.zennenia.tc.login.ClientLogin;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Filtering the objects to delete keeps an id that has no tree path (not in the personal data, for
 * example removed meanwhile) in the set instead of failing. Logs in as the client does: needs
 * MariaDB and the stand-in server (scripts/ci-services.sh).
 */
class MiscFireTest {

    @Test
    void anObjectWithoutATreePathStaysInTheSet() {
        ClientLogin.asSeededOperator();
        // Integer.MAX_VALUE serves as an id with no tree path. It is copied into a HashSet because
        // Set.of is immutable and the filter works on the set it is given.
        Set<Integer> objs = new HashSet<>(Set.of(Integer.MAX_VALUE));
        MiscFire.filterObjectsToDelete(objs);
        assertEquals(Set.of(Integer.MAX_VALUE), objs);
    }
}

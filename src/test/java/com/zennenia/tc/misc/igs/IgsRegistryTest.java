/*
 * Stores five cards whose magstripe numbers straddle the range 5 to 10, loads the registry with
 * that range on the magstripe field, and checks which cards come back and in what order. A finally
 * block deletes the cards by id.
 */
package com.zennenia.tc.misc.igs;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.login.ClientLogin;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The registry's range filter on the magstripe field selects and sorts the stored cards by number.
 * Needs MariaDB and the stand-in server (scripts/ci-services.sh).
 */
class IgsRegistryTest {

    @Test
    void aMagstripeRangeWithBoundsOfDifferentLengthsKeepsTheNumbersInside() throws Exception {
        ClientLogin.asSeededOperator();
        List<IgsCard> stored = new ArrayList<>();
        try {
            for (long magstripe : new long[] {10, 5, 9, 50, 4}) {
                IgsCard c = new IgsCard();
                // The top byte 0x7A tags this test's cards, so rows already in the table are
                // skipped when reading back.
                c.mfUid = 0x7A000000L + magstripe;
                c.mfData = 0x7A000000L + magstripe;
                c.msData = magstripe;
                c.insertDbRow();
                stored.add(c);
            }
            IgsRegistry registry = new IgsRegistry();
            registry.load(IgsRegistry.CardField.MS_DATA, 5, 10);

            List<Long> loaded = new ArrayList<>();
            for (int i = 0; i < registry.getCount(); i++) {
                IgsCard c = registry.getCard(i);
                if ((c.mfData & 0xFF000000L) == 0x7A000000L) loaded.add(c.msData);
            }
            // Both bounds are inclusive, and the result is ascending although 10 was stored first;
            // 4 and 50 fall outside.
            assertEquals(List.of(5L, 9L, 10L), loaded);
        } finally {
            SqlConnection connection = SqlPool.alloc();
            try {
                for (IgsCard c : stored) connection.update("DELETE FROM MISC_IGS_REGISTRY WHERE ID=?", c.id);
            } finally {
                SqlPool.release(connection);
            }
        }
    }
}

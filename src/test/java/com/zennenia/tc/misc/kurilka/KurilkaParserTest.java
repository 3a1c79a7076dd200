/*
 * Inserts two employees, puts only one of them into an owner filter padded to 201 ids, runs the
 * smoking room parser over today, and collects the names it dispatches. The personal data cache is
 * refreshed after the inserts and again after the cleanup, so the parser and later code see the
 * current table.
 */
package com.zennenia.tc.misc.kurilka;

import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.login.ClientLogin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The smoking room report's parser reports the employees its owner filter selects, also when the
 * filter holds more ids than fit into the SQL list. Needs MariaDB and the stand-in server
 * (scripts/ci-services.sh).
 */
class KurilkaParserTest {

    /**
     * Shared prefix of both inserted names, which the assertion compares against.
     */
    private static final String NAME = "Kurilka parser test";

    @Test
    void aFilterTooLargeForTheSqlListStillSelectsItsEmployees() throws Exception {
        ClientLogin.asSeededOperator();
        SqlConnection c = SqlPool.alloc();
        try {
            c.update("INSERT INTO PERSONAL (PARENT_ID,TYPE,NAME,STATUS) VALUES (0,'EMP',?,'AVAILABLE')", NAME + " selected");
            int selected = c.queryLastAutoId("PERSONAL");
            c.update("INSERT INTO PERSONAL (PARENT_ID,TYPE,NAME,STATUS) VALUES (0,'EMP',?,'AVAILABLE')", NAME + " other");
            int other = c.queryLastAutoId("PERSONAL");
            try {
                Database.getPersonalDataHolder().updateFromDb();
                // 201 ids: one more than the filter lists in SQL.
                Set<Integer> ids = new HashSet<>();
                ids.add(selected);
                // The padding ids are negative, so they enlarge the filter but match none of the
                // inserted rows.
                for (int i = 1; i <= 200; i++)
                    ids.add(-i);

                List<String> names = new ArrayList<>();
                KurilkaParser parser = new KurilkaParser();
                parser.setDateRange(new Date(), new Date());
                parser.setOwnerFilter(new IdFilter(true, ids, false));
                parser.setEventDispatcher((sName, territoryMilliseconds, smokingMilliseconds) -> names.add(sName));
                parser.parse();

                // Exactly one name comes back: the filtered employee is reported and the other,
                // left out of the filter, is not, so the oversized filter still narrows the
                // result.
                assertEquals(List.of(NAME + " selected"), names);
            } finally {
                c.update("DELETE FROM PERSONAL WHERE ID IN (?, ?)", selected, other);
                Database.getPersonalDataHolder().updateFromDb();
            }
        } finally {
            SqlPool.release(c);
        }
    }
}

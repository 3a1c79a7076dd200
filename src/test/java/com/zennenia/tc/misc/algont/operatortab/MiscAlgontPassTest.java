package com.zennenia.tc.misc.algont.operatortab;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.guestmngtab.GuestData;
import com.zennenia.tc.login.ClientLogin;

import org.junit.jupiter.api.Test;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EnumSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The pass rules the inspection tabs rest on: the suspect areas as the operator tab writes them
 * ("x,y,w,h;...") and reads them back, and the states that count as "entered the main area"; a
 * selected pass read from its row with the person bound to it (logs in as the client does: needs
 * MariaDB and the stand-in server, scripts/ci-services.sh).
 */
class MiscAlgontPassTest {

    @Test
    void suspectAreasAreReadInTheFormTheOperatorTabWrites() {
        // 7 is only the pass id; these tests read nothing from the database.
        MiscAlgontPass pass = new MiscAlgontPass(7);
        // The order is x,y,w,h, and the trailing ';' adds no area, so this text gives exactly two
        // areas.
        pass.parseAndSetSuspectAreas("10,20,30,40;1,2,3,4;");
        ArrayList<SuspectArea> areas = pass.getSuspectAreas();
        assertEquals(2, areas.size());
        assertEquals(10, areas.get(0).x);
        assertEquals(20, areas.get(0).y);
        assertEquals(30, areas.get(0).width);
        assertEquals(40, areas.get(0).height);
        assertEquals(4, areas.get(1).height);
    }

    @Test
    void brokenEntriesAreSkippedAndNoTextMeansNoAreas() {
        MiscAlgontPass pass = new MiscAlgontPass(7);
        // "1,2,3" has too few numbers and "a,b,c,d" holds none, so both are skipped and only
        // 5,6,7,8 is kept.
        pass.parseAndSetSuspectAreas("1,2,3;a,b,c,d;5,6,7,8");
        assertEquals(1, pass.getSuspectAreas().size());
        assertEquals(5, pass.getSuspectAreas().get(0).x);

        // an earlier pass's rectangles must not stay drawn
        pass.parseAndSetSuspectAreas("");
        // Empty text and null both give null, not an empty list, so readers of getSuspectAreas
        // must handle null.
        assertNull(pass.getSuspectAreas());
        pass.parseAndSetSuspectAreas(null);
        assertNull(pass.getSuspectAreas());
    }

    @Test
    void onlyStatesFromTheMainAreaOnCountAsEntered() {
        EnumSet<MiscAlgontPass.PASS_STATE> entered = EnumSet.of(
                MiscAlgontPass.PASS_STATE.S_ENTERED_MAIN_AREA, MiscAlgontPass.PASS_STATE.S_EXITING_MAIN_AREA,
                MiscAlgontPass.PASS_STATE.S_FINISHED, MiscAlgontPass.PASS_STATE.G_ENTERED_MAIN_AREA,
                MiscAlgontPass.PASS_STATE.G_FINISHED);
        // This covers every state, so a new state counts as not entered unless it is added to the
        // set above.
        for (MiscAlgontPass.PASS_STATE s : MiscAlgontPass.PASS_STATE.values()) {
            assertEquals(entered.contains(s), s.hasEnteredMainArea(), s.name());
        }
        assertFalse(MiscAlgontPass.PASS_STATE.S_CHECK_GOOD.hasEnteredMainArea());
        assertTrue(MiscAlgontPass.PASS_STATE.G_FINISHED.hasEnteredMainArea());
    }

    @Test
    void theStateFilterUsesTheStateTimeColumn() {
        // the passes query ranges the chosen state's own column, named like the overview query's columns
        assertEquals("S_CHECK_BAD_TIME", MiscAlgontPass.PASS_STATE.S_CHECK_BAD.toTimeColumnName());
        // The column name is the state's name followed by _TIME.
        assertEquals("G_FINISHED_TIME", MiscAlgontPass.PASS_STATE.G_FINISHED.toTimeColumnName());
    }

    @Test
    void aSelectedPassLoadsThePersonBoundToIt() throws Exception {
        // Only this test needs the database, so only it logs in.
        ClientLogin.asSeededOperator();
        SqlConnection c = SqlPool.alloc();
        try {
            c.update("INSERT INTO MISC_ALGONT_PASSES (CHECKPOINT_ID, LICENSE_PLATE, NAME, BIRTHDATE, WHOISSUED, ADDRESS)"
                    + " VALUES (1, ?, ?, '1990-05-01', ?, ?)", "PASSTEST1", "Brown Anna", "Passport office 1", "1 Main Street");
            // The id of the inserted row is used both to select it and to delete exactly that row.
            int id = c.queryLastAutoId("MISC_ALGONT_PASSES");
            try {
                // as the passes tab loads the selected pass
                ResultSet rs = c.query("SELECT * FROM MISC_ALGONT_PASSES WHERE ID=" + id);
                assertTrue(rs.next());
                MiscAlgontPass pass = new MiscAlgontPass(id);
                pass.load(rs);
                GuestData person = pass.getGuestData();
                assertEquals("Brown Anna", person.getName());
                assertEquals("Passport office 1", person.getWhoIssued());
                assertEquals("1 Main Street", person.getAddress());
                // Only the first ten characters are compared, so any time part that toString adds
                // is ignored.
                assertEquals("1990-05-01", person.getBirthdate().toString().substring(0, 10));
            } finally {
                // The row is deleted even when an assertion fails, and this runs before the
                // connection is released.
                c.update("DELETE FROM MISC_ALGONT_PASSES WHERE ID=?", id);
            }
        } finally {
            SqlPool.release(c);
        }
    }
}

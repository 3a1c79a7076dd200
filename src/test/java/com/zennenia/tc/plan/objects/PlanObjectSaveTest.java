/*
 * Saves a TextPlanObject under a fixed ID through saveChangesToDb and reads TARGET_FLOOR and
 * ALARM_ICON back with SQL. One test saves first and changes the values afterwards, so the second
 * save runs as a change; the other sets the values before the first save. The row is deleted after
 * each test, so the tests can run in either order.
 */
package com.zennenia.tc.plan.objects;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.login.ClientLogin;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.ResultSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A plan object saved on its own (saveChangesToDb without a transaction) keeps its target floor
 * and alarm icon, whether it is written new or as a change. Logs in as the client does: needs
 * MariaDB and the stand-in server (scripts/ci-services.sh).
 */
class PlanObjectSaveTest {

    /**
     * The same ID is used by every test; the per-test cleanup removes the row so the next first
     * save writes a new one.
     */
    private static final int ID = 987_651;

    @BeforeAll
    static void loginLikeTheClient() {
        ClientLogin.asSeededOperator();
    }

    @AfterEach
    void removeTheRow() throws Exception {
        SqlConnection.staticUpdate("DELETE FROM PLANOBJECTS WHERE ID=?", ID);
    }

    /**
     * Gives the object floor 1 and a 20 by 20 size and leaves the target floor and alarm icon at
     * their defaults.
     */
    private static TextPlanObject object() {
        TextPlanObject o = new TextPlanObject();
        o.setId(ID);
        o.setFloorId(1);
        o.setWidth(20);
        o.setHeight(20);
        return o;
    }

    /**
     * The icon is compared by enum name, so ICON3 must be stored as the text "ICON3".
     */
    private static void assertStored(int targetFloor, PlanObject.AlarmIcon icon) throws Exception {
        try (ResultSet rs = SqlConnection.staticQuery("SELECT TARGET_FLOOR, ALARM_ICON FROM PLANOBJECTS WHERE ID=?", ID)) {
            assertTrue(rs.next());
            assertEquals(targetFloor, rs.getInt("TARGET_FLOOR"));
            assertEquals(icon.name(), rs.getString("ALARM_ICON"));
        }
    }

    @Test
    void aChangedTargetFloorAndAlarmIconAreStored() throws Exception {
        TextPlanObject o = object();
        o.saveChangesToDb();
        o.setTargetFloorId(5);
        o.setAlarmIcon(PlanObject.AlarmIcon.ICON3);
        // Changing the setters after the first save leaves the object MODIFIED; the second save
        // brings it back to INSYNC.
        assertEquals(PlanEntity.PersistState.MODIFIED, o.getPersistState());

        o.saveChangesToDb();

        assertEquals(PlanEntity.PersistState.INSYNC, o.getPersistState());
        assertStored(5, PlanObject.AlarmIcon.ICON3);
    }

    @Test
    void aNewObjectIsStoredWithItsTargetFloorAndAlarmIcon() throws Exception {
        TextPlanObject o = object();
        o.setTargetFloorId(7);
        o.setAlarmIcon(PlanObject.AlarmIcon.ICON2);

        o.saveChangesToDb();

        assertStored(7, PlanObject.AlarmIcon.ICON2);
    }
}

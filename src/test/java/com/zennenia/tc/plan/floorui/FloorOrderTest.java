package com.zennenia.tc.plan.floorui;

import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.plan.objects.PlanDataHolder;
import com.zennenia.tc.plan.objects.PlanFloor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.ResultSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The plans tab's floor list: moving a plan up puts it before its upper neighbour, and that order
 * is what the next start reads from the database (both plans' order indexes are stored). Logs in
 * as the client does: needs MariaDB and the stand-in server (scripts/ci-services.sh).
 */
class FloorOrderTest {

    @BeforeAll
    static void loginLikeTheClient() {
        ClientLogin.asSeededOperator();
    }

    private static PlanFloor addPlan(PlanDataHolder holder, String name) throws Exception {
        PlanFloor floor = new PlanFloor();
        floor.setName(name);
        // The new plan goes after the current last order index under 0, so two calls in a row put
        // lower right after upper.
        floor.setOrderIdx(holder.getLastChildOrderIndex(0) + 1);
        holder.addFloor(floor);
        return floor;
    }

    private static int storedOrder(PlanFloor floor) throws Exception {
        // The order is read from the database rather than from the object, since the next start
        // loads it from there.
        try (ResultSet rs = SqlConnection.staticQuery("SELECT ORDERIDX FROM PLANFLOORS WHERE ID=?", floor.getId())) {
            assertTrue(rs.next());
            return rs.getInt(1);
        }
    }

    @Test
    void aPlanMovedUpIsStoredBeforeItsUpperNeighbour() throws Exception {
        PlanDataHolder holder = Database.getPlanDataHolder();
        PlanFloor upper = addPlan(holder, "Order test upper");
        PlanFloor lower = addPlan(holder, "Order test lower");
        try {
            FloorListPanel list = new FloorListPanel(holder);
            list.setSelectedFloor(lower.getId());
            list.upButton.doClick();

            assertTrue(storedOrder(lower) < storedOrder(upper));
            // The in-memory indexes must match the stored ones.
            assertEquals(lower.getOrderIdx(), storedOrder(lower));
            assertEquals(upper.getOrderIdx(), storedOrder(upper));
        } finally {
            // Runs even on failure, so the shared database does not collect test plans.
            holder.delFloor(lower);
            holder.delFloor(upper);
        }
    }
}

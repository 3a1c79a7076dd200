package com.zennenia.tc.plan.objects;

import com.zennenia.tc.plan.actions.PlanPopupMenu;
import com.zennenia.tc.plan.actions.ZPosObjectsPlanAction;
import com.zennenia.tc.plan.actions.ZPosObjectsPlanAction.ZPosAction;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The drawing order of the objects on a plan floor as the popup menu's z-order commands change
 * it, and the order in which the holder keeps and visits the objects (by floor, then z-position).
 * The holder is used without its database repositories.
 */
class PlanZOrderTest {

    private PlanDataHolder holder;
    private TextPlanObject a, b, c;

    /**
     * All objects share one rectangle, so every pair overlaps and TOP and BOTTOM move past all of
     * them.
     */
    private static TextPlanObject object(int id, int floorId) {
        TextPlanObject o = new TextPlanObject();
        o.setId(id);
        o.setFloorId(floorId);
        o.setXPos(10);
        o.setYPos(10);
        o.setWidth(20);
        o.setHeight(20);
        return o;
    }

    /**
     * The reversal turns the visit into bottom-to-top order, so List.of(a, b, c) means c is on
     * top.
     */
    private List<PlanObject> floor(int floorId) {
        List<PlanObject> r = new ArrayList<>();
        holder.doForAllObjectOnTheFloor(floorId, r::add);
        return r.reversed(); // visited from the top down
    }

    private void run(ZPosAction action, PlanObject object) {
        InputHandlerActionsAdapter callback = new InputHandlerActionsAdapter();
        new ZPosObjectsPlanAction(action).doAction(new PlanObject[]{object}, callback, (PlanPopupMenu) null);
        assertTrue(callback.isRepaintRequested());
        assertTrue(callback.isDataChanged());
    }

    @BeforeEach
    void threeOverlappingObjects() {
        // Without repositories, adding objects touches no database.
        holder = new PlanDataHolder(null, null, null);
        a = object(1, 1);
        b = object(2, 1);
        c = object(3, 1);
        holder.addObject(a);
        // A floor 2 object added between floor 1 objects checks that the holder keeps objects
        // grouped by floor.
        holder.addObject(object(4, 2));
        holder.addObject(b);
        holder.addObject(c);
    }

    @Test
    void newObjectsGoOnTopAndTheHolderKeepsThemByFloor() {
        assertEquals(List.of(a, b, c), floor(1));
        assertEquals(1, floor(2).size());
        // It was added second but comes last, because floor 2 sorts after floor 1.
        assertEquals(4, holder.getObjects().lastElement().getId());
        assertTrue(holder.isOnTop(c));
    }

    @Test
    void stepsUpAndDownMoveOneObjectPastItsNeighbour() {
        // UP swaps with the next object only, not past all overlapping ones.
        run(ZPosAction.UP, a);
        assertEquals(List.of(b, a, c), floor(1));

        run(ZPosAction.DOWN, c);
        assertEquals(List.of(b, c, a), floor(1));
    }

    @Test
    void topAndBottomMovePastAllOverlappingObjects() {
        run(ZPosAction.TOP, a);
        assertEquals(List.of(b, c, a), floor(1));
        assertTrue(holder.isOnTop(a));

        run(ZPosAction.BOTTOM, c);
        assertEquals(List.of(c, b, a), floor(1));
        assertTrue(holder.isOnBottom(c));
    }
}

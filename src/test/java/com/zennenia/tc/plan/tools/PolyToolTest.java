package com.zennenia.tc.plan.tools;

import com.zennenia.tc.plan.objects.InputHandlerActionsAdapter;
import com.zennenia.tc.plan.objects.PlanDataHolder;
import com.zennenia.tc.plan.objects.PlanFloor;
import com.zennenia.tc.plan.objects.PlanObject;
import com.zennenia.tc.plan.objects.PolyPlanObject;
import com.zennenia.tc.plan.ui.GridTools;
import com.zennenia.tc.plan.ui.RenderingContext;
import com.zennenia.tc.plan.xormark.XorMark;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drawing a polyline on a plan floor with the polygon tool, segment by segment, the way the plan
 * panel drives the tool's marks (move, press, drag, release). The holder is used without its
 * database repositories.
 */
class PolyToolTest {

    private RenderingContext rc;
    private PlanDataHolder holder;

    @BeforeEach
    void halfZoomFloorWithGrid() {
        holder = new PlanDataHolder(null, null, null);
        PlanFloor floor = new PlanFloor();
        floor.setId(1);
        rc = new RenderingContext();
        rc.setScale(100);
        rc.setZoom(0.5);
        rc.setPageRect(new Rectangle(7, 13, 600, 850));
        rc.setDataHolder(holder);
        rc.setFloor(floor);
        rc.setGridAutoAlign(true);
    }

    /** One segment: press at (x1, y1), release at (x2, y2); what the release adds joins the floor. */
    private void drag(int x1, int y1, int x2, int y2) {
        PolyToolNormalXorMask tool = new PolyToolNormalXorMask();
        tool.move(rc, x1, y1, 0);
        InputHandlerActionsAdapter press = new InputHandlerActionsAdapter();
        tool.apply(rc, press);
        InputHandlerActionsAdapter release = new InputHandlerActionsAdapter();
        for (XorMark mark : press.getXorMarks()) {
            mark.move(rc, x2, y2, 0);
            mark.apply(rc, release);
        }
        release.getObjectsToAdd().forEach(holder::addObject);
    }

    private List<PolyPlanObject> polylines() {
        return holder.getObjects().stream().filter(o -> o instanceof PolyPlanObject).map(o -> (PolyPlanObject) o).toList();
    }

    @Test
    void segmentsDrawnFromTheEndOfTheSelectedPolylineExtendIt() {
        drag(100, 100, 300, 100);
        List<PolyPlanObject> polys = polylines();
        assertEquals(1, polys.size());
        Point2D.Double end = polys.get(0).getPoints().lastElement();

        int xs = (int) Math.round(rc.getPageRectX() + rc.realToScreen(end.x));
        int ys = (int) Math.round(rc.getPageRectY() + rc.realToScreen(end.y));
        drag(xs + 1, ys + 1, xs, ys + 150);

        assertEquals(1, polylines().size());
        List<Point2D.Double> points = polys.get(0).getPoints();
        assertEquals(3, points.size());
        assertEquals(end, points.get(1));
    }

    @Test
    void aNewPolylineStartsOnTheGridNodeUnderTheCursor() {
        drag(101, 99, 250, 99);
        double step = GridTools.getAutoGridStep(rc);
        PlanObject poly = polylines().get(0);
        for (Point2D.Double p : ((PolyPlanObject) poly).getPoints()) {
            assertTrue(Math.abs(p.x / step - Math.rint(p.x / step)) < 1e-9, "x " + p.x + " off the grid of " + step);
            assertTrue(Math.abs(p.y / step - Math.rint(p.y / step)) < 1e-9, "y " + p.y + " off the grid of " + step);
        }
    }
}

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
import java.util.Vector;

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
    private int lastId;

    @BeforeEach
    void halfZoomFloorWithGrid() {
        holder = new PlanDataHolder(null, null, null);
        PlanFloor floor = new PlanFloor();
        floor.setId(1);
        rc = new RenderingContext();
        // Half zoom and a page rectangle at (7, 13) mean every plan-to-screen conversion must
        // scale and add the page origin.
        rc.setScale(100);
        rc.setZoom(0.5);
        rc.setPageRect(new Rectangle(7, 13, 600, 850));
        rc.setDataHolder(holder);
        rc.setFloor(floor);
        // Auto-align snaps drawn points to the grid; the last test checks this.
        rc.setGridAutoAlign(true);
    }

    /** One segment: press at (x1, y1), release at (x2, y2); what the release adds joins the floor. */
    private void drag(int x1, int y1, int x2, int y2) {
        // A new tool per segment, so extending a polyline can only come from what is on the floor,
        // not from state kept in the tool.
        PolyToolNormalXorMask tool = new PolyToolNormalXorMask();
        // The move sets the press position before apply presses.
        tool.move(rc, x1, y1, 0);
        InputHandlerActionsAdapter press = new InputHandlerActionsAdapter();
        tool.apply(rc, press);
        InputHandlerActionsAdapter release = new InputHandlerActionsAdapter();
        // The marks the press created take the release position, then apply releases.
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

        // Converts back to screen pixels: page origin plus the plan-to-screen value, rounded.
        int xs = (int) Math.round(rc.getPageRectX() + rc.realToScreen(end.x));
        int ys = (int) Math.round(rc.getPageRectY() + rc.realToScreen(end.y));
        // The press is one pixel off the end and still counts as on it. The release is 150 pixels
        // lower.
        drag(xs + 1, ys + 1, xs, ys + 150);

        assertEquals(1, polylines().size());
        // Read from the earlier list: the polyline is extended in place, not replaced.
        List<Point2D.Double> points = polys.get(0).getPoints();
        assertEquals(3, points.size());
        assertEquals(end, points.get(1));
    }

    /** An open polyline through the given points (x, y in plan units), selected on the floor. */
    private PolyPlanObject polyline(double... xy) {
        Vector<Point2D.Double> points = new Vector<>();
        for (int i = 0; i < xy.length; i += 2) {
            points.add(new Point2D.Double(xy[i], xy[i + 1]));
        }
        PolyPlanObject poly = new PolyPlanObject();
        poly.setId(++lastId); // the holder removes objects by id
        poly.setPoints(points);
        poly.setFloorId(1);
        poly.setSelected(true);
        holder.addObject(poly);
        return poly;
    }

    /** Presses on a vertex of the selected polyline and releases it on another point. */
    private void dragVertex(PolyPlanObject poly, Point2D.Double from, Point2D.Double to) {
        InputHandlerActionsAdapter press = new InputHandlerActionsAdapter();
        // The press takes plan coordinates, while the mark's move takes screen pixels.
        poly.onMousePressed(rc, from.x, from.y, 0, false, press);
        InputHandlerActionsAdapter release = new InputHandlerActionsAdapter();
        for (XorMark mark : press.getXorMarks()) {
            mark.move(rc, (int) Math.round(rc.getPageRectX() + rc.realToScreen(to.x)), (int) Math.round(rc.getPageRectY() + rc.realToScreen(to.y)), 0);
            mark.apply(rc, release);
        }
        // Only deletions are applied: the dropped polyline goes, and the target is changed in
        // place.
        release.getObjectsToDelete().forEach(holder::deleteObject);
    }

    @Test
    void aPolylineDroppedByAnEndOnTheEndOfAnotherContinuesIt() {
        PolyPlanObject target = polyline(1, 1, 2, 1);
        PolyPlanObject byFirst = polyline(3, 3, 4, 3, 5, 3);
        // The dropped vertex merges into the target's end, so (3, 3) disappears and (4, 3), (5, 3)
        // follow (2, 1).
        dragVertex(byFirst, byFirst.getPoints().firstElement(), target.getPoints().lastElement());
        assertEquals(List.of(new Point2D.Double(1, 1), new Point2D.Double(2, 1), new Point2D.Double(4, 3), new Point2D.Double(5, 3)), target.getPoints());

        PolyPlanObject byLast = polyline(6, 5, 7, 5, 8, 6);
        // Dropping the last vertex on the target's first puts (6, 5), (7, 5) in front, and (8, 6)
        // disappears.
        dragVertex(byLast, byLast.getPoints().lastElement(), target.getPoints().firstElement());
        assertEquals(List.of(new Point2D.Double(6, 5), new Point2D.Double(7, 5), new Point2D.Double(1, 1), new Point2D.Double(2, 1),
                new Point2D.Double(4, 3), new Point2D.Double(5, 3)), target.getPoints());
        assertEquals(List.of(target), polylines());
    }

    @Test
    void aNewPolylineStartsOnTheGridNodeUnderTheCursor() {
        // The press at (101, 99) is off the grid on purpose.
        drag(101, 99, 250, 99);
        double step = GridTools.getAutoGridStep(rc);
        PlanObject poly = polylines().get(0);
        for (Point2D.Double p : ((PolyPlanObject) poly).getPoints()) {
            // Each coordinate must be a whole multiple of the step, within floating-point error.
            assertTrue(Math.abs(p.x / step - Math.rint(p.x / step)) < 1e-9, "x " + p.x + " off the grid of " + step);
            assertTrue(Math.abs(p.y / step - Math.rint(p.y / step)) < 1e-9, "y " + p.y + " off the grid of " + step);
        }
    }
}

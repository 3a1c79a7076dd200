package com.zennenia.tc.plan.tools;

import com.zennenia.tc.plan.objects.InputHandlerActions;
import com.zennenia.tc.plan.objects.PolyPlanObject;
import com.zennenia.tc.plan.objects.PolyPlanObjectVertex;
import com.zennenia.tc.plan.ui.GridTools;
import com.zennenia.tc.plan.ui.RenderingContext;
import com.zennenia.tc.plan.xormark.CrossXorMark;
import com.zennenia.tc.plan.xormark.RaysXorMark;

import java.awt.geom.Point2D;
import java.util.Vector;

/**
 * First stage of the polygon tool: a cross that follows the mouse, snapped to the end of a
 * selected open polyline or else to the grid when auto align is on. Pressing starts a segment that
 * is dragged to its end point: from a polyline end the polyline is extended by that point,
 * otherwise a new two-point polyline is created.
 */
public class PolyToolNormalXorMask extends CrossXorMark
{
	/**
	 * Set by the last move and reused by apply, so a press without a preceding move uses the snap
	 * from an older position.
	 */
	private PolyPlanObjectVertex startVertex = null;

	public void move(RenderingContext rc, int x, int y, int modifiers)
	{
		double xr = rc.screenToReal(x - rc.getPageRectX());
		double yr = rc.screenToReal(y - rc.getPageRectY());

		startVertex = rc.getDataHolder().findPolyJunctionPoint(rc, rc.getFloor().getId(), xr, yr, null);
		if (startVertex != null)
		{
			xr = startVertex.getX();
			yr = startVertex.getY();
		} else if (rc.getGridAutoAlign())
		{
			double gridStepM = GridTools.getAutoGridStep(rc);
			xr = GridTools.alignToGrid(xr, gridStepM);
			yr = GridTools.alignToGrid(yr, gridStepM);
		}
		// The cross is drawn at the snapped point, not at the raw mouse position, so it shows
		// where a press will start.
		this.x = (int) (rc.getPageRectX() + rc.realToScreen(xr));
		this.y = (int) (rc.getPageRectY() + rc.realToScreen(yr));
	}

	public void apply(RenderingContext rc, InputHandlerActions actions)
	{
		double xr = rc.screenToReal(x - rc.getPageRectX());
		double yr = rc.screenToReal(y - rc.getPageRectY());
		// The screen point is rounded to pixels: start exactly on the polyline end or grid node.
		if (startVertex != null)
		{
			xr = startVertex.getX();
			yr = startVertex.getY();
		} else if (rc.getGridAutoAlign())
		{
			double gridStepM = GridTools.getAutoGridStep(rc);
			xr = GridTools.alignToGrid(xr, gridStepM);
			yr = GridTools.alignToGrid(yr, gridStepM);
		}
		// The start point and vertex pass to the next stage in real units.
		actions.addXorMark(new SegmentXorMark(rc, xr, yr, startVertex));
	}

	/**
	 * Second stage: a rubber band line from the start point to the mouse.
	 */
	static class SegmentXorMark extends RaysXorMark
	{
		private final double x0, y0;
		private final PolyPlanObjectVertex startVertex;
		private double xr, yr;

		SegmentXorMark(RenderingContext rc, double x0, double y0, PolyPlanObjectVertex startVertex)
		{
			this.x0 = x0;
			this.y0 = y0;
			this.xr = x0;
			this.yr = y0;
			this.startVertex = startVertex;
			// The ray's fixed end is the start point converted to screen pixels.
			addFixedEndPoint((int) (rc.getPageRectX() + rc.realToScreen(x0)), (int) (rc.getPageRectY() + rc.realToScreen(y0)));
		}

		@Override
		public void move(RenderingContext rc, int xm, int ym, int modifiers)
		{
			// The spot mark stays off unless this move snaps to the other end of the polyline.
			setShowSpotMark(false);
			xr = rc.screenToReal(xm - rc.getPageRectX());
			yr = rc.screenToReal(ym - rc.getPageRectY());
			// The other end of the polyline being extended can be caught, which closes it.
			PolyPlanObjectVertex endVertex = (startVertex == null) ? null
					: startVertex.getPoly().findPolyJunctionPoint(rc, xr, yr, startVertex);
			// The hit must be on the same polyline and at a different index. The start vertex
			// itself is not a closing point.
			if (endVertex != null && endVertex.getPoly() == startVertex.getPoly() && endVertex.getIndex() != startVertex.getIndex())
			{
				xr = endVertex.getX();
				yr = endVertex.getY();
				setShowSpotMark(true);
			} else if (rc.getGridAutoAlign())
			{
				double gridStepM = GridTools.getAutoGridStep(rc);
				xr = GridTools.alignToGrid(xr, gridStepM);
				yr = GridTools.alignToGrid(yr, gridStepM);
			}
			x = (int) (rc.getPageRectX() + rc.realToScreen(xr));
			y = (int) (rc.getPageRectY() + rc.realToScreen(yr));
		}

		/**
		 * A segment shorter than 4 screen pixels is dropped.
		 */
		@Override
		public void apply(RenderingContext rc, InputHandlerActions actions)
		{
			// Measured in screen pixels, so the smallest accepted real length shrinks as the zoom
			// grows.
			if (rc.realToScreen(Math.hypot(xr - x0, yr - y0)) < 4)
				return;
			Point2D.Double end = new Point2D.Double(xr, yr);
			if (startVertex != null)
			{
				PolyPlanObject poly = startVertex.getPoly();
				// A polyline grown from its first point gets the new point at index 0; otherwise
				// the point is appended. When the end snapped to the other end, the added point
				// repeats that vertex's position.
				if (startVertex.isFirst())
					poly.getPoints().add(0, end);
				else
					poly.getPoints().add(end);
				// An extended polyline is persisted directly, while a new one goes through
				// actions.addObject.
				poly.persistNotifyModified();
			} else
			{
				// Clearing first makes the new polyline the only selected object on the floor.
				rc.getDataHolder().clearSelection(rc.getFloor().getId());
				PolyPlanObject obj = new PolyPlanObject();
				Vector<Point2D.Double> points = new Vector<>();
				points.add(new Point2D.Double(x0, y0));
				points.add(end);
				obj.setPoints(points);
				obj.setFloorId(rc.getFloor().getId());
				obj.setSelected(true);
				actions.addObject(obj);
			}
			// Repaint and data change are signalled in both branches.
			actions.requestRepaint();
			actions.fireDataChanged();
		}
	}
}

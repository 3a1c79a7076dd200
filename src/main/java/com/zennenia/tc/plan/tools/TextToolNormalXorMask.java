package com.zennenia.tc.plan.tools;

import com.zennenia.tc.plan.objects.InputHandlerActions;
import com.zennenia.tc.plan.objects.TextPlanObject;
import com.zennenia.tc.plan.ui.GridTools;
import com.zennenia.tc.plan.ui.RenderingContext;
import com.zennenia.tc.plan.xormark.CrossXorMark;
import com.zennenia.tc.plan.xormark.RectXorMark;
import com.zennenia.tc.plan.xormark.StickyFilter;

/**
 * First stage of the text tool: a cross that follows the mouse, grid snapped when auto align is
 * on. Pressing starts dragging the rectangle of the new text object.
 */
public class TextToolNormalXorMask extends CrossXorMark
{
	public void move(RenderingContext rc, int x, int y, int modifiers)
	{
		double xr = rc.screenToReal(x - rc.getPageRectX());
		double yr = rc.screenToReal(y - rc.getPageRectY());
		if (rc.getGridAutoAlign())
		{
			double gridStepM = GridTools.getAutoGridStep(rc);
			xr = GridTools.alignToGrid(xr, gridStepM);
			yr = GridTools.alignToGrid(yr, gridStepM);
		}
		this.x = (int) (rc.getPageRectX() + rc.realToScreen(xr));
		this.y = (int) (rc.getPageRectY() + rc.realToScreen(yr));
	}

	public void apply(RenderingContext rc, InputHandlerActions actions)
	{
		// x and y hold the cross position rounded to pixels. It is converted back and snapped
		// again, so the rectangle starts exactly on a grid node.
		double xr = rc.screenToReal(x - rc.getPageRectX());
		double yr = rc.screenToReal(y - rc.getPageRectY());
		if (rc.getGridAutoAlign())
		{
			double gridStepM = GridTools.getAutoGridStep(rc);
			xr = GridTools.alignToGrid(xr, gridStepM);
			yr = GridTools.alignToGrid(yr, gridStepM);
		}
		actions.addXorMark(new DragXorMark(rc, xr, yr));
	}

	/**
	 * Second stage: drags a rectangle of any proportions from the pressed corner and creates the
	 * text object in it on release.
	 */
	static class DragXorMark extends RectXorMark
	{
		private final double x0;
		private final double y0;
		private final StickyFilter stickyFilter;

		DragXorMark(RenderingContext rc, double x0, double y0)
		{
			this.x0 = x0;
			this.y0 = y0;
			final int x0s = (int) (rc.getPageRectX() + rc.realToScreen(x0));
			final int y0s = (int) (rc.getPageRectY() + rc.realToScreen(y0));
			// Mouse positions pass through this filter, started at the pressed corner in screen
			// pixels, before they reach RectXorMark.
			stickyFilter = new StickyFilter(x0s, y0s);
			setFixedPoint(x0s, y0s);
		}

		@Override
		public void move(RenderingContext rc, int x, int y, int modifiers)
		{
			stickyFilter.move(x, y);
			super.move(rc, stickyFilter.getX(), stickyFilter.getY(), modifiers);
		}

		/**
		 * A rectangle smaller than 4 screen pixels on either side is dropped.
		 */
		@Override
		public void apply(RenderingContext rc, InputHandlerActions actions)
		{
			// Min and max accept a drag in any direction. For example, pressing at 10,10 and
			// releasing at 4,7 gives x 4, y 7, w 6, h 3 in real units. xr and yr are inherited
			// from RectXorMark.
			final double x = Math.min(x0, xr);
			final double y = Math.min(y0, yr);
			final double w = Math.max(x0, xr) - x;
			final double h = Math.max(y0, yr) - y;
			if (rc.realToScreen(w) < 4 || rc.realToScreen(h) < 4)
				return;

			// Clearing first makes the new text the only selected object on the floor.
			rc.getDataHolder().clearSelection(rc.getFloor().getId());
			TextPlanObject obj = new TextPlanObject();
			obj.setFloorId(rc.getFloor().getId());
			obj.setSelected(true);
			obj.setXPos(x);
			obj.setYPos(y);
			obj.setWidth(w);
			obj.setHeight(h);
			actions.addObject(obj);

			actions.requestRepaint();
			actions.fireDataChanged();
		}
	}
}

/*
 * Moves a rectangular plan object by dragging. The constructor stores the object's screen size and
 * the offset from the mouse to its top-left corner. move() passes the mouse through a StickyFilter
 * before the base class places the rectangle, and apply() writes the inherited real position xr/yr
 * back to the object.
 */
package com.zennenia.tc.plan.objects;

import com.zennenia.tc.plan.ui.RenderingContext;
import com.zennenia.tc.plan.xormark.FixedRectXorMark;
import com.zennenia.tc.plan.xormark.StickyFilter;

/**
 * Курсор для объекта в форме прямоугольника при его перемещении
 */
public class RectMoveXorMark extends FixedRectXorMark {
	private PlanObject obj;
	private StickyFilter stickyFilter;

	public RectMoveXorMark(RenderingContext rc, PlanObject obj, int x, int y) {
		super();
		stickyFilter = new StickyFilter(x, y);
		this.obj = obj;
		int xs = (int)(rc.realToScreen(obj.getXPos()) + rc.getPageRectX());
		int ys = (int)(rc.realToScreen(obj.getYPos()) + rc.getPageRectY());
		int ws = (int)rc.realToScreen(obj.getWidth());
		int hs = (int)rc.realToScreen(obj.getHeight());
		setMouseDelta(xs - x, ys - y);
		setSize(ws, hs);
	}

	@Override
	public void move(RenderingContext rc, int x, int y, int modifiers) {
		stickyFilter.move(x, y);
		super.move(rc, stickyFilter.getX(), stickyFilter.getY(), modifiers);
	}

	@Override 
	public void apply(RenderingContext rc, InputHandlerActions actions) {
		// Nothing is written or announced when the drop position equals the current one.
		if(obj.getXPos() != xr || obj.getYPos() != yr) {
			obj.setXPos(xr);
			obj.setYPos(yr);
			actions.requestRepaint();
			actions.fireDataChanged();
		}
	}
}

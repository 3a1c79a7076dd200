/*
 * Drag outline for moving a polygon plan object. The screen polygon is copied into the mark at the
 * start point. Each mouse move first goes through a StickyFilter anchored at that start point, and
 * then the filtered point is passed to the parent mark. apply turns the final pixel offset into
 * plan units and shifts every stored point of the object by it.
 */
package com.zennenia.tc.plan.objects;

import com.zennenia.tc.plan.ui.RenderingContext;
import com.zennenia.tc.plan.xormark.PolyXorMark;
import com.zennenia.tc.plan.xormark.StickyFilter;

import java.awt.Polygon;
import java.awt.geom.Point2D;

public class PolyMoveXorMark extends PolyXorMark {
	private PolyPlanObject obj;
	private StickyFilter stickyFilter;
	
	
	public PolyMoveXorMark(PolyPlanObject obj,Polygon screenPoly,int x0,int y0) {
		super();
		stickyFilter=new StickyFilter(x0, y0);
		this.obj=obj;
		setMouseDelta(x0, y0);
		for (int i=0;i<screenPoly.npoints;i++) {
			addPoint(screenPoly.xpoints[i],screenPoly.ypoints[i]);
		}
	}

	@Override
	public void move(RenderingContext rc,int x, int y, int modifiers) {
		stickyFilter.move(x, y);
		super.move(rc,stickyFilter.getX(), stickyFilter.getY(), modifiers);
	}

	public void apply(RenderingContext rc,InputHandlerActions actions) {
		// x, y, x0 and y0 are inherited fields, so the offset is measured in screen pixels.
		double dx=rc.screenToReal(x-x0);
		double dy=rc.screenToReal(y-y0);
		// When the offset is zero, repaint, notification and saving are all skipped.
		if ((dx!=0)||(dy!=0)) {
			// Points are changed in place, so the object itself moves and no new list is made.
			for (Point2D.Double p:obj.getPoints()) {
				p.x=p.x+dx;
				p.y=p.y+dy;
			}
			actions.requestRepaint();
			actions.fireDataChanged();
			obj.persistNotifyModified();
		}
	}

}

/*
 * Resizes a rectangular plan object by dragging an edge or corner, chosen by the resize cursor
 * type given at construction. The constructor fixes the opposite corner and a mouse offset to the
 * dragged corner. move() turns the cursor into a constrained corner position: aspect ratio, Shift
 * ratio, grid, or edge-only. apply() rebuilds position and size from that corner and the fixed
 * one. A Shift press seen in move() is remembered for apply().
 */
package com.zennenia.tc.plan.objects;

import com.zennenia.tc.plan.ui.GeomTools;
import com.zennenia.tc.plan.ui.GridTools;
import com.zennenia.tc.plan.ui.RenderingContext;
import com.zennenia.tc.plan.xormark.RectXorMark;

import java.awt.Cursor;
import java.awt.geom.Point2D;

/**
 * Курсор для объекта в форме прямоугольника в режиме изменения размеров
 */
public class RectResizeXorMark extends RectXorMark {
	private PlanObject obj;
	private Cursor cursor;
	/**
	 * Set only when move() sees the Shift bit; apply() then treats an edge drag like a corner
	 * drag.
	 */
	private int modifiers;
	
	public RectResizeXorMark(RenderingContext rc, PlanObject obj, int x, int y, 
			Cursor cursor, boolean fixedAspectRatio) {
		super();
		this.obj = obj;
		this.cursor = cursor;
		this.forceAspectRatio = fixedAspectRatio;
		int xs = (int)Math.round(rc.realToScreen(obj.getXPos()) + rc.getPageRectX());
		int ys = (int)Math.round(rc.realToScreen(obj.getYPos()) + rc.getPageRectY());
		int ws = (int)Math.round(rc.realToScreen(obj.getXPos() + obj.getWidth() - obj.getXPos()));
		int hs = (int)Math.round(rc.realToScreen(obj.getHeight()));

		// Each case fixes the corner opposite the dragged one and aims the delta at the dragged
		// corner; e.g. NW fixes the bottom-right (xs+ws, ys+hs) and tracks the top-left. W shares
		// SW's corners, N shares NE's, and E, S and SE all fix the top-left. Any other cursor type
		// sets neither.
		switch(cursor.getType()) {
		case Cursor.SW_RESIZE_CURSOR:
		case Cursor.W_RESIZE_CURSOR:
			setFixedPoint(xs + ws, ys);
			setMouseDelta(xs - x, (ys + hs) - y);
			break;
		case Cursor.NW_RESIZE_CURSOR:
			setFixedPoint(xs + ws, ys + hs);
			setMouseDelta(xs - x, ys - y);
			break;
		case Cursor.S_RESIZE_CURSOR:
			setFixedPoint(xs, ys);
			setMouseDelta((xs + ws) - x, (ys + hs) - y);
			break;
		case Cursor.SE_RESIZE_CURSOR:
		case Cursor.E_RESIZE_CURSOR:
			setFixedPoint(xs, ys);
			setMouseDelta((xs + ws) - x, (ys + hs) - y);
			break;
		case Cursor.NE_RESIZE_CURSOR:
		case Cursor.N_RESIZE_CURSOR:
			setFixedPoint(xs, ys + hs);
			setMouseDelta((xs + ws) - x, ys - y);
			break;
		}
	}
	
	@Override
	public void move(RenderingContext rc, int x, int y, int modifiers) {
		// With the delta added, x/y is the dragged corner rather than the cursor.
		x += dx;
		y += dy;
		
		this.x = x;
		this.y = y;
		
		xr = rc.screenToReal(this.x - rc.getPageRectX());
		yr = rc.screenToReal(this.y - rc.getPageRectY());

		// The inherited x0/y0 serve as the fixed corner; the dragged corner is projected onto the
		// nearest line through it that follows aspectRatio.
		if(forceAspectRatio) {
			double x0r = rc.screenToReal(x0 - rc.getPageRectX());
			double y0r = rc.screenToReal(y0 - rc.getPageRectY());
			Point2D.Double resultPos = GeomTools.projectPointToNearestAspectAlignLine(aspectRatio, xr, yr, x0r, y0r);
			xr = resultPos.x;
			yr = resultPos.y;
			this.x = (int)(rc.getPageRectX() + rc.realToScreen(xr));
			this.y = (int)(rc.getPageRectY() + rc.realToScreen(yr));
			return;
		}
		// Вектор в сторонку на соответствующий шаблонный угол
		else if((modifiers & 1) != 0) {
			this.modifiers = modifiers;
			
			double x0r = rc.screenToReal(x0 - rc.getPageRectX());
			double y0r = rc.screenToReal(y0 - rc.getPageRectY());
			// Shift keeps the object's current height/width ratio instead; e.g. a 2 m wide, 1 m
			// high object gives 0.5.
			Point2D.Double resultPos = GeomTools.projectPointToNearestAspectAlignLine(obj.getHeight() / obj.getWidth(), xr, yr, x0r, y0r);
			xr = resultPos.x;
			yr = resultPos.y;
			this.x = (int)(rc.getPageRectX() + rc.realToScreen(xr));
			this.y = (int)(rc.getPageRectY() + rc.realToScreen(yr));
			return;
		} else if(rc.getGridAutoAlign()) {
			// Corner drags snap both coordinates; edge drags snap only the coordinate that moves.
			if(getCursor(rc).getType() == Cursor.SE_RESIZE_CURSOR 
					|| getCursor(rc).getType() == Cursor.SW_RESIZE_CURSOR 
					|| getCursor(rc).getType() == Cursor.NW_RESIZE_CURSOR 
					|| getCursor(rc).getType() == Cursor.NE_RESIZE_CURSOR) {
				
				double gridStepM = GridTools.getAutoGridStep(rc);
				xr = GridTools.alignToGrid(xr, gridStepM);
				yr = GridTools.alignToGrid(yr, gridStepM);
			} else if(getCursor(rc).getType() == Cursor.E_RESIZE_CURSOR 
					|| getCursor(rc).getType() == Cursor.W_RESIZE_CURSOR) {
				double gridStepM = GridTools.getAutoGridStep(rc);
				xr = GridTools.alignToGrid(xr, gridStepM);
				// The other coordinate is pinned to fixed corner + current height, so an E/W drag
				// cannot change the height.
				yr = rc.screenToReal(y0 - rc.getPageRectY()) + obj.getHeight();
			} else if(getCursor(rc).getType() == Cursor.N_RESIZE_CURSOR 
					|| getCursor(rc).getType() == Cursor.S_RESIZE_CURSOR) {
				// Likewise, N/S drags keep the width: x is pinned to fixed corner + current width.
				xr = rc.screenToReal(x0 - rc.getPageRectX()) + obj.getWidth();
				double gridStepM = GridTools.getAutoGridStep(rc);
				yr = GridTools.alignToGrid(yr, gridStepM);
			}
			
			this.x = (int)(rc.getPageRectX() + rc.realToScreen(xr));
			this.y = (int)(rc.getPageRectY() + rc.realToScreen(yr));
			return;
		} else {
			if(getCursor(rc).getType() == Cursor.E_RESIZE_CURSOR 
					|| getCursor(rc).getType() == Cursor.W_RESIZE_CURSOR) {
				yr = rc.screenToReal(y0 - rc.getPageRectY()) + obj.getHeight();
			} else if(getCursor(rc).getType() == Cursor.N_RESIZE_CURSOR 
					|| getCursor(rc).getType() == Cursor.S_RESIZE_CURSOR) {
				xr = rc.screenToReal(x0 - rc.getPageRectX()) + obj.getWidth();
			}	
		}

		// Screen x/y are recomputed from the constrained xr/yr, so the drawn mark and apply()
		// agree.
		this.x = (int)(rc.getPageRectX() + rc.realToScreen(xr));
		this.y = (int)(rc.getPageRectY() + rc.realToScreen(yr));
	}
	
	@Override
	public Cursor getCursor(RenderingContext rc) {
		// Курсор соответствует изначальному
		return Cursor.getPredefinedCursor(cursor.getType());
	}

	@Override 
	public void apply(RenderingContext rc, InputHandlerActions actions) {
		double xmin, xmax, ymin, ymax;
		// Corner, Shift and fixed-aspect drags take both corners from screen pixels. Using min/max
		// lets the drag cross the fixed corner; e.g. a fixed x of 2.0 m and a dragged x of 1.5 m
		// give xmin 1.5 and width 0.5.
		if(getCursor(rc).getType() == Cursor.SE_RESIZE_CURSOR 
				|| getCursor(rc).getType() == Cursor.SW_RESIZE_CURSOR 
				|| getCursor(rc).getType() == Cursor.NW_RESIZE_CURSOR 
				|| getCursor(rc).getType() == Cursor.NE_RESIZE_CURSOR
				|| (modifiers & 1) != 0
				|| forceAspectRatio) {
			xmin = Math.min(rc.screenToReal(x - rc.getPageRectX()), rc.screenToReal(x0 - rc.getPageRectX()));
			xmax = Math.max(rc.screenToReal(x - rc.getPageRectX()), rc.screenToReal(x0 - rc.getPageRectX()));
			ymin = Math.min(rc.screenToReal(y - rc.getPageRectY()), rc.screenToReal(y0 - rc.getPageRectY()));
			ymax = Math.max(rc.screenToReal(y - rc.getPageRectY()), rc.screenToReal(y0 - rc.getPageRectY()));
			
			// When width and height already match, the method returns without a repaint or change
			// notification.
			if(!(obj.getWidth() == xmax - xmin && obj.getHeight() == ymax - ymin)) {
				obj.setXPos(xmin);
				obj.setYPos(ymin);
				obj.setWidth(xmax - xmin);
				obj.setHeight(ymax - ymin);
			} else {
				return;
			}
		} else if(getCursor(rc).getType() == Cursor.E_RESIZE_CURSOR 
				|| getCursor(rc).getType() == Cursor.W_RESIZE_CURSOR) {
			// Edge drags use xr (or yr) directly and rebuild the other axis from the fixed corner
			// and the unchanged size.
			xmin = Math.min(xr, rc.screenToReal(x0 - rc.getPageRectX()));
			xmax = Math.max(xr, rc.screenToReal(x0 - rc.getPageRectX()));
			ymin = rc.screenToReal(y0 - rc.getPageRectY());
			ymax = rc.screenToReal(y0 - rc.getPageRectY()) + obj.getHeight();
			
			if(!(obj.getWidth() == xmax - xmin && obj.getHeight() == ymax - ymin)) {
				obj.setXPos(xmin);
				obj.setYPos(ymin);
				obj.setWidth(xmax - xmin);
				obj.setHeight(ymax - ymin);
			} else {
				return;
			}
		} else if(getCursor(rc).getType() == Cursor.N_RESIZE_CURSOR 
				|| getCursor(rc).getType() == Cursor.S_RESIZE_CURSOR) {
			xmin = rc.screenToReal(x0 - rc.getPageRectX());
			xmax = rc.screenToReal(x0 - rc.getPageRectX()) + obj.getWidth();
			ymin = Math.min(yr, rc.screenToReal(y0 - rc.getPageRectY()));
			ymax = Math.max(yr, rc.screenToReal(y0 - rc.getPageRectY()));
			
			if(!(obj.getWidth() == xmax - xmin && obj.getHeight() == ymax - ymin)) {
				obj.setXPos(xmin);
				obj.setYPos(ymin);
				obj.setWidth(xmax - xmin);
				obj.setHeight(ymax - ymin);
			} else {
				return;
			}
		}
		
		// Reached after a size change, and also, without any change, for cursor types that none of
		// the branches handle.
		actions.requestRepaint();
		actions.fireDataChanged();
	}
}

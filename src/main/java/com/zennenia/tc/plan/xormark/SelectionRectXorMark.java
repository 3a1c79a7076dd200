package com.zennenia.tc.plan.xormark;

import com.zennenia.tc.plan.objects.InputHandlerActions;
import com.zennenia.tc.plan.objects.PlanObject;
import com.zennenia.tc.plan.objects.PlanObjectConsumer;
import com.zennenia.tc.plan.ui.RenderingContext;

import java.awt.Cursor;
import java.awt.Graphics2D;

/**
 * Dashed rubber band rectangle that selects the objects on the current floor when applied.
 */
public class SelectionRectXorMark extends XorMark
{
	protected int x0,y0;       // fixed corner
	protected int x,y;         // dragged corner
	
	public SelectionRectXorMark()
	{
		x0=0;
		y0=0;
		x=0;
		y=0;
	}
	
	/**
	 * Set fixed point in screen coords
	 * @param x0
	 * @param y0
	 */
	public void setFixedPoint(int x0, int y0)
	{
		this.x0 = x0;
		this.y0 = y0;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zennenia.tc.plan.xormark.XorMark#move(com.zennenia.tc.plan.ui.RenderingContext, int, int, int)
	 * Update move to current mouse position and handle.
	 */
	public void move(RenderingContext rc, int x, int y, int modifiers)
	{
		this.x = x;
		this.y = y;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zennenia.tc.plan.xormark.XorMark#paint(java.awt.Graphics2D)
	 * Any kind of rectangular selection rectangle.
	 */
	public void paint(Graphics2D g)
	{
		// No colour is set here; XOR mode uses whatever colour the graphics context holds.
		g.setStroke(selectionCursorStroke);
		g.setXORMode(selectionCursorXorColor);
		
		int xmin,ymin;
		int xmax,ymax;
		xmin = Math.min(x0,x);
		xmax = Math.max(x0,x);
		ymin = Math.min(y0,y);
		ymax = Math.max(y0,y);
		g.drawRect(xmin,ymin,xmax-xmin,ymax-ymin);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zennenia.tc.plan.xormark.XorMark#getCursor(com.zennenia.tc.plan.ui.RenderingContext)
	 * Returns default cursor
	 */
	public Cursor getCursor(RenderingContext rc)
	{
		return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zennenia.tc.plan.xormark.XorMark#apply(com.zennenia.tc.plan.ui.RenderingContext, com.zennenia.tc.plan.objects.InputHandlerActions)
	 */
	@Override
	public void apply(RenderingContext rc, InputHandlerActions actions)
	{
		// handle selection
		int xmin,ymin;
		int xmax,ymax;
		xmin = Math.min(x0,x);
		xmax = Math.max(x0,x);
		ymin = Math.min(y0,y);
		ymax = Math.max(y0,y);
		
		// Only the min corner is shifted by the page origin; width and height are plain lengths
		// and are only scaled.
		final double xr = rc.screenToReal(xmin-rc.getPageRectX());
		final double yr = rc.screenToReal(ymin-rc.getPageRectY());
		final double wr = rc.screenToReal(xmax-xmin);
		final double hr = rc.screenToReal(ymax-ymin);
		// Every object on the floor is set, so objects outside the rect get deselected and the
		// selection is replaced, not extended.
		rc.getDataHolder().doForAllObjectOnTheFloor(rc.getFloor().getId(),new PlanObjectConsumer()
		{
			public void onPlanObject(PlanObject planObject)
			{
				planObject.setSelected(planObject.isSelectedByRect(xr,yr,wr,hr));
			}
		});
		// A repaint is requested so the new selection states become visible.
		actions.requestRepaint();
	}
}

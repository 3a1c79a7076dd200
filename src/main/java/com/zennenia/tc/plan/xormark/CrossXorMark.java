package com.zennenia.tc.plan.xormark;

import com.zennenia.tc.plan.ui.RenderingContext;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;

/**
 * Cross cursor with an empty centre, so the pixel under the pointer stays visible; subclasses
 * supply apply.
 */
public abstract class CrossXorMark extends XorMark
{
	private static final int TOTAL_SIZE = 10;
	private static final int HOLE_SIZE = 4;
	
	protected int x,y;         // mouse position
	
	public CrossXorMark()
	{
		x=0;
		y=0;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zennenia.tc.plan.xormark.XorMark#move(com.zennenia.tc.plan.ui.RenderingContext, int, int, int)
	 * Update move to current position.
	 */
	public void move(RenderingContext rc, int x, int y, int modifiers)
	{
		this.x = x;
		this.y = y;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zennenia.tc.plan.xormark.XorMark#paint(java.awt.Graphics2D)
	 * Draws a simple cross. ALl parameters are picked from static variables.
	 */
	public void paint(Graphics2D g)
	{
		g.setColor(Color.BLACK);
		g.setStroke(defaultCursorStroke);
		g.setXORMode(defaultCursorXorColor);
		
		// Each arm runs from HOLE_SIZE to TOTAL_SIZE pixels off the centre, e.g. at x=100 the left
		// arm spans 96 to 90, leaving an 8 pixel gap.
		g.drawLine(x-HOLE_SIZE, y, x-TOTAL_SIZE, y);
		g.drawLine(x+HOLE_SIZE, y, x+TOTAL_SIZE, y);
		g.drawLine(x, y-HOLE_SIZE, x, y-TOTAL_SIZE);
		g.drawLine(x, y+HOLE_SIZE, x, y+TOTAL_SIZE);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zennenia.tc.plan.xormark.XorMark#getCursor(com.zennenia.tc.plan.ui.RenderingContext)
	 * Returns default cursor.
	 */
	public Cursor getCursor(RenderingContext rc)
	{
		return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	}
}

package com.zennenia.tc.plan.xormark;

import com.zennenia.tc.plan.ui.RenderingContext;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.Vector;

/**
 * Outline of a shape being dragged, drawn as an open polyline offset by the pointer travel since
 * the grab.
 */
public abstract class PolyXorMark extends XorMark
{
	protected int x0,y0;       // mouse position on grab
	protected int x,y;         // mouse position
	protected Vector<Point> points;
	/**
	 * Arrays are reused by every paint so no allocation happens per repaint; their length always
	 * equals points.size().
	 */
	protected int[] xpoints;   // cache fo rrequested point *x0,y0 frame
	protected int[] ypoints;   // cache fo rrequested point *x0,y0 frame
	
	public PolyXorMark()
	{
		x0=0;
		y0=0;
		x=0;
		y=0;
		points = new Vector<Point>(10);
		xpoints = new int[0];
		ypoints = new int[0];
	}
	
	/**
	 * Set grab position
	 * @param x0
	 * @param y0
	 */
	public void setMouseDelta(int x0, int y0)
	{
		this.x0 = x0;
		this.y0 = y0;
	}
	
	/**
	 * Add a point in g0 frame.
	 * Must be called in the right order.
	 * @param x
	 * @param y
	 */
	public void addPoint(int x, int y)
	{
		points.add(new Point(x,y));
		// Arrays are resized on every add so paint can fill them by index without bounds checks.
		xpoints = new int[points.size()];
		ypoints = new int[points.size()];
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
	 * Polyline through the points, shifted by the mouse offset from the grab position.
	 */
	public void paint(Graphics2D g)
	{
		for (int i=0;i<points.size();i++)
		{
			Point p = points.get(i);
			// Translate by pointer travel: grabbing at x0=50 and moving to x=70 shifts every point
			// 20 pixels right.
			xpoints[i] = p.x + x - x0;
			ypoints[i] = p.y + y - y0;
		}
		
		g.setColor(Color.BLACK);
		g.setStroke(defaultCursorStroke);
		g.setXORMode(defaultCursorXorColor);
		
		// With fewer than two points nothing visible is drawn.
		g.drawPolyline(xpoints,ypoints,points.size());
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zennenia.tc.plan.xormark.XorMark#getCursor(com.zennenia.tc.plan.ui.RenderingContext)
	 * Returns a move cursor.
	 */
	public Cursor getCursor(RenderingContext rc)
	{
		return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
	}
}

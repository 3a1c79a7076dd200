package com.zennenia.tc.plan.xormark;

import com.zennenia.tc.plan.ui.GridTools;
import com.zennenia.tc.plan.ui.RenderingContext;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Rectangle of fixed size dragged by one corner, with extra rectangles moving along with it.
 */
public abstract class FixedRectXorMark extends XorMark
{
	protected int dx,dy;
	protected int x;			// mouse position or 0,0 if not moved yet
	protected double xr;		// x,y in real coords
	protected int y;
	protected double yr;
	protected int width;		// dimension of the draw rect
	protected int height;
	/**
	 * Slave rects hold offsets relative to the draw rect corner, not screen positions.
	 */
	protected Vector<Rectangle> slaveRects;	// vector of rect drawn in the rect coord frame
	
	public FixedRectXorMark()
	{
		dx=0;
		dy=0;
		x=0;
		xr=0;
		y=0;
		yr=0;
		width=0;
		height=0;
		slaveRects = new Vector<Rectangle>();
	}
	
	/**
	 * Set difference between mouse pinter coords and corner reference
	 * @param dx
	 * @param dy
	 */
	public void setMouseDelta(int dx, int dy)
	{
		this.dx = dx;
		this.dy = dy;
	}
	
	/**
	 * Set draw rect dimension
	 * @param width
	 * @param height
	 */
	public void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Add a slave rectangle in coord frame of draw rect.
	 * Slave rect print x+xoffset and y+yoffset position.
	 * @param rect
	 */
	public void addSlaveRect(Rectangle rect)
	{
		slaveRects.add(rect);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zennenia.tc.plan.xormark.XorMark#move(com.zennenia.tc.plan.ui.RenderingContext, int, int, int)
	 * Update move to current mouse position and handle.
	 */
	public void move(RenderingContext rc, int x, int y, int modifiers)
	{
		// The delta keeps the grabbed point under the pointer instead of jumping the corner to it.
		this.x = x + dx;
		this.y = y + dy;
		// The page origin is taken off before scaling, so xr and yr are relative to the page; the
		// same offset is added back when snapping.
		xr = rc.screenToReal(this.x-rc.getPageRectX());
		yr = rc.screenToReal(this.y-rc.getPageRectY());
		
		if (rc.getGridAutoAlign())
		{
			double gridStepM = GridTools.getAutoGridStep(rc);
			xr = GridTools.alignToGrid(xr,gridStepM);
			yr = GridTools.alignToGrid(yr,gridStepM);
			// Screen position is recomputed from the snapped real position so the drawn rect
			// matches what xr, yr will hold.
			this.x = (int)(rc.getPageRectX()+rc.realToScreen(xr));
			this.y = (int)(rc.getPageRectY()+rc.realToScreen(yr));
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zennenia.tc.plan.xormark.XorMark#paint(java.awt.Graphics2D)
	 * Draw rect and its slave rects.
	 */
	public void paint(Graphics2D g)
	{
		g.setColor(Color.BLACK);
		g.setStroke(defaultCursorStroke);
		g.setXORMode(defaultCursorXorColor);
		
		g.drawRect(x,y,width,height);
		for (Rectangle rect : slaveRects)
		{
			// Slave rects follow the main rect because their offsets are added to the current
			// corner.
			g.drawRect(x+rect.x,y+rect.y,rect.width,rect.height);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zennenia.tc.plan.xormark.XorMark#getCursor(com.zennenia.tc.plan.ui.RenderingContext)
	 * Returns a cross shape cursor.
	 */
	public Cursor getCursor(RenderingContext rc)
	{
		return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	}
}

/*
 * Holds the drawing state for one floor plan paint: the Graphics2D target, width and height, scale
 * and zoom, the panel, view and page rectangles, grid flags, plan data and floor, the owning
 * render panel, and highlight and permission flags. Callers fill it through setters, and drawing
 * code reads it back. The conversion methods turn lengths between screen and real units using
 * zoom, a fixed factor and scale, so zoom and scale must be nonzero. setPageRectClip needs
 * setGraphics to have been called first.
 */
package com.zennenia.tc.plan.ui;

import com.zennenia.tc.plan.objects.PlanDataHolder;
import com.zennenia.tc.plan.objects.PlanFloor;

import java.awt.Graphics2D;
import java.awt.Rectangle;

public class RenderingContext
{
	private Graphics2D graphics = null;
	private double width;
	private double height;
	/**
	 * Scale and zoom default to 1, so the conversions give finite results before any setter runs.
	 */
	private double scale = 1;
	private double zoom  = 1;

	private Rectangle panelRect = null;
	private Rectangle viewRect  = null;
	private Rectangle pageRect  = null;

	private boolean showAutoGrid    = false;
	private boolean gridAutoAlign   = false;

	private PlanDataHolder dataHolder        = null;
	private PlanFloor      floor             = null;
	private PlanRenderPanel planRenderPanel = null;
	/**
	 * Starts at -1 and changes only through setHighlightedAp, together with its flag.
	 */
	private int highlightedAp = -1;
	private boolean bHighlightedApAttFlag = false;

	private boolean readOnly = false;

	private boolean allowApMngStateControl = true;

	public RenderingContext()
	{
	}

	public void setGraphics(Graphics2D x)
	{
		this.graphics = x;
	}
	public Graphics2D getGraphics()
	{
		return this.graphics;
	}

	public void setWidth(double x)
	{
		this.width = x;
	}
	public double getWidth()
	{
		return this.width;
	}

	public void setHeight(double x)
	{
		this.height = x;
	}
	public double getHeight()
	{
		return this.height;
	}

	public void setScale(double x)
	{
		this.scale = x;
	}
	public double getScale()
	{
		return this.scale;
	}

	public void setZoom(double x)
	{
		this.zoom = x;
	}
	public double getZoom()
	{
		return this.zoom;
	}

	public void setPanelRect(Rectangle x)
	{
		this.panelRect = x;
	}
	public Rectangle getPanelRect()
	{
		return this.panelRect;
	}

	public void setViewRect(Rectangle x)
	{
		this.viewRect = x;
	}
	public Rectangle getViewRect()
	{
		return this.viewRect;
	}

	public void setPageRect(Rectangle x)
	{
		this.pageRect = x;
	}
	public Rectangle getPageRect()
	{
		return this.pageRect;
	}
	/**
	 * While pageRect is null, each page-rect getter returns 0, so clipping to an unset page gives
	 * an empty clip area.
	 */
	public int getPageRectX()
	{
		return (this.pageRect==null?0:this.pageRect.x);
	}
	public int getPageRectY()
	{
		return (this.pageRect==null?0:this.pageRect.y);
	}
	public int getPageRectW()
	{
		return (this.pageRect==null?0:this.pageRect.width);
	}
	public int getPageRectH()
	{
		return (this.pageRect==null?0:this.pageRect.height);
	}

	static public double screenToReal(double screen, double scale, double zoom)
	{
		double noZoomP  = screen/zoom;
		// Divides by zoom, then by the fixed factor, then multiplies by scale. With scale 100 and
		// zoom 2, a screen length of 5669.29 becomes 2834.65, then 1, then 100.
		double displayedM = noZoomP/2834.6456692913384;
		return displayedM*scale;
	}

	public double screenToReal(double screen)
	{
		double noZoomP  = screen/this.zoom;
		double displayedM = noZoomP/2834.6456692913384;
		return displayedM*this.scale;
	}

	static public double realToScreen(double real, double scale, double zoom)
	{
		// Does the reverse of screenToReal. A real length of 100 at scale 100 and zoom 2 becomes
		// 1, then 2834.65, then 5669.29.
		double displayedM = real/scale;
		double noZoomP  = displayedM*2834.6456692913384;
		return noZoomP*zoom;
	}

	public double realToScreen(double real)
	{
		double displayedM = real/scale;
		double noZoomP  = displayedM*2834.6456692913384;
		return noZoomP*zoom;
	}

	public double realToScreenSq(double realSq)
	{
		// Areas grow with the square of the linear factor, so the factor for one real unit is
		// squared. If realToScreen(1) is 3, an area of 4 becomes 36.
		double k = realToScreen(1);
		return realSq*k*k;
	}

	public void setPageRectClip()
	{
		// Throws NullPointerException if graphics has not been set.
		graphics.setClip(this.getPageRectX(), this.getPageRectY(), this.getPageRectW(), this.getPageRectH());
	}

	public boolean getShowAutoGrid()
	{
		return showAutoGrid;
	}

	public void setShowAutoGrid(boolean x)
	{
		showAutoGrid = x;
	}

	public boolean getGridAutoAlign()
	{
		return gridAutoAlign;
	}

	public void setGridAutoAlign(boolean x)
	{
		gridAutoAlign = x;
	}

	public PlanDataHolder getDataHolder()
	{
		return dataHolder;
	}

	public void setDataHolder(PlanDataHolder x)
	{
		dataHolder = x;
	}

	public PlanFloor getFloor()
	{
		return floor;
	}

	public void setFloor(PlanFloor x)
	{
		floor = x;
	}

	public PlanRenderPanel getPlanRenderPanel()
	{
		return planRenderPanel;
	}

	public void setPlanRenderPanel(PlanRenderPanel x)
	{
		planRenderPanel = x;
	}

	public int getHighlightedAp()
	{
		return highlightedAp;
	}

	public void setHighlightedAp(int ap, boolean bAtt)
	{
		// The index and its flag are replaced in one call; no setter changes the flag alone.
		highlightedAp = ap;
		bHighlightedApAttFlag = bAtt;
	}

	public boolean getHighlightedApAttFlag()
	{
		return bHighlightedApAttFlag;
	}

	public boolean isReadOnly() { return readOnly; }
	public void setReadOnly(boolean x) { this.readOnly = x; }

	public boolean getAllowApMngStateControl() { return allowApMngStateControl; }
	public void setAllowApMngStateControl(boolean x) { this.allowApMngStateControl = x; }
}

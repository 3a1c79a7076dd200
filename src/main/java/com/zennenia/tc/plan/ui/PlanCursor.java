/*
 * Draws a rubber-band cursor in XOR mode, where painting the same shape twice restores the pixels
 * beneath. Each change first repaints the old shape to erase it, then updates the type, anchor
 * (x0, y0) or current point (x, y), then paints the new shape. Erasing works only if rc maps
 * coordinates exactly as at the previous paint.
 */
package com.zennenia.tc.plan.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

public class PlanCursor
{

  /**
   * Zero-length dashes with square caps give selection rectangles a dotted outline.
   */
  private static Stroke selectionCursorStroke =
    new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND, 0, new float[]{0, 2, 0, 2}, 0);
  private static Stroke defaultCursorStroke = new BasicStroke(1);

  private static Color selectionCursorXorColor = Color.RED;
  private static Color defaultCursorXorColor = Color.RED;

  /**
   * Each constant draws from anchor to current point in screen units; all but OFF leave their
   * stroke and XOR mode set on g.
   */
  public enum Type
  {
    OFF   // no cursor
    {
      @Override
      public void paint(Graphics2D g, int x0, int y0, int x, int y)
      {
      }
    },
    CIRCLE_CURSOR  // 4 px radius
    {
      @Override
      public void paint(Graphics2D g, int x0, int y0, int x, int y)
      {
        g.setStroke(defaultCursorStroke);
        g.setXORMode(defaultCursorXorColor);
        g.drawOval(x - 4, y - 4, 8, 8);
      }
    },
    OVAL    // oval bounded by rectangle from (x0,y0) to (x,y)
    {
      @Override
      public void paint(Graphics2D g, int x0, int y0, int x, int y)
      {
        // min/max order the corners so width and height stay non-negative whichever way the drag
        // went.
        int x1 = Math.min(x0, x);
        int x2 = Math.max(x0, x);
        int y1 = Math.min(y0, y);
        int y2 = Math.max(y0, y);
        g.setStroke(defaultCursorStroke);
        g.setXORMode(defaultCursorXorColor);
        g.drawOval(x1, y1, x2 - x1, y2 - y1);
      }
    },
    LINE      // from (x0,y0) to (x,y)
    {
      @Override
      public void paint(Graphics2D g, int x0, int y0, int x, int y)
      {
        g.setStroke(defaultCursorStroke);
        g.setXORMode(defaultCursorXorColor);
        g.drawLine(x0, y0, x, y);
      }
    },
    RECT    // rectangle from (x0,y0) to (x,y)
    {
      @Override
      public void paint(Graphics2D g, int x0, int y0, int x, int y)
      {
        int x1 = Math.min(x0, x);
        int x2 = Math.max(x0, x);
        int y1 = Math.min(y0, y);
        int y2 = Math.max(y0, y);
        g.setStroke(defaultCursorStroke);
        g.setXORMode(defaultCursorXorColor);
        g.drawRect(x1, y1, x2 - x1, y2 - y1);
      }
    },
    SELECTION_RECT  // selection rectangle from (x0,y0) to (x,y)
    {
      @Override
      public void paint(Graphics2D g, int x0, int y0, int x, int y)
      {
        int x1 = Math.min(x0, x);
        int x2 = Math.max(x0, x);
        int y1 = Math.min(y0, y);
        int y2 = Math.max(y0, y);
        g.setStroke(selectionCursorStroke);
        g.setXORMode(selectionCursorXorColor);
        g.drawRect(x1, y1, x2 - x1, y2 - y1);
      }
    };

    public abstract void paint(Graphics2D g, int x0, int y0, int x, int y);

  }

  /**
   * Positions are stored in real units and converted through rc on each paint.
   */
  private double x0 = 0;
  private double y0 = 0;
  private double x = 0;
  private double y = 0;
  private Type type = Type.OFF;
  private boolean isDisplayed = false;

  private void paintCursor(RenderingContext rc)
  {
    double x0P = rc.realToScreen(x0);
    double y0P = rc.realToScreen(y0);
    double xP = rc.realToScreen(x);
    double yP = rc.realToScreen(y);
    //
    type.paint(rc.getGraphics(), (int)x0P, (int)y0P, (int)xP, (int)yP);
  }

  public void setDisplayed(RenderingContext rc, boolean isDisplayed)
  {
    // The early return keeps the XOR drawing in step with the flag, since a single extra paint
    // would invert it.
    if (this.isDisplayed == isDisplayed) return;
    this.isDisplayed = isDisplayed;
    paintCursor(rc);
  }

  public void setType(RenderingContext rc, Type type)
  {
    setType(rc, type, 0, 0);
  }

  /**
   * The current point is kept; the two-argument overload resets the anchor to (0, 0).
   */
  public void setType(RenderingContext rc, Type type, double x0, double y0)
  {
    if (this.type == type && this.x0 == x0 && this.y0 == y0) return;
    if (isDisplayed)
    {
      paintCursor(rc);
    }
    this.type = type;
    this.x0 = x0;
    this.y0 = y0;
    if (isDisplayed)
    {
      paintCursor(rc);
    }
  }

  /**
   * Redraws the displayed shape after the area beneath was repainted, leaving all state as it is.
   */
  public void paint(RenderingContext rc)
  {
    if (!isDisplayed) return;
    paintCursor(rc);
  }

  public void move(RenderingContext rc, double x, double y)
  {
    // An unchanged point skips the erase-and-redraw pair.
    if (this.x == x && this.y == y) return;
    if (isDisplayed)
    {
      paintCursor(rc);
    }
    type = type;
    this.x = x;
    this.y = y;
    if (isDisplayed)
    {
      paintCursor(rc);
    }
  }


}

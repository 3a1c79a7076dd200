/*
 * Chooses a grid spacing that stays readable at the current zoom, snaps values to it and draws
 * dotted grid lines. getAutoGridStep turns the pixel targets into real units through
 * RenderingContext. paintGrid(rc, …) converts the real step back to screen units and limits
 * drawing to the part of the page that is in view.
 */
package com.zennenia.tc.plan.ui;

import com.zennenia.tc.tools.AwtTools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

public class GridTools
{
  /**
   * Desired and smallest acceptable screen spacing, passed to screenToReal; both are public,
   * non-final and read on every getAutoGridStep call.
   */
  public static double OPTIMAL_GRID_SIZE_P = 15;
  public static double MINIMAL_GRID_SIZE_P = 10;
  private static Color gridColor = Color.GRAY;
  /**
   * Zero-length dashes with square caps render each grid line as dots 3 units apart.
   */
  private static Stroke gridStroke =
    new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND, 0, new float[]{0, 3, 0, 3}, 0);

  /**
   * Tries four round steps: the powers of 10 and the 5×10ⁿ values just below and just above the
   * optimal size. It keeps the closest one not below the minimal size and returns -1 if none
   * passes. For example, optimal 0.3 and minimal 0.2 reject 0.1 and 0.05, and then 1 (off by 0.7)
   * loses to 0.5 (off by 0.2).
   */
  public static double getAutoGridStep(RenderingContext rc)
  {
    double optimalM = RenderingContext.screenToReal(OPTIMAL_GRID_SIZE_P, rc.getScale(), rc.getZoom());
    double minimalM = RenderingContext.screenToReal(MINIMAL_GRID_SIZE_P, rc.getScale(), rc.getZoom());
    double bestM = -1;
    double bestMistakeM = 1000;
    //
    double n = Math.log10(optimalM);
    double n_floor = Math.floor(n);
    double n_ceil = Math.ceil(n);
    double probeM = Math.pow(10, n_floor);
    double mistakeM = Math.abs(optimalM - probeM);
    if (probeM >= minimalM && mistakeM < bestMistakeM)
    {
      bestM = probeM;
      bestMistakeM = mistakeM;
    }
    probeM = Math.pow(10, n_ceil);
    mistakeM = Math.abs(optimalM - probeM);
    if (probeM >= minimalM && mistakeM < bestMistakeM)
    {
      bestM = probeM;
      bestMistakeM = mistakeM;
    }
    n = Math.log10(optimalM / 5.0);
    n_floor = Math.floor(n);
    n_ceil = Math.ceil(n);
    probeM = Math.pow(10, n_floor) * 5;
    mistakeM = Math.abs(optimalM - probeM);
    if (probeM >= minimalM && mistakeM < bestMistakeM)
    {
      bestM = probeM;
      bestMistakeM = mistakeM;
    }
    probeM = Math.pow(10, n_ceil) * 5;
    mistakeM = Math.abs(optimalM - probeM);
    if (probeM >= minimalM && mistakeM < bestMistakeM)
    {
      bestM = probeM;
      bestMistakeM = mistakeM;
    }
    return bestM;
  }

  /**
   * Rounds to the nearest multiple: 17 with step 5 gives round(3.4) = 3, so 15. Halves round up,
   * so -2.5 steps become -2.
   */
  public static double alignToGrid(double value, double gridStep)
  {
    double gridCellNum = Math.round(value / gridStep);
    return gridCellNum * gridStep;
  }

  /**
   * Lines fall on multiples of gridStepP in the same coordinates as area, so this grid is anchored
   * at 0.
   */
  public static void paintGrid(Graphics2D g, double gridStepP, Rectangle area)
  {
    g.setColor(gridColor);
    g.setStroke(gridStroke);
    //
    long leftGridCellNum = (long)Math.ceil(area.getX() / gridStepP);
    long rightGridCellNum = (long)Math.floor((area.getX() + area.getWidth()) / gridStepP);
    //
    for (long cellNum = leftGridCellNum; cellNum <= rightGridCellNum; cellNum++)
    {
      double linePos = cellNum * gridStepP;
      g.drawLine((int)linePos, (int)area.getY(), (int)linePos, (int)(area.getY() + area.getHeight()));
    }
    //
    long topGridCellNum = (long)Math.ceil(area.getY() / gridStepP);
    long bottomGridCellNum = (long)Math.floor((area.getY() + area.getHeight()) / gridStepP);
    for (long cellNum = topGridCellNum; cellNum <= bottomGridCellNum; cellNum++)
    {
      double linePos = cellNum * gridStepP;
      g.drawLine((int)area.getX(), (int)linePos, (int)(area.getX() + area.getWidth()), (int)linePos);
    }
  }

  /**
   * Lines are counted from the page's top-left corner, so the grid moves with the page. Nothing is
   * drawn when crossRectangles returns null.
   */
  public static void paintGrid(RenderingContext rc, double gridStepM)
  {
    double gridStepP = rc.realToScreen(gridStepM);
    Graphics2D g = rc.getGraphics();
    //
    Rectangle paintAreaRect = AwtTools.crossRectangles(rc.getViewRect(), rc.getPageRect());
    //
    if (paintAreaRect == null) return;
    //
    g.setColor(gridColor);
    g.setStroke(gridStroke);
    //
    long leftGridCellNum = (long)Math.ceil((paintAreaRect.x - rc.getPageRect().x) / gridStepP);
    long rightGridCellNum = (long)Math.floor((paintAreaRect.x - rc.getPageRect().x + paintAreaRect.width) / gridStepP);
    //
    for (long cellNum = leftGridCellNum; cellNum <= rightGridCellNum; cellNum++)
    {
      double linePos = rc.getPageRect().x + cellNum * gridStepP;
      g.drawLine((int)linePos, paintAreaRect.y, (int)linePos, paintAreaRect.y + paintAreaRect.height);
    }
    //
    long topGridCellNum = (long)Math.ceil((paintAreaRect.y - rc.getPageRect().y) / gridStepP);
    long bottomGridCellNum = (long)Math.floor((paintAreaRect.y - rc.getPageRect().y + paintAreaRect.height) / gridStepP);
    for (long cellNum = topGridCellNum; cellNum <= bottomGridCellNum; cellNum++)
    {
      double linePos = rc.getPageRect().y + cellNum * gridStepP;
      g.drawLine(paintAreaRect.x, (int)linePos, paintAreaRect.x + paintAreaRect.width, (int)linePos);
    }

  }

}

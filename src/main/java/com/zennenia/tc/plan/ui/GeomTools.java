/*
 * Snaps points onto straight lines for plan drawing. projectPointToLine does the orthogonal
 * projection, and the align variants pick a line through the origin and project onto it. Each
 * variant taking lp_x, lp_y shifts the point so that lp is the origin, snaps it, then shifts it
 * back. getOptInnerRectLocation fits a centred rectangle of a given aspect ratio inside another.
 */
package com.zennenia.tc.plan.ui;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class GeomTools
{
  public static Point2D.Double projectPointToLine(double ptX, double ptY, double x1, double y1, double x2, double y2)
  // x1,y1,x2,y2 are line points
  // ptX, ptY is projected point
  // result is projected point location
  {
    double x0 = x1;
    double y0 = y1;
    double dx = x2 - x1;
    double dy = y2 - y1;
    // Coincident points give a zero-length direction and a zero divisor, so null is returned
    // instead.
    if (dx == 0 && dy == 0) return null;
    //
    double p = dy;
    double q = - dx;
    //
    double a_top = (ptX - x0) * -q - -p * (ptY - y0);
    double a_bottom = dx * -q - -p * dy;
    double a = a_top / a_bottom;
    //
    double xa = x0 + dx * a;
    double ya = y0 + dy * a;
    //
    return new Point2D.Double(xa, ya);
  }

  /**
   * Snaps (x, y) to the nearest of the four lines through the origin at 45-degree steps; the line
   * points always differ, so the result is never null.
   */
  public static Point2D.Double projectPointToNearestAlignLine(double x, double y)
  {
    if (x == 0 && y == 0) return new Point2D.Double(0, 0);
    //
    double a = Math.atan2(y, x);
    double x1 = 0;
    double y1 = 0;
    double x2 = 0;
    double y2 = 0;
    // angle measured in sectors of 22.5 degrees
    double n = a / (Math.PI / 8);
      //
    if (n < -7) { x2 = 1.0; y2 = 0.0; }
    else if (n < -5) { x2 = 1.0; y2 = 1.0; }
    else if (n < -3) { x2 = 0.0; y2 = 1.0; }
    else if (n < -1) { x2 = 1.0; y2 = -1.0; }
    else if (n < 1) { x2 = 1.0; y2 = 0.0; }
    else if (n < 3) { x2 = 1.0; y2 = 1.0; }
    else if (n < 5) { x2 = 0.0; y2 = 1.0; }
    else if (n < 7) { x2 = 1.0; y2 = -1.0; }
    else { x2 = 1.0; y2 = 0.0; }
    //
    return projectPointToLine(x, y, x1, y1, x2, y2);
  }

  public static Point2D.Double projectPointToNearestAlignLine(double x, double y, double lp_x, double lp_y)
  {
    Point2D.Double r = projectPointToNearestAlignLine(x - lp_x, y - lp_y);
    if (r != null)
    {
      r.x += lp_x;
      r.y += lp_y;
    }
    return r;
  }

  /**
   * Snaps only to the diagonals y = x and y = -x by moving dd along the perpendicular of the
   * nearer one, which is the orthogonal projection. For example, (10,4) gives d = 6, dd = 3 and
   * (7,7).
   */
  public static Point2D.Double projectPointToNearestHalfAlignLine(double x, double y)
  {
    if (x == 0 && y == 0) return new Point2D.Double(0, 0);
    //
    double d = Math.abs(Math.abs(x) - Math.abs(y));
    double dd = d / 2;
    //
    if (x > 0 && y >= 0 && x > y) { x -= dd; y += dd; }
    else if (x > 0 && y > 0 && y >= x) { x += dd; y -= dd; }
    else if (x <= 0 && y > 0 && y > -x) { x -= dd; y -= dd; }
    else if (x < 0 && y > 0 && -x >= y) { x += dd; y += dd; }
    else if (x < 0 && y <= 0 && -x > -y) { x += dd; y -= dd; }
    else if (x < 0 && y < 0 && -y >= -x) { x -= dd; y += dd; }
    else if (x >= 0 && y < 0 && -y > x) { x += dd; y += dd; }
    else { x -= dd; y -= dd; }
    //
    return new Point2D.Double(x, y);
  }

  public static Point2D.Double projectPointToNearestHalfAlignLine(double x, double y, double lp_x, double lp_y)
  {
    Point2D.Double r = projectPointToNearestHalfAlignLine(x - lp_x, y - lp_y);
    if (r != null)
    {
      r.x += lp_x;
      r.y += lp_y;
    }
    return r;
  }

  /**
   * The quadrant alone picks the line: the first and third quadrants use y = kx and the second and
   * fourth use y = -kx. For example, k = 0.5 and (4,4) give a = 6 / 1.25 = 4.8 and (4.8, 2.4).
   */
  public static Point2D.Double projectPointToNearestAspectAlignLine(double k, double x, double y)
  {
    if (k <= 0) return null;
    if (x == 0 && y == 0) return new Point2D.Double(0, 0);
    //
    double x1 = 0;
    double y1 = 0;
    double x2 = 0;
    double y2 = 0;
    //
    if (x > 0 && y >= 0 && k * x > y) { x2 = 1.0; y2 = k; }
    else if (x > 0 && y > 0 && y >= k * x) { x2 = 1.0; y2 = k; }
    else if (x <= 0 && y > 0 && y > -k * x) { x2 = 1.0; y2 = -k; }
    else if (x < 0 && y > 0 && -k * x >= y) { x2 = 1.0; y2 = -k; }
    else if (x < 0 && y <= 0 && -k * x > -y) { x2 = 1.0; y2 = k; }
    else if (x < 0 && y < 0 && -y >= -k * x) { x2 = 1.0; y2 = k; }
    else if (x >= 0 && y < 0 && -y > k * x) { x2 = 1.0; y2 = -k; }
    else { x2 = 1.0; y2 = -k; }
    //
    return projectPointToLine(x, y, x1, y1, x2, y2);
  }

  public static Point2D.Double projectPointToNearestAspectAlignLine(double k, double x, double y, double lp_x, double lp_y)
  {
    // A null from a non-positive k is passed through unshifted.
    Point2D.Double r = projectPointToNearestAspectAlignLine(k, x - lp_x, y - lp_y);
    if (r != null)
    {
      r.x += lp_x;
      r.y += lp_y;
    }
    return r;
  }

  /**
   * hv is the inner height if the full width were used; if that overflows, the height is capped
   * instead. For example, 200 × 100 with innerAr 1 gives hv = 200 > 100, so the result is 100 ×
   * 100 at x = 50.
   */
  public static Rectangle2D.Double getOptInnerRectLocation(double outW, double outH, double innerAr)
  // innerAr = innerH / innerW
  {
    double hv = innerAr * outW;
    if (hv > outH)
    {
      double innerH = outH;
      double innerW = innerH / innerAr;
      return new Rectangle2D.Double((outW - innerW) / 2, 0, innerW, innerH);
    }
    else
    {
      double innerW = outW;
      double innerH = innerW * innerAr;
      return new Rectangle2D.Double(0, (outH - innerH) / 2, innerW, innerH);
    }
  }

}

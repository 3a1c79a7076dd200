/*
 * Shared drawing and hit-test helpers for plan objects. It sets the plain and dashed selection
 * strokes, draws a green square handle, and tests whether two points lie within NEAR_PX pixels of
 * each other, measured either in screen pixels or in real plan units.
 */
package com.zennenia.tc.plan.objects;

import com.zennenia.tc.plan.ui.RenderingContext;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

public class PlanObjectTools {
	
	/**
	 * Half the side of a handle square and the hit tolerance in pixels; paintSelectionPoint draws
	 * an 8-pixel square centred on the point.
	 */
	public static final int NEAR_PX=4;
	
	private static Stroke defaultStroke=new BasicStroke(1f);
	private static Stroke selectionStroke=new BasicStroke(1.0f,BasicStroke.CAP_SQUARE,BasicStroke.JOIN_ROUND,
            0.0f,
            new float[] { 5.0f },
            0.0f);
	
	public static void setDefaultStroke(Graphics2D g) {
		g.setStroke(defaultStroke);
		// Paint mode undoes any XOR mode left by earlier drawing.
		g.setPaintMode();
	}
	
	public static void setSelectionStrokeAndColor(Graphics2D g) {
		g.setStroke(selectionStroke);
		g.setColor(Color.GREEN);
		g.setPaintMode();
	}
	
	public static void paintSelectionPoint(Graphics2D g,int xs,int ys) {
		setDefaultStroke(g);
		g.setColor(Color.GREEN);
		g.drawRect(xs-NEAR_PX, ys-NEAR_PX, NEAR_PX*2, NEAR_PX*2);
	}
	
	public static boolean isPointNear(RenderingContext rc,double x0,double y0,double x,double y) {
		// The pixel tolerance becomes plan units, so hits feel the same at any zoom.
		double nearM=rc.screenToReal(NEAR_PX);
		// Square test on each axis, not a circle, and the edge counts as near: a 4-pixel offset
		// passes, 5 fails.
		if (Math.abs(x-x0)>nearM) {
			return false;
		}
		if (Math.abs(y-y0)>nearM) {
			return false;
		}
		return true;
	}
	
	public static boolean isPointNearPx(int x0,int y0,int x,int y) {
		if (Math.abs(x-x0)>NEAR_PX) {
			return false;
		}
		if (Math.abs(y-y0)>NEAR_PX) {
			return false;
		}
		return true;
	}
	
}

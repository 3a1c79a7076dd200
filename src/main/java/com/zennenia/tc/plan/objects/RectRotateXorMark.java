/*
 * Rotates a rectangular plan object by dragging. The constructor caches the object's screen
 * rectangle and angle, and move() sets a temporary angle from the cursor's direction around the
 * centre. paint() draws a small XOR circle in that direction, and apply() folds the angle into
 * -π..π before storing it.
 */
package com.zennenia.tc.plan.objects;

import com.zennenia.tc.plan.ui.RenderingContext;
import com.zennenia.tc.plan.xormark.XorMark;

import java.awt.Cursor;
import java.awt.Graphics2D;

/**
 * Курсор для объекта в форме прямоугольника при его вращении
 */
public class RectRotateXorMark extends XorMark {
	private PlanObject obj;
	protected int xs = 0;
	protected int ys = 0;
	protected int ws = 0;
	protected int hs = 0;
	protected double tmpAngle = 0;
	
	public RectRotateXorMark(RenderingContext rc, PlanObject obj, int x, int y) {
		super();
		this.obj = obj;
		xs = (int)rc.realToScreen(obj.getXPos()) + rc.getPageRectX();
		ys = (int)rc.realToScreen(obj.getYPos()) + rc.getPageRectY();
		ws = (int)rc.realToScreen(obj.getWidth());
		hs = (int)rc.realToScreen(obj.getHeight());
		tmpAngle = obj.getAngle();
	}
	
	@Override
	public void paint(Graphics2D g) {
		g.setStroke(defaultCursorStroke);
		g.setXORMode(defaultCursorXorColor);
		
		// Рисуем точку
		int x = (int)(xs + (ws/2 - 5 - 5 * Math.cos(tmpAngle)) + ws/2 * Math.cos(tmpAngle));
		int y = (int)(ys + (hs/2 - 5 - 5 * Math.sin(tmpAngle)) + hs/2 * Math.sin(tmpAngle));
		// drawOval takes the top-left corner, so the circle's centre lies at centre + ((ws/2 -
		// 5)·cos, (hs/2 - 5)·sin), on an ellipse 5 px inside the edges.
		g.drawOval(x, y, 10, 10);
	}

	@Override
	public void move(RenderingContext rc, int x, int y, int modifiers) {
		int centerX = xs + ws / 2;
		int centerY = ys + hs / 2;
		
		int xFromCenter = x - centerX;
		int yFromCenter = y - centerY;
		
		double k = 0;
		// atan of the slope covers only -π/2..π/2, so the branches below shift left-half positions
		// by ±π, matching Math.atan2. E.g. dx = -1, dy = -1 gives π/4 - π = -3π/4.
		if(xFromCenter != 0) {
			k = (double)yFromCenter / (double)xFromCenter;
			tmpAngle = Math.atan(k);
		} else {
			tmpAngle = (yFromCenter < 0) ? (-Math.PI / 2) : (Math.PI / 2);
		}
		if(x < centerX && y <= centerY) {
			tmpAngle = -Math.PI / 2 - (Math.PI / 2 - tmpAngle); 
		} else if(x < centerX && y > centerY) {
			tmpAngle = Math.PI / 2 - (-Math.PI / 2 - tmpAngle);
		}
	}
	
	@Override 
	public void apply(RenderingContext rc, InputHandlerActions actions) {
		// Larger angles are folded by multiples of π. E.g. for -3π/2, (int)(-1.5) = -1 is odd, so
		// the stored angle is π + (-π/2) = π/2.
		if(tmpAngle < 0) {
			if(tmpAngle < -Math.PI) {
				if(((int)(tmpAngle / Math.PI)) % 2 != 0) {
					obj.setAngle(Math.PI + tmpAngle % Math.PI);
				} else {
					obj.setAngle(tmpAngle % Math.PI);
				}
			} else {
				obj.setAngle(tmpAngle);
			}
		} else {
			if(tmpAngle > Math.PI) {
				if(((int)(tmpAngle / Math.PI)) % 2 != 0) {
					obj.setAngle(-Math.PI + tmpAngle % Math.PI);
				} else {
					obj.setAngle(tmpAngle % Math.PI);
				}
			} else {
				obj.setAngle(tmpAngle);
			}
		}
		actions.requestRepaint();
		actions.fireDataChanged();
	}
	
	@Override
	public Cursor getCursor(RenderingContext rc) {
		return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	}
}

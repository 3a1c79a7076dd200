package com.zennenia.tc.plan.xormark;

import com.zennenia.tc.plan.objects.InputHandlerActions;
import com.zennenia.tc.plan.ui.RenderingContext;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * This class is a base abstract class for all xor objects drawn in XOR on screen.
 * All subclasses can implement move and paint method at will and call it with appropriate arguments.
 */
public abstract class XorMark
{
	/**
	 * Dash pattern of zero length dashes with gaps of 2, which with square caps gives a dotted
	 * line.
	 */
	protected static Stroke selectionCursorStroke = new BasicStroke(1,BasicStroke.CAP_SQUARE,BasicStroke.JOIN_ROUND,0,new float[]{ 0,2,0,2 },0);
	protected static Stroke defaultCursorStroke = new BasicStroke(1);
	protected static Color selectionCursorXorColor = Color.RED;
	/**
	 * Drawing a shape twice in XOR mode restores the pixels, which is how marks are erased without
	 * a full repaint.
	 */
	protected static Color defaultCursorXorColor = Color.RED;

	public abstract void move(RenderingContext rc, int x, int y, int modifiers);
	public abstract void paint(Graphics2D g);
	public abstract Cursor getCursor(RenderingContext rc);
	
	/**
	 * Apply mark change on selected planobject or selection
	 * @param rc
	 * @param actions
	 */
	public abstract void apply(RenderingContext rc, InputHandlerActions actions);
}

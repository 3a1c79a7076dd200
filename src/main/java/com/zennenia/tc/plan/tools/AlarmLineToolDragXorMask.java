/*
 * Second stage of alarm-line placement: a rectangle anchored at the point chosen by the cross mark
 * follows the mouse, and on release it becomes a selected alarm-line object. The anchor is kept in
 * real units in x0, y0 and as screen pixels for the sticky filter and fixed corner. apply takes
 * the opposite corner from the inherited xr, yr.
 */
package com.zennenia.tc.plan.tools;

import com.zennenia.tc.plan.objects.AlarmLinePlanObject;
import com.zennenia.tc.plan.objects.InputHandlerActions;
import com.zennenia.tc.plan.ui.RenderingContext;
import com.zennenia.tc.plan.xormark.RectXorMark;
import com.zennenia.tc.plan.xormark.StickyFilter;

public class AlarmLineToolDragXorMask extends RectXorMark
{
	protected double x0;
	protected double y0;

	private StickyFilter stickyFilter;

	public AlarmLineToolDragXorMask(RenderingContext rc, double x0, double y0)
	{
		this.x0 = x0;
		this.y0 = y0;

		// The screen anchor is the page offset plus the scaled real distance, truncated; e.g.
		// offset 20 and a scaled 70.6 give 90.
		final int x0s = (int) (rc.getPageRectX() + rc.realToScreen(x0));
		final int y0s = (int) (rc.getPageRectY() + rc.realToScreen(y0));
		stickyFilter = new StickyFilter(x0s, y0s);

		// Фиксируем точку
		setFixedPoint(x0s, y0s);
		// Asks the base rectangle to hold a 1.0 aspect ratio while dragging.
		setForceAspectRatio(true);
		setForcedAspectRatio(1.0);
	}

	/**
	 * Установка нового положения
	 */
	public void move(RenderingContext rc, int x, int y, int modifiers)
	{
		// The base rectangle only ever sees the filtered point, never the raw mouse position.
		stickyFilter.move(x, y);
		super.move(rc, stickyFilter.getX(), stickyFilter.getY(), modifiers);

	}

	/**
	 * Создание объекта-индикатора на плане
	 */
	public void apply(RenderingContext rc, InputHandlerActions actions)
	{
		// Normalises corners so a drag in any direction works: anchor (5,8) and corner (2,10) give
		// x 2, y 8, w 3, h 2.
		final double x = Math.min(x0, xr);
		final double y = Math.min(y0, yr);
		final double w = Math.max(x0, xr) - x;
		final double h = Math.max(y0, yr) - y;

		// Размер менее 4 пикселей - считаем что размер не указан, зыхода
		int ws = (int) rc.realToScreen(w);
		int hs = (int) rc.realToScreen(h);
		// This return comes before clearSelection, so a bare click leaves the selection untouched.
		if (ws < 4 || hs < 4)
			return;

		// Снимаем выделение со всех объектов кроме нового
		rc.getDataHolder().clearSelection(rc.getFloor().getId());

		// Создаем объект-индикатор
		AlarmLinePlanObject obj = new AlarmLinePlanObject();
		// The new object is placed on the floor being shown and becomes the only selected one
		// there.
		obj.setFloorId(rc.getFloor().getId());
		obj.setSelected(true);
		obj.setXPos(x);
		obj.setYPos(y);
		obj.setWidth(w);
		obj.setHeight(h);
		actions.addObject(obj);

		// Repaint and data-change notice follow the add, so both see the new object.
		actions.requestRepaint();
		actions.fireDataChanged();
	}

}

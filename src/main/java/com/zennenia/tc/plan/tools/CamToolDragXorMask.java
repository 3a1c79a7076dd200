/*
 * Second stage of camera placement: a rectangle anchored at the point picked by the cross mark
 * follows the mouse, and on release it adds a selected camera object. x0, y0 keep the anchor in
 * real units, and its screen form seeds the sticky filter and the fixed corner. apply takes the
 * other corner from the inherited xr, yr. It also sets a 1.0 aspect ratio on the new camera and
 * gives it a newly created video channel.
 */
package com.zennenia.tc.plan.tools;

import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.plan.objects.CameraPlanObject;
import com.zennenia.tc.plan.objects.InputHandlerActions;
import com.zennenia.tc.plan.ui.RenderingContext;
import com.zennenia.tc.plan.xormark.RectXorMark;
import com.zennenia.tc.plan.xormark.StickyFilter;

public class CamToolDragXorMask extends RectXorMark
{
	protected double x0;
	protected double y0;

	private StickyFilter stickyFilter;

	public CamToolDragXorMask(RenderingContext rc, double x0, double y0)
	{
		this.x0 = x0;
		this.y0 = y0;

		// Page offset plus the scaled real coordinate, truncated; e.g. offset 15 and scaled 30.7
		// give 45.
		final int x0s = (int) (rc.getPageRectX() + rc.realToScreen(x0));
		final int y0s = (int) (rc.getPageRectY() + rc.realToScreen(y0));
		stickyFilter = new StickyFilter(x0s, y0s);

		// Фиксируем точку
		setFixedPoint(x0s, y0s);
		// Holds the dragged rectangle to a 1.0 aspect ratio, matching the ratio later set on the
		// camera.
		setForceAspectRatio(true);
		setForcedAspectRatio(1.0);
	}

	/**
	 * Установка нового положения
	 */
	public void move(RenderingContext rc, int x, int y, int modifiers)
	{
		// The filter sees the raw point first, and the base rectangle only gets its output.
		stickyFilter.move(x, y);
		super.move(rc, stickyFilter.getX(), stickyFilter.getY(), modifiers);

	}

	/**
	 * Создание объекта-индикатора на плане
	 */
	public void apply(RenderingContext rc, InputHandlerActions actions)
	{
		// Any drag direction yields a positive rectangle: anchor (6,2) and corner (3,5) give x 3,
		// y 2, w 3, h 3.
		final double x = Math.min(x0, xr);
		final double y = Math.min(y0, yr);
		final double w = Math.max(x0, xr) - x;
		final double h = Math.max(y0, yr) - y;

		// Размер менее 4 пикселей - считаем что размер не указан, зыхода
		int ws = (int) rc.realToScreen(w);
		int hs = (int) rc.realToScreen(h);
		// Too small a drag exits before clearSelection, so nothing on the floor changes.
		if (ws < 4 || hs < 4)
			return;

		// Снимаем выделение со всех объектов кроме нового
		rc.getDataHolder().clearSelection(rc.getFloor().getId());

		// Создаем объект-индикатор
		CameraPlanObject obj = new CameraPlanObject();
		// The camera goes onto the displayed floor as the only selected object.
		obj.setFloorId(rc.getFloor().getId());
		obj.setSelected(true);
		obj.setXPos(x);
		obj.setYPos(y);
		obj.setWidth(w);
		obj.setHeight(h);
		// Sets the object's own aspect ratio to match the one forced during the drag.
		obj.setAspectRatio(1.0);

		// Добавим пустую видеоссылку
		VideoChannel vchan = new VideoChannel();
		// The camera starts with a new VideoChannel built by its no-argument constructor.
		obj.setVideoChannel(vchan);

		actions.addObject(obj);

		// Repaint and data-change notification are sent after the camera is added.
		actions.requestRepaint();
		actions.fireDataChanged();
	}
}

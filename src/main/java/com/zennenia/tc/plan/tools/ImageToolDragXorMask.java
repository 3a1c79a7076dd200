/*
 * Second stage of image placement: a rectangle anchored at the cross-mark point follows the mouse,
 * and on release it adds a selected image object. x0, y0 keep the anchor in real units, and its
 * screen form sets the sticky filter and the fixed corner. The code sets no forced aspect ratio
 * and calls neither clearSelection nor fireDataChanged.
 */
package com.zennenia.tc.plan.tools;

import com.zennenia.tc.plan.objects.ImagePlanObject;
import com.zennenia.tc.plan.objects.InputHandlerActions;
import com.zennenia.tc.plan.ui.RenderingContext;
import com.zennenia.tc.plan.xormark.RectXorMark;
import com.zennenia.tc.plan.xormark.StickyFilter;

public class ImageToolDragXorMask extends RectXorMark
{
	protected double x0;
	protected double y0;

	private StickyFilter stickyFilter;

	public ImageToolDragXorMask(RenderingContext rc, double x0, double y0)
	{
		this.x0 = x0;
		this.y0 = y0;

		// The screen anchor is page offset plus scaled real value, truncated; e.g. 20 plus 55.8
		// gives 75.
		final int x0s = (int) (rc.getPageRectX() + rc.realToScreen(x0));
		final int y0s = (int) (rc.getPageRectY() + rc.realToScreen(y0));
		stickyFilter = new StickyFilter(x0s, y0s);

		// Фиксируем точку
		setFixedPoint(x0s, y0s);
	}

	/**
	 * Установка нового положения
	 */
	public void move(RenderingContext rc, int x, int y, int modifiers)
	{
		// Raw mouse input reaches the base rectangle only after the sticky filter.
		stickyFilter.move(x, y);
		super.move(rc, stickyFilter.getX(), stickyFilter.getY(), modifiers);
	}

	/**
	 * Создание объекта-изображения на плане
	 */
	public void apply(RenderingContext rc, InputHandlerActions actions)
	{
		// Normalises the corners: anchor (7,3) and corner (2,9) give x 2, y 3, w 5, h 6.
		final double x = Math.min(x0, xr);
		final double y = Math.min(y0, yr);
		final double w = Math.max(x0, xr) - x;
		final double h = Math.max(y0, yr) - y;

		// Размер менее 4 пискелей - считаем что размер не указан, зыхода
		int ws = (int) rc.realToScreen(w);
		int hs = (int) rc.realToScreen(h);
		// A drag under 4 pixels on either side adds no image.
		if (ws < 4 || hs < 4)
			return;

		// Создаем изображение
		ImagePlanObject obj = new ImagePlanObject();
		// The image goes onto the displayed floor and is marked selected; other objects keep their
		// selection because nothing clears it.
		obj.setFloorId(rc.getFloor().getId());
		obj.setSelected(true);
		obj.setXPos(x);
		obj.setYPos(y);
		obj.setWidth(w);
		obj.setHeight(h);
		actions.addObject(obj);

		// Only a repaint follows; no data-change event is fired.
		actions.requestRepaint();
	}
}

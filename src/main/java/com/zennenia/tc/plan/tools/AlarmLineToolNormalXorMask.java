/*
 * First stage of alarm-line placement: a cross follows the mouse and a press hands control to the
 * rectangle drag mark anchored at that point. Both methods map screen to real by subtracting the
 * page origin and scaling. When auto-align is on, both snap with the same grid step, so the anchor
 * passed on matches the cross the user saw.
 */
package com.zennenia.tc.plan.tools;

import com.zennenia.tc.plan.objects.InputHandlerActions;
import com.zennenia.tc.plan.ui.GridTools;
import com.zennenia.tc.plan.ui.RenderingContext;
import com.zennenia.tc.plan.xormark.CrossXorMark;

public class AlarmLineToolNormalXorMask extends CrossXorMark
{
	public void move(RenderingContext rc, int x, int y, int modifiers)
	{
		// Рассчитаем реальные координаты
		double xr = rc.screenToReal(x - rc.getPageRectX());
		double yr = rc.screenToReal(y - rc.getPageRectY());

		// With auto-align, the real point is snapped and converted back, so the cross jumps
		// between grid nodes.
		if (rc.getGridAutoAlign())
		{
			double gridStepM = GridTools.getAutoGridStep(rc);

			xr = GridTools.alignToGrid(xr, gridStepM);
			yr = GridTools.alignToGrid(yr, gridStepM);

			// Приводим экранные координаты в соответсвие с реальными
			this.x = (int) (rc.getPageRectX() + rc.realToScreen(xr));
			this.y = (int) (rc.getPageRectY() + rc.realToScreen(yr));
		} else
		{
			// Первая точка Drag'n'Drop
			this.x = (int) (rc.getPageRectX() + rc.realToScreen(xr));
			this.y = (int) (rc.getPageRectY() + rc.realToScreen(yr));
		}

	}

	public void apply(RenderingContext rc, InputHandlerActions actions)
	{
		// Рассчитаем реальные координаты
		double xr = rc.screenToReal(x - rc.getPageRectX());
		double yr = rc.screenToReal(y - rc.getPageRectY());
		if (rc.getGridAutoAlign())
		{
			double gridStepM = GridTools.getAutoGridStep(rc);
			xr = GridTools.alignToGrid(xr, gridStepM);
			yr = GridTools.alignToGrid(yr, gridStepM);
		}
		// Переходим в режим рисования прямоугольника
		actions.addXorMark(new AlarmLineToolDragXorMask(rc, xr, yr));
	}
}

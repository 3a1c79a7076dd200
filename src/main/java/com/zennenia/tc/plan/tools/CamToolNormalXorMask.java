/*
 * First stage of camera placement: a cross follows the mouse, and a press switches to the camera
 * rectangle drag anchored there. Coordinates go from screen to real by subtracting the page origin
 * and scaling. When auto-align is on, move and apply snap with one grid step, so the anchor agrees
 * with the cross shown.
 */
package com.zennenia.tc.plan.tools;

import com.zennenia.tc.plan.objects.InputHandlerActions;
import com.zennenia.tc.plan.ui.GridTools;
import com.zennenia.tc.plan.ui.RenderingContext;
import com.zennenia.tc.plan.xormark.CrossXorMark;

public class CamToolNormalXorMask extends CrossXorMark
{
	public void move(RenderingContext rc, int x, int y, int modifiers)
	{
		// Рассчитаем реальные координаты
		double xr = rc.screenToReal(x - rc.getPageRectX());
		double yr = rc.screenToReal(y - rc.getPageRectY());

		// Snapping is done in real units and mapped back, so the cross moves from grid node to
		// grid node.
		if (rc.getGridAutoAlign())
		{
			double gridStepM = GridTools.getAutoGridStep(rc);

			xr = GridTools.alignToGrid(xr, gridStepM);
			yr = GridTools.alignToGrid(yr, gridStepM);

			// Приводим экранные координаты в соответсвие с реальными
			this.x = (int) (rc.getPageRectX() + rc.realToScreen(xr));
			this.y = (int) (rc.getPageRectY() + rc.realToScreen(yr));
		}else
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
		actions.addXorMark(new CamToolDragXorMask(rc, xr, yr));
	}

}

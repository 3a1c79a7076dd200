package com.zennenia.tc.plan.tools;

import com.zennenia.tc.plan.objects.InputHandlerActions;
import com.zennenia.tc.plan.objects.PlanObject;
import com.zennenia.tc.plan.objects.PlanObjectConsumer;
import com.zennenia.tc.plan.ui.RenderingContext;
import com.zennenia.tc.plan.xormark.SelectionRectXorMark;
import com.zennenia.tc.plan.xormark.XorMark;

import java.awt.Cursor;
import java.awt.Graphics2D;

/**
 * Selection tool mark: keeps the last mouse position and decides on click whether to select, start
 * a frame or start a drag.
 */
public class CursorToolNormalXorMark extends XorMark
{
	protected int x = 0;
	protected int y = 0;

	/**
	 * Перемещение метки
	 */
	@Override
	public void move(RenderingContext rc, int x, int y, int modifiers)
	{
		// Запомнили положение курсора мыши
		this.x = x;
		this.y = y;
	}

	@Override
	public void paint(final Graphics2D g)
	{
		// Метка не рисуется для Cursor
	}

	/**
	 * Cursor depends on the object under the mouse; the group flag is true only when two or more
	 * objects are selected. Falls back to the default cursor when nothing matches.
	 */
	@Override
	public Cursor getCursor(RenderingContext rc)
	{
		// Определяем скицку курсора для выделенного объекта под мышью. Если
		// под мышью пусто - выбираем нормальный курсор

		final double xr = rc.screenToReal(x - rc.getPageRectX());
		final double yr = rc.screenToReal(y - rc.getPageRectY());
		boolean isGroupSelected = rc.getDataHolder().getSelectedObjectsCount(rc.getFloor().getId()) >= 2;

		Cursor cursor = rc.getDataHolder()
				.getMoveOverCursor(rc, rc.getFloor().getId(), xr, yr, isGroupSelected);
		if (cursor == null)
			cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
		return cursor;
	}

	/**
	 * The selection count is read before any change, so the branches below see the state at the
	 * moment of the click.
	 */
	@Override
	public void apply(final RenderingContext rc, final InputHandlerActions actions)
	{
		// Рассчитаем реальные координаты
		final double xr = rc.screenToReal(x - rc.getPageRectX());
		final double yr = rc.screenToReal(y - rc.getPageRectY());
		final int selectedObjCounts = rc.getDataHolder().getSelectedObjectsCount(rc.getFloor().getId());
		final boolean isGroupSelected = selectedObjCounts >= 2;

		// Определяем объект под курсором
		final PlanObject objUnderCursor = rc.getDataHolder().getObjectUnderCursor(rc, rc.getFloor().getId(),
				xr, yr, isGroupSelected);
		// Empty space: clear the selection, repaint only if something changed, and start a
		// selection frame anchored at the click.
		if (objUnderCursor == null)
		{
			/* Клик мыши в пустом месте */

			// Снимаем выделение со всех объектов
			if (rc.getDataHolder().clearSelection(rc.getFloor().getId()))
				actions.requestRepaint();

			// Переходим на Gectangle Select
			final SelectionRectXorMark xorMark = new SelectionRectXorMark();
			xorMark.setFixedPoint(x, y);
			actions.addXorMark(xorMark);

		} else
		{ /* На экране под курсором мыши не пусто - там другой объект */

			// A selected member of a group of two or more: every object on the floor gets the
			// press with the group flag, so the whole group moves together.
			if (objUnderCursor.getSelected() && selectedObjCounts >= 2)
			{
				/* Взяли мышкой объект, который уже выделен, выделено 2 и
				 * более. Перехватывам мышку для перетаскивания всей группы */
				rc.getDataHolder().doForAllObjectOnTheFloor(rc.getFloor().getId(), new PlanObjectConsumer()
				{
					@Override
					public void onPlanObject(PlanObject planObject)
					{
						planObject.onMousePressed(rc, xr, yr, 0, true, actions);
					}
				});

			} else if (objUnderCursor.getSelected() && selectedObjCounts == 1)
			{
				/* Взяли мышкой выделенный объект. Больше ничего не
				 * выделено. Перехватывам мышку для перетаскивания объекта */
				objUnderCursor.onMousePressed(rc, xr, yr, 0, false, actions);

			} else if (!objUnderCursor.getSelected() && selectedObjCounts >= 1)
			{
				/* Взяли мышкой новый объект, ранее выделено 1 и более.
				 * Удаляем выделение, и перехватывам мышку для перетаскивания
				 * объекта */
				if (rc.getDataHolder().clearSelection(rc.getFloor().getId()))
					actions.requestRepaint();
				// An unselected object while others are selected: the old selection is cleared
				// before this object takes the drag.
				objUnderCursor.onMousePressed(rc, xr, yr, 0, false, actions);

			} else if (!objUnderCursor.getSelected() && selectedObjCounts == 0)
			{
				/* Взяли мышкой новый объект. Больше ничего не выделено.
				 * Перехватывам мышку для перетаскивания объекта */
				objUnderCursor.onMousePressed(rc, xr, yr, 0, false, actions);

			}

		}

	}
}

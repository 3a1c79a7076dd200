package com.zennenia.tc.tools;

import java.awt.Canvas;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;

// Альтернативный Canvas, позволяющий выводить несколько строк текста с автоматическим размером шрифта
public class MultiLineCanvas extends Canvas
{
	// Моссив строк для отображения
	private String[] lines;

	// Максимальный размер шрифта
	private static final int MAX_FONT_SIZE = 34;

	// Обновить содержимое
	@Override
	public void paint(Graphics g)
	{
		// Стандартный обработчик
		super.paint(g);

		// Если текст не задан вообще - выходим
		if (lines == null || lines.length == 0)
			return;

		// Подбираем высоту и ширину шрифта
		Font font = null;
		FontMetrics fm = null;
		Rectangle2D bounds = null;

		// Начинаем с минимального размера шрифта
		font = g.getFont().deriveFont(1.0F);

		// Непрерывно увеличиваем размер шрифта пока он помещается
		do
		{
			// Установливаем шрифт
			g.setFont(font);
			// Metrics are fetched again after every setFont, because they describe the current
			// font only. The first line grows from 1pt, one point at a time, while it fits in half
			// the width and in its share of the height. For example, a height of 120 with 3 lines
			// allows 40 px per line. The size check runs before the increment, so the size can
			// reach MAX_FONT_SIZE + 1.
			fm = g.getFontMetrics();
			// Подбираем высоту шрифта
			bounds = fm.getStringBounds(lines[0], g);

			// Если ширина строки не больше половины ширины компонента и
			// высота строки не больше высоты компонента, деленной на число строк - делаем шрифт на пункт больше
			// Есть лимит
			if (!(bounds.getWidth() > getWidth() / 2 || bounds.getHeight() > (getHeight() / lines.length) || font.getSize() > MAX_FONT_SIZE))
				font = font.deriveFont((float)(font.getSize() + 1));
			else
				break;
		} while (true);

		// Сейчас у нас размер первого шрифта
		// Проходим по всем остальным строкам и уменьшаем шрифт, пока они не поместятся
		for (int i=1; i<lines.length; i++)
		{
			// Later lines start from the size fitted to the first line and can only shrink it, so
			// the final font fits every line.
			do
			{
				g.setFont(font);
				fm = g.getFontMetrics();
				bounds = fm.getStringBounds(lines[i], g);
				if ((bounds.getWidth() <= getWidth() / 2) && (bounds.getHeight() <= (getHeight() / lines.length)))
					break;
				font = font.deriveFont((float)(font.getSize() - 1));
			} while (true);
		}

		// Устанавливаем канвасу этот же шрифт
		g.setColor(getForeground());
		// All lines are drawn in this one font so that they share the same size.
		g.setFont(font);

		// Кешируем fontmetri
		fm = g.getFontMetrics();

		// Вычисляем общую высоту текста
		int height = 0;
		for (int i=0; i<lines.length; i++)
		{
			bounds = fm.getStringBounds(lines[i], g);
			// The double height is truncated when it is added to the int total.
			height += bounds.getHeight();
		}

		// Добавляем пробелы между строками
		height += 5 * (lines.length - 1);

		// Вычисляем координату y первой строки
		int y = (getHeight() - height) / 2 + g.getFontMetrics().getAscent();

		// Отрисовываем все строки
		for (int i=0; i<lines.length; i++)
		{
			bounds = fm.getStringBounds(lines[i], g);
			int w = (int)bounds.getWidth();
			int h = (int)bounds.getHeight();
			// Each line is centred horizontally at baseline y. The 5 px step matches the gap
			// already counted in the total height.
			g.drawString(lines[i], (getWidth() - w) / 2, y);
			y += h + 5;
		}
	}

	// Установить параметры текста и перерисовать Canvas
	public void draw(String... lines)
	{
		// Корректируем массив строк
		this.lines = lines;

		// Перерисовываем
		repaint();
	}	
}

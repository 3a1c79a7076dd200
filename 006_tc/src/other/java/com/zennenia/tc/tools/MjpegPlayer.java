/*
 * An abstract canvas that paints the latest frame held in m_xBI, scaled to keep the image's aspect
 * ratio with bars on the free sides, and overlays the playback date when one is set. Subclasses
 * provide live and archive playback. The protected fields hold the frame, the playback date and
 * the found-versus-requested offset that paint reads. stop only sets m_isStopped.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.VideoChannel;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Date;

public abstract class MjpegPlayer extends Canvas
{
	protected boolean m_isStopped = false;
	protected BufferedImage m_xBI = null;

	protected long m_lCurrentDateMs = -1;//Хранение текущей воспроизводимой даты
	protected long m_lCurrentDeltaDateMs = 0;//Тут храним текущее смещение от того времени что пытались получить, к тому которое нашли

	protected VideoChannel m_xVideoChannel = null;
	abstract public void playLive();
	abstract public void playArchive();
	
	@Override
	public void paint(final Graphics g)
	{
		// Nothing is drawn until a frame exists.
		if ((m_xBI == null) || (g == null)) return;

		int iX = 0;
		int iY = 0;
		int iWidth = getWidth();
		int iHeight = getHeight();

		final double m_dCanvasAspectRatio = (double) getWidth() / (double) getHeight();
		final double m_dImageAspectRatio = (double) m_xBI.getWidth() / (double) m_xBI.getHeight();

		// For a wider canvas the image keeps full height and is centred horizontally. For example,
		// a 400x200 canvas (ratio 2) with a 320x240 frame (ratio 1.333) gives ratio 0.667, iX =
		// (int)133.3 / 2 = 66 and iWidth = 268.
		if (m_dCanvasAspectRatio > m_dImageAspectRatio) {
			iY = 0;
			iHeight = getHeight();

			final double ratio = m_dImageAspectRatio / m_dCanvasAspectRatio;
			iX = (int) (getWidth() - getWidth() * ratio) / 2;
			iWidth = (getWidth() - iX * 2);
		}
		else if (m_dCanvasAspectRatio < m_dImageAspectRatio) {
			iX = 0;
			iWidth = getWidth();

			final double ratio = m_dCanvasAspectRatio / m_dImageAspectRatio;
			iY = (int) (getHeight() - getHeight() * ratio) / 2;
			iHeight = (getHeight() - iY * 2);
		}

			final Graphics2D xG2DPlaying = (Graphics2D) g;
			
			//Если текущая дата воспроизведения не выставлена (-1) то просто рисуем полученное изображение
			if (m_lCurrentDateMs == -1) {
				xG2DPlaying.drawImage(m_xBI, iX, iY, iWidth, iHeight, null);
			}
			//В пределах минуты показываем изображение как есть, с датой и смещением
			else if (Math.abs(m_lCurrentDeltaDateMs) <= 60 * 1000) {
				xG2DPlaying.drawImage(m_xBI, iX, iY, iWidth, iHeight, null);
				xG2DPlaying.setColor(new Color(60, 170, 255));
				xG2DPlaying.setFont(xG2DPlaying.getFont().deriveFont(20f));
				xG2DPlaying.drawString(Common.dateToStr(new Date(m_lCurrentDateMs)), iX + 5, iY + 20);
				if (m_lCurrentDeltaDateMs != 0)
					xG2DPlaying.drawString((m_lCurrentDeltaDateMs > 0 ? "(+" : "(-") + String.format("%02d", (Math.abs(m_lCurrentDeltaDateMs) / 1000 / 60 / 60)) + ":" + String.format("%02d", (Math.abs(m_lCurrentDeltaDateMs) / 1000 / 60) % 60) + ":" + String.format("%02d", (Math.abs(m_lCurrentDeltaDateMs) / 1000) % 60) + ")", iX + 240, iY + 20);
			}
			//А здесь показ во времени поломан :) рисуем фон с красным текстом
			else {
				xG2DPlaying.setColor(getBackground());
				xG2DPlaying.fillRect(iX, iY, iWidth, iHeight);
				xG2DPlaying.setColor(Color.RED);
				xG2DPlaying.setFont(xG2DPlaying.getFont().deriveFont(20f));
				// The text is measured so it can be centred horizontally. The +10 lowers the
				// baseline by about half of the 20-point font.
				final int iStringWidth = (int) xG2DPlaying.getFont().createGlyphVector(xG2DPlaying.getFontRenderContext(), Common.getStr("MjpegPlayer.NoArchive")).getVisualBounds().getWidth();
				xG2DPlaying.drawString(Common.getStr("MjpegPlayer.NoArchive"), iX + iWidth / 2 - iStringWidth / 2, iY + iHeight / 2 + 10);
			}

			if (m_lCurrentDateMs != -1) {
			}
	}
	public void stop() {
		m_isStopped = true;
	}
}

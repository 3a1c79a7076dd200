package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.VideoChannel;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Date;

/**
 * Просто Canvas, на котором рисуется полученное видео в Mjpeg формате.
 */
public abstract class MjpegPlayer extends Canvas
{
	//
	// Поля
	protected boolean m_isStopped = false;
	protected BufferedImage m_xBI = null;
	protected long m_lCurrentDateMs = -1;
	protected VideoChannel m_xVideoChannel = null;
	
	public abstract void playArchive();
	public abstract void playLive();
	
	@Override
	public void paint(Graphics g)
	{
	    // Nothing is drawn until the first frame arrives.
	    if ((m_xBI == null) || (g == null))
	        return;
	    
		int iX = 0;
		int iY = 0;
		int iWidth = getWidth();
		int iHeight = getHeight();
		
		// The frame is letterboxed: it is scaled to fit while keeping its aspect ratio and
		// centered. For example, a 400x100 canvas with a 4:3 image gives d=1.333/4=0.333, iX=133,
		// iWidth=134.
		double m_dCanvasAspectRatio = (double)getWidth() / getHeight();
		double m_dImageAspectRatio = (double)m_xBI.getWidth() / m_xBI.getHeight();
		
		if (m_dCanvasAspectRatio > m_dImageAspectRatio)
		{
			iY = 0;
			iHeight = getHeight();
			
			double d = m_dImageAspectRatio / m_dCanvasAspectRatio;
			
			iX = (int)(getWidth() - getWidth() * d) / 2; 
			iWidth = getWidth() - iX * 2;
		}
		else if (m_dCanvasAspectRatio < m_dImageAspectRatio)
		{
			iX = 0;
			iWidth = getWidth();
			
			double d = m_dCanvasAspectRatio / m_dImageAspectRatio;
			
			iY = (int)(getHeight() - getHeight() * d) / 2; 
			iHeight = getHeight() - iY * 2;
		}
		
		Graphics2D xG2DPlaying = (Graphics2D)g;    			    				
		xG2DPlaying.drawImage(m_xBI,
		   	  			      iX,
		   	  			      iY,
		   	  			      iWidth,
		   	  			      iHeight,
    					      null);
		
		// -1 means no timestamp is known, so no overlay is drawn.
		if (m_lCurrentDateMs != -1)
		{
		    xG2DPlaying.setColor(new Color(60,170,255));
		    xG2DPlaying.setFont(xG2DPlaying.getFont().deriveFont(20.0f));
		    
		    xG2DPlaying.drawString(Common.dateToStr(new Date(m_lCurrentDateMs)),
		    					   iX + 5,
		    					   iY + 20);
		}
	}
	
	/**
	 * This only sets a flag; subclasses must check m_isStopped to end playback.
	 */
	public void stop()
	{
	    m_isStopped = true;
	}

}

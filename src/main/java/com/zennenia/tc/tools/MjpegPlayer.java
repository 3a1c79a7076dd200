package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.VideoChannel;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.imageio.ImageIO;

/**
 * Просто Canvas, на котором рисуется полученное видео в Mjpeg формате.
 */
public abstract class MjpegPlayer extends Canvas
{
	//
	// Поля
	protected boolean isStopped = false;
	protected BufferedImage bi = null;
	protected long currentDateMs = -1;
	protected VideoChannel videoChannel = null;
	/** Milliseconds between the shown time and the time asked for (or between two frames). */
	protected long currentDeltaDateMs = 0;
	/** Set while an archive playback thread runs, so a second one is not started. */
	protected boolean isInProgress = false;
	/** Cleared when the server has no archive for the time asked for; paint then says so. */
	protected boolean isTimeCorrect = true;
	/** Set by pause(); a player that supports pausing holds its stream while this is set. */
	protected boolean isPaused = false;
	/** Archive playback speed, -4..-1 (backwards) and 1..4; only players that support it use it. */
	protected int speed = 1;
	/** Which player this is, where a dialog offers model-specific controls; null for the others. */
	protected Model model = null;

	/**
	 * Players that get model-specific controls.
	 */
	public enum Model {
		PANASONIC_INSIGHT
	}
	
	public abstract void playArchive();
	public abstract void playLive();
	
	@Override
	public void paint(Graphics g)
	{
	    if ((g != null) && !isTimeCorrect)
	    {
	        g.setColor(getBackground());
	        g.fillRect(0, 0, getWidth(), getHeight());
	        g.setColor(Color.RED);
	        g.setFont(g.getFont().deriveFont(20.0f));
	        String sText = Common.getStr("MjpegPlayer.NoArchive");
	        g.drawString(sText, (getWidth() - g.getFontMetrics().stringWidth(sText)) / 2, getHeight() / 2);
	        return;
	    }
	    // Nothing is drawn until the first frame arrives.
	    if ((bi == null) || (g == null))
	        return;
	    
		int iX = 0;
		int iY = 0;
		int iWidth = getWidth();
		int iHeight = getHeight();
		
		// The frame is letterboxed: it is scaled to fit while keeping its aspect ratio and
		// centered. For example, a 400x100 canvas with a 4:3 image gives d=1.333/4=0.333, iX=133,
		// iWidth=134.
		double m_dCanvasAspectRatio = (double)getWidth() / getHeight();
		double m_dImageAspectRatio = (double)bi.getWidth() / bi.getHeight();
		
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
		xG2DPlaying.drawImage(bi,
		   	  			      iX,
		   	  			      iY,
		   	  			      iWidth,
		   	  			      iHeight,
    					      null);
		
		// -1 means no timestamp is known, so no overlay is drawn.
		if (currentDateMs != -1)
		{
		    xG2DPlaying.setColor(new Color(60,170,255));
		    xG2DPlaying.setFont(xG2DPlaying.getFont().deriveFont(20.0f));
		    
		    xG2DPlaying.drawString(Common.dateToStr(new Date(currentDateMs)),
		    					   iX + 5,
		    					   iY + 20);
		}
	}
	
	/**
	 * This only sets a flag; subclasses must check isStopped to end playback.
	 */
	public void stop()
	{
	    isStopped = true;
	}

	public void pause()
	{
	    isPaused = true;
	}

	public int getSpeed()
	{
	    return speed;
	}

	/** One step faster: -1 goes over to 1, the top is 4. */
	public void increaseSpeed()
	{
	    speed = (speed == -1) ? 1 : Math.min(speed + 1, 4);
	}

	/** One step slower: 1 goes over to -1 (backwards), the bottom is -4. */
	public void decreaseSpeed()
	{
	    speed = (speed == 1) ? -1 : Math.max(speed - 1, -4);
	}

	public void resetSpeed()
	{
	    speed = 1;
	}

	/**
	 * Saves the frame on screen as a PNG file in the program folder and opens it in the image
	 * viewer; the file is removed when the program exits. Does nothing before the first frame.
	 */
	public void takeSnapshot()
	{
		BufferedImage frame = bi;
		if (frame == null)
			return;
		File snapshot = new File(Common.getRootPath(), "snapshot_" + System.currentTimeMillis() + ".png");
		try
		{
			ImageIO.write(frame, "png", snapshot);
			ImageViewer.openImage(snapshot);
			snapshot.deleteOnExit();
		}
		catch (IOException e)
		{
			Common.logException(e);
		}
	}

}

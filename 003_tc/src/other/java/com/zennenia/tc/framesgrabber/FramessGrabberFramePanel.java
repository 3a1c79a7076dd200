/*
 * Shows one grabbed frame in a Swing panel, scaled to fit and centred, with its timestamp drawn in
 * green over the image's top-left corner. Each setter stores an icon and a timestamp, where -1
 * means no label, and then calls repaint so paint draws the new state.
 */
package com.zennenia.tc.framesgrabber;

import com.zennenia.tc.tools.DefaultPhotoIcons;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class FramessGrabberFramePanel extends JPanel {

	private ImageIcon image;
	private long timestamp;
	
	public void setFrame(FramesGrabberFrame frame) {
		
		if(frame == null) {
			image = null;
			// -1 is the value paint checks to skip the timestamp label.
			timestamp = -1;
		} else {
			image = new ImageIcon(frame.getImage());
			timestamp = frame.getTimestamp();
		}
		repaint();
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
		repaint();
	}
	
	public void setNoVideo() {
		
		image = DefaultPhotoIcons.getDefaultVideoIcon();
		timestamp = -1;
		repaint();
	}

	public void setNoPhoto() {
		
		image = DefaultPhotoIcons.getDefaultPhotoIcon();
		timestamp = -1;
		repaint();
	}
	
	@Override
	public void paint(Graphics g) {
		
		super.paint(g);
		
		if(image == null) {
			return;
		}
				
		int thisW = getWidth();
		int thisH = getHeight();
		if(thisW == 0 || thisH == 0) {
			return;
		}
		
		int imgW = image.getImage().getWidth(null);
		int imgH = image.getImage().getHeight(null);
		double ar = (double)imgW/(double)imgH;
		double thisAr = (double)thisW/(double)thisH; 
		// Fits the image inside the panel. For example, a 400x300 image (ratio 1.33) in an 800x400
		// panel (ratio 2.0) gets height 400 and width 533, so x is 133.
		if(ar < thisAr) {
			imgH = thisH;
			imgW = (int)((double)imgH * ar);
		} else {
			imgW = thisW;
			imgH = (int)((double)imgW/ar);
		}
		
		if(imgW == 0 || imgH == 0) {
			return;
		}
		
		int x = (thisW-imgW)/2;
		int y = (thisH-imgH)/2;
		
		g.drawImage(image.getImage(), x, y, imgW, imgH, null);

		if(timestamp == -1) {
			return;
		}
		
		Calendar cal = new GregorianCalendar();
		long ts = timestamp;
		// Subtracts the local zone offset at the current time before formatting.
		ts -= cal.getTimeZone().getOffset(cal.getTimeInMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		String s = sdf.format(new Date(ts));
		
		g.setColor(Color.GREEN);
		
		Font currentFont = g.getFont();
		Font newFont = new Font(currentFont.getName(), currentFont.getStyle(), 1);
		FontMetrics fm = g.getFontMetrics(newFont);
		// Grows the font from size 1 until the text is at least a quarter of the drawn image
		// width.
		while(fm.stringWidth(s) < (double)imgW * 0.25) {
			newFont = new Font(currentFont.getName(), currentFont.getStyle(), newFont.getSize()+1);
			fm = g.getFontMetrics(newFont);
		}
		g.setFont(newFont);
		// Adds the font size to the baseline so the text sits inside the image's top edge.
		g.drawString(s, (thisW-imgW)/2 + 10, (thisH-imgH)/2 + 5 + newFont.getSize());
		
		
	}
	
}

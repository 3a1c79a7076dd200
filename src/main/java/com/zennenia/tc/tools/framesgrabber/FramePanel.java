/*
 * Draws one frame image scaled to fit the panel, keeping its aspect ratio and centring it, and
 * overlays the frame's timestamp as green text near the image's top-left corner. Callers push
 * content through setFrame, setTimestamp, setNoVideo or setNoPhoto. Each of these sets the shared
 * image and timestamp fields and requests a repaint, and paint reads the fields back. A timestamp
 * of -1 means no overlay is drawn.
 */
package com.zennenia.tc.tools.framesgrabber;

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

public class FramePanel extends JPanel {
	private ImageIcon image;
	private long timestamp;
	
	public void setFrame(Frame f) {
		if (f == null) {
			this.image = null;
			this.timestamp = -1;
			repaint();
			return;
		}
		// ImageIcon decodes the raw bytes, so the frame must hold data in an image format that
		// ImageIcon reads.
		this.image = new ImageIcon(f.getImage());
		this.timestamp = f.getTimestamp();
		repaint();
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
		repaint();
	}
	
	public void setNoVideo() {
		this.image = DefaultPhotoIcons.getDefaultVideoIcon();
		this.timestamp = -1;
		repaint();
	}
	
	public void setNoPhoto() {
		this.image = DefaultPhotoIcons.getDefaultPhotoIcon();
		this.timestamp = -1;
		repaint();
	}
	
	@Override
	public void paint(Graphics g) {
		super.paint(g);
		if (image == null) {
			return;
		}
		
		int thisW = getWidth();
		int thisH = getHeight();
		
		if (thisW == 0 || thisH == 0) {
			return;
		}
		
		int imgW = image.getImage().getWidth(null);
		int imgH = image.getImage().getHeight(null);
		
		double ar = ((double) imgW) / imgH;
		double thisAr = ((double) thisW) / thisH;
		
		// Example: a 640x480 image (ar 1.33) in a 400x400 panel (thisAr 1.0) takes the else
		// branch, so it is drawn at 400x300 with y offset 50.
		if (ar < thisAr) {
			imgH = thisH;
			imgW = (int) (imgH * ar);
		} else {
			imgW = thisW;
			imgH = (int) (imgW / ar);
		}
		
		// Truncation to int can leave a zero side for very thin panels, and drawing is skipped in
		// that case.
		if (imgW == 0 || imgH == 0) {
			return;
		}
		
		int x = (thisW - imgW) / 2;
		int y = (thisH - imgH) / 2;
		
		g.drawImage(image.getImage(), x, y, imgW, imgH, null);
		
		if (timestamp == -1) {
			return;
		}
		
		Calendar cal = new GregorianCalendar();
		
		// stored timestamps include the local time zone offset
		long ts = timestamp;
		// Uses the zone offset in effect at the current instant to turn the stored value back into
		// epoch millis for Date.
		ts -= cal.getTimeZone().getOffset(cal.getTimeInMillis());
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		String s = sdf.format(new Date(ts));
		g.setColor(Color.GREEN);
		Font currentFont = g.getFont();
		Font newFont = new Font(currentFont.getName(), currentFont.getStyle(), 1);
		FontMetrics fm = g.getFontMetrics(newFont);
		
		// grow the font until the text covers a quarter of the image width
		while (fm.stringWidth(s) < 0.25 * imgW) {
			newFont = new Font(currentFont.getName(), currentFont.getStyle(), newFont.getSize() + 1);
			fm = g.getFontMetrics(newFont);
		}
		
		g.setFont(newFont);
		// Puts the baseline one font size below the image top plus 5 pixels, so the text sits
		// inside the image's corner.
		g.drawString(s, (thisW - imgW) / 2 + 10, (thisH - imgH) / 2 + 5 + newFont.getSize());
	}
}

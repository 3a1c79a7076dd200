package com.zennenia.tc.framesgrabber;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Class for incoming frames
 *
 */
public class FramesGrabberFrame {
	private byte[] image;
	private long timestamp;
	private String metadata;
	
	/**
	 * Constructor for any new incoming frame
	 * @param image		JPEG image
	 * @param timestamp	timestamp in milliseconds
	 * @param metadata	metadata
	 */
	public FramesGrabberFrame(byte[] image, long timestamp, String metadata) {
		this.image = image;
		this.timestamp = timestamp;
		this.metadata = metadata;
	}
	
	/**
	 * Timestamp getter
	 * @return frame timestamp
	 */
	public long getTimestamp() {
		return this.timestamp;
	}
	
	/**
	 * Image getter
	 * @return JPEG image raw bytes array
	 */
	public byte[] getImage() {
		return this.image;
	}
	
	/**
	 * Metadata getter
	 * @return metadata
	 */
	public String getMetadata() {
		return this.metadata;
	}
	
	/**
	 * This function saves inner image to files. Image stored to current dir with formatted timestamp as name
	 */
	public void save() {
		Calendar calendar = new GregorianCalendar();
		ImageIcon icon = new ImageIcon(this.image);
		Image image = icon.getImage();
		// The icon is redrawn into an RGB buffer because ImageIO needs a RenderedImage and JPEG
		// output carries no alpha.
		BufferedImage bi = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = bi.createGraphics();
		g2.drawImage(image, 0, 0, null);
		g2.dispose();
		try {
			// The name shows the timestamp as UTC wall-clock time: the zone offset now in force is
			// subtracted before local formatting. With offset +3h, 12:00 UTC becomes 09:00 UTC,
			// which formats locally as 12:00.
			ImageIO.write(bi, "jpg", 
					new File(new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS").format(
							new Date(this.timestamp - calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) )) + ".jpg"));
		} catch (IOException ex) {
			// Write failures are only printed and never reach the caller.
			ex.printStackTrace();
		}
	}
}

/*
 * Draws one rectangle in a set color over a scaled frame, placed either in image pixels or in
 * percentages of the image's size. It can be hidden directly, or hidden on the first paint after
 * an autohide deadline has passed.
 */
package com.zennenia.tc.framesgrabber;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

public class FramesGrabberRectMetadataPainter implements FramessGrabberFramePanel.MetadataPainter {
	
	public enum Metric {
		PIXEL, PERCENT
	};
	
	public FramesGrabberRectMetadataPainter() {
		
	}
	
	public void setBounds(int x, int y, int width, int height, Metric metric) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.metric = metric;
	}
	
	public void setColor(Color value) {
		this.color = value;
	}
	
	public void setVisible(boolean value) {
		this.visible = value;
	}
	
	public void autohide(int delayMs) {
		// Multiplying by a long keeps the nanosecond deadline from overflowing int: 3000 ms adds
		// 3,000,000,000 ns.
		this.visibleTill = System.nanoTime() + 1000000L * delayMs;
		this.visibleTillSet = true;
	}
	
	@Override
	public void paint(Graphics graphics, Image frameImage, String metadata, int x0, int y0, double scale, int imageWidth, int imageHeight) {
		if (!this.visible) {
			return;
		}
		// An expired deadline hides the rectangle and clears itself, so later paints return early
		// until setVisible(true) is called.
		if (this.visibleTillSet && this.visibleTill <= System.nanoTime()) {
			this.visible = false;
			this.visibleTillSet = false;
			return;
		}
		int _x, _y, _w, _h;
		if (this.metric == Metric.PIXEL) {
			_x = (int) (x0 + this.x * scale);
			_y = (int) (y0 + this.y * scale);
			_w = (int) (this.width * scale);
			_h = (int) (this.height * scale);
		} else if (this.metric == Metric.PERCENT) {
			// Percentages are of the frame image's own size: x=25 on a 640-wide image is 160 px,
			// and then scale 0.5 with x0=0 gives 80.
			double xPixel = this.x / 100.0 * frameImage.getWidth(null);
			double yPixel = this.y / 100.0 * frameImage.getHeight(null);
			double wPixel = this.width / 100.0 * frameImage.getWidth(null);
			double hPixel = this.height / 100.0 * frameImage.getHeight(null);
			_x = (int) (x0 + xPixel * scale);
			_y = (int) (y0 + yPixel * scale);
			_w = (int) (wPixel * scale);
			_h =(int) (hPixel * scale);
		} else {
			return;
		}
		graphics.setColor(this.color);
		graphics.drawRect(_x, _y, _w, _h);
	}
	
	private int x = 0;
	private int y = 0;
	private int width = 0;
	private int height = 0;
	private Metric metric = Metric.PIXEL;
	private Color color = Color.RED;
	private boolean visible = true;
	private boolean visibleTillSet = false;
	private long visibleTill = 0;
}

package com.zennenia.tc.tools;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * Swing panel that shows an image scaled, keeping its aspect ratio.
 */
public class ImagePanel extends JPanel {
	/**
	 * Image to be painted
	 */
	private Image image = null;
	
	/**
	 * Main constructor
	 */
	public ImagePanel() {
	}
	
	/**
	 * Set the image to display.
	 * @param value Image
	 */
	public void setImage(Image value) {
		image = value;
		repaint();
	}
	
	/**
	 * Paints the image scaled and keeping aspect ratio.
	 * @param  g Graphics object to paint the panel into
	 */
	@Override
	public void paint(java.awt.Graphics g) {
		int iPanelWidth = getWidth();
		int iPanelHeight = getHeight();
		int iImgSrcWidth = -1;
		int iImgSrcHeight = -1;
		if(image != null) {
			iImgSrcWidth = image.getWidth(null);
			iImgSrcHeight = image.getHeight(null);
		}
		if(iPanelWidth < 1 || iPanelHeight < 1)
			return;
		// With no image, or one still loading (size -1), the whole panel is cleared to the
		// background.
		if(iImgSrcWidth < 1 || iImgSrcHeight < 1) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			return;
		}
		double dTargetAr = (double)iImgSrcWidth/(double)iImgSrcHeight;
		double dPanelAr = (double)iPanelWidth/(double)iPanelHeight;
		int iImgDstWidth, iImgDstHeight;
		// The image is fitted to the panel keeping its ratio and centered; only the letterbox
		// bands are filled with the background, so the image area is not painted twice.
		if(dPanelAr>dTargetAr) {
			iImgDstHeight = iPanelHeight;
			iImgDstWidth = (int)(iImgDstHeight*dTargetAr);
		}
		else {
			iImgDstWidth = iPanelWidth;
			iImgDstHeight = (int)(iImgDstWidth/dTargetAr);
		}
		int iImgDstX1 = (iPanelWidth-iImgDstWidth)/2;
		int iImgDstY1 = (iPanelHeight-iImgDstHeight)/2;
		// The far edges are computed from the sums so that the bands on both sides cover the panel
		// exactly, even when the leftover space is odd.
		int iImgDstX2 = (iPanelWidth+iImgDstWidth)/2;
		int iImgDstY2 = (iPanelHeight+iImgDstHeight)/2;
		if(iImgDstX1 > 0) {
			g.setColor(this.getBackground());
			g.fillRect(0, 0, iImgDstX1, iPanelHeight);
		}
		if(iImgDstX2 < iPanelWidth) {
			g.setColor(this.getBackground());
			g.fillRect(iImgDstX2, 0, iPanelWidth-iImgDstX2, iPanelHeight);
		}
		if(iImgDstY1 > 0) {
			g.setColor(this.getBackground());
			g.fillRect(0, 0, iPanelWidth, iImgDstY1);
		}
		if(iImgDstY2 < iPanelHeight) {
			g.setColor(this.getBackground());
			g.fillRect(0, iImgDstY2, iPanelWidth, iPanelHeight-iImgDstY2);
		}
		if(image != null && iImgDstX1 < iImgDstX2 && iImgDstY1 < iImgDstY2)
			g.drawImage(image, iImgDstX1, iImgDstY1, iImgDstWidth, iImgDstHeight, null);
	}
	
	
	
}

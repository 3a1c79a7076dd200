package com.zennenia.tc;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * File chooser accessory that shows a thumbnail of the selected image file.
 */
public class FilePreviewer extends JComponent
{
	private static final int PREVIEW_SIZE = 100;

	private ImageIcon thumbnail = null;

	public FilePreviewer(JFileChooser fc)
	{
		// Ten extra pixels leave a margin around the preview square, so the preferred size is 110
		// x 110.
		setPreferredSize(new Dimension(PREVIEW_SIZE + 10, PREVIEW_SIZE + 10));
		fc.addPropertyChangeListener(this::onChooserPropertyChange);
	}

	private void onChooserPropertyChange(PropertyChangeEvent e)
	{
		String sProp = e.getPropertyName();
		if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(sProp)) {
			// A folder change clears the preview, since the old selection no longer applies there.
			thumbnail = null;
			repaint();
		}
		else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(sProp)) {
			loadImage((File) e.getNewValue());
			repaint();
		}
	}

	private void loadImage(File xFile)
	{
		thumbnail = null;
		if (xFile == null || !xFile.isFile()) {
			return;
		}
		ImageIcon xIcon = new ImageIcon(xFile.getPath());
		if (xIcon.getIconWidth() <= 0 || xIcon.getIconHeight() <= 0) {
			return;	// not an image
		}
		// Scaled down to fit the preview square, keeping the proportions.
		if (xIcon.getIconWidth() > PREVIEW_SIZE || xIcon.getIconHeight() > PREVIEW_SIZE) {
			// The longer side becomes 100, and -1 lets the other side follow the ratio; a 400 x
			// 200 image becomes 100 x 50.
			if (xIcon.getIconWidth() >= xIcon.getIconHeight()) {
				xIcon = new ImageIcon(xIcon.getImage().getScaledInstance(PREVIEW_SIZE, -1, Image.SCALE_SMOOTH));
			}
			else {
				xIcon = new ImageIcon(xIcon.getImage().getScaledInstance(-1, PREVIEW_SIZE, Image.SCALE_SMOOTH));
			}
		}
		thumbnail = xIcon;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (thumbnail != null) {
			// Centred in the component; Math.max keeps the corner at 0 when the component is
			// smaller than the thumbnail.
			int x = Math.max(0, getWidth() / 2 - thumbnail.getIconWidth() / 2);
			int y = Math.max(0, getHeight() / 2 - thumbnail.getIconHeight() / 2);
			thumbnail.paintIcon(this, g, x, y);
		}
	}
}

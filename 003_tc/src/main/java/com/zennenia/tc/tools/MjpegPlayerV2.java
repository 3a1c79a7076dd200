package com.zennenia.tc.tools;

import com.zennenia.tc.Common;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * MJPEG player that also keeps the time step between frames, knows whether archive playback is
 * starting for the first time since it was opened, and can save the current frame.
 */
public abstract class MjpegPlayerV2 extends MjpegPlayer
{
	/** Milliseconds between the last two frames; the player advances currentDateMs by it. */
	protected long currentDeltaDateMs = 0;
	/** True until the first archive playback has started from the requested date. */
	protected boolean isOpened = true;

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

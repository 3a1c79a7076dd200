/*
 * Shows the stored frame closest to an event's time for one camera, loading it on a background
 * thread. load starts a PhotoLoader. The loader queries FRAMES for the latest frame up to one
 * second before the event and the earliest frame up to one second after it, then passes the nearer
 * one to the inherited setFrame. When neither query returns a row, it shows the default photo icon
 * instead. The panel asks for a square size equal to its parent's smaller side and uses that as
 * its maximum too.
 */
package com.zennenia.tc.tools.framesgrabber;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.awt.Container;
import java.awt.Dimension;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

public class FramesGrabberPhotoPanel extends FramePanel {
	
	private class PhotoLoader implements Runnable {
		private int eventCameraId;
		private Calendar eventDateTime;
		
		public PhotoLoader(int eventCameraId, Calendar eventDateTime) {
			this.eventCameraId = eventCameraId;
			this.eventDateTime = eventDateTime;
		}
		
		@Override
		public void run() {
			Frame f1 = null;
			Frame f2 = null;
			
			long time = eventDateTime.getTime().getTime();
			// Adds the zone offset so the value uses the same local-shifted scale as the stored
			// TIMESTAMP column.
			time += eventDateTime.getTimeZone().getOffset(time);
			
			SqlConnection connection = SqlPool.alloc();
			try {
				// nearest frame up to one second before the event
				String query = "SELECT RASTER, TIMESTAMP FROM FRAMES WHERE CAMERAID = '" + eventCameraId + "' " +
						"AND TIMESTAMP BETWEEN " + (time - 1000) + " AND " + time + " ORDER BY TIMESTAMP DESC LIMIT 1";
				
				ResultSet result = connection.query(query);
				if (result.next()) {
					byte[] image = result.getBytes("RASTER");
					long ts = result.getLong("TIMESTAMP");
					f1 = new Frame(image, ts, image.length);
				}
				
				// nearest frame up to one second after the event
				query = "SELECT RASTER, TIMESTAMP FROM FRAMES WHERE CAMERAID = '" + eventCameraId + "' " +
						"AND TIMESTAMP BETWEEN " + time + " AND " + (time + 1000) + " ORDER BY TIMESTAMP LIMIT 1";
				
				result = connection.query(query);
				if (result.next()) {
					byte[] image = result.getBytes("RASTER");
					long ts = result.getLong("TIMESTAMP");
					f2 = new Frame(image, ts, image.length);
				}
			} catch (SQLException ex) {
                // Any frame read before the error is still used by the selection below.
                Common.logException(ex);
                Common.errorNoOwner( Common.getStr( "Common.errorAccessingDb" ) );
            } finally {
                // Returns the connection to the pool on success and on failure alike.
                SqlPool.release(connection);
                connection = null;
            }
			
			if (f1 == null && f2 == null) {
				FramesGrabberPhotoPanel.this.setNoPhoto();
			} else if (f1 == null) {
				FramesGrabberPhotoPanel.this.setFrame(f2);
			} else if (f2 == null) {
				FramesGrabberPhotoPanel.this.setFrame(f1);
			} else if (time - f1.getTimestamp() >= f2.getTimestamp() - time) {
				FramesGrabberPhotoPanel.this.setFrame(f2);
			} else {
				FramesGrabberPhotoPanel.this.setFrame(f1);
			}
		}
	}
	
	public void load(int eventCameraId, Calendar eventDateTime) {
		// Each call starts its own thread and returns at once; the panel changes when the queries
		// finish.
		new Thread(new PhotoLoader(eventCameraId, eventDateTime)).start();
	}
	
	@Override
	public Dimension getMinimumSize() {
		// A zero minimum lets layouts shrink the panel fully.
		return new Dimension(0, 0);
	}
	
	@Override
	public Dimension getMaximumSize() {
		return this.getPreferredSize();
	}
	
	@Override
	public Dimension getPreferredSize() {
		Container parent = getParent();
		if (parent == null) {
			return new Dimension(0, 0);
		}
		
		int w = parent.getWidth();
		int h = parent.getHeight();
		// Example: a parent of 800x600 gives a 600x600 preferred size.
		int s = w < h ? w : h;
		
		return new Dimension(s, s);
	}
}

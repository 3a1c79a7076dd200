/*
 * Plays one camera's archived frames from the FRAMES table as video, starting at a requested time.
 * playArchive clears the buffer and runs this object on a new thread. run fills the buffer through
 * loadImpl, then shows each earliest buffered frame on an inner FramePanel once the playback clock
 * reaches it, and calls load after each tick to top the buffer up on another thread. The frames
 * list and its byte total are shared by the playback and loader threads and are changed under
 * mutex. currentTs is the playback clock, and lastTs is where the next query starts.
 */
package com.zennenia.tc.tools.framesgrabber;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.tools.video.VideoPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;

public class FramesGrabberVideoPanel extends VideoPanel implements Runnable {
	private FramePanel panel;
	/**
	 * Byte cap on buffered image data, 128 MiB.
	 */
	private static final int memoryLimitInBytes = 128 * 1024 * 1024;
	/**
	 * How far, in milliseconds, buffering reaches past the playback position.
	 */
	private static final int timeLimitInMiliseconds = 15000;
	private ArrayList<Frame> frames = new ArrayList<Frame>();
	private int framesSize = 0;
	private long currentTs = 0L;
	private long lastTs = 0L;
	private int cameraId;
	
	/**
	 * Set while a query runs so that load starts no second loader.
	 */
	private boolean loading = false;
	private Object mutex = new Object();
	
	public FramesGrabberVideoPanel() {
		setLayout(new BorderLayout());
		panel = new FramePanel();
		panel.setBackground(Color.BLACK);
		add(panel, BorderLayout.CENTER);
	}
	
	private void loadImpl() {
		loading = true;
		
		long firstFrameTs = currentTs;
		long lastFrameTs = lastTs;
		
		SqlConnection connection = SqlPool.alloc();
		try {
			// buffer frames up to the time limit ahead of the current playback position
			String query = "SELECT RASTER, TIMESTAMP FROM FRAMES WHERE CAMERAID = '" + cameraId + "' AND (TIMESTAMP BETWEEN '" + lastFrameTs +
					"' AND '" + (lastFrameTs + (timeLimitInMiliseconds - (lastFrameTs - firstFrameTs))) + "') ORDER BY TIMESTAMP";
			ResultSet result = connection.query(query);
			
			// Stopping playback ends reading partway through the result.
			while (result.next() && state != State.STOPPED) {
				byte[] image = result.getBytes("RASTER");
				long ts = result.getLong("TIMESTAMP");
				
				synchronized (mutex) {
					// Leaves the frame unbuffered once the cap would be passed; a later load
					// resumes after the last stored lastTs.
					if (framesSize + image.length > memoryLimitInBytes) {
						break;
					}
					framesSize += image.length;
					frames.add(new Frame(image, ts, image.length));
					
					lastTs = ts;
				}
			}
			// BETWEEN is inclusive, so the next query starts 1 ms later and does not load the last
			// buffered frame again.
			lastTs += 1;
		} catch (SQLException ex) {
            Common.logException(ex);
            Common.errorNoOwner( Common.getStr( "Common.errorAccessingDb" ) );
        } finally {
            SqlPool.release(connection);
            connection = null;
        }
		
		loading = false;
	}
	
	private void load() {
		if (loading) {
			return;
		}
		Thread loader = new Thread(new Runnable() {
			@Override
			public void run() {
				FramesGrabberVideoPanel.this.loadImpl();
			}
		});
		loader.start();
	}

    @Override
    public void playLive( VideoChannel channel ) {
    	// Only archive playback is handled.
    	throw new UnsupportedOperationException("FramesGrabberVideoPanel can only play archive video.");
    }

    @Override
    public void playArchive( VideoChannel channel, Calendar time) {
    	// stored timestamps include the local time zone offset
    	long ts = time.getTime().getTime();
    	ts += time.getTimeZone().getOffset(ts);
    	
    	synchronized (mutex) {
    		frames.clear();
    		framesSize = 0;
    	}
    	currentTs = ts;
		lastTs = ts;
		// The channel's server id is used as the camera id in queries.
		cameraId = channel.getServerId();
		
		state = State.PLAYING;
    	firePlaying();
    	
    	new Thread(this).start();
    }

    @Override
    public void togglePause() {
    	if (state != State.PLAYING && state != State.PAUSED) {
            return;
        }

        if (state == State.PLAYING) {
            state = State.PAUSED;
            firePaused();
        } else {
            state = State.PLAYING;
            firePlaying();
        }
    }

    @Override
    public void stop() {
    	if (state == State.STOPPED) {
            return;
        }

        state = State.STOPPED;
        fireStopped();
    }
    
    @Override
    public void run() {
    	loadImpl();
    	// When the first load finds nothing, the no-video icon is shown and playback stops.
    	if (frames.isEmpty()) {
    		panel.setNoVideo();
    		stop();
    		return;
    	}
    	// Moves the clock to the first frame so playback starts without waiting.
    	currentTs = frames.get(0).getTimestamp();
    	long sleepBase = 100;
    	long sleep = sleepBase;
    	Frame f = null;
    	
    	while (state != State.STOPPED) {
    		if (state == State.PLAYING) {
    			synchronized (mutex) {
    				if (frames.isEmpty()) {
    					// With an empty buffer, lastTs advances by one tick as well, so later
    					// queries move forward through gaps in the archive.
    					sleep = sleepBase;
    					lastTs += sleep;
    					f = null;
    				} else {
    					// wait until the next frame is due, in steps of at most sleepBase
    					sleep = frames.get(0).getTimestamp() - currentTs;
    					if (sleep > sleepBase) {
        					sleep = sleepBase;
        				} else {
        					f = frames.get(0);
        					frames.remove(0);
        					framesSize -= f.getSize();
        				}
    				}
    			}
    			
    			currentTs += sleep;
    			// An overdue frame gives a negative sleep, which puts the clock back at that
    			// frame's time and sleeps zero.
    			sleep(Math.max(sleep, 0L));
    			
    			if (f != null) {
    				panel.setFrame(f);
    				f = null;
    			} else {
    				// With no frame due, only the overlay time moves forward.
    				panel.setTimestamp(currentTs);
    			}
    			load();
    		}
    		
    		if (state == State.PAUSED) {
    			// While paused, the state is polled every 100 ms.
    			sleep(sleepBase);
    		}
    	}
    }
    
    private void sleep(long milis) {
    	try {
			Thread.sleep(milis);
		} catch (InterruptedException ex) {
			Common.logException(ex);
		}
    }
    
}

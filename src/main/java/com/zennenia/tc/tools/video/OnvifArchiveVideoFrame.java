/*
 * Opens an archive playback window for a channel at a given time. It tries a frames-grabber stream
 * first and falls back if that stream yields nothing. A worker thread builds that panel and waits
 * on mutex until a first frame, an end of stream, an error or a stopped panel sets fgSignalled.
 * Without frames, the panel is replaced by an RTSP replay panel when the server answers as an NVS
 * over ONVIF, or else by a no-video placeholder that reports any stored error.
 */
package com.zennenia.tc.tools.video;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.Onvif.OnvifDevice;
import com.zennenia.tc.Integration.Onvif.OnvifManager;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.framesgrabber.FgFrame;
import com.zennenia.tc.framesgrabber.FramesGrabberVideoPanel;
import com.zennenia.tc.framesgrabber.FramessGrabberFramePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Calendar;

public class OnvifArchiveVideoFrame extends VideoFrame
{
	VideoPanel panel;
	
	private Object mutex = new Object(); 
	private boolean hasFgFrames = false;
	private String fgError = null;
	private boolean fgSignalled = false;

	/**
	 * Must run while mutex is held, since notify throws otherwise; every caller holds it.
	 */
	private void signalFg()
	{
		fgSignalled = true;
		mutex.notify();
	}
	@Override
	public void call()
	{
		super.call();

		// Wakes the waiting worker when the panel stops before any frame arrives.
		if(panel.getVideoPanelState() == VideoPanel.VideoPanelState.STOPPED)
		{
			// panel already dead, notify
			synchronized (mutex) 
			{
				if(!hasFgFrames)
					signalFg();  
			}
		}	
	}
	
	public void play(VideoChannel channel, Calendar time)
	{
		// Runs execute on a separate thread, because execute blocks until the first frame or a
		// failure.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				OnvifArchiveVideoFrame.this.execute(channel, time);
			}			
		}).start();
	}
	
	private void execute(VideoChannel channel, Calendar time)
	{
		final CCTVServer server = channel.getServer();
		
		panel = new FramesGrabberVideoPanel(channel, time)
		{
			@Override
			public void onFrameReceived(FgFrame frame)
			{
				super.onFrameReceived(frame);
				synchronized (mutex) 
				{
					if(!hasFgFrames)
				   	{
						hasFgFrames = true;
						signalFg();
				   	}
				}
			}
			
			@Override
			public void onEofReceived()
			{
				synchronized (mutex)
				{
					// Before the first frame, an end of stream only wakes the worker so it can
					// fall back; after frames, it takes the panel's normal path.
					if(!hasFgFrames)
				  		signalFg();  // notify the waiting thread 
					else
						super.onEofReceived();					
				}
			}
			
			@Override
			public void onErrorOccurred(String error)
			{
				synchronized (mutex) 
				{
					if(!hasFgFrames)
					{
						fgError = error;
						signalFg();  // notify the waiting thread 
					}
					else
						super.onErrorOccurred(error);
				}
			}
		};

		setVideoPanel(panel);
		display();
		
		// Moves the caller's Calendar back by the server's pre-roll seconds, so 10:00:00 with 5
		// becomes 09:59:55; the replay lookup later receives this shifted time.
		time.setTimeInMillis(time.getTimeInMillis() - channel.getServer().getFgPreSeconds() * 1000);
		(((FramesGrabberVideoPanel) panel)).setPlayParams(channel, time);
		panel.play();
		
		//////////////////
		// try Framesgrabber

		synchronized (mutex) 
		{
   			try
			{
   				// The loop rechecks the flag after each wakeup; an interrupt ends the wait, and
   				// the choice then rests on the current hasFgFrames.
   				while(!fgSignalled)
   					mutex.wait();
			}catch(InterruptedException e){}
			if(hasFgFrames)
				return;
		}
		
		panel.stop();
		panel = null;
		
		if(OnvifManager.get().isNvs(server.getIP(), server.getPort(), server.getLogin(), server.getPasswd()))
		{
			OnvifDevice.OnvifReplay replay = OnvifManager.get().getReplay(
					server.getIP(), server.getPort(), server.getLogin(), server.getPasswd(),
					channel,
					time);
			if(replay == null)
				return;
					
			int delta = 0;
			try
			{
				// A non-numeric param4 is logged and leaves the offset at 0; with "10", a replay
				// time of 12:00:30 starts playback at 12:00:20.
				delta = Integer.parseInt(channel.getParam4());
			}catch(NumberFormatException e)
			{
				Common.logException(e);
			}
				
			time.setTimeInMillis(replay.getTime().getTimeInMillis() - delta * 1000 );
					
			// This new channel with the replay URI is passed to the panel created below.
			channel = new VideoChannel();
			channel.setServerId(server.getId());
			channel.setParam1(replay.getUri());

			panel = new RtspVideoPanel(channel, time);
			setVideoPanel(panel);
						
			display();
			panel.play();
		}else
		{
			class NoVideoPanel extends VideoPanel
			{
				private FramessGrabberFramePanel panel;
				
				public NoVideoPanel()
				{
					setLayout(new BorderLayout());
					panel = new FramessGrabberFramePanel();
					panel.setBackground(Color.BLACK);
					add(panel, BorderLayout.CENTER);
					panel.setNoVideo();
				}
				
				public void play()
				{}
				
				public void togglePause()
				{}
				
				public void stop()
				{}
				
				public void takeSnapshot()
				{}
			}
			
			panel = new NoVideoPanel();		
			setVideoPanel(panel);
			display();

			if(this.fgError != null)
				Common.error(this, this.fgError);
		}
	}
}

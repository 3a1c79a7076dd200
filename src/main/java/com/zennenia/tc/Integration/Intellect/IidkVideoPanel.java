/*
 * Shows a video channel from an Intellect server inside an embedded ActiveX control kept at 4:3.
 * Live and archive playback share playIidk, which checks the channel, activates the control on the
 * Swing event thread and hands a Player the channel and an optional start time. The Player
 * connects the control to the server address and polls once a second for up to 30 seconds. It then
 * shows the camera, jumping to the archive time when one is given. stop() halts that polling and
 * deactivates the control, again on the event thread.
 */
package com.zennenia.tc.Integration.Intellect;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.platform.win32.ActiveXControl;
import com.zennenia.tc.tools.FixedArContainer;
import com.zennenia.tc.tools.video.VideoChannelArchiveVideoPanel;
import com.zennenia.tc.tools.video.VideoPanel;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class IidkVideoPanel extends VideoChannelArchiveVideoPanel {
    /**
     * Aspect ratio held by the FixedArContainer: 640/480, about 1.333.
     */
    public final static double ar = 640d/480; 
		
    /**
     * One control per panel, activated by class id on each play and deactivated on stop.
     */
    private final ActiveXControl control = new ActiveXControl();
    private static final String guid = "{3A41B075-E368-4F94-9E59-5F26DC102BF4}";
    	
    public IidkVideoPanel(VideoChannel xVc, Calendar xDate) {
        super(xVc, xDate);
        setLayout(new BorderLayout());
        add(new FixedArContainer(control, ar));
    }

    private Player player;
    
    @Override
    protected void playLive() {
       	// A null time selects live mode in Player.display.
       	playIidk(vc, null);
    }
        
    @Override
    protected void playArchive() {
       	playIidk(vc, archivePlayTime);    			
    }
        
    @Override
    public void togglePause() {
    }

    @Override
    public void stop() {
    	// Nothing was played yet, so the panel state is left unchanged.
    	if (player == null)
    		return;

    	// ActiveX work runs on the event thread. From any other thread it is posted with
    	// invokeLater, and the caller blocks on task.get() until it finishes. An interrupt
    	// restores the flag, and a failure inside the task arrives as ExecutionException and is
    	// logged.
    	if (SwingUtilities.isEventDispatchThread()) {
        	player.stop();
    		try {
				control.deactivateComponent();
			} catch (ActiveXControl.ActiveXControlException ex) {
				Common.logException(ex);
			}
    	} else {
	        FutureTask<Void> task = new FutureTask<>(() -> {
	        	player.stop();
	        	control.deactivateComponent();
				return null;
	        });
	        SwingUtilities.invokeLater(task);
	        try {
	            task.get();
	        } catch (InterruptedException ex) {
	            Thread.currentThread().interrupt();
	        } catch (ExecutionException ex) {
	            Common.logException(ex);
	        }
    	}
        // Set after the stop work finishes, fails, or the wait for it is interrupted.
        setVideoPanelState(VideoPanel.VideoPanelState.STOPPED);
    }
        
    /**
     * Returns with no state change when the channel is null, its param1 is null, or its server is
     * not of type INTELLECT.
     */
    private void playIidk(VideoChannel channel, Calendar time) {
    	if (channel == null)
    		return;
    	if (channel.getParam1() == null)
    		return;
    	if (channel.getServer().getServerType() != CCTVServer.CCTVServerType.INTELLECT)
    		return;

        //TODO Сделать с использованием SwingUtilities.invokeAndWait(() -> {...});
    	if (SwingUtilities.isEventDispatchThread()) {
            try {
                // On the event thread, an activation failure ends play before a Player is made, so
                // the state stays as it was.
                this.control.activateComponent(guid);
            } catch (ActiveXControl.ActiveXControlException ex) {
                Common.logException(ex);
                return;
            }
	        this.player = new Player(channel, time);
	        this.player.play();
    	} else {
	        FutureTask<Void> task = new FutureTask<>(() -> {
	            this.control.activateComponent(guid);
	            this.player = new Player(channel, time);
	            this.player.play();
	    		return null;
	        });
	        SwingUtilities.invokeLater(task);
	        try {
	            task.get();
	        } catch (InterruptedException ex) {
	            Thread.currentThread().interrupt();
	        } catch (ExecutionException ex) {
	            Common.logException(ex);
	        }
    	}
        // Reached in the posted branch even when the task threw, since that failure is only
        // logged.
        setVideoPanelState(VideoPanel.VideoPanelState.PLAYING);
	}
    
    private class Player {
    	private final VideoChannel channel;
    	private final Calendar time;
    	/**
    	 * A Swing Timer, so the polling action runs on the event thread.
    	 */
    	private Timer timer;
    	
    	public Player(VideoChannel channel, Calendar time) {
    		this.channel = channel;
    		this.time = time;
    	}

    	public void play() {
        	final String ip = this.channel.getServer().getIP();
    		// Readiness after Connect is learned only by polling IsConnected below.
    		Dispatch.call(control.getDispatch(), "Connect", new Object[] {ip, "", "", "", 0});

    		// Deadline 30 seconds ahead on the monotonic clock; once it passes, the timer stops
    		// and display is never called.
    		final long timeout = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
    		
    		// poll the connection state once a second until connected or timed out
    		final ActionListener action = (e) -> {
    			if (System.nanoTime() > timeout) {
    				this.timer.stop();
    			} else {
	    			final Variant r = Dispatch.call(control.getDispatch(), "IsConnected");
	    			// A positive value counts as connected; the timer is stopped before display so
	    			// the camera is shown once.
	    			if (r.getInt() > 0) {
	    				this.timer.stop();
						display();
	    			}
    			}
    		};
    		this.timer = new Timer(1000, action);
    		this.timer.setRepeats(true);
    		this.timer.start();
    	}
    	
    	public void stop() {
    		// Only stops polling; the panel's stop deactivates the control itself.
    		this.timer.stop();
    	}

    	private void display() {
            String id = this.channel.getParam1();
			final Dispatch dispatch = control.getDispatch();
			Dispatch.call(dispatch, "ShowCam", new Object[] {id, 0, 1});
			Dispatch.put(dispatch, "CamMenuOptions", new Variant(0));
			// Live view sets the button options and ends. Archive view instead sends a reaction
			// asking the monitor to show the frame at the given time.
			if (time == null) {
				Dispatch.put(dispatch, "CamButtonsOptions", new Variant(8));
			} else {
				// date as dd-MM-yy, time as HH:mm:ss
				String d = (time.get(Calendar.DAY_OF_MONTH) < 10 ? "0" + time.get(Calendar.DAY_OF_MONTH)
						: time.get(Calendar.DAY_OF_MONTH))
								.toString()
						+ "-"
						+ ((time.get(Calendar.MONTH) + 1) < 10 ? "0" + (time.get(Calendar.MONTH) + 1)
								: time.get(Calendar.MONTH) + 1).toString()
						+ "-"
						+ (time.get(Calendar.YEAR) % 100 < 10 ? "0" + time.get(Calendar.YEAR) % 100
								: time.get(Calendar.YEAR) % 100).toString();
				// Each field is zero-padded to two digits by hand. The month adds 1 because
				// Calendar.MONTH counts from 0, and the year keeps its last two digits. So day 5
				// with Calendar.MONTH 2 starts d as "05-03-", and minute 7 gives ":07:" in t.
				String t = (time.get(Calendar.HOUR_OF_DAY) < 10 ? "0" + time.get(Calendar.HOUR_OF_DAY)
						: time.get(Calendar.HOUR_OF_DAY))
								.toString()
						+ ":"
						+ (time.get(Calendar.MINUTE) < 10 ? "0" + time.get(Calendar.MINUTE)
								: time.get(Calendar.MINUTE)).toString()
						+ ":"
						+ (time.get(Calendar.SECOND) < 10 ? "0" + time.get(Calendar.SECOND)
								: time.get(Calendar.SECOND)).toString();
				
				// The channel's param1 and both strings form a single react command for
				// DoReactMonitor.
				String react = "MONITOR||ARCH_FRAME_TIME|cam<" + id + ">,date<" + d + ">,time<" + t + ">";
				Dispatch.call(dispatch, "DoReactMonitor", new Object[] { react });
			}
    	}
    }
    
	@Override
	public void takeSnapshot() {
	}
}

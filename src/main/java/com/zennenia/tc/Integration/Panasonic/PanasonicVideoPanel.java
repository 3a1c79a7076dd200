/*
 * Plays live or recorded video from one camera channel through an ActiveX control hosted in the
 * panel, driving it by named properties and methods through Jacob Dispatch. play is the entry
 * point: it checks the channel, activates the control once and hooks error events, then closes any
 * earlier session. It then sets the connection and stream properties, opens the connection and
 * starts live or timed playback. The channel, start time, live flag and playStatus it stores are
 * read later by togglePause and the step commands. stop closes and deactivates the control, so the
 * next play activates it again.
 */
package com.zennenia.tc.Integration.Panasonic;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoPanel.VideoPanelException;
import com.zennenia.tc.Session;
import com.zennenia.tc.platform.win32.ActiveXControl;
import com.zennenia.tc.tools.DebugTrace;
import com.zennenia.tc.tools.FixedArContainer;
import com.jacob.com.Dispatch;
import com.jacob.com.DispatchEvents;
import com.jacob.com.Variant;

import java.awt.BorderLayout;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JFileChooser;

/**
 * Video panel that shows live and archive video streams from one channel at a time.
 */
public class PanasonicVideoPanel extends VideoPanelPanasonic
{
    /**
     * Panasonic video component GUID
     */
    private static final String panasonicComponentName = "{69ADBDBE-2035-4144-B52E-14753EB07CE9}";
    
    /**
     * Host for the component; created in the constructor but activated only on the first play.
     */
    private ActiveXControl panasonicVideo;
    /**
     * Channel to play
     */
    private VideoChannel currentChannel;
    /**
     * Time of current video stream start
     */
    private Calendar currentTime;
    /**
     * Live or Archive video
     */
    private boolean liveVideo;
    
    /**
     * Panasonic component activated
     */
    private boolean activated = false;
    /**
     * Play status - 0: paused or stopped, 1: playing
     */
    private int playStatus = 0;
    
    /**
     * Event sink registered with DispatchEvents in play; errors are the only events play switches
     * on.
     */
    public class PanasonicEvents
    {    	
                        
        /**
         * Invoked when an error occurs
         * 
         * @param args JacobEventParams
         *          Variant { errorCode, description }
         */   
        public void OnError(Variant[] args)
        { 
            // Logs only when both the error code and the description are present.
            if (args.length > 1)
            {      
                DebugTrace.trace("Panasonic PS-API:[OnError] errorCode" +
                        "[" + args[0] + "]" +
                        " description[" + args[1] + "]");

            }
        }             
        
    }

    public PanasonicVideoPanel()
    {
        DebugTrace.trace("PanasonicVideoPanel()");

        this.setLayout(new BorderLayout());       
        
        panasonicVideo = new ActiveXControl();
        
        // The control is wrapped with a 4/3 ratio and placed in the centre of the border layout.
        add(new FixedArContainer(panasonicVideo, (double) 4 / 3), BorderLayout.CENTER);
    }        
	    	           
	public void play(boolean live, VideoChannel channel, Calendar time) throws VideoPanelException
	{  		
		DebugTrace.trace("live = " + live);
    	DebugTrace.trace("ip = " + (channel != null ? channel.getServer().getIP() : null));
    	DebugTrace.trace("port =" + (channel != null ? channel.getServer().getPort() : null));
    	// Logs the channel as one more than param3, so "0" is logged as 1; a missing or
    	// non-numeric value is logged as ???.
    	if (channel != null && channel.getParam3() != null)
    	{
    		try
    		{
    		DebugTrace.trace("channel = " + Integer.toString(Integer.parseInt(channel.getParam3()) + 1));
    		}
    		catch (Exception e)
    		{
        		DebugTrace.trace("channel = ???");    			
    		}
    	}
    	else
    		{DebugTrace.trace("channel = ???");}
    	
	    // Invalid requests return quietly without touching stored state: a null channel, a server
	    // of another type, no param3, or an archive request with no start time.
	    if (channel == null ||
	    	channel.getServer().getServerType() != CCTVServer.CCTVServerType.PANASONIC ||
	        channel.getParam3() == null ||
	        !live && time == null)
	    {
	    	DebugTrace.trace("play error");
	    	return;
	    }
	   
	    // Stored before the connection attempt, so they change even if Open fails below.
	    currentChannel = channel;
	    currentTime = time;
	    liveVideo = live;
	    
	    try
	    {
		    // Activation and event hookup happen once per activation; stop clears the flag so that
		    // a later play repeats both.
		    if (!activated)
		    {
		    	panasonicVideo.activateComponent(panasonicComponentName);
		    	new DispatchEvents(panasonicVideo.getDispatch(), new PanasonicEvents());
				activated = true;
				DebugTrace.trace("ActiveX component activated");
		    }
	
		    Dispatch axObj = panasonicVideo.getDispatch();
		   	    	
			// Closes any session left from an earlier play before its properties are replaced.
			Dispatch.call(axObj, "Close");
									
			//Connection parameters
			CCTVServer server = channel.getServer();		    	
		    Dispatch.put(axObj, "IPAddr", server.getIP());
		    // Fixed device and stream settings; OnErrorEnable is the only event switch turned on,
		    // and it feeds PanasonicEvents.
		    Dispatch.put(axObj, "DeviceType", 1);
		    Dispatch.put(axObj, "HttpPort", server.getPort());
		    Dispatch.put(axObj, "UserName", server.getLogin());
		    Dispatch.put(axObj, "Password", server.getPasswd());
		    Dispatch.put(axObj, "StreamFormat", 3);
		    Dispatch.put(axObj, "JPEGResolution", 1280);
		    Dispatch.put(axObj, "MPEG4Resolution", 1280);
		    Dispatch.put(axObj, "H264Resolution", 1280);
		    Dispatch.put(axObj, "OnErrorEnable", 1);
		    Dispatch.put(axObj, "OnDevStatusEnable", 0);
		    Dispatch.put(axObj, "OnRecStatusEnable", 0);
		    Dispatch.put(axObj, "OnPlayStatusEnable", 0);
		    Dispatch.put(axObj, "OnImageRefreshEnable", 0);
		    Dispatch.put(axObj, "OnRecordStatusEnable", 0);
		    Dispatch.put(axObj, "OnOpStatusEnable", 0);
		    Dispatch.put(axObj, "OnAlmStatusEnable", 0);
		    Dispatch.put(axObj, "OnRecStatusCBEnable", 0);
		    Dispatch.put(axObj, "OnSearchCBEnable", 0);
		    Dispatch.put(axObj, "OnSearchExCBEnable", 0);
		    Dispatch.put(axObj, "OnPlayStatusCBEnable", 0);
		    Dispatch.put(axObj, "OnOpStatusCBEnable", 0);
		    Dispatch.put(axObj, "OnAlmStatusCBEnable", 0);
		    Dispatch.put(axObj, "OnFtpStatusCBEnable", 0);
		    Dispatch.put(axObj, "PictureFitMode", 0);
		    
		    Dispatch.call(axObj, "ClearImage");
		    		 		    	    	
		    // Open's result is read as an integer. A negative value shows an error dialog and
		    // returns before playStatus and the panel state change.
		    Variant openRes = Dispatch.call(axObj, "Open");
			DebugTrace.trace("PS-API Open() res = " + openRes);
			
			if (Integer.parseInt(openRes.toString()) < 0)  
			{
				Common.errorNoOwner(Common.getStr("Integration.Panasonic.PanasonicVideoPanel.FailedToConnect"));					
		    	DebugTrace.trace("PS-API Open() failed. Open result = " + openRes);
			    
				return;			
			}
		
			String timeStr;
			
	        if (liveVideo)
	        {        	        
	        	// The control takes param3 plus one, so "0" selects channel 1.
	        	Variant playRes = Dispatch.call(axObj, "PlayLive", Integer.parseInt(currentChannel.getParam3()) + 1, 0);
	        	DebugTrace.trace("PS-API PlayLive() res = " + playRes);
	        }
	        else
	        {
	            // Builds "year/MM/dd HH:mm:ss" with two-digit padding. Calendar.MONTH counts from
	            // zero, so it is shifted by one: MONTH 2 with DAY_OF_MONTH 7 gives "/03/07", and
	            // hour 9 with minute 5 gives "09:05".
	            timeStr = String.valueOf(currentTime.get(Calendar.YEAR)) + "/" +
	            		(currentTime.get(Calendar.MONTH) + 1 > 9 ? currentTime.get(Calendar.MONTH) + 1 : "0" + (currentTime.get(Calendar.MONTH) + 1)) + "/" +
	            		(currentTime.get(Calendar.DAY_OF_MONTH) > 9 ? currentTime.get(Calendar.DAY_OF_MONTH) : "0" + currentTime.get(Calendar.DAY_OF_MONTH)) + " " + 
	            		(currentTime.get(Calendar.HOUR_OF_DAY) > 9 ? currentTime.get(Calendar.HOUR_OF_DAY) : "0" + currentTime.get(Calendar.HOUR_OF_DAY)) + ":" + 
	            		(currentTime.get(Calendar.MINUTE) > 9 ? currentTime.get(Calendar.MINUTE) : "0" + currentTime.get(Calendar.MINUTE)) + ":" + 
	            		(currentTime.get(Calendar.SECOND) > 9 ? currentTime.get(Calendar.SECOND) : "0" + currentTime.get(Calendar.SECOND));
	            
	            DebugTrace.trace("timeStr = " + timeStr);
	            
	        	Variant playRes = Dispatch.call(axObj, "Play", Integer.parseInt(currentChannel.getParam3()) + 1, timeStr, 0);
				DebugTrace.trace("PS-API Play() res = " + playRes);
	        }
	    		    	    	
	    	// Set after the play call whatever its result, since that result is only traced.
	    	playStatus = 1;
	    	
	    	setVideoPanelState(VideoPanelState.PLAYING);
		
	    }
	    catch(ActiveXControl.ActiveXControlException xE)
	    {
	    	DebugTrace.trace(xE.getMessage());
	    }
	}
	
	/**
	 * Live playback needs no start time; any VideoPanelException is traced and swallowed.
	 */
	@Override
	public void playLive(VideoChannel channel) 
	{
    	DebugTrace.trace("playLive()");

    	try
    	{
    		play(true, channel, null);
    	}
    	catch (VideoPanelException ex)
    	{
        	DebugTrace.trace(ex.getMessage());    	
        	return;	
    	}
	}
	
	/**
	 * Archive playback from the given time; exceptions are traced and swallowed.
	 */
	@Override
	public void playArchive(VideoChannel channel, Calendar time) 
	{
    	DebugTrace.trace("playArchive()");
    	
    	try
    	{
    		play(false, channel, time);
    	}
    	catch (VideoPanelException ex)
    	{
        	DebugTrace.trace(ex.getMessage());    	
        	return;	
    	}	
	}
	
	/**
	 * Switches between paused and playing based on playStatus. Live video is paused with
	 * PlayControl code 1 and resumed by calling PlayLive again on the stored channel. Archive
	 * video uses code 3 to pause and code 4 to resume. Relies on currentChannel and liveVideo from
	 * an earlier play.
	 */
	@Override
	public void togglePause()
    {
    	DebugTrace.trace("togglePause()");
    	
        Variant playControlRes;
        
        if (liveVideo)
        {
	    	if (playStatus == 1)
	    	{
	    		playControlRes = Dispatch.call(panasonicVideo.getDispatch(), "PlayControl", 1, 1, 0);
	    		DebugTrace.trace("PS-API togglePause():PlayControl() res = " + playControlRes);
	    		playStatus = 0;
	    	}
	    	else if (playStatus == 0)
	    	{
	    		playControlRes =Dispatch.call(panasonicVideo.getDispatch(), "PlayLive", Integer.parseInt(currentChannel.getParam3()) + 1, 0);
	    		DebugTrace.trace("PS-API PlayLive() res = " + playControlRes);
	    		playStatus = 1;  		
	    	}
        }
        else
        {        
        	if (playStatus == 1)
        	{
        		playControlRes = Dispatch.call(panasonicVideo.getDispatch(), "PlayControl", 3, 1, 0);
        		DebugTrace.trace("PS-API togglePause():PlayControl() res = " + playControlRes);
        		playStatus = 0;
        	}
        	else if (playStatus == 0)
        	{
        		playControlRes = Dispatch.call(panasonicVideo.getDispatch(), "PlayControl", 4, 1, 0);
        		DebugTrace.trace("PS-API PlayControl() res = " + playControlRes);  
        		playStatus = 1;  		
        	}
        }
       
        // playStatus is only ever 0 or 1, so one of the two states is always set here.
        if (playStatus == 1) setVideoPanelState(VideoPanelState.PLAYING);
        else if (playStatus == 0) setVideoPanelState(VideoPanelState.PAUSED);
    }
	
	@Override
	public void stop()
	{
		DebugTrace.trace("stop()");
		
		// Close and deactivation failures are only traced; playStatus and the STOPPED state are
		// set in every case.
		try
		{
			Dispatch.call(panasonicVideo.getDispatch(), "Close");
			panasonicVideo.deactivateComponent();
			// Cleared so the next play activates the component and registers events again.
			activated = false;
		}
		catch(ActiveXControl.ActiveXControlException | IllegalStateException xE)
		{
			DebugTrace.trace(xE.getMessage());
		}
		
		playStatus = 0;
		setVideoPanelState(VideoPanelState.STOPPED);
	}
	
	/**
	 * Sends PlayControl code 8 and marks the panel as playing; the call result is only traced.
	 */
	@Override
	public void fastForward()
    {
    	DebugTrace.trace("fastForward()");
    	       
        Variant playControlRes;
        	
			playControlRes = Dispatch.call(panasonicVideo.getDispatch(), "PlayControl", 8, 1, 0);
			DebugTrace.trace("PS-API fastForward():PlayControl() res = " + playControlRes);
			playStatus = 1;
			setVideoPanelState(VideoPanelState.PLAYING);
    }
	
	/**
	 * Same as fastForward, but with code 9.
	 */
	@Override
	public void rewind()
    {
    	DebugTrace.trace("rewind()");
    	       
        Variant playControlRes;
        	
			playControlRes = Dispatch.call(panasonicVideo.getDispatch(), "PlayControl", 9, 1, 0);
			DebugTrace.trace("PS-API rewind():PlayControl() res = " + playControlRes);
			playStatus = 1;
			setVideoPanelState(VideoPanelState.PLAYING);
    }
	
	/**
	 * A frame step with code 6 leaves playback halted. playStatus 0 makes the next togglePause
	 * resume it, and the panel shows STOPPED rather than PAUSED.
	 */
	@Override
	public void nextFrame()
    {
    	DebugTrace.trace("nextFrame()");
    	       
        Variant playControlRes;
        	
			playControlRes = Dispatch.call(panasonicVideo.getDispatch(), "PlayControl", 6, 1, 0);
			DebugTrace.trace("PS-API nextFrame():PlayControl() res = " + playControlRes);
			playStatus = 0;
			setVideoPanelState(VideoPanelState.STOPPED);
    }
	
	/**
	 * Mirror of nextFrame, using code 7.
	 */
	@Override
	public void prevFrame()
    {
    	DebugTrace.trace("prevFrame()");
    	       
        Variant playControlRes;
        	
			playControlRes = Dispatch.call(panasonicVideo.getDispatch(), "PlayControl", 7, 1, 0);
			DebugTrace.trace("PS-API prevFrame():PlayControl() res = " + playControlRes);
			playStatus = 0;
			setVideoPanelState(VideoPanelState.STOPPED);
    }
	
	/**
	 * Code 10; playStatus and the panel state are left unchanged.
	 */
	@Override
	public void nextRec()
    {
    	DebugTrace.trace("nextRec()");
    	       
        Variant playControlRes;
        	
			playControlRes = Dispatch.call(panasonicVideo.getDispatch(), "PlayControl", 10, 1, 0);
			DebugTrace.trace("PS-API nextRec():PlayControl() res = " + playControlRes);
    }	
	
	/**
	 * Code 11; playStatus and the panel state are left unchanged.
	 */
	@Override
	public void prevRec()
    {
    	DebugTrace.trace("prevRec()");
    	       
        Variant playControlRes;
        	
			playControlRes = Dispatch.call(panasonicVideo.getDispatch(), "PlayControl", 11, 1, 0);
			DebugTrace.trace("PS-API prevRec():PlayControl() res = " + playControlRes);
    }
	
	/**
	 * Lets the user pick a directory, starting at the stored folder or the working directory. Only
	 * an approved choice is saved, under the same session key that makeScreenshot reads.
	 */
	@Override
	public void setScreenshotFolder()
    {
    	DebugTrace.trace("setScreenshotFolder()");
    	
        String choosertitle = Common.getStr("Integration.Panasonic.sceenshotFolderChooser.Title");
        JFileChooser chooser = new JFileChooser();

        if (Session.getParam("PanasonicVideoPanel.ScreenshotFolder") != null)
        	chooser.setCurrentDirectory(new File(Session.getParam("PanasonicVideoPanel.ScreenshotFolder")));
        else 
        	chooser.setCurrentDirectory(new File("."));
        
        chooser.setDialogTitle(choosertitle);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);

        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
        	Session.get().setParam("PanasonicVideoPanel.ScreenshotFolder", chooser.getSelectedFile().toString());
        }
    }
	
	@Override
	public void makeScreenshot()
    {
    	DebugTrace.trace("makeScreenshot()");
    	
    	String folder = Session.getParam("PanasonicVideoPanel.ScreenshotFolder");
    	
    	// With no folder stored, the chooser is shown first. If the user cancels, the key is still
    	// null and no screenshot is taken.
    	if (folder == null)
    	{
    		setScreenshotFolder();
    		folder = Session.getParam("PanasonicVideoPanel.ScreenshotFolder");
    	}
    	
    	if (folder == null) return;
    	
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");       
        
        // Names the file after the current local time in the pattern above. A folder "shots" gives
        // "shots\" followed by the timestamp and ".jpg"; a folder that already ends in a backslash
        // gets no second one.
        String filePath = folder + "\\" + dateFormat.format(date) + ".jpg"; 

        if (folder.substring(folder.length() - 1).equals("\\"))
        {
            filePath = folder + dateFormat.format(date) + ".jpg";            
        }       
        
        DebugTrace.trace("makeScreenshot() to \"" + filePath + "\"");
    	        
        Variant saveJpegImageRes;
        	
			saveJpegImageRes = Dispatch.call(panasonicVideo.getDispatch(), "SaveJpegImage", filePath);
			DebugTrace.trace("PS-API makeScreenshot() res = " + saveJpegImageRes);
			// The save result is read as an integer, and a negative value shows an error dialog.
			if (Integer.parseInt(saveJpegImageRes.toString()) < 0)
			{
				DebugTrace.trace("PS-API makeScreenshot() error.");
				Common.errorNoOwner(Common.getStr("Integration.Panasonic.PanasonicVideoPanel.FailedToMakeScreenshot"));
			}
    }
}

package com.zennenia.tc.monitoringV3.itemblocks;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoPanel.VideoPanel;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.monitoring.templateblocks.EventItem;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem;
import com.zennenia.tc.tools.execution.ExecutorProvider;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.sql.ResultSet;
import java.util.concurrent.CompletableFuture;

/**
 * Plays live video either from the item's fixed channel or from a channel looked up for each
 * event's AP or alarm line.
 */
public class VideoBlock extends MonItemBlock{
    private VideoPanel xVideoPanel;
    //Stores last set channel:
    private VideoChannel lastChannel;
    //Specifies if new channel settings should be applied on onEventItemReceived or ignored:
    private boolean reactToEvents;
    //Specifies if this block has been shown:
    private boolean isShown;
    //Specifies whether channel was loaded async (so setLastChannel no longer overrides it):
    private boolean isChannelUpdated;
    //This will lock update/shown events:
    private final Object sync=new Object();

    //Future to read channel state:
    private CompletableFuture<VideoChannel> loadChannelFuture;

    /** Initializes main UI element and sets up a re-sizing listener, which
     * starts playing the video when the panel is resized.
     **/
    @Override
    protected void init() {
        // The panel is not played here; playback starts from the resize listener once the panel
        // has a size.
        xVideoPanel =new VideoPanel();
        xVideoPanel.setControlPanelVisible(false);
        //It is needed to track component shown event to determine if we can start video on it:
        reactToEvents=false;
        isShown=false;
        isChannelUpdated=false;
        xVideoPanel.addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) {
                // Runs on every resize, not only the first; the FIXED branch returns early when
                // already activated, the EVENTS branch can replay lastChannel.
                onShown();
            }
        });
        add(xVideoPanel,BorderLayout.CENTER);
        //Initializes video to the default value:
        lastChannel=null;
    }

    /**
     * Places shown actions here. This method ensures that on first time show, the correct value is used
     */
    private void onShown()
    {
        synchronized(sync) {
            //If selected video source is fixed channel:
            if (item.getVideoSource() == MonItem.VideoSource.FIXED) {
                if (xVideoPanel.isActivated()) return; //To prevent double videos
                play(item.getVideoChannel());
                isShown = true;
            }
            //If selected source is event-dependent:
            else if (item.getVideoSource() == MonItem.VideoSource.EVENTS) {
                // Events are acted on only after the first show, so channels loaded earlier are
                // just stored in lastChannel.
                reactToEvents = true;
                //If a channel is already known, plays it:
                if (lastChannel != null)play(lastChannel);
                isShown = true;
            }
        }
        //In other cases does nothing
    }
    /**Shows the panel and plays the given channel live.*/
    private void play(VideoChannel channel)
    {
        // Playback errors are logged and never propagate to the caller.
        try{
            xVideoPanel.setVisible(true);
            xVideoPanel.playLive(channel);
        }
        catch (Exception xE){
            Common.logException(xE);
        }
    }
    /**Asynchronously loads the video channel for the event; if reactToEvents is set and the channel has changed, plays it.
     */
    @Override
    protected boolean onEventItemReceived(EventItem eItem){
        // The lock guards only scheduling; the callback below runs later on the UI executor,
        // outside sync.
        synchronized(sync) {
        //Gets AP id from event item or sets it to -1 if null is passed:
        int ap=-1; if(eItem!=null && eItem.getAp()>0)ap=eItem.getAp();
        //Gets Line id from event item or sets it to -1 if null is passed:
        int line=-1; if(eItem!=null && eItem.getLine()>0)line=eItem.getLine();
        //Gets event direction from event item or sets it to N if null is passed:
        LogEventDispatcher.Direction2 direction=eItem!=null?eItem.getDir(): LogEventDispatcher.Direction2.N;
        //Cancels any previously scheduled loading:
        if(loadChannelFuture!=null)loadChannelFuture.cancel(true);
        //Schedules loading of channel:
        loadChannelFuture=getVideoChannelFuture(ap,line,direction);
        // The future may never complete, e.g. for a missing row or X/N with no server on either
        // camera, and then the callback does not run.
        loadChannelFuture.thenAccept(channel -> ExecutorProvider.uiAsync().execute(() -> {
            // The same channel is not replayed; a null channel after a known one counts as a
            // change and is passed to play.
            boolean callPlay = lastChannel == null || !lastChannel.equals(channel);
            // isChannelUpdated makes later setLastChannel calls no-ops.
            lastChannel = channel;
            //Marks that we have an update:
            isChannelUpdated = true;

            //If we should not react to events - exit:
            if (!reactToEvents) return;
            //If the block is not shown and the panel is not activated, hides the panel:
            if (!isShown && !xVideoPanel.isActivated()) {
                // The channel is kept in lastChannel so a later show can play it.
                xVideoPanel.setVisible(false);
                return;
            }
            //Now do our job if it is needed:
            if (Configuration.get().getValueBoolean("DebugMilestone"))
                Common.log("VideoBlock.onEventItemReceived(): channel: " + lastChannel);
            // Plays the stored channel, which may be null.
            if (callPlay) play(lastChannel);
        }));
        }
        return true;
    }
    /**Gets video channel according to passed parameters.
     * Tries to fetch the following parameters according to specified line ID or AP ID:<br>
     * 1: Gets CAM_* from ALARMLINES table if line ID was received, or CAMA_* and CAMB_* from DEVICES table if AP ID was received.<br>
     * 2: Depending on dir parameter, chooses either A or B channel: A - for OUT and B for IN.<br>
     * 3: If dir parameter is X or N, selects non-empty server id between A and B channels.<br>
     */
    public static VideoChannel getVideoChannel(int iAp, int iLine, LogEventDispatcher.Direction2 dir){
        // Synchronous form: returns null on no AP or line, an unsupported direction, X/N with no
        // server on either camera, or any error.
        SqlConnection xSqlConnection=null;
        try{
            //Connects to db:
            xSqlConnection= SqlPool.alloc();
            //If line ID was received:
            if(iLine>0){
                //Gets server data of video channel associated with alarm line:
                ResultSet xSqlRes=xSqlConnection.query("SELECT CAM_SERVER_ID,CAM_PARAM1,CAM_PARAM2,CAM_PARAM3,CAM_PARAM4 FROM ALARMLINES WHERE ID="+iLine);
                // The return value of next() is not checked; a missing row throws and the method
                // returns null.
                xSqlRes.next();
                //Creates video channel object:
                VideoChannel cam =new VideoChannel();
                // Reads the CAM_ columns into one channel.
                cam.setFromSqlRow(xSqlRes,"CAM_",true,false);
                return cam;
            }
            //If AP ID was received:
            else if(iAp>0){
                //Gets server data of two video channels associated with AP:
                ResultSet xSqlRes=xSqlConnection.query("SELECT " +
                        "CAMA_SERVER_ID,CAMA_PARAM1,CAMA_PARAM2,CAMA_PARAM3,CAMA_PARAM4," +
                        "CAMB_SERVER_ID,CAMB_PARAM1,CAMB_PARAM2,CAMB_PARAM3,CAMB_PARAM4 " +
                        "FROM DEVICES WHERE ID="+iAp);
                xSqlRes.next();
                //Creates two video channel object:
                VideoChannel camA=new VideoChannel();
                VideoChannel camB=new VideoChannel();
                camA.setFromSqlRow(xSqlRes,"CAMA_",true,false);
                camB.setFromSqlRow(xSqlRes,"CAMB_",true,false);
                //Picks cam according to specified direction:
                if(dir== LogEventDispatcher.Direction2.OUT)return camA;
                else if(dir== LogEventDispatcher.Direction2.IN) return camB;
                else if(dir== LogEventDispatcher.Direction2.X|| dir== LogEventDispatcher.Direction2.N){
                    // Camera A is preferred when both have a server id above 0.
                    if(camA.getServerId()>0) return camA;
                    else if(camB.getServerId()>0) return camB;
                }
            }
        }
        catch (Exception xE){
            Common.logException(xE);
        }
        finally{
            // Runs on every return path, so the pooled connection is always returned.
            SqlPool.release(xSqlConnection);
            xSqlConnection=null;
        }
        return null;
    }
    //Asynchronous version of getVideoChannel:
    public static CompletableFuture<VideoChannel> getVideoChannelFuture(int iAp, int iLine, LogEventDispatcher.Direction2 dir){
        // The future completes with null only on an exception; an unsupported direction or no
        // valid camera leaves it incomplete.
        CompletableFuture<VideoChannel> future = new CompletableFuture<>();
        // The lookup runs on the I/O executor so the caller, usually the UI thread, does not wait
        // on the database.
        ExecutorProvider.ioBound().execute(()->{
            SqlConnection xSqlConnection=null;
            try{
                //Connects to db:
                xSqlConnection= SqlPool.alloc();
                //If line ID was received:
                if(iLine>0){
                    //Gets server data of video channel associated with alarm line:
                    if(future.isCancelled())return;
                    // Cancellation is checked before and after the query, not during it.
                    ResultSet xSqlRes=xSqlConnection.query("SELECT CAM_SERVER_ID,CAM_PARAM1,CAM_PARAM2,CAM_PARAM3,CAM_PARAM4 FROM ALARMLINES WHERE ID="+iLine);
                    xSqlRes.next();
                    //Creates video channel object:
                    VideoChannel cam =new VideoChannel();
                    cam.setFromSqlRow(xSqlRes,"CAM_",true,false);
                    if(future.isCancelled())return;
                    // A cancelled future ignores this completion, so the checks above only save
                    // work.
                    future.complete(cam);
                }
                //If AP ID was received:
                else if(iAp>0){
                    //Gets server data of two video channels associated with AP:
                    ResultSet xSqlRes=xSqlConnection.query("SELECT " +
                            "CAMA_SERVER_ID,CAMA_PARAM1,CAMA_PARAM2,CAMA_PARAM3,CAMA_PARAM4," +
                            "CAMB_SERVER_ID,CAMB_PARAM1,CAMB_PARAM2,CAMB_PARAM3,CAMB_PARAM4 " +
                            "FROM DEVICES WHERE ID="+iAp);
                    // With no AP and no line nothing is queried and the future never completes.
                    xSqlRes.next();
                    //Creates two video channel object:
                    VideoChannel camA=new VideoChannel();
                    VideoChannel camB=new VideoChannel();
                    camA.setFromSqlRow(xSqlRes,"CAMA_",true,false);
                    camB.setFromSqlRow(xSqlRes,"CAMB_",true,false);
                    //Picks cam according to specified direction:
                    if(future.isCancelled())return;
                    if(dir==LogEventDispatcher.Direction2.OUT){
                        future.complete(camA);
                    }
                    else if(dir==LogEventDispatcher.Direction2.IN){
                        future.complete(camB);
                    }
                    else if(dir==LogEventDispatcher.Direction2.X || dir== LogEventDispatcher.Direction2.N){
                        // Same preference as getVideoChannel: camera A first, then camera B, else
                        // no completion.
                        if(camA.getServerId()<=0){
                            if(camB.getServerId()>0) future.complete(camB);
                        }
                        else future.complete(camA);
                    }
                }
            }
            catch (Exception xE){
                // Unlike getVideoChannel the error is not logged; callers receive null.
                future.complete(null);
            }
            finally{
                // Runs before the callers' thenAccept, since they only receive the result.
                SqlPool.release(xSqlConnection);
            }
        });
        return future;
    }
    /**Compatibility with MonItemBlock.*/
    @Override protected String getBlockBorderName(){return null;}
    /**
     * Panel release errors are logged so super.release() still runs.
     */
    @Override public void release() {
        synchronized(sync) {
            try {
                xVideoPanel.release();
            } catch (Exception xE) {
                Common.logException(xE);
            }
            super.release();
        }
    }
    /**Simple getter*/
    public VideoChannel getLastChannel() {return lastChannel;}

    // Sets the channel from outside for event-dependent blocks, unless a channel was already loaded from an event
    public void setLastChannel(VideoChannel lastChannel){
        // Ignored for FIXED blocks.
        if (item.getVideoSource() == MonItem.VideoSource.EVENTS)
        {
            synchronized(sync) {
                // If no event channel was loaded yet, set the channel
                // "isChannelUpdated" is a barrier against event-channels and is set once the first channel was loaded from an event
                if (isChannelUpdated == false) {
                    this.lastChannel = lastChannel;
                    // Only plays once shown; otherwise onShown plays the stored channel.
                    if (isShown) play(lastChannel);
                }
            }
        }
    }
    /**
     * Resumes the video, or starts the fixed channel if it is not activated yet.
     */
    @Override public void refresh(){
        // For EVENTS blocks nothing restarts here; resume only when a channel is known.
        synchronized(sync) {
            //If selected video source is fixed channel:
            if (item.getVideoSource() == MonItem.VideoSource.FIXED) {
                //If activated - resume the video, else - start it
                if (xVideoPanel.isActivated()) {
                    xVideoPanel.resumeVideo();
                } else {
                    // Starts the fixed channel when the panel was not activated yet, for example
                    // before the first resize.
                    play(item.getVideoChannel());
                }
            }
            //Otherwise resumes the video if a channel is known:
            else {
                if (lastChannel != null)
                    xVideoPanel.resumeVideo();
            }
        }
    }
    /**
    * Suspend the video (NOT stop but Pause)
    **/
    public void suspendVideo() {
        // Pauses without releasing the panel; refresh() resumes it.
        synchronized(sync) {
            xVideoPanel.suspendVideo();
        }
    }
}

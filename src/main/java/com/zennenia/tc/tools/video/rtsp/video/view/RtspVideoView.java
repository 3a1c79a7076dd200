/*
 * Shows a channel's RTSP stream in a panel that uses a CardLayout to switch between a text canvas
 * and the VLC video surface. The canvas shows loading and error messages. play builds libvlc
 * options for the server type, starts a timer that checks the player state once per second, and
 * then starts the player. When playback begins, the timer seeks to the archive time if one is set,
 * sets the panel state and reveals the video. On failure, or after about sixty seconds, it shows
 * an error instead. Every card switch goes through SwingUtilities.invokeLater, so the timer thread
 * can request UI changes.
 */
package com.zennenia.tc.tools.video.rtsp.video.view;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.tools.DebugTrace;
import com.zennenia.tc.tools.ImageViewer;
import com.zennenia.tc.tools.MultiLineCanvas;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.tools.video.VideoChannelArchiveVideoPanel;
import com.zennenia.tc.tools.video.VideoPanel;
import com.zennenia.tc.tools.video.player.VLCVideoPlayer;
import com.zennenia.tc.tools.video.player.VideoPlayer;

import java.awt.CardLayout;
import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;

import lombok.Getter;

import org.jspecify.annotations.NonNull;

public class RtspVideoView extends VideoChannelArchiveVideoPanel {
    private static final String CANVAS = "canvas";
    private static final String VIDEO = "video";
    
    /**
     * The same CardLayout instance is both this panel's layout and the object that show() is
     * called on, so the two must stay the same.
     */
    private final CardLayout layout = new CardLayout();
    /**
     * Name of the card last shown. It starts null, so the first showInfo or showError always
     * switches to the canvas.
     */
    private String card;
    private final MultiLineCanvas canvas; 
    @Getter
    private final VideoPlayer player;
    /**
     * The java.util.Timer for the current play attempt. It is null whenever no monitor runs, and
     * each play call replaces it.
     */
    private Timer playbackMonitorTimer;

    public RtspVideoView( VideoChannel vc, Calendar t) {
        
        super( vc, t );
        
        setLayout( layout );
        setBackground( Color.BLACK );
        setBorder( BorderFactory.createLineBorder( Color.DARK_GRAY, 2 ) );
        
        canvas = new MultiLineCanvas();
        canvas.setBackground( Color.BLACK );
        
        // Initialize VLC player
        player = new VLCVideoPlayer();
        
        add( canvas, CANVAS );
        // These card names link each component to the show calls in showVideo, showInfo and
        // showError.
        add( player.getVideoComponent(), VIDEO );
        
        // The canvas card stays in front with the loading message until the monitor sees playback.
        showInfo( Common.getStr( "Tools.Video.RtspVideoPanel.Loading" ) );
    }
    
    @Override
    protected void playLive() {
        // Live playback uses the inherited channel with no start time, so no seek follows.
        play( vc, null );
    }

    @Override
    protected void playArchive() {
        // Archive playback passes the inherited archivePlayTime, which the monitor seeks to once
        // playing starts.
        play( vc, archivePlayTime );
    }

    @Override
    public void togglePause()
    {
        DebugTrace.trace( "togglePause called" );
        // In vlcj, pause() toggles between playing and paused. The resulting player state is
        // copied into the panel state only when it is PLAYING or PAUSED; other states leave the
        // panel state unchanged.
        player.pause();
        VideoPanel.VideoPanelState state = player.getState();
        if( state == VideoPanel.VideoPanelState.PLAYING )
            setVideoPanelState( VideoPanel.VideoPanelState.PLAYING );
        else if( state == VideoPanel.VideoPanelState.PAUSED )
            setVideoPanelState( VideoPanel.VideoPanelState.PAUSED );
    }

    @Override
    public void stop()
    {
        DebugTrace.trace( "stop called" );
        // The monitor is stopped first, so a late timer run cannot switch to the video or set
        // PLAYING after the stop.
        stopPlaybackMonitor();
        player.stop();
        setVideoPanelState( VideoPanel.VideoPanelState.STOPPED );
    }

    public void play( VideoChannel vc, Calendar t ) {
        DebugTrace.trace( "called. channel=[" + vc.toString() + "]. datetime=[" + ( t == null ? "NULL" : Common.formatDatetime( t.getTime() ) ) + "]" );
        showInfo( Common.getStr( "Tools.Video.RtspVideoPanel.Loading" ) );
        
        try {
            String url = vc.getServer().getUrl();
            // A null or empty server URL ends the call without an error, and the loading message
            // stays on screen.
            if( url == null || url.isEmpty() ) return;

            // Prepare VLC options
            List<String> options = setPlayerOptions( vc.getServer().getServerType() );
            DebugTrace.trace( "using options: " + String.join( " ", options ) );
            
            // Start playback monitor before actual play to catch any early events
            startPlaybackMonitor( t );
            
            // Start playback with options
            DebugTrace.trace( "starting playback via VLCPlayer: " + url );
            // The options travel as an array, for example ":no-audio", ":no-osd" and so on, as
            // built by setPlayerOptions.
            player.play( url, options.toArray(String[]::new) );
            
        } catch (Exception ex) {
            DebugTrace.trace(ex);
            Common.logException(ex);
            // Any exception while resolving the server, building options or starting the player
            // ends here and shows the activation error on the canvas. One example is a null server
            // type reaching the switch in setPlayerOptions.
            showError(Common.getStr( "Tools.Video.RtspVideoPanel.ActivationError" ), Common.getStr( "Tools.Video.RtspVideoPanel.ContactTechSupport" ));
        }
    }
    
    /**
     * Starts monitoring playback status.
     * @param t - archive play start time
     */
    private void startPlaybackMonitor(Calendar t) {
        stopPlaybackMonitor(); // stop any existing timer just in case
        
        // A java.util.Timer runs its task on its own background thread, which is why each result
        // is passed to the event thread with invokeLater.
        playbackMonitorTimer = new Timer();
        int attemptsInterval = 1000; // in millis. 1 second
        TimerTask monitorTask = new TimerTask() {
            // The attempt count and the started flag belong to the task, so each play call counts
            // from zero.
            private int attempts = 0;
            private boolean playbackStarted = false;
            
            @Override
            public void run() {
                int maxAttempts = 60; // 60 * 1 second = 60 seconds
                
                // attempts is compared before it is incremented. Runs that see attempts 0 to 59
                // check the player. The run that sees 60, about 60 seconds after the first run,
                // shows the timeout message and stops the timer.
                if (playbackStarted || attempts++ >= maxAttempts) {
                    // if playback started or time out
                    SwingUtilities.invokeLater(() -> showError(Common.getStr( "Tools.Video.RtspVideoPanel.TimeOut" )));
                    stopPlaybackMonitor();
                    return;
                }
                
                try {
                    // checking player status
                    VideoPanel.VideoPanelState playerState = player.getState();
                    
                    if (playerState == VideoPanel.VideoPanelState.PLAYING) {
                        // playback started successfully
                        playbackStarted = true;
                        // The seek, the PLAYING state change and the switch to video happen
                        // together on the event thread, and only after the player has reported
                        // playing.
                        SwingUtilities.invokeLater(() -> {
                            // seek to archive time if needed
                            if (t != null) {
                                DebugTrace.trace("seeking to archive time: " + Common.formatDatetime(t.getTime()));
                                player.seekTo(t);
                            }
                            setVideoPanelState( VideoPanel.VideoPanelState.PLAYING );
                            showVideo();
                            DebugTrace.trace("playback successfully started, showing video");
                        });
                        // Cancelling from inside the task lets this run finish but prevents any
                        // later run.
                        stopPlaybackMonitor();
                    } else if (playerState == VideoPanel.VideoPanelState.ERROR) {
                        // error playing. show an error state
                        SwingUtilities.invokeLater(() -> showError(Common.getStr( "Tools.Video.RtspVideoPanel.InternalError" ), Common.getStr( "Tools.Video.RtspVideoPanel.ContactTechSupport" )));
                        // An ERROR state ends monitoring at once with the internal error text,
                        // without waiting for the timeout.
                        stopPlaybackMonitor();
                    }
                } catch (Exception ex) {
                    DebugTrace.trace("Error in playback monitor: " + ex.getMessage());
                    SwingUtilities.invokeLater(() -> showError(Common.getStr( "Tools.Video.RtspVideoPanel.ActivationError" ), Common.getStr( "Tools.Video.RtspVideoPanel.ContactTechSupport" )));
                    // An exception while reading the state is treated as a failed activation and
                    // also ends monitoring.
                    stopPlaybackMonitor();
                }
            }
        };
        // A delay of 0 makes the first check run immediately, then once every attemptsInterval
        // milliseconds.
        playbackMonitorTimer.schedule(monitorTask, 0, attemptsInterval); 
    }

    private void stopPlaybackMonitor() {
        // Does nothing when no timer runs. Clearing the field makes the next start create a fresh
        // Timer, since a cancelled Timer cannot schedule again.
        if (playbackMonitorTimer != null) {
            playbackMonitorTimer.cancel();
            playbackMonitorTimer = null;
        }
    }

    private void showVideo()
    {
        SwingUtilities.invokeLater(() -> {
            
            // Skips the layout call when the video card is already in front.
            if( VIDEO.equals( card ) ) return;
            layout.show( this, VIDEO );
            card = VIDEO;
        });
    }
    
    private void showInfo( String ... info )
    {
        SwingUtilities.invokeLater(() -> {
            
            if( !CANVAS.equals( card ) )
            {
                layout.show( this, CANVAS );
                card = CANVAS;
            }
            
            // Information text uses the theme gray; showError differs only in using the error
            // color.
            canvas.setForeground( ColorHandler.ForegroundColor.THEME_GRAY.getColor() );
            canvas.draw( info );
        });
    }
    
    private void showError( String ... info )
    {
        SwingUtilities.invokeLater(() -> {
            
            if( !CANVAS.equals( card ) )
            {
                layout.show( this, CANVAS );
                card = CANVAS;
            }
            
            canvas.setForeground( ColorHandler.ForegroundColor.ERROR.getColor() );
            canvas.draw( info ); 
        });
    }

    @Override
    public void takeSnapshot() {
        try {
            DebugTrace.trace("taking snapshot");
            // The file is placed in the application root and named with the current milliseconds,
            // for example snapshot_12345.png, so repeated snapshots get different names.
            File snapshot = new File( Common.getRootPath(), "snapshot_" + System.currentTimeMillis() + ".png" );
            player.takeSnapshot( snapshot );
            // Only an existing file is opened, because the player returns the file even when
            // nothing was written.
            if( snapshot.exists() )
            {
                ImageViewer.openImage( snapshot );
                // The file stays on disk while the image viewer may still need it and is removed
                // when the JVM exits.
                snapshot.deleteOnExit();
            }
        } catch ( Exception ex ) {
            // Failures are only logged; the user sees no message.
            Common.logException( ex );
        }
    }

    /**
     * Builds libvlc per-media options, each starting with a colon. Every server type gets no
     * audio, no on-screen display, no overlays, a large RTP buffer and 1000 ms each of network,
     * live and file caching. Server-specific options follow the base ones.
     */
    private @NonNull List<String> setPlayerOptions( CCTVServer.CCTVServerType serverType) {
        List<String> options = new ArrayList<>();

        options.add(":no-audio"); // disable audio by default
        options.add(":no-osd"); // no on-screen display
        options.add(":no-overlay");
        options.add(":rtp-max-buffer=1000000");

        // Base caching values
        int cachingMillis = 1000;
        options.add(":network-caching=" + cachingMillis);
        options.add(":live-caching=" + cachingMillis);
        options.add(":file-caching=" + cachingMillis);

        // A null server type throws NullPointerException here, which the caller play catches.
        switch ( serverType )
        {
            // This type forces RTSP over TCP and also keeps late frames instead of dropping or
            // skipping them.
            case DOMINATION:
                options.add(":rtsp-tcp");
                options.add(":no-drop-late-frames");
                options.add(":no-skip-frames");
                break;

            // These two types only force RTSP over TCP.
            case HIK_CENTRAL:
            case AXXON_NEXT:
                options.add(":rtsp-tcp");
                break;
            default: // all other servers: options from configuration
                String conf = Configuration.get().getValue("RtspVideoPanel.Options");
                // A missing or empty setting adds nothing beyond the base options.
                if( conf != null && !conf.isEmpty() )
                {
                    // A value such as "  :rtsp-tcp  :no-audio" splits into "", ":rtsp-tcp" and
                    // ":no-audio". The filter drops the leading empty token, and the rest are
                    // added after the base options.
                    Stream.of( conf.split("\\s+") )
                            .filter( s -> !s.trim().isEmpty() )
                            .forEach( options::add );
                }
                break;
        }
        return options;
    }
}

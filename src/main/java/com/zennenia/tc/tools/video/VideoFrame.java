/*
 * Hosts one VideoPanel in a modal, always-on-top dialog with a bottom bar of play/pause,
 * fullscreen and snapshot buttons. Call setVideoPanel before display, because every button and
 * window handler does nothing while no panel is set. Opening the window starts playback and
 * closing it stops it. The frame subscribes to the panel's notifier, so each state change swaps
 * the play button icon through call().
 */
package com.zennenia.tc.tools.video;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

public class VideoFrame extends TCDialog implements Notifier.Callback {

    private VideoPanel panel;
    
    private static ImageIcon playIcon = Common.createImageIcon( "icon-video-panel-play.gif" );
    private static ImageIcon pauseIcon = Common.createImageIcon( "icon-video-panel-pause.gif" );
    private static ImageIcon fullscreenIcon = Common.createImageIcon( "icon-video-fullscreen.gif" );
    private static ImageIcon snapshotIcon = Common.createImageIcon( "icon-snapshot.gif" );
    
    /**
     * Tracks which of the two sizes toggleFullscreen last applied. It starts false to match the
     * 640x480 size set in the constructor.
     */
    private boolean fullscreen = false;
    private JButton playButton;
    private JButton fullscreenButton;
    private JButton snapshotButton;
    
    public VideoFrame()
    {
        super( MainWindow.get(), Common.getStr( "VideoFrame.Title" ) );
        
        this.setIconImage(Common.createFlatSVGIcon("toolicon-camera.svg", Common.IconType.NORMAL ).getImage() );
        this.setResizable( true );
        setLayout( new BorderLayout() );

        // Adding a window listener to start playback when opening and stop when closing
        addWindowListener( new WindowAdapter() {
            
            // Playback starts only when the window is first shown, not when a panel is attached.
            @Override
            public void windowOpened( WindowEvent e ) {
                
                if( panel == null ) return;
                panel.play();
            }

            // With DISPOSE_ON_CLOSE this handler runs before the dialog is disposed, so the panel
            // is stopped while the dialog still exists.
            @Override
            public void windowClosing( WindowEvent e ) {
                
                if( panel == null ) return;
                panel.stop();
            }
        });
        
        JPanel p = new JPanel();
        p.setLayout( new FlowLayout( FlowLayout.CENTER ) );
        // In the SOUTH region BorderLayout stretches the bar to the dialog's width and uses only
        // its preferred height, so the 42 here sets the bar's height.
        p.setPreferredSize( new Dimension( 5000, 42 ) );

        playButton = new JButton( playIcon );
        playButton.setPreferredSize( new Dimension( 36, 36 ) );
        playButton.addActionListener( e -> {
            
            if( panel == null ) return;
            panel.togglePause();
        });
        p.add( playButton );

        fullscreenButton = new JButton( fullscreenIcon );
        fullscreenButton.setPreferredSize( new Dimension( 36, 36 ) );
        fullscreenButton.addActionListener( e -> toggleFullscreen() );
        p.add( fullscreenButton );
        
        snapshotButton = new JButton( snapshotIcon );
        snapshotButton.setPreferredSize( new Dimension( 36, 36 ) );
        snapshotButton.addActionListener( e -> {
            
            if( panel == null ) return;
            panel.takeSnapshot();
        }); 
        p.add( snapshotButton );
        
        // The snapshot button starts hidden; only setTakeSnapshotVisible shows it.
        snapshotButton.setVisible( false );
        
        add( p, BorderLayout.SOUTH );

        setSize( 640, 480 );
        
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );
        // Because the dialog is modal, setVisible(true) in display() blocks its caller until the
        // dialog is closed.
        this.setModal( true );
        this.setAlwaysOnTop( true );
        
        center();
    }

    /**
     * Switches between the usable screen area reported by GraphicsEnvironment and the default
     * 640x480 size, which is centred again. Fullscreen here means a maximized window, not
     * exclusive fullscreen mode.
     */
    private void toggleFullscreen()
    {
        if( !fullscreen )
        {
            this.setBounds( GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds() );
            fullscreen = true;
        }
        else
        {
            setSize( 640, 480 );
            center();
            
            fullscreen = false;
        }
    }
    
    // set video panel to display
    public void setVideoPanel( VideoPanel videoPanel )
    {
        // The previous panel is stopped, unsubscribed and removed first, so only one panel plays
        // and notifies this frame at a time. The new panel must be non-null, because
        // addNotifierListener is called on it directly.
        if( panel != null )
        {
            panel.stop();
            panel.removeNotifierListener( this );
            remove( panel );
            panel = null;
        }

        panel = videoPanel;
        panel.addNotifierListener( this );
        add( panel, BorderLayout.CENTER );
    }
    
    // show frame
    public void display()
    {
        // Positioning relative to the main window replaces the position set by center() in the
        // constructor.
        setLocationRelativeTo( MainWindow.get() );

        toFront();
        setVisible( true );
    }

    @Override// from Notifier.Callback
    public void call() {
        
        // This runs only for the subscribed panel, and setVideoPanel assigns that panel before
        // subscribing, so panel is non-null here.
        VideoPanel.VideoPanelState state = panel.getVideoPanelState();
                
        // PLAYING shows the pause icon, and PAUSED or STOPPED show the play icon. Any other state,
        // such as IDLE or ERROR, leaves the icon as it was.
        if( state == VideoPanel.VideoPanelState.PLAYING )
            playButton.setIcon( pauseIcon );
        else if( state == VideoPanel.VideoPanelState.PAUSED || state == VideoPanel.VideoPanelState.STOPPED )
            playButton.setIcon( playIcon );
    }
    
    public void setTakeSnapshotVisible( boolean isVisible )
    {
        this.snapshotButton.setVisible( isVisible );
    }
}

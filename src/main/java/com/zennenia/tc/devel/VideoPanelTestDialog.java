/*
 * Builds a developer dialog for trying out the embedded video panel. The user picks a channel, a
 * date and an HH:MM:SS time, then plays live or archive video either in the dialog's own panel or
 * in a separate video dialog. The panel sits under a middle-click glass pane, with a fixed-layout
 * control strip above it. A fullscreen button handed to the panel switches the dialog between a
 * borderless, screen-sized window and its saved bounds. Both archive paths build the same Calendar
 * from the date picker and time field, and closing the window releases the panel.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.Integration.CCTVServer.CCTVServerType;
import com.zennenia.tc.Integration.VideoChannelSelector.VChannelSelector;
import com.zennenia.tc.Integration.VideoDialog;
import com.zennenia.tc.Integration.VideoPanel.VideoPanel;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.glasspanel.GlassPanel;
import com.zennenia.tc.glasspanel.MiddleClickGlassPane;
import com.zennenia.tc.tools.SpnxDatePicker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.text.MaskFormatter;

public class VideoPanelTestDialog extends TCDialog{

    VideoPanel view;

	JPanel buttonPanel;

	VChannelSelector camChooser;

	SpnxDatePicker date;

	FlexibleTextField timeField;

	JButton playArchiveButton;

	JButton playLiveButton;

	JButton releaseButton;

    JButton showHideButton;

    JButton playArchiveWindowButton;

    JButton playLiveWindowButton;

    /**
     * Extra buttons given to the video panel; index 0 holds the fullscreen toggle, which its own
     * listener casts back to JButton to change the tooltip.
     */
    Component[] buttons;

	/**
	 * Current fullscreen state; it decides which branch the fullscreen toggle takes on each click.
	 */
	boolean fullscreen = false;

	/**
	 * Dialog bounds saved on entering fullscreen and restored on leaving it; the empty starting
	 * rectangle is replaced only when fullscreen is first entered.
	 */
	Rectangle prevBounds = new Rectangle();

    /**
     * Holds the most recent separate video dialog; each window button replaces the reference with
     * a new one.
     */
    VideoDialog video;
    
    GlassPanel gp;
    MiddleClickGlassPane dcgp;

	public VideoPanelTestDialog(JDialog xOwner) {
		super(xOwner, "VideoPanelTestDialog");
        
		setSize(840,600);
		setResizable(true);
		
		center();

		setLayout(new BorderLayout());
		
		view = new VideoPanel();
        view.setBounds(10,10,10,10);
		setBackground(Color.BLACK);
		
		gp = new GlassPanel();
        // The middle-click pane wraps the glass panel's content pane and is made visible so its
        // listener receives clicks; here a middle click only shows an info message.
        dcgp = new MiddleClickGlassPane(gp.getContentPane());
        dcgp.setVisible(true);
        dcgp.addMiddleClickListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Common.infoNoOwner("dblClick");               
            }
        });


		
		gp.setLayout(new BorderLayout());
		gp.setGlassPane(dcgp);
		
		add(gp, BorderLayout.CENTER);
		
		// The video panel fills the centre of the glass panel, so it takes all the space the
		// control strip leaves.
		gp.add(view, BorderLayout.CENTER);
		
		
		// Init pane
		buttonPanel = new JPanel();
		// With a null layout every control below is placed by explicit setBounds; BorderLayout
		// gives the NORTH strip its preferred height of 200.
		buttonPanel.setLayout(null);
	    buttonPanel.setMinimumSize(new Dimension(450,200));
	    buttonPanel.setPreferredSize(new Dimension(450,200));
		add(buttonPanel, BorderLayout.NORTH, 0);
		
		// Type chooser
		Vector<CCTVServerType> setVCTypes = new Vector<CCTVServerType>();
		// Only these server types are offered in the channel selector, with NOT_SELECTED added
		// first.
		setVCTypes.add(CCTVServerType.NOT_SELECTED);
		setVCTypes.add(CCTVServerType.TRASSIR);
		setVCTypes.add(CCTVServerType.INTELLECT);
		setVCTypes.add(CCTVServerType.DOMINATION_OLD);
		setVCTypes.add(CCTVServerType.DOMINATION);
		setVCTypes.add(CCTVServerType.PANASONIC);
		camChooser = new VChannelSelector();
		camChooser.setBounds(0,0,250,200);
		camChooser.setEnabledTypes(setVCTypes);
        camChooser.setShowLpr(true);
		buttonPanel.add(camChooser);
		
		date = new SpnxDatePicker(true, false);
		date.setBounds(260,0,150,20);
		buttonPanel.add(date);
		
		MaskFormatter xTimeFormatter = null;
		
		// The MaskFormatter constructor declares ParseException for a bad mask, and a failure here
		// is reported through fatalError.
		try {
			xTimeFormatter = new MaskFormatter("##:##:##");
        } catch (Exception xE) {
        	Common.fatalError(MainWindow.get(), "Exception during MaskFormatter creation: "+xE);
        }
		
		timeField = new FlexibleTextField(xTimeFormatter);
		timeField.setBounds(260,25,150,20);
		// Starts at midnight in the ##:##:## form, so archive playback can split and parse the
		// field without any editing.
		timeField.setText("00:00:00");
		buttonPanel.add(timeField);
		
		playArchiveButton = new JButton("Play archive");
		playArchiveButton.setBounds(420,0,100,20);
		playArchiveButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent xEvent) {
                playArchiveButtonClicked();
            }
          }
        );
		buttonPanel.add(playArchiveButton);
        
        playLiveButton = new JButton("Play live");
        playLiveButton.setBounds(420,25,100,20);
        playLiveButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent xEvent) {
                playLiveButtonClicked();
            }
          }
        );
        buttonPanel.add(playLiveButton);

		releaseButton = new JButton("Release");
		releaseButton.setBounds(420,50,100,20);
		releaseButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent xEvent) {
                releaseButtonClicked();
            }
          }
        );
		buttonPanel.add(releaseButton);
        
        playArchiveWindowButton = new JButton("Play archive in window");
        playArchiveWindowButton.setBounds(530,0,200,20);
        playArchiveWindowButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent xEvent) {
                playArchiveWindowButtonClicked();
            }
          }
        );
        buttonPanel.add(playArchiveWindowButton);
        
        playLiveWindowButton = new JButton("Play live in window");
        playLiveWindowButton.setBounds(530,25,200,20);
        playLiveWindowButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent xEvent) {
                playLiveWindowButtonClicked();
            }
          }
        );
        buttonPanel.add(playLiveWindowButton);

        // This button starts the endless play/release loop in stressTest.
        showHideButton = new JButton("Stress test");
        showHideButton.setBounds(530,50,200,20);
        showHideButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent xEvent) {
                stressTest();
            }
          }
        );
        buttonPanel.add(showHideButton);
        
        // One-element array whose only slot is filled after the fullscreen listener is built; this
        // works because the listener reads buttons[0] only when clicked.
        buttons = new Component[1];
        
        JButton fullscreenButton = new JButton();
        fullscreenButton.setIcon(Common.createImageIcon("icon-video-panel-fullscreen.gif"));
        fullscreenButton.setToolTipText("Fullscreen");
        fullscreenButton.setFocusPainted(false);
        
        
        fullscreenButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent xEvent){
                if (!fullscreen) {
                    // The bounds are saved before resizing so the else branch can restore the
                    // windowed size and position.
                    prevBounds = getBounds();
                    buttonPanel.setVisible(false);
                    Toolkit tk = Toolkit.getDefaultToolkit();
                    
                    // The default toolkit's screen size, for example 1920x1080, becomes the dialog
                    // size at origin 0,0.
                    int xSize = (int) tk.getScreenSize().getWidth();
                    int ySize = (int) tk.getScreenSize().getHeight();
                    
                    
                    setSize(xSize, ySize);
                    setLocation(0, 0);
                    setResizable(false);
                    setAlwaysOnTop(true);
                    // Removing the root pane decoration hides the title bar while fullscreen; the
                    // else branch restores PLAIN_DIALOG decoration.
                    getRootPane().setWindowDecorationStyle(JRootPane.NONE);
                    
                    
                    fullscreen = true;
                    
                    ((JButton)buttons[0]).setToolTipText("Minimize");

                } else {
                    buttonPanel.setVisible(true);
                    setBounds(prevBounds);
                    setResizable(true);
                    setAlwaysOnTop(false);
                    getRootPane().setWindowDecorationStyle(JRootPane.PLAIN_DIALOG);
                    
                    fullscreen = false;
                    
                    ((JButton)buttons[0]).setToolTipText("Fullscreen");
                    
                }
                // Lays the dialog out again after the control strip has been shown or hidden.
                validate();
            }
        });
        buttons[0] = fullscreenButton;
        
        // Releases the video panel when the user closes the window; a failure is logged so the
        // close still goes ahead.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                try{
                    view.release();
                } catch(Exception xE) {
                    Common.logException(xE);
                }
            }
        });
        
        // The fullscreen button is never added to a container in this dialog; it reaches the
        // screen only through this call.
        view.setTopLevelButtons(buttons);

	}
    
    /**
     * Each click starts a new thread that loops forever: play archive, wait 5 s, release, wait 2
     * s. One cycle therefore takes about 7 s plus the play and release time. An interrupt is only
     * logged, and the loop carries on. A second click starts another independent thread.
     */
    private void stressTest(){
        Thread t = new Thread(){
            public void run(){
                while(true){
                    playArchiveButtonClicked();
                    try{
                        sleep(5000);
                        releaseButtonClicked();
                        sleep(2000);
                    }catch(InterruptedException xE){
                        Common.logException(xE);
                    }
                }
            }
        };
        t.start();
    }
	
    
    private void showHideButtonClicked(){
        dcgp.setVisible(!dcgp.isVisible());
    }
    
    /**
     * Opens archive playback in a separate VideoDialog. The date picker supplies the day, the time
     * field's three parts replace hour, minute and second, and milliseconds are set to zero. For
     * "13:05:09" the start is 13:05:09.000 on the selected day. The channel and start time are set
     * before execute() shows the dialog, and errors from execute are only logged.
     */
    private void playArchiveWindowButtonClicked(){
        Calendar cal = new GregorianCalendar();
        
        cal.setTime(date.getSelectedDate());
        
        String[] stringDate = timeField.getText().split(":");
        
        // HOUR_OF_DAY takes the 24-hour value, so "13" means one in the afternoon and no AM/PM
        // field is needed.
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(stringDate[0]));
        cal.set(Calendar.MINUTE, Integer.parseInt(stringDate[1]));
        cal.set(Calendar.SECOND, Integer.parseInt(stringDate[2]));
        cal.set(Calendar.MILLISECOND, 0);
        
        video = new VideoDialog(this);
        video.playArchive(camChooser.getSelectedChannel(),cal);
        
        try { 
            video.execute();
        } catch (Exception xE){
           Common.logException(xE);
        }
        
        
    }
    
    /**
     * Live counterpart of the archive window path; no date or time is read, only the selected
     * channel.
     */
    private void playLiveWindowButtonClicked(){
        video = new VideoDialog(this);
        video.playLive(camChooser.getSelectedChannel());
        
        try { 
            video.execute();
        } catch (Exception xE){
           Common.logException(xE);
        }
    }
    
    /**
     * Plays live video in the embedded panel; any failure is shown to the user in an error dialog.
     */
    private void playLiveButtonClicked(){
        try{
            view.playLive(camChooser.getSelectedChannel());
        }catch(Exception xE){
            Common.error(this, "Error with ActiveX component: "+xE.toString());
        }
    }
	
	/**
	 * Embedded-panel counterpart of playArchiveWindowButtonClicked, building the same calendar.
	 * Here a malformed time part that fails Integer.parseInt is caught along with playback errors
	 * and shown in an error dialog.
	 */
	private void playArchiveButtonClicked(){        
		try{
			Calendar cal = new GregorianCalendar();
			
	        cal.setTime(date.getSelectedDate());
	        
	        String[] stringDate = timeField.getText().split(":");
	        
	        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(stringDate[0]));
	        cal.set(Calendar.MINUTE, Integer.parseInt(stringDate[1]));
	        cal.set(Calendar.SECOND, Integer.parseInt(stringDate[2]));
	        cal.set(Calendar.MILLISECOND, 0);
			
			view.playArchive(camChooser.getSelectedChannel(),cal);
            
		}catch(Exception xE){
			Common.error(this, "Error with ActiveX component: "+xE.toString());
		}
	}
	
	/**
	 * Stops playback in the embedded panel; it is called by the Release button and once per
	 * stress-test cycle.
	 */
	private void releaseButtonClicked(){
		try{
            view.release();
		}catch(Exception xE){
			Common.error(this, "Error with ActiveX component: "+xE.toString());
		}
	}

	/**
	 * Creates a new dialog on every call and shows it; no reference is kept afterwards.
	 */
	public static void execute(JDialog xOwner) {
		VideoPanelTestDialog xInstance = new VideoPanelTestDialog(xOwner);
		xInstance.setVisible(true);
	}
}

/*
 * Shows a dialog with live webcam video beside a crop panel, lets the user take snapshots and
 * returns the cropped image. execute() builds the dialog, whose constructor lays out both panels
 * and starts webcam capture; a capture failure shows a message and clears canFrameVisible, so the
 * dialog is never displayed. Capture copies a snapshot into the crop panel and enables OK; OK
 * marks the result and disposes the dialog, while Cancel only disposes it. After setVisible
 * returns, execute() hands back the crop panel's image only when OK was chosen and null otherwise,
 * and the WEBCAM_PLAYER setting decides whether the player is destroyed.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Globals;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.media.CannotRealizeException;
import javax.media.NoDataSourceException;
import javax.media.NoPlayerException;
import javax.media.format.UnsupportedFormatException;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class WebcamCaptureDialog extends TCDialog {
    private JPanel viewPanel;
    private JPanel titledVideoPanel;
    private LiveVideoPanel liveVideoPanel;
    private JPanel titledCropPanel;
    private ImageCropPanel imageCropPanel;
    private JPanel controlPanel;
    private JPanel infoPanel;
    private JPanel captureOkCancelPanel;
    private JButton captureButton;
    private JButton okButton;
    private JButton cancelButton;
    /**
     * Set only by onOkClick. execute() returns an image only when this is true, so Cancel, closing
     * the window or a failed setup all yield null.
     */
    private boolean is_ok_result = false;
    /**
     * Becomes true after the first successful snapshot and is never cleared in this class; it
     * decides whether OK is enabled.
     */
    private boolean is_capture = false;
    private Image m_image;
    /**
     * Cleared by showMessageAndDispose when webcam setup fails, so execute() passes false to
     * setVisible and the dialog is not shown.
     */
    private boolean canFrameVisible = true;    
    /**
     * When true, capture errors are also printed to standard output.
     */
    private boolean is_debug_mode = false;
    

    public boolean canFrameVisible() {
		return canFrameVisible;
	}

	public void setFrameVisible(boolean canFrameVisible) {
		this.canFrameVisible = canFrameVisible;
	}       
    
    
    public WebcamCaptureDialog(JFrame owner , String title) {
        super(owner, title);

        // A fixed 900x500 is both the minimum and the starting size, so the dialog is centered and
        // can only be resized larger.
        int ww = 900;
        int wh = 500;

        this.setMinimumSize(new Dimension(ww, wh));
        this.setPreferredSize(new Dimension(ww, wh));
        this.setSize(new Dimension(ww, wh));
        this.center();
        this.setResizable(true);  
        
        boolean debug_mode_value_flag = Configuration.get().getValueBoolean("DebugWebcamMode");
        this.setDebugMode(debug_mode_value_flag);
        
        /*** Build tree ****/

        viewPanel = new JPanel();

        viewPanel.setMaximumSize(new Dimension(32767, 32767));
        viewPanel.setMinimumSize(new Dimension(760, 390));
        viewPanel.setPreferredSize(new Dimension(1100, 390));
        
        viewPanel.setLayout(new BoxLayout(viewPanel, BoxLayout.LINE_AXIS));
        this.add(viewPanel, BorderLayout.CENTER);
        
        titledVideoPanel = new JPanel();
        titledVideoPanel.setLayout(new BorderLayout());
        titledVideoPanel.setMinimumSize(new Dimension(350, 350));
        titledVideoPanel.setPreferredSize(new Dimension(450, 450));
        titledVideoPanel.setBorder(new TitledBorder(Common.getStr("WebcamCaptureDialog.Control.LiveVideoPanel.Title")));
        

        liveVideoPanel = new LiveVideoPanel();
        liveVideoPanel.setFillColor(Color.GRAY);
        liveVideoPanel.setMinimumSize(new Dimension(350, 350));
        liveVideoPanel.setPreferredSize(new Dimension(450, 450));
        
        // Starting capture during construction means that a webcam failure is known before
        // execute() decides whether to show the dialog.
        this.initLiveVideoPanel();

        titledVideoPanel.add(this.liveVideoPanel);
       
        /// crop image 
        titledCropPanel = new JPanel();
        titledCropPanel.setLayout(new BorderLayout());
        titledCropPanel.setMinimumSize(new Dimension(350, 350));
        titledCropPanel.setPreferredSize(new Dimension(450, 450));
        
        titledCropPanel.setBorder(new TitledBorder(Common.getStr("WebcamCaptureDialog.Control.ImageCropPanel.Title")));        

        imageCropPanel = new ImageCropPanel();
        imageCropPanel.setFillColor(Color.GRAY);
		
		imageCropPanel.repaint();

        imageCropPanel.setLayout(new BorderLayout());
        imageCropPanel.setMinimumSize(new Dimension(350, 350));
        imageCropPanel.setPreferredSize(new Dimension(450, 450));
        
        titledCropPanel.add(this.imageCropPanel);
        
        // Struts of 10 pixels keep the video and crop panels apart from each other and from the
        // dialog's edges.
        viewPanel.add(Box.createHorizontalStrut(10));
        viewPanel.add(this.titledVideoPanel);
        viewPanel.add(Box.createHorizontalStrut(10));
        viewPanel.add(this.titledCropPanel);
        viewPanel.add(Box.createHorizontalStrut(10));
        
        // Control panel
        controlPanel = new JPanel();
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.LINE_AXIS));        
        // In the SOUTH slot of BorderLayout, the panel gets its preferred height of 130 pixels,
        // and the view panel in the center takes the remaining height.
        controlPanel.setMaximumSize(new Dimension(32767, 130));
        controlPanel.setMinimumSize(new Dimension(760, 130));
        controlPanel.setPreferredSize(new Dimension(1100, 130));
        this.add(controlPanel, BorderLayout.SOUTH);
        
        // Capture ok and cancel panel
        captureOkCancelPanel = new JPanel();
        // Null layout with a fixed 150x130 size: the three 30-pixel buttons sit at y=10, 50 and
        // 90, which leaves 10-pixel gaps between them and 10 pixels below the last one (90+30=120
        // of 130).
        captureOkCancelPanel.setLayout(null);
        captureOkCancelPanel.setMinimumSize(new Dimension(150, 130) );
        captureOkCancelPanel.setPreferredSize(new Dimension(150  , 130) );
        captureOkCancelPanel.setMaximumSize(new Dimension(150, 130) );
        
        captureButton = new JButton(Common.getStr("WebcamCaptureDialog.Control.Capture"));
        captureButton.setBounds(0, 10, 150, 30);
        captureButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
               onCaptureClick();
            }
        });
        
        captureOkCancelPanel.add(captureButton);
        
        okButton = new JButton(Common.getStr("WebcamCaptureDialog.Control.Ok"));
        okButton.setBounds(0, 50, 150, 30);
        okButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
               onOkClick();
            }
        });
       
        captureOkCancelPanel.add(okButton);
                
        cancelButton = new JButton(Common.getStr("WebcamCaptureDialog.Control.Cancel"));
        cancelButton.setBounds(0, 90, 150, 30);
        cancelButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
               onCancelClick();
            }
        });
        
        captureOkCancelPanel.add(cancelButton);

        infoPanel = new JPanel();        
        // Four labels are stacked at 20-pixel steps from y=10 to y=70 in a null layout; the panel
        // may shrink to zero width but never grows past 500.
        infoPanel.setLayout(null);
        infoPanel.setMinimumSize(new Dimension(0, 130) );
        infoPanel.setPreferredSize( new Dimension(500, 130) );
        infoPanel.setMaximumSize( new Dimension(500, 130) );
        
        JLabel xLabel0 = new JLabel(Common.getStr("WebcamCaptureDialog.Text.0"));
        infoPanel.add(xLabel0);
        xLabel0.setBounds(10, 10, 450, 20);
        
        JLabel xLabel1 = new JLabel(Common.getStr("WebcamCaptureDialog.Text.1"));
        infoPanel.add(xLabel1);
        xLabel1.setBounds(10, 30, 450, 20);
        
        JLabel xLabel2 = new JLabel(Common.getStr("ImageCropDialog.Text.2"));
        infoPanel.add(xLabel2);
        xLabel2.setBounds(10, 50, 450, 20);  
        
        JLabel xLabel3 = new JLabel(Common.getStr("ImageCropDialog.Text.3"));
        infoPanel.add(xLabel3);
        xLabel3.setBounds(10, 70, 450, 20);   

        controlPanel.add(Box.createHorizontalStrut(10));
        controlPanel.add(this.infoPanel);
        // The glue absorbs spare width, so the button column stays near the right edge, 10 pixels
        // in.
        controlPanel.add(Box.createHorizontalGlue());
        controlPanel.add(this.captureOkCancelPanel);
        controlPanel.add(Box.createHorizontalStrut(10));
        
        // Called once here so that OK starts disabled until a snapshot exists.
        updateButtonsState();
    }    
    
    /** Return value for debug mode. */
    public boolean isDebugMode() 
	{
		return this.is_debug_mode;
	}	
    
    /** Set value for debug mode. */
    public void setDebugMode(boolean value) 
	{
		this.is_debug_mode = value;
	}
    
    
    /// Init live video panel
    private void initLiveVideoPanel() 
    {
    	// Each failure path destroys the player and calls showMessageAndDispose, and the paths
    	// differ only in the message key. IOException gets the unsupported-format message, while
    	// NoDataSourceException, any other Exception and any Error get the cannot-realize message.
    	// Error is caught too, so it does not escape the constructor, but unlike the others it is
    	// not logged.
    	if (liveVideoPanel == null) return;
    	
    	try 
    	{    		  
    		liveVideoPanel.captureWebcam();
    		
    	} catch(IOException x)
    	{    		
    		 Common.logException(x);
    		 
    		 if (this.isDebugMode()) 
   	         {	
   	            x.printStackTrace();	
   	            System.out.println("X>> " + x);
   	         }
    		 
    		 liveVideoPanel.destroyPlayer();
    		 
    		 showMessageAndDispose("WebcamCaptureDialog.Error.UnsupportedFormatException");    		 
    	} catch(UnsupportedFormatException x)
    	{
    		Common.logException(x); 
    		
    		if (this.isDebugMode()) 
   	        {	
   	            System.out.println(">> " + x);            
   	        }
    		
    		 liveVideoPanel.destroyPlayer();    		 
    		 
    		 showMessageAndDispose("WebcamCaptureDialog.Error.UnsupportedFormatException");
    		 
    	} catch(NoDataSourceException x)
    	{
    		Common.logException(x);
    		
    		if (this.isDebugMode()) 
   	        {	
   	            System.out.println("X>> " + x);            
   	        }
    		
    		 liveVideoPanel.destroyPlayer();
    		 
    		 showMessageAndDispose("WebcamCaptureDialog.Error.CannotRealizeException");
    		 
    		 
    	} catch(CannotRealizeException x)
    	{
    		Common.logException(x);    		
    		
    		if (this.isDebugMode()) 
   	        {	
   	            System.out.println("X>> " + x);            
   	        }
    		
    		 liveVideoPanel.destroyPlayer();
    		
    		 showMessageAndDispose("WebcamCaptureDialog.Error.CannotRealizeException");    		 
    		 
    	} catch(NoPlayerException x)
    	{
    		  Common.logException(x);  
    		  
    		  if (this.isDebugMode()) 
    	      {	
    	          System.out.println("X>> " + x);            
    	      }
    		
    		 liveVideoPanel.destroyPlayer();
    		
    		 showMessageAndDispose("WebcamCaptureDialog.Error.NoPlayerException");    		 
    		 
    	} catch(Exception x)
    	{
    		Common.logException(x); 
    		
    		if (this.isDebugMode()) 
   	        {	
   	            System.out.println("X>> " + x);            
   	        }
    		
    		 liveVideoPanel.destroyPlayer();
    		
    		 showMessageAndDispose("WebcamCaptureDialog.Error.CannotRealizeException");    		 
    		 
    	} catch(Error x)
    	{
    		if (this.isDebugMode()) 
   	        {	
   	            System.out.println(">> " + x);            
   	        }
    		
    		 liveVideoPanel.destroyPlayer();
    		
    		 showMessageAndDispose("WebcamCaptureDialog.Error.CannotRealizeException");    		 
    		
    	}
    }
    
    
    static public Image execute(JFrame xOwner)
    {
    	WebcamCaptureDialog xPlayWebcamVideo = new WebcamCaptureDialog(xOwner, Common.getStr("WebcamCaptureDialog.Title"));
    	
    	xPlayWebcamVideo.setVisible(xPlayWebcamVideo.canFrameVisible());
    	
    	xPlayWebcamVideo.snapshotNum = 0;
        
        // Read right after setVisible returns. If setup failed, the dialog was never shown, the
        // flag is still false and the method returns null.
        if (xPlayWebcamVideo.isOkResult())        
        	return xPlayWebcamVideo.imageCropPanel.getCropImage();  
        else 
        {	
        	// WEBCAM_PLAYER must name a WebcamCaptureMode constant exactly: Enum.valueOf throws
        	// IllegalArgumentException for any other string and NullPointerException for null. In
        	// SINGLETON mode the player is left alive; in any other mode it is destroyed here
        	// after Cancel, a window close or a failed setup.
        	String sPlayerMode = Globals.get().getString("WEBCAM_PLAYER");
    		
    		LiveVideoPanel.WebcamCaptureMode mode = LiveVideoPanel.WebcamCaptureMode.valueOf(sPlayerMode);	
    		
        	if (mode != LiveVideoPanel.WebcamCaptureMode.SINGLETON)
        	   xPlayWebcamVideo.liveVideoPanel.destroyPlayer();        	
        }

        return null;
    }
    // Show message and mark the dialog as not to be shown
    private void showMessageAndDispose( String commonStr) 
	{
		// The message uses the main window as its parent. The dialog itself is not disposed here;
		// clearing canFrameVisible only stops execute() from showing it.
		Common.info(MainWindow.get(), Common.getStr(commonStr));
		setFrameVisible(false);
	}

    private void onCancelClick() 
    {
    	// Leaves is_ok_result false, so execute() returns null and does the player cleanup itself.
    	this.dispose();
    }

    private void onOkClick() 
    {    	
    	String sPlayerMode = Globals.get().getString("WEBCAM_PLAYER");
		
		LiveVideoPanel.WebcamCaptureMode mode = LiveVideoPanel.WebcamCaptureMode.valueOf(sPlayerMode);		
		
		// Same mode rule as in execute(): the player is released on OK in every mode except
		// SINGLETON.
		if (mode != LiveVideoPanel.WebcamCaptureMode.SINGLETON)
           this.liveVideoPanel.destroyPlayer();
        
    	// The flag is set before dispose so that execute(), which reads it after setVisible
    	// returns, sees the OK result.
    	this.setOkResult(true);
    	this.dispose();
    }

    private void onCaptureClick() 
    {
    	// first is true only for the first successful snapshot of this dialog. With snapshotNum at
    	// 0 the crop panel gets first=true; on the second click snapshotNum is 1, so first=false.
    	// A null snapshot returns early without counting, so the next good one is still treated as
    	// first.
    	boolean first = true;
    	
    	m_image = liveVideoPanel.doSnapShot();
    	
    	if (m_image == null) return;    
    	
    	if (this.snapshotNum > 0) first = false;
    	
    	this.imageCropPanel.setImage(m_image, first);
    	// The image and the aspect ratio get the same first flag. The ratio comes from a static
    	// getter on ImageCropPanel rather than from this dialog's panel instance.
    	this.imageCropPanel.setCropImageAspectRatio(ImageCropPanel.getCropImageAspectRatio(), first);
    	this.setCapture(true);
    	
    	this.updateButtonsState();

    	snapshotNum++;    	
    	
    }

    
    /**
     * Counts successful captures; onCaptureClick increments it and uses it to choose the first
     * flag passed to the crop panel.
     */
    private int snapshotNum = 0;    

	public void setCapture(boolean value_result) 
	{
		this.is_capture = value_result;
	}	
	
	public boolean isCapture() 
	{
		return this.is_capture;
	}
    
	public void setOkResult(boolean value_result) 
	{
		this.is_ok_result = value_result;
	}	
	
	public boolean isOkResult() 
	{
		return this.is_ok_result;
	}
	
	public void updateButtonsState()
    {
		// OK is enabled exactly when a capture has been taken.
		okButton.setEnabled(isCapture());
    }
}

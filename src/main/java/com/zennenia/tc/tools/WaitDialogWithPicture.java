/*
 * Runs a long task on a background thread while the main window is covered by a glass pane that
 * takes its mouse input, and shows a small picture-and-text wait dialog if the task lasts long
 * enough. start() spawns a worker that calls the subclass's progressProcess(), then waits on the
 * dialog's monitor until the worker signals that it has begun. A timer fires after 333 ms and sets
 * dialogIsVisible only if the task is still running, while start() polls the shared volatile flags
 * and shows the dialog once. When the worker finishes, it clears taskIsInProgress and disposes the
 * dialog, which ends the poll and hides the glass pane.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.util.TimerTask;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.event.MouseInputAdapter;

public abstract class WaitDialogWithPicture extends TCDialog {
    /**
     * Applied to the worker thread in start(), so setThreadPriority has an effect only when it is
     * called before start().
     */
    private int threadPriority = Thread.NORM_PRIORITY;
    /**
     * Set by the timer thread and read by both start() and the worker; volatile so that each
     * thread sees the others' writes without locking.
     */
    private volatile boolean dialogIsVisible = false;
    /**
     * True from the moment the worker begins until just before it disposes the dialog; start()
     * spins on this flag, so the worker must set it before it notifies.
     */
    private volatile boolean taskIsInProgress = false;
    /**
     * Records that the worker's notify has already happened, so start() skips wait() when the
     * worker got there first and does not block on a signal it missed.
     */
    private volatile boolean wasNotifyed = false;
    private JLabel picture;
    private JLabel textLabel;
    private MyGlassPane glassPane;
    /**
     * Read once from configuration in each constructor; when true, each step of start() and
     * onTimer() is logged.
     */
    private boolean debug = false;
	
    public void setThreadPriority(int value) {	
         threadPriority = value;	
    };	
	
    /**
     * Uses absolute layout on a fixed 350x114 window: the 99x84 picture sits at the left, and the
     * text label starts at x=100 and takes the remaining 250 pixels. DO_NOTHING_ON_CLOSE keeps the
     * user from closing the dialog, so only the worker disposes it.
     */
    private void initWaitDialog(Component owner) {
        setResizable(false);
        setLayout(null);
        setSize(350, 114);
        setLocationRelativeTo(owner);

        picture = new JLabel(Common.createImageIcon("label-waitdialog.gif"));
        picture.setBounds(0, 0, 99, 84);
        add(picture);

        textLabel = new JLabel();
        textLabel.setBounds(100, 22, 250, 40);
        add(textLabel);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setVisible(false);
    }
    
    public WaitDialogWithPicture(JFrame xOwnerFrame, String sTitle) {
        super(xOwnerFrame, sTitle);
        debug = Configuration.get().getValueBoolean("DebugWaitDialogWithPicture");
        initWaitDialog(xOwnerFrame);
    }

    public WaitDialogWithPicture(JDialog xOwnerDialog, String sTitle) {
        super(xOwnerDialog, sTitle);
        debug = Configuration.get().getValueBoolean("DebugWaitDialogWithPicture");
        initWaitDialog(xOwnerDialog);
    }

    /**
     * Subclasses put the work here. It runs on the worker thread, not the event dispatch thread,
     * and any exception it throws is logged without stopping the dialog from being disposed.
     */
    protected abstract void progressProcess();

    public void start() {
        if (debug)                                              	
          Common.log("WaitDialogWithPicture start 1");

    	Thread progressThread = new Thread(new Runnable() {
            public void run() {            
                if (debug)            	
                  Common.log("WaitDialogWithPicture start run 1");
            	
                // Set before the notify below so that, once start() wakes, its polling loop sees
                // the task as running and does not fall straight through.
                taskIsInProgress = true;

                if (debug)            	
                  Common.log("WaitDialogWithPicture start run 1_1");
            	
                synchronized (WaitDialogWithPicture.this) {
                	
                	
                	 if (debug)            	
                       Common.log("WaitDialogWithPicture start run 1_2");
                	
                    // Wakes start() if it is already in wait(); the flag set next, inside the same
                    // lock, covers the case where start() has not reached wait() yet.
                    WaitDialogWithPicture.this.notify();
                    wasNotifyed = true;
                }
                
                if (debug)            	
                  Common.log("WaitDialogWithPicture start run 1_3");

                try {
                	if (debug)            	
                      Common.log("WaitDialogWithPicture start run 2");
                	
                    progressProcess();
                    
                    if (debug)            	
                        Common.log("WaitDialogWithPicture start run 3");
                	 
                } catch (Exception xE) { 
                	
                	if (debug)            	
                        Common.log("WaitDialogWithPicture start run 8");               	
                    
                	Common.log("Exception in progress thread: " + xE);
                	
                	if (debug)            	
                        Common.log("WaitDialogWithPicture start run 9");
                }

                try {
                	
                	if (debug)            	
                        Common.log("WaitDialogWithPicture start run 10");
                	
                    // A dialog that was actually shown stays up for one more second after the task
                    // ends before it is disposed; a dialog that was never shown is disposed at
                    // once.
                    if (dialogIsVisible) {
                    	
                    	if (debug)            	
                            Common.log("WaitDialogWithPicture start run 11");                    	
                    	
                        Thread.sleep(1000);
                        
                        if (debug)            	
                            Common.log("WaitDialogWithPicture start run 13");
                        
                    }
                } catch (InterruptedException xE) { 
                	
                	if (debug)            	
                        Common.log("WaitDialogWithPicture start run 16");
                    
                	Common.logException(xE);
                	
                	if (debug)            	
                        Common.log("WaitDialogWithPicture start run 17");
                	
                	xE.printStackTrace(); 
                	
                	if (debug)            	
                        Common.log("WaitDialogWithPicture start run 18");                    	
                }                
                
                if (debug)            	
                    Common.log("WaitDialogWithPicture start run 19");
                
                // Clearing the flag ends the polling loop in start(), which then hides the glass
                // pane; this step runs even when progressProcess threw.
                try {                	
                    taskIsInProgress = false;        
                    dispose();                    	
                } catch (Exception xE) { 
                	xE.printStackTrace();
                }                
                
                if (debug)            	
                    Common.log("WaitDialogWithPicture start run 22");
            }
        });
        
    	// The glass pane is laid over the main window's menu bar and content and receives the
    	// mouse events there, so the user cannot interact with the window while the task runs.
    	glassPane = new MyGlassPane(MainWindow.get().getJMenuBar(), MainWindow.get().getContentPane()); 
        MainWindow.get().setGlassPane(glassPane);
		glassPane.setVisible(true); 
		glassPane.requestFocus();
		
		if (debug)            	
            Common.log("WaitDialogWithPicture start 2");		
        
        progressThread.setPriority(threadPriority);      
        
        if (debug)            	
            Common.log("WaitDialogWithPicture start 3");
        
        TimerTask timerTask = new TimerTask() {
            public void run() {
                onTimer();
            }
        };   
        
        if (debug)            	
            Common.log("WaitDialogWithPicture start 5");
        
        progressThread.start();
        
        if (debug)            	
            Common.log("WaitDialogWithPicture start 5_1");
        
        try {
        	
        	if (debug)            	
                Common.log("WaitDialogWithPicture start 5_3");

            // Waiting here guarantees that the worker has set taskIsInProgress before the loop
            // below tests it. Checking wasNotifyed under the same lock the worker holds while
            // notifying means a notify that came first is not missed.
            synchronized (WaitDialogWithPicture.this) {
                if (!wasNotifyed) {
                	
                	if (debug)            	
                        Common.log("WaitDialogWithPicture start 5_4");

                	WaitDialogWithPicture.this.wait();
                }
            }         
            
            if (debug)            	
                Common.log("WaitDialogWithPicture start 5_5");
            
        } catch (Exception xE) { 
        	Common.logException(xE);
        	xE.printStackTrace();
        }
        
        if (debug)            	
            Common.log("WaitDialogWithPicture start 7");
        
        // The dialog becomes eligible for display only after 333 ms, so a task that finishes
        // sooner never shows it. For example, a 200 ms task clears taskIsInProgress first, and
        // onTimer then leaves dialogIsVisible false.
        Common.getTimer().schedule(timerTask, 333);	
        
        if (debug)            	
            Common.log("WaitDialogWithPicture start 8");
        
        boolean firstShow = true;
        
        // Busy-polls the volatile flags on the calling thread; firstShow makes setVisible(true)
        // run at most once, even though dialogIsVisible stays true.
        while(taskIsInProgress) {
	       if (dialogIsVisible && firstShow){ 
	    	   
	    	   if (debug)            	
	                Common.log("WaitDialogWithPicture start while 1");	
	    	   
	    	   setVisible(true);
	    	   
	    	   if (debug)            	
	                Common.log("WaitDialogWithPicture start while 2");	
	    	   
	    	   firstShow = false;
	       }
        }
        
        if (debug)            	
            Common.log("WaitDialogWithPicture start 12");
        
        // The worker has already disposed the dialog; hiding the pane returns mouse input to the
        // main window.
        glassPane.setVisible(false); 
        
        if (debug)            	
            Common.log("WaitDialogWithPicture start 13");
    }

    private void onTimer() {   	
    	if (debug)            	
            Common.log("WaitDialogWithPicture onTimer 1");
    	
        // This check stops a late timer from marking the dialog visible after the worker has
        // finished.
        if (taskIsInProgress) {
        	
        	if (debug)            	
                Common.log("WaitDialogWithPicture onTimer 2");
        	
            dialogIsVisible = true;
        }
        
        if (debug)            	
            Common.log("WaitDialogWithPicture onTimer 3");
    }

    /**
     * Centers the dialog on the screen size reported by the default toolkit and keeps the dialog's
     * size. For example, a 350x114 dialog on a 1920x1080 screen gets x=(1920-350)/2=785 and
     * y=(1080-114)/2=483.
     */
    private void centerToolProc() {
        Dimension xScreenDim = Toolkit.  getDefaultToolkit(). getScreenSize();
        Dimension xThisDim = getSize();
        setBounds(new Rectangle((int) ((xScreenDim.getWidth() - xThisDim.getWidth()) / 2), (int) ((xScreenDim.getHeight() - xThisDim.getHeight()) / 2), (int) xThisDim.getWidth(), (int) xThisDim.getHeight()));
    }

    /**
     * textLabel is created by the constructor, so this can be called at any time after
     * construction, including from progressProcess.
     */
    public void setText(String str) { textLabel.setText(str); }
    
    
    /**
     * paintComponent draws nothing, so the main window stays visible beneath the pane while the
     * pane still receives the mouse events over it.
     */
    class MyGlassPane extends JComponent {
		Point point;

		@Override
		protected void paintComponent(Graphics g) {
			
		}
		
		public MyGlassPane(JMenuBar menuBar , Container contentPane) {
			super();
			CBListener listener = new CBListener(menuBar, this, contentPane);
			addMouseListener(listener);
			addMouseMotionListener(listener);
		}
	}
	
    /**
     * Every mouse and motion callback goes to redispatchMouseEvent, and only a release passes
     * repaint=true. redispatchMouseEvent does nothing with the event, so events caught by the
     * glass pane reach neither the menu bar nor the content pane.
     */
    class CBListener extends MouseInputAdapter { 
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Component liveButton;
		JMenuBar menuBar;
		MyGlassPane glassPane;
		Container contentPane;
		
		public CBListener(JMenuBar menuBar, MyGlassPane glassPane, Container contentPane) {
			this.menuBar = menuBar;
			this.glassPane = glassPane;
			this.contentPane = contentPane;
		}

		public void mouseMoved(MouseEvent e) {
			redispatchMouseEvent(e, false);
		}

		public void mouseDragged(MouseEvent e) {
			redispatchMouseEvent(e, false);
		}

		public void mouseClicked(MouseEvent e) {
			redispatchMouseEvent(e, false);
		}

		public void mouseEntered(MouseEvent e) {
			redispatchMouseEvent(e, false);
		}

		public void mouseExited(MouseEvent e) {
			redispatchMouseEvent(e, false);
		}

		public void mousePressed(MouseEvent e) {
			redispatchMouseEvent(e, false);
		}

		public void mouseReleased(MouseEvent e) {
			redispatchMouseEvent(e, true);
		}

		private void redispatchMouseEvent(MouseEvent e, boolean repaint) {
		}
	}	
}

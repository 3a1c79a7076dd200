/*
 * Swing panel that shows a monitoring view: the toolbox sits on top, a glass panel holding one
 * reusable monitoring frame fills the centre, and a yellow pause-warning button sits at the
 * bottom. When the view changes, one frame of the view is picked as the main frame and shown
 * inline, and every other frame gets its own secondary dialog. Full screen hides the main window
 * and moves the inline frame into a dialog of its own; leaving full screen moves it back. The
 * toolbox's pause state is pushed to whichever components currently receive events. A one-second
 * timer task, run on the event thread, puts dialogs back on matching monitors or hides them.
 */
package com.zennenia.tc.monitoringV3;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.Session;
import com.zennenia.tc.glasspanel.GlassPanel;
import com.zennenia.tc.glasspanel.MiddleClickGlassPane;
import com.zennenia.tc.monitoringV3.frame.MonitoringFrame;
import com.zennenia.tc.monitoringV3.sqlobjects.MonFrame;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem;
import com.zennenia.tc.monitoringV3.sqlobjects.MonViewsManager;
import com.zennenia.tc.platform.win32.DisplayMonitors;
import com.zennenia.tc.platform.win32.NativeWin32Exception;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class MonitoringV3Panel extends JPanel {
    private MonitoringV3ToolBoxPanel toolBox;
    private MonitoringFrame xMonitoringFrame;
    /**
     * True from a successful setFullScreen(true) until setFullScreen(false); read by the
     * double-click handler and written to the session.
     */
    private boolean fullScreen = false;
    private GlassPanel glassPanel;
    private MiddleClickGlassPane glassPane;
    /**
     * Visible exactly while the toolbox is paused, because onPauseButton sets its visibility from
     * the toolbox state.
     */
    private JButton warningButton;

    /**
     * The inline frame gets the key first, then each visible secondary dialog in list order. The
     * first one that returns true ends the search, and hidden dialogs are skipped.
     */
    public boolean onCardRead(String key){
        if(xMonitoringFrame!=null && xMonitoringFrame.onCardRead(key)){
            return true;
        }

        for(MonitoringTabV3SecondaryDialog dialog : secondaryDialogs){
            if(dialog.isVisible() && dialog.onCardRead(key)){
                return true;
            }
        }

        return false;
    }

    /**
     * Replaced by a new list on each view change. The timer task, pause handling, refresh and card
     * reads all iterate it, so the constructor starts it empty for use before any view is chosen.
     */
    private List<MonitoringTabV3SecondaryDialog> secondaryDialogs;

    /**
     * Non-null only while full screen with a main frame, when it wraps the monitoring frame;
     * onPauseButton checks it to decide where the pause state goes.
     */
    private MonitoringTabV3SecondaryDialog mainDialog;
    /**
     * Set by getMainFrame on each view change. It is null when no view is selected, the primary
     * monitor can't be read, or no frame qualifies, and then full screen creates no main dialog.
     */
    private MonFrame currentMainFrame;

    public MonitoringV3Panel(){
        super();

        this.setLayout(new BorderLayout());

        this.toolBox = new MonitoringV3ToolBoxPanel();
        this.toolBox.addChangeViewListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onViewChanged();
            }
        });
        this.toolBox.addFullScreenButtonListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onFullScreenButtonClicked();
            }
        });

        this.add(this.toolBox, BorderLayout.NORTH);

        // Built once and reused; setFullScreen moves this same component between the glass panel
        // and mainDialog.
        this.xMonitoringFrame = new MonitoringFrame();

        this.glassPanel = new GlassPanel();
        // Wraps the glass panel's content pane so that a middle click anywhere over the monitoring
        // frame enters full screen.
        this.glassPane = new MiddleClickGlassPane(glassPanel.getContentPane());
        this.glassPane.addMiddleClickListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onGlassPaneMiddleClicked();
            }
        });
        this.glassPanel.setGlassPane(this.glassPane);
        this.glassPanel.setLayout(new BorderLayout());

        this.add(this.glassPanel, BorderLayout.CENTER);
        this.glassPanel.add(this.xMonitoringFrame, BorderLayout.CENTER);

        currentMainFrame = null;
        //Create secondaryFrames
        secondaryDialogs = new ArrayList<>();

        this.toolBox.addPauseButtonListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onPauseButton();
            }
        });
        this.warningButton = new JButton(Common.getStr("MonitoringV3.PauseWarningMessage"));
        this.warningButton.setFont(this.warningButton.getFont().deriveFont(20.0f));
        // The panel has no size yet, so getWidth returns 0 here; BorderLayout stretches a SOUTH
        // component to full width, so only the height of 60 takes effect.
        this.warningButton.setPreferredSize(new Dimension(this.getWidth(), 60));
        this.warningButton.setVisible(false);
        this.warningButton.setBackground(Color.YELLOW);
        this.warningButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onWarningButton();
            }
        });
        this.add(this.warningButton, BorderLayout.SOUTH);

        // The dialog list is read when the callback runs, so the dialogs released are those of the
        // view current at that moment.
        MainWindow.get().addNotifierListener(()->{
            xMonitoringFrame.release();
            for(MonitoringTabV3SecondaryDialog dialog : secondaryDialogs )
                dialog.release();
        });

        // The timer runs on its own thread, so the check is posted to the Swing event thread,
        // where the dialogs and the secondaryDialogs list are also changed. It first runs after
        // one second and then every second.
        TimerTask validateDialogsTimerTask=new TimerTask(){
            @Override
            public void run() {
                SwingUtilities.invokeLater(() -> validateDialogsOnMonitors());
            }
        };
        Common.getTimer().scheduleAtFixedRate(validateDialogsTimerTask, 1000, 1000);

    }

    /**
     * Clears the toolbox pause and then reapplies the state, which also hides this button.
     */
    private void onWarningButton() {
        this.toolBox.setPaused(false);
        onPauseButton();
    }

    /**
     * Reads the toolbox pause flag and pushes it everywhere. The inline frame gets setPause only
     * when no main dialog exists; in full screen the main dialog gets pauseEvents instead.
     */
    private void onPauseButton(){
        this.warningButton.setVisible(this.toolBox.isPaused());

        for(MonitoringTabV3SecondaryDialog dialog : secondaryDialogs){
            dialog.pauseEvents(this.toolBox.isPaused());
        }
        if(this.mainDialog==null) {
            this.xMonitoringFrame.setPause(this.toolBox.isPaused());
        }else{
            this.mainDialog.pauseEvents(this.toolBox.isPaused());
        }
    }
    private void onGlassPaneMiddleClicked(){
        this.setFullScreen(true);
    }

    private void onFullScreenButtonClicked(){
        this.setFullScreen(true);
    }
    /**
     * The main frame is chosen and set on the inline frame before the old dialogs are hidden and
     * released. If the primary monitor can't be read, the method returns after that release and
     * builds no new dialogs.
     */
    private void onViewChanged(){
        currentMainFrame = getMainFrame();
        this.xMonitoringFrame.setFrame(currentMainFrame);

        for(MonitoringTabV3SecondaryDialog dialog : secondaryDialogs){
            dialog.setVisible(false);
            dialog.release();
        }


        DisplayMonitors.Monitor mainMonitor;
        try {
            mainMonitor = DisplayMonitors.get().getMainMonitor();
        } catch (NativeWin32Exception xE) {
            Common.error(this, xE.getMessage());
            return;
        }
        // Each frame of the view other than the main frame gets a dialog.
        secondaryDialogs = new ArrayList<>();

        if (this.toolBox.getView() == null) return;

        for(int i=0; i< this.toolBox.getView().getFrameCount(); i++) {
            if(this.toolBox.getView().getFrame(i)!=this.currentMainFrame) {
                MonitoringTabV3SecondaryDialog dialog = new MonitoringTabV3SecondaryDialog(this.toolBox.getView().getFrame(i));
                dialog.addDblClickListener(xEvent -> onSecondaryDialogDblClicked());

                secondaryDialogs.add(dialog);

                // A dialog is shown now only if its borders don't overlap the primary monitor.
                // Example with the primary at (0,0,1920,1080): a frame at (1920,0,1920,1080) only
                // touches the edge, so it shows, while one at (100,100,800,600) stays hidden until
                // full screen reveals it.
                if(! this.toolBox.getView().getFrame(i).getBorders().intersects(mainMonitor.getRect()))
                    dialog.setVisible(true);
            }
        }

        // New dialogs start without the current pause state, so it is applied again.
        onPauseButton();
    }

    /**
     * Double-clicking any dialog leaves full screen and does nothing otherwise; the call is the
     * same as setFullScreen(false).
     */
    private void onSecondaryDialogDblClicked(){
        if(isFullScreen())
            setFullScreen(!isFullScreen());
    }

    private boolean isFullScreen(){
        return this.fullScreen;
    }

    /**
     * Monitors are read first; if that fails, an error is shown and nothing changes.
     */
    public void setFullScreen(boolean fullScreen){

        DisplayMonitors.Monitor mainMonitor;
        DisplayMonitors.Monitor[] monitors;
        try {
            mainMonitor = DisplayMonitors.get().getMainMonitor();
            monitors = DisplayMonitors.get().getMonitors();
        } catch (NativeWin32Exception xE) {
            Common.error(this, xE.getMessage());
            return;
        }

        if(fullScreen)
        {
            boolean canFullscreen = false;
            // A null view leaves canFullscreen false. Otherwise at least one frame must overlap
            // some monitor: a view whose only frame lies at x=5000 past every screen gets the
            // error and the main window stays up.
            for(int i=0; this.toolBox.getView()!=null && i< this.toolBox.getView().getFrameCount(); i++){
                for(DisplayMonitors.Monitor mon : monitors){
                    if(this.toolBox.getView().getFrame(i).getBorders().intersects(mon.getRect())) {
                        canFullscreen = true;
                        break;
                    }
                }
                if(canFullscreen)
                    break;
            }

            if(!canFullscreen){
                Common.error(MainWindow.get(), Common.getStr("MonitoringV3.NoVisibleWindows"));
                return;
            }

            MainWindow.get().setVisible(false);

            this.fullScreen = true;
            if(currentMainFrame !=null) {

                // Video blocks are detached before the frame changes container and reattached
                // after it is inside the new dialog.
                HashMap<MonItem, VideoChannel> deattachedItems = xMonitoringFrame.deattachVideoBlocks();

                this.glassPanel.remove( this.xMonitoringFrame );

                this.mainDialog = new MonitoringTabV3SecondaryDialog( this.xMonitoringFrame );


                this.mainDialog.addDblClickListener( xEvent -> {
                    MonitoringV3Panel.this.onSecondaryDialogDblClicked();
                });
                this.mainDialog.setShowWarningButton(true);
                // The dialog is new, so it takes the current pause state at once.
                this.mainDialog.pauseEvents(this.toolBox.isPaused());
                // The dialog's own warning button unpauses in the same way as the panel's button.
                this.mainDialog.addWarningButtonListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                    MonitoringV3Panel.this.toolBox.setPaused(false);
                    onPauseButton();
                    }
                });

                xMonitoringFrame.attachVideoBlocks(deattachedItems);

                this.mainDialog.validate();
                this.mainDialog.setVisible(true);
            }
            // Shows the secondary dialogs over the primary monitor that onViewChanged left hidden,
            // unless the inline frame's frame is flagged as main.
            if(this.xMonitoringFrame.getFrame()==null || !this.xMonitoringFrame.getFrame().isMainFrame())
                for(MonitoringTabV3SecondaryDialog dialog : secondaryDialogs){
                    if(dialog.getBounds().intersects(mainMonitor.getRect())) {
                        dialog.setVisible(true);
                        dialog.validate();
                    }
                }
        }
        else{
            // Hides the same primary-monitor dialogs again before the main window returns.
            if(this.xMonitoringFrame.getFrame()==null || !this.xMonitoringFrame.getFrame().isMainFrame())
                for(MonitoringTabV3SecondaryDialog dialog : secondaryDialogs) {
                    if (dialog.getBounds().intersects(mainMonitor.getRect())) {
                        dialog.setVisible(false);
                    }
                }
            if(currentMainFrame !=null){

                this.mainDialog.setVisible(false);
                // Same detach-and-reattach order as on entry, now moving the frame back into the
                // glass panel.
                HashMap<MonItem, VideoChannel> deattachedItems = xMonitoringFrame.deattachVideoBlocks();

                this.mainDialog = null;

                this.glassPanel.add(this.xMonitoringFrame, BorderLayout.CENTER);
                this.xMonitoringFrame.attachVideoBlocks(deattachedItems);
                // mainDialog is now null, so pause goes straight to the inline frame, as
                // onPauseButton will also do from now on.
                this.xMonitoringFrame.setPause(this.toolBox.isPaused());
            }
            MainWindow.get().setVisible(true);
            this.fullScreen = false;
        }



    }

    /**
     * Scheduled every second by the shared timer and run on the Swing event thread. A secondary
     * dialog that has moved off its frame's borders is put back only when a monitor's rectangle
     * equals those borders exactly; otherwise the dialog is hidden.
     */
    private void validateDialogsOnMonitors(){


        DisplayMonitors.Monitor[] monitors;
        try {
            monitors = DisplayMonitors.get().getMonitors();
        } catch (NativeWin32Exception xE) {
            Common.error(this, xE.getMessage());
            return;
        }


        for(MonitoringTabV3SecondaryDialog dialog : secondaryDialogs) {
            //get required rectangle for dialog
            Rectangle dialogRequiredRectangle = dialog.getMonFrameBorders();
            // Partial overlap counts as in place, so a dialog dragged halfway off its borders is
            // left alone.
            boolean isDialogInRequiredRectangle = dialog.getBounds().intersects(dialogRequiredRectangle);

            if(isDialogInRequiredRectangle){
                continue; //all good dialog already seen
            }else{
                //check that dialog's rectangle is available on current monitor set
                DisplayMonitors.Monitor requiredMonitor = null;
                for(DisplayMonitors.Monitor monitor : monitors){

                    // Only an exact match counts: borders (1920,0,1920,1080) match a monitor with
                    // that rectangle, but not one at (1920,0,2560,1440), so in that case the
                    // dialog is hidden.
                    if(monitor.getRect().equals(dialogRequiredRectangle)){
                        requiredMonitor = monitor;
                        break;
                    }
                }

                if(requiredMonitor!=null){
                    //we can show dialog on required monitor
                    dialog.setBounds(dialogRequiredRectangle);
                    dialog.setVisible(true);

                }else{
                    //no need to handle this dialog anymore
                    dialog.setVisible(false);
                }
            }
        }
    }


    /**
     * The first frame flagged as main wins wherever it sits, even if an earlier frame was already
     * chosen by area. Otherwise the frame with the largest overlap with the primary monitor wins,
     * and a monitor read failure is logged and gives null.
     */
    private MonFrame getMainFrame() {
        DisplayMonitors.Monitor mainMonitor;
        try {
            mainMonitor = DisplayMonitors.get().getMainMonitor();
        } catch (NativeWin32Exception xE) {
            Common.logException(xE);
            return null;
        }
        int maxArea = 0;

        MonFrame mainFrame = null;
        if(this.toolBox.getView()!=null) {
            for (int i = 0; i < this.toolBox.getView().getFrameCount(); i++) {
                MonFrame frame = this.toolBox.getView().getFrame(i);
                if(frame.isMainFrame()) {
                    mainFrame = frame;
                    break;
                }
                else{
                    // Example with the primary at (0,0,1920,1080): frames (0,0,960,1080) and
                    // (-960,0,1920,1080) both overlap by 960x1080 = 1,036,800, and the strict <
                    // keeps the earlier one. Because maxArea starts at 0, a frame with no overlap
                    // is never chosen.
                    Rectangle intersectRect = frame.getBorders().intersection(mainMonitor.getRect());
                    if (frame.getBorders().intersects(mainMonitor.getRect()) && maxArea < intersectRect.width * intersectRect.height) {
                        maxArea = intersectRect.width * intersectRect.height;
                        mainFrame = frame;
                    }
                }
            }
            return mainFrame;
        }else{
            return mainFrame;
        }

    }

    /**
     * The view id is written only when a view is selected; the flags are stored as 1 or 0.
     */
    public void saveSession(String path) {
        if(this.toolBox.getView()!=null)
            Session.setParam(path, "SelectedView", this.toolBox.getView().getId());
        Session.setParam(path, "isPaused", this.toolBox.isPaused()?1:0 );
        Session.setParam(path, "isFullScreen", this.isFullScreen()?1:0 );
    }

    /**
     * Restores the view and the pause flag, treating any stored value above 0 as paused, then
     * pushes the pause state out.
     */
    public void loadSession(String path) {
        this.toolBox.updateViewsBox( Session.getParamI(path, "SelectedView") );
        this.toolBox.setPaused( Session.getParamI(path, "isPaused")>0 );
        onPauseButton();
    }

    public void suspendVideo() {
        xMonitoringFrame.suspendVideo();
    }

    /**
     * Refreshes the inline frame and every secondary dialog, then reapplies the pause state. The
     * notice about missing entities is posted to run after the current event.
     */
    public void refresh() {
        xMonitoringFrame.refresh();
        for(MonitoringTabV3SecondaryDialog dialog : secondaryDialogs)
            dialog.refresh();
        onPauseButton();

        if(!hasVisibleEntities())
            SwingUtilities.invokeLater(()-> {
                showNoEntitiesInfo();
            });
    }

    public void miscNexusEvacStart() {
        toolBox.miscNexusEvacStart();
    }

    /**
     * Checks only whether the views manager holds any views at all.
     */
    private static boolean hasVisibleEntities(){
        return MonViewsManager.get().getViewsCount()>0;
    }

    private void showNoEntitiesInfo(){
        Common.info(this, Common.getStr("MonitoringV3.Info.NoAvailableEntities"));
    }


}

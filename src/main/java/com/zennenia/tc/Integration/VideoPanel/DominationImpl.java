/*
 * Shows video from a DOMINATION-type server by hosting an ActiveX control inside a container that
 * keeps a 4:3 aspect ratio. play() checks the request, activates the control, logs in with the
 * server credentials, hides the control's toolbar, inspector and log, and then connects through
 * the native dominationConnect call. The activating flag is shared by play(), the window move
 * listener and release(). The listener skips onMove calls while the flag is set, and release()
 * waits for the flag to clear before it stops and deactivates the control.
 */
package com.zennenia.tc.Integration.VideoPanel;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.platform.win32.ActiveXControl;
import com.zennenia.tc.tools.FixedArContainer;
import com.jacob.com.Dispatch;
import com.jacob.com.DispatchEvents;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Calendar;

import javax.swing.SwingUtilities;

public class DominationImpl extends VideoPanelImpl {

    /**
     * Component identifier passed to activateComponent on every play().
     */
    private static final String dominationComponentName = "{8B23655B-719E-428A-B76C-E1715B14A1BC}";
    /**
     * A ratio of 4:3 (about 1.333) is used both for the layout container and for what getVideoAr()
     * reports, so the two always agree.
     */
    private static final double dominationAr = 4.0 / 3.0;

    private ActiveXControl dominationVideo;
    /**
     * The channel, time and live flag are stored in fields because the anonymous callback in
     * play() reads them.
     */
    private VideoChannel currentChannel;
    private Calendar currentTime;
    private boolean liveVideo;
    private DispatchEvents de;
    /**
     * Written by the activation callback and checked after invokeFunc returns; zero means the
     * connection failed.
     */
    private int initResult;

    /**
     * True only while play() is activating and starting the control; the window listener and
     * release() both check it.
     */
    private boolean activating = false;

    @SuppressWarnings("unused")
    private class Host {
        public String ip;
        public short port;
    }

    protected DominationImpl() {
        setLayout(new BorderLayout());
        dominationVideo = new ActiveXControl();
        // Wrapping the control in FixedArContainer keeps the video at dominationAr whatever size
        // the panel is given.
        add(new FixedArContainer(dominationVideo, dominationAr), BorderLayout.CENTER);
    }

    @Override
    public double getVideoAr() {
        return dominationAr;
    }

    @Override
    public void play(boolean live, VideoChannel channel, Calendar time) throws VideoPanelException {
        // Each unusable request returns silently rather than throwing: a null channel, a
        // non-DOMINATION server, a null param1, or an archive request with no time.
        if (channel == null)
            return;
        if (channel.getServer().getServerType() != CCTVServer.CCTVServerType.DOMINATION)
            return;

        if (channel.getParam1() == null)
            return;
        if (!live && time == null)
            return;

        currentChannel = channel;
        currentTime = time;
        liveVideo = live;

        Window parent = (Window)SwingUtilities.getAncestorOfClass(Window.class, this);
        // The listener goes on the enclosing window so that moves and resizes are passed to the
        // control as onMove. If the panel is not yet inside a window, no listener is added.
        if (parent != null)
            parent.addComponentListener(new ComponentAdapter() {

                @Override
                public void componentMoved(ComponentEvent e) {
                    sendOnMove();
                }

                @Override
                public void componentResized(ComponentEvent e) {
                    sendOnMove();
                }

                private void sendOnMove() {
                    if (!activating && dominationVideo.isActivated()) {
                        dominationVideo.invokeFunc(new ActiveXControl.InvokeFunction() {
                            public void function(Dispatch dispatch) {
                                Dispatch.call(dispatch, "onMove");
                            }
                        });
                    }
                }

            });

        try {
            // Set before activation so the move listener does not call into a half-started
            // control; the finally block clears it even when an exception is thrown.
            activating = true;
            dominationVideo.activateComponent(dominationComponentName);

            dominationVideo.invokeFunc(new ActiveXControl.InvokeFunction() {

                public void function(Dispatch root) {
                    CCTVServer server = currentChannel.getServer();
                    // The session is started with the login and password before any connection is
                    // made.
                    Dispatch.call(root, "start", new Object[]{server.getLogin(), server.getPasswd()});
                    Dispatch videoStart = root.QueryInterface("{2C3A9B8B-6222-4394-AE8A-ABAE99E408B4}");

                    // отключение кнопок в мониторинге
                    Dispatch control = com.jacob.com.Dispatch.get(videoStart, "ToolBar").toDispatch();
                    Dispatch.put(control, "Visible", false);
                    control = com.jacob.com.Dispatch.get(videoStart, "ObjectInspector").toDispatch();
                    Dispatch.put(control, "Visible", false);
                    control = com.jacob.com.Dispatch.get(videoStart, "LogControl").toDispatch();
                    Dispatch.call(control, "hide");

                    // The channel index is param3 minus one, so a param3 of "3" connects to index
                    // 2. A non-numeric param3 makes parseInt throw.
                    initResult = ActiveXControl.dominationConnect(root.m_pDispatch, server.getIP(), server.getPort(),
                            Integer.parseInt(currentChannel.getParam3()) - 1, liveVideo, currentTime);
                    // Sent once after connecting so the control lines up with the panel's current
                    // position.
                    Dispatch.call(root, "onMove");
                }
            });
            if (initResult == 0) {
                throw new VideoPanelException(Common.getStr("Integration.VideoPanel.Domination.CantConnect"));
            }
        } catch (ActiveXControl.ActiveXControlException xE) {
            // ActiveX failures reach callers as VideoPanelException, carrying the same message.
            throw new VideoPanelException(xE.getMessage());
        } finally {
            activating = false;
        }
    }

    @Override
    public void playLive(VideoChannel channel) throws VideoPanelException {
        play(true, channel, null);
    }

    @Override
    public void playArchive(VideoChannel channel, Calendar time) throws VideoPanelException {
        // An archive call with a null time does nothing, because play() returns early for non-live
        // requests without a time.
        play(false, channel, time);
    }

    @Override
    public Component[] getButtons() {
        return null;
    }

    @Override
    public void release() throws VideoPanelException {
        // wait until a running activation in play() has finished
        while (activating) {
            try {
                Thread.currentThread().sleep(1);
            } catch (InterruptedException e) {}
        }
        try {
            // The control is told to stop before it is deactivated.
            dominationVideo.invokeFunc(new ActiveXControl.InvokeFunction() {

                public void function(Dispatch dispatch) {
                    Dispatch.call(dispatch, "stop");
                }
            });

            dominationVideo.deactivateComponent();

        } catch (ActiveXControl.ActiveXControlException xE) {
            throw new VideoPanelException(xE.getMessage());
        }
    }
}

/*
 * Plays a channel's stream, the string from getParam1(), in an embedded ActiveX player driven
 * through JACOB Dispatch calls, and switches a CardLayout between that player and a text canvas
 * for loading and error messages. playLive, playArchive, togglePause and stop only read and change
 * the shared VideoPanelState under mutex. A background PlaybackThread does all player work and
 * polls that state to follow those commands. The thread retries the connection until playback
 * starts. On exit it releases the control, sets the state back to IDLE and notifies mutex, which
 * is what stop() waits for.
 */
package com.zennenia.tc.tools.video;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.platform.win32.ActiveXControl;
import com.zennenia.tc.tools.DebugTrace;
import com.zennenia.tc.tools.MultiLineCanvas;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.awt.CardLayout;
import java.awt.Color;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;

public class RtspVideoPanel extends VideoPanel {
    /**
     * Class identifier passed to activateComponent at the start of each playback thread.
     */
    private static final String guid = "{9BE31822-FDAD-461B-AD51-BE1D1C159921}";

    private CardLayout layout;
    private MultiLineCanvas canvas;
    private ActiveXControl control;
    /**
     * Guards each read-then-set of the panel state in the commands and in the thread's final
     * reset. It is also the monitor that stop() waits on until the playback thread notifies it.
     */
    private Object mutex = new Object();

    private static final String CANVAS  = "canvas";
    private static final String CONTROL = "control";

    public RtspVideoPanel() {
        control = new ActiveXControl();
        canvas = new MultiLineCanvas();
        canvas.setBackground(Color.BLACK);
        layout = new CardLayout();
        setLayout(layout);
        setBackground(Color.BLACK);
        setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY, 2));
        // The canvas is added first, so CardLayout shows it initially; the control becomes visible
        // only after showVideo switches cards.
        add(canvas, CANVAS);
        add(control, CONTROL);
    }

    @Override
    public void playLive(VideoChannel channel) {
        // A null time marks live playback, so the thread never seeks the player.
        play(channel, null);
    }

    @Override
    public void playArchive(VideoChannel channel, Calendar time) {
        play(channel, time);
    }

    @Override
    public void togglePause() {
        DebugTrace.trace("called");

        DebugTrace.trace("going to lock mutex");
        // Only the panel state is flipped here; the playback thread notices within about 100 ms
        // and sends the player's togglePause once per change. IDLE and STOPPED are ignored.
        synchronized (mutex) {
            DebugTrace.trace("mutex locked");

            DebugTrace.trace("going to analyze state");
            VideoPanelState state = getVideoPanelState();

            if (state == VideoPanelState.PLAYING) {
                DebugTrace.trace("going to pause playback due to state=PLAYING");
                setVideoPanelState(VideoPanelState.PAUSED);
            } else if (state == VideoPanelState.PAUSED) {
                DebugTrace.trace("going to resume playback due to state=PAUSED");
                setVideoPanelState(VideoPanelState.PLAYING);
            } else {
                DebugTrace.trace("going to ignore command due to unsuitable state=" + state.name());
            }

            DebugTrace.trace("going to unlock mutex");
        }
        DebugTrace.trace("mutex unlocked");
    }

    @Override
    public void stop() {
        DebugTrace.trace("called");

        DebugTrace.trace("going to lock mutex");
        synchronized (mutex) {
            DebugTrace.trace("mutex locked");

            DebugTrace.trace("going to analyze state");
            VideoPanelState state = getVideoPanelState();

            if ((state == VideoPanelState.PLAYING) || (state == VideoPanelState.PAUSED)) {
                DebugTrace.trace("going to stop playback due to state=" + state.name());
                // The playback thread sees STOPPED on its next poll and returns, which runs its
                // finally block.
                setVideoPanelState(VideoPanelState.STOPPED);

                try {
                    // wait() releases mutex so the thread's finally block can take it, set IDLE
                    // and notify. stop() therefore returns only after the control has been
                    // released. There is no timeout, so it blocks until that notify arrives.
                    mutex.wait();
                } catch (InterruptedException ex) {
                    DebugTrace.trace(ex);
                    Common.logException(ex);
                }
            } else {
                DebugTrace.trace("going to ignore command due to unsuitable state=" + state.name());
            }

            DebugTrace.trace("going to unlock mutex");
        }
        DebugTrace.trace("mutex unlocked");
    }

    private void play(VideoChannel channel, Calendar datetime) {
        // channel must be non-null, since toString() and getParam1() are called on it.
        DebugTrace.trace("called. channel=[" + channel.toString() + "]. datetime=[" + (datetime == null ? "NULL" : Common.formatDatetime(datetime.getTime())) + "]");

        DebugTrace.trace("going to lock mutex");
        synchronized (mutex) {
            DebugTrace.trace("mutex locked");

            DebugTrace.trace("going to analyze state");
            VideoPanelState state = getVideoPanelState();

            if (state == VideoPanelState.IDLE) {
                DebugTrace.trace("going to start playback due to state=IDLE");
                // The state becomes PLAYING before the thread starts, so any further play call is
                // ignored until that thread resets the state to IDLE.
                setVideoPanelState(VideoPanelState.PLAYING);
                Thread thread =  new Thread(new PlaybackThread(channel.getParam1(), datetime));
                thread.start();
            } else {
                DebugTrace.trace("going to ignore command due to unsuitable state=" + state.name());
            }

            DebugTrace.trace("going to unlock mutex");
        }
        DebugTrace.trace("mutex unlocked");
    }

    /**
     * These helpers are called from the playback thread, so each posts its card switch and drawing
     * to the Swing event thread.
     */
    private void showVideo() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                layout.show(RtspVideoPanel.this, CONTROL);
            }
        });
    }

    private void showInfo(final String... info) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                layout.show(RtspVideoPanel.this, CANVAS);
                canvas.setForeground(Color.GRAY);
                canvas.draw(info);
            }
        });
    }

    private void showError(final String... error) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                layout.show(RtspVideoPanel.this, CANVAS);
                canvas.setForeground(Color.RED);
                canvas.draw(error);
            }
        });
    }

    /**
     * Holds the URL and optional archive time for one playback run. It reads the panel state
     * without the mutex and takes the mutex only at exit.
     */
    private class PlaybackThread implements Runnable {
        String url;
        Calendar datetime;

        public PlaybackThread(String url, Calendar datetime) {
            this.url = url;
            this.datetime = datetime;
        }

        @Override
        public void run() {

            try {
                try {
                    DebugTrace.trace("going to activate control");
                    // If activation throws, an error is drawn and run returns; the finally block
                    // still runs and returns the state to IDLE.
                    control.activateComponent(guid);
                    DebugTrace.trace("control activated");

                    // Posts the hide to the EDT ahead of any showVideo card switch, so the control
                    // stays hidden until showVideo switches cards after playback starts.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            DebugTrace.trace("going to hide control");
                            control.setVisible(false);
                            DebugTrace.trace("control hidden");
                        }
                    });
                } catch (Exception ex) {
                    DebugTrace.trace(ex);
                    Common.logException(ex);
                    showError(Common.getStr("Tools.Video.RtspVideoPanel.ActivationError"), Common.getStr("Tools.Video.RtspVideoPanel.ContactTechSupport"));
                    return;
                }

                // Retry loop: each pass reloads the playlist and waits up to 5000 ms for the
                // player to report playing. It leaves only by return on STOPPED.
                while (true) {
                    if (getVideoPanelState() == VideoPanelState.STOPPED) {
                        DebugTrace.trace("going to exit due to stop requested");
                        return;
                    } else {
                        // The loading message is redrawn on every attempt, which also hides the
                        // control card again after a failed run.
                        showInfo(Common.getStr("Tools.Video.RtspVideoPanel.Loading"));
                    }

                    DebugTrace.trace("going to prepare playback");
                    Variant v = null;

                    // Sub-objects are fetched again on each attempt from the same activated
                    // control.
                    Dispatch main = control.getDispatch();

                    v = Dispatch.get(main, "playlist");
                    Dispatch playlist = v.getDispatch();

                    v = Dispatch.get(main, "input");
                    Dispatch input = v.getDispatch();

                    v = Dispatch.get(main, "video");
                    Dispatch video = v.getDispatch();

                    v = Dispatch.get(video, "logo");
                    Dispatch logo = v.getDispatch();
                    Dispatch.call(logo, "disable");

                    // Turns off the player's toolbar and fullscreen so the panel stays a plain
                    // view.
                    Dispatch.put(main, "Toolbar", new Variant(false));
                    Dispatch.put(main, "FullscreenEnabled", new Variant(false));

                    // Clearing first leaves the URL as the only playlist entry, so repeated
                    // attempts do not stack entries.
                    Dispatch.call(playlist, "clear");
                    Dispatch.call(playlist, "add", new Object[] {new Variant(url)});

                    DebugTrace.trace("going to start playback");
                    Dispatch.call(playlist, "play");

                    DebugTrace.trace("going to control playback startup phase");

                    // input state 3 means playing, 6 means error
                    long timeout = 5000;
                    long time = System.currentTimeMillis();
                    // The startup poll has no sleep and ends on state 3, state 6, the 5000 ms
                    // timeout, or STOPPED.
                    while (true) {
                        if (System.currentTimeMillis() - time > timeout) {
                            DebugTrace.trace("going to perform another connection try due to timeout");
                            break;
                        } else {
                            if (getVideoPanelState() == VideoPanelState.STOPPED) {
                                DebugTrace.trace("going to exit due to stop requested");
                                return;
                            } else {
                                int state = Dispatch.get(input, "state").getInt();
                                if (state == 3) {
                                    DebugTrace.trace("going to break due to playback started");
                                    break;
                                } else if (state == 6) {
                                    DebugTrace.trace("going to perform another connection try due to internal error");
                                    break;
                                }
                            }
                        }
                    }

                    // The state is read again because the loop also ends on timeout. Any value
                    // other than 3 falls through to the next attempt.
                    int state = Dispatch.get(input, "state").getInt();
                    if (state == 3) {
                        if (datetime != null) {
                            DebugTrace.trace("going to set datetime");
                            // The seek happens only after playback has started. It sends the
                            // archive time as epoch milliseconds from getTimeInMillis.
                            Dispatch.put(input, "time", new Variant(datetime.getTimeInMillis()));
                        }

                        DebugTrace.trace("going to show video");
                        showVideo();

                        DebugTrace.trace("going to control playback");
                        // timeout is reused here as the 1000 ms interval between error checks.
                        timeout = 1000;

                        // -1 forces the error check and the gc on the first pass; after that they
                        // run by elapsed time.
                        long lastCheckTime = -1;
                        long lastGcTime = -1;
                        boolean pause = false;
                        while (true) {

                            // pause mirrors whether the player has been paused, so togglePause is
                            // sent only on changes. For example, PLAYING, then PAUSED, then
                            // PLAYING sends exactly two calls.
                            if (getVideoPanelState() == VideoPanelState.PAUSED) {
                                if (!pause) {
                                    DebugTrace.trace("going to toggle pause due to pause requested");
                                    Dispatch.call(playlist, "togglePause");
                                    pause = true;
                                }
                            }

                            // A stop while PAUSED returns without unpausing; the finally block
                            // deactivates the control anyway.
                            if (getVideoPanelState() == VideoPanelState.STOPPED) {
                                DebugTrace.trace("going to exit due to stop requested");
                                return;
                            }

                            if ((lastCheckTime == -1) || (System.currentTimeMillis() - lastCheckTime > timeout)) {
                                state = Dispatch.get(input, "state").getInt();

                                // Error state 6 breaks to the outer loop, which redraws the
                                // loading message and reconnects.
                                if (state == 6) {
                                    DebugTrace.trace("going to perform another connection try due to internal error");
                                    break;
                                }

                                lastCheckTime = System.currentTimeMillis();
                            }

                            // Garbage collection and finalization run at most once every 60000 ms,
                            // and immediately on the first pass.
                            if ((lastGcTime == -1) || (System.currentTimeMillis() - lastGcTime > 60000)) {
                                System.gc();
                                System.runFinalization();
                                lastGcTime = System.currentTimeMillis();
                            }

                            if (getVideoPanelState() == VideoPanelState.PLAYING) {
                                if (pause) {
                                    DebugTrace.trace("going to toggle pause due to unpause requested");
                                    Dispatch.call(playlist, "togglePause");
                                    pause = false;
                                }
                            }

                            try {
                                // Interrupts during the 100 ms sleep are ignored, so only the
                                // panel state can end this loop.
                                Thread.sleep(100);
                            } catch (InterruptedException ex) {
                            }
                        }
                    }

                }

            } finally {
                DebugTrace.trace("going to release resources");

                // Runs on every exit path, including a failed activation.
                if (control.isActivated()) {
                    DebugTrace.trace("going to deactivate component");
                    try {
                        control.deactivateComponent();
                    } catch (ActiveXControl.ActiveXControlException ex) {
                        DebugTrace.trace(ex);
                        Common.logException(ex);
                    }
                }

                DebugTrace.trace("going to lock mutex");
                synchronized (mutex) {
                    DebugTrace.trace("mutex locked");

                    // IDLE lets the next play call start a new thread, and notify wakes a stop()
                    // blocked in wait().
                    setVideoPanelState(VideoPanelState.IDLE);
                    mutex.notify();

                    DebugTrace.trace("going to unlock mutex");
                }
                DebugTrace.trace("mutex unlocked");
            }
        }

    }
}

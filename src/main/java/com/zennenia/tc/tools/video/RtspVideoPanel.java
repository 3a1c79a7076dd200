/*
 * Plays an RTSP stream from a video channel inside an embedded ActiveX control, either live or
 * from an archive time, and switches a card layout between a text canvas for status and error
 * messages and the control itself. playLive and playArchive call play, which starts a
 * PlaybackThread only from IDLE after setting PLAYING. togglePause, stop and takeSnapshot only
 * change the shared panel state under mutex, and the thread polls that state every 50 ms to act on
 * it. The thread activates the control, configures it through Dispatch calls, starts the playlist
 * and retries after a timeout or a failing input state. On every exit it deactivates the control,
 * sets IDLE and notifies mutex, which is what a waiting stop() resumes on.
 */
package com.zennenia.tc.tools.video;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.platform.win32.ActiveXControl;
import com.zennenia.tc.tools.DebugTrace;
import com.zennenia.tc.tools.ImageViewer;
import com.zennenia.tc.tools.MultiLineCanvas;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.awt.CardLayout;
import java.awt.Color;
import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;

public class RtspVideoPanel extends VideoChannelArchiveVideoPanel {

    // GUID of the ActiveX component to activate
    private final static String guid = "{9BE31822-FDAD-461B-AD51-BE1D1C159921}";

    /**
     * Card names for layout; each show helper compares against card to skip switching to the card
     * already shown.
     */
    private final static String CANVAS = "canvas";
    private final static String CONTROL = "control";

    private CardLayout layout;
    /**
     * Read and written only inside invokeLater runnables, so only the event thread touches it; it
     * is null until the first show helper runs, so the first switch always happens.
     */
    private String card;

    private MultiLineCanvas canvas;
    private ActiveXControl control;

    /**
     * Assigned by play under mutex when playback starts; stop interrupts it to wake it from a
     * sleep or latch wait. Null until the first successful play.
     */
    private Thread thread;

    /**
     * Guards the state changes made by the public commands and the final IDLE switch made by the
     * playback thread; it is also the monitor that stop waits on and that the thread notifies when
     * it ends.
     */
    private final Object mutex = new Object();

    /**
     * Both children are added once; CardLayout initially displays the first added component, so
     * the canvas is visible before any video.
     */
    public RtspVideoPanel(VideoChannel vc, Calendar t) {
        super(vc, t);

        control = new ActiveXControl();

        canvas = new MultiLineCanvas();
        canvas.setBackground(Color.BLACK);

        layout = new CardLayout();
        setLayout(layout);
        setBackground(Color.BLACK);
        setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY, 2));
        add(canvas, CANVAS);
        add(control, CONTROL);

    }

    @Override
    protected void playLive() {
        // A null time selects live playback, because PlaybackThread writes the input time only
        // when its datetime is non-null.
        play(vc, null);
    }

    @Override
    protected void playArchive() {
        play(vc, archivePlayTime);
    }

    @Override
    public void togglePause() {
        DebugTrace.trace("called");

        DebugTrace.trace("going to lock mutex");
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
            if (state == VideoPanelState.PLAYING || state == VideoPanelState.PAUSED || state == VideoPanelState.TAKE_SNAPSHOT) {
                DebugTrace.trace("going to stop playback due to state=" + state.name());
                setVideoPanelState(VideoPanelState.STOPPED);

                DebugTrace.trace("going to wait for playback thread");
                // Wakes the thread from Thread.sleep or latch.await so it reaches an exit path
                // without waiting for the next poll. If the hide runnable sees STOPPED it returns
                // without counting down, and this interrupt is then what releases the latch wait.
                thread.interrupt();

                try {
                    // Returns once the thread notifies from its finally block; if the caller
                    // itself is interrupted, the exception is only logged and the method goes on
                    // without waiting further.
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

    /**
     * Starts playback only from IDLE, so a call while a thread is running is ignored and this path
     * creates one PlaybackThread at a time. The channel's getParam1 value is used as the stream
     * URL.
     */
    private void play(VideoChannel channel, Calendar datetime) {

        DebugTrace.trace("called. channel=[" + channel.toString() + "]. datetime=[" + (datetime == null ? "NULL" : Common.formatDatetime(datetime.getTime())) + "]");

        DebugTrace.trace("going to lock mutex");
        synchronized (mutex) {
            DebugTrace.trace("mutex locked");

            DebugTrace.trace("going to analyze state");
            VideoPanelState state = getVideoPanelState();
            if (state == VideoPanelState.IDLE) {
                DebugTrace.trace("going to start playback due to state=IDLE");
                setVideoPanelState(VideoPanelState.PLAYING);

                // State is PLAYING before the thread starts, so the thread's first STOPPED check
                // passes unless stop runs in between.
                thread = new Thread(new PlaybackThread(channel.getParam1(), datetime));
                thread.start();
            } else {
                DebugTrace.trace("going to ignore command due to unsuitable state=" + state.name());
            }

            DebugTrace.trace("going to unlock mutex");
        }
        DebugTrace.trace("mutex unlocked");
    }

    /**
     * Each pass of the outer loop is one connection attempt: activate, configure, play, wait up to
     * 5 seconds for startup, then poll until stop, failure or interrupt. A failed startup
     * deactivates the control and loops into a new attempt. Any Throwable deactivates the control
     * and is rethrown, and the finally block always returns the panel to IDLE.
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
                // Repeats until a stop, an interrupt, an activation failure or a thrown error;
                // there is no limit on connection attempts.
                for (;;) {

                    // check stop request
                    if (getVideoPanelState() == VideoPanelState.STOPPED) {
                        DebugTrace.trace("going to exit due to stop requested");
                        return;
                    }

                    try {
                        // activate control
                        try {
                            DebugTrace.trace("going to activate control");
                            control.activateComponent(guid);

                            // hide control on the event thread and wait for it
                            CountDownLatch latch = new CountDownLatch(1);
                            // The latch keeps the worker from configuring the control before it
                            // has been hidden on the event thread.
                            SwingUtilities.invokeLater(() -> {
                                if (getVideoPanelState() == VideoPanelState.STOPPED) {
                                    return;
                                }

                                control.setVisible(false);
                                latch.countDown();
                            });

                            try {
                                latch.await();
                            } catch (InterruptedException ex) {
                                DebugTrace.trace("going to exit due to interrupted");
                                // Restores the interrupt flag, then break leaves the outer loop
                                // for the common deactivation that follows it.
                                Thread.currentThread().interrupt();
                                break;
                            }

                            DebugTrace.trace("control activated");

                            if (getVideoPanelState() == VideoPanelState.STOPPED) {
                                DebugTrace.trace("going to exit due to stop requested");
                                break;
                            }

                        } catch (Exception ex) {
                            // Activation failures are not retried: the error text stays on the
                            // canvas and the outer loop is left.
                            DebugTrace.trace(ex);
                            Common.logException(ex);

                            // show error
                            showError(Common.getStr("Tools.Video.RtspVideoPanel.ActivationError"), Common.getStr("Tools.Video.RtspVideoPanel.ContactTechSupport"));
                            break;
                        }

                        // show info
                        showInfo(Common.getStr("Tools.Video.RtspVideoPanel.Loading"));

                        {
                            // Each Dispatch.get reads a named property of the activated component
                            // and returns a Variant holding a sub-object, which later calls use.
                            DebugTrace.trace("going to prepare playback");

                            // request control elements
                            Dispatch main = control.getDispatch();
                            Variant v = Dispatch.get(main, "playlist");
                            Dispatch playlist = v.getDispatch();
                            v = Dispatch.get(main, "input");
                            Dispatch input = v.getDispatch();
                            v = Dispatch.get(main, "video");
                            Dispatch video = v.getDispatch();
                            v = Dispatch.get(video, "logo");
                            Dispatch logo = v.getDispatch();
                            v = Dispatch.get(main, "audio");
                            Dispatch audio = v.getDispatch();

                            // prepare control for playback
                            Dispatch.call(logo, "disable");  // disable logo
                            Dispatch.put(audio, "Mute", new Variant(true));   // mute

                            Dispatch.put(main, "Toolbar", new Variant(false));
                            Dispatch.put(main, "FullscreenEnabled", new Variant(false));

                            // playlist - remove all items
                            Dispatch.call(playlist, "clear");

                            // playlist - add item
                            if (vc.getServer().getServerType() == CCTVServer.CCTVServerType.DOMINATION) {

                                // Fixed options for this server type, passed as a Variant array
                                // after the URL and item name. The next two branches pass a single
                                // option Variant instead.
                                Variant options[] = {new Variant(":rtsp-tcp"), new Variant(":no-drop-late-frames"), new Variant(":no-skip-frames")};

                                // playlist - add item - domination
                                Dispatch.call(playlist, "add", new Object[]{new Variant(this.url), new Variant("Domination RTSP"), options});

                            } else if (vc.getServer().getServerType() == CCTVServer.CCTVServerType.HIK_CENTRAL) {

                                // playlist - add item
                                Dispatch.call(playlist, "add", new Object[]{new Variant(this.url), "Sigur RTSP", new Variant(":rtsp-tcp")});

                            } else if (vc.getServer().getServerType() == CCTVServer.CCTVServerType.AXXON_NEXT) {

                                // playlist - add item
                                Dispatch.call(playlist, "add", new Object[]{new Variant(this.url), "Sigur RTSP", new Variant(":rtsp-tcp")});

                            } else {

                                // convert string options to variant array
                                Object[] options = Optional.ofNullable(Configuration.get().getValue("RtspVideoPanel.Options")).map(s -> Stream.of(s.split("\\s+"))).orElse(Stream.empty()).filter(
                                        (String s) -> {
                                            // Splitting on whitespace yields an empty first token
                                            // when the setting starts with spaces, and this filter
                                            // drops it. For example, "  :a  :b" splits to ["",
                                            // ":a", ":b"] and becomes two options. A missing
                                            // setting gives an empty array.
                                            return !s.trim().isEmpty();
                                        }).map(Variant::new).toArray();

                                // playlist - add item
                                if (options.length > 0) {
                                    Dispatch.call(playlist, "add", new Object[]{new Variant(this.url), "Sigur RTSP", options});
                                } else {
                                    // With no configured options only the URL is passed.
                                    Dispatch.call(playlist, "add", new Object[]{new Variant(this.url)});
                                }

                            }

                            DebugTrace.trace("going to start playback");

                            // playlist - start playback
                            Dispatch.call(playlist, "play");

                            DebugTrace.trace("going to control playback startup phase");

                            // Start of the 5-second startup window; each attempt gets a new one.
                            long time = System.currentTimeMillis();
                            for (;;) {

                                // try another connection if playback has not started within 5 seconds
                                if (System.currentTimeMillis() - time > 5000) {
                                    DebugTrace.trace("going to perform another connection try due to timeout");
                                    break;
                                }

                                if (getVideoPanelState() == VideoPanelState.STOPPED) {
                                    DebugTrace.trace("going to exit due to stop requested");

                                    DebugTrace.trace("going to release resources");

                                    DebugTrace.trace("going to deactivate component");
                                    try {
                                        control.deactivateComponent();
                                    } catch (ActiveXControl.ActiveXControlException ex) {
                                        DebugTrace.trace(ex);
                                        Common.logException(ex);
                                    }

                                    return;
                                }

                                // The wait ends early only when state is 3 and hasVout reports
                                // true; state 3 without it keeps polling until the timeout. State
                                // 6 ends the wait at once.
                                int state = Dispatch.get(input, "state").getInt();
                                if (state == 3) {
                                    DebugTrace.trace("going to break due to playback started");
                                    if (Dispatch.get(input, "hasVout").getBoolean()) {
                                        break;
                                    }
                                }

                                if (state == 6) {
                                    DebugTrace.trace("going to perform another connection try due to internal error");
                                    break;
                                }

                                // sleep
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException ex) {
                                    // An interrupt here comes from stop; the control is
                                    // deactivated and run returns, and the finally block still
                                    // sets IDLE and notifies.
                                    Thread.currentThread().interrupt();

                                    DebugTrace.trace("going to release resources");

                                    DebugTrace.trace("going to deactivate component");
                                    try {
                                        control.deactivateComponent();
                                    } catch (ActiveXControl.ActiveXControlException e) {
                                        DebugTrace.trace(e);
                                        Common.logException(e);
                                    }

                                    return;
                                }

                            }

                            // check state
                            int state = Dispatch.get(input, "state").getInt();
                            // Any state other than 3 after the wait, whether from timeout or state
                            // 6, counts as a failed attempt: the control is deactivated and
                            // another attempt starts. A timeout reached while state is 3 but
                            // hasVout is false passes this check, and playback goes on.
                            if (state != 3) {
                                System.gc();
                                System.runFinalization();

                                DebugTrace.trace("going to release resources");

                                DebugTrace.trace("going to deactivate component");
                                try {
                                    control.deactivateComponent();
                                } catch (ActiveXControl.ActiveXControlException ex) {
                                    DebugTrace.trace(ex);
                                    Common.logException(ex);
                                }

                                // Re-enters the outer loop, whose first step checks for STOPPED
                                // before activating again.
                                continue;
                            }

                            // set time (if needed)
                            if (datetime != null) {
                                DebugTrace.trace("going to set datetime");
                                // For archive playback the requested time is written as epoch
                                // milliseconds, and only after the input has reached state 3.
                                Dispatch.put(input, "time", new Variant(datetime.getTimeInMillis()));
                            }

                            // show video frame
                            DebugTrace.trace("going to show video");
                            // Switches to the control card only after startup succeeds; until then
                            // the canvas keeps the loading text.
                            showVideo();

                            // control playback (and pause if needed)
                            DebugTrace.trace("going to control playback");

                            // The -1 sentinels make the first pass run both the stream check and
                            // the collection at once.
                            long lastCheckTime = -1;
                            long lastGcTime = -1;

                            // Tracks whether a pausing togglePause has been sent, so a state that
                            // stays PAUSED sends the call once rather than every 50 ms, and
                            // resuming sends it once.
                            boolean pause = false;
                            for (;;) {

                                // check pause state
                                if (getVideoPanelState() == VideoPanelState.PAUSED && !pause) {
                                    DebugTrace.trace("going to toggle pause due to pause requested");
                                    Dispatch.call(playlist, "togglePause");

                                    pause = true;
                                }

                                // check exit
                                if (getVideoPanelState() == VideoPanelState.STOPPED) {
                                    DebugTrace.trace("going to exit due to stop requested");

                                    DebugTrace.trace("going to release resources");

                                    DebugTrace.trace("going to deactivate component");
                                    try {
                                        control.deactivateComponent();
                                    } catch (ActiveXControl.ActiveXControlException ex) {
                                        DebugTrace.trace(ex);
                                        Common.logException(ex);
                                    }

                                    return;
                                }

                                // check snapshot command
                                if (getVideoPanelState() == VideoPanelState.TAKE_SNAPSHOT) {

                                    // Resets to PLAYING first, so the request is handled once even
                                    // if the snapshot fails. If the panel was PAUSED when the
                                    // snapshot was requested, it is now PLAYING, and the unpause
                                    // check below resumes playback.
                                    DebugTrace.trace("taking snapshot");

                                    setVideoPanelState(VideoPanelState.PLAYING);
                                    String originalDir = System.getProperty("user.dir");

                                    try {
                                        Dispatch.call(video, "takeSnapshot");

                                        // The snapshot is taken to be the most recently modified
                                        // regular file in the working directory whose name
                                        // contains .bmp; if none exists nothing is opened. A null
                                        // from listFiles throws, and the catch below logs it.
                                        File snapshotDir = new File(originalDir);
                                        List<File> snapshots = Arrays.asList(Objects.requireNonNull(snapshotDir.listFiles()));

                                        Optional<File> lastSnapshot =
                                                snapshots.stream().filter(elem -> elem.isFile() && elem.getName().contains(".bmp"))
                                                        .max(Comparator.comparingLong(File::lastModified));

                                        if(lastSnapshot.isPresent()) {
                                            ImageViewer.openImage(lastSnapshot.get());
                                            // The file is removed when the JVM exits, not right
                                            // after it is opened.
                                            lastSnapshot.get().deleteOnExit();
                                        }


                                    } catch (Exception e) {
                                        // Snapshot errors are logged and playback continues.
                                        Common.logException(e);
                                    }
                                }

                                // check stream state every 1 sec
                                if (lastCheckTime == -1 || System.currentTimeMillis() - lastCheckTime > 1_000) {
                                    // check stream failure
                                    if (Dispatch.get(input, "state").getInt() == 6) {
                                        // State 6 during playback ends this attempt: the control
                                        // is deactivated, and break leaves the inner loop so the
                                        // outer loop reconnects.
                                        DebugTrace.trace("going to perform another connection try due to internal error");

                                        DebugTrace.trace("going to release resources");

                                        DebugTrace.trace("going to deactivate component");
                                        try {
                                            control.deactivateComponent();
                                        } catch (ActiveXControl.ActiveXControlException ex) {
                                            DebugTrace.trace(ex);
                                            Common.logException(ex);
                                        }

                                        break;
                                    } else {

                                        // Updated only after a check that does not see state 6, so
                                        // the state is read on the first pass and then roughly
                                        // once per second.
                                        lastCheckTime = System.currentTimeMillis();
                                    }
                                }

                                // gc every 60 sec
                                if (lastGcTime == -1 || System.currentTimeMillis() - lastGcTime > 60_000) {
                                    System.gc();
                                    System.runFinalization();

                                    lastGcTime = System.currentTimeMillis();
                                }

                                // check unpause state
                                if (getVideoPanelState() == VideoPanelState.PLAYING && pause) {
                                    DebugTrace.trace("going to toggle pause due to unpause requested");
                                    Dispatch.call(playlist, "togglePause");

                                    pause = false;
                                }

                                // sleep
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException ex) {
                                    // An interrupt from stop ends the thread here after
                                    // deactivating the control, as in the startup wait.
                                    Thread.currentThread().interrupt();

                                    DebugTrace.trace("going to release resources");

                                    DebugTrace.trace("going to deactivate component");
                                    try {
                                        control.deactivateComponent();
                                    } catch (ActiveXControl.ActiveXControlException e) {
                                        DebugTrace.trace(e);
                                        Common.logException(e);
                                    }

                                    return;
                                }

                            }

                        }
                    } catch (Throwable e) {
                        // release resources on failure and pass the error on
                        DebugTrace.trace("going to release resources");

                        // Deactivates the control before rethrowing so that a failing Dispatch
                        // call does not leave it active; the finally block still runs afterwards.
                        DebugTrace.trace("going to deactivate component");
                        try {
                            control.deactivateComponent();
                        } catch (ActiveXControl.ActiveXControlException ex) {
                            DebugTrace.trace(ex);
                            Common.logException(ex);
                        }

                        throw e;
                    }

                }

                // release resources
                DebugTrace.trace("going to release resources");

                // Reached only by a break from the outer loop: after an activation failure, an
                // interrupt during the latch wait, or a STOPPED state seen right after activation.
                DebugTrace.trace("going to deactivate component");
                try {
                    control.deactivateComponent();
                } catch (ActiveXControl.ActiveXControlException ex) {
                    DebugTrace.trace(ex);
                    Common.logException(ex);
                }

            } finally {
                // Runs on every exit, including thrown errors, so the panel always returns to IDLE
                // and a later play can start. notify wakes one thread waiting on mutex, which is
                // how a blocked stop call resumes.
                DebugTrace.trace("going to lock mutex");
                synchronized (mutex) {
                    DebugTrace.trace("mutex locked");

                    // switch idle state
                    setVideoPanelState(VideoPanelState.IDLE);

                    // notify possible waiters on this mutex
                    mutex.notify();

                    DebugTrace.trace("going to unlock mutex");
                }
                DebugTrace.trace("mutex unlocked");
            }
        }
    }

    /**
     * Posts to the event thread, so it can be called from the playback thread.
     */
    private void showVideo() {
        SwingUtilities.invokeLater(() -> {
            if (!CONTROL.equals(card)) {
                layout.show(this, CONTROL);
                card = CONTROL;
            }
        });
    }

    /**
     * Switches to the canvas card if needed and draws the given strings in the theme gray
     * foreground, on the event thread.
     */
    private void showInfo(String... info) {

        SwingUtilities.invokeLater(() -> {
            // show info
            if (!CANVAS.equals(card)) {
                layout.show(this, CANVAS);
                card = CANVAS;
            }

            canvas.setForeground(ColorHandler.ForegroundColor.THEME_GRAY.getColor());
            canvas.draw(info);
        });

    }

    /**
     * Same as showInfo but with the error foreground; the text remains until another show call
     * replaces it.
     */
    private void showError(String... error) {

        SwingUtilities.invokeLater(() -> {
            // show error
            if (!CANVAS.equals(card)) {
                layout.show(this, CANVAS);
                card = CANVAS;
            }

            canvas.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
            canvas.draw(error);
        });

    }
    @Override
    public void takeSnapshot() {

        // Set under mutex and only while a playback thread runs. The playback loop acts on it only
        // while it is in its playback phase and then sets PLAYING again.
        synchronized (mutex) {
            // Unlike stop, this does not wait for the snapshot; the playback thread takes it on a
            // later poll.
            VideoPanelState state = getVideoPanelState();
            if (state == VideoPanelState.PLAYING || state == VideoPanelState.PAUSED) {
                setVideoPanelState(VideoPanelState.TAKE_SNAPSHOT);
            }
        }
    }
}

/*
 * Plays a frames-grabber stream in an archive video panel. playLive or playArchive sets the
 * camera, channel, start time and a rate of 25, then registers the panel as listener on a new
 * FramesGrabberClient. It then starts one thread running the client and another running this
 * panel's run loop. Client callbacks drive the session: connection triggers login, and login
 * triggers the stream request. Each received frame is appended to a buffer shared under
 * framesMutex and handed to the registered consumers. The run loop takes frames from the head of
 * that buffer and paces them against a clock anchored on the first shown frame; stop closes the
 * client, joins both threads and clears the buffer.
 */
package com.zennenia.tc.framesgrabber;

import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.tools.video.VideoChannelArchiveVideoPanel;
import com.zennenia.tc.tools.video.VideoPanel.VideoPanelState;

import java.awt.BorderLayout;
import java.awt.Color;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class FramesGrabberVideoPanel extends VideoChannelArchiveVideoPanel implements Runnable
        , FramesGrabberClientListener {

    private int cameraId;
    private String channel;
    /**
     * Epoch milliseconds. Before playback it holds the requested start time, which onLoggedIn
     * sends to the client; while PLAYING the run loop overwrites it with the current playback
     * position.
     */
    private long timestamp;
    /**
     * Frames per second, set to 25 by both play methods; run divides 1000 by it, so it must be set
     * before the player thread starts.
     */
    private int fps;
    private FramessGrabberFramePanel panel;
    /**
     * Playback buffer kept in strictly increasing timestamp order by onFrameReceived; guarded by
     * framesMutex because the client thread appends and the player thread removes.
     */
    private List<FgFrame> frames = new ArrayList<>();
    private Object framesMutex = new Object();
    /**
     * Set by onEofReceived and reset at the start of run; the player stops only once this is set
     * and the buffer is empty.
     */
    private boolean eof;

    private FramesGrabberClient client;

    private Thread clientThread;

    private Thread playerThread;

    /**
     * Guarded by consumersLock so add and remove cannot change the list while onFrameReceived
     * iterates it on the client thread.
     */
    private List<FrameConsumer> consumers = new LinkedList<>();

    private ReentrantLock consumersLock = new ReentrantLock();

    public FramesGrabberVideoPanel(VideoChannel vc, Calendar archivePlayTime) {
        super(vc, archivePlayTime);

        setLayout(new BorderLayout());

        panel = new FramessGrabberFramePanel();
        panel.setBackground(Color.BLACK);
        add(panel, BorderLayout.CENTER);
    }

    public void addMetadataPainter(FramessGrabberFramePanel.MetadataPainter painter){
        panel.addMetadataPainter(painter);
    }

    public void setShowTimestamp(boolean showTimestamp) {
        panel.setShowTimestamp(showTimestamp);
    }

    /**
     * Consumers get every frame the client delivers, including frames that onFrameReceived keeps
     * out of the playback buffer for being out of order.
     */
    public void addFrameConsumer(FrameConsumer consumer) {
        consumersLock.lock();
        consumers.add(consumer);
        consumersLock.unlock();
    }

    public void removeFrameConsumer(FrameConsumer consumer) {
        consumersLock.lock();
        consumers.remove(consumer);
        consumersLock.unlock();
    }

    /**
     * Player loop on playerThread. While PLAYING, a head frame at most one tick (40 ms at 25 fps)
     * ahead of the clock is removed, and the loop sleeps the gap and shows it. Otherwise the loop
     * sleeps a full tick and only refreshes the time overlay. Example: a head frame at clock+25 ms
     * is shown after 25 ms, while one at clock+100 ms is left and rechecked after 40 ms. The loop
     * ends on STOPPED, on interruption, or on EOF with an empty buffer.
     */
    @Override
    public void run() {
        eof = false;
        // Integer division: 1000 / 25 = 40 ms per tick.
        long baseMillisecondsToSleep = 1000 / fps;
        long firstFrameTimestamp = -1;
        long firstFrameRealTime = -1;
        boolean timestampSet = false;
        boolean someFramesWereShown = false;
        FgFrame frame = null;
        VideoPanelState state;
        while (true) {
            state = getVideoPanelState();
            if (state == VideoPanelState.STOPPED) {
                FramesGrabberTools.debugTrace("STOPPED");
                break;
            } else if (state == VideoPanelState.PLAYING) {
                long millisecondsToSleep;
                synchronized (framesMutex) {
                    if (frames.isEmpty()) {
                        if (eof) {
                            FramesGrabberTools.debugTrace("EOF");
                            if (!someFramesWereShown) {
                                FramesGrabberTools.debugTrace("NO VIDEO");
                                panel.setNoVideo();
                            }
                            setVideoPanelState(VideoPanelState.STOPPED);
                            break;
                        } else {
                            millisecondsToSleep = baseMillisecondsToSleep;
                            frame = null;
                        }
                    } else {
                        if (!timestampSet) {
                            millisecondsToSleep = 0;
                        } else {
                            // Converts the head frame's time to epoch milliseconds in the system
                            // default zone so it can be compared with timestamp.
                            millisecondsToSleep = frames.get(0).getTimestamp().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() - timestamp;
                            // Frames already behind the clock are shown without delay rather than
                            // skipped.
                            if (millisecondsToSleep < 0) {
                                millisecondsToSleep = 0;
                            }
                        }

                        // Capping the wait at one tick keeps state changes (pause, stop) noticed
                        // within 40 ms even when the next frame is far ahead.
                        if (millisecondsToSleep > baseMillisecondsToSleep) {
                            millisecondsToSleep = baseMillisecondsToSleep;
                            frame = null;
                        } else {
                            frame = frames.remove(0);
                            // The first frame after start or resume anchors the clock: later
                            // positions are its timestamp plus the nanoTime elapsed since it was
                            // taken.
                            if (!timestampSet) {
                                timestampSet = true;
                                firstFrameTimestamp = frame.getTimestamp().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                                firstFrameRealTime = System.nanoTime();
                            }
                        }
                    }
                }
                // The clock advances even on ticks with no frame, so the overlay time keeps moving
                // while the buffer is empty.
                if (timestampSet) {
                    timestamp = firstFrameTimestamp + ((System.nanoTime() - firstFrameRealTime) / 1000000);
                }
                // Sleeping outside framesMutex lets onFrameReceived keep appending while the
                // player waits.
                try {
                    Thread.sleep(millisecondsToSleep);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    break;
                }
                if (frame != null) {
                    panel.setFrame(frame);
                    if (!someFramesWereShown) {
                        someFramesWereShown = true;
                    }
                    frame = null;
                } else {
                    if (timestampSet) {
                        panel.setTimestamp(timestamp);
                    }
                }
            }
            // Clearing timestampSet makes the first frame after resume re-anchor the clock, so the
            // paused interval is not treated as elapsed playback.
            if (state == VideoPanelState.PAUSED) {
                timestampSet = false;
                try {
                    Thread.sleep(baseMillisecondsToSleep);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    @Override
    public void takeSnapshot() {

    }

    @Override
    protected void playLive() {
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(System.currentTimeMillis());

        cameraId = vc.getServerId();
        channel = vc.getParam1();
        timestamp = c.getTimeInMillis();
        fps = 25;

        client = new FramesGrabberClient();
        client.addListener(this);

        // The state must be PLAYING before the player thread starts, otherwise run would see
        // STOPPED and exit at once.
        setVideoPanelState(VideoPanelState.PLAYING);

        // The client thread starts before the player thread.
        clientThread = new Thread(client);
        clientThread.start();

        playerThread = new Thread(this);
        playerThread.start();
    }

    /**
     * Same startup sequence as playLive, but the stream starts at archivePlayTime instead of the
     * current time.
     */
    @Override
    protected void playArchive() {
        cameraId = vc.getServerId();
        channel = vc.getParam1();
        timestamp = archivePlayTime.getTimeInMillis();
        fps = 25;

        client = new FramesGrabberClient();
        client.addListener(this);

        setVideoPanelState(VideoPanelState.PLAYING);

        clientThread = new Thread(client);
        clientThread.start();

        playerThread = new Thread(this);
        playerThread.start();
    }

    /**
     * From STOPPED, playback restarts in archive mode at archivePlayTime; stop is called first to
     * tear down any leftover threads and buffered frames. PLAYING and PAUSED swap, and the client
     * is told to pause or resume to match.
     */
    @Override
    public void togglePause() {
        VideoPanelState state = getVideoPanelState();
        if (state == VideoPanelState.STOPPED) {
            stop();
            playArchive();
        } else if (state == VideoPanelState.PLAYING || state == VideoPanelState.PAUSED) {
            if (state == VideoPanelState.PLAYING) {
                setVideoPanelState(VideoPanelState.PAUSED);
                if (client != null) {
                    client.pause();
                }
            } else {
                setVideoPanelState(VideoPanelState.PLAYING);
                if (client != null) {
                    client.resume();
                }
            }
        }
    }

    /**
     * Order matters: the state goes to STOPPED first so the run loop exits at its next check,
     * within one tick. Then the client is closed, its thread interrupted and joined, the player
     * joined, and the buffer cleared. If the calling thread is interrupted while joining, its
     * interrupt flag is restored and the remaining cleanup is skipped.
     */
    @Override
    public void stop() {
        setVideoPanelState(VideoPanelState.STOPPED);
        try {
            if (client != null) {
                client.close();
                if (clientThread != null) {
                    clientThread.interrupt();
                    clientThread.join();
                }
            }
            client = null;
            if (playerThread != null) {
                playerThread.join();
            }
            playerThread = null;
            synchronized (framesMutex) {
                frames.clear();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return;
        }
    }

    @Override
    public void onConnectionEstablished() {
        if (client != null){
            client.login();
        }
    }

    @Override
    public void onLoggedIn() {
        FramesGrabberTools.debugTrace("logged in");
        if (client != null){
            client.stream(cameraId, channel, timestamp, fps, false);
        }
    }

    /**
     * Runs on the client thread.
     */
    @Override
    public void onFrameReceived(FgFrame frame) {
        synchronized (framesMutex) {
            // Frames whose timestamp is not strictly after the last buffered one (duplicates or
            // late arrivals) are left out of the buffer. When the buffer is empty any frame is
            // accepted, even one older than frames already played.
            if (!frames.isEmpty()) {
                if (frames.get(frames.size() - 1).getTimestamp().isBefore(frame.getTimestamp())) {
                    frames.add(frame);
                }
            } else {
                frames.add(frame);
            }
        }
        // Consumers run on the client thread while consumersLock is held, so a slow consumer
        // delays frame reception and blocks addFrameConsumer and removeFrameConsumer.
        try {
            consumersLock.lock();
            consumers.forEach(consumer -> consumer.consume(frame));
        } finally {
            consumersLock.unlock();
        }
    }

    /**
     * Closing the client stops reception; the player keeps showing buffered frames and stops only
     * when the buffer is drained.
     */
    @Override
    public void onEofReceived() {
        FramesGrabberTools.debugTrace("EOF");
        eof = true;
        if (client != null) {
            client.close();
        }
    }

    @Override
    public void onErrorOccurred(String error) {
        FramesGrabberTools.debugTrace(error);
    }
}

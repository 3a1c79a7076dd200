/*
 * Plays a stream of frames in this panel using two threads: one runs a FramesGrabberClient and one
 * runs this object's playback loop. The client's listener callbacks chain from connection to login
 * to a stream request that uses the camera id, start time and fps set by playLive or playArchive.
 * Each received frame goes into a shared list guarded by framesMutex and is also passed to every
 * registered consumer. The loop in run() takes frames from that list, paced by their timestamps
 * against a wall clock, and hands them to the frame panel until it is stopped or the list empties
 * after end of stream.
 */
package com.zennenia.tc.framesgrabber;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.tools.video.VideoPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Videopanel for frames grabber protocol implementation.
 */
public class FramesGrabberVideoPanel extends VideoPanel implements Runnable,
        FramesGrabberClient.FramesGrabberClientListener {

    /**
     * This interface is able to consume single frame for custom purposes
     * (saving to file, tracking etc.)
     */
    public interface FrameConsumer {

        /**
         * Consumes the frame for custom purpose.
         *
         * @param frame frame received from server.
         */
        void consume(FramesGrabberFrame frame);
    }

    /**
     * Set to -1 by playLive and to the channel's server id by playArchive, then sent in the stream
     * request from onLoggedIn.
     */
    private int cameraId;

    /**
     * Holds the requested start time in milliseconds until streaming begins, then serves as
     * run()'s playback clock.
     */
    private long timestamp;

    /**
     * Both play methods set this to 25 before the player thread starts; run() divides 1000 by it,
     * so a zero value throws ArithmeticException.
     */
    private int fps;

    private FramessGrabberFramePanel panel;

    /**
     * Kept in ascending timestamp order. onFrameReceived appends, run() removes from the head and
     * stop() clears it, always under framesMutex.
     */
    private List<FramesGrabberFrame> frames = new ArrayList<>();

    private Object framesMutex = new Object();

    /**
     * Set when the stream ends; run() finishes only once this is true and the list is also empty.
     */
    private boolean eof = false;

    private FramesGrabberClient client;

    private Thread clientThread;

    private Thread playerThread;

    private List<FrameConsumer> consumers = new LinkedList<>();

    private ReentrantLock consumersLock = new ReentrantLock();

    public FramesGrabberVideoPanel() {
        super();
        setLayout(new BorderLayout());
        panel = new FramessGrabberFramePanel();
        panel.setBackground(Color.BLACK);
        add(panel, BorderLayout.CENTER);
    }

    public void addMetadataPainter(FramessGrabberFramePanel.MetadataPainter painter) {
        panel.addMetadataPainter(painter);
    }

    public void setShowTimestamp(boolean showTimestamp) {
        panel.setShowTimestamp(showTimestamp);
    }

    /**
     * Adds new frame consumer to this video panel.
     *
     * @param consumer consumer instance.
     */
    public void addFrameConsumer(FrameConsumer consumer) {
        consumersLock.lock();
        consumers.add(consumer);
        consumersLock.unlock();
    }

    /**
     * Removes frame consumer from this video panel.
     *
     * @param consumer consumer instance.
     */
    public void removeFrameConsumer(FrameConsumer consumer) {
        consumersLock.lock();
        consumers.remove(consumer);
        consumersLock.unlock();
    }

    @Override
    public void run() {
        eof = false;
        // With fps 25 this is 40 ms per tick. Every wait is capped at this value, so the loop
        // rechecks the state at least this often.
        long baseMillisecondsToSleep = 1000 / this.fps;
        long millisecondsToSleep;
        boolean someFramesWereShown = false;
        FramesGrabberFrame frame = null;
        // Once the first frame is taken, these anchor its stream time to System.nanoTime so the
        // clock can be advanced.
        long firstFrameTimestamp = -1;
        long firstFrameRealTime = -1;
        boolean timestampSet = false;
        while (true) {
            VideoPanelState state = getVideoPanelState();
            if (state == VideoPanelState.STOPPED) {
                FramesGrabberTools.debugTrace("STOPPED");
                break;
            }
            if (state == VideoPanelState.PLAYING) {
                synchronized (framesMutex) {
                    if (frames.isEmpty()) {
                        // End of stream with nothing queued ends playback; if no frame was ever
                        // shown, the panel shows the no-video icon.
                        if (eof) {
                            FramesGrabberTools.debugTrace("EOF");
                            if (!someFramesWereShown) {
                                FramesGrabberTools.debugTrace("NO VIDEO");
                                panel.setNoVideo();
                            }
                            setVideoPanelState(VideoPanelState.STOPPED);
                            break;
                        }
                        frame = null;
                        millisecondsToSleep = baseMillisecondsToSleep;
                    } else {
                        if (!timestampSet) {
                            millisecondsToSleep = 0;
                        } else {
                            // Waits until the head frame's time catches up with the clock. For
                            // example, clock 1000 and head 1030 gives a 30 ms sleep. A negative
                            // gap means the clock has passed the frame, so it is shown at once and
                            // the clock re-anchors to it.
                            millisecondsToSleep = frames.get(0).getTimestamp() - timestamp;
                            if (millisecondsToSleep < 0) {
                                millisecondsToSleep = 0;
                                timestampSet = false;
                            }
                        }
                        // If the head is more than one tick ahead, the loop sleeps one tick
                        // without taking it. For example, 100 ms ahead gives a 40 ms sleep and a
                        // recheck.
                        if (millisecondsToSleep > baseMillisecondsToSleep) {
                            millisecondsToSleep = baseMillisecondsToSleep;
                            frame = null;
                        } else {
                            frame = frames.remove(0);
                            if (!timestampSet) {
                                timestamp = frame.getTimestamp();
                                timestampSet = true;
                                firstFrameTimestamp = timestamp;
                                firstFrameRealTime = System.nanoTime();
                            }
                        }
                    }
                }
                if (timestampSet) {
                    // Clock equals the anchor plus elapsed real time. For example, 2.5 s after the
                    // first frame it reads firstFrameTimestamp + 2500.
                    timestamp = firstFrameTimestamp + (System.nanoTime() - firstFrameRealTime) / 1000000;
                }
                // The sleep happens outside the synchronized block, so onFrameReceived is not
                // blocked while waiting.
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
                    // On a tick with no frame, the panel still gets the advancing clock.
                    if (timestampSet) {
                        panel.setTimestamp(timestamp);
                    }
                }
            }
            // While paused, the loop only polls once per tick and leaves the queue untouched.
            if (state == VideoPanelState.PAUSED) {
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
    public void playLive(VideoChannel channel) {
        cameraId = -1;
        timestamp = System.currentTimeMillis();
        fps = 25;

        client = new FramesGrabberClient();
        client.addListener(this);

        // The state is set before the player thread starts because run() reads it on every pass.
        setVideoPanelState(VideoPanelState.PLAYING);

        clientThread = new Thread(client);
        clientThread.start();

        playerThread = new Thread(this);
        playerThread.start();
    }

    @Override
    public void playArchive(VideoChannel channel, Calendar time) {
        cameraId = channel.getServerId();
        timestamp = time.getTimeInMillis();
        // Adds the zone offset in effect at that instant. For example, UTC+2 adds 7,200,000 ms.
        timestamp += time.getTimeZone().getOffset(timestamp);
        int delta = 0;
        try {
            // Param4 is taken as seconds to rewind, so "30" starts 30,000 ms earlier. A
            // non-numeric value is logged and leaves the delta at 0.
            delta = Integer.parseInt(channel.getParam4());
        } catch (NumberFormatException ex) {
            Common.logException(ex);
        }
        timestamp -= 1000 * delta;
        fps = 25;

        client = new FramesGrabberClient();
        client.addListener(this);

        setVideoPanelState(VideoPanelState.PLAYING);

        clientThread = new Thread(client);
        clientThread.start();

        playerThread = new Thread(this);
        playerThread.start();
    }

    @Override
    public void togglePause() {
        VideoPanelState state = getVideoPanelState();
        if (state != VideoPanelState.PLAYING && state != VideoPanelState.PAUSED) {
            // Nothing to do here
            return;
        }
        // Mirrors the pause or resume to the client so it can act on the change as well.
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

    @Override
    public void stop() {
        VideoPanelState state = getVideoPanelState();
        if (state == VideoPanelState.STOPPED) {
            // Nothing to do here
            return;
        }
        // STOPPED is set first so run() exits on its next pass. The client is closed and its
        // thread interrupted before the joins, and frames are cleared only after both threads have
        // ended, so a later play starts with an empty queue.
        setVideoPanelState(VideoPanelState.STOPPED);
        try {
            if (client != null) {
                client.close();
                if (clientThread != null) {
                    clientThread.interrupt();
                    clientThread.join();
                }
            }
            if (playerThread != null) {
                playerThread.join();
            }
            synchronized (framesMutex) {
                frames.clear();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onConnectionEstablished() {
        // The first link of the chain: connect, then login, then onLoggedIn issues the stream
        // request.
        if (client != null) {
            client.login();
        }
    }

    @Override
    public void onLoggedIn() {
        FramesGrabberTools.debugTrace("logged in");
        if (client != null) {
            client.stream(cameraId, timestamp, fps, false);
        }
    }

    @Override
    public void onFrameReceived(FramesGrabberFrame frame) {
        synchronized (framesMutex) {
            if (!frames.isEmpty()) {
                // Appends only frames newer than the last queued one and drops equal or older
                // timestamps, which keeps the list ascending. Consumers below still receive every
                // frame, including dropped ones.
                if (frames.get(frames.size() - 1).getTimestamp() < frame.getTimestamp()) {
                    frames.add(frame);
                }
            } else {
                frames.add(frame);
            }
        }
        // Send frame to all consumers
        try {
            consumersLock.lock();
            consumers.forEach(c -> c.consume(frame));
        } finally {
            consumersLock.unlock();
        }
    }

    @Override
    public void onEofReceived() {
        FramesGrabberTools.debugTrace("EOF");
        // The flag is read by run(), which stops once the queue drains.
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

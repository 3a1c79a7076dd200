/*
 * Shows one camera still for a chosen moment, sized as a square from the smaller side of its
 * parent. load() starts a loader that opens its own FramesGrabberClient, logs in when connected
 * and requests a single frame at 1 fps for the given time. The first frame, end of stream or error
 * decides the outcome, and the client is then closed. Panel updates run on the client's thread,
 * serialized by mutex.
 */
package com.zennenia.tc.framesgrabber;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.time.ZoneId;
import java.util.Calendar;

/**
 * Display single photo from FramesGrabber api
 */
public class FramesGrabberPhotoPanel extends FramessGrabberFramePanel {

    private class EventPhotoLoader implements Runnable, FramesGrabberClientListener {

        private int cameraId;
        private String channel;
        private long timestamp;

        private FramesGrabberClient client;

        /**
         * Ignores later events once one outcome has been handled, since the client keeps reporting
         * until its loop stops.
         */
        private boolean done;

        public EventPhotoLoader(int cameraId, String channel, long timestamp) {
            done = false;

            this.cameraId = cameraId;
            this.channel = channel;
            this.timestamp = timestamp;
        }

        @Override
        public void run() {
            client = new FramesGrabberClient();
            client.addListener(this);
            // run() returns at once; all further callbacks arrive on the client's thread.
            new Thread(client).start();
        }

        @Override
        public void onConnectionEstablished() {
            client.login();
        }

        @Override
        public void onLoggedIn() {
            client.stream(cameraId, channel, timestamp, 1, true);
        }

        @Override
        public void onFrameReceived(FgFrame frame) {
            if (done)
                return;

            done = true;

            synchronized (mutex) {
                // A frame more than 5000 ms from the requested time counts as no photo: a request
                // at 1,000,000 ms answered by a frame at 1,006,000 ms differs by 6000, so nothing
                // is shown.
                if (Math.abs(timestamp - frame.getTimestamp().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()) > 5000)
                    setNoPhoto();
                else
                    setFrame(frame);
            }

            client.close();
        }

        @Override
        public void onEofReceived() {
            if (done)
                return;

            done = true;

            synchronized (mutex) {
                setNoPhoto();
            }

            client.close();
        }

        @Override
        public void onErrorOccurred(String error) {
            if (done)
                return;

            done = true;

            synchronized (mutex) {
                // Any error ends this load, including a failed connect before login, so the
                // client's reconnect is never used.
                Common.error(MainWindow.get(), error);
            }

            client.close();
        }
    }

    /**
     * Shared by every loader this panel starts, so overlapping load() calls never update the panel
     * at the same time.
     */
    private Object mutex;

    public FramesGrabberPhotoPanel() {
        super();

        mutex = new Object();

        setBackground(Color.BLACK);
        addMetadataPainter(new FrMetadataPainter());
    }

    public void load(int cameraId, String channel, Calendar time) {
        long timestamp = time.getTimeInMillis();
        new Thread(new EventPhotoLoader(cameraId, channel, timestamp)).start();
    }

    @Override
    public Dimension getMinimumSize() {
        return new Dimension(0, 0);
    }

    @Override
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    @Override
    public Dimension getPreferredSize() {
        // A square with the parent's smaller side: an 800x600 parent gives 600x600, and no parent
        // gives 0x0.
        Container parent = getParent();
        if (parent == null)
            return new Dimension(0, 0);

        int w = parent.getWidth();
        int h = parent.getHeight();

        int s = (w < h ? w : h);

        return new Dimension(s, s);
    }

}

/*
 * Plays an Exacq channel's live or archive video in this panel by fetching JPEG frames one at a
 * time on a background thread and painting the latest one scaled to fit. playLive and playArchive
 * each start a thread running LivePlayer or ArchivePlayer, which call playLiveImpl or
 * playArchiveImpl. Those loops open a session, poll the panel state held by the base class, and
 * hand each frame to draw, which stores it in the image field and requests a repaint. stop and
 * togglePause only change that shared state; the worker loop sees the change on its next pass,
 * closes its session and returns.
 */
package com.zennenia.tc.Integration.Exacq;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.tools.DebugTrace;
import com.zennenia.tc.tools.DefaultPhotoIcons;
import com.zennenia.tc.tools.video.VideoChannelArchiveVideoPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Calendar;
import java.util.Vector;

public class ExacqVideoPanel extends VideoChannelArchiveVideoPanel {

    /**
     * Last frame handed to draw, written from the worker thread and read by paint; while it is
     * null, paint draws only the background.
     */
    private Image image;

    public ExacqVideoPanel(VideoChannel vc, Calendar archivePlayTime) {
        super(vc, archivePlayTime);

        setBackground(Color.BLACK);
    }

    /**
     * Runs playLiveImpl off the caller's thread so the frame loop does not block it; an
     * ExacqException from the live path becomes the default icon, STOPPED state and an error
     * dialog here.
     */
    private class LivePlayer implements Runnable {
        VideoChannel channel;

        public LivePlayer(VideoChannel channel) {
            DebugTrace.trace("called. channel=[" + channel.toString() + "]");
            this.channel = channel;
        }

        @Override
        public void run() {
            DebugTrace.trace("called");
            try {
                playLiveImpl(channel);
            } catch (ExacqException ex) {
                DebugTrace.trace(ex);
                draw(DefaultPhotoIcons.getDefaultVideoIcon().getImage());
                setVideoPanelState(VideoPanelState.STOPPED);
                ex.showErrorDialog(getParent());
            }
            DebugTrace.trace("exit");
        }
    };

    /**
     * Archive counterpart of LivePlayer, with the same handling of ExacqException.
     */
    private class ArchivePlayer implements Runnable {
        VideoChannel channel;
        Calendar datetime;

        public ArchivePlayer(VideoChannel channel, Calendar datetime) {
            DebugTrace.trace("called. channel=[" + channel.toString() + "]. datetime=["
                    + Common.formatDatetime(datetime.getTime()) + "]");
            this.channel = channel;
            this.datetime = datetime;
        }

        @Override
        public void run() {
            DebugTrace.trace("called");
            try {
                playArchiveImpl(channel, datetime);
            } catch (ExacqException ex) {
                DebugTrace.trace(ex);
                draw(DefaultPhotoIcons.getDefaultVideoIcon().getImage());
                setVideoPanelState(VideoPanelState.STOPPED);
                ex.showErrorDialog(getParent());
            }
            DebugTrace.trace("exit");
        }
    };

    @Override
    protected void playLive() {
        DebugTrace.trace("called. channel=[" + vc.toString() + "]");
        new Thread(new LivePlayer(vc)).start();
        // The worker loop keeps fetching frames in any state other than PAUSED or STOPPED, so
        // PLAYING here keeps it running.
        setVideoPanelState(VideoPanelState.PLAYING);
    }

    @Override
    protected void playArchive() {
        DebugTrace.trace("called. channel=[" + vc.toString() + "]. datetime=["
                + Common.formatDatetime(archivePlayTime.getTime()) + "]");
        new Thread(new ArchivePlayer(vc, archivePlayTime)).start();
        setVideoPanelState(VideoPanelState.PLAYING);
    }

    @Override
    public void takeSnapshot() {
    }

    @Override
    public void stop() {
        DebugTrace.trace("called");

        // The worker thread is not joined; it notices STOPPED on its next pass, possibly after a
        // pending getJPEG returns, and closes its session in its finally block.
        setVideoPanelState(VideoPanelState.STOPPED);

        DebugTrace.trace("exit");
    }

    @Override
    public void togglePause() {
        DebugTrace.trace("called");

        // Only PAUSED and PLAYING swap; any other state, such as STOPPED, is left as is, so this
        // call cannot restart a stopped panel.
        VideoPanelState state = getVideoPanelState();
        if (state == VideoPanelState.PAUSED) {
            setVideoPanelState(VideoPanelState.PLAYING);
            DebugTrace.trace("pause OFF now");
        } else if (state == VideoPanelState.PLAYING) {
            setVideoPanelState(VideoPanelState.PAUSED);
            DebugTrace.trace("pause ON now");
        }

        DebugTrace.trace("exit");
    }

    private void playLiveImpl(VideoChannel channel) throws ExacqException {
        DebugTrace.trace("called. channel=[" + channel.toString() + "]");

        ExacqWebServiceSession session = null;

        try {
            CCTVServer server = channel.getServer();
            DebugTrace.trace("server=[" + server.toString() + "]");

            session = ExacqWebServiceSession.open(server);
            DebugTrace.trace("session=[" + session.toString() + "]");

            Vector<VideoChannel> channels = session.getVideoChannels();
            DebugTrace.trace("video channel list = " + channels.toString());

            DebugTrace.trace("going to find specified channel in list");
            // The requested channel is matched against the server's list by getParam1; a channel
            // that is not listed is reported instead of polled.
            boolean channelExists = false;
            for (int i=0; i<channels.size(); i++) {
                if (channel.getParam1().equals(channels.get(i).getParam1())) {
                    DebugTrace.trace("channel exists");
                    channelExists = true;
                    break;
                }
            }
            if (!channelExists) {
                DebugTrace.trace("channel does not exist");
                draw(DefaultPhotoIcons.getDefaultVideoIcon().getImage());
                setVideoPanelState(VideoPanelState.STOPPED);
                // getParent may return null when the panel has no container, so the main window is
                // used as the dialog owner.
                Component parent = getParent();
                if (parent == null) {
                    parent = MainWindow.get();
                }
                Common.error(parent, Common.getStr("Exacq.ErrorPlayLive", channel.getParam1(), channel.getParam2()));
                return;
            }

            DebugTrace.trace("going to start video");
            // Each pass reads the state: PAUSED sleeps 50 ms and rechecks without fetching,
            // STOPPED exits, anything else fetches one JPEG and draws it. A null frame is skipped
            // and the next fetch starts at once, with no delay.
            loop: while (true) {
                BufferedImage jpeg;

                if (getVideoPanelState() == VideoPanelState.PAUSED) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        continue loop; // sleep interrupted => check video panel state
                    }
                    continue loop; // in pause state
                }

                if (getVideoPanelState() == VideoPanelState.STOPPED) {
                    DebugTrace.trace("going to exit due to stopped");
                    break loop;
                }

                jpeg = session.getJPEG(channel);
                if (jpeg == null) {
                    DebugTrace.trace("bag JPEG");
                    continue loop; // error loading next image
                }

                draw(jpeg);
            }
        } finally {
            // session is still null if open threw; otherwise it is closed on every exit path: the
            // stop break, the missing-channel return, or an exception.
            if (session != null) {
                DebugTrace.trace("going to close session");
                session.close();
            }
        }
    }

    private void playArchiveImpl(VideoChannel channel, Calendar datetime) throws ExacqException {
        boolean wasPaused;
        DebugTrace.trace("called. channel=[" + channel.toString() + "]. datetime=["
                + Common.formatDatetime(datetime.getTime()) + "]");

        ExacqWebServiceSearchSession session = null;

        try {
            // delta stays 0 when getParam4 is not an integer (Integer.parseInt also throws
            // NumberFormatException for null); the failure is logged, not rethrown.
            int delta = 0;
            try {
                delta = Integer.parseInt(channel.getParam4());
            } catch (NumberFormatException ex) {
                Common.logException(ex);
            }

            session = ExacqWebServiceSearchSession.open(channel, datetime.getTime(), delta);
            // A null session means no archive was found for that channel and time, reported like a
            // missing live channel.
            if (session == null) {
                DebugTrace.trace("archive does not exist");
                draw(DefaultPhotoIcons.getDefaultVideoIcon().getImage());
                setVideoPanelState(VideoPanelState.STOPPED);
                Component parent = getParent();
                if (parent == null) {
                    parent = MainWindow.get();
                }
                Common.error(parent, Common.getStr("Exacq.ErrorPlayArchive", channel.getParam1(), channel.getParam2(),
                        Common.formatDatetime(datetime.getTime())));
                return;
            }

            DebugTrace.trace("session=[" + session.toString() + "]");
            // wasPaused makes setPlaybackSpeed run only on transitions: speed 0 once when PAUSED
            // is entered and 100 once when it is left, rather than on every 50 ms poll.
            wasPaused = false;
            loop: while (true) {
                BufferedImage jpeg;

                if (getVideoPanelState() == VideoPanelState.PAUSED) {
                    if (!wasPaused) {
                        wasPaused = true;
                        session.setPlaybackSpeed(0);
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        continue loop; // sleep interrupted => check video panel state
                    }
                    continue loop; // in pause state
                } else {
                    if (wasPaused) {
                        wasPaused = false;
                        session.setPlaybackSpeed(100);
                    }
                }

                // This check comes after the pause block, so going straight from PAUSED to STOPPED
                // first restores speed 100, then exits.
                if (getVideoPanelState() == VideoPanelState.STOPPED) {
                    DebugTrace.trace("going to exit due to stopped");
                    break loop;
                }

                jpeg = session.getJPEG();
                if (jpeg == null) {
                    DebugTrace.trace("bag JPEG");
                    continue loop; // error loading next image
                }

                draw(jpeg);
            }
        } finally {
            if (session != null) {
                DebugTrace.trace("going to close session");
                session.close();
            }
        }
    }

    /**
     * Called from worker threads; it only swaps the reference and requests a repaint, and the
     * actual drawing happens later in paint.
     */
    private void draw(Image image) {
        this.image = image;
        repaint();
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);

        if (image == null) {
            return;
        }

        int thisW = getWidth();
        int thisH = getHeight();
        // Zero sizes are rejected before the aspect ratios below divide by the heights.
        if (thisW == 0 || thisH == 0) {
            return;
        }

        int imageW = image.getWidth(null);
        int imageH = image.getHeight(null);
        if (imageW == 0 || imageH == 0) {
            return;
        }

        double iconAr = (double) imageW / (double) imageH;
        double thisAr = (double) thisW / (double) thisH;

        // A wider panel fits by height, otherwise by width. Example: a 640x480 frame (ratio 1.333)
        // in a 1000x500 panel (ratio 2.0) becomes 666x500 at x=167, y=0; in a 400x400 panel it
        // becomes 400x300 at x=0, y=50.
        if (iconAr < thisAr) {
            imageH = thisH;
            imageW = (int) ((double) imageH * iconAr);
        } else {
            imageW = thisW;
            imageH = (int) ((double) imageW / iconAr);
        }

        // Truncation to int can yield 0 for a very thin fit, in which case nothing is drawn.
        if (imageW == 0 || imageH == 0) {
            return;
        }

        int x = (thisW - imageW) / 2;
        int y = (thisH - imageH) / 2;

        g.drawImage(image, x, y, imageW, imageH, null);
    }
}

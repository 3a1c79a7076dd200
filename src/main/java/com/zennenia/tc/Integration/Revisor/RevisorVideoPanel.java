/*
 * Shows video from the server's rsapi HTTP interface in a Swing panel, either live or from the
 * archive. The static factories check their arguments and store a playback Runnable. play runs it
 * on a new thread, togglePause flips a flag the thread reads between frames, and stop interrupts
 * and joins the thread. Live playback reads one MJPEG stream. Archive playback opens a server
 * session, polls snapshots and the current archive time until stopped, then closes the session.
 * Frames and times reach paint through the image and time fields followed by repaint.
 */
package com.zennenia.tc.Integration.Revisor;

import com.zennenia.tc.Common;
import com.zennenia.tc.eth.EthTools;
import com.zennenia.tc.tools.ByteBufferBackedInputStream;
import com.zennenia.tc.tools.DebugTrace;
import com.zennenia.tc.tools.DefaultPhotoIcons;
import com.zennenia.tc.tools.ImageViewer;
import com.zennenia.tc.tools.video.VideoPanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

import javax.imageio.ImageIO;

public class RevisorVideoPanel extends VideoPanel {
    /**
     * Set only by live or archive, because the constructor is private. play refuses to run while
     * it is null.
     */
    private Runnable playback = null;

    /**
     * Builds a live panel without contacting the server; nothing is fetched until play. A null
     * argument throws NullPointerException. A bad ip, a port outside 1..65535, an empty login or
     * an empty id throws IllegalArgumentException. An empty password is accepted.
     */
    public static RevisorVideoPanel live(
            String ip,
            int port,
            String login,
            String password,
            String id
    ) {
        if (ip == null)
            throw new NullPointerException("ip is null");

        if (login == null)
            throw new NullPointerException("login is null");

        if (password == null)
            throw new NullPointerException("password is null");

        if (id == null)
            throw new NullPointerException("id is null");

        DebugTrace.trace("ip=[" + ip + "]. port=" + port + ". login=[" + login + "]. password=[***]. id=[" + id + "]");

        if (!EthTools.checkIp(ip, false))
            throw new IllegalArgumentException("illegal ip");

        if (port < 1 || port > 65535)
            throw new IllegalArgumentException("illegal port");

        if (login.isEmpty())
            throw new IllegalArgumentException("illegal login");

        if (id.isEmpty())
            throw new IllegalArgumentException("illegal id");

        RevisorVideoPanel ret = new RevisorVideoPanel();

        // Retries playLive with no limit. An IOException is logged and followed by a one-second
        // pause, and a stream that ends normally reconnects at once. Only BadRequest (which shows
        // the no-video icon), an interrupt from stop, or an unchecked exception ends the loop, and
        // each of these leaves the state STOPPED.
        ret.playback = () -> {
            ret.paintLoadingVideo();

            try {
                while (true) {
                    try {
                        ret.playLive(ip, port, login, password, id);
                    } catch (IOException e) {
                        DebugTrace.trace(e);
                        Common.logException(e);
                        // If stop interrupts during this pause, sleep throws InterruptedException,
                        // which leaves the loop through the outer catch.
                        Thread.sleep(1000);
                    }
                }
            } catch (RevisorCommon.BadRequest e) {
                ret.paintNoVideo();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the exception cleared before the thread ends.
                Thread.currentThread().interrupt();
            } finally {
                ret.setVideoPanelState(VideoPanelState.STOPPED);
            }
        };

        return ret;
    }

    /**
     * Same checks as live, plus a non-null time. The Calendar becomes wall-clock time in its own
     * zone, because dtf carries no zone. For example, 12:00 in a UTC+3 calendar stays 12:00 rather
     * than becoming 09:00.
     */
    public static RevisorVideoPanel archive(
            String ip,
            int port,
            String login,
            String password,
            String id,
            Calendar time
    ) {
        if (ip == null)
            throw new NullPointerException("ip is null");

        if (login == null)
            throw new NullPointerException("login is null");

        if (password == null)
            throw new NullPointerException("password is null");

        if (id == null)
            throw new NullPointerException("id is null");

        if (time == null)
            throw new NullPointerException("time is null");

        final LocalDateTime ldt = LocalDateTime.ofInstant(time.toInstant(), time.getTimeZone().toZoneId());

        DebugTrace.trace("ip=[" + ip + "]. port=" + port + ". login=[" + login + "]. password=[***]. id=[" + id + "]. time=[" + dtf.format(ldt) + "]");

        if (!EthTools.checkIp(ip, false))
            throw new IllegalArgumentException("illegal ip");

        if (port < 1 || port > 65535)
            throw new IllegalArgumentException("illegal port");

        if (login.isEmpty())
            throw new IllegalArgumentException("illegal login");

        if (id.isEmpty())
            throw new IllegalArgumentException("illegal id");

        RevisorVideoPanel ret = new RevisorVideoPanel();

        // Each attempt opens a new session at ldt, so after an IOException playback restarts from
        // the requested time, not from where it stopped.
        ret.playback = () -> {
            ret.paintLoadingVideo();

            String session = null;
            try {
                while (true) {
                    try {
                        session = ret.openArchiveSession(ip, port, login, password, id, ldt);
                        ret.playArchiveSession(ip, port, login, password, session);
                    } catch (IOException e) {
                        DebugTrace.trace(e);
                        Common.logException(e);
                        Thread.sleep(1000);
                    } finally {
                        // This inner finally stops every session that was opened, whatever ended
                        // the attempt. Clearing session keeps it from being stopped twice.
                        if (session != null) {
                            ret.closeArchiveSession(ip, port, login, password, session);
                            session = null;
                        }
                    }
                }
            } catch (RevisorCommon.BadRequest e) {
                ret.paintNoVideo();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                if (session != null)
                    ret.closeArchiveSession(ip, port, login, password, session);
                ret.setVideoPanelState(VideoPanelState.STOPPED);
            }
        };

        return ret;
    }

    /**
     * Throws IllegalStateException if no playback was set or a thread is already running.
     * Resetting pause makes every start begin unpaused.
     */
    @Override
    public void play() {
        if (playback == null)
            throw new IllegalStateException();

        if (thread != null)
            throw new IllegalStateException();

        pause = false;
        thread = new Thread(playback);
        thread.start();
    }

    /**
     * Only flips the flag. The worker sees it at its next frame, and in archive mode the next
     * snapshot asks for speed 0.
     */
    @Override
    public void togglePause() {

        if (thread == null)
            throw new IllegalStateException();

        pause = !pause;
    }

    /**
     * Waits for the worker to end, so an archive session is already stopped when this returns. If
     * the caller is interrupted while waiting, its flag is restored and thread stays set, so play
     * would still refuse to start.
     */
    @Override
    public void stop() {

        if (thread == null)
            throw new IllegalStateException();

        thread.interrupt();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        thread = null;
        pause = false;
    }

    /**
     * Saves the frame on screen as a PNG file in the program folder and opens it in the image
     * viewer; the file is removed when the program exits. Does nothing while no frame is shown.
     */
    @Override
    public void takeSnapshot() {
        // Skips a null image and the two placeholder icons, so only a decoded frame is saved.
        if (!(image instanceof BufferedImage frame) || image == loadingVideo || image == noVideo)
            return;
        File snapshot = new File(Common.getRootPath(), "snapshot_" + System.currentTimeMillis() + ".png");
        try {
            ImageIO.write(frame, "png", snapshot);
            ImageViewer.openImage(snapshot);
            snapshot.deleteOnExit();
        } catch (IOException e) {
            Common.logException(e);
        }
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);

        // draw the image centered and scaled to fit the panel, keeping its aspect ratio
        if (image == null)
            return;

        int panelWidth = getWidth(), panelHeight = getHeight();

        if (panelWidth < 1 || panelHeight < 1)
            return;

        double panelAr = (double) panelWidth / (double) panelHeight;

        int imageWidth = image.getWidth(null),
                imageHeight = image.getHeight(null);

        if (imageWidth < 1 || imageHeight < 1)
            return;

        double imageAr = (double) imageWidth / (double) imageHeight;

        // Fits by the tighter side. For example, an 800x400 panel (ratio 2.0) with a 640x480 frame
        // (ratio 1.33) gives height 400 and width 533, drawn at x 133, y 0.
        if (imageAr < panelAr) {
            imageHeight = panelHeight;
            imageWidth = (int) ((double) imageHeight * imageAr);
        } else {
            imageWidth = panelWidth;
            imageHeight = (int) ((double) imageWidth / imageAr);
        }

        // The int cast can round a side to 0. For example, a 1000x1 image in a 100x100 panel gets
        // width 100 and height 0.
        if (imageWidth == 0 || imageHeight == 0)
            return;

        int xCenter = (panelWidth - imageWidth) / 2,
                yCenter = (panelHeight - imageHeight) / 2;

        g.drawImage(
                image,
                xCenter,
                yCenter,
                imageWidth,
                imageHeight,
                null
        );

        if (time == null)
            return;

        // Cuts at the first dot to drop the milliseconds, so 10:15:30.250 shows as 10:15:30.
        String text = dtf.format(time).split("\\.")[0].trim();

        Font defaultFont = g.getFont();
        Font textFont = new Font(defaultFont.getName(), defaultFont.getStyle(), 1);
        FontMetrics fm = g.getFontMetrics(textFont);
        // Grows the font from size 1, one point at a time, until the text is at least a quarter of
        // the drawn width. For example, it needs 133.25 pixels for a 533-pixel-wide image.
        while (fm.stringWidth(text) < .25 * (double) imageWidth) {
            textFont = new Font(defaultFont.getName(), defaultFont.getStyle(), textFont.getSize() + 1);
            fm = g.getFontMetrics(textFont);
        }
        g.setFont(textFont);
        g.setColor(Color.GREEN);
        // Starts at the image's top-left corner; adding the font size moves the baseline down so
        // the text stays inside the image.
        g.drawString(text, xCenter, yCenter + textFont.getSize());
    }

    private RevisorVideoPanel() {
    }

    /**
     * Reads one multipart MJPEG response at 25 frames per second and paints each frame until the
     * stream ends or the thread is interrupted. Only content-length lines matter. The number after
     * the colon is the byte count that readImage consumes, which leaves the stream at the next
     * part's headers. A frame ImageIO cannot decode is skipped. While paused, frames are still
     * read but not painted.
     */
    private void playLive(
            String ip,
            int port,
            String login,
            String password,
            String id
    ) throws IOException, InterruptedException, RevisorCommon.BadRequest {

        HttpURLConnection http = (HttpURLConnection) new URL(
                "http://" + ip + ":" + port + "/rsapi/mjpeg?" + RevisorCommon.credentials(login, password) + "&id=" + id + "&framerate=" + 25
        ).openConnection();

        int code = http.getResponseCode();
        DebugTrace.trace("code=" + code);

        RevisorCommon.checkErrorCode(code, http);

        try (InputStream is = http.getInputStream()) {
            try (ByteBufferBackedInputStream bbbis = new ByteBufferBackedInputStream(is)) {
                while (true) {
                    if (Thread.interrupted())
                        throw new InterruptedException();

                    String line = bbbis.readLine();
                    if (line == null)
                        break;

                    if (line.toLowerCase().startsWith("content-length")) {
                        // For example, "Content-Length: 48213" gives 48213.
                        int length = Integer.parseInt(line.split(":")[1].trim());

                        DebugTrace.trace("length=" + length);

                        if (length < 1)
                            throw new IOException("invalid length = " + length);

                        BufferedImage image = readImage(bbbis, length);

                        if (image == null) {
                            DebugTrace.trace("failed to read image");
                            continue;
                        }

                        if (!pause) {
                            setVideoPanelState(VideoPanelState.PLAYING);
                            paintImage(image);
                        } else
                            setVideoPanelState(VideoPanelState.PAUSED);
                    }
                }
            }
        }
    }

    /**
     * Starts an archive session at time, moving forward, and returns its id. Response lines are
     * read until one whose trimmed, lower-cased text starts with sessionid. The text after the
     * first '=' is the id, so "SessionId = 17" gives "17". If the response ends before such a
     * line, IOException is thrown and the playback loop retries.
     */
    private String openArchiveSession(
            String ip,
            int port,
            String login,
            String password,
            String id,
            LocalDateTime time
    ) throws IOException, InterruptedException, RevisorCommon.BadRequest {

        HttpURLConnection http = (HttpURLConnection) new URL(
                "http://" + ip + ":" + port + "/rsapi/archive/start?" + RevisorCommon.credentials(login, password) + "&id=" + id + "&time=" + dtf.format(time) + "&direction=" + "Forward"
        ).openConnection();

        int code = http.getResponseCode();
        DebugTrace.trace("code=" + code);

        RevisorCommon.checkErrorCode(code, http);

        try (InputStream is = http.getInputStream()) {
            try (InputStreamReader isr = new InputStreamReader(is)) {
                try (BufferedReader br = new BufferedReader(isr)) {
                    while (true) {
                        if (Thread.interrupted())
                            throw new InterruptedException();

                        String line = br.readLine();
                        if (line == null)
                            throw new IOException("end of stream");

                        if (line.trim().toLowerCase().startsWith("sessionid"))
                            return line.split("=")[1].trim();
                    }
                }
            }
        }
    }

    /**
     * Here id is the session id returned by openArchiveSession. Each pass makes two requests: a
     * snapshot (speed 0 while paused, 1 otherwise), then the session's current time for the
     * overlay. It loops until interrupted or a request fails. Unlike playLive, a frame that cannot
     * be decoded ends the attempt with IOException.
     */
    private void playArchiveSession(
            String ip,
            int port,
            String login,
            String password,
            String id
    ) throws IOException, InterruptedException, RevisorCommon.BadRequest {

        while (true) {
            if (Thread.interrupted())
                throw new InterruptedException();

            HttpURLConnection http = (HttpURLConnection) new URL(
                    "http://" + ip + ":" + port + "/rsapi/archive/snapshot?" + RevisorCommon.credentials(login, password) + "&sessionid=" + id + "&speed=" + (pause ? 0 : 1)
            ).openConnection();

            int code = http.getResponseCode();
            DebugTrace.trace("code=" + code);

            RevisorCommon.checkErrorCode(code, http);

            // getContentLength returns -1 when the length is unknown, and the check below rejects
            // that before readImage.
            int length = http.getContentLength();
            DebugTrace.trace("length=" + length);

            if (length < 1)
                throw new IOException("invalid length = " + length);

            try (InputStream is = http.getInputStream()) {
                BufferedImage image = readImage(is, length);

                if (image == null)
                    throw new IOException("failed to read image");

                if (!pause) {
                    setVideoPanelState(VideoPanelState.PLAYING);
                    paintImage(image);
                } else
                    setVideoPanelState(VideoPanelState.PAUSED);
            }

            http = (HttpURLConnection) new URL(
                    "http://" + ip + ":" + port + "/rsapi/archive/time?" + RevisorCommon.credentials(login, password) + "&sessionid=" + id
            ).openConnection();

            code = http.getResponseCode();
            DebugTrace.trace("code=" + code);

            RevisorCommon.checkErrorCode(code, http);

            try (InputStream is = http.getInputStream()) {
                try (InputStreamReader isr = new InputStreamReader(is)) {
                    try (BufferedReader br = new BufferedReader(isr)) {
                        while (true) {
                            if (Thread.interrupted())
                                throw new InterruptedException();

                            String line = br.readLine();
                            if (line == null)
                                break;

                            // Only the first line starting with time is used, and its value after
                            // '=' must follow dtf's pattern. If no such line arrives, the overlay
                            // keeps its previous time.
                            if (line.toLowerCase().startsWith("time")) {
                                LocalDateTime time = LocalDateTime.from(dtf.parse(line.split("=")[1].trim()));
                                DebugTrace.trace("time=" + dtf.format(time));
                                if (!pause) {
                                    setVideoPanelState(VideoPanelState.PLAYING);
                                    paintTime(time);
                                } else
                                    setVideoPanelState(VideoPanelState.PAUSED);

                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops a session on the server. Every exception, BadRequest included, is only logged, so the
     * finally blocks that call this never throw from it.
     */
    private void closeArchiveSession(
            String ip,
            int port,
            String login,
            String password,
            String id
    ) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(
                    "http://" + ip + ":" + port + "/rsapi/archive/stop?" + RevisorCommon.credentials(login, password) + "&sessionid=" + id
            ).openConnection();

            int code = http.getResponseCode();

            DebugTrace.trace("code=" + code);

            RevisorCommon.checkErrorCode(code, http);
        } catch (Exception e) {
            DebugTrace.trace(e);
            Common.logException(e);
        }
    }

    /**
     * Reads exactly length bytes of one image and decodes them, returning null when ImageIO
     * recognises no format. Leading CR and LF bytes are skipped as the gap between header lines
     * and data. The first other byte counts as byte 1, which is why cnt starts at 1. For example,
     * length 20000 reads 1 byte, then 8192, 8192 and 3615 when every read is full.
     */
    private BufferedImage readImage(InputStream is, int length) throws IOException, InterruptedException {

        if (length < 1)
            throw new IOException("invalid length = " + length);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // skip line breaks preceding the image data
        while (true) {
            if (Thread.interrupted())
                throw new InterruptedException();

            int c = is.read();

            if (c < 0)
                throw new IOException("end of stream");

            if (c != 13 && c != 10) {
                baos.write(c);
                break;
            }
        }

        byte[] buf = new byte[8192];
        for (int cnt = 1; cnt < length; ) {
            if (Thread.interrupted())
                throw new InterruptedException();

            // Never asks for more than the bytes still due, so the next part's headers stay in the
            // stream.
            int r = is.read(buf, 0, Math.min(buf.length, length - cnt));
            if (r < 0)
                throw new IOException("end of stream");
            baos.write(buf, 0, r);
            cnt += r;
        }

        try (ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray())) {
            return ImageIO.read(bais);
        }
    }

    /**
     * Called from the playback thread. repaint schedules paint on the event thread, which reads
     * these fields.
     */
    private void paintImage(Image image) {
        this.image = image;
        repaint();
    }

    private void paintTime(LocalDateTime time) {
        this.time = time;
        repaint();
    }

    /**
     * Clears time so that no old overlay is drawn over the icon.
     */
    private void paintLoadingVideo() {
        image = loadingVideo;
        time = null;
        repaint();
    }

    private void paintNoVideo() {
        image = noVideo;
        time = null;
        repaint();
    }

    /**
     * The playback thread, set by play and cleared by a completed stop.
     */
    private Thread thread = null;
    /**
     * Set by togglePause and checked by the playback thread before each frame is shown or
     * requested.
     */
    private boolean pause = false;

    private Image image = null;
    private LocalDateTime time = null;

    /**
     * Formats the archive start time, parses the time the server reports and builds the overlay
     * text.
     */
    private static final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    /**
     * takeSnapshot compares these by identity to tell placeholder icons from real frames.
     */
    private static final Image loadingVideo = DefaultPhotoIcons.getLoadingVideoIcon().getImage();
    private static final Image noVideo = DefaultPhotoIcons.getDefaultVideoIcon().getImage();
}

/*
 * Swing panel that plays a live stream from FramesGrabberClient and forwards every frame to
 * registered consumers. playLive creates the client, registers this panel as its listener and runs
 * the client on a single-thread executor. Its callbacks then drive the session: an established
 * connection triggers login, a completed login triggers the stream request, and frames follow.
 * Each frame is parked in an AtomicReference and a repaint is requested. paint takes the frame and
 * draws image, timestamp and metadata. The painter and consumer lists are touched both by
 * callbacks and by paint or registration calls, so each has its own lock.
 */
package com.zennenia.tc.framesgrabber;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.LockGuard;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JPanel;

public class FgVideoPanel extends JPanel implements FramesGrabberClientListener {
    /**
     * Holds the newest frame not yet painted; frames that arrive between repaints replace one
     * another, so only the latest is drawn.
     */
    private final AtomicReference<FgFrame> frame;
    private final FgDataPainter dataPainter;
    private final FgTimestampPainter timestampPainter;
    private final List<FgMetadataPainter> metadataPainters;
    private final ReentrantLock metadataPaintersLock;
    
    private boolean paintTimestamp = true;
    
    private FramesGrabberClient client;
    private ExecutorService clientExecutor;
    
    private List<FrameConsumer> consumers = new LinkedList<>();
    private ReentrantLock consumersLock = new ReentrantLock();
    
    /**
     * Both painters are required; the shorter constructors supply default anonymous
     * implementations for whichever one is not given.
     */
    public FgVideoPanel(FgDataPainter dataPainter, FgTimestampPainter timestampPainter) {
        super();
        if (dataPainter == null) {
            throw new IllegalArgumentException();
        }
        if (timestampPainter == null) {
            throw new IllegalArgumentException();
        }
        this.setBackground(Color.BLACK);
        this.frame = new AtomicReference<FgFrame>(null);
        this.dataPainter = dataPainter;
        this.timestampPainter = timestampPainter;
        this.metadataPainters = new LinkedList<FgMetadataPainter>();
        this.metadataPaintersLock = new ReentrantLock();
    }
    
    public FgVideoPanel(FgDataPainter dataPainter) {
        this(dataPainter, new FgTimestampPainter() {});
    }
    
    public FgVideoPanel(FgTimestampPainter timestampPainter) {
        this(new FgDataPainter() {}, timestampPainter);
    }
    
    public FgVideoPanel() {
        this(new FgDataPainter() {}, new FgTimestampPainter() {});
    }
    
    public void setPaintTimestamp(boolean enabled) {
        this.paintTimestamp = enabled;
    }
    
    public boolean getPaintTimestamp() {
        return this.paintTimestamp;
    }
    
    public void addMetadataPainter(FgMetadataPainter painter) {
        try (LockGuard guard = new LockGuard(this.metadataPaintersLock)) {
            this.metadataPainters.add(painter);
        }
        catch (Exception ex) {
            Common.logException(ex);
        }
    }
    
    public void removeMetadataPainter(FgMetadataPainter painter) {
        try (LockGuard guard = new LockGuard(this.metadataPaintersLock)) {
            this.metadataPainters.remove(painter);
        }
        catch (Exception ex) {
            Common.logException(ex);
        }
    }
    
    /**
     * Only one session at a time: an existing client or executor raises IllegalStateException, and
     * stop clears both so playing can start again.
     */
    public void playLive() {
        if (this.client != null) {
            throw new IllegalStateException();
        }
        if (this.clientExecutor != null) {
            throw new IllegalStateException();
        }
        this.client = new FramesGrabberClient();
        this.client.addListener(this);
        this.clientExecutor = Executors.newSingleThreadExecutor();
        this.clientExecutor.submit(this.client);
    }
    
    /**
     * Closes the client, then interrupts the executor; the fields are nulled, so a second call
     * does nothing.
     */
    public void stop() {
        if (this.client != null) {
            this.client.close();
            this.client = null;
        }
        if (this.clientExecutor != null) {
            this.clientExecutor.shutdownNow();
            this.clientExecutor = null;
        }
    }
    
    @Override
    public void paint(Graphics g) {
        super.paint(g);
        // The frame is taken and cleared, so any later repaint without a new frame, such as after
        // a resize, shows only the black background.
        FgFrame frame = this.frame.getAndSet(null);
        if (frame == null) {
            return;
        }
        // The data painter receives the whole panel and returns the area the image occupies; the
        // timestamp and metadata are placed inside that area.
        Rectangle rectangle = this.dataPainter.paint(g, new Rectangle(0, 0, this.getWidth(), this.getHeight()), frame.getData());
        if (this.paintTimestamp == true) {
            this.timestampPainter.paint(g, rectangle, frame.getTimestamp());
        }
        // The lock is held while painting, so adding or removing a metadata painter waits until
        // this frame is drawn.
        try (LockGuard guard = new LockGuard(this.metadataPaintersLock)) {
            this.metadataPainters.forEach(painter -> painter.paint(g, rectangle, frame.getMetadata()));
        }
        catch (Exception ex) {
            Common.logException(ex);
        }
    }
    
    @Override
    public void onConnectionEstablished() {
        if (this.client != null) {
            // Checked so that a callback arriving after stop does not use a discarded client.
            this.client.login();
        }
    }
    
    @Override
    public void onLoggedIn() {
        if (this.client != null) {
            // Second handshake step: once logged in, the client is asked to stream, and frames
            // then arrive through onFrameReceived.
            this.client.stream(-2, "", System.currentTimeMillis(), 25, false);
        }
    }
    
    @Override
    public void onFrameReceived(FgFrame frame) {
        // The frame is stored before repaint is requested so that the paint pass can find it.
        this.frame.set(frame);
        this.repaint();
        try {
            // Consumers run on the callback's thread while the lock is held, so a slow consumer
            // delays the next frame and blocks registration changes.
            consumersLock.lock();
            consumers.forEach(consumer -> {
                consumer.consume(frame);
            });
        } finally {
            consumersLock.unlock();
        }
    }
    
    @Override
    public void onEofReceived() {
        // End of stream ends the session, which lets playLive start a new one.
        this.stop();
    }
    
    @Override
    public void onErrorOccurred(String error) {

    }
    
    /**
     * Uses the same lock as delivery, so registering waits for any frame currently being handed to
     * consumers.
     */
    public void addFrameConsumer(FrameConsumer consumer) {
        consumersLock.lock();
        this.consumers.add(consumer);
        consumersLock.unlock();
    }
    
    public void removeFrameConsumer(FrameConsumer consumer) {
        consumersLock.lock();
        this.consumers.remove(consumer);
        consumersLock.unlock();
    }
}

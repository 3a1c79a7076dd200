/*
 * Stand-in for org.freedesktop.gstreamer.swing.GstVideoComponent from gst1-java-swing, which no
 * registry serves. A small Swing component over gst1-java-core's AppSink: GStreamer delivers
 * decoded frames as 32-bit BGRx pictures, and the component paints the last one scaled to fit,
 * keeping its aspect ratio. Gst.init() must have run before it is created.
 */
package org.freedesktop.gstreamer.swing;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.ByteOrder;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.freedesktop.gstreamer.Buffer;
import org.freedesktop.gstreamer.Caps;
import org.freedesktop.gstreamer.Element;
import org.freedesktop.gstreamer.FlowReturn;
import org.freedesktop.gstreamer.Sample;
import org.freedesktop.gstreamer.Structure;
import org.freedesktop.gstreamer.elements.AppSink;

public class GstVideoComponent extends JComponent {
    private final AppSink sink;
    private volatile BufferedImage frame;

    public GstVideoComponent() {
        sink = new AppSink("GstVideoComponent");
        sink.set("emit-signals", true);
        // BGRx in memory is an int 0x00RRGGBB on a little-endian machine, xRGB on a big-endian one.
        String format = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? "BGRx" : "xRGB";
        sink.setCaps(Caps.fromString("video/x-raw,format=" + format));
        sink.connect((AppSink.NEW_SAMPLE) this::onNewSample);
        setBackground(Color.BLACK);
        setOpaque(true);
    }

    /**
     * The sink to hand to the pipeline (e.g. PlayBin.setVideoSink).
     */
    public Element getElement() {
        return sink;
    }

    private FlowReturn onNewSample(AppSink appSink) {
        Sample sample = appSink.pullSample();
        try {
            Structure structure = sample.getCaps().getStructure(0);
            int width = structure.getInteger("width");
            int height = structure.getInteger("height");
            Buffer buffer = sample.getBuffer();
            try {
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
                java.nio.IntBuffer data = buffer.map(false).order(ByteOrder.nativeOrder()).asIntBuffer();
                data.get(pixels, 0, Math.min(pixels.length, data.remaining()));
                frame = image;
            } finally {
                buffer.unmap();
            }
        } finally {
            sample.dispose();
        }
        SwingUtilities.invokeLater(this::repaint);
        return FlowReturn.OK;
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        BufferedImage image = frame;
        if (image == null) {
            return;
        }
        double scale = Math.min((double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight());
        int w = (int) (image.getWidth() * scale);
        int h = (int) (image.getHeight() * scale);
        g.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
    }
}

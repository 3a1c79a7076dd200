package com.zennenia.tc.framesgrabber;

import com.zennenia.tc.tools.DefaultPhotoIcons;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Panel for showing a single frame and timestamp of the frame.
 */
public class FramessGrabberFramePanel extends JPanel {

    /**
     * This interface is able to draw metadata on the frame before show.
     */
    public interface MetadataPainter {

        /**
         * Paints metadata on the frame before show.
         *
         * @param g Graphics reference.
         * @param image picture of the frame.
         * @param metadata raw metadata.
         * @param x x coordinate, where the frame begins.
         * @param y y coordinate, where the frame begins.
         * @param scale scale factor to be applied for painting.
         * @param imageWidth width of the frame as painted.
         * @param imageHeight height of the frame as painted.
         */
        void paint(Graphics g, Image image, String metadata, int x, int y, double scale, int imageWidth, int imageHeight);
    }

    private ImageIcon image = null;
    private long timestamp = -1;
    private String metadata = "";
    private ArrayList<MetadataPainter> metadataPainters = new ArrayList<>();
    private boolean showTimestamp = true;

    public void addMetadataPainter(MetadataPainter painter) {
        metadataPainters.add(painter);
    }

    public void setShowTimestamp(boolean showTimestamp) {
        this.showTimestamp = showTimestamp;
    }

    public void setFrame(FgFrame f) {
        if (f == null) {
            image = null;
            timestamp = -1;
            metadata = "";
            repaint();
            return;
        }
        image = new ImageIcon(f.getData());
        timestamp = f.getTimestamp().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        metadata = f.getMetadata();
        repaint();
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        repaint();
    }

    public void setNoVideo() {
        image = DefaultPhotoIcons.getDefaultVideoIcon();
        timestamp = -1;
        metadata = "";
        repaint();
    }

    public void setNoPhoto() {
        image = DefaultPhotoIcons.getDefaultPhotoIcon();
        timestamp = -1;
        metadata = "";
        repaint();
    }

    public boolean hasFrame() {
        if (image == null) {
            return false;
        }
        // Placeholder icons are matched by identity, so they never count as a real frame.
        if (image == DefaultPhotoIcons.getDefaultVideoIcon()) {
            return false;
        }
        if (image == DefaultPhotoIcons.getDefaultPhotoIcon()) {
            return false;
        }
        if (timestamp < 0) {
            return false;
        }
        return true;
    }

    /**
     * Saves panel frame to JPEG file.
     *
     * @param f destination file.
     * @throws IOException when unable to create file or write to it.
     */
    public void saveToFile(File f) throws IOException {
        if (f == null) {
            throw new IllegalArgumentException();
        }

        if (!hasFrame()) {
            throw new IllegalStateException();
        }

        if (f.exists()) {
            // An existing file is replaced; the delete result is not checked and ImageIO then
            // writes to the path.
            f.delete();
        }

        f.createNewFile();
        int w = image.getIconWidth();
        int h = image.getIconHeight();

        BufferedImage bufferedImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics g = bufferedImage.getGraphics();

        // The frame is drawn at its native size with scale 1, unlike the scaled on-screen drawing.
        image.paintIcon(null, g, 0, 0);

        // hasFrame has already guaranteed timestamp >= 0, which paintTimestamp requires.
        paintTimestamp(g, w, 5, 5);

        // Paint metadata
        for (MetadataPainter painter : metadataPainters) {
            painter.paint(g, image.getImage(), metadata, 0, 0, 1, w, h);
        }
        ImageIO.write(bufferedImage, "jpg", f);
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);

        if (image == null) {
            return;
        }

        int thisW = this.getWidth();
        int thisH = this.getHeight();
        if (thisW == 0 || thisH == 0) {
            return;
        }

        int imgW = image.getImage().getWidth(null);
        int imgH = image.getImage().getHeight(null);

        // The frame is letterboxed: it fills the side where it is relatively larger and is
        // centred. Example: a 640x480 frame in an 800x400 panel becomes 533x400 at x = 133.
        double ar = (double) imgW / (double) imgH;
        double thisAr = (double) thisW / (double) thisH;
        if (ar < thisAr) {
            imgH = thisH;
            imgW = (int) (imgH * ar);
        } else {
            imgW = thisW;
            imgH = (int) (imgW / ar);
        }

        // A very thin panel can round one side down to zero, so nothing is drawn.
        if (imgW == 0 || imgH == 0) {
            return;
        }

        int x = (thisW - imgW) / 2;
        int y = (thisH - imgH) / 2;

        g.drawImage(image.getImage(), x, y, imgW, imgH, null);

        if (timestamp >= 0) {
            paintTimestamp(g, imgW, x + 10, y + 10);
        }

        // Paint metadata
        for (MetadataPainter painter : metadataPainters) {
            // scale maps frame pixels to screen pixels so painters can place metadata on the drawn
            // image.
            double scale = (double) imgW / image.getImage().getWidth(null);
            painter.paint(g, image.getImage(), metadata, x, y, scale, imgW, imgH);
        }
    }

    private void paintTimestamp(Graphics g, int w, int x, int y) {
        if (!showTimestamp) {
            return;
        }

        if (timestamp < 0) {
            throw new IllegalStateException();
        }

        if (g == null) {
            throw new IllegalArgumentException();
        }

        if (w < 0) {
            throw new IllegalArgumentException();
        }

        if (x < 0) {
            throw new IllegalArgumentException();
        }

        if (y < 0) {
            throw new IllegalArgumentException();
        }

        Calendar c = new GregorianCalendar();
        // The local zone offset is subtracted to undo the shift made when the stream was
        // requested, giving a Date that formats back to local time.
        String s = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss")
                .format(new Date(timestamp - c.getTimeZone().getOffset(c.getTimeInMillis())));

        Font currentFont = g.getFont();
        Font newFont = new Font(currentFont.getName(), currentFont.getStyle(), 1);
        FontMetrics fm = g.getFontMetrics(newFont);
        // Grow the font until the text spans a quarter of the frame width
        while (fm.stringWidth(s) < 0.25 * w) {
            newFont = new Font(currentFont.getName(), currentFont.getStyle(), newFont.getSize() + 1);
            fm = g.getFontMetrics(newFont);
        }

        g.setFont(newFont);
        g.setColor(Color.GREEN);
        // drawString uses a baseline, so it is moved down by the font size to keep the text inside
        // the top-left corner.
        g.drawString(s, x, y + newFont.getSize());
    }
}

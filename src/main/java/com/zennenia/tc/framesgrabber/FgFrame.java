/*
 * Holds one decoded video frame together with its local capture time and a metadata string. create
 * decodes the raw bytes with ImageIO and turns the epoch-millisecond value into a LocalDateTime in
 * the system default zone. save draws the image, the timestamp and the metadata onto a fresh RGB
 * canvas using the default painters. It then writes the canvas as a JPEG named after the formatted
 * timestamp.
 */
package com.zennenia.tc.framesgrabber;

import com.zennenia.tc.Common;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javax.imageio.ImageIO;

public class FgFrame {
    private BufferedImage data;
    private LocalDateTime timestamp;
    private String metadata;
    
    private FgFrame(BufferedImage data, LocalDateTime timestamp, String metadata) {
        this.data = data;
        this.timestamp = timestamp;
        this.metadata = metadata;
    }
    
    public static FgFrame create(byte[] rawFrame, long rawTimestamp, String rawMetadata) throws IOException {
        BufferedImage thisData;
        try (ByteArrayInputStream rawFrameStream = new ByteArrayInputStream(rawFrame)) {
            // ImageIO.read returns null when no installed reader recognises the bytes, so data can
            // be null; save then does nothing.
            thisData = ImageIO.read(rawFrameStream);
        }
        catch (IOException e) {
            throw e;
        }
        // The result depends on the machine's default time zone, so the same raw value gives
        // different local times on differently configured hosts.
        LocalDateTime thisTimestamp = LocalDateTime.ofInstant(Instant.ofEpochMilli(rawTimestamp), ZoneId.systemDefault());
        return new FgFrame(thisData, thisTimestamp, rawMetadata);
    }
    
    public BufferedImage getData() {
        return this.data;
    }
    
    public LocalDateTime getTimestamp() {
        return this.timestamp;
    }

    public String getMetadata() {
        return this.metadata;
    }
    
    public void save() {
        if (this.data == null) {
            return;
        }
        int width = this.data.getWidth();
        int height = this.data.getHeight();
        // The canvas has no alpha channel, matching the JPEG output written below.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Rectangle rectangle = new Rectangle(0, 0, width, height);
        Graphics graphics = image.getGraphics();
        // Painters run in order, so later ones draw over earlier ones; all three get the full
        // image bounds, unlike FgVideoPanel, which passes on the rectangle returned by the data
        // painter.
        new FgDataPainter() {}.paint(graphics, rectangle, this.data);
        new FgTimestampPainter() {}.paint(graphics, rectangle, this.timestamp);
        new FgMetadataPainter() {}.paint(graphics, rectangle, this.metadata);
        graphics.dispose();
        try {
            // The path is relative, so the file lands in the working directory, and frames with
            // the same formatted timestamp overwrite each other.
            ImageIO.write(image, "jpg", new File(FgTimestampPainter.formatter.format(this.timestamp) + ".jpg"));
        }
        catch (IOException e) {
            Common.logException(e);
        }
    }
}

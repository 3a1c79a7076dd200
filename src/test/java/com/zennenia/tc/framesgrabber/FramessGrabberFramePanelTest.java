package com.zennenia.tc.framesgrabber;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Saving the frame shown in the frames-grabber panel (the archive's snapshot): the frame is written
 * at its own size and every metadata painter gets the frame's metadata with scale 1 and the frame
 * size. Runs headless.
 */
class FramessGrabberFramePanelTest {
    @TempDir
    Path dir;

    @Test
    void savesTheFrameWithItsMetadataPainted() throws Exception {
        BufferedImage picture = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        FgFrame frame = FgFrame.create(png.toByteArray(), 1_700_000_000_000L, "{\"faces\":[]}");

        List<String> calls = new ArrayList<>();
        FramessGrabberFramePanel panel = new FramessGrabberFramePanel();
        // Each call is recorded as one string, so a single assertEquals checks both the arguments
        // and the number of calls.
        panel.addMetadataPainter((Graphics g, Image image, String metadata, int x, int y, double scale, int width, int height) ->
                calls.add(metadata + " " + x + "," + y + " x" + scale + " " + width + "x" + height));
        assertFalse(panel.hasFrame());

        panel.setFrame(frame);
        File out = dir.resolve("frame.jpg").toFile();
        panel.saveToFile(out);

        assertTrue(panel.hasFrame());
        // There is exactly one call, at 0,0 with scale 1.0 and 40x30; the panel is never shown or
        // sized, so these values come from the frame alone.
        assertEquals(List.of("{\"faces\":[]} 0,0 x1.0 40x30"), calls);
        BufferedImage saved = ImageIO.read(out);
        // The saved image has the frame's own 40x30 size.
        assertEquals(40, saved.getWidth());
        assertEquals(30, saved.getHeight());
    }
}

package com.zennenia.tc.badges.base;

import com.zennenia.tc.badges.base.BadgeItem.BarcodeType;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A barcode item of a badge template, drawn as the badge editor draws it (no employee: the sample
 * digits) with the barcode fonts the program ships. Bars show as many dark/light changes along a
 * line across the item; the item's frame alone gives two.
 */
class TextBarcodeBadgeItemTest {

    private static int barEdges(BarcodeType type) {
        TextBarcodeBadgeItem item = (TextBarcodeBadgeItem) BadgeItemFactory.createBadgeItem(BadgeItemType.BARCODE, BadgeType.REGULAR);
        item.setBarcodeType(type);
        item.setBounds(0, 0, 600, 100);

        BufferedImage image = new BufferedImage(640, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 640, 120);
        item.render(null, g, 10, 10, false);
        g.dispose();

        int edges = 0;
        boolean dark = false;
        for (int x = 0; x < 640; x++) {
            boolean d = (image.getRGB(x, 60) & 0xFF) < 128;
            if (d != dark) edges++;
            dark = d;
        }
        return edges;
    }

    @Test
    void code39AndCode128ItemsDrawBars() {
        for (BarcodeType type : new BarcodeType[]{BarcodeType.CODE39, BarcodeType.CODE128}) {
            int edges = barEdges(type);
            assertTrue(edges > 40, type + " drew " + edges + " dark/light changes");
        }
    }
}

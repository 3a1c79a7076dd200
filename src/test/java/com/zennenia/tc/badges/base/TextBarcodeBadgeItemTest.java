package com.zennenia.tc.badges.base;

import com.zennenia.tc.badges.base.BadgeItem.BarcodeType;
import com.zennenia.tc.login.ClientLogin;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A barcode item of a badge template, drawn as the badge editor draws it (no employee: the sample
 * digits) with the barcode fonts the program ships. Bars show as many dark/light changes along a
 * line across the item; the item's frame alone gives two.
 */
class TextBarcodeBadgeItemTest {

    /**
     * The item is drawn at offset 10 with height 100, so row 60 crosses its middle. On white, its
     * frame alone gives two changes.
     */
    private static int barEdges(BarcodeType type) {
        TextBarcodeBadgeItem item = (TextBarcodeBadgeItem) BadgeItemFactory.createBadgeItem(BadgeItemType.BARCODE, BadgeType.REGULAR);
        item.setBarcodeType(type);
        item.setBounds(0, 0, 600, 100);

        BufferedImage image = new BufferedImage(640, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 640, 120);
        // With no employee, the sample digits are drawn.
        item.render(null, g, 10, 10, false);
        g.dispose();

        int edges = 0;
        boolean dark = false;
        for (int x = 0; x < 640; x++) {
            // The low byte is the blue channel, which is enough to tell dark from white here.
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
            // 40 is far above the frame's two changes, so only drawn bars pass.
            assertTrue(edges > 40, type + " drew " + edges + " dark/light changes");
        }
    }

    /**
     * A turned QR item on a badge placed away from the page corner (as the page generator places
     * badges): the code lands inside the item's place on that badge and the items after it are not
     * turned. The QR settings come from the database (MariaDB with the program's schema).
     */
    @Test
    void qrItemIsDrawnOnItsBadgeAndLeavesTheTransformAsItWas() {
        ClientLogin.asSeededOperator();
        QrBadgeItem item = (QrBadgeItem) BadgeItemFactory.createBadgeItem(BadgeItemType.QR, BadgeType.REGULAR);
        item.setBounds(0, 0, 200, 200);
        item.setRotate(90);

        BufferedImage image = new BufferedImage(700, 500, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 700, 500);
        // Drawn at (400, 250), so the item covers x 400..599 and y 250..449.
        item.render(null, g, 400, 250, false);
        // Checked before dispose: the rotation must be undone within render, or the items drawn
        // after it would be turned too.
        assertTrue(g.getTransform().isIdentity());
        g.dispose();

        boolean darkOnBadge = false, darkElsewhere = false;
        for (int x = 0; x < 700; x++)
            for (int y = 0; y < 500; y++) {
                boolean dark = (image.getRGB(x, y) & 0xFF) < 128;
                boolean onItem = x >= 400 && x < 600 && y >= 250 && y < 450;
                darkOnBadge |= dark && onItem;
                darkElsewhere |= dark && !onItem;
            }
        assertTrue(darkOnBadge);
        // Nothing dark may lie outside, so the turn has to keep the code inside the item's own
        // place.
        assertFalse(darkElsewhere);
    }
}

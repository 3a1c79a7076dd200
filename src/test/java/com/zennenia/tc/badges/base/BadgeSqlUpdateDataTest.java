package com.zennenia.tc.badges.base;

import com.zennenia.tc.Common;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What a badge item writes to its BADGEITEMS row when a badge is saved: Badge.updateDb joins the
 * item's SET fragments with commas and binds its parameters to the '?' marks in order, so the
 * fragments and the parameters have to line up. No database is needed.
 */
class BadgeSqlUpdateDataTest {

    /**
     * Counts the '?' marks over all fragments. This must equal the number of bound parameters.
     */
    private static long placeholders(List<String> fragments) {
        return fragments.stream().mapToLong(f -> f.chars().filter(c -> c == '?').count()).sum();
    }

    @Test
    void userTextItemWritesItsPlaceAndTextWithMatchingParameters() {
        // The factory returns a BadgeItem, and for TEXT on a REGULAR badge it is this subclass.
        UserTextBadgeItem item = (UserTextBadgeItem) BadgeItemFactory.createBadgeItem(BadgeItemType.TEXT, BadgeType.REGULAR);
        item.setName("Greeting");
        // The bounds appear as literal values in the fragments, not as parameters.
        item.setBounds(10, 20, 300, 40);
        item.setText("Welcome");

        BadgeSqlUpdateData data = new BadgeSqlUpdateData();
        item.getParam(data);

        assertTrue(data.queryStr.containsAll(List.of("TYPE='TEXT'", "XPOS=10", "YPOS=20", "WIDTH=300", "HEIGHT=40")));
        // A mismatch here would bind parameters to the wrong marks when the fragments are joined.
        assertEquals(placeholders(data.queryStr), data.queryParams.size());
        // the name is the first parameter, the text (as stored bytes) the last
        assertEquals("Greeting", data.queryParams.get(0));
        // The text is bound as bytes, so the comparison is by array content.
        assertArrayEquals(Common.strToBytes("Welcome"), (byte[]) data.queryParams.get(data.queryParams.size() - 1));
    }

    @Test
    void styledItemsStoreTheirStyleByName() {
        FIOTextBadgeItem fio = (FIOTextBadgeItem) BadgeItemFactory.createBadgeItem(BadgeItemType.FIO, BadgeType.REGULAR);
        // The second constant is used, and it is stored by its name() in a literal fragment.
        fio.setStyle(FIOTextBadgeItem.Style.values()[1]);
        BadgeSqlUpdateData data = new BadgeSqlUpdateData();
        fio.getParam(data);
        assertTrue(data.queryStr.contains("PARAM1='" + FIOTextBadgeItem.Style.values()[1].name() + "'"));
        assertEquals(placeholders(data.queryStr), data.queryParams.size());

        // on other badge types the full name is a plain text item without a style
        BadgeItem guestFio = BadgeItemFactory.createBadgeItem(BadgeItemType.FIO, BadgeType.GUEST);
        // The GUEST item gets its own data object, so its fragments are not mixed with the first
        // item's.
        BadgeSqlUpdateData guestData = new BadgeSqlUpdateData();
        guestFio.getParam(guestData);
        // No PARAM1 fragment at all, not even an empty one.
        assertTrue(guestData.queryStr.stream().noneMatch(f -> f.startsWith("PARAM1=")));
    }

    @Test
    void fixedImageItemStoresTheImageTheEditorLoaded() throws Exception {
        // the editor keeps a chosen picture as an ARGB image (BadgeEditFrame's image choice)
        BufferedImage picture = new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(Color.BLUE);
        g.fillRect(0, 0, 20, 10);
        g.dispose();
        ImageBadgeItem item = (ImageBadgeItem) BadgeItemFactory.createBadgeItem(BadgeItemType.IMG, BadgeType.REGULAR);
        // The image type is set before the picture is given.
        item.setImageType(ImageBadgeItem.ImageType.FIXED);
        item.setFixedImage(picture);

        BadgeSqlUpdateData data = new BadgeSqlUpdateData();
        item.getParam(data);

        assertTrue(data.queryStr.contains("IMG_TYPE='FIXED'"));
        // The picture is the last parameter as encoded bytes, and ImageIO must be able to read it
        // back.
        BufferedImage stored = ImageIO.read(new ByteArrayInputStream((byte[]) data.queryParams.get(data.queryParams.size() - 1)));
        assertNotNull(stored);
        assertEquals(20, stored.getWidth());
    }
}

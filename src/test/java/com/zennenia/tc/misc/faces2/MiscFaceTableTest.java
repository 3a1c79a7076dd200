package com.zennenia.tc.misc.faces2;

import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The image column shares one renderer for every row: a person without a thumbnail, painted after
 * a row with a photo, must show no photo.
 */
class MiscFaceTableTest {

    @Test
    void aPersonWithoutThumbnailShowsNoPhotoAfterARowWithOne() {
        TableCellRenderer renderer = new MiscFaceTable.ColumnModel().getColumn(0).getCellRenderer();
        JTable table = new JTable();
        // Painting a 4x4 image in row 0 first leaves an icon on the single shared label; the null
        // value painted for row 1 must reset it.
        renderer.getTableCellRendererComponent(table, new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), false, false, 0, 0);
        JLabel cell = (JLabel) renderer.getTableCellRendererComponent(table, null, false, false, 1, 0);
        assertNull(cell.getIcon());
    }
}

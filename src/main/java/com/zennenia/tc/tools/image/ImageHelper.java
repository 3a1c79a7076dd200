/*
 * Helpers for producing, loading, saving and sizing images. Raw 8-bit grayscale bytes become a
 * BufferedImage, and an employee's stored picture is read from the PERSONALIMG and IMGDATA tables
 * through a pooled connection. An image, or its bytes, can be written to a temporary JPEG file and
 * handed to FileViewerProcess for viewing. A file's pixel dimensions can be read from its header
 * to estimate decoded memory before loading it. Errors are logged, and loadEmpImage returns null
 * instead of throwing.
 */
package com.zennenia.tc.tools.image;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.tools.FileViewerProcess;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageHelper {

    // raw img data
    public static BufferedImage convertRawToBufferedImage(int imgWidth, int imgHeight, byte[] rawData) {
        // Expects one unsigned gray byte per pixel in row-major order, at least width × height
        // bytes, and a shorter array throws ArrayIndexOutOfBoundsException. setRGB maps each gray
        // to the nearest entry in the indexed type's palette, so some gray levels are stored only
        // approximately.
        BufferedImage image = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_BYTE_INDEXED);
        int i = 0;
        for (int y = 0; y < imgHeight; y++) {
            for (int x = 0; x < imgWidth; x++) {
                // Masking with 0xFF turns the signed byte into the range 0–255, so byte -1 becomes
                // gray 255 instead of a negative value.
                int g = (rawData[i++] & 0xFF);
                image.setRGB(x, y, new Color(g, g, g).getRGB());
            }
        }
        return image;
    }

    public static BufferedImage loadEmpImage(int empId, String empImageName) {
        // Non-positive ids return null before any pool connection is taken.
        if(empId<=0) {
            return null;
        }
        SqlConnection connection = null;
        ResultSet rs;
        try {
            connection = SqlPool.alloc();
            // With a name, the picture with that name is chosen; without one, the picture with the
            // lowest ORDER_IDX is chosen. The MSSQL queries use TOP 1 and the others use LIMIT 1,
            // giving the same single-row result.
            if (empImageName != null && !empImageName.isEmpty()) {
                if(SqlConnectionFactory.getDbmsType() == SqlConnection.DbmsType.EXTERNAL_MSSQL) {
                    rs = connection.query("SELECT TOP 1 DATA FROM PERSONALIMG P INNER JOIN IMGDATA I ON (P.IMGDATA_ID = I.ID) WHERE EMP_ID=" + empId + " AND NAME=?", empImageName);
                } else {
                    rs = connection.query("SELECT DATA FROM PERSONALIMG P INNER JOIN IMGDATA I ON (P.IMGDATA_ID = I.ID) WHERE EMP_ID=" + empId + " AND NAME=? LIMIT 1", empImageName);
                }
            } else {
                if(SqlConnectionFactory.getDbmsType() == SqlConnection.DbmsType.EXTERNAL_MSSQL) {
                    rs = connection.query("SELECT TOP 1 DATA FROM PERSONALIMG P INNER JOIN IMGDATA I ON (P.IMGDATA_ID = I.ID) WHERE EMP_ID=" + empId + " ORDER BY ORDER_IDX ASC");
                } else {
                    rs = connection.query("SELECT DATA FROM PERSONALIMG P INNER JOIN IMGDATA I ON (P.IMGDATA_ID = I.ID) WHERE EMP_ID=" + empId + " ORDER BY ORDER_IDX ASC LIMIT 1");
                }
            }

            if (rs.next()) {
                byte[] dbBuffer = rs.getBytes("DATA");
                // ImageIO.read returns null when no reader recognises the bytes, so null from this
                // method means either no row or a picture that cannot be decoded.
                return ImageIO.read(new ByteArrayInputStream(dbBuffer));
            }
            return null;
        } catch (SQLException | IOException e) {
            Common.logException(e);
            return null;
        } finally {
            // Runs on every path, including the early returns above, so the pooled connection is
            // handed back.
            SqlPool.release(connection);
        }
    }

    public static void imgBytesToFileAndOpen(byte[] imgBytes) {
        if (imgBytes == null) return;

        File xFile;

        try {
            // The .jpg suffix lets the viewer pick a handler by extension, while the bytes are
            // written as given, whatever their format.
            xFile = File.createTempFile("personal_img-tmp", ".jpg");
        } catch (IOException xEx) {
            Common.logException(xEx);
            Common.error(MainWindow.get(), "Failed to create file (IOException):" + xEx.getMessage());
            return;
        }
        // Removal waits until the JVM exits, so the file stays in place while the viewer opened
        // below uses it.
        xFile.deleteOnExit();
        FileOutputStream fo;
        try {
            fo = new FileOutputStream(xFile);
            fo.write(imgBytes);
            fo.flush();
            fo.close();
        } catch (IOException x) {
            Common.logException(x);
            Common.error(MainWindow.get(),
                    Common.getStr("PersonalTab.Edit.AttachedImgDialog.SaveImgError")
            );
            return;
        } // catch

        // Only reached when the file was fully written, because both failure paths return after
        // showing an error dialog.
        FileViewerProcess.processStart(xFile);
    }

    public static void imgToFileAndOpen(BufferedImage img) {
        byte[] bytes = null;

        if (img != null) {
            try {
                // Redrawing onto an opaque 3-byte BGR image drops any alpha channel, which the
                // JPEG writer cannot encode. Transparent pixels come out black.
                BufferedImage bimage = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
                Graphics2D gr = bimage.createGraphics();
                gr.drawImage(img, 0, 0, null);
                gr.dispose();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(bimage, "jpg", baos);
                bytes = baos.toByteArray();
                baos.close();
            } catch (IOException xIOE) {
                Common.logException(xIOE);
            }

            // If encoding failed, nothing is written or opened, and the failure is only logged.
            if (bytes != null) {
                ImageHelper.imgBytesToFileAndOpen(bytes);
            }
        }
    }

    public static boolean canLoad4KImage(File file) throws IOException {
        // 3840 × 2160 × 4 = 33,177,600 bytes, a 4K frame at four bytes per pixel. The product fits
        // in an int before it is widened to long.
        long maxImageBufferedMemory = 3840 * 2160 * 4;
        return ImageHelper.canLoadImage(file, maxImageBufferedMemory);
    }
    
    /**
     * Reads only the first image's width and height from the file header, so no pixels are
     * decoded. Returns false when no ImageIO reader recognises the format.
     */
    public static boolean canLoadImage(File file, long maxBytes) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                return false;
            }

            ImageReader reader = readers.next();
            try {
                // Seek-forward-only mode and ignoring metadata keep the reader from caching or
                // parsing more than the header needs.
                reader.setInput(in, true, true);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);

                // Widening before multiplying avoids int overflow: 50,000 × 50,000 × 4 is
                // 10,000,000,000, beyond the int range. Under the 4K limit, a 4000 × 3000 image
                // needs 48,000,000 bytes and is rejected.
                long estimatedBytes = (long) width * (long) height * 4L;
                return estimatedBytes <= maxBytes;
            } finally {
                // Disposing frees the reader's resources even when reading the size throws.
                reader.dispose();
            }
        }
    }
}

/*
 * Caches downscaled employee photos in memory, keyed by employee ID. load() reads photo bytes from
 * the database for available employees. It decodes each with ImageIO and shrinks it to fit within
 * 150x100, keeping the aspect ratio. getById() then reads from that cache, so every lookup returns
 * null until load() has run.
 */
package com.zennenia.tc.misc.faces2;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.sql.ResultSet;
import java.util.HashMap;

import javax.imageio.ImageIO;

public class MiscFaceLib {

    private static int MAX_WIDTH = 150;
    private static int MAX_HEIGHT = 100;

    /**
     * Holds only photos that decoded successfully, and is rebuilt from scratch on each load()
     * call.
     */
    private HashMap<Integer, Image> empToImage = new HashMap<>();

    public void load() {
        // Because the cache is cleared first, a failed query leaves only the rows read before the
        // failure.
        empToImage.clear();
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();

            // select photos of all available employees
            String query;
            query = String.format("SELECT ID,HIRES_RASTER FROM PHOTO WHERE ID IN (SELECT ID FROM PERSONAL WHERE TYPE='EMP' AND STATUS='AVAILABLE')");
            ResultSet sqlRes = xSqlConnection.query(query);
            while (sqlRes.next()) {
                int id = sqlRes.getInt("ID");
                Image img = loadImage(sqlRes.getBytes("HIRES_RASTER"));
                if (img != null)
                    empToImage.put(id, img);
            }
        } catch (Exception e) {
            Common.logException(e);
            e.printStackTrace();
            return;
        } finally {
            // Runs on success and failure alike, so the connection always goes back to the pool.
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
    }

    private Image loadImage(byte[] data) {
        try {
            ByteArrayInputStream s = new ByteArrayInputStream(data);

            BufferedImage image = ImageIO.read(s);
            double srcWidth, srcHeight;
            double srcWidthFactor, srcHeightFactor;
            srcWidth = image.getWidth();
            srcHeight = image.getHeight();
            // A factor above 1 means that side is too large; for example, 600x300 gives factors of
            // 4 and 3.
            srcWidthFactor = srcWidth / MAX_WIDTH;
            srcHeightFactor = srcHeight / MAX_HEIGHT;

            if (srcWidthFactor <= 1 && srcHeightFactor <= 1)
                return image;   // no need to scale image

            // scale image while we don't lose aspect

            double dstWidth, dstHeight;
            // Dividing both sides by the larger factor keeps the aspect ratio and fits both
            // limits: 600x300 divided by 4 gives 150x75, and adding 0.5 rounds to the nearest
            // pixel.
            double factor = Math.max(srcWidthFactor, srcHeightFactor);
            dstWidth = srcWidth / factor;
            dstHeight = srcHeight / factor;
            return image.getScaledInstance((int) (dstWidth + 0.5), (int) (dstHeight + 0.5), Image.SCALE_DEFAULT);
        } catch (Exception e) {
            Common.logException(e);
            e.printStackTrace();
            // Bytes that cannot be decoded end here, and load() skips the null.
            return null;
        }
    }

    public Image getById(int id) {
        return empToImage.get(id);
    }
}

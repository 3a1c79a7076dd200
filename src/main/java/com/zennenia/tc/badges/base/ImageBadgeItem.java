/*
 * Draws a badge element showing a picture taken either from an image stored with the item (FIXED)
 * or from an employee's stored picture rows (EMP), fitted inside the element while keeping the
 * picture's aspect ratio. readParam fills the type, picture name and fixed image from a result
 * row, and getParam appends matching SET fragments and parameters to the update data. render
 * chooses the source on each call, so EMP pictures are queried from the database every time the
 * element is drawn. A missing picture shows as a gray rectangle, and any rotation or
 * rendering-hint change made for drawing is undone before returning.
 */
package com.zennenia.tc.badges.base;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.imageio.ImageIO;
import javax.swing.JDialog;

public class ImageBadgeItem extends BadgeItem {
    /**
     * NOT_SET means no source was chosen; render treats it like a failed load and draws the gray
     * placeholder.
     */
    public enum ImageType {
        NOT_SET, FIXED, EMP
    }

    private ImageType imageType = ImageType.NOT_SET;
    private String empImageName; //can be used only with ImageType.EMP
    private BufferedImage fixedImage = null; //can be used only with ImageType.FIXED

    public ImageBadgeItem() {
        super();
    }

    @Override
    public boolean isResizeable() {
        return true;
    }

    public void setFixedImage(BufferedImage image) {
        this.fixedImage = image;
    }

    public ImageType getImageType() {
        return imageType;
    }

    public void setImageType(ImageType imageType) {
        this.imageType = imageType;
    }

    public String getEmpImageName() {
        return empImageName;
    }

    public void setEmpImageName(String empImageName) {
        this.empImageName = empImageName;
    }

    /**
     * Returns the decoded first matching picture, or null when the id is zero or negative, no row
     * matches, or reading or decoding fails (errors are logged). With a name set, the row with
     * that NAME is used; otherwise the row with the lowest ORDER_IDX. MSSQL needs TOP 1 where
     * other databases use LIMIT 1. The pooled connection is released in finally on every path
     * after allocation, including the early return on no rows.
     */
    private BufferedImage loadEmpImage(int empId) {
        if(empId<=0) return null;

        SqlConnection connection = SqlPool.alloc();
        try {
            ResultSet resultSet;
            if(empImageName!=null && !empImageName.isEmpty()) {
                if (SqlConnectionFactory.getDbmsType() == SqlConnection.DbmsType.EXTERNAL_MSSQL)
                    resultSet = connection.query("SELECT TOP 1 DATA FROM PERSONALIMG WHERE EMP_ID=" + empId + " AND NAME=?", new Object[]{Common.strToBytes(empImageName)});
                else
                    resultSet = connection.query("SELECT DATA FROM PERSONALIMG WHERE EMP_ID=" + empId + " AND NAME=? LIMIT 1", new Object[]{Common.strToBytes(empImageName)});
            } else {
                if (SqlConnectionFactory.getDbmsType() == SqlConnection.DbmsType.EXTERNAL_MSSQL)
                    resultSet = connection.query("SELECT TOP 1 DATA FROM PERSONALIMG WHERE EMP_ID=" + empId + " ORDER BY ORDER_IDX ASC");
                else
                    resultSet = connection.query("SELECT DATA FROM PERSONALIMG WHERE EMP_ID=" + empId + " ORDER BY ORDER_IDX ASC LIMIT 1");
            }
            // No picture row yields null, which render turns into the gray placeholder.
            if (!resultSet.next()) return null;
            byte[] data = resultSet.getBytes("DATA");
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (SQLException | IOException e) {
            Common.logException(e);
            return null;
        } finally {
            SqlPool.release(connection);
        }
    }

    /**
     * Returns the largest rectangle of ratio ar that fits in bounds, centered in it; a negative ar
     * returns bounds unchanged. Example: bounds 200x100 at (10,20) with ar 1.0 give a panel ratio
     * of 2 > 1, so height 100 and width 100, x = (200-100)/2+10 = 60, y = 20.
     */
    private Rectangle getImageBounds(Rectangle bounds, double ar) {
        if (ar < 0) {
            return bounds;
        }
        Rectangle componentBounds = new Rectangle();
        double panelAspectRatio = bounds.getWidth() / bounds.getHeight();
        if (panelAspectRatio > ar) {
            componentBounds.height = (int) bounds.getHeight();
            componentBounds.width = (int) (bounds.getHeight() * ar);
        } else {
            componentBounds.width = (int) bounds.getWidth();
            componentBounds.height = (int) (bounds.getWidth() / ar);
        }
        componentBounds.x = (int) ((bounds.getWidth() - componentBounds.width) / 2.0) + bounds.x;
        componentBounds.y = (int) ((bounds.getHeight() - componentBounds.height) / 2.0) + bounds.y;
        return componentBounds;
    }

    /**
     * Copies img into a new ARGB image of the same size, drawn at the origin.
     */
    private BufferedImage redrawImage(BufferedImage img) {
        BufferedImage bi = new BufferedImage(
                img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = (Graphics2D) bi.getGraphics();
        g2d.drawImage(img, 0, 0, null);
        return bi;
    }

    /**
     * Applies each BadgePrint.Force* setting that is on as one quality hint on xTarget and returns
     * the hints in place before the call; callers must pass that return value back to
     * setRenderingHints after drawing.
     */
    public static RenderingHints modifyRenderingHints(Graphics2D xTarget) {
        RenderingHints xRenderHintsOriginal = xTarget.getRenderingHints();

        //make a copy of the render hints,
        //because we're going to be destructively altering them
        RenderingHints xRH = (RenderingHints) xRenderHintsOriginal.clone();

        //put the hints that we want in the copy
        if (Configuration.get().getValueBoolean("BadgePrint.ForceAntialiasing"))
            xRH.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (Configuration.get().getValueBoolean("BadgePrint.ForceInterpolation"))
            xRH.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        if (Configuration.get().getValueBoolean("BadgePrint.ForceColorRendering"))
            xRH.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        if (Configuration.get().getValueBoolean("BadgePrint.ForceRendering"))
            xRH.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        if (Configuration.get().getValueBoolean("BadgePrint.ForceStrokeControl"))
            xRH.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
        if (Configuration.get().getValueBoolean("BadgePrint.ForceDithering"))
            xRH.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);

        //set the render hints to the modified set
        xTarget.setRenderingHints(xRH);
        //return the unmodified rendering hints
        return xRenderHintsOriginal;
    }

    @Override
    public void render(BadgeSourceData xSourceData, Graphics2D xTarget, int iX, int iY, boolean isSelected) {
        AffineTransform originalAT = xTarget.getTransform();
        if (getRotate() != 0) {
            // The constant is degrees per radian, so getRotate() is in degrees; rotation is about
            // the element's center.
            xTarget.rotate(getRotate() / 57.29577951308232, iX + getX() + getWidth() / 2, iY + getY() + getHeight() / 2);
        }

        BufferedImage image = null;
        if (imageType == ImageType.FIXED) {
            image = fixedImage;
        } else if (imageType == ImageType.EMP && xSourceData!=null) {
            image = loadEmpImage(xSourceData.getEmpId());
        }

        int x = iX + getX();
        int y = iY + getY();

        // Gray fill covers NOT_SET, EMP without source data (preview), and any failed or empty
        // load.
        if (image == null) {
            xTarget.setColor(Color.GRAY);
            xTarget.fillRect(x, y, getWidth(), getHeight());
        } else {
            // Picture ratio width/height, e.g. 300x400 gives 0.75, passed to getImageBounds for
            // letterboxing.
            double dAr = (double) image.getWidth() / (double) image.getHeight();
            Rectangle imageRect = getImageBounds(new Rectangle(x, y, getWidth(), getHeight()), dAr);

            RenderingHints xRenderHintsOriginal = modifyRenderingHints(xTarget);
            xTarget.drawImage(image, imageRect.x, imageRect.y, imageRect.width, imageRect.height, null);
            xTarget.setRenderingHints(xRenderHintsOriginal);
        }
        // The transform is restored before drawing bounds, so the selection and default outlines
        // are drawn unrotated.
        if (getRotate() != 0) {
            xTarget.setTransform(originalAT);
        }
        if (isSelected) {
            renderSelectionBounds(xTarget, iX, iY);
        } else if (xSourceData == null) {
            renderDefaultBounds(xTarget, iX, iY);
        }
    }

    @Override
    public void readParam(JDialog xOwner, ResultSet xSqlRes) {
        super.readParam(xOwner, xSqlRes);

        try {
            String imgType = xSqlRes.getString("IMG_TYPE");
            // Reset first so a null or empty IMG_TYPE column leaves the type as NOT_SET rather
            // than a previous value.
            imageType = ImageType.NOT_SET;
            if (imgType != null && !imgType.isEmpty())
                imageType = ImageType.valueOf(imgType);

            empImageName = Common.bytesToStr(xSqlRes.getBytes("IMG_NAME"));
        } catch (SQLException xE) {
            Common.logException(xE);
        }

        // A separate try keeps a failed image decode from discarding the type and name already
        // read. BINDATA is read only for FIXED, and null bytes leave the current fixedImage
        // unchanged.
        try {
            if (imageType == ImageType.FIXED) {
                byte[] b = xSqlRes.getBytes("BINDATA");
                if (b != null) {
                    ByteArrayInputStream stream = new ByteArrayInputStream(b);
                    fixedImage = ImageIO.read(stream);
                }
            }
        } catch (Exception xE) {
            Common.logException(xE);
        }
    }

    @Override
    public void getParam(BadgeSqlUpdateData updateData) {
        super.getParam(updateData);
        try {
            // FIXED with an image is stored as JPEG bytes. JPEG holds no alpha channel, so an
            // image with alpha is first flattened onto a white background.
            if (imageType == ImageType.FIXED && fixedImage != null) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                BufferedImage out = fixedImage;
                if (fixedImage.getColorModel().hasAlpha()) {
                    out = new BufferedImage(fixedImage.getWidth(), fixedImage.getHeight(), BufferedImage.TYPE_INT_RGB);
                    Graphics2D g2d = out.createGraphics();
                    g2d.drawImage(fixedImage, 0, 0, Color.WHITE, null);
                    g2d.dispose();
                }
                // ImageIO.write returns false when no writer fits; raising IOException sends this
                // to the log and appends nothing to the update.
                if (!ImageIO.write(out, "jpg", buffer))
                    throw new IOException("No JPEG writer for fixed image");
                byte[] data = buffer.toByteArray();

                updateData.queryStr.add("IMG_TYPE='FIXED'");
                updateData.queryStr.add("BINDATA=?");
                updateData.queryParams.add(data);
            } else if (imageType == ImageType.EMP) {
                String imgName = "";
                if (empImageName != null) imgName = empImageName;

                updateData.queryStr.add("IMG_TYPE='EMP'");
                updateData.queryStr.add("IMG_NAME=?");
                updateData.queryParams.add(Common.strToBytes(imgName));
                updateData.queryStr.add("BINDATA=NULL");
            } else {
                updateData.queryStr.add("IMG_TYPE='FIXED'");
                updateData.queryStr.add("BINDATA=NULL");
            }
        } catch (Exception xE) {
            Common.logException(xE);
        }
    }
}

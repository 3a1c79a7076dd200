/*
 * Builds five placeholder icons once and hands them out through static getters. The first getter
 * call creates the single instance and runs init. init renders each icon with createIconImpl from
 * a bundled image name, a label key prefix and a target aspect ratio. createIconImpl crops the
 * bundled image to that ratio, centers it on a transparent canvas, and draws two localized text
 * lines near the bottom. Later calls return the same ImageIcon objects, so every caller shares
 * them.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public class DefaultPhotoIcons {

    private static DefaultPhotoIcons instance;

    /**
     * These fields are set only in init and are not reassigned afterwards.
     */
    private ImageIcon defaultEmpPhotoIcon;
    private ImageIcon defaultCarPhotoIcon;
    private ImageIcon defaultVideoIcon;
    private ImageIcon loadingVideoIcon;
    private ImageIcon defaultPhotoIcon;

    private DefaultPhotoIcons() {
    }

    private void init() {
        // The two photo icons use ratio 1.0 (square). The three video-style icons use 4:3 and
        // share one source image, differing only in their label keys.
        defaultEmpPhotoIcon = createIconImpl("default-photo-emp.gif", "DefaultPhoto.Text", 1.0, Color.WHITE);
        defaultCarPhotoIcon = createIconImpl("default-photo-car.gif", "DefaultPhoto.Text", 1.0, Color.WHITE);
        defaultVideoIcon = createIconImpl("default-video.gif", "DefaultVideo.Text", 4.0/3.0, Color.WHITE);
        loadingVideoIcon = createIconImpl("default-video.gif", "LoadingVideo.Text", 4.0/3.0, Color.WHITE);
        defaultPhotoIcon = createIconImpl("default-video.gif", "DefaultEventPhoto.Text", 4.0/3.0, Color.WHITE);
    }

    /**
     * Returns a new icon sized to the largest box of the given width/height ratio that fits inside
     * the source image. Example: a 100x100 source at 4/3 has ratio 1.0, which is not above 1.333,
     * so the width stays 100 and the height becomes (int)(100/1.333) = 75.
     */
    private ImageIcon createIconImpl(String iconResourceName, String labelPath, double aspectRatio, Color defaultColor) {

        ImageIcon sourceImageIcon = Common.createImageIcon(iconResourceName);
        Image sourceImage = sourceImageIcon.getImage();
        int imageWidth = sourceImageIcon.getIconWidth();
        int imageHeight = sourceImageIcon.getIconHeight();
        double panelAspectRatio = (double) imageWidth / imageHeight;
        int buffImageHeight;
        int buffImageWidth;
        // A source wider than the target keeps its full height and narrows the width; otherwise it
        // keeps its full width and the height shrinks.
        if (panelAspectRatio > aspectRatio) {
            buffImageHeight = imageHeight;
            buffImageWidth = (int)(imageHeight * aspectRatio);
        } else {
            buffImageWidth = imageWidth;
            buffImageHeight = (int)(imageWidth / aspectRatio);
        }
        BufferedImage image = new BufferedImage(buffImageWidth, buffImageHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D imageGraphics = (Graphics2D) image.getGraphics();
        imageGraphics.setColor(defaultColor);
        imageGraphics.drawRect(0, 0, buffImageWidth, buffImageHeight);

        // The label key gets the suffix "1" for the upper text line and "2" for the lower one.
        String iconText1 = Common.getStr(labelPath + "1");
        String iconText2 = Common.getStr(labelPath + "2");

        Font font = Common.getDefaultFont().deriveFont(Font.BOLD, 16.0f);

        Rectangle2D textBounds = font.getStringBounds(iconText1, imageGraphics.getFontRenderContext());
        int textBoundsWidth1 = (int)textBounds.getWidth();
        int textBoundsHeight1 = (int)textBounds.getHeight();

        textBounds = font.getStringBounds(iconText2, imageGraphics.getFontRenderContext());
        int textBoundsWidth2 = (int)textBounds.getWidth();
        int textBoundsHeight2 = (int)textBounds.getHeight();

        // The offsets are zero or negative, so the source is centered and whatever overflows the
        // canvas is cropped. In the 100x100 example the y offset is (75-100)/2 = -12.
        imageGraphics.drawImage(sourceImage, (buffImageWidth-imageWidth) / 2, (buffImageHeight-imageHeight) / 2, null);

        int bottomIdent = 5;
        // Each line is centered horizontally by subtracting half its measured width from half the
        // canvas width.
        int string1XPos = image.getWidth() / 2 - textBoundsWidth1 / 2;
        // The second line's baseline sits bottomIdent pixels above buffImageHeight. The first line
        // sits above it by the second line's height, so the two lines do not overlap.
        int string1YPos = buffImageHeight - textBoundsHeight2 - bottomIdent;
        int string2XPos = image.getWidth() / 2 - textBoundsWidth2 / 2;
        int string2YPos = buffImageHeight - bottomIdent;

        imageGraphics.setFont(font);
        imageGraphics.setColor(Color.WHITE);
        imageGraphics.drawString(iconText1, string1XPos, string1YPos);
        imageGraphics.drawString(iconText2, string2XPos, string2YPos);

        return new ImageIcon(image);
    }

    /**
     * Creates the instance on first use. init must run before any icon field is read, or the
     * getters would return null.
     */
    private static DefaultPhotoIcons get() {
        if (instance == null) {
            instance = new DefaultPhotoIcons();
            instance.init();
        }
        return instance;
    }
    
    public static ImageIcon getDefaultEmpPhotoIcon() {
        return get().defaultEmpPhotoIcon;
    }

    public static ImageIcon getDefaultCarPhotoIcon() {
        return get().defaultCarPhotoIcon;
    }

    public static ImageIcon getDefaultVideoIcon() {
        return get().defaultVideoIcon;
    }

    public static ImageIcon getLoadingVideoIcon() {
        return get().loadingVideoIcon;
    }

    public static ImageIcon getDefaultPhotoIcon() {
        return get().defaultPhotoIcon;
    }

}

/*
 * Wraps a native face-template library behind a lazily created singleton that is available only on
 * Windows. getInstance opens the native handle once through initImpl, passing the data directory,
 * and returns null if that throws. getTemplate converts any AWT Image into a packed
 * 3-byte-per-pixel RGB buffer. It then passes that buffer's width, height, row stride and bytes to
 * the native extractor along with the handle. close releases the handle and zeroes it, after which
 * getTemplate throws; sInstance still refers to the closed object, so getInstance does not open a
 * new handle afterwards.
 */
package com.zennenia.tc.platform.biosmart;

import com.zennenia.tc.Common;
import com.zennenia.tc.OsType;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.Arrays;

/**
 * JNI interface to BioSmart Face SDK
 */
public final class BioSmartFaceSdk {
    /**
     * Relative directory handed to initImpl, used only when the singleton is first created.
     */
    private static final String sdkDataPath = "face-sdk/data";

    // Native data structures
    public static final class Template {
        /**
         * Result of one native extraction: two status codes and the template bytes. No Java code
         * here constructs one; instances come back from getTemplateImpl.
         */
        public final int errorCode;
        public final int bsSdkErrorCode;
        public final byte[] data;

        public Template(int errorCode, int bsSdkErrorCode, byte[] data) {
            this.errorCode = errorCode;
            this.bsSdkErrorCode = bsSdkErrorCode;
            this.data = data;
        }
    }

    // Native implementation
    private static native long initImpl(String sdkDataPath);
    private static native void closeImpl(long handle);
    private static native Template getTemplateImpl(long handle,
            int imageWidth, int imageHeight, int imageBytesPerLine, byte[] rgbBuffer);

    // BioSmartFaceSdk members
    private static BioSmartFaceSdk sInstance = null;

    private BioSmartFaceSdk(long handle) {
        this.handle = handle;
    }

    /**
     * Native handle; zero marks a closed instance, and both getTemplate and close test for it.
     */
    private long handle;

    // Creates the singleton instance of Face SDK
    public static synchronized BioSmartFaceSdk getInstance() {
        // The OS check runs before the cached instance is returned, so even an existing singleton
        // is refused on other systems.
        if (Common.getOsType() != OsType.WINDOWS) {
            throw new IllegalStateException("Unsupported OS type");
        }

        // Catching Throwable also covers UnsatisfiedLinkError from an unloaded native library. The
        // caller then gets null, and because sInstance stays null the next call tries again.
        try {
            if (sInstance == null) {
                sInstance = new BioSmartFaceSdk(initImpl(sdkDataPath));
            }
        } catch (Throwable ex) {
            Common.logException("Unable to create instance of BioSmartFaceSdk.",
                    new RuntimeException(ex));
            return null;
        }
        return sInstance;
    }

    public Template getTemplate(Image image) {
        if (handle == 0) {
            throw new IllegalStateException("BioSmartFaceSdk has been closed");
        }
        return getTemplateFromDecodedImage(handle, decodeImage(image));
    }

    public void close() {
        // Zeroing the handle after the first close makes any later close a no-op.
        if (handle != 0) {
            closeImpl(handle);
            handle = 0;
        }
    }

    // Utilities
    private static class RGBImageData {
        private int width;
        private int height;
        private int bytesPerLine;
        private byte[] rgbBuffer;
    }

    private static RGBImageData decodeImage(Image image) {
        // Drawing onto a TYPE_3BYTE_BGR image normalizes any source format into one byte array
        // holding 3 bytes per pixel in B, G, R order. An image that is not yet loaded reports
        // width -1, and the BufferedImage constructor then throws.
        BufferedImage bgrImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
        bgrImage.getGraphics().drawImage(image, 0, 0, null);

        RGBImageData rgbImageData = new RGBImageData();
        rgbImageData.width = bgrImage.getWidth();
        rgbImageData.height = bgrImage.getHeight();
        // Rows of this buffer carry no padding, so the stride is 3 × width; a 640-pixel row is
        // 1920 bytes.
        rgbImageData.bytesPerLine = 3 * bgrImage.getWidth();
        byte[] bgrBuffer = ((DataBufferByte) bgrImage.getRaster().getDataBuffer()).getData();
        // The swap below works on this copy, leaving the raster of bgrImage untouched.
        rgbImageData.rgbBuffer = Arrays.copyOf(bgrBuffer, bgrBuffer.length);

        // Convert from BGR to RGB
        for (int idx = 0; idx < bgrBuffer.length; idx += 3) {
            // Swaps bytes 0 and 2 of each pixel: a pixel stored as 10, 20, 30 (B, G, R) becomes
            // 30, 20, 10.
            byte blue = rgbImageData.rgbBuffer[idx];
            rgbImageData.rgbBuffer[idx] = rgbImageData.rgbBuffer[idx + 2];
            rgbImageData.rgbBuffer[idx + 2] = blue;
        }

        return rgbImageData;
    }

    private static Template getTemplateFromDecodedImage(long handle, RGBImageData rgbImageData) {
        return getTemplateImpl(handle, rgbImageData.width, rgbImageData.height, rgbImageData.bytesPerLine,
                rgbImageData.rgbBuffer);
    }
}

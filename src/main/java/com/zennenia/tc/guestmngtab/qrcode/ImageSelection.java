package com.zennenia.tc.guestmngtab.qrcode;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Clipboard content holding one image (e.g. a QR code), offered as DataFlavor.imageFlavor.
 */
public class ImageSelection implements Transferable {
    private final Image image;

    public ImageSelection(Image image) {
        this.image = image;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        // A new array is built on each call, so a caller changing it does not change what this
        // object offers.
        return new DataFlavor[] {DataFlavor.imageFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return DataFlavor.imageFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor))
            throw new UnsupportedFlavorException(flavor);
        // The image is returned exactly as given to the constructor, which does not check it for
        // null.
        return image;
    }
}

package com.zennenia.tc.tools;

import java.io.File;

/**
 * Shows an image file in the viewer the operating system associates with it.
 */
public final class ImageViewer {

    /**
     * Not meant to be instantiated; the only member is static.
     */
    private ImageViewer() {
    }

    public static void openImage(File imageFile) {
        FileViewerProcess.processStart(imageFile);
    }
}

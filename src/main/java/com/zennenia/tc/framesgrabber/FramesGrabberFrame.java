package com.zennenia.tc.framesgrabber;

/**
 * Bean which represents the single frame. Contains timestamp and image bytes.
 */
public class FramesGrabberFrame {

    private byte[] image;
    private long timestamp;
    private int size;

    /**
     * The array is kept as passed, not copied, and size is not checked against image.length.
     */
    public FramesGrabberFrame (byte[] image, long timestamp, int size) {
        this.image = image;
        this.timestamp = timestamp;
        this.size = size;
    }

    public long getTimestamp () {
        return timestamp;
    }

    public byte[] getImage () {
        return image;
    }

    public int getSize () {
        return size;
    }
}

/*
 * Holds one stored frame: its encoded image bytes, its timestamp and a byte count that callers set
 * to the image length.
 */
package com.zennenia.tc.tools.framesgrabber;

public class Frame {
	private byte[] image;
	private long timestamp;
	private int size;
	
	public Frame(byte[] image, long timestamp, int size) {
		this.image = image;
		this.timestamp = timestamp;
		this.size = size;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public byte[] getImage() {
		return image;
	}
	
	public int getSize() {
		return size;
	}
}

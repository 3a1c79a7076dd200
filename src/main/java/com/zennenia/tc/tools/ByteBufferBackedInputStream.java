/*
 * An InputStream that reads the wrapped stream in chunks into a ByteBuffer and hands out bytes
 * from it one at a time. readLine builds lines from those bytes, taking each byte as one char, and
 * ends a line at LF, CRLF or end of stream.
 */
package com.zennenia.tc.tools;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class ByteBufferBackedInputStream extends InputStream {
	
	private InputStream input;
	private ByteBuffer buffer;
	
	public ByteBufferBackedInputStream(InputStream i, int size) {
		this.input = i;
		this.buffer = ByteBuffer.allocate(size);
		// Flipping the fresh buffer sets its limit to 0, so the first read finds nothing remaining
		// and refills.
		this.buffer.flip();
	}
	
	public ByteBufferBackedInputStream(InputStream i) {
		this(i, 1024*64);
	}
	
	@Override
	public void close() throws IOException {
		this.buffer.clear();
		input.close();
	}
	
	@Override
	public int read() throws IOException {
		
		if(this.buffer.hasRemaining())
			return this.buffer.get() & 0xFF;
		
		// Read up to the full capacity, then clear, put and flip so that only the r bytes just
		// read are served.
		byte[] bytes = new byte[this.buffer.capacity()];
		int r = this.input.read(bytes);
		if(r == -1)
			return -1;
		
		this.buffer.clear();
		this.buffer.put(bytes, 0, r);
		this.buffer.flip();
		
		return this.buffer.get() & 0xFF;
		
	}
	
	
	public String readLine() throws IOException {
		
		StringBuffer sb = new StringBuffer();
		for(;;) {
			int r = this.read();
			if(r == -1) {
				String s = sb.toString();
				// Returns null only when the stream ends with no pending characters, so a last
				// line without a terminator is still returned.
				if(s.isEmpty())
					return null;
				return s;
			}
			if(r == 13) {
				int rr = this.read();
				if(rr == -1) {
					sb.append((char)r);
					return sb.toString();
				}
				if(rr == 10)
					return sb.toString();
				else {
					sb.append((char)r);
					// the byte after a lone CR belongs to the line, give it back
					this.buffer.position(this.buffer.position() - 1);
				}
			} else if(r == 10)
				return sb.toString();
			else
				sb.append((char)r);
		}
		
	}
}

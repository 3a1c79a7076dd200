package com.zennenia.tc.framesgrabber;

import com.zennenia.tc.Common;
import com.zennenia.tc.server.ServerHashHelper;
import com.zennenia.tc.users.ActiveUser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FramesGrabberClient implements Runnable {
	/**
	 * Listener interface. To be realized by user application
	 */
	public interface FramesGrabberClientListener {
		/**
		 * This event is fired right after TCP connection has been successfully
		 * established 
		 */
		public void onConnectionEstablished();
		/**
		 * This event is fired after login from actual user has been successfully done
		 */
		public void onLoggedIn();
		/**
		 * This event is fired each time when new frame has been received from server
		 */
		public void onFrameReceived(FramesGrabberFrame frame);
		/**
		 * This event is fired after previously requested video stream has been ended properly 
		 */
		public void onEofReceived();
		/**
		 * This event is fired on any transport or protocol error
		 * 
		 * @param	error	user understandable description of happened error
		 */
		public void onErrorOccurred(String error);
	}
	
	/**
	 * The only exception for the client
	 */
	private static class FramesGrabberClientException extends Exception {
		public FramesGrabberClientException(String message, String detail) {
			this.message = message;
			this.detail = detail;
		}

		@Override
		public String getMessage() {
			return this.message;
		}
		
		public String getDetail() {
			return this.detail;
		}
		
		private String message;
		private String detail;
	}
	
	/**
	 * Owned listeners container
	 */
	private List<FramesGrabberClientListener> listeners = new ArrayList<FramesGrabberClientListener>();
	
	/**
	 * Publicly available function which add new listener
	 * @param l
	 */
	public void addListener(FramesGrabberClientListener l) {
		this.listeners.add(l);
	}
	
	/**
	 * Publicly available function which removes existing listener
	 * @param l
	 */
	public void removeListener(FramesGrabberClientListener l) {
		this.listeners.remove(l);
	}
	
	/**
	 * Private set of functions which notify client
	 */
	private void notifyConnectionEstablished() {
		FramesGrabberTools.debugTrace("connection successfully established");
		Iterator<FramesGrabberClientListener> itor = this.listeners.iterator();
		while (itor.hasNext()) {
			itor.next().onConnectionEstablished();
		}		
	}
	private void notifyLoggedIn() {
		FramesGrabberTools.debugTrace("now successfully logged in");
		Iterator<FramesGrabberClientListener> itor = this.listeners.iterator();
		while (itor.hasNext()) {
			itor.next().onLoggedIn();
		}		
	}
	private void notifyFrameReceived(FramesGrabberFrame frame) {
		FramesGrabberTools.debugTrace(
				"frame received. size=" + frame.getImage().length
				+ ", timestamp=" + frame.getTimestamp()
				+ ", metadata=[" + frame.getMetadata() + "]");
		Iterator<FramesGrabberClientListener> itor = this.listeners.iterator();
		while (itor.hasNext()) {
			itor.next().onFrameReceived(frame);
		}		
	}
	private void notifyEofReceived() {
		FramesGrabberTools.debugTrace("eof received");
		Iterator<FramesGrabberClientListener> itor = this.listeners.iterator();
		while (itor.hasNext()) {
			itor.next().onEofReceived();
		}		
	}
	private void notifyErrorOccurred(String error) {
		FramesGrabberTools.debugTrace("error occurred: " + error);
		Iterator<FramesGrabberClientListener> itor = this.listeners.iterator();
		while (itor.hasNext()) {
			itor.next().onErrorOccurred(error);
		}		
	}
	
	/**
	 * This flag define if client has to terminate
	 */
	private boolean terminate = false;

	/**
	 * Length of packet length field (in TCP protocol)
	 */
	private final static int PACKET_LENGTH_FIELD_SIZE_IN_BYTES = 4;

	/**
	 * Length of packet code field (in TCP protocol)
	 */
	private final static int PACKET_CODE_FIELD_SIZE_IN_BYTES = 1;

	/**
	 * Packet codes from client to server
	 */
	private final static byte LOGIN_CODE = 0x01;
	private final static byte FRAME_CODE = 0x02;
	private final static byte PAUSE_CODE = 0x03;
	private final static byte RESUME_CODE = 0x04;
	
	/**
	 * Packet codes from server to client
	 */
	private final static byte LOGIN_RESULT_SUCCESS = 0x01;
	private final static byte LOGIN_RESULT_FAIL = 0x02;
	
	/**
	 * Socket channel to be used
	 */
	private Selector selector;
	private SocketChannel socket;
	
	private ByteBuffer bufferToRead = ByteBuffer.allocate(PACKET_LENGTH_FIELD_SIZE_IN_BYTES);
	private ByteBuffer bufferToWrite = ByteBuffer.allocate(0);
	private final Object writeLock = new Object();
	
	@Override
	public void run() { // infinity reconnect loop

		// main loop
		while (!this.terminate) {
			try {
				String host = Common.getServerHost();
				int port = 3314;
				
				FramesGrabberTools.debugTrace("FramesGrabberClient started. server_host=" + host + ", server_port=" + port + ".");
				
				this.selector = Selector.open();
				this.socket = SocketChannel.open();
				this.socket.configureBlocking(false);

				if (!this.socket.connect(new InetSocketAddress(host, port))) { // connection still pending
					this.socket.register(this.selector, SelectionKey.OP_CONNECT);
				} else {
					this.socket.register(this.selector, SelectionKey.OP_READ);
					this.notifyConnectionEstablished();
				}
				
				// work loop
				while (!this.terminate && this.socket.isOpen()) {
					if (this.selector.select() > 0) {
						this.process(this.selector.selectedKeys());
					}
				}
				
			} catch (IOException ex) {
				Common.logException(ex);
				this.notifyErrorOccurred(
						Common.getStr("FramesGrabberClient.ErrorDetail",
								Common.getStr("FramesGrabberClient.Error"),
								ex.getMessage()
						)
				);
				
			} catch (FramesGrabberClientException ex) {
				Common.logException(ex);
				if (ex.getDetail() == null) {
					this.notifyErrorOccurred(
							Common.getStr("FramesGrabberClient.ErrorNoDetail",
									ex.getMessage()
							)
					);
				} else {
					this.notifyErrorOccurred(
							Common.getStr("FramesGrabberClient.ErrorDetail",
									ex.getMessage(),
									ex.getDetail())
					);
				}
				
			} finally {
				try {
					if (this.selector != null && this.selector.isOpen()) {
						this.selector.close();
					}
					if (this.socket != null && this.socket.isOpen()) {
						this.socket.close();
					}
				} catch (IOException ex) {
					Common.logException(ex);
				}
				// drop any partially read packet and any unsent data of the old connection
				this.bufferToRead = ByteBuffer.allocate(PACKET_LENGTH_FIELD_SIZE_IN_BYTES);
				this.bufferToWrite = ByteBuffer.allocate(0);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
	}
	
	/**
	 * Here we process any selector-registered action
	 * @param keys
	 */
	private void process(Set<SelectionKey> keys) throws FramesGrabberClientException { 
		Iterator<SelectionKey> iterator = keys.iterator();
		while (iterator.hasNext()) {
			SelectionKey key = iterator.next();
			if (key.isConnectable()) {
				connect(key);
			} else if (key.isReadable()) {
				read(key);
			} else if (key.isWritable()) {
				write(key);
			}
		    iterator.remove();
		}
	}

	/**
	 * Connection establishment routine
	 */
	private void connect(SelectionKey key) throws FramesGrabberClientException {
		try {
			SocketChannel socket = (SocketChannel) key.channel();
			if (socket.finishConnect()) {
				key.interestOps(key.interestOps() ^ SelectionKey.OP_CONNECT);
				key.interestOps(key.interestOps() | SelectionKey.OP_READ);
				this.notifyConnectionEstablished();
			}
			
		} catch (IOException ex) {
			throw new FramesGrabberClientException(
					Common.getStr("FramesGrabberClient.Connect"),
					ex.getMessage()
			);
		}
	}

	/**
	 * This function must continuously read data from connected endpoint and assemble completed packages
	 * It is very important to deliver any not completed part of assembling frame to next recv() call 
	 */
	private void read(SelectionKey key) throws FramesGrabberClientException {
		try {
			SocketChannel socket = (SocketChannel) key.channel();
			if (socket.read(this.bufferToRead) < 0) {
				throw new IOException("connection closed by remote side");
			} 
		
			if (this.bufferToRead.hasRemaining()) { // size or packet not complete yet
				return;
			} 
			if (this.bufferToRead.capacity() == PACKET_LENGTH_FIELD_SIZE_IN_BYTES) { // reading size done
				this.bufferToRead.flip();
				int packetLength = this.bufferToRead.getInt();
				if (packetLength < PACKET_LENGTH_FIELD_SIZE_IN_BYTES + PACKET_CODE_FIELD_SIZE_IN_BYTES) {
					throw new IOException("invalid packet length " + packetLength);
				}
				ByteBuffer sizedBuffer = ByteBuffer.allocate(packetLength);
				this.bufferToRead.flip();
				sizedBuffer.put(this.bufferToRead);
				this.bufferToRead = sizedBuffer;
				return;
			} 
			if (this.bufferToRead.capacity() > PACKET_LENGTH_FIELD_SIZE_IN_BYTES) { // reading packet done
				this.bufferToRead.flip();
				this.bufferToRead.getInt(); // skip size
				byte code = bufferToRead.get();
				if (code == LOGIN_CODE) { // login command detected
					byte result = bufferToRead.get();
					if (result == LOGIN_RESULT_SUCCESS) {
						notifyLoggedIn();
					} else if (result == LOGIN_RESULT_FAIL) {
						throw new FramesGrabberClientException(
								Common.getStr("FramesGrabberClient.Login"),
								null
						);
					}
				} else if (code == FRAME_CODE) { // frame command detected
					if (this.bufferToRead.capacity() == (PACKET_LENGTH_FIELD_SIZE_IN_BYTES + PACKET_CODE_FIELD_SIZE_IN_BYTES)) { // eof frame received
						this.notifyEofReceived();
					} else { // video frame received
						FramesGrabberFrame frame = this.parseBufferToRead();
						if (frame != null) {
							this.notifyFrameReceived(frame);
						}
					}
				}
				this.bufferToRead = ByteBuffer.allocate(PACKET_LENGTH_FIELD_SIZE_IN_BYTES);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new FramesGrabberClientException(Common.getStr("FramesGrabberClient.Read"), ex.getMessage());
		}
	}

	/**
	 * Writes pending data to the socket; write interest is dropped once everything is sent
	 */
	private void write(SelectionKey key) throws FramesGrabberClientException {
		try {
			SocketChannel socket = (SocketChannel) key.channel();
			synchronized(this.writeLock) {
				socket.write(this.bufferToWrite);
				if (!this.bufferToWrite.hasRemaining()) {
					key.interestOps(key.interestOps() ^ SelectionKey.OP_WRITE);
				}
			}
			
		} catch (IOException ex) {
			throw new FramesGrabberClientException(Common.getStr("FramesGrabberClient.Write"), ex.getMessage());
		}
	}

	/**
	 * Append ByteBuffer to be send
	 */
	private void send(ByteBuffer buffer) {
		synchronized(this.writeLock) {
			if (this.bufferToWrite.hasRemaining()) {
				ByteBuffer b = ByteBuffer.allocate(buffer.remaining() + this.bufferToWrite.remaining());
				b.put(this.bufferToWrite);
				b.put(buffer);
				b.flip();
				this.bufferToWrite = b;
			} else {
				this.bufferToWrite = buffer;
			}
		}
		Selector selector = this.selector;
		SocketChannel socket = this.socket;
		SelectionKey key = (selector == null || socket == null) ? null : socket.keyFor(selector);
		if (key != null && key.isValid()) {
			key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
			selector.wakeup();
		}
	}
	
	/**
	 * Login function. Must be called right after connection successfully established
	 */
	public void login() {
		try {
			FramesGrabberTools.debugTrace("going to send LOGIN request");
			String login = ActiveUser.getUser().getLogin();
			FramesGrabberTools.debugTrace("login=[" + login + "]");
			byte[] loginBytes = ActiveUser.getUser().getLogin().getBytes("UTF-8");
			byte[] passwordHashBytes = ServerHashHelper.calcPassHash(ActiveUser.getUser().getPassword(), false);
			FramesGrabberTools.debugTrace("login bytes = [" + Common.bytesToHexString(loginBytes) + "]");
			
			int length = PACKET_LENGTH_FIELD_SIZE_IN_BYTES
					+ PACKET_CODE_FIELD_SIZE_IN_BYTES
					+ loginBytes.length + 1 // null terminated string
					+ passwordHashBytes.length;
			FramesGrabberTools.debugTrace("packet length = " + length);
			byte code = LOGIN_CODE;
			
			ByteBuffer buffer = ByteBuffer.allocate(length);
			buffer.putInt(length);
			buffer.put(code);
			buffer.put(loginBytes);
			buffer.put((byte) 0);
			buffer.put(passwordHashBytes);
			buffer.flip();
			byte[] bytes = new byte[length];
			buffer.get(bytes);
			// the password hash at the end of the packet is kept out of the trace
			FramesGrabberTools.debugTrace("packet=[" + Common.bytesToHexString(Arrays.copyOf(bytes, length - passwordHashBytes.length)) + "]");
			buffer.flip();

			send(buffer);
		} catch (UnsupportedEncodingException ex) { //not normal, hardcoded UTF-8...
			Common.fatalErrorNoOwner("UTF-8 encoding is not supported");
		}
	}

	/**
	 * Request function. must be called after successful login
	 */
	public void stream(int cameraId, long timestamp, int fps, boolean singleFrameFlag) {
		FramesGrabberTools.debugTrace("going to send FRAME request");
		int length = PACKET_LENGTH_FIELD_SIZE_IN_BYTES 
				+ PACKET_CODE_FIELD_SIZE_IN_BYTES 
				+ Integer.SIZE / 8 
				+ Long.SIZE / 8
				+ Integer.SIZE / 8
				+ Byte.SIZE / 8;
		byte code = FRAME_CODE;
		
		ByteBuffer buffer = ByteBuffer.allocate(length);
		buffer.putInt(length);
		buffer.put(code);
		buffer.putInt(cameraId);
		buffer.putLong(timestamp);
		buffer.putInt(fps);
		buffer.put((byte) (singleFrameFlag ? 1 : 0));
		buffer.flip();

		send(buffer);
	}
	
	/**
	 * Function which pause currently running video stream
	 */
	public void pause() {
		FramesGrabberTools.debugTrace("going to send PAUSE request");
		int length = PACKET_LENGTH_FIELD_SIZE_IN_BYTES
				+ PACKET_CODE_FIELD_SIZE_IN_BYTES;
		byte code = PAUSE_CODE;
		
		ByteBuffer buffer = ByteBuffer.allocate(length);
		buffer.putInt(length);
		buffer.put(code);
		buffer.flip();

		send(buffer);
	}

	/**
	 * Function which resumes previously paused video stream
	 */
	public void resume() {
		FramesGrabberTools.debugTrace("going to send RESUME request");
		int length = PACKET_LENGTH_FIELD_SIZE_IN_BYTES
				+ PACKET_CODE_FIELD_SIZE_IN_BYTES;
		byte code = RESUME_CODE;
		
		ByteBuffer buffer = ByteBuffer.allocate(length);
		buffer.putInt(length);
		buffer.put(code);
		buffer.flip();

		send(buffer);
	}
	
	/**
	 * Function which will close all client thread (to terminate it forever)
	 */
	public void close() {
		this.terminate = true;
		this.selector.wakeup();
	}
	
	private FramesGrabberFrame parseBufferToRead() {
		
		// common check
		if (bufferToRead.remaining() < 8) {
			FramesGrabberTools.debugTrace("parseBufferToRead() failed. point 1");
			return null;
		}
		
		// timestamp
		long timestamp = bufferToRead.getLong();
		if (timestamp < 1) {
			FramesGrabberTools.debugTrace("parseBufferToRead() failed. point 2");
			return null;
		}
		
		// bufferLength
		if (bufferToRead.remaining() < 4) {
			FramesGrabberTools.debugTrace("parseBufferToRead() failed. point 3");
			return null;
		}
		int bufferLength = bufferToRead.getInt();
		if (bufferLength < 1) {
			FramesGrabberTools.debugTrace("parseBufferToRead() failed. point 4");
			return null;
		}
		
		// buffer
		if (bufferToRead.remaining() < bufferLength) {
			FramesGrabberTools.debugTrace("parseBufferToRead() failed. point 5");
			return null;
		}
		byte[] buffer = new byte[bufferLength];
		bufferToRead.get(buffer);
		
		
		// metadataLength
		if (bufferToRead.remaining() < 4) {
			FramesGrabberTools.debugTrace("parseBufferToRead() failed. point 6");
			return null;
		}
		int metadataLength = bufferToRead.getInt();
		if (metadataLength < 0) {
			FramesGrabberTools.debugTrace("parseBufferToRead() failed. point 7");
			return null;
		}
		
		// metadata
		if (bufferToRead.remaining() < metadataLength) {
			FramesGrabberTools.debugTrace("parseBufferToRead() failed. point 8");
			return null;
		}
		String metadata = "";
		if (metadataLength > 0) {
			byte[] bytes = new byte[metadataLength];
			bufferToRead.get(bytes);
			metadata = new String(bytes);
		}
		
		// done
		return new FramesGrabberFrame(buffer, timestamp, metadata);
	}
}

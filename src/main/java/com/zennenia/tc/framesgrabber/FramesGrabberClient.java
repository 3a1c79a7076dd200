/*
 * Keeps a reconnecting TCP or TLS link to the frames-grabber server on its own thread, reads
 * length-prefixed packets and reports connection, login, frame, end-of-stream and error events to
 * registered listeners. run() connects and publishes the output stream under writeLock. It then
 * loops, reading packets and dispatching them through processIncomingPacket and parseBufferToRead.
 * An I/O or client failure is reported, the connection is dropped and a new one is tried a second
 * later. login(), stream(), pause() and resume() send LOGIN, FRAME, PAUSE and RESUME requests and
 * only succeed while a connection is open, which is why login() fits in onConnectionEstablished.
 * close() stops the loops.
 */
package com.zennenia.tc.framesgrabber;

import com.zennenia.tc.Common;
import com.zennenia.tc.server.ServerConnection;
import com.zennenia.tc.server.ServerConnectionConfiguration;
import com.zennenia.tc.server.ServerConnectionConfigurationProvider;
import com.zennenia.tc.server.ServerConnectionFactory;
import com.zennenia.tc.server.ServerHashHelper;
import com.zennenia.tc.tools.PassTools;
import com.zennenia.tc.users.ActiveUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FramesGrabberClient implements Runnable {

    /**
     * Every packet in both directions starts with a 4-byte big-endian length that counts itself,
     * followed by a 1-byte code, so the smallest valid packet is 5 bytes.
     */
    private static final int PACKET_LENGTH_FIELD_SIZE_IN_BYTES = 4;
    private static final int PACKET_CODE_FIELD_SIZE_IN_BYTES = 1;
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes; an incoming length above this ends the connection with
     * an IOException.
     */
    private static final int MAX_PACKET_LENGTH = (int) (10.0 * (1024 * 1024));

    /**
     * Request codes sent by this client; of incoming packets only LOGIN and FRAME are acted on,
     * and the others are ignored.
     */
    private static final byte LOGIN_CODE = 1;
    private static final byte FRAME_CODE = 2;
    private static final byte PAUSE_CODE = 3;
    private static final byte RESUME_CODE = 4;

    /**
     * Result byte that follows the code in a LOGIN reply; any other value is ignored, leaving the
     * client neither logged in nor failed.
     */
    private static final byte LOGIN_RESULT_SUCCESS = 1;
    private static final byte LOGIN_RESULT_FAIL = 2;

    /**
     * Notified in registration order; a listener added twice is called twice, and remove drops one
     * occurrence.
     */
    private final List<FramesGrabberClientListener> listeners;
    /**
     * Guards outputStream so that sends from any thread and run()'s publish and reset of the
     * stream never interleave, and the bytes of two packets never mix.
     */
    private final Object writeLock;

    /**
     * Non-null only while run() has an open connection; at other times write() reports "No
     * transport".
     */
    private OutputStream outputStream;

    /**
     * Set by close() and volatile so the run() thread sees it, but it is only checked between
     * packets and after the retry sleep, so a blocked read keeps the loop alive until data or a
     * failure arrives.
     */
    private volatile boolean terminate;

    public FramesGrabberClient() {
        listeners = new ArrayList<>();
        writeLock = new Object();
        terminate = false;
    }

    public void addListener(FramesGrabberClientListener l) {
        listeners.add(l);
    }

    public void removeListener(FramesGrabberClientListener l) {
        listeners.remove(l);
    }

    private void notifyConnectionEstablished() {
        FramesGrabberTools.debugTrace("connection successfully established");

        for (FramesGrabberClientListener l : listeners) {
            l.onConnectionEstablished();
        }
    }

    private void notifyLoggedIn() {
        FramesGrabberTools.debugTrace("now successfully logged in");

        for (FramesGrabberClientListener l : listeners) {
            l.onLoggedIn();
        }
    }

    /**
     * The trace argument is built before debugTrace is called, so it dereferences the frame's data
     * chain on every frame.
     */
    private void notifyFrameReceived(FgFrame frame) {
        FramesGrabberTools.debugTrace("frame received. size=" + frame.getData().getData().getDataBuffer().getSize() + ", timestamp=" + frame.getTimestamp() + ", metadata=[" + frame.getMetadata() + "]");

        for (FramesGrabberClientListener l : listeners) {
            l.onFrameReceived(frame);
        }
    }

    private void notifyEofReceived() {
        FramesGrabberTools.debugTrace("eof received");

        for (FramesGrabberClientListener l : listeners) {
            l.onEofReceived();
        }
    }

    /**
     * Called from run() on the reading thread and from send() on whichever thread issued the
     * request.
     */
    private void notifyErrorOccurred(String error) {
        FramesGrabberTools.debugTrace("error occurred: " + error);

        for (FramesGrabberClientListener l : listeners) {
            l.onErrorOccurred(error);
        }
    }

    @Override
    public void run() {
        // The outer loop makes one connection attempt per pass; the inner loop reads packets until
        // termination, an interrupt or an exception.
        while (!terminate && !Thread.currentThread().isInterrupted()) {

            try {
                // Configuration is re-read on every attempt, so a changed host, port or TLS
                // setting takes effect at the next reconnect.
                ServerConnectionConfiguration serverConfig = ServerConnectionConfigurationProvider.getServerConfiguration();
                SocketAddress socketAddress = new InetSocketAddress(
                    serverConfig.getServerHost(),
                    serverConfig.getFramesGrabberPort()
                );
                boolean useTls = serverConfig.useTLS();

                FramesGrabberTools.debugTrace("FramesGrabberClient started. address=" + socketAddress + ", useTls=" + Boolean.valueOf(useTls).toString());

                // Try-with-resources closes the connection whenever the inner loop ends, including
                // after a login failure.
                try (ServerConnection connection = ServerConnectionFactory.createServerConnection(socketAddress, serverConfig.useTLS())) {
                    try {
                        connection.connect();
                    } catch (Exception ex) {
                        // Wrapping sets connect failures apart from read errors: they are reported
                        // with the connect message plus the cause's message.
                        throw new FramesGrabberClientException(Common.getStr("FramesGrabberClient.Connect"), ex);
                    }

                    try (InputStream is = connection.getInputStream(); OutputStream os = connection.getOutputStream()) {
                        // The stream is published before the listeners are notified, and the lock
                        // is not held while they run. A listener that calls login() from
                        // onConnectionEstablished therefore writes on this same thread to the
                        // stream that is already set.
                        synchronized (writeLock) {
                            outputStream = os;
                        }

                        notifyConnectionEstablished();

                        while (!terminate && !Thread.currentThread().isInterrupted()) {

                            // Example: bytes 00 00 00 05 give 5, meaning one more byte (the code)
                            // follows; a length of 4 or less, or one over MAX_PACKET_LENGTH, drops
                            // the connection.
                            ByteBuffer lengthBytes = readBuffer(is, PACKET_LENGTH_FIELD_SIZE_IN_BYTES);
                            int lengthToRead = lengthBytes.getInt();

                            if (lengthToRead < PACKET_LENGTH_FIELD_SIZE_IN_BYTES + PACKET_CODE_FIELD_SIZE_IN_BYTES)
                                throw new IOException("Too short packet length: " + lengthToRead);
                            if (lengthToRead > MAX_PACKET_LENGTH)
                                throw new IOException("Maximum packet length exceeded: " + MAX_PACKET_LENGTH);

                            // The length field counts itself, so only the remainder, code
                            // included, is still to be read.
                            lengthToRead -= PACKET_LENGTH_FIELD_SIZE_IN_BYTES;

                            ByteBuffer packet = readBuffer(is, lengthToRead);
                            processIncomingPacket(packet);
                        }

                    } finally {
                        // Reset so that sends made after this connection closes fail with "No
                        // transport" instead of writing to a closed stream.
                        synchronized (writeLock) {
                            outputStream = null;
                        }
                    }
                }

            } catch (IOException ex) {
                // Read errors, end of stream and length violations land here; the report combines
                // the generic error text with the exception's message.
                Common.logException(ex);
                notifyErrorOccurred(Common.getStr("FramesGrabberClient.ErrorDetail", Common.getStr("FramesGrabberClient.Error"), ex.getMessage()));
            } catch (FramesGrabberClientException ex) {
                Common.logException(ex);
                // Login failures carry no cause and get the short message; connect and read
                // failures carry one and get both messages.
                if (ex.getCause() == null) {
                    notifyErrorOccurred(Common.getStr("FramesGrabberClient.ErrorNoDetail", ex.getMessage()));
                } else {
                    notifyErrorOccurred(Common.getStr("FramesGrabberClient.ErrorDetail", ex.getMessage(), ex.getCause().getMessage()));
                }
            } finally {
                try {
                    // One-second pause before reconnecting, applied after every pass, including a
                    // normal stop.
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    // Restoring the interrupt flag makes the outer while condition false, which
                    // ends the thread.
                    Thread.currentThread().interrupt();
                }
            }

        }
    }

    /**
     * Blocks until exactly length bytes are read, looping because read may return fewer. End of
     * stream in mid-packet becomes an IOException, which makes run() reconnect.
     */
    private static ByteBuffer readBuffer(InputStream is, int length) throws IOException {
        if (is == null || length < 1)
            throw new IllegalArgumentException();

        byte[] buf = new byte[length];

        for (int pos = 0; pos < length; ) {
            int readLength = (length - pos);
            int readResult = is.read(buf, pos, readLength);
            if (readResult < 0)
                throw new IOException("EOF");
            else pos += readResult;
        }

        return ByteBuffer.wrap(buf);
    }

    /**
     * A packet here always holds at least the code byte, since run() rejects lengths under 5.
     * LOGIN reads one result byte; a FRAME with nothing after the code means end of stream, and
     * otherwise it carries a frame.
     */
    private void processIncomingPacket(ByteBuffer packet) throws FramesGrabberClientException {
        try {
            if (!packet.hasRemaining())
                return;

            byte code = packet.get();

            if (code == LOGIN_CODE) {
                // A failed login is thrown without a cause and propagates out of run()'s inner
                // loop, so the connection is closed and retried after the pause.
                byte result = packet.get();
                if (result == LOGIN_RESULT_SUCCESS)
                    notifyLoggedIn();
                else if (result == LOGIN_RESULT_FAIL)
                    throw new FramesGrabberClientException(Common.getStr("FramesGrabberClient.Login"));
            } else if (code == FRAME_CODE) {
                if (!packet.hasRemaining()) {
                    notifyEofReceived();
                } else {
                    // Malformed frame payloads yield null and are dropped with only a trace; the
                    // connection stays open.
                    FgFrame frame = parseBufferToRead(packet);
                    if (frame != null)
                        notifyFrameReceived(frame);
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // Turns I/O errors from parsing into a client exception with the read message, which
            // run() reports before reconnecting.
            throw new FramesGrabberClientException(Common.getStr("FramesGrabberClient.Read"), ex);
        }
    }

    /**
     * Writes the whole backing array rather than position to limit, so each caller allocates its
     * buffer at exactly the packet length; clear() afterwards resets the buffer for reuse.
     */
    private void write(ByteBuffer packet) throws FramesGrabberClientException {
        synchronized (writeLock) {
            try {
                if (outputStream != null) {
                    outputStream.write(packet.array());
                    outputStream.flush();

                    packet.clear();
                } else {
                    throw new IOException("No transport");
                }
            } catch (IOException ex) {
                throw new FramesGrabberClientException(Common.getStr("FramesGrabberClient.Write"), ex);
            }
        }
    }

    /**
     * Never throws: write failures, including a send while disconnected, become onErrorOccurred
     * notifications on the calling thread.
     */
    private void send(ByteBuffer buffer) {
        try {
            write(buffer);
        } catch (FramesGrabberClientException ex) {
            Common.logException(ex);
            if (ex.getCause() == null) {
                notifyErrorOccurred(Common.getStr("FramesGrabberClient.ErrorNoDetail", ex.getMessage()));
            } else {
                notifyErrorOccurred(Common.getStr("FramesGrabberClient.ErrorDetail", ex.getMessage(), ex.getCause().getMessage()));
            }
        }
    }

    /**
     * Sends code 1, the UTF-8 login, a zero terminator byte, then the password hash from
     * ServerHashHelper; a password beginning with '$' is first passed through PassTools.dc.
     */
    public void login() {
        FramesGrabberTools.debugTrace("going to send LOGIN request");

        String login = ActiveUser.getUser().getLogin();
        String password = ActiveUser.getUser().getPassword();
        if (password.startsWith("$"))
            password = PassTools.dc(password);

        FramesGrabberTools.debugTrace("login=[" + login + "]. password=[***]");

        byte[] loginBytes = login.getBytes(StandardCharsets.UTF_8);
        byte[] passwordHashBytes = ServerHashHelper.calcPassHash(password, false);

        FramesGrabberTools.debugTrace("login bytes = [" + Common.bytesToHexString(loginBytes) + "]. password hash length = " + passwordHashBytes.length);

        // Example: login "bob" (3 bytes) and a 32-byte hash give 4 + 1 + 3 + 1 + 32 = 41 bytes.
        int length = (Integer.BYTES + PACKET_CODE_FIELD_SIZE_IN_BYTES + loginBytes.length + 1 + passwordHashBytes.length);

        FramesGrabberTools.debugTrace("packet length = " + length);

        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.putInt(length);
        buffer.put(LOGIN_CODE);
        buffer.put(loginBytes);
        buffer.put((byte) 0);
        buffer.put(passwordHashBytes);
        buffer.flip();

        // Copies the packet for tracing and leaves out the trailing hash bytes, so only the
        // length, code, login and separator are logged.
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        FramesGrabberTools.debugTrace("packet=[" + Common.bytesToHexString(java.util.Arrays.copyOf(bytes, length - passwordHashBytes.length)) + "]");
        // get() moved position to the end; this flip rewinds it to 0 with the same limit, so the
        // buffer again covers the whole packet.
        buffer.flip();

        send(buffer);
    }

    /**
     * Requests frames for a camera and channel starting at timestamp. The layout is code 2, camera
     * id, 8-byte timestamp, fps, a 0/1 single-frame flag, one byte holding the channel's UTF-8
     * length, then the channel bytes.
     */
    public void stream(int cameraId, String channel, long timestamp, int fps, boolean singleFrameFlag) {
        FramesGrabberTools.debugTrace("going to send FRAME request");

        // The fixed part is 4+1+4+8+4+1+1 = 23 bytes, so channel "main" gives 27.
        int length = (Integer.BYTES + PACKET_CODE_FIELD_SIZE_IN_BYTES + Integer.BYTES + Long.BYTES + Integer.BYTES + Byte.BYTES + Byte.BYTES + channel.getBytes(StandardCharsets.UTF_8).length);
        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.putInt(length);
        buffer.put(FRAME_CODE);
        buffer.putInt(cameraId);
        buffer.putLong(timestamp);
        buffer.putInt(fps);
        buffer.put((byte) (singleFrameFlag ? 1 : 0));
        buffer.put((byte) channel.getBytes(StandardCharsets.UTF_8).length);
        buffer.put(channel.getBytes(StandardCharsets.UTF_8));
        buffer.flip();

        send(buffer);
    }

    /**
     * Pause and resume are bare 5-byte packets: length 5, then the code.
     */
    public void pause() {
        FramesGrabberTools.debugTrace("going to send PAUSE request");

        int length = (Integer.BYTES + PACKET_CODE_FIELD_SIZE_IN_BYTES);
        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.putInt(length);
        buffer.put(PAUSE_CODE);
        buffer.flip();

        send(buffer);
    }

    public void resume() {
        FramesGrabberTools.debugTrace("going to send RESUME request");

        int length = (Integer.BYTES + PACKET_CODE_FIELD_SIZE_IN_BYTES);
        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.putInt(length);
        buffer.put(RESUME_CODE);
        buffer.flip();

        send(buffer);
    }

    /**
     * Only sets the flag; run() closes the socket when it next checks it, which needs a packet to
     * arrive or a read to fail.
     */
    public void close() {
        terminate = true;
    }

    /**
     * Reads a FRAME payload after the code: an 8-byte timestamp (at least 1), a 4-byte image
     * length (at least 1), the image bytes, a 4-byte metadata length (0 or more) and UTF-8
     * metadata. A missing or out-of-range field returns null instead of throwing.
     */
    private FgFrame parseBufferToRead(ByteBuffer packet) throws IOException {

        if (packet.remaining() < Long.BYTES) {
            FramesGrabberTools.debugTrace("parseBufferToRead() failed. Too short packet length: " + packet.remaining());
            return null;
        }

        long timestamp = packet.getLong();

        if (timestamp < 1) {
            FramesGrabberTools.debugTrace("parseBufferToRead() failed. Invalid timestamp: " + timestamp);
            return null;
        }

        if (packet.remaining() < Integer.BYTES) {
            FramesGrabberTools.debugTrace("parseBufferToRead() failed. Packet has no bufferLength field. Remaining: " + packet.remaining());
            return null;
        }

        int bufferLength = packet.getInt();

        if (bufferLength < 1) {
            FramesGrabberTools.debugTrace("parseBufferToRead() failed. Invalid bufferLength: " + bufferLength);
            return null;
        }

        // Example: after the timestamp and length fields, an image length of 1000 with only 900
        // bytes left returns null.
        if (packet.remaining() < bufferLength) {
            FramesGrabberTools.debugTrace("parseBufferToRead() failed. Not enough image buffer data. Remaining: " + packet.remaining() + ", needed: " + bufferLength);
            return null;
        }

        byte[] buffer = new byte[bufferLength];
        packet.get(buffer);

        if (packet.remaining() < Integer.BYTES) {
            FramesGrabberTools.debugTrace("parseBufferToRead() failed. Packet has no metadata length field. Remaining: " + packet.remaining());
            return null;
        }

        int metadataLength = packet.getInt();

        if (metadataLength < 0) {
            FramesGrabberTools.debugTrace("parseBufferToRead() failed. Invalid metadata length: " + metadataLength);
            return null;
        }

        if (packet.remaining() < metadataLength) {
            FramesGrabberTools.debugTrace("parseBufferToRead() failed. Not enough data for meta field: " + packet.remaining() + ", expected: " + metadataLength);
            return null;
        }

        // Zero-length metadata leaves the empty string.
        String metadata = "";
        if (metadataLength > 0) {
            byte[] bytes = new byte[metadataLength];
            packet.get(bytes);
            try {
                metadata = new String(bytes, StandardCharsets.UTF_8);
            } catch (Exception ex) {
                ;
            }
        }

        // Any bytes after the metadata are ignored.
        return FgFrame.create(buffer, timestamp, metadata);
    }
}

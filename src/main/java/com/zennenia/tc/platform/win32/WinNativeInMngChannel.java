/*
 * Receives datagrams over a native UDP socket that the constructor binds to port 3303, throwing
 * SctException when the native open returns 0. receive copies one datagram and its sender's
 * four-byte address out of reused arrays into the caller's buffer. close releases the socket once,
 * after which receive returns null.
 */
package com.zennenia.tc.platform.win32;

import com.zennenia.tc.Common;
import com.zennenia.tc.OsType;
import com.zennenia.tc.adminui.eth.inmngchannel.InMngChannel;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class WinNativeInMngChannel implements InMngChannel {
    static {
        if( Common.getOsType() == OsType.WINDOWS ) {
            System.loadLibrary("guinative");
        }
    }

    public class SctException extends Exception {
        public SctException(String s) {
            super(s);
        }
    }

    /**
     * Native socket handle; 0 means not open or already closed, and every method checks for it.
     */
    private long socket;

    public WinNativeInMngChannel() throws SctException {
        socket = openImpl(3303);
        if( socket == 0 ) {
            throw new SctException("failed to bind UDP socket");
        }
    }

    private byte[] byteBufferIp = new byte[4];
    private byte[] byteBuffer = new byte[65536];
    @Override
    public InetAddress receive(ByteBuffer buffer) {
        if( socket == 0 ) {
            return null;
        }

        // recvImpl fills both arrays and returns the datagram length; zero or a negative value
        // means nothing is delivered.
        long l = recvImpl(socket, byteBufferIp, byteBuffer);
        if( l <= 0 ) {
            return null;
        }

        // The caller's buffer needs room for l bytes, or put throws BufferOverflowException.
        buffer.put(byteBuffer, 0, (int) l);

        InetAddress xSenderAddr = null;
        try {
            xSenderAddr = InetAddress.getByAddress(byteBufferIp);
        }
        catch(UnknownHostException xE) { }

        return xSenderAddr;
    }

    @Override
    public void close() {
        if( socket == 0 ) {
            return;
        }

        closeImpl(socket);
        socket = 0;
    }

    private static native long openImpl(int port);

    private static native long recvImpl(long socket,
                                        byte[] senderIp, byte[] data);

    private static native void closeImpl(long socket);

    @Override
    protected void finalize() {
        close();
    }
}

package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * One message of the client's binary protocol (as server/Message writes it): a 4-byte big-endian
 * total length (counting itself), then type (0 async, 1 request, 2 reply), transaction id and
 * code, then the payload: big-endian ints, zero-terminated UTF-8 strings, raw bytes.
 */
final class Frame {
    static final int ASYNC = 0, REQUEST = 1, REPLY = 2;
    private static final int MAX_LENGTH = 32 * 1024 * 1024;

    final int type, trid, code;
    private final byte[] buf;
    private int pos;

    private Frame(int type, int trid, int code, byte[] buf, int pos) {
        this.type = type;
        this.trid = trid;
        this.code = code;
        this.buf = buf;
        this.pos = pos;
    }

    /** Reads the next message; null at the end of the stream. */
    static Frame read(DataInputStream in) throws IOException {
        int len;
        try {
            len = in.readInt();
        } catch (EOFException e) {
            return null;
        }
        if (len < 16 || len > MAX_LENGTH)
            throw new IOException("bad message length " + len);
        byte[] buf = new byte[len];
        in.readFully(buf, 4, len - 4);
        return new Frame(intAt(buf, 4), intAt(buf, 8), intAt(buf, 12), buf, 16);
    }

    private static int intAt(byte[] b, int i) {
        return ((b[i] & 0xff) << 24) | ((b[i + 1] & 0xff) << 16) | ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
    }

    int remaining() {
        return buf.length - pos;
    }

    int getInt() throws IOException {
        if (remaining() < 4)
            throw new EOFException("message ends before an int");
        int v = intAt(buf, pos);
        pos += 4;
        return v;
    }

    String getStr() throws IOException {
        int end = pos;
        while (end < buf.length && buf[end] != 0)
            end++;
        if (end >= buf.length)
            throw new EOFException("message ends inside a string");
        String s = new String(buf, pos, end - pos, StandardCharsets.UTF_8);
        pos = end + 1;
        return s;
    }

    byte[] getBin(int n) throws IOException {
        if (n < 0 || remaining() < n)
            throw new EOFException("message ends before " + n + " bytes");
        byte[] r = new byte[n];
        System.arraycopy(buf, pos, r, 0, n);
        pos += n;
        return r;
    }

    /** Payload being built for an outgoing message. */
    static final class Out {
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Out putInt(int v) {
            data.write(v >>> 24);
            data.write(v >>> 16);
            data.write(v >>> 8);
            data.write(v);
            return this;
        }

        Out putStr(String s) {
            data.writeBytes((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
            data.write(0);
            return this;
        }

        Out putBin(byte[] b) {
            data.writeBytes(b);
            return this;
        }

        Out putByte(int b) {
            data.write(b);
            return this;
        }

        /** Date and time as 7 bytes: big-endian year, month 1-12, day, hour, minute, second. */
        Out putDatetime(java.time.LocalDateTime t) {
            return putByte(t.getYear() >> 8).putByte(t.getYear()).putByte(t.getMonthValue()).putByte(t.getDayOfMonth())
                    .putByte(t.getHour()).putByte(t.getMinute()).putByte(t.getSecond());
        }

        byte[] toMessage(int type, int trid, int code) {
            byte[] payload = data.toByteArray();
            Out m = new Out().putInt(16 + payload.length).putInt(type).putInt(trid).putInt(code);
            m.data.writeBytes(payload);
            return m.data.toByteArray();
        }
    }
}

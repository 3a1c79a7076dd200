/*
 * Downloads a binary object, identified by a type and an id, from the server in chunks and writes
 * it to a file or to memory. The caller sets the source and the destination, calls download, and
 * can then call getBuffer, which returns the in-memory bytes or reads the file back. Every setter,
 * and each start of download, clears the previous result, so getBuffer succeeds only after a
 * download that completed without throwing.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.server.ServerRequestor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ServerBinData {
    /**
     * 1047552 bytes, 1024 short of one mebibyte, are requested per round trip, and the server may
     * send fewer.
     */
    static final int CHUNK_SIZE = 1024*1024-1024;

    private ServerProtocol.BinDataType sourceType = null;
    private String sourceId = null;
    private String destinationFn = null;

    /**
     * resultOk is set only at the very end of download, and resultData stays null when the
     * destination is a file.
     */
    private boolean resultOk = false;
    private byte resultData[] = null;

    public class ServerBinDataException extends Exception
    {
        public ServerBinDataException(String msg)
        {
            super(msg);
        }
    }

    public void setSource(ServerProtocol.BinDataType type, String id)
    {
        sourceType = type;
        sourceId = id;
        resultOk = false;
        resultData = null;
    }

    public void setDestinationToFile(String fn)
    {
        destinationFn = fn;
        resultOk = false;
        resultData = null;
    }

    public void setDestinationToBuffer()
    {
        destinationFn = null;
        resultOk = false;
        resultData = null;
    }

    public void download() throws ServerBinDataException {
        resultOk = false;
        resultData = null;

        // This check runs before the destination is opened, so a missing source does not create or
        // truncate the output file.
        if (sourceType == null || sourceId == null)
            throw new ServerBinDataException("sourceType+sourceId are not set");

        FileOutputStream dstFileStream = null;
        ByteArrayOutputStream dstBufferStream = null;

        if (destinationFn == null)
            dstBufferStream = new ByteArrayOutputStream();
        else {
            try {
                dstFileStream = new FileOutputStream(destinationFn);
            } catch (Exception e) {
                throw new ServerBinDataException("failed to write to destination file [" + destinationFn + "], nested exception is: " + e.toString());
            }
        }

        try {
            int fileSize = -1;
            int pos = 0;
            long time0 = System.nanoTime();

            // fileSize is -1 until the first successful reply supplies the total size. An empty
            // object finishes after one reply, because fileSize becomes 0 and pos 0 is not below
            // it.
            while (fileSize == -1 || pos < fileSize) {
                Message reply = sendRequestBinDataMsg(sourceType, sourceId, pos, CHUNK_SIZE);
                if (reply == null)
                    throw new ServerBinDataException("got no reply from the server");

                int replyResult = -1;
                String replyText = "";
                int replyDataSize = -1;
                int replyOffset = -1;
                int replyDataChunkSize = -1;
                byte replyData[] = null;
                try {
                    replyResult = reply.extractInt();
                    // Reply layout: a result code, then a text for codes 0 and 2, then for code 0
                    // the total size, the chunk offset, the chunk length and that many bytes.
                    if (replyResult == 0 || replyResult == 2)
                        replyText = reply.extractStr();
                    if (replyResult == 0) {
                        replyDataSize = reply.extractInt();
                        replyOffset = reply.extractInt();
                        replyDataChunkSize = reply.extractInt();
                        replyData = reply.extractBin(replyDataChunkSize);
                    }
                } catch (Exception e) {
                    throw new ServerBinDataException("got incorrent reply from the server");
                }

                // Each chunk must come from an object whose size has not changed, start exactly at
                // pos and fit inside the object. For a 2,500,000-byte object the offsets are 0,
                // 1047552 and 2095104, and the last chunk can hold at most 404896 bytes.
                if (replyResult == 0) {
                    if (fileSize == -1)
                        fileSize = replyDataSize;
                    else if (fileSize != replyDataSize)
                        throw new ServerBinDataException("data size changed for sourceType=" + sourceType + ", sourceId=[" + sourceId + "]");
                    if (replyOffset != pos)
                        throw new ServerBinDataException("unexpected replyOffset=" + replyOffset + ", pos=" + pos);
                    if (replyDataChunkSize < 0 || pos + replyDataChunkSize > fileSize)
                        throw new ServerBinDataException("unexpected replyDataChunkSize=" + replyDataChunkSize);
                    if (replyData == null || replyData.length != replyDataChunkSize)
                        throw new ServerBinDataException("Internal error. Unexpected replyData array state");
                    try {
                        if (dstBufferStream != null)
                            dstBufferStream.write(replyData);
                        if (dstFileStream != null)
                            dstFileStream.write(replyData);
                    } catch (Exception e) {
                        throw new ServerBinDataException("Error storing received data. Nested exception: " + e.toString());
                    }
                    pos += replyDataChunkSize;
                } else if (replyResult == 1) {
                    // Code 1 means the data is not ready yet, so the request is repeated every 500
                    // ms. time0 is taken once before the loop, so the 120-second limit counts all
                    // time spent in download, including earlier chunks.
                    if (System.nanoTime() - time0 > (long)(120) * (long)(1000000000))
                        throw new ServerBinDataException("replyResult==1 for 120 seconds. Waiting is timed out.");
                    Common.sleep(500);
                } else if (replyResult == 2)
                    throw new ServerBinDataException("failed to download data from the server, got replyResult=2 for sourceType=" + sourceType + ", sourceId=[" + sourceId + "], replyText=[" + replyText + "]");
                else
                    throw new ServerBinDataException("unexpected replyResult=" + replyResult + " in server reply");
            }
        } finally {
            // The file is closed even when an exception leaves the loop, but a partly written file
            // is kept; errors from close are ignored.
            try {
                if (dstFileStream != null)
                    dstFileStream.close();
            } catch (Exception e) {}
        }
        if (dstBufferStream != null)
            resultData = dstBufferStream.toByteArray();

        resultOk = true;
    }

    /**
     * In buffer mode every call returns the same array. In file mode the file is read from disk on
     * each call, so later changes to the file are seen.
     */
    public byte[] getBuffer() throws ServerBinDataException {
        if (!resultOk)
            throw new ServerBinDataException("no data is available");
        if (resultData != null)
            return resultData;

        if (destinationFn == null)
            throw new ServerBinDataException("Internal error. Both destinationFn and resultData are null, while resultOk==true");

        byte[] buffer = null;
        FileInputStream fileStream = null;

        try {
            File file = new File(destinationFn);
            long fileLen = file.length();
            // Files over 100 MiB (104857600 bytes) are refused, so the length fits an int and the
            // array size stays bounded. This error and the EOF error are caught below and rethrown
            // inside a second ServerBinDataException.
            if (fileLen < 0 || fileLen > 100*1024*1024)
                throw new ServerBinDataException("insane fileLen=" + fileLen);
            buffer = new byte[(int)fileLen];

            fileStream = new FileInputStream(destinationFn);
            int pos = 0;
            // read may return fewer bytes than requested, so the loop continues until the buffer
            // is full.
            while (pos < fileLen) {
                int readResult = fileStream.read(buffer, pos,  (int)fileLen - pos);
                if (readResult < 0)
                    throw new ServerBinDataException("Unexcepted EOF while reading file [" + destinationFn + "]");
                pos += readResult;
            }
        } catch (Exception e) {
            throw new ServerBinDataException("Error while reading file [" + destinationFn + "]. Nested exception: "+ e.toString());
        } finally {
            try {
                if (fileStream != null)
                    fileStream.close();
            } catch (Exception e) {}
        }
        return buffer;
    }

    /**
     * Builds the request as a header, the type code, the id, the offset, the chunk size and a
     * trailing 1, and sends it with 30000 as the requestor argument. Returns null if building the
     * message fails, which download reports as no reply.
     */
    public static Message sendRequestBinDataMsg(ServerProtocol.BinDataType type, String id, int offset, int dataChunkSize) {
        Message request = new Message();

        try {
            request.putRequestHeader(ServerProtocol.GATE_GETBINDATA_REQUEST);
            request.putInt(type.getCode());
            request.putStr(id);
            request.putInt(offset);
            request.putInt(dataChunkSize);
            request.putInt(1);
        } catch (Exception ex) {
            Common.logException(ex);
            return null;
        }
        return ServerRequestor.request(request, 30000);
    }
}

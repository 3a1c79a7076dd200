/*
 * Static codec between upgrade request and response objects and server Message buffers. Each
 * getRequestMessage overload writes a request header carrying an endpoint code, then its payload
 * as binary ints and bytes or as a JSON string. Each extract method first calls checkHeader to
 * compare the code at offset 12, then reads the payload from the message's current position.
 * Buffer overruns, JSON errors and header mismatches are rethrown as
 * UpgradeServiceMessageException, and file read failures as UpgradeServiceFileException.
 */
package com.zennenia.tc.hwtab.upgrade;

import com.zennenia.tc.Common;
import com.zennenia.tc.hwtab.upgrade.exception.UpgradeServiceFileException;
import com.zennenia.tc.hwtab.upgrade.exception.UpgradeServiceMessageException;
import com.zennenia.tc.hwtab.upgrade.model.request.GetVersionsRequest;
import com.zennenia.tc.hwtab.upgrade.model.request.RemoveFilesRequest;
import com.zennenia.tc.hwtab.upgrade.model.request.UpgradeRequestMcu;
import com.zennenia.tc.hwtab.upgrade.model.request.UpgradeRequestVersion;
import com.zennenia.tc.hwtab.upgrade.model.request.UploadFileRequest;
import com.zennenia.tc.hwtab.upgrade.model.response.GetFilesResponse;
import com.zennenia.tc.hwtab.upgrade.model.response.GetVersionsResponse;
import com.zennenia.tc.hwtab.upgrade.model.response.RemoveFilesResponse;
import com.zennenia.tc.hwtab.upgrade.model.response.UpgradeProgress;
import com.zennenia.tc.hwtab.upgrade.model.response.UpgradeResult;
import com.zennenia.tc.hwtab.upgrade.model.response.UploadFileResponse;
import com.zennenia.tc.hwtab.upgrade.model.resultcode.UpgradeResultCode;
import com.zennenia.tc.hwtab.upgrade.model.resultcode.UploadFileResultCode;
import com.zennenia.tc.server.Message;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Set;

class UpgradeServiceHelper {

    /**
     * Endpoint codes for requests and the codes expected in replies; UPGRADE_PROGRESS has the same
     * value as UPGRADE_ENDPOINT.
     */
    private static final int GET_VERSIONS_ENDPOINT          = 0x01ac;
    private static final int GET_VERSIONS_REPLY             = 0x01ad;
    private static final int UPGRADE_ENDPOINT               = 0x0158;
    private static final int UPGRADE_PROGRESS               = 0x0158;
    private static final int UPGRADE_REPLY_ASYNC            = 0x01ae;
    private static final int UPGRADE_REPLY_SYNC             = 0x0159;
    private static final int UPLOAD_FILE_ENDPOINT           = 0x01aa;
    private static final int UPLOAD_FILE_REPLY              = 0x01ab;
    private static final int GET_FILES_ENDPOINT = 0x01ae;
    private static final int GET_FILES_REPLY = 0x01af;
    private static final int REMOVE_FILES_ENDPOINT = 0x01b0;
    private static final int REMOVE_FILES_REPLY = 0x01b1;

    /**
     * One Jackson mapper with default settings is reused for every serialization and parse.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    static Message getRequestMessage(GetVersionsRequest request) {
        Objects.requireNonNull(request);
        try {
            Set<Integer> deviceIds = request.deviceIds();
            // The capacity is 20 bytes plus one int per device. getRequestMessageGetFiles sizes a
            // header-only message at 16, so the extra 4 bytes hold the count. For example, 3 ids
            // give 20 + 12 = 32 bytes.
            Message message = new Message(20 + deviceIds.size() * 4);
            message.putRequestHeader(GET_VERSIONS_ENDPOINT);
            // The count is written before the ids so the reader knows how many ints follow; the
            // ids go out in the set's iteration order.
            message.putInt(deviceIds.size());
            for (Integer deviceId : deviceIds) {
                message.putInt(deviceId);
            }
            return message;
        } catch (Message.EndOfBufferException e) {
            throw new UpgradeServiceMessageException(e);
        }
    }

    static Message getRequestMessage(UpgradeRequestVersion request) {
        Objects.requireNonNull(request);
        try {
            // Type 2 here and type 0 in the MCU overload are written at the same place after the
            // header, so the receiver can tell the two payloads sent to UPGRADE_ENDPOINT apart.
            final int requestType = 2;
            String jsonString = objectMapper.writeValueAsString(request);
            Message message = new Message();
            message.putRequestHeader(UPGRADE_ENDPOINT);
            message.putInt(requestType);
            message.putStr(jsonString);
            return message;
        } catch (Message.EndOfBufferException | JsonProcessingException e) {
            throw new UpgradeServiceMessageException(e);
        }
    }

    static Message getRequestMessage(UpgradeRequestMcu request) {
        Objects.requireNonNull(request);
        try {
            final int requestType = 0;
            byte[] fileBytes = request.file().getFileBuffer();
            int ap = request.deviceId();
            // Capacity grows by 4 bytes for every file byte; a 1000-byte file gives 28 + 4000 + 1
            // = 4029. The product overflows int for files longer than 536,870,911 bytes.
            int messageLen = 28 + 4 * fileBytes.length + 1;
            Message message = new Message(messageLen);
            message.putRequestHeader(UPGRADE_ENDPOINT);
            message.putInt(requestType);
            message.putInt(ap);
            // The length is written just before the raw bytes so the reader knows where the file
            // data ends.
            message.putInt(fileBytes.length);
            message.putBin(fileBytes);
            return message;
        } catch (Message.EndOfBufferException e) {
            throw new UpgradeServiceMessageException(e);
        }
    }

    static Message getRequestMessage(UploadFileRequest request) {
        Objects.requireNonNull(request);
        // Try-with-resources closes the stream on every path, including when building the message
        // throws.
        try (FileInputStream fis = new FileInputStream(request.file())) {
            // Read file contents as bytes
            String fileName = request.file().getName();
            // The whole file is read into memory before the message is sized.
            byte[] buff = fis.readAllBytes();
            // The name is counted in UTF-8 bytes rather than chars. For example, "fw.bin" with a
            // 100-byte file gives 16 + 6 + 1 + 1 + 4 + 100 = 128.
            int messageLen = 16 + fileName.getBytes(StandardCharsets.UTF_8).length + 1 + 1 + 4 + buff.length;
            Message message = new Message(messageLen);
            message.putRequestHeader(UPLOAD_FILE_ENDPOINT);
            message.putStr(fileName);
            message.putInt(buff.length);
            message.putBin(buff);
            return message;
        } catch (IOException | SecurityException e) {
            throw new UpgradeServiceFileException(e);
        }  catch (Message.EndOfBufferException e) {
            throw new UpgradeServiceMessageException(e);
        }
    }

    static Message getRequestMessage(RemoveFilesRequest request) {
        Objects.requireNonNull(request);
        try {
            String json = objectMapper.writeValueAsString(request);
            Message message = new Message();
            message.putRequestHeader(REMOVE_FILES_ENDPOINT);
            message.putStr(json);
            return message;
        } catch (Message.EndOfBufferException | JsonProcessingException e) {
            throw new UpgradeServiceMessageException(e);
        }
    }

    static Message getRequestMessageGetFiles() {
        try {
            // Header only, with no payload, sized at 16 bytes.
            Message message = new Message(16);
            message.putRequestHeader(GET_FILES_ENDPOINT);
            return message;
        } catch (Message.EndOfBufferException e) {
            throw new UpgradeServiceMessageException(e);
        }
    }


    static GetVersionsResponse extractGetVersionsResult(Message replyMessage) {
        Objects.requireNonNull(replyMessage);
        try {
            // checkHeader restores the read position, so the reply must already be positioned at
            // the start of its payload when it is passed in.
            checkHeader(replyMessage, GET_VERSIONS_REPLY);
            String jsonString = replyMessage.extractStr();
            // With Jackson's default settings, an unknown property in the JSON fails with a
            // JsonProcessingException and is rethrown as UpgradeServiceMessageException.
            return objectMapper.readValue(jsonString, GetVersionsResponse.class);
        } catch (Message.EndOfBufferException | JsonProcessingException | IllegalStateException e) {
            throw new UpgradeServiceMessageException(e);
        }
    }

    static UploadFileResponse extractUploadFileResponse(Message replyMessage) {
        Objects.requireNonNull(replyMessage);
        try {
            checkHeader(replyMessage, UPLOAD_FILE_REPLY);
            // The raw int is wrapped without a range check.
            int resultCode = replyMessage.extractInt();
            UploadFileResultCode uploadFileResultCode = new UploadFileResultCode(resultCode);
            return new UploadFileResponse(uploadFileResultCode);
        } catch (Message.EndOfBufferException | IllegalStateException e) {
            throw new UpgradeServiceMessageException(e);
        }
    }

    static UpgradeProgress extractUpgradeProgress(Message replyMessage) {
        Objects.requireNonNull(replyMessage);
        try {
            checkHeader(replyMessage, UPGRADE_PROGRESS);
            int deviceId = replyMessage.extractInt();
            int progress = replyMessage.extractInt();
            // Out-of-range values are logged and clamped rather than rejected: -5 becomes 0 and
            // 130 becomes 100.
            if (progress < 0) {
                Common.logMethod("the progress value is out of bounds (0..100): " + progress + ", reducing to 0");
                progress = 0;
            }
            if (progress > 100) {
                Common.logMethod("the progress value is out of bounds (0..100): " + progress + ", reducing to 100");
                progress = 100;
            }
            return new UpgradeProgress(deviceId, progress);
        } catch (Message.EndOfBufferException | IllegalStateException e) {
            throw new UpgradeServiceMessageException(e);
        }
    }

    /**
     * The async and sync result replies have the same layout, a device id then a result code; they
     * differ only in the reply code checked.
     */
    static UpgradeResult extractUpgradeResultAsync(Message replyMessage) {
        Objects.requireNonNull(replyMessage);
        try {
            checkHeader(replyMessage, UPGRADE_REPLY_ASYNC);
            int deviceId = replyMessage.extractInt();
            int resultCode = replyMessage.extractInt();
            UpgradeResultCode upgradeResultCode = new UpgradeResultCode(resultCode);
            return new UpgradeResult(deviceId, upgradeResultCode);
        } catch (Message.EndOfBufferException | IllegalStateException e) {
            throw new UpgradeServiceMessageException(e);
        }
    }

    static UpgradeResult extractUpgradeResultSync(Message replyMessage) {
        Objects.requireNonNull(replyMessage);
        try {
            checkHeader(replyMessage, UPGRADE_REPLY_SYNC);
            int deviceId = replyMessage.extractInt();
            int resultCode = replyMessage.extractInt();
            UpgradeResultCode upgradeResultCode = new UpgradeResultCode(resultCode);
            return new UpgradeResult(deviceId, upgradeResultCode);
        } catch (Message.EndOfBufferException | IllegalStateException e) {
            throw new UpgradeServiceMessageException(e);
        }
    }

    static GetFilesResponse extractGetFilesResponse(Message replyMessage) {
        Objects.requireNonNull(replyMessage);
        try {
            checkHeader(replyMessage, GET_FILES_REPLY);
            String jsonString = replyMessage.extractStr();
            return objectMapper.readValue(jsonString, GetFilesResponse.class);
        } catch (Message.EndOfBufferException | JsonProcessingException | IllegalStateException e) {
            throw new UpgradeServiceMessageException(e);
        }
    }

    static RemoveFilesResponse extractRemoveFilesResponse(Message replyMessage) {
        Objects.requireNonNull(replyMessage);
        try {
            checkHeader(replyMessage, REMOVE_FILES_REPLY);
            String jsonString = replyMessage.extractStr();
            return objectMapper.readValue(jsonString, RemoveFilesResponse.class);
        } catch (Message.EndOfBufferException | JsonProcessingException | IllegalStateException e) {
            throw new UpgradeServiceMessageException(e);
        }
    }

    /**
     * Reads the int at fixed offset 12 and throws IllegalStateException if it differs from the
     * expected code. It leaves the caller's position unchanged whether the code matches, differs
     * or the buffer ends early.
     */
    private static void checkHeader(Message message, int expectedHeader) throws Message.EndOfBufferException {
        int lastPosition = message.getPosition();
        try {
            message.setPosition(12);
            int header = message.extractInt();
            if (header != expectedHeader) {
                throw new IllegalStateException("expected header: " + expectedHeader + ", actual: " + header);
            }

        } finally {
            // In a finally block, so even a failed check does not move the position the payload
            // reads start from.
            message.setPosition(lastPosition);
        }
    }

}

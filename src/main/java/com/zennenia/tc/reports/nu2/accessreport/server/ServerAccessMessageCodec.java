/*
 * Converts access request DTOs into server messages, and reply messages back into DTOs, using
 * Jackson for a JSON body carried as one string. Encoding writes the request code as the async
 * header and then the JSON. Decoding first checks the reply code read from a fixed buffer
 * position, then reads the string from the message's current position. Every serialization, buffer
 * or header failure is rethrown as AccessServiceException.
 */
package com.zennenia.tc.reports.nu2.accessreport.server;

import com.zennenia.tc.reports.nu2.accessreport.calculation.AccessServiceException;
import com.zennenia.tc.reports.nu2.accessreport.server.dto.ServerAccessReplyDto;
import com.zennenia.tc.reports.nu2.accessreport.server.dto.ServerAccessRequestDto;
import com.zennenia.tc.server.Message;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Objects;

public class ServerAccessMessageCodec {

    public static final int ACCESS_REPORT_REQUEST = 447;
    public static final int ACCESS_REPORT_REPLY = 448;

    private final ObjectMapper objectMapper = new ObjectMapper();

    public Message encodeRequest(ServerAccessRequestDto request) throws AccessServiceException {
        Objects.requireNonNull(request);
        try {
            // A null JSON result fails here with NullPointerException instead of being written
            // into the message.
            String json = Objects.requireNonNull(objectMapper.writeValueAsString(request));
            Message message = new Message();
            message.putAsyncHeader(ACCESS_REPORT_REQUEST);
            message.putStr(json);
            return message;
        } catch (Message.EndOfBufferException | JsonProcessingException e) {
            throw new AccessServiceException("Failed to serialize access request", e);
        }
    }

    public ServerAccessReplyDto decodeReply(Message replyMessage) throws AccessServiceException {
        Objects.requireNonNull(replyMessage);
        try {
            checkHeader(replyMessage);
            String jsonString = replyMessage.extractStr();
            return objectMapper.readValue(jsonString, ServerAccessReplyDto.class);
        } catch (Message.EndOfBufferException | JsonProcessingException | IllegalStateException | IllegalArgumentException e) {
            throw new AccessServiceException("Failed to deserialize access reply", e);
        }
    }

    /**
     * Reads the int at position 12 and compares it with the reply code. The finally block restores
     * the caller's position on both success and failure, so extractStr afterwards reads from where
     * the message stood before the check.
     */
    private static void checkHeader(Message message) throws Message.EndOfBufferException {
        int lastPosition = message.getPosition();
        try {
            message.setPosition(12);
            int header = message.extractInt();
            if (header != ACCESS_REPORT_REPLY) {
                throw new IllegalStateException("expected header: " + ACCESS_REPORT_REPLY + ", actual: " + header);
            }
        } finally {
            message.setPosition(lastPosition);
        }
    }
}

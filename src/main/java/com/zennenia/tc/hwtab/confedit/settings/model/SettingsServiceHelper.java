/*
 * Encodes settings requests into server Messages and decodes the replies. Each request starts with
 * a request header that carries the command code, followed by ints for device and port and, when
 * saving, both modes. Each decoder first checks the command code stored at offset 12 of the reply
 * without moving the read position, then reads the result fields in order. Buffer overruns and
 * header mismatches are rethrown as the unchecked SettingsException.
 */
package com.zennenia.tc.hwtab.confedit.settings.model;

import com.zennenia.tc.hwtab.confedit.settings.model.exception.SettingsException;
import com.zennenia.tc.hwtab.confedit.settings.model.request.GetSettingsRequest;
import com.zennenia.tc.hwtab.confedit.settings.model.request.SaveSettingsRequest;
import com.zennenia.tc.hwtab.confedit.settings.model.responce.GetSettingsResponse;
import com.zennenia.tc.hwtab.confedit.settings.model.responce.SaveSettingsResponse;
import com.zennenia.tc.server.Message;

import java.util.Objects;

class SettingsServiceHelper {

    /**
     * Command codes written by putRequestHeader and expected back at the reply's header offset; a
     * reply to one command is rejected by the other command's decoder.
     */
    private static final int GET_CONFIG = 0x01B5;
    private static final int SAVE_CONFIG = 0x01B6;

    static Message getRequestMessage(final GetSettingsRequest requestData) {
        Objects.requireNonNull(requestData);

        try {

            final int deviceId = requestData.deviceId();
            final int port = requestData.portId();

            final Message message = new Message(24);
            message.putRequestHeader(GET_CONFIG);
            message.putInt(deviceId);
            message.putInt(port);

            return message;
        } catch (Message.EndOfBufferException e) {
            throw new SettingsException(e);
        }
    }

    static Message getRequestMessage(final SaveSettingsRequest requestData) {
        Objects.requireNonNull(requestData);

        try {

            final int deviceId = requestData.deviceId();
            final int port = requestData.portId();
            final int mainMode = requestData.mainMode();
            final int additionalMode = requestData.additionalMode();

            // Eight larger than the get buffer, which carries two fewer ints.
            final Message message = new Message(32);
            message.putRequestHeader(SAVE_CONFIG);
            message.putInt(deviceId);
            message.putInt(port);
            message.putInt(mainMode);
            message.putInt(additionalMode);

            return message;
        } catch (Message.EndOfBufferException e) {
            throw new SettingsException(e);
        }
    }

    static GetSettingsResponse extractGetSettingsResult(final Message replyMessage) {
        Objects.requireNonNull(replyMessage);
        try {

            checkHeader(replyMessage, GET_CONFIG);

            final int resultCode = replyMessage.extractInt();
            // Result code 1 ends the reply: both modes become -1 and nothing more is read. Any
            // other code, including 0, reads main and then additional mode from the following
            // ints; for example, reply ints 0, 2, 1 give modes 2 and 1.
            final int mainMode = resultCode == 1 ? -1 : replyMessage.extractInt();
            final int additionalMode = resultCode == 1 ? -1 : replyMessage.extractInt();

            return new GetSettingsResponse(resultCode, mainMode, additionalMode);

        } catch (Message.EndOfBufferException | IllegalStateException e) {
            throw new SettingsException(e);
        }
    }

    static SaveSettingsResponse extractSaveSettingsResult(final Message replyMessage) {
        Objects.requireNonNull(replyMessage);
        try {

            checkHeader(replyMessage, SAVE_CONFIG);

            final int resultCode = replyMessage.extractInt();

            return new SaveSettingsResponse(resultCode);
        } catch (Message.EndOfBufferException | IllegalStateException e) {
            throw new SettingsException(e);
        }
    }

    /**
     * Reads the int at the fixed offset 12 whatever the current position is, and the finally block
     * restores the caller's position even on a mismatch or overrun, so decoding continues from
     * where it was.
     */
    private static void checkHeader(final Message message, final int expectedHeader) throws Message.EndOfBufferException {
        final int lastPosition = message.getPosition();
        try {
            final int headerPosition = 12;
            message.setPosition(headerPosition);
            final int header = message.extractInt();
            if (header != expectedHeader) {
                throw new IllegalStateException("expected header: " + expectedHeader + ", actual: " + header);
            }
        } finally {
            message.setPosition(lastPosition);
        }
    }
}

/*
 * Decodes a camera-list reply message into a status and a list of video channels. The reply is
 * read in a fixed order: result code, data length, that many bytes, then a terminator byte. The
 * bytes are decoded as UTF-8 JSON whose "channels" array holds objects with "id" and "name". A
 * nonzero result code, a missing array, a non-object entry or any thrown exception yields ERROR;
 * otherwise the result is REPLY_RESPONSE with one channel per array entry.
 */
package com.zennenia.tc.Integration.VideoChannelSelector.hikcentral.model;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.server.Message;
import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class HikCentralMessageParser {

	/**
     * Parses a server response message as JSON and returns the corresponding channels.
     */
	public HikCentralsResponse parse(Message replyMessage) {
		Vector<VideoChannel> channels = new Vector<>();
		try {
			// The four extract calls must stay in this order, which matches the order the reply is
			// written in. All fields are consumed before the result code is checked.
			int performResult = replyMessage.extractInt(); // RC
			int replyDataLen = replyMessage.extractInt(); // Data Length
			byte[] replyData = replyMessage.extractBin(replyDataLen); // Data
			replyMessage.extractByte(); // TERMINATOR

			if (performResult != 0) 
				return new HikCentralsResponse(HikCentralResponseStatus.ERROR, channels);

			String jsonStr = new String(replyData, java.nio.charset.StandardCharsets.UTF_8);
			JSONObject jsonObj = new JSONObject(jsonStr);
			JSONArray joArrayChannels = jsonObj.optJSONArray("channels");

			if (joArrayChannels == null)
				return new HikCentralsResponse(HikCentralResponseStatus.ERROR, channels);
			
			for (int i = 0; i < joArrayChannels.length(); i++) {
                JSONObject channelObject = joArrayChannels.optJSONObject(i);
                if (channelObject == null)
                    return new HikCentralsResponse(HikCentralResponseStatus.ERROR, channels);
                String id = channelObject.optString("id");
                if (id == null) {
                	channels.clear();
                  return new HikCentralsResponse(HikCentralResponseStatus.ERROR, channels);
                }
                String name = channelObject.optString("name");
                if (name == null) {
                	channels.clear();
                    return new HikCentralsResponse(HikCentralResponseStatus.ERROR, channels);
                  }
                VideoChannel tempChannel = new VideoChannel();
                // Each channel is tagged as HikCentral, with the id in param1 and the name in
                // param2; the editor copies these same two fields when saving.
                tempChannel.setServerId(CCTVServer.CCTVServerType.HIK_CENTRAL.getId());
                tempChannel.setParam1(id);
                tempChannel.setParam2(name);
                channels.add(tempChannel);
            }

			return new HikCentralsResponse(HikCentralResponseStatus.REPLY_RESPONSE, channels);

		} catch (Exception xE) {
			// Malformed JSON or a short buffer ends here, and any channels added so far are
			// returned with ERROR.
			Common.logException(xE);
			return new HikCentralsResponse(HikCentralResponseStatus.ERROR, channels);
		}
	}
}

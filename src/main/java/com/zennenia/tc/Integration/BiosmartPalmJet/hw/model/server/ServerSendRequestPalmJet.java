/*
 * Sends the device-list request to the server and turns its reply into a PalmJetResponse for each
 * registered observer. The reply is read as an int code followed by a JSON string; a nonzero code
 * or a timeout yields an empty list, while code 0 yields the PalmJet entries parsed from the JSON.
 */
package com.zennenia.tc.Integration.BiosmartPalmJet.hw.model.server;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.BiosmartPalmJet.hw.model.server.response.PalmJetDeviceDTO;
import com.zennenia.tc.Integration.BiosmartPalmJet.hw.model.server.response.PalmJetResponse;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerReplyListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ServerSendRequestPalmJet implements RequestPalmJetSubject {
	private final List<RequestPalmJetObserver> listeners = new ArrayList<>();

	public void execute() {
		try {
			Message requestMessage = new Message();
			requestMessage.putRequestHeader(440);
			requestMessage.putInt(0); // индекс
			requestMessage.putInt(1);
			// 20000 is the timeout given to the server call; when it elapses onReplyTimedout runs
			// instead of onReplyReceived.
			Server.get().sendRequest(requestMessage, 20000, new ServerReplyListener() {
				@Override
				public void onReplyReceived(Message message) {
					try {
						List<PalmJetDeviceDTO> serials = new ArrayList<>();
						int responseCode = message.extractInt();
						String jsonData = message.extractStr();

						if (responseCode != 0) {
							listeners.forEach(l -> l.giveResponse(new PalmJetResponse(responseCode, serials)));
							return;
						}

						serials.addAll(getDevices(jsonData));
						listeners.forEach(l -> l.giveResponse(new PalmJetResponse(responseCode, serials)));
					} catch (Message.EndOfBufferException | JSONException e) {
						Common.logException(e);
						// After logging, the error is rethrown, so in this case no observer
						// receives a response.
						throw new RuntimeException(e);
					}
				}

				@Override
				public void onReplyTimedout() {
					listeners.forEach(l -> {
						// A timeout is reported with code 1 and no devices, which
						// PalmJetServerSender records as ERROR since it is nonzero.
						l.giveResponse(new PalmJetResponse(1, List.of()));
					});
					Common.log("Don't reply device list");
				}
			});
		} catch (Message.EndOfBufferException e) {
			Common.logException(e);
			throw new RuntimeException(e);
		}
	}

	private static List<PalmJetDeviceDTO> getDevices(String jsonData) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonData);
		JSONArray devices = jsonObject.getJSONArray("device");
		List<PalmJetDeviceDTO> devicesDTO = new ArrayList<>();
		for (int i=0;i<devices.length();i++) {
			JSONObject device = devices.getJSONObject(i);
			// Keeps only entries whose deviceType is DT_PalmJet; an array of three devices with
			// one DT_PalmJet entry gives a one-element list. A missing key makes getString or
			// getInt throw JSONException.
			if (device.getString("deviceType").equals("DT_PalmJet")) {
				devicesDTO.add(new PalmJetDeviceDTO(device.getInt("serial"), device.getString("deviceType"),
						device.getString("host"), device.getInt("port"), device.getString("firmware"), device.getString("peerHost")));
			}
		}
		return devicesDTO;
	}

	@Override
	public void registerListener(RequestPalmJetObserver listener) {
		listeners.add(listener);
	}
}

/*
 * Builds a fixed set of video channels for one CCTV server. Each requestUpdate call creates one
 * VideoChannel per id in a two-element set (0 and 1) and hands them to setData as a new Vector.
 * The server is required to be non-null at construction.
 */
package com.zennenia.tc.Integration.Beward;

import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelsManager;

import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BewardVideoChannelsManager extends VideoChannelsManager {

	private final Set<Integer> availableChannels = Stream.of(0, 1)
			.collect(Collectors.toSet());
	
	private final CCTVServer server;
	
	public BewardVideoChannelsManager(
			CCTVServer server) {
		
		Objects.requireNonNull(server);
		this.server = server;
	}
	
	@Override
	public void requestUpdate() {
		
		setData(availableChannels.stream().map(channelId -> {
			VideoChannel vc = new VideoChannel();
			vc.setServerId(server.getId());
			vc.setParam1(Integer.toString(channelId));
			// Channel id 1, for example, gives param1 "1" and param2 "av0_1".
			vc.setParam2("av0_"+channelId);
			return vc;
		}).collect(Collectors.toCollection(Vector::new)));
	}

}

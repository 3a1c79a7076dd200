/*
 * Channel editor variant that hands the server to its base editor and reports success for both
 * channel transfers without reading or changing the channel.
 */
package com.zennenia.tc.Integration.VideoChannelSelector;

import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;

public class VChannelIpCamEditor extends VChannelEditor {

	protected VChannelIpCamEditor(CCTVServer server, boolean showLpr) {
		super(server);
	}

	@Override
	public boolean fillFromChannel(VideoChannel channel) {
		return true;
	}

	@Override
	public boolean toChannel(VideoChannel channel) {
		return true;
	}


}

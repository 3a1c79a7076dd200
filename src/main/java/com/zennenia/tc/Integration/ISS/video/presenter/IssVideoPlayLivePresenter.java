/*
 * Plays the camera's live stream by passing the channel to the model's live lookup when the base
 * play() asks for an address; a null result becomes an empty Optional, and lookup failures
 * propagate as IssPlayLiveException.
 */
package com.zennenia.tc.Integration.ISS.video.presenter;

import com.zennenia.tc.Integration.ISS.exceptions.IssPlayLiveException;
import com.zennenia.tc.Integration.ISS.video.model.IssModel;
import com.zennenia.tc.Integration.ISS.video.view.IssVideoView;
import com.zennenia.tc.Integration.VideoChannel;

import java.util.Optional;

public class IssVideoPlayLivePresenter extends IssVideoPresenter {
	
	public IssVideoPlayLivePresenter(IssVideoView view, VideoChannel channel, IssModel model) {
		super(view, channel, model);
	}
	
	@Override
	protected Optional<String> getRtspUrl() throws IssPlayLiveException {
		return Optional.ofNullable(model.getLiveRtspUrl(channel));
	}

}

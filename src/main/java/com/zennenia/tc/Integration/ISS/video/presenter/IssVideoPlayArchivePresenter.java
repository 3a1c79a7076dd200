/*
 * Plays recorded video from a fixed moment: it keeps the requested time and, when the base play()
 * asks for an address, passes it with the channel to the model's archive lookup, turning a null
 * result into an empty Optional.
 */
package com.zennenia.tc.Integration.ISS.video.presenter;

import com.zennenia.tc.Integration.ISS.exceptions.IssPlayArchiveException;
import com.zennenia.tc.Integration.ISS.video.model.IssModel;
import com.zennenia.tc.Integration.ISS.video.view.IssVideoView;
import com.zennenia.tc.Integration.VideoChannel;

import java.util.Calendar;
import java.util.Objects;
import java.util.Optional;

public class IssVideoPlayArchivePresenter extends IssVideoPresenter {
	
	private final Calendar archivePlayTime;
	
	public IssVideoPlayArchivePresenter(IssVideoView view, VideoChannel channel, Calendar archivePlayTime, IssModel model) {
		super(view, channel, model);
		// The play time is required at construction because every archive lookup uses it.
		this.archivePlayTime = Objects.requireNonNull(archivePlayTime);
	}

	@Override
	protected Optional<String> getRtspUrl() throws IssPlayArchiveException {
		return Optional.ofNullable(model.getArchiveRtspUrl(channel, archivePlayTime));
	}

}

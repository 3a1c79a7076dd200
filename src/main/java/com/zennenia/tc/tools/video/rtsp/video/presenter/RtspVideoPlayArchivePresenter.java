/*
 * Presenter for archived playback. It keeps the requested start time and passes it with the
 * channel to the view, which seeks to that time once the stream reports playing.
 */
package com.zennenia.tc.tools.video.rtsp.video.presenter;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.tools.DebugTrace;
import com.zennenia.tc.tools.video.rtsp.video.view.RtspVideoView;

import java.util.Calendar;
import java.util.Optional;

public class RtspVideoPlayArchivePresenter extends RtspVideoPresenter  {
    private final Calendar archivePlayTime;

    public RtspVideoPlayArchivePresenter(RtspVideoView view, VideoChannel channel, Calendar archivePlayTime) {
        super(view, channel);
        this.archivePlayTime = archivePlayTime;
    }

    @Override
    public Optional<String> getRtspUrl() {
        DebugTrace.trace("called. channel=[" + channel + "], time=[" + Common.formatDatetime(archivePlayTime.getTime()) + "]");
        // The URL is the channel's first parameter. A null value gives an empty Optional rather
        // than an exception.
        return Optional.ofNullable(channel.getParam1());
    }

    @Override
    public void play()
    {
        try
        {
            // Failures are traced and logged here instead of reaching the caller.
            view.play( channel, archivePlayTime );
        }
        catch ( Exception ex )
        {
            DebugTrace.trace( ex );
            Common.logException( ex );
        }
    }
}

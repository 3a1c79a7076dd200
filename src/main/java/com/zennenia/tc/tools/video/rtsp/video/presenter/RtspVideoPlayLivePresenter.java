/*
 * Presenter for live playback. It works like the archive presenter but passes no start time, so
 * the view never seeks.
 */
package com.zennenia.tc.tools.video.rtsp.video.presenter;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.tools.DebugTrace;
import com.zennenia.tc.tools.video.rtsp.video.view.RtspVideoView;

import java.util.Optional;

public class RtspVideoPlayLivePresenter extends RtspVideoPresenter {
    public RtspVideoPlayLivePresenter(RtspVideoView view, VideoChannel channel) {
        super(view, channel);
    }

    @Override
    public Optional<String> getRtspUrl() {
        DebugTrace.trace("called. channel=[" + channel + "]");
        return Optional.ofNullable(channel.getParam1());
    }

    @Override
    public void play()
    {
        try
        {
            // A null time tells the view's playback monitor to skip the seek once the stream
            // plays.
            view.play( channel, null );
        }
        catch ( Exception ex )
        {
            DebugTrace.trace( ex );
            Common.logException( ex );
        }
    }
}

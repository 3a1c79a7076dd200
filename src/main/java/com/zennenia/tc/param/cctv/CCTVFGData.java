package com.zennenia.tc.param.cctv;

import com.zennenia.tc.tools.editor.ComponentEditor;
import com.zennenia.tc.tools.editor.Locale;
import com.zennenia.tc.tools.editor.VisibilityController;

/**
 * Frame grabbing settings of a CCTV server, edited through the generated editor: the frame size is
 * shown while photos or video are grabbed, the rate and the seconds before and after an event
 * while video is grabbed. The fields keep the order of the constructor arguments.
 */
public class CCTVFGData {
	/**
	 * The names in these lists are plain strings, so renaming a field needs the same change here.
	 * maxWidth and maxHeight appear in both lists, since frame size applies to video and photo
	 * alike.
	 */
	@VisibilityController({"maxWidth", "maxHeight", "maxFps", "preSeconds", "postSeconds"})
	@Locale("CCTVFGEditor.SaveVideoCb.Title")
	public final boolean grabVideo;

	@VisibilityController({"setGuestPhoto", "maxWidth", "maxHeight"})
	@Locale("CCTVFGEditor.SavePhotoCb.Title")
	public final boolean grabPhoto;

	/**
	 * setGuestPhoto appears only in the photo list.
	 */
	@Locale("CCTVFGEditor.SetGuestPhotoCb.Title")
	public final boolean setGuestPhoto;

	@Locale("CCTVFGEditor.MaxWidth")
	@ComponentEditor("NumberEditor 1")
	public final int maxWidth;

	@Locale("CCTVFGEditor.MaxHeight")
	@ComponentEditor("NumberEditor 1")
	public final int maxHeight;

	@Locale("CCTVFGEditor.MaxFps")
	@ComponentEditor("NumberEditor 1")
	public final int maxFps;

	@Locale("CCTVFGEditor.PreSeconds")
	@ComponentEditor("NumberEditor")
	public final int preSeconds;

	@Locale("CCTVFGEditor.PostSeconds")
	@ComponentEditor("NumberEditor")
	public final int postSeconds;

	public CCTVFGData(boolean grabVideo, boolean grabPhoto, boolean setGuestPhoto, int maxWidth, int maxHeight,
			int maxFps, int preSeconds, int postSeconds) {
		this.grabVideo = grabVideo;
		this.grabPhoto = grabPhoto;
		this.setGuestPhoto = setGuestPhoto;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.maxFps = maxFps;
		this.preSeconds = preSeconds;
		this.postSeconds = postSeconds;
	}
}

/*
 * Shows live Axxon video in a BorderLayout panel. Each call picks either an AxxonPlayer or an
 * RtspVideoPanel, based on the protocol in the server's second parameter. playLive and playArchive
 * both pass to play, which returns at once when not live, so archive requests show nothing. Each
 * play call stops and removes the player it added before, then adds a new one.
 */
package com.zennenia.tc.Integration.VideoPanel;

import com.zennenia.tc.Integration.Axxon.AxxonPlayer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.param.cctv.CCTVAxxonEditor;
import com.zennenia.tc.tools.video.RtspVideoPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Calendar;

public class AxxonImpl extends VideoPanelImpl {

    /**
     * Fixed 4:3 ratio reported by getVideoAr.
     */
    private static final double ar = 4.0 / 3.0;
    private AxxonPlayer axxonPlayer;
    private RtspVideoPanel rtspPanel;
 
    public AxxonImpl() {
        this.setLayout(new BorderLayout());
       
    }
    
    @Override
    public double getVideoAr() {
        return ar;
    }

    @Override
    public void playLive(VideoChannel channel) throws VideoPanelException {
        play(true, channel, null);
    }

    @Override
    public void playArchive(VideoChannel channel, Calendar time) throws VideoPanelException {
        play(false, channel, time);
    }


    @Override
    public Component[] getButtons() {
        return null;
    }

    @Override
    public void release() throws VideoPanelException {
        // Only one player is stopped here. The RTSP panel takes precedence whenever one has been
        // created, even if an earlier call made an AxxonPlayer.
        if (rtspPanel != null)
            rtspPanel.stop();
        else if (axxonPlayer != null)
            axxonPlayer.stop();
    }

    @Override
    public void play(boolean isLive, VideoChannel channel, Calendar time) throws VideoPanelException {
    	if (!isLive)
    		return;
      	// Old players are stopped and taken out first, so the CENTER slot holds only the new one.
      	if (axxonPlayer != null) {
    		axxonPlayer.stop();
    		this.remove(axxonPlayer);
    	}
      	if (rtspPanel != null) {
      		rtspPanel.stop();
      		this.remove(rtspPanel);
      	}
    	// Any protocol other than HTTP takes the RTSP branch.
    	CCTVAxxonEditor.Protocol protocol = CCTVAxxonEditor.Protocol.fromString(channel.getServer().getParam2());
    	if (protocol == CCTVAxxonEditor.Protocol.HTTP) {
	    	axxonPlayer = new AxxonPlayer();
	    	this.add(axxonPlayer, BorderLayout.CENTER);
	    	axxonPlayer.setAxxonChannel(channel);
	        axxonPlayer.playLive();
	    }
	    else {
	    	VideoChannel vc = new VideoChannel();
	    	vc.setServerId(channel.getServerId());
	    	vc.setParam1("rtsp://"+channel.getServer().getUrlUserInfo()+
	    			"@"+channel.getServer().getIP()+":"+channel.getServer().getParam3()+"/hosts/"+channel.getParam1());
	    	rtspPanel = new RtspVideoPanel(vc, time);
	    	this.setLayout(new BorderLayout());
	        this.add(rtspPanel, BorderLayout.CENTER);
	        rtspPanel.play();
	    }
    }
}

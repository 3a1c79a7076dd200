/*
 * Shows video in a Swing panel whose MigLayout "fill" stretches the player's video component over
 * the whole panel. The player is chosen by operating system at construction, and Lombok's @Getter
 * exposes it so presenters can drive playback.
 */
package com.zennenia.tc.Integration.ISS.video.view;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.ISS.exceptions.CreatePlayerException;
import com.zennenia.tc.Integration.ISS.player.GStreamerPlayer;
import com.zennenia.tc.Integration.ISS.player.Player;
import com.zennenia.tc.Integration.ISS.player.VLCPlayer;
import com.zennenia.tc.OsType;

import javax.swing.JPanel;

import lombok.Getter;

import net.miginfocom.swing.MigLayout;

@Getter
public class IssVideoView extends JPanel {

    private final Player mediaPlayer;

    public IssVideoView() throws CreatePlayerException {
        setLayout(new MigLayout("fill"));

        mediaPlayer = createPlayer(Common.getOsType());
        add(mediaPlayer.getVideoComponent(), "grow");

        setVisible(true);
    }

    /**
     * Windows gets VLCPlayer and Linux GStreamerPlayer; any other OS type throws, so the view is
     * never built without a player.
     */
    private Player createPlayer(OsType type) throws CreatePlayerException {
        return switch (type) {
            case WINDOWS -> new VLCPlayer();
            case LINUX -> new GStreamerPlayer();
            default -> throw new CreatePlayerException(Common.getStr("ISS.CreatePlayerException"));
        };
    }
}

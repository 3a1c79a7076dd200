/*
 * Editor for channels on a HIK_THERMAL server, with one combo and no delta time or LPR controls.
 * Unlike the other editors here, it creates its own HikThermalVideoChannelsManager for the server
 * instead of calling a shared get(server). It asks that manager to update and hands it to the
 * combo. Only param1 and param2 travel between the selection and the channel.
 */
package com.zennenia.tc.Integration.VideoChannelSelector;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.HikThermal.HikThermalVideoChannelsManager;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelCombo;

import javax.swing.JLabel;

public class VChannelHikThermalEditor extends VChannelEditor{
    private VideoChannelCombo videoChannelCombo;

    VChannelHikThermalEditor(CCTVServer server, boolean showLpr) {
        super(server);
        // Each editor instance builds a new manager, so each one makes its own requestUpdate call.
        HikThermalVideoChannelsManager manager= new HikThermalVideoChannelsManager(server);

        int y = 5;
        JLabel videoChannelComboLabel = new JLabel(Common.getStr("VChannelEditor.VideoChannelLabel"));
        videoChannelComboLabel.setBounds(5, y, 60, 20);
        add(videoChannelComboLabel);
        videoChannelCombo = new VideoChannelCombo();
        videoChannelCombo.setVideoChannelsManager(manager);
        manager.requestUpdate();
        videoChannelCombo.addNotifierListener(() -> {
            notifyNotifierListeners();
        });
        videoChannelCombo.setBounds(75, y, 140, 20);
        add(videoChannelCombo);

        y += 25;
        // One row, so the panel is 215 by 30.
        this.setSize(215, y);

    }

    @Override
    public boolean fillFromChannel(VideoChannel channel) {
        //Заполняем форму из канала
        videoChannelCombo.setSelection(channel);
        return true;
    }

    @Override
    public boolean toChannel(VideoChannel channel) {
        // No selection returns false and leaves the channel unchanged.
        if(videoChannelCombo.getSelection()==null)
        {
            return false;
        }
        else {
            channel.setParam1(videoChannelCombo.getSelection().getParam1());
            channel.setParam2(videoChannelCombo.getSelection().getParam2());
            return true;
        }
    }
}

/*
 * Editor for channels on an Exacq server. It offers a combo backed by the
 * ExacqVideoChannelsManager returned for that server, plus the inherited delta time spinner. The
 * constructor asks that manager to update and forwards the combo's notifications to this panel's
 * listeners. toChannel copies three params from the selected channel and writes the delta time to
 * param4.
 */
package com.zennenia.tc.Integration.VideoChannelSelector;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.Exacq.ExacqVideoChannelsManager;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelCombo;

import javax.swing.JLabel;

public class VChannelExacqEditor extends VChannelEditor {
    private JLabel videoChannelLabel;
    private VideoChannelCombo videoChannelCombo;
    //deltaTimeField - в базовом классе
    private JLabel deltaTimeLabel;

    protected VChannelExacqEditor(CCTVServer server, boolean showLpr) {
        super(server);
        int y=5;
        videoChannelLabel=new JLabel(Common.getStr("VChannelEditor.VideoChannelLabel"));
        videoChannelLabel.setBounds(5,y,60,20);
        add(videoChannelLabel);
        videoChannelCombo=new VideoChannelCombo();
        // The manager is attached to the combo first, and requestUpdate is then called on the
        // instance that get(server) returns.
        videoChannelCombo.setVideoChannelsManager(ExacqVideoChannelsManager.get(server));
        ExacqVideoChannelsManager.get(server).requestUpdate();
        videoChannelCombo.addNotifierListener(()->{notifyNotifierListeners();});
        videoChannelCombo.setBounds(75,y,160,20);
        add(videoChannelCombo);

        y+=25;
        deltaTimeLabel=new JLabel(Common.getStr("VChannelEditor.DeltaTime"));
        deltaTimeLabel.setBounds(5,y,70,20);
        add(deltaTimeLabel);
        deltaTimeField.setBounds(75,y,60,20);
        add(deltaTimeField);

        // y is 30 here because no step follows the spinner row, so the panel is 215 by 30. There
        // is no setSize override, so the combo keeps its 160 width.
        setSize(215,y);
    }

    @Override
    public boolean fillFromChannel(VideoChannel channel) {
        videoChannelCombo.setSelection(channel);
        int deltaTime=5;
        try
        {
            deltaTime=Integer.valueOf(channel.getParam4());
        }
        catch (NumberFormatException ex)
        {

        }
        deltaTimeField.setValue(deltaTime);
        return true;
    }

    @Override
    public boolean toChannel(VideoChannel channel) {
        // With nothing selected, the channel stays untouched and false tells the caller the form
        // cannot be saved.
        if(videoChannelCombo.getSelection()==null)
        {
            return false;
        }
        else {
            channel.setParam1(videoChannelCombo.getSelection().getParam1());
            channel.setParam2(videoChannelCombo.getSelection().getParam2());
            // Unlike the other combo editors here, this one also copies param3. The lpr flag is
            // not touched.
            channel.setParam3(videoChannelCombo.getSelection().getParam3());
            channel.setParam4(deltaTimeField.getValue().toString());
            return true;
        }
    }
}

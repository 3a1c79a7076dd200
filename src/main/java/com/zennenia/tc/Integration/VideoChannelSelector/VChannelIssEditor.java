/*
 * Editor for channels on an ISS server. The channel is chosen from a combo backed by the
 * IssVideoChannelsManager returned for that server, with the inherited delta time spinner and an
 * optional LPR checkbox. Each control notifies this panel's listeners on change. toChannel writes
 * param1 and param2 from the selection, the spinner value to param4 and the checkbox to lpr, and
 * fillFromChannel reads the same fields back.
 */
package com.zennenia.tc.Integration.VideoChannelSelector;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.ISS.IssVideoChannelsManager;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelCombo;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class VChannelIssEditor extends VChannelEditor{
    private VideoChannelCombo videoChannelCombo;
    private JCheckBox cameraLprCheckBox;
    //deltaTimeField - в базовом классе

    protected VChannelIssEditor(CCTVServer server, boolean showLpr) {
        super(server);

        int y = 5;
        JLabel videoChannelComboLabel = new JLabel(Common.getStr("VChannelEditor.VideoChannelLabel"));
        videoChannelComboLabel.setBounds(5, y, 60, 20);
        add(videoChannelComboLabel);
        videoChannelCombo = new VideoChannelCombo();
        // The manager is set on the combo first, then requestUpdate is called on it.
        videoChannelCombo.setVideoChannelsManager(IssVideoChannelsManager.get(server));
        IssVideoChannelsManager.get(server).requestUpdate();
        videoChannelCombo.addNotifierListener(() -> {
            notifyNotifierListeners();
        });
        videoChannelCombo.setBounds(75, y, 140, 20);
        add(videoChannelCombo);



        y += 25;
        JLabel deltaTimeFieldLabel = new JLabel(Common.getStr("VChannelEditor.DeltaTime"));
        deltaTimeFieldLabel.setBounds(5, y, 70, 20);
        add(deltaTimeFieldLabel);
        deltaTimeField.setBounds(75, y, 60, 20);
        add(deltaTimeField);

        y += 25;
        cameraLprCheckBox = new JCheckBox(Common.getStr("VChannelEditor.Lpr"));
        cameraLprCheckBox.addActionListener(e -> {
            notifyNotifierListeners();
        });
        cameraLprCheckBox.setBounds(5, y, 400, 20);
        // The hidden checkbox still carries the lpr flag through fillFromChannel and toChannel.
        if(showLpr) add(cameraLprCheckBox);

        y += 25;
        // y is 80, so the panel is 215 by 80. With no setSize override, the combo keeps its 140
        // width.
        this.setSize(215, y);

    }

    @Override
    public boolean fillFromChannel(VideoChannel channel) {
        //Заполняем форму из канала
        videoChannelCombo.setSelection(channel);
        int deltaTime=5;
        try
        {
            // A null or non-numeric param4 throws NumberFormatException and leaves the default of
            // 5.
            deltaTime=Integer.valueOf(channel.getParam4());
        }
        catch (NumberFormatException ex)
        {

        }
        deltaTimeField.setValue(deltaTime);
        cameraLprCheckBox.setSelected(channel.getLpr());
        return true;
    }

    @Override
    public boolean toChannel(VideoChannel channel) {
        // No selection returns false without changing the channel.
        if(videoChannelCombo.getSelection()==null)
        {
            return false;
        }
        else {
            channel.setParam1(videoChannelCombo.getSelection().getParam1());
            channel.setParam2(videoChannelCombo.getSelection().getParam2());
            channel.setParam4(deltaTimeField.getValue().toString());
            channel.setLpr(cameraLprCheckBox.isSelected());
            return true;
        }
    }
}

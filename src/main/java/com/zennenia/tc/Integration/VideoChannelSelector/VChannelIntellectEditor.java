/*
 * Editor for channels on an INTELLECT server. The channel is chosen from a combo backed by the
 * IntellectChannelsManager returned for that server, with the inherited delta time spinner and an
 * optional LPR checkbox. Every control routes its changes to notifyNotifierListeners.
 * fillFromChannel selects the channel and loads param4 and lpr. toChannel writes param1 and param2
 * from the selection, the spinner to param4 and the checkbox to lpr.
 */
package com.zennenia.tc.Integration.VideoChannelSelector;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.Intellect.IntellectChannelsManager;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelCombo;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class VChannelIntellectEditor extends VChannelEditor {
    private JLabel videoChannelComboLabel;
    private VideoChannelCombo videoChannelCombo;
    //deltaTimeField - в базовом классе
    private JLabel deltaTimeFieldLabel;
    private JCheckBox cameraLprCheckBox;

    public VChannelIntellectEditor(CCTVServer server,boolean showLpr) {
        super(server);
        int y=5;
        videoChannelComboLabel=new JLabel(Common.getStr("VChannelEditor.VideoChannelLabel"));
        videoChannelComboLabel.setBounds(5,y,60,20);
        add(videoChannelComboLabel);
        videoChannelCombo=new VideoChannelCombo();
        // The manager is attached to the combo and then asked to update.
        videoChannelCombo.setVideoChannelsManager(IntellectChannelsManager.get(server));
        IntellectChannelsManager.get(server).requestUpdate();
        videoChannelCombo.addNotifierListener(()->{notifyNotifierListeners();});
        videoChannelCombo.setBounds(75,y,140,20);
        add(videoChannelCombo);

        y+=25;
        deltaTimeFieldLabel=new JLabel(Common.getStr("VChannelEditor.DeltaTime"));
        deltaTimeFieldLabel.setBounds(5,y,70,20);
        add(deltaTimeFieldLabel);
        deltaTimeField.setBounds(75,y,60,20);
        add(deltaTimeField);

        y+=25;
        cameraLprCheckBox=new JCheckBox(Common.getStr("VChannelEditor.Lpr"));
        cameraLprCheckBox.addActionListener(e->{notifyNotifierListeners();});
        cameraLprCheckBox.setBounds(5,y,400,20);
        // The checkbox is still built when hidden, so fillFromChannel and toChannel keep the
        // channel's lpr flag as it was.
        if(showLpr) add(cameraLprCheckBox);


        y+=25;
        // y is 80, so the panel is 215 by 80. The setSize override below runs and resizes the
        // combo, which already exists.
        this.setSize(215,y);

    }

    @Override
    public boolean fillFromChannel(VideoChannel channel) {
        //Заполняем форму из канала
        videoChannelCombo.setSelection(channel);
        int deltaTime=5;
        try
        {
            // A null, empty or non-numeric param4 throws NumberFormatException, so deltaTime stays
            // at 5.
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
        // With no selection, false is returned before any setter runs, so the channel stays as it
        // was.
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

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        // The combo sits at x 75, so width minus 80 keeps a 5-pixel right margin. At 215 it is 135
        // wide.
        videoChannelCombo.setSize(width-80,20);
    }
}

/*
 * An editor for channels on a Trassir server, with a channel combo fed by the server's
 * TrassirChannelsManager, a delta-time field and an LPR checkbox. fillFromChannel and toChannel
 * copy param1 to param3 from the channel chosen in the combo, delta time as param4, and the LPR
 * flag. A change in the combo or the checkbox notifies the editor's listeners, which
 * VChannelSelector forwards on.
 */
package com.zennenia.tc.Integration.VideoChannelSelector;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.Dssl.TrassirChannelsManager;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelCombo;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * Редактор канала CCTVTrassir
 */
public class VChannelTrassirEditor extends VChannelEditor {

    private JLabel videoChannelComboLabel;
    private VideoChannelCombo videoChannelCombo;
    private JLabel deltaTimeFieldLabel;
    private JCheckBox cameraLprCheckBox;
    private JLabel cameraLprLine2;

    protected VChannelTrassirEditor(CCTVServer server, boolean showLpr) {
        super(server);
        int y = 5;
        videoChannelComboLabel = new JLabel(Common.getStr("VChannelEditor.VideoChannelLabel"));
        videoChannelComboLabel.setBounds(5, y, 60, 20);
        add(videoChannelComboLabel);

        videoChannelCombo = new VideoChannelCombo();
        videoChannelCombo.setVideoChannelsManager(TrassirChannelsManager.get(server));
        // An update of the manager's channel list is requested when the editor is built.
        TrassirChannelsManager.get(server).requestUpdate();
        videoChannelCombo.addNotifierListener(this::notifyNotifierListeners);
        videoChannelCombo.setBounds(75, y, 140, 20);
        add(videoChannelCombo);
              
        y += 25;
        deltaTimeFieldLabel = new JLabel(Common.getStr("VChannelEditor.DeltaTime"));
        deltaTimeFieldLabel.setBounds(5, y, 70, 20);
        add(deltaTimeFieldLabel);
        deltaTimeField.setBounds(75, y, 60, 20);
        add(deltaTimeField);

        y += 25;
        //чекбокс "это лпр"
        cameraLprCheckBox = new JCheckBox(Common.getStr("VChannelEditor.Lpr"));
        // The checkbox is always created and read, even when it is not added, so a hidden checkbox
        // still keeps the LPR flag loaded by fillFromChannel and writes it back.
        cameraLprCheckBox.addActionListener(e -> notifyNotifierListeners());
        cameraLprCheckBox.setBounds(5, y, 400, 20);
        if (showLpr) {
            add(cameraLprCheckBox);
        }

        y += 25;
        
        // Three 25-pixel rows starting at y=5 give a height of 80.
        setSize(215, y);  
    }    

    @Override
    public boolean fillFromChannel(VideoChannel c) {
        videoChannelCombo.setSelection(c);        
        // A missing or non-numeric param4 falls back to 5, because Integer.valueOf throws
        // NumberFormatException for both.
        int deltaTime = 5;
        try {
            deltaTime = Integer.valueOf(c.getParam4());
        } catch (NumberFormatException e) {
        }
        deltaTimeField.setValue(deltaTime);     
        cameraLprCheckBox.setSelected(c.getLpr());
        return true;
    }    

    @Override
    public boolean toChannel(VideoChannel c) {
        // With no channel chosen, the method returns false and leaves c untouched;
        // VChannelSelector then returns a blank channel.
        if (videoChannelCombo.getSelection() == null) {
            return false;
        }
        c.setParam1(videoChannelCombo.getSelection().getParam1());
        c.setParam2(videoChannelCombo.getSelection().getParam2());
        c.setParam3(videoChannelCombo.getSelection().getParam3());        
        c.setParam4(deltaTimeField.getValue().toString());      
        c.setLpr(cameraLprCheckBox.isSelected());
        return true;
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height); //это дефолтный, а фильтер скалируем
        // The combo follows the editor width less its x offset, so the default width of 215 gives
        // 135.
        videoChannelCombo.setSize(width - 80, 20);
    }

}

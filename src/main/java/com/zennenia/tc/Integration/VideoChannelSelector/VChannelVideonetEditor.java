/*
 * An editor for Videonet channels, with a fixed combo of channel numbers 1 to 99 and a delta-time
 * field and no LPR option. The zero-based combo index is stored in param3 and the delta time in
 * param4; fillFromChannel and toChannel read and write these same two fields.
 */
package com.zennenia.tc.Integration.VideoChannelSelector;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.tools.FilterableComboBox;

import javax.swing.JLabel;

/**
 * редактор видеоканала для видеона
 * param3 - номер канала
 * param4 - dt
 */
public class VChannelVideonetEditor extends VChannelEditor {

    private FilterableComboBox videoChannelCombo;

    public VChannelVideonetEditor(CCTVServer server, boolean showLpr) {
        super(server);

        int y = 5;

        JLabel videoChannelComboLabel = new JLabel(Common.getStr("VChannelEditor.VideoChannelLabel"));
        videoChannelComboLabel.setBounds(5, y, 60, 20);
        add(videoChannelComboLabel);

        videoChannelCombo = new FilterableComboBox();
        // Items 1 to 99 fill indexes 0 to 98.
        for (int i = 1; i <= 99; i++) {
            videoChannelCombo.addItem(i);
        }
        videoChannelCombo.setBounds(75, y, 140, 20);
        videoChannelCombo.addActionListener(e -> notifyNotifierListeners());
        add(videoChannelCombo);

        y += 25;

        JLabel deltaTimeFieldLabel = new JLabel(Common.getStr("VChannelEditor.DeltaTime"));
        deltaTimeFieldLabel.setBounds(5, y, 70, 20);
        add(deltaTimeFieldLabel);
        
        deltaTimeField.setBounds(75, y, 60, 20);
        add(deltaTimeField);

        y += 25;
        
        // Two rows starting at y=5 give a height of 55.
        setSize(215, y);

    }

    @Override
    public boolean fillFromChannel(VideoChannel c) {
        // param3 is used as an index: a stored 3 selects item 4. A non-numeric or out-of-range
        // param3 falls back to 0, as delta time falls back to 5.
        int channelIndex = 0;
        try {
            channelIndex = Integer.parseInt(c.getParam3());
        } catch (NumberFormatException e) {
        }
        videoChannelCombo.setSelectedIndex(channelIndex < videoChannelCombo.getItemCount() ? channelIndex : 0);
        // A missing or non-numeric param4 gives a delta time of 5.
        int deltaTime = 5;
        try {
            deltaTime = Integer.valueOf(c.getParam4());
        } catch (NumberFormatException e) {
        }
        deltaTimeField.setValue(deltaTime);
        return true;
    }
    
    @Override
    public boolean toChannel(VideoChannel c) {
        if (videoChannelCombo.getSelectedItem() == null) {
            return false;
        }
        // The index is written rather than the shown number, so choosing channel 7 stores "6",
        // which fillFromChannel reads back as index 6.
        c.setParam3(String.valueOf(videoChannelCombo.getSelectedIndex()));
        c.setParam4(deltaTimeField.getValue().toString());        
        return true;
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height); //это дефолтный, а фильтер скалируем
        // The default width of 215 leaves the combo 135 pixels wide.
        videoChannelCombo.setSize(width - 80, 20);
    }
}

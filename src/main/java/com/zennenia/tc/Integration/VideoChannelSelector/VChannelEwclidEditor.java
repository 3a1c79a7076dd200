/*
 * Editor for channels on an EWCLID server, where the user types the channel by hand instead of
 * picking it from a list. The constructor stacks the text field, the inherited delta time spinner
 * and an optional LPR checkbox 25 pixels apart, and wires each to notifyNotifierListeners.
 * fillFromChannel and toChannel carry the text through param1, the spinner through param4 and the
 * checkbox through the lpr flag.
 */
package com.zennenia.tc.Integration.VideoChannelSelector;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.RestrictedField;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class VChannelEwclidEditor extends VChannelEditor {
    private JLabel videoChannelFieldLabel;
    private JTextField videoChannelField;
    private JLabel deltaTimeFieldLabel;
    private JCheckBox cameraLprCheckBox;
    private JLabel cameraLprLine2;

    //deltaTimeField - в базовом классе

    public VChannelEwclidEditor(CCTVServer server,boolean showLpr) {
        super(server);
        int y = 5;
        videoChannelFieldLabel = new JLabel(Common.getStr("VChannelEditor.VideoChannelLabel"));
        videoChannelFieldLabel.setBounds(5, y, 60, 20);
        add(videoChannelFieldLabel);
        videoChannelField = new RestrictedField(200);
        // Insert and remove cover every text edit. changedUpdate reports only attribute changes,
        // so it is left empty.
        videoChannelField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                notifyNotifierListeners();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                notifyNotifierListeners();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {

            }
        });
        videoChannelField.setBounds(75, y, 140, 20);
        add(videoChannelField);


        y += 25;
        deltaTimeFieldLabel = new JLabel(Common.getStr("VChannelEditor.DeltaTime"));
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
        // The checkbox is built even when hidden, so fillFromChannel and toChannel still carry the
        // channel's lpr flag through unchanged.
        if (showLpr) add(cameraLprCheckBox);


        y += 25;
        // y is 80 here, giving a 215 by 80 panel. This call runs the setSize override below, which
        // needs videoChannelField to exist already.
        this.setSize(215, y);

    }

    @Override
    public boolean fillFromChannel(VideoChannel channel) {
        //Заполняем форму из канала
        videoChannelField.setText(channel.getParam1());
        int deltaTime=5;
        try
        {
            // Integer.valueOf throws NumberFormatException for null, empty or non-numeric text, so
            // any such param4 keeps the default of 5.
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
        //Заполняем канал из формы
        channel.setParam1(videoChannelField.getText());
        // The typed text is written to both param1 and param2.
        channel.setParam2(videoChannelField.getText());
        channel.setParam4(deltaTimeField.getValue().toString());
        channel.setLpr(cameraLprCheckBox.isSelected());
        return true;
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        // The field starts at x 75, so width minus 80 leaves a 5-pixel right margin. At the
        // constructor's width of 215 the field becomes 135 wide.
        videoChannelField.setSize(width-80,20);
    }
}

/*
 * Edits a channel identified only by a number from 0 to 999, entered in a spinner rather than
 * picked from a list fetched from the server. The number is stored in and read from param1.
 * toChannel never refuses and always sets the LPR flag to true. Spinner changes, including those
 * made with the mouse wheel, are forwarded to this editor's listeners.
 */
package com.zennenia.tc.Integration.VideoChannelSelector;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class VChannelNomerOkEditor extends VChannelEditor {

    private JSpinner videoChannelSpinner;


    protected VChannelNomerOkEditor(CCTVServer server, boolean showLpr) {
        super(server);
        int y = 5;
        JLabel videoChannelComboLabel = new JLabel(Common.getStr("VChannelEditor.VideoChannelLabel"));
        videoChannelComboLabel.setBounds(5,y,60,20);
        this.add(videoChannelComboLabel);

        int snmMin = 0;
        int snmMax = 999;

        // The spinner starts at 0 with a step of 1, and the model rejects values outside 0..999.
        SpinnerNumberModel snm = new SpinnerNumberModel(0, snmMin, snmMax, 1);
        videoChannelSpinner = new JSpinner(snm);
        videoChannelSpinner.setBounds(75,y,60,20);
        videoChannelSpinner.addChangeListener(e -> notifyNotifierListeners());
        videoChannelSpinner.addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent mwe) {
                // Only unit scrolling (scroll type 0, WHEEL_UNIT_SCROLL) is handled. A rotation of
                // exactly -1, one notch up, adds one, and any other rotation subtracts one. Both
                // stop at the model bounds, so at 999 an upward notch leaves the value as it is.
                if (0 == mwe.getScrollType()) {
                    int value = Integer.parseInt(videoChannelSpinner.getValue().toString());
                    if (mwe.getWheelRotation() == -1) {
                        if (value < snmMax) {
                            // setValue fires the spinner's change listener, so wheel steps also
                            // notify this editor's listeners.
                            videoChannelSpinner.setValue(value + 1);
                        }
                    } else {
                        if (value > snmMin) {
                            videoChannelSpinner.setValue(value - 1);
                        }
                    }
                }
            }
        });
        this.add(videoChannelSpinner);
        setSize(215,y);
    }

    @Override
    public boolean fillFromChannel(VideoChannel videoChannel) {
        try {
            // Any failure resets the spinner to 0. This covers a non-numeric or null param1 and a
            // number the model rejects, such as "1500".
            videoChannelSpinner.setValue(Integer.parseInt(videoChannel.getParam1()));
        } catch (Exception eX) {
            videoChannelSpinner.setValue(0);
        }

        return true;
    }

    @Override
    public boolean toChannel(VideoChannel videoChannel) {
        // The number model holds an Integer, so the cast unboxes it; a value of 42 is stored as
        // "42".
        videoChannel.setParam1(Integer.toString((int)( videoChannelSpinner.getValue())));
        videoChannel.setLpr(true);
        return true;
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        // Width minus 155 gives the spinner its 60 px width at the normal 215 px panel width.
        videoChannelSpinner.setSize(width-155,20);
    }
}

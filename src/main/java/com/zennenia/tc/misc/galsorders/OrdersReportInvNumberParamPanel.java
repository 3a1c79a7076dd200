/*
 * Lays out a report parameter panel with absolute positioning: the inherited period panel, with
 * the second period hidden, sits above an inv number filter. The filter is an off/on radio pair
 * plus a text field beside the on button. Both buttons share one listener, which lets the field be
 * edited only while the on button is selected. Callers read isActiveFilter and getInvNumbers to
 * get the filter state and the entered values.
 */
package com.zennenia.tc.misc.galsorders;

import com.zennenia.tc.Common;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class OrdersReportInvNumberParamPanel extends ReportParamPanel {

    private JRadioButton    offFilter;
    private JRadioButton    onFilter;
    private JTextField invNumberField;

    public OrdersReportInvNumberParamPanel() {
        setLayout(null);
        int y = 0;
        final boolean bIsVisiblePeriod2 = false; // Всегда показываем только период 1
        // createPeriodPanel must run before periodPanel's height is read on the next line. That
        // height, plus a 10-pixel gap, sets where the filter block starts.
        createPeriodPanel(y, bIsVisiblePeriod2);
        y+=periodPanel.getHeight()+10;

        JPanel xFilterPanel = new JPanel(null);
        {
            JLabel xTitle = new JLabel(Common.getStr("Misc_Gals_Orders.OrdersReportParamPanel.InvNumberFilter.Title"));
            xTitle.setBounds(0, 0, 300, 20);
            xFilterPanel.add(xTitle);

            // A single listener serves both buttons. The group keeps exactly one of them selected,
            // so checking onFilter alone is enough.
            ActionListener xActionListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    onSelectionChange();
                }
            };
            offFilter = new JRadioButton(Common.getStr("Misc_Gals_Orders.OrdersReportParamPanel.InvNumberFilter.Off"));
            offFilter.setBounds(20, 20, 150, 20);
            offFilter.addActionListener(xActionListener);
            xFilterPanel.add(offFilter);

            onFilter = new JRadioButton(Common.getStr("Misc_Gals_Orders.OrdersReportParamPanel.InvNumberFilter.On"));
            onFilter.setBounds(20, 40, 150, 20);
            onFilter.addActionListener(xActionListener);
            xFilterPanel.add(onFilter);

            ButtonGroup xButtonGroup = new ButtonGroup();
            xButtonGroup.add(onFilter);
            xButtonGroup.add(offFilter);

            invNumberField = new TextFieldWithContextMenu();
            invNumberField.setBounds(170, 40, 200, 20);
            // setSelected on the next line fires no ActionEvent, so the listener never runs at
            // startup. The field is therefore made read-only here by hand, to match the initial
            // off state.
            invNumberField.setEditable(false);
            offFilter.setSelected(true);

            xFilterPanel.add(invNumberField);
            // A height of 60 fits the title at y 0 and the two buttons at y 20 and 40, each 20
            // pixels tall.
            xFilterPanel.setSize(450, 60);
            xFilterPanel.setLocation(0, y);
            add(xFilterPanel);
            y+=xFilterPanel.getHeight();
        }

        // Adds a 10-pixel bottom margin below the last block.
        setSize(450, y+10);
    }

    private void onSelectionChange() {
        invNumberField.setEditable(onFilter.isSelected());
    }

    public boolean isActiveFilter() {
        return onFilter.isSelected();
    }

    /**
     * Turns the ';'-separated field text into trimmed values, e.g. "12; 34" gives 12 and 34.
     * Empty text gives one empty value, and trailing empty pieces are dropped by split.
     */
    public String[] getInvNumbers() {
        // The text is read whatever the radio state is, so callers pair this with isActiveFilter.
        String[] sArr = invNumberField.getText().split(";");
        for (int i=0; i<sArr.length; i++) {
            sArr[i] = sArr[i].trim();
        }
        return sArr;
    }
}

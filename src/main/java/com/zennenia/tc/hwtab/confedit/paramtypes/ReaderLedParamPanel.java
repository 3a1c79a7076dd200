package com.zennenia.tc.hwtab.confedit.paramtypes;

import com.zennenia.tc.Common;
import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.tools.FilterableComboBox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class ReaderLedParamPanel extends ParamPanel
{
    private class LineEditor extends JPanel
    {
        /**
         * Parameter number and bit offset (0 or 8) of the byte this line edits.
         */
        private int param;
        private int bit0;
        private JCheckBox allowCheck;
        private FilterableComboBox allowCombo;
        /**
         * Combo choices are compared by identity in updateDataByValue, so these exact strings must
         * be the ones added to the combos.
         */
        private String allowValue1;
        private String allowValue2;
        private String allowValue3;
        private JCheckBox denyCheck;
        private JCheckBox mngStateCheck;
        private FilterableComboBox mngStateCombo;
        private String mngStateValue1;
        private String mngStateValue2;
        private String mngStateValue3;
        private JCheckBox otherCheck;
        private JCheckBox invertCheck;

        /**
         * Set while controls are loaded from data, so that actions fired by setSelectedItem during
         * loading do not write a half-loaded byte back.
         */
        private boolean supressChaNotifications=false;

        public LineEditor(int _param, int _bit0)
        {
            param = _param;
            bit0 = _bit0;
            setLayout(null);
            // Seven rows of 20 pixels from y=5 end at y=145, so the editor is 170 high; the outer
            // panel sizes its tabs from this height.
            int y = 5;
            allowCheck = new JCheckBox(Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanel.Allow"));
            add(allowCheck);
            allowCheck.setBounds(5, y, 520, 20);
            y += 20;
            allowCombo = new FilterableComboBox();
            add(allowCombo);
            allowCombo.setBounds(30, y, 495, 20);
            y += 20;
            denyCheck = new JCheckBox(Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanel.Deny"));
            add(denyCheck);
            denyCheck.setBounds(5, y, 520, 20);
            y += 20;
            mngStateCheck = new JCheckBox(Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanel.MngState"));
            add(mngStateCheck);
            mngStateCheck.setBounds(5, y, 520, 20);
            y += 20;
            mngStateCombo = new FilterableComboBox();
            add(mngStateCombo);
            mngStateCombo.setBounds(30, y, 495, 20);
            y += 20;
            otherCheck = new JCheckBox(Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanel.Other"));
            add(otherCheck);
            otherCheck.setBounds(5, y, 520, 20);
            y += 20;
            invertCheck = new JCheckBox(Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanel.Invert"));
            add(invertCheck);
            invertCheck.setBounds(5, y, 520, 20);
            y += 20;
            setBounds(0, 0, 390, y + 25);
            allowValue1 = Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanel.Allow.1");
            allowValue2 = Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanel.Allow.2");
            allowValue3 = Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanel.Allow.3");
            allowCombo.addItem(allowValue1);
            allowCombo.addItem(allowValue2);
            allowCombo.addItem(allowValue3);
            mngStateValue1 = Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanel.MngState.1");
            mngStateValue2 = Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanel.MngState.2");
            mngStateValue3 = Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanel.MngState.3");
            mngStateCombo.addItem(mngStateValue1);
            mngStateCombo.addItem(mngStateValue2);
            mngStateCombo.addItem(mngStateValue3);
            // Any control action first enables each combo to match its check box, then re-encodes
            // the byte.
            addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent xEvent)
                {
                    updateControlsState();
                    updateDataByValue();
                }
            });
        }

        private void updateControlsState()
        {
            allowCombo.setEnabled(allowCheck.isSelected());
            mngStateCombo.setEnabled(mngStateCheck.isSelected());
        }

        /**
         * Registers one listener on all seven controls; used both for this editor's own write-back
         * and by the outer panel.
         */
        public void addActionListener(ActionListener l)
        {
            allowCheck.addActionListener(l);
            allowCombo.addActionListener(l);
            denyCheck.addActionListener(l);
            mngStateCheck.addActionListener(l);
            mngStateCombo.addActionListener(l);
            otherCheck.addActionListener(l);
            invertCheck.addActionListener(l);
        }

        // Биты байта линии: 0 - инверсия, 1-2 - разрешение, 3 - запрет, 4-5 - режим управления, 6 - прочее
        public void updateValueByData()
        {
            // Example: byte 0x36 has bits 1-2 and 4-5 both equal to 3, so allow and management are
            // checked with their third entries, while deny, other and invert are cleared.
            supressChaNotifications = true;
            // Masking with 0xFF after the shift drops the other line's byte.
            int value = (deviceConf.getParam(param) >> bit0) & 0xFF;
            int allowValue = (value >> 1) & 0b11;
            int mngStateValue = (value >> 4) & 0b11;
            allowCheck.setSelected(allowValue != 0);
            // Codes 0 and 1 both show the first entry; with code 0 the check box is off, so the
            // combo stays disabled.
            if (allowValue == 0 || allowValue == 1)
                allowCombo.setSelectedItem(allowValue1);
            if (allowValue == 2)
                allowCombo.setSelectedItem(allowValue2);
            if (allowValue == 3)
                allowCombo.setSelectedItem(allowValue3);
            denyCheck.setSelected((value & 0b1000) != 0);
            mngStateCheck.setSelected(mngStateValue != 0);
            if (mngStateValue == 0 || mngStateValue == 1)
                mngStateCombo.setSelectedItem(mngStateValue1);
            if (mngStateValue == 2)
                mngStateCombo.setSelectedItem(mngStateValue2);
            if (mngStateValue == 3)
                mngStateCombo.setSelectedItem(mngStateValue3);
            otherCheck.setSelected((value & 0b1000000) != 0);
            invertCheck.setSelected((value & 1) != 0);
            updateControlsState();
            supressChaNotifications = false;
        }

        public void updateDataByValue()
        {
            if (supressChaNotifications)
            {
                return;
            }
            // The byte is rebuilt from the controls alone, so bit 7 is always written as 0.
            int value = 0;
            if (allowCheck.isSelected())
            {
                // Entries one to three map to codes 1, 2 and 3 in bits 1-2; an unchecked box
                // leaves code 0.
                String selectedAllow = (String)allowCombo.getItemAt(allowCombo.getSelectedIndex());
                if (selectedAllow == allowValue1)
                    value = value | 0b10;
                if (selectedAllow == allowValue2)
                    value = value | 0b100;
                if (selectedAllow == allowValue3)
                    value = value | 0b110;
            }
            if (denyCheck.isSelected()) value = value | 0b1000;
            if (mngStateCheck.isSelected())
            {
                String selectedMngState = (String)mngStateCombo.getItemAt(mngStateCombo.getSelectedIndex());
                if (selectedMngState == mngStateValue1)
                    value = value | 0b10000;
                if (selectedMngState == mngStateValue2)
                    value = value | 0b100000;
                if (selectedMngState == mngStateValue3)
                    value = value | 0b110000;

            }
            if (otherCheck.isSelected()) value = value | 0b1000000;
            if (invertCheck.isSelected()) value = value | 0b1;
            int mask = 0xFF << bit0;
            int paramValue = deviceConf.getParam(param) & (mask ^ 0xFFFF) | (value << bit0);
            deviceConf.setParam(param, paramValue);
        }
    }

    private JLabel titleLabel;
    private JTabbedPane tabbedPane;
    private LineEditor editor1;
    private LineEditor editor2;
    private LineEditor editor3;

    public ReaderLedParamPanel(DeviceConf xDeviceConf)
    {
        super(xDeviceConf);
        setLayout(null);
        titleLabel = new JLabel(Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanel.Title"));
        add(titleLabel);
        titleLabel.setBounds(5, 5, 400, 20);
        tabbedPane = new JTabbedPane();
        editor1 = new LineEditor(45, 0);
        tabbedPane.addTab(Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanel.Line1"), editor1);
        editor2 = new LineEditor(45, 8);
        tabbedPane.addTab(Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanel.Line2"), editor2);
        editor3 = new LineEditor(46, 0);
        tabbedPane.addTab(Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanel.Line3"), editor3);
        add(tabbedPane);
        // The tab area is the line editor height plus 20 for the tab strip; the panel adds 25 more
        // for the title.
        tabbedPane.setBounds(0, 25, 550, editor1.getHeight() + 20);
        setBounds(0, 0, 550, editor1.getHeight() + 45);
        // Data is loaded before the outer listener is attached, so the initial load does not
        // report a value change.
        updateValueByData();
        editor1.addActionListener(onValueChangeListener);
        editor2.addActionListener(onValueChangeListener);
        editor3.addActionListener(onValueChangeListener);
    }

    @Override
    public void updateValueByData()
    {
        editor1.updateValueByData();
        editor2.updateValueByData();
        editor3.updateValueByData();
    }

    @Override
    public void onValueChange()
    {
    }

    /**
     * No report rows are written for the LED settings.
     */
    @Override
    public void exportToExcel(XlReportWriter writer) throws ReportingException
    {
    }
}

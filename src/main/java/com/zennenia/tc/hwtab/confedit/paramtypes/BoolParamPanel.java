/*
 * Shows one flag bit of a 16-bit device configuration param as a checkbox and keeps the two in
 * step. The constructor loads the bit into the checkbox. Each click goes through the inherited
 * listener to onValueChange, which rewrites only that bit. exportToExcel adds a report row only
 * while the bit is set.
 */
package com.zennenia.tc.hwtab.confedit.paramtypes;

import com.zennenia.tc.Common;
import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;

import javax.swing.JCheckBox;

/**
 * Class encapsulates param which is bool and associated with one bit in one parameter
 */
public class BoolParamPanel extends ParamPanel {
    int          paramNumber;
    int          bitNumber;
    JCheckBox    checkBox;

    public BoolParamPanel(DeviceConf xDeviceConf, int iParamNumber, int iBitNumber) {
        // The label is looked up under a key built from both numbers, e.g. param 12 bit 3 gives
        // "DeviceConfEditor.Param.12.3".
        this(xDeviceConf, iParamNumber, iBitNumber, Common.getStr("DeviceConfEditor.Param." + iParamNumber + "." + iBitNumber));
    }

    /**
     * @param xDeviceConf device configuration
     * @param iParamNumber param number in device configuration
     * @param iBitNumber bit (flag) number in parameter
     * @param paramName name of the flag (used in panel title)
     */
    public BoolParamPanel(DeviceConf xDeviceConf, int iParamNumber, int iBitNumber, String paramName) {
        super(xDeviceConf);
        // Params are handled as 16 bits wide, so only bits 0 to 15 can be addressed, and any other
        // number fails before any component is built.
        if( iBitNumber < 0 || iBitNumber > 15) {
            throw new IllegalArgumentException("Bit number must be positive less then 16");
        }

        setBounds(0, 0, 550, 30);
        setLayout(null);

        paramNumber = iParamNumber;
        bitNumber   = iBitNumber;

        checkBox = new JCheckBox(paramName);
        add(checkBox);
        checkBox.setBounds(5,5,540,20);
        // Runs before the action listener is attached, so loading the initial state does not write
        // back into deviceConf.
        updateValueByData();
        checkBox.addActionListener(onValueChangeListener);
    }

    @Override
    public void updateValueByData() {
        int iBit = 1<<bitNumber;
        checkBox.setSelected( (deviceConf.getParam(paramNumber) & iBit) != 0);
    }


    @Override
    public void onValueChange() {
        int iBit      = 1<<bitNumber;
        int iValue    = deviceConf.getParam(paramNumber);
        // XOR with 0xffff gives a mask with only the target bit cleared, e.g. bit 3 gives 0xfff7.
        // It also drops any bits above 15 before the bit is set again if ticked.
        iValue       &= (0xffff ^ iBit);
        if(checkBox.isSelected()) {
            iValue |= iBit;
        }
        deviceConf.setParam(paramNumber, iValue);
    }

    @Override
    public void exportToExcel(XlReportWriter writer) throws ReportingException, XlReportWriter.EndRequest {
        int iBit = 1<<bitNumber;
        if((deviceConf.getParam(paramNumber) & iBit) != 0) {
            writer.beginRow("ROW-BOOLPARAM");
            writer.setValue("PARAM", Common.getStr("DeviceConfEditor.Param." + paramNumber + "." + bitNumber));
            writer.endRow();
        }
    }

}

/*
 * Pairs a flag bit with a port map entry. The checkbox mirrors one bit of a param, and while it is
 * ticked a two-item combo chooses whether the target port for a given access point and logic line
 * is plain (index 0) or inverted (index 1). updateValueByData reads the bit and the port map into
 * the controls, and hides the combo while the flag is off. onValueChange writes the bit and then
 * adds, updates or removes the matching port map entry. The report export covers only the flag.
 */
package com.zennenia.tc.hwtab.confedit.paramtypes;

import com.zennenia.tc.Common;
import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.confedit.portmap.LogicLine;
import com.zennenia.tc.hwtab.confedit.portmap.Port;
import com.zennenia.tc.hwtab.confedit.portmap.PortMapEntry;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.tools.FilterableComboBox;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

public class BoolWithComboParamPanel extends ParamPanel {
    int                   checkBoxParamNumber;
    int                   checkBoxBitNumber;

    int                   comboBoxAp;
    int                   comboBoxLineNumber;
    int                   comboBoxPortNumber;
    /**
     * Combo index used when no matching port map entry is found, when the flag is off, and each
     * time the checkbox becomes ticked.
     */
    int                   defaultComboBoxIndex;

    JCheckBox             checkBox;
    FilterableComboBox    comboBox;

    public BoolWithComboParamPanel( DeviceConf xDeviceConf, int checkBoxParamNumber, int checkBoxBitNumber, int comboBoxAp, int comboBoxLineNumber, int comboBoxPortNumber, int defaultComboBoxIndex) {
        this(xDeviceConf, checkBoxParamNumber, checkBoxBitNumber, comboBoxAp, comboBoxLineNumber, comboBoxPortNumber, defaultComboBoxIndex, Common.getStr("DeviceConfEditor.Param." + checkBoxParamNumber + "." + checkBoxBitNumber));
    }

    /**
     * @param xDeviceConf device configuration
     * @param checkBoxParamNumber param number in device configuration for checkbox
     * @param checkBoxBitNumber bit (flag) number in parameter for checkbox
     * @param comboBoxAp access point for combo
     * @param comboBoxLineNumber line number for combo
     * @param comboBoxPortNumber port number for combo
     * @param defaultComboBoxIndex index in combobox to set, when checkbox changes from 0 to 1
     * @param checkBoxParamName name of the flag (used in panel title)
     */
    public BoolWithComboParamPanel( DeviceConf xDeviceConf, int checkBoxParamNumber, int checkBoxBitNumber, int comboBoxAp, int comboBoxLineNumber, int comboBoxPortNumber, int defaultComboBoxIndex, String checkBoxParamName) {
        super(xDeviceConf);
        if( checkBoxBitNumber < 0 || checkBoxBitNumber > 15) {
            throw new IllegalArgumentException("Bit number must be positive less then 16");
        }

        setBounds(0, 0, 700, 30);
        setLayout(null);

        this.checkBoxParamNumber     = checkBoxParamNumber;
        this.checkBoxBitNumber       = checkBoxBitNumber;
        this.comboBoxAp              = comboBoxAp;
        this.comboBoxLineNumber      = comboBoxLineNumber;
        this.comboBoxPortNumber      = comboBoxPortNumber;
        this.defaultComboBoxIndex    = defaultComboBoxIndex;

        checkBox = new JCheckBox(checkBoxParamName);
        add(checkBox);
        checkBox.setBounds(5,5,340,20);

        comboBox = new FilterableComboBox();
        // The item order matters because index 1 is read and written as an inverted port and index
        // 0 as a plain one.
        comboBox.addItem(Common.getStr("Port." + comboBoxPortNumber + ".0"));
        comboBox.addItem(Common.getStr("Port." + comboBoxPortNumber + ".1"));
        add(comboBox);
        comboBox.setBounds(350,5,340,20);

        // Item events fire on every selection change, including setSelected in updateValueByData.
        // Ticking resets the combo to the default index, and updateValueByData then overrides that
        // from the port map.
        checkBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                comboBox.setVisible( checkBox.isSelected() );
                if( checkBox.isSelected()) {
                    comboBox.setSelectedIndex(defaultComboBoxIndex);
                }
            }
        });

        // The item listener is already attached here, but the action listeners are added only
        // after this initial load, so loading does not write back into deviceConf.
        updateValueByData();
        checkBox.addActionListener(onValueChangeListener);
        comboBox.addActionListener(onValueChangeListener);


    }

    @Override
    public void updateValueByData() {
        int iBit = 1<<checkBoxBitNumber;
        checkBox.setSelected( (deviceConf.getParam(checkBoxParamNumber) & iBit) != 0);
        if(checkBox.isSelected()) {
            comboBox.setVisible( true );
            boolean portFound = false;
            for( PortMapEntry portMapEntry : deviceConf.getPortMap() ) {
                // Here an entry matches only if access point, logic line and target port number
                // all agree, and the first match sets the combo.
                if( portMapEntry.getSourceAp() == comboBoxAp && portMapEntry.getSourceLine().getLine() == comboBoxLineNumber && portMapEntry.getTargetPort().getPort() == comboBoxPortNumber ) {
                    portFound = true;
                    comboBox.setSelectedIndex( portMapEntry.getTargetPort().getInversion() ? 1 : 0 );
                    break;
                }
            }
            if(!portFound ) {
                comboBox.setSelectedIndex(defaultComboBoxIndex);
            }
        } else {
            // With the flag off the combo is reset to the default, so it shows that value once the
            // box is ticked again.
            comboBox.setSelectedIndex(defaultComboBoxIndex);
            comboBox.setVisible( false );
        }
    }


    @Override
    public void onValueChange() {
        int iBit      = 1<<checkBoxBitNumber;

        // manage checkbox
        int iValue    = deviceConf.getParam(checkBoxParamNumber);
        iValue       &= (0xffff ^ iBit);
        if(checkBox.isSelected()) {
            iValue |= iBit;
        }
        deviceConf.setParam(checkBoxParamNumber, iValue);

        // manage combobox
        // look for matching port map entry
        boolean portFound = false;
        // This lookup matches by access point and logic line only, so an entry with a different
        // target port is taken over and its port replaced.
        for(int i=0; i<deviceConf.getPortMap().size(); i++) {
            if( deviceConf.getPortMap().get(i).getSourceAp() == comboBoxAp && deviceConf.getPortMap().get(i).getSourceLine().getLine() == comboBoxLineNumber ) {
                // we have found such port map entry
                portFound = true;
                // The entry at i is removed and the loop then breaks at once, so the shifted
                // indexes are never visited.
                if( ! checkBox.isSelected() ) {
                    // remove port map entry
                    deviceConf.getPortMap().remove(i);
                } else {
                    // set port map entry
                    deviceConf.getPortMap().get(i).setTargetPort(new Port(comboBoxPortNumber, comboBox.getSelectedIndex() == 1));
                }
                break;
            }
        }
        // Unticked with no entry leaves the port map unchanged. Ticked with no entry appends a new
        // entry built from the combo's current index.
        if( !portFound && checkBox.isSelected() ) {
            // add a new one
            deviceConf.getPortMap().add(new PortMapEntry( new LogicLine(comboBoxLineNumber), comboBoxAp, new Port(comboBoxPortNumber, comboBox.getSelectedIndex() == 1) ));
        }
    }

    @Override
    public void exportToExcel(XlReportWriter writer) throws ReportingException, XlReportWriter.EndRequest {
        int iBit = 1<<checkBoxBitNumber;
        if((deviceConf.getParam(checkBoxParamNumber) & iBit) != 0) {
            writer.beginRow("ROW-BOOLPARAM");
            writer.setValue("PARAM", Common.getStr("DeviceConfEditor.Param." + checkBoxParamNumber + "." + checkBoxBitNumber));
            writer.endRow();
        }
    }

}

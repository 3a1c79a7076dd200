/*
 * Maps a three-way delegation choice onto two flag bits in different params: bit 15 of param 30
 * means all, bit 3 of param 51 means unknowns only, and neither bit means none. The combo holds
 * the enum values, shown through localized labels, and both reading and writing go through it.
 * Nothing is written to the report.
 */
package com.zennenia.tc.hwtab.confedit.paramtypes;

import com.zennenia.tc.Common;
import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.tools.FilterableComboBox;

import javax.swing.JLabel;

public class DelegationParamPanel extends ParamPanel {
    private enum Type {
        NONE,
        ALL,
        UNKNOWNS_ONLY;

        @Override
        public String toString() {
            // The combo displays this text, so each constant needs a matching resource key.
            return Common.getStr("DeviceConfEditor.Param.Delegation." + this.name());
        }
    };

    private FilterableComboBox            selector;
    private JLabel                        panelName;

    public DelegationParamPanel(DeviceConf xDeviceConf) {
        super(xDeviceConf);

        setBounds(0, 0, 550, 50);
        setLayout(null);

        panelName = new JLabel(Common.getStr("DeviceConfEditor.Param.Delegation.Title"));
        add(panelName);
        panelName.setBounds(5,5,540,20);

        selector = new FilterableComboBox();
        add(selector);
        selector.setBounds(5,25,540,20);

        for(Type t : Type.values()) {
            selector.addItem(t);
        }

        // The initial selection is made before the listener is attached, so it is not written
        // back.
        updateValueByData();
        selector.addActionListener(onValueChangeListener);
    }

    @Override
    public void updateValueByData() {
        boolean bAll            = (deviceConf.getParam(30) &  32768) != 0; // bit 15, 0x8000, param 30
        boolean bUnknown        = (deviceConf.getParam(51) &  0x8 ) != 0; // bit 3,  0x8, param 0x33

        // When both bits are set, ALL takes precedence over UNKNOWNS_ONLY.
        if(bAll) {
            selector.setSelectedItem(Type.ALL);
        } else {
            if( bUnknown ) {
                selector.setSelectedItem(Type.UNKNOWNS_ONLY);
            } else {
                selector.setSelectedItem(Type.NONE);
            }
        }
    }

    @Override
    public void onValueChange() {
        boolean bAll     = false;
        boolean bUnknown = false;

        Object selectedItem = selector.getSelectedItem();
        if( selectedItem == Type.ALL ) {
            bAll = true;
        } else if( selectedItem == Type.UNKNOWNS_ONLY ) {
            bUnknown = true;
        }

        // Both bits are always rewritten while the masks keep every other bit, so choosing one
        // option clears the other. For example, UNKNOWNS_ONLY clears bit 15 of param 30 and sets
        // bit 3 of param 51.
        deviceConf.setParam(30, (deviceConf.getParam(30) & 0x7fff) | (bAll ? 0x8000 : 0 ) );
        deviceConf.setParam(51, (deviceConf.getParam(51) & 0xfff7) | (bUnknown ? 0x0008 : 0 ) );
    }

    @Override
    public void exportToExcel(XlReportWriter writer) throws ReportingException {
    }

}

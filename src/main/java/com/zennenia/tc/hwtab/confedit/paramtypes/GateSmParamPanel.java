package com.zennenia.tc.hwtab.confedit.paramtypes;

import com.zennenia.tc.Common;
import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.sm.SmListHolder;
import com.zennenia.tc.tools.FilterableComboBox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JLabel;

/**
 * Selects the gate SM from a list loaded from the database at construction. Only items whose
 * isUniv flag matches the flag passed in are shown.
 */
public class GateSmParamPanel extends ParamPanel {
    private boolean                 isUniv;
    private SmListHolder            smListHolder;
    private FilterableComboBox            selector;

    public GateSmParamPanel(DeviceConf xDeviceConf, boolean isUniv) {
        super(xDeviceConf);
        this.isUniv = isUniv;
        setBounds(0, 0, 550, 50);
        setLayout(null);

        JLabel xLabel = new JLabel(Common.getStr("DeviceConfEditor.Param.GateSm"));
        add(xLabel);
        xLabel.setBounds(5,5,540,20);

        selector = new FilterableComboBox();
        add(selector);
        selector.setBounds(5,25,540,20);

        // get SM List
        smListHolder = new SmListHolder();
        // The list is read once here. Later database changes do not appear until a new panel is
        // built.
        smListHolder.updateFromDb();

        // fill selector with items
        Vector<SmListHolder.Item> xListItems = smListHolder.getItems();
        for( SmListHolder.Item xItem : xListItems) {
            if(xItem.isUniv() == isUniv) {
                selector.addItem( xItem );
            }
        }

        // This runs before the listener is added, so the initial selection does not overwrite
        // deviceConf.
        updateValueByData();
        selector.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onValueChange();
            }
        });
    }


    @Override
    public void updateValueByData() {
        int gateSm = deviceConf.getGateSm();
        // try to find gatesm in selector. If not found - reset selector to zero position
        for( int i=0; i<selector.getItemCount(); i++) {
            SmListHolder.Item xItem = (SmListHolder.Item) selector.getItemAt(i);
            if(xItem.getId() == gateSm) {
                selector.setSelectedIndex(i);
                return;
            }
        }
        // An unknown id falls back to the first item. Because the listener is already attached on
        // later calls, that fallback is then written to deviceConf. With an empty list,
        // nothing is selected.
        if(selector.getItemCount() > 0) {
            selector.setSelectedIndex(0);
        }
    }

    @Override
    public void onValueChange() {
        Object xObj = selector.getSelectedItem();
        // The selection can be null when the list is empty.
        if(xObj == null) {
            return;
        }
        SmListHolder.Item xItem = (SmListHolder.Item) xObj;
        deviceConf.setGateSm(xItem.getId());
    }

    @Override
    public void exportToExcel(XlReportWriter writer) throws ReportingException, XlReportWriter.EndRequest {
        writer.beginRow("ROW-PARAMVALUE");
        writer.setValue("PARAM", Common.getStr("DeviceConfEditor.Param.GateSm"));
        // With an empty list nothing is selected and the value is left empty.
        writer.setValue("VALUE", selector.getSelectedItem() == null ? "" : selector.getSelectedItem().toString());
        writer.endRow();
    }

}

package com.zennenia.tc.hwtab.confedit.paramtypes;

import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * Section heading in the parameter list: a bold caption with no device parameter behind it.
 */
public class TitleParamPanel extends ParamPanel {
    JLabel label;

    public TitleParamPanel(String sCaption) {
        // Passes null because a heading has no device parameter behind it.
        super(null);
        setBounds(0, 0, 550, 35);
        setLayout(null);

        label = new JLabel(sCaption);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        add(label);
        label.setBounds(5, 10, 540, 20);
    }

    @Override
    public void updateValueByData() {
        // a heading shows no value
    }

    @Override
    public void onValueChange() {
        // a heading has no value to write
    }

    @Override
    public void exportToExcel(XlReportWriter writer) throws ReportingException, XlReportWriter.EndRequest {
        writer.beginRow("ROW-PARAMVALUE");
        writer.setValue("PARAM", label.getText());
        // The heading still takes a row in the export, with its caption as the name and an empty
        // value.
        writer.setValue("VALUE", "");
        writer.endRow();
    }
}

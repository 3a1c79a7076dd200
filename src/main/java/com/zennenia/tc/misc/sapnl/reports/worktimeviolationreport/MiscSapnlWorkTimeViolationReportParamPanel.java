/*
 * Builds the violation report's parameter panel with absolute bounds and 5-pixel gaps, stacked top
 * to bottom. It holds the period picker, an employee filter that starts from an empty id set, and
 * a labelled field masked as two digits, a colon and two digits for the allowed violation.
 */
package com.zennenia.tc.misc.sapnl.reports.worktimeviolationreport;

import com.zennenia.tc.Common;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reports.fw2.ReportParamPanel;

import java.text.ParseException;
import java.util.HashSet;

import javax.swing.JLabel;
import javax.swing.text.MaskFormatter;

public class MiscSapnlWorkTimeViolationReportParamPanel extends ReportParamPanel {
    public JLabel violationLabel;
    public FlexibleTextField violationField;
    
    public MiscSapnlWorkTimeViolationReportParamPanel() {
        int y = 0;
        setLayout(null);
        createPeriodPanel(y, false);
        y += periodPanel.getHeight() + 5;
        empFilter = new IdFilter();
        empFilter.setIdSet(new HashSet<Integer>());
        IdFilterParamPanel panel = IdFilterParamPanel.createEmpFilterPanel(false);
        panel.setIdFilter(empFilter);
        add(panel);
        panel.setBounds(5, y, panel.getWidth(), panel.getHeight());
        y += panel.getHeight() + 5;
        violationLabel = new JLabel(Common.getStr("MiscSapNlWorkTimeViolationReport.AllowedViolation"));
        violationLabel.setBounds(5, y, 145, 20);
        add(violationLabel);
        MaskFormatter formatter = null;
        try {
            formatter = new MaskFormatter("##:##");
            // With '0' as placeholder, positions not yet typed read as zeros, so an empty field
            // yields "00:00" rather than blanks.
            formatter.setPlaceholderCharacter('0');
        }
        catch (ParseException ex) {
            Common.fatalError(MainWindow.get(), "During MaskFormatter creation: " + ex);
        }       
        violationField = new FlexibleTextField(formatter);
        violationField.setBounds(155, y, 36, 20);
        add(violationField);
        y += 25;
        setSize(450, y + 5);
    }
    
    /**
     * Narrows the result of Common.strToTime to int; the report reads it as minutes and treats -1
     * as invalid.
     */
    public int getAllowedViolationInMinutes() {
        return (int) Common.strToTime(violationField.getText(), false, false);
    }
}

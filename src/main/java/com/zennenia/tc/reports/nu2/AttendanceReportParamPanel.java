/*
 * Builds the parameter panel for an attendance report and exposes the chosen values through
 * getters. The constructor places each control with absolute bounds, stacking them top to bottom
 * with a running y offset, and finally sizes the panel to that offset. An inherited employee
 * IdFilter, starting with an empty id set, is handed to the employee filter panel for editing. The
 * getters return the two time fields' raw text, each check box state and the chosen sort option.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reports.fw2.OptionsPanel;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.tools.validation.DayTimeFieldValidator;

import java.util.HashSet;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.text.MaskFormatter;

public class AttendanceReportParamPanel extends ReportParamPanel {
  private IdFilterParamPanel empFilterPanel;

  private FlexibleTextField startTime, endTime;
  private JLabel customTitle;
  private JCheckBox noEventCheck, noInCheck, noOutCheck, laterInCheck, laterOutCheck, earlyInCheck, earlyOutCheck;
  OptionsPanel sortMethodPanel;

  public AttendanceReportParamPanel() {
    super();
    // The inherited empFilter gets a fresh filter whose id set starts empty, and the same object
    // is passed to empFilterPanel below.
    empFilter = new IdFilter();
    empFilter.setIdSet(new HashSet<>());

    // With a null layout, each child must get explicit bounds or a location, or it is not shown; y
    // holds the top of the next free row.
    setLayout(null);
    int y = 0;

    {  // Period panel
      createPeriodPanel(y, false);
      // The period panel's own time fields are disabled, so they cannot be edited here.
      time1.setEnabled(false);
      time2.setEnabled(false);
      y += periodPanel.getHeight() + 10;
    }

    {  // Employee filter panel
      empFilterPanel = IdFilterParamPanel.createEmpFilterPanel(false, null);
      empFilterPanel.setIdFilter(empFilter);
      add(empFilterPanel);
      empFilterPanel.setLocation(0, y);
      y += empFilterPanel.getHeight() + 10;
    }

    {  // Start time
      JLabel startTime = new JLabel(Common.getStr("AttendanceReportParamPanel.StartTime"));
      add(startTime);
      startTime.setBounds(0, y, 170, 20);

      this.startTime = new FlexibleTextField(createTimeFormatter());
      // The field starts at x = 170 + 5 = 175, just right of its label, and is 44 px wide for the
      // five "HH:MM" characters.
      this.startTime.setBounds(startTime.getWidth() + 5, y, 44, 20);
      // The initial value must fit the "##:##" mask, or the formatted field will not accept it.
      this.startTime.setValue("08:00");
      this.startTime.setCycleSelectionMode(true);
      this.startTime.setGainedFocusSelectionMode(true);
      // The validator is kept only by its binding to the field; no reference to it is stored in
      // this class.
      DayTimeFieldValidator startTimeValidator = new DayTimeFieldValidator();
      startTimeValidator.bindTo(this.startTime);
      add(this.startTime);
      // Advancing by 30 gives a 20 px row plus a 10 px gap.
      y += 30;
    }

    {  // End time
      JLabel endTime = new JLabel(Common.getStr("AttendanceReportParamPanel.EndTime"));
      add(endTime);
      endTime.setBounds(0, y, 170, 20);

      // Gets its own MaskFormatter, since a formatter can be installed in only one field at a time.
      this.endTime = new FlexibleTextField(createTimeFormatter());
      this.endTime.setBounds(endTime.getWidth() + 5, y, 44, 20);
      this.endTime.setValue("16:00");
      this.endTime.setCycleSelectionMode(true);
      this.endTime.setGainedFocusSelectionMode(true);
      DayTimeFieldValidator endTimeValidator = new DayTimeFieldValidator();
      endTimeValidator.bindTo(this.endTime);
      add(this.endTime);
      y += 30;
    }

    {  // Customization title
      customTitle = new JLabel(Common.getStr("AttendanceReportParamPanel.Check.Title"));
      add(customTitle);
      customTitle.setBounds(0, y, 170, 20);
      // The check boxes follow directly below the title, with 20 px rows and a 10 px indent.
      y += 20;
    }

    {  // No event
      noEventCheck = new JCheckBox(Common.getStr("AttendanceReportParamPanel.Check.NoEvent"));
      // By default, No event, No in, No out, Later in and Early out are selected, while Later out
      // and Early in start cleared.
      noEventCheck.setSelected(true);
      add(noEventCheck);
      noEventCheck.setBounds(10, y, 170, 20);
      y += 20;
    }

    {  // No in
      noInCheck = new JCheckBox(Common.getStr("AttendanceReportParamPanel.Check.NoIn"));
      noInCheck.setSelected(true);
      add(noInCheck);
      noInCheck.setBounds(10, y, 170, 20);
      y += 20;
    }

    {  // No out
      noOutCheck = new JCheckBox(Common.getStr("AttendanceReportParamPanel.Check.NoOut"));
      noOutCheck.setSelected(true);
      add(noOutCheck);
      noOutCheck.setBounds(10, y, 170, 20);
      y += 20;
    }

    {  // Later in
      laterInCheck = new JCheckBox(Common.getStr("AttendanceReportParamPanel.Check.LaterIn"));
      laterInCheck.setSelected(true);
      add(laterInCheck);
      laterInCheck.setBounds(10, y, 170, 20);
      y += 20;
    }

    {  // Later out
      laterOutCheck = new JCheckBox(Common.getStr("AttendanceReportParamPanel.Check.LaterOut"));
      add(laterOutCheck);
      laterOutCheck.setBounds(10, y, 170, 20);
      y += 20;
    }

    {  // Early in
      earlyInCheck = new JCheckBox(Common.getStr("AttendanceReportParamPanel.Check.EarlyIn"));
      add(earlyInCheck);
      earlyInCheck.setBounds(10, y, 170, 20);
      y += 20;
    }

    {  // Early out
      earlyOutCheck = new JCheckBox(Common.getStr("AttendanceReportParamPanel.Check.EarlyOut"));
      earlyOutCheck.setSelected(true);
      add(earlyOutCheck);
      earlyOutCheck.setBounds(10, y, 170, 20);
      // The last check box advances by 30 instead of 20, leaving a gap before the sort options.
      y += 30;
    }

    {  // Sort method
      // The option order fixes the indices: Date is 0 and Student is 1, as read by isSortByDate
      // and isSortByStudent.
      sortMethodPanel = new OptionsPanel(
          Common.getStr("AttendanceReportParamPanel.Sort.Title"),
          new String[] {
              Common.getStr("AttendanceReportParamPanel.Sort.Check.Date"),
              Common.getStr("AttendanceReportParamPanel.Sort.Check.Student")});
      add(sortMethodPanel);
      sortMethodPanel.setLocation(0, y);
      y += sortMethodPanel.getHeight() + 10;
    }

    // The width is fixed at 450 and the height equals the final y, so any new row must advance y
    // before this line.
    setSize(450, y);
  }

  /**
   * Builds a new "##:##" formatter. If the mask cannot be built, fatalError is reported and null is
   * returned, so the field gets a null formatter.
   */
  private static MaskFormatter createTimeFormatter() {
    MaskFormatter xTimeFormatter = null;
    try {
      xTimeFormatter = new MaskFormatter("##:##");
      xTimeFormatter.setPlaceholderCharacter('0');
    } catch (Exception xE) {
      Common.fatalError(MainWindow.get(), "Exception during MaskFormatter creation: " + xE);
    }
    return xTimeFormatter;
  }

  public String getStartTime() {
    // Returns the text as shown under the mask, unparsed, for example "08:00"; the validator is
    // the only check on its range.
    return startTime.getText();
  }

  public String getEndTime() {
    return endTime.getText();
  }

  public boolean isNoEventCheckSelected() {
    return noEventCheck.isSelected();
  }

  public boolean isNoInCheckSelected() {
    return noInCheck.isSelected();
  }

  public boolean isNoOutCheckSelected() {
    return noOutCheck.isSelected();
  }

  public boolean isLaterInCheckSelected() {
    return laterInCheck.isSelected();
  }

  public boolean isLaterOutCheckSelected() {
    return laterOutCheck.isSelected();
  }

  public boolean isEarlyInCheckSelected() {
    return earlyInCheck.isSelected();
  }

  public boolean isEarlyOutCheckSelected() {
    return earlyOutCheck.isSelected();
  }

  public boolean isSortByDate() {
    // Index 0 is the first option passed to the OptionsPanel constructor, the Date label.
    return sortMethodPanel.isSelected(0);
  }

  public boolean isSortByStudent() {
    // Index 1 is the Student label, so reordering the constructor's option array changes what both
    // sort getters report.
    return sortMethodPanel.isSelected(1);
  }
}

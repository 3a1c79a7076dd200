/*
 * Builds the parameter form for the application report. The inherited period panel sits on top,
 * followed by a side-parameter chooser for applications that is always visible. Below it come
 * three optional sections for people, cars and guests. Each section is a checkbox whose listener
 * shows or hides that section's own label and chooser; all of these start hidden and unchecked.
 * Components are placed at absolute coordinates using a running y offset, and the panel's own size
 * is set from the final offset. The report reads the choices back through the getters, pairing
 * each chooser's index set with the matching checkbox flag.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesChooser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashSet;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

@SuppressWarnings("serial")
public class ApplsReportParamPanel extends ReportParamPanel {

  /**
   * Passed to setLimit on all four choosers, so each one caps its selection at five side
   * parameters.
   */
  public static final int MAX_NUMBER_OF_SIDEPARAMS = 5;

  private SideParamTypesChooser sPChooserAppls;

  private JCheckBox peoplesCheck;
  private JLabel sPPeoplesLabel;
  private SideParamTypesChooser sPChooserPeoples;

  private JCheckBox carsCheck;
  private JLabel sPCarsLabel;
  private SideParamTypesChooser sPChooserCars;

  private JCheckBox guestsCheck;
  private JLabel sPGuestLabel;
  private SideParamTypesChooser sPChooserGuests;

  public ApplsReportParamPanel() {
    super();

    // With a null layout, every child needs explicit bounds. The running y is the top edge of the
    // next row: it advances by 25 between sections and by 20 between a checkbox and its indented
    // sub-row.
    setLayout(null);
    int y=0;

    createPeriodPanel(y);
    y+=periodPanel.getHeight()+5;

    // Appl
    JLabel xSPApplsLabel=new JLabel(Common.getStr("ApplsReportParamPanel.SPAppls"));
    xSPApplsLabel.setBounds(5, y, 175, 20);
    add(xSPApplsLabel);

    sPChooserAppls=new SideParamTypesChooser(SideParamType.TableId.GUEST_APPL);
    sPChooserAppls.setBounds(180, y, 260, 20);
    sPChooserAppls.setLimit(MAX_NUMBER_OF_SIDEPARAMS);
    add(sPChooserAppls);

    // Peoples
    peoplesCheck = new JCheckBox(Common.getStr("ApplsReportParamPanel.Peoples"));
    peoplesCheck.setBounds(0, y+=25, 400, 20);
    add(peoplesCheck);
    // The listener uses sPPeoplesLabel and sPChooserPeoples, which are assigned only further down.
    // This works because the listener runs on a user click, after the constructor has finished;
    // the cars and guests listeners rely on the same thing.
    peoplesCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
              sPPeoplesLabel.setVisible(peoplesCheck.isSelected());
              sPChooserPeoples.setVisible(peoplesCheck.isSelected());
        }
      }
    );
    peoplesCheck.setSelected(false);

    sPPeoplesLabel=new JLabel(Common.getStr("ApplsReportParamPanel.InclSideParams"));
    sPPeoplesLabel.setBounds(10, y+=20, 170, 20);
    add(sPPeoplesLabel);
    sPPeoplesLabel.setVisible(false);

    sPChooserPeoples=new SideParamTypesChooser(SideParamType.TableId.GUEST_APPLPEOPLE);
    sPChooserPeoples.setBounds(180, y, 260, 20);
    sPChooserPeoples.setLimit(MAX_NUMBER_OF_SIDEPARAMS);
    add(sPChooserPeoples);
    sPChooserPeoples.setVisible(false);

    // Cars
    carsCheck = new JCheckBox(Common.getStr("ApplsReportParamPanel.Cars"));
    carsCheck.setBounds(0, y+=25, 400, 20);
    add(carsCheck);
    carsCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
              sPCarsLabel.setVisible(carsCheck.isSelected());
              sPChooserCars.setVisible(carsCheck.isSelected());
        }
      }
    );
    carsCheck.setSelected(false);

    sPCarsLabel=new JLabel(Common.getStr("ApplsReportParamPanel.InclSideParams"));
    sPCarsLabel.setBounds(10, y+=20, 170, 20);
    add(sPCarsLabel);
    sPCarsLabel.setVisible(false);

    sPChooserCars=new SideParamTypesChooser(SideParamType.TableId.GUEST_APPLCARS);
    sPChooserCars.setBounds(180, y, 260, 20);
    sPChooserCars.setLimit(MAX_NUMBER_OF_SIDEPARAMS);
    add(sPChooserCars);
    sPChooserCars.setVisible(false);

    // Guests
    guestsCheck = new JCheckBox(Common.getStr("ApplsReportParamPanel.Guest"));
    guestsCheck.setBounds(0, y+=25, 400, 20);
    add(guestsCheck);
    guestsCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
              sPGuestLabel.setVisible(guestsCheck.isSelected());
              sPChooserGuests.setVisible(guestsCheck.isSelected());
        }
      }
    );
    guestsCheck.setSelected(false);

    sPGuestLabel=new JLabel(Common.getStr("ApplsReportParamPanel.InclSideParams"));
    sPGuestLabel.setBounds(10, y+=20, 170, 20);
    add(sPGuestLabel);
    sPGuestLabel.setVisible(false);

    sPChooserGuests=new SideParamTypesChooser(SideParamType.TableId.GUEST_BINDING);
    sPChooserGuests.setBounds(180, y, 260, 20);
    sPChooserGuests.setLimit(MAX_NUMBER_OF_SIDEPARAMS);
    add(sPChooserGuests);
    sPChooserGuests.setVisible(false);


    // The height is the last row's y plus 25, which leaves a one-row gap below the guests chooser.
    // The width of 450 covers the choosers' right edge at 180 + 260 = 440.
    setSize(450,y+=25);
  }

  public LinkedHashSet<Integer> getParamsApplsIdxSet() {
    return sPChooserAppls.getSideParamsIdx();
  }

  /**
   * Returns the chooser's contents whether or not the people section is checked. Callers use
   * isPeoplesInfoNeeded to decide whether the set matters; the cars and guests getters behave the
   * same way.
   */
  public LinkedHashSet<Integer> getParamsPeoplesIdxSet() {
    return sPChooserPeoples.getSideParamsIdx();
  }

  public LinkedHashSet<Integer> getParamsCarsIdxSet() {
    return sPChooserCars.getSideParamsIdx();
  }

  public LinkedHashSet<Integer> getParamsGuestsIdxSet() {
    return sPChooserGuests.getSideParamsIdx();
  }

  public boolean isPeoplesInfoNeeded() {
    return peoplesCheck.isSelected();
  }

  public boolean isCarsInfoNeeded() {
    return carsCheck.isSelected();
  }

  public boolean isGuestInfoNeeded() {
    return guestsCheck.isSelected();
  }
}

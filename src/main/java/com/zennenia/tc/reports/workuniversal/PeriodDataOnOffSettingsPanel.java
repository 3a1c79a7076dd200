/*
 * Lets the user switch period data on for each employee, each department and the whole report, and
 * keeps the other report settings in step with that choice. Every change re-enables or clears the
 * period parsers supplied by WorkUniversalFactory. When all three boxes end up cleared, it also
 * forces day data on through DayDataOnOffSettingsPanel. The three choices are saved per profile as
 * one bit mask, and store, load and setSelectionValue push them into the factory flags. One shared
 * instance is built when the class loads and is reached through get().
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.HelpButton;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class PeriodDataOnOffSettingsPanel extends SettingsPanel
{
	private static PeriodDataOnOffSettingsPanel instance = new PeriodDataOnOffSettingsPanel();
	
	public static PeriodDataOnOffSettingsPanel get()
	{
		return instance;
	}
	
	private JCheckBox	totalForEmp;
	private JCheckBox	totalForDep;
	private JCheckBox	totalForReport;

	private PeriodDataOnOffSettingsPanel()
	{
		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		
		JLabel label = new JLabel(Common.getStr("report.universalWorkTime.ShowPeriodData"));
		label.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 15));
		add(label);
		
		totalForEmp = new JCheckBox(Common.getStr("report.universalWorkTime.ShowPeriodData.ForEmp"));
		// Swing fires action listeners only on user clicks, not on setSelected, so the methods
		// below that change the boxes call onSelectionChanged themselves.
		totalForEmp.addActionListener(e -> onSelectionChanged());
		add(totalForEmp);
		
		add(Box.createHorizontalStrut(15));
		
		totalForDep = new JCheckBox(Common.getStr("report.universalWorkTime.ShowPeriodData.ForDep"));
		totalForDep.addActionListener(e -> onSelectionChanged());
		add(totalForDep);
		
		HelpButton helpButton = new HelpButton(Common.getStr("report.universalWorkTime.ShowPeriodData.Help"));
		add(helpButton);
		
		add(Box.createHorizontalStrut(15));
		
		totalForReport = new JCheckBox(Common.getStr("report.universalWorkTime.ShowPeriodData.Total"));
		totalForReport.addActionListener(e -> onSelectionChanged());
		add(totalForReport);
		
		this.setPreferredSize(new Dimension(605, 20));
	}

	private void onSelectionChanged()
	{
		// Period parsers can be used only while at least one period level is ticked. Clearing the
		// last box also unticks every parser, and that earlier choice is not restored when a box
		// is ticked again.
		for (PeriodParser xPP: WorkUniversalFactory.get().getPeriodParsers())
		{
			xPP.setEnabled(isPeriodDataShow());
			xPP.setSelected(isPeriodDataShow() ? xPP.isSelected() : false);
		}

		if (isPeriodDataShow())
			ParamsHolder.get().deviationsSettingsChanged();

		// Keeps the report from showing neither day nor period data: once all three boxes are
		// clear, day data is switched on.
		if (!isPeriodDataShow()) DayDataOnOffSettingsPanel.get().setSelectionValue(true);
	}

	@Override
	public void storeSettingsToDb(int iProfileId)
	{
		// Bit flags: 1 - per employee, 2 - per department, 4 - report total
		int paramValue =
			(totalForEmp.isSelected() ? 0x0001 : 0x0000)
			|
			(totalForDep.isSelected() ? 0x0002 : 0x0000)
			|
			(totalForReport.isSelected() ? 0x0004 : 0x0000);

		// Example: with employee and report total ticked, the value stored under this key is 1 | 4
		// = 5.
		ParamsHolder.get().setProfileParamI(iProfileId, "workuniversal.perioddata", paramValue);

		WorkUniversalFactory.get().setIsEmpPeriodDataNeeded(totalForEmp.isSelected());
		WorkUniversalFactory.get().setIsDepPeriodDataNeeded(totalForDep.isSelected());
		WorkUniversalFactory.get().setIsTotalPeriodDataNeeded(totalForReport.isSelected());
	}

	@Override
	public void loadParamsFromDb(int iProfileId)
	{
		// Decoding mirrors storeSettingsToDb, so a stored 6 ticks department and total; bits above
		// 4 are ignored.
		int paramValue = ParamsHolder.get().getProfileParamI(iProfileId, "workuniversal.perioddata");

		totalForEmp.setSelected((paramValue & 0x0001) != 0);
		totalForDep.setSelected((paramValue & 0x0002) != 0);
		totalForReport.setSelected((paramValue & 0x0004) != 0);

		onSelectionChanged();

		WorkUniversalFactory.get().setIsEmpPeriodDataNeeded(totalForEmp.isSelected());
		WorkUniversalFactory.get().setIsDepPeriodDataNeeded(totalForDep.isSelected());
		WorkUniversalFactory.get().setIsTotalPeriodDataNeeded(totalForReport.isSelected());
	}

	public boolean isPeriodDataShow()
	{
		return totalForEmp.isSelected() || totalForDep.isSelected() || totalForReport.isSelected();
	}
	
	public void setSelectionValue(boolean isSelected)
	{
		// Turning on keeps any partial choice the user already made and ticks all three boxes only
		// when none is ticked; turning off always clears all three.
		if (isSelected)
		{
			if (!isPeriodDataShow())
			{
				totalForEmp.setSelected(true);
				totalForDep.setSelected(true);
				totalForReport.setSelected(true);
			}
		}
		else
		{
			totalForEmp.setSelected(false);
			totalForDep.setSelected(false);
			totalForReport.setSelected(false);
		}
		onSelectionChanged();

		WorkUniversalFactory.get().setIsEmpPeriodDataNeeded(totalForEmp.isSelected());
		WorkUniversalFactory.get().setIsDepPeriodDataNeeded(totalForDep.isSelected());
		WorkUniversalFactory.get().setIsTotalPeriodDataNeeded(totalForReport.isSelected());
	}

	public void setFreeOrTabelMode(boolean isFreeMode)
	{
		totalForEmp.setEnabled(isFreeMode);
		totalForDep.setEnabled(isFreeMode);
		totalForReport.setEnabled(isFreeMode);

		// Outside free mode the boxes are disabled and cleared, which through onSelectionChanged
		// also disables the period parsers and switches day data on.
		if (!isFreeMode) setSelectionValue(false);
	}

}

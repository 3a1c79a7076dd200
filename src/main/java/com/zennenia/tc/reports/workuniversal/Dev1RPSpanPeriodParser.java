/*
 * Produces a per-employee period total of minutes for the two work-start deviation kinds and
 * prints it as hours and minutes. The total comes from WorkUniversalFactory.getDeviationData,
 * driven by a new Dev1RPDayParser with the third argument false, and it is cached per value number
 * in a factory hash keyed by employee id. The deviation listener enables or disables this category
 * when the selected deviation kinds change.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class Dev1RPSpanPeriodParser extends PeriodParser
{
	public Dev1RPSpanPeriodParser() { super(Common.getStr("report.universalWorkTime.Period.Dev1rpSpan")); }

	@Override
	public void init() { ParamsHolder.get().addDeviationListener(actionListener); }
	
	private ActionListener actionListener = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			if (PeriodDataOnOffSettingsPanel.get().isPeriodDataShow())
			{
				//simultaniously change state with selected -> enabled!
				//rus: блокируем или разблокируем доступность категории данных, если отсутствуют все "отклонения до и после начала и окончания работы"
				setEnabled(ParamsHolder.get().isDev1RSelected() || ParamsHolder.get().isDev1PSelected());

				if (!ParamsHolder.get().isDev1RSelected() && !ParamsHolder.get().isDev1PSelected()) setSelected(false);
			}
		}
	};
	
	@Override
	public String getDataByNumber(int iEmpId, int iValueNumber) {
		// An unknown value number prints as "0:00".
		if (iValueNumber != 0 && iValueNumber != 1) return String.format("%d:%02d", 0, 0);

		int iDevTotalSpanM = getIntegerDataByNumber(iEmpId, iValueNumber);
	
		// Hours are not zero-padded: 135 minutes prints "2:15" and 605 minutes prints "10:05".
		return String.format("%d:%02d", iDevTotalSpanM / 60, iDevTotalSpanM % 60);
	}
	
	@Override
	public int getIntegerDataByNumber(int iEmpId, int iValueNumber) {
		// A null result means this employee has not been computed yet for this value number.
		Integer iDevTotalSpanM = (Integer) WorkUniversalFactory.get().getHash(getUniqueHashId(String.valueOf(iValueNumber))).get(iEmpId);

		if (iDevTotalSpanM == null) {
			iDevTotalSpanM = WorkUniversalFactory.get().getDeviationData(iEmpId, iValueNumber == 0, false, new Dev1RPDayParser());

			// The result is stored under the same key it was looked up with, so later calls for
			// this employee skip getDeviationData.
			WorkUniversalFactory.get().getHash(getUniqueHashId(String.valueOf(iValueNumber))).put(iEmpId, iDevTotalSpanM);
		}
		
		return iDevTotalSpanM;
	}

	@Override
	public String getNameByNumber(int iValueNumber)	{
		if (iValueNumber == 0) return Common.getStr("ReportTemplate.UniversalWorkTimeByEmp.Dev1rTime");
		if (iValueNumber == 1) return Common.getStr("ReportTemplate.UniversalWorkTimeByEmp.Dev1pTime");
		return "";
	}
	
	@Override
	public SettingsPanel[] getSettingsPanels() { return new SettingsPanel[] {ODSettingsPanel.get()
																			, DeviationSettingsPanel.get()
																			, IntervalsSettingsPanel.get()
																			, OverDaySettingsPanel.get()}; }

	@Override
	public String getColumnNameByNumber(int iValueNumber) {
		if (iValueNumber == 0) return "DEVTIME1R";
		if (iValueNumber == 1) return "DEVTIME1P";
		return "";
	}
	
	@Override
	public int getShift() { return 10; }

	@Override
	public boolean isSelectedByNumber(int iValueNumber) { return isSelected() && (iValueNumber != 0 || ParamsHolder.get().isDev1RSelected())
																				&& (iValueNumber != 1 || ParamsHolder.get().isDev1PSelected()); }

	@Override
	public boolean isSelectedOnSettingsPanelByNumber(int iValueNumber) {return !(iValueNumber == 0 && !ParamsHolder.get().isDev1RSelected()
																					|| iValueNumber == 1 && !ParamsHolder.get().isDev1PSelected()); }

	@Override
	public int getValuesNumber() { return 2; }
}

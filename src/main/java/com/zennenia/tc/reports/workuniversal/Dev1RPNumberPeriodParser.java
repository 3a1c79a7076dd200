/*
 * Produces a per-employee period total for the two work-start deviation kinds, delegating the
 * per-day work to a new Dev1RPDayParser through WorkUniversalFactory.getDeviationData and printing
 * the result as a plain integer. Each value number is cached in its own factory hash, keyed by
 * employee id. A deviation listener keeps this category's enabled and selected state in step with
 * which deviation kinds are selected.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class Dev1RPNumberPeriodParser extends PeriodParser
{
	public Dev1RPNumberPeriodParser() { super(Common.getStr("report.universalWorkTime.Period.Dev1rpNumber")); }

	/**
	 * The listener is registered only when init runs, so state sync depends on init having been
	 * called.
	 */
	@Override
	public void init() { ParamsHolder.get().addDeviationListener(actionListener); }
	
	private ActionListener actionListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (PeriodDataOnOffSettingsPanel.get().isPeriodDataShow()) {
				//simultaniously change state with selected -> enabled!
				//rus: блокируем или разблокируем доступность категории данных, если отсутствуют все "отклонения до и после начала и окончания работы"
				setEnabled(ParamsHolder.get().isDev1RSelected() || ParamsHolder.get().isDev1PSelected());

				if (!ParamsHolder.get().isDev1RSelected() && !ParamsHolder.get().isDev1PSelected()) setSelected(false);
			}
		}
	};
	
	@Override
	public String getDataByNumber(int iEmpId, int iValueNumber) {
		// Any value number other than 0 or 1 reads as "0" without touching the cache.
		if (iValueNumber != 0 && iValueNumber != 1) return "0";

		int iDevNumber = getIntegerDataByNumber(iEmpId, iValueNumber);

		return Integer.toString(iDevNumber);
	}
	
	@Override
	public int getIntegerDataByNumber(int iEmpId, int iValueNumber) {
		// The hash id includes the value number, so the two kinds never share cached results.
		Integer iDevNumber = (Integer) WorkUniversalFactory.get().getHash(getUniqueHashId(String.valueOf(iValueNumber))).get(iEmpId);

		if (iDevNumber == null) {
			// The second argument picks the kind (true for value 0), and the third is true here,
			// whereas the span parser passes false.
			iDevNumber = WorkUniversalFactory.get().getDeviationData(iEmpId, iValueNumber == 0, true, new Dev1RPDayParser());

			WorkUniversalFactory.get().getHash(getUniqueHashId(String.valueOf(iValueNumber))).put(iEmpId, iDevNumber);
		}
		
		return iDevNumber;
	}

	@Override
	public String getNameByNumber(int iValueNumber)	{
		if (iValueNumber == 0) return Common.getStr("ReportTemplate.UniversalWorkTimeByEmp.Dev1rNum");
		if (iValueNumber == 1) return Common.getStr("ReportTemplate.UniversalWorkTimeByEmp.Dev1pNum");
		return "";
	}
	
	@Override
	public SettingsPanel[] getSettingsPanels() { return new SettingsPanel[] {ODSettingsPanel.get()
																			, DeviationSettingsPanel.get()
																			, IntervalsSettingsPanel.get()
																			, OverDaySettingsPanel.get()}; }

	@Override
	public String getColumnNameByNumber(int iValueNumber) {
		if (iValueNumber == 0) return "DEVNUM1R";
		if (iValueNumber == 1) return "DEVNUM1P";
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

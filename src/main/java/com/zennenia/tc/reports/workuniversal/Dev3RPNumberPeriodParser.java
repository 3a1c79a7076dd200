/*
 * Supplies two per-employee count columns for the period report, value 0 tied to the Dev3R flag
 * and value 1 to Dev3P in ParamsHolder. A listener registered in init enables the parser while
 * either flag is on and clears its selection when both are off. getIntegerDataByNumber computes
 * each count through WorkUniversalFactory.getDeviationData with a Dev3RPDayParser and caches it
 * per employee in a factory hash. getDataByNumber returns that count as text.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class Dev3RPNumberPeriodParser extends PeriodParser {
    /**
     * No effect while period data is hidden. Once shown, the parser is disabled and deselected if
     * neither Dev3R nor Dev3P is selected.
     */
    private ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (PeriodDataOnOffSettingsPanel.get().isPeriodDataShow()) {
                Dev3RPNumberPeriodParser.this.setEnabled(ParamsHolder.get().isDev3RSelected() || ParamsHolder.get().isDev3PSelected());
                if (!ParamsHolder.get().isDev3RSelected() && !ParamsHolder.get().isDev3PSelected()) {
                    Dev3RPNumberPeriodParser.this.setSelected(false);
                }
            }
        }
    };

    public Dev3RPNumberPeriodParser() {
        super(Common.getStr("report.universalWorkTime.Period.Dev3rpNumber"));
    }

    /**
     * Until this runs, flag changes do not reach the listener.
     */
    public void init() {
        ParamsHolder.get().addDeviationListener(actionListener);
    }

    /**
     * Any number other than 0 or 1 returns "0" directly, without a lookup.
     */
    public String getDataByNumber(int iEmpId, int iValueNumber) {
        if ((iValueNumber != 0)
                && (iValueNumber != 1)) {
            return "0";
        }
        int iDevNumber = getIntegerDataByNumber(iEmpId, iValueNumber);
        return Integer.toString(iDevNumber);
    }

    /**
     * Per-value hash keyed by getUniqueHashId of the number as text, holding one count per
     * employee. On a miss a new Dev3RPDayParser is passed together with true for value 0 and false
     * for value 1, and true as the third argument, where the span parser passes false. The result
     * is then stored for reuse.
     */
    public int getIntegerDataByNumber(int iEmpId, int iValueNumber) {
        Integer iDevNumber = (Integer) WorkUniversalFactory.get().getHash(getUniqueHashId(String.valueOf(iValueNumber))).get(iEmpId);
        if (iDevNumber == null) {
            iDevNumber = WorkUniversalFactory.get().getDeviationData(iEmpId,
                    iValueNumber == 0,
                    true,
                    new Dev3RPDayParser()
            );
            WorkUniversalFactory.get().getHash(getUniqueHashId(String.valueOf(iValueNumber))).put(iEmpId, iDevNumber);
        }
        return iDevNumber;
    }

    public String getNameByNumber(int iValueNumber) {
        if (iValueNumber == 0) {
            return Common.getStr("ReportTemplate.UniversalWorkTimeByEmp.Dev3rNum");
        } else if (iValueNumber == 1) {
            return Common.getStr("ReportTemplate.UniversalWorkTimeByEmp.Dev3pNum");
        } else {
            return "";
        }
    }

    public SettingsPanel[] getSettingsPanels() {
        return new SettingsPanel[]{
                ODSettingsPanel.get(),
                DeviationSettingsPanel.get(),
                IntervalsSettingsPanel.get(),
                OverDaySettingsPanel.get()
        };
    }

    public String getColumnNameByNumber(int iValueNumber) {
        if (iValueNumber == 0) {
            return "DEVNUM3R";
        } else if (iValueNumber == 1) {
            return "DEVNUM3P";
        } else {
            return "";
        }
    }

    /**
     * Requires this parser's selection and the matching Dev3R/Dev3P flag; other numbers pass once
     * the parser is selected.
     */
    public boolean isSelectedByNumber(int iValueNumber) {
        if (!isSelected()) {
            return false;
        }
        if (iValueNumber == 0 && !ParamsHolder.get().isDev3RSelected()) {
            return false;
        }
        if (iValueNumber == 1 && !ParamsHolder.get().isDev3PSelected()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isSelectedOnSettingsPanelByNumber(int iValueNumber) {
        if (iValueNumber == 0 && !ParamsHolder.get().isDev3RSelected()) {
            return false;
        }
        if (iValueNumber == 1 && !ParamsHolder.get().isDev3PSelected()) {
            return false;
        }
        return true;
    }

    public int getShift() {
        return 10;
    }

    public int getValuesNumber() {
        // Covers value numbers 0 and 1.
        return 2;
    }

}

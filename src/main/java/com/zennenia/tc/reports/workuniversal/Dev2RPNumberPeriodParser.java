/*
 * Supplies two per-employee count columns for the period report, value 0 gated by the Dev2R flag
 * and value 1 by Dev2P, each read from ParamsHolder. The listener registered in init keeps this
 * parser enabled only while at least one of those flags is on. getDataByNumber turns the number
 * from getIntegerDataByNumber into text. getIntegerDataByNumber computes each employee's number
 * once through WorkUniversalFactory.getDeviationData, using a Dev2RPDayParser, and caches it in a
 * factory hash.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class Dev2RPNumberPeriodParser extends PeriodParser {
    /**
     * Reacts to deviation changes only while period data is shown; otherwise enabled and selected
     * state stay as they were. If neither Dev2R nor Dev2P is on, the parser is disabled and also
     * deselected, so it cannot stay checked while greyed out.
     */
    private ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (PeriodDataOnOffSettingsPanel.get().isPeriodDataShow()) {
                Dev2RPNumberPeriodParser.this.setEnabled(ParamsHolder.get().isDev2RSelected() || ParamsHolder.get().isDev2PSelected());
                if (!ParamsHolder.get().isDev2RSelected() && !ParamsHolder.get().isDev2PSelected()) {
                    Dev2RPNumberPeriodParser.this.setSelected(false);
                }
            }
        }
    };

    public Dev2RPNumberPeriodParser() {
        super(Common.getStr("report.universalWorkTime.Period.Dev2rpNumber"));
    }

    /**
     * Must run before deviation changes can reach the listener; constructing the parser does not
     * register it.
     */
    public void init() {
        ParamsHolder.get().addDeviationListener(actionListener);
    }

    /**
     * Only value numbers 0 and 1 have data; any other number yields "0" without touching the
     * cache.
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
     * Each value number has its own hash, keyed by getUniqueHashId of the number as text, holding
     * one entry per employee. A miss computes the count with a fresh Dev2RPDayParser, passing true
     * as the second argument for value 0 and false for value 1. The third argument is true here
     * and false in the span parser. The result is stored, so later calls for that employee and
     * value reuse it.
     */
    public int getIntegerDataByNumber(int iEmpId, int iValueNumber) {
        Integer iDevNumber = (Integer) WorkUniversalFactory.get().getHash(getUniqueHashId(String.valueOf(iValueNumber))).get(iEmpId);
        if (iDevNumber == null) {
            iDevNumber = WorkUniversalFactory.get().getDeviationData(iEmpId,
                    iValueNumber == 0,
                    true,
                    new Dev2RPDayParser()
            );
            WorkUniversalFactory.get().getHash(getUniqueHashId(String.valueOf(iValueNumber))).put(iEmpId, iDevNumber);
        }
        return iDevNumber;
    }

    public String getNameByNumber(int iValueNumber) {
        if (iValueNumber == 0) {
            return Common.getStr("ReportTemplate.UniversalWorkTimeByEmp.Dev2rNum");
        } else if (iValueNumber == 1) {
            return Common.getStr("ReportTemplate.UniversalWorkTimeByEmp.Dev2pNum");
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
            return "DEVNUM2R";
        } else if (iValueNumber == 1) {
            return "DEVNUM2P";
        } else {
            return "";
        }
    }

    /**
     * Needs both this parser's own selection and the matching ParamsHolder flag; numbers other
     * than 0 and 1 pass whenever the parser is selected.
     */
    public boolean isSelectedByNumber(int iValueNumber) {
        if (!isSelected()) {
            return false;
        }
        if (iValueNumber == 0 && !ParamsHolder.get().isDev2RSelected()) {
            return false;
        }
        if (iValueNumber == 1 && !ParamsHolder.get().isDev2PSelected()) {
            return false;
        }
        return true;
    }

    /**
     * Same flag test as isSelectedByNumber but ignores this parser's own selection.
     */
    public boolean isSelectedOnSettingsPanelByNumber(int iValueNumber) {
        if (iValueNumber == 0 && !ParamsHolder.get().isDev2RSelected()) {
            return false;
        }
        if (iValueNumber == 1 && !ParamsHolder.get().isDev2PSelected()) {
            return false;
        }
        return true;
    }

    public int getShift() {
        return 10;
    }

    /**
     * Matches the two value numbers, 0 and 1, handled by every ...ByNumber method.
     */
    public int getValuesNumber() {
        return 2;
    }

}

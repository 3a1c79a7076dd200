/*
 * Supplies two per-employee total-time columns for the period report, value 0 tied to Dev3R and
 * value 1 to Dev3P in ParamsHolder. The listener added in init enables this parser while either
 * flag is on and deselects it when both are off. getIntegerDataByNumber fetches a minute total
 * from WorkUniversalFactory.getDeviationData using a Dev3RPDayParser and caches it per employee.
 * getDataByNumber renders the total as hours and minutes.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class Dev3RPSpanPeriodParser extends PeriodParser {
    /**
     * Acts only while period data is shown. If neither Dev3R nor Dev3P is on, the parser is
     * disabled and unchecked together.
     */
    private ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (PeriodDataOnOffSettingsPanel.get().isPeriodDataShow()) {
                Dev3RPSpanPeriodParser.this.setEnabled(ParamsHolder.get().isDev3RSelected() || ParamsHolder.get().isDev3PSelected());
                if (!ParamsHolder.get().isDev3RSelected() && !ParamsHolder.get().isDev3PSelected()) {
                    Dev3RPSpanPeriodParser.this.setSelected(false);
                }
            }
        }
    };

    public Dev3RPSpanPeriodParser() {
        super(Common.getStr("report.universalWorkTime.Period.Dev3rpSpan"));
    }

    /**
     * The listener is attached here, so a parser whose init is never called ignores deviation
     * changes.
     */
    public void init() {
        ParamsHolder.get().addDeviationListener(actionListener);
    }

    /**
     * Invalid numbers give "0:00". Otherwise the total is split into hours and two-digit minutes,
     * e.g. 75 minutes becomes "1:15".
     */
    public String getDataByNumber(int iEmpId, int iValueNumber) {
        if ((iValueNumber != 0)
                && (iValueNumber != 1)) {
            return String.format("%d:%02d", (0), (0));
        }
        int iDevTotalSpanM = getIntegerDataByNumber(iEmpId, iValueNumber);
        return String.format("%d:%02d", (iDevTotalSpanM / 60), (iDevTotalSpanM % 60));
    }

    /**
     * Cached per value and employee. On a miss the total is computed with false as the third
     * argument, where the count parser passes true, and with true as the second argument only for
     * value 0. It is stored before being returned.
     */
    public int getIntegerDataByNumber(int iEmpId, int iValueNumber) {
        Integer iDevTotalSpanM = (Integer) WorkUniversalFactory.get().getHash(getUniqueHashId(String.valueOf(iValueNumber))).get(iEmpId);
        if (iDevTotalSpanM == null) {
            iDevTotalSpanM = WorkUniversalFactory.get().getDeviationData(iEmpId,
                    iValueNumber == 0,
                    false,
                    new Dev3RPDayParser()
            );
            WorkUniversalFactory.get().getHash(getUniqueHashId(String.valueOf(iValueNumber))).put(iEmpId, iDevTotalSpanM);
        }
        return iDevTotalSpanM;
    }

    public String getNameByNumber(int iValueNumber) {
        if (iValueNumber == 0) {
            return Common.getStr("ReportTemplate.UniversalWorkTimeByEmp.Dev3rTime");
        } else if (iValueNumber == 1) {
            return Common.getStr("ReportTemplate.UniversalWorkTimeByEmp.Dev3pTime");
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
            return "DEVTIME3R";
        } else if (iValueNumber == 1) {
            return "DEVTIME3P";
        } else {
            return "";
        }
    }

    /**
     * Unselected parser means false. Value 0 also needs Dev3R and value 1 needs Dev3P.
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

    /**
     * Checks only the Dev3R/Dev3P flags, regardless of whether this parser is selected.
     */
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
        // Two values, 0 and 1.
        return 2;
    }
}

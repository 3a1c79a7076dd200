/*
 * Supplies two per-employee total-time columns for the period report, value 0 gated by the Dev2R
 * flag and value 1 by Dev2P in ParamsHolder. A listener added in init enables this parser only
 * while one of those flags is on and deselects it when both are off. getIntegerDataByNumber gets a
 * minute total from WorkUniversalFactory.getDeviationData with a Dev2RPDayParser and caches it per
 * employee. getDataByNumber formats that total as hours and minutes.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class Dev2RPSpanPeriodParser extends PeriodParser {
    /**
     * Has effect only while period data is shown. With both Dev2R and Dev2P off the parser is
     * disabled and deselected, so an unusable column is never left selected.
     */
    private ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (PeriodDataOnOffSettingsPanel.get().isPeriodDataShow()) {
                Dev2RPSpanPeriodParser.this.setEnabled(ParamsHolder.get().isDev2RSelected() || ParamsHolder.get().isDev2PSelected());
                if (!ParamsHolder.get().isDev2RSelected() && !ParamsHolder.get().isDev2PSelected()) {
                    Dev2RPSpanPeriodParser.this.setSelected(false);
                }
            }
        }
    };

    public Dev2RPSpanPeriodParser() {
        super(Common.getStr("report.universalWorkTime.Period.Dev2rpSpan"));
    }

    /**
     * Registration happens here, not in the constructor, so the listener is inactive until init is
     * called.
     */
    public void init() {
        ParamsHolder.get().addDeviationListener(actionListener);
    }

    /**
     * Numbers other than 0 and 1 give "0:00". Valid values become H:MM from a minute total, e.g.
     * 125 minutes is 125 / 60 = 2 and 125 % 60 = 5, giving "2:05"; hours are not zero-padded.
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
     * Looks up the per-value hash, one entry per employee, and computes only on a miss. The third
     * argument is false here, unlike the count parser, which passes true. The second argument is
     * true only for value 0. The computed total is stored, so each employee and value is computed
     * at most once while that hash is kept.
     */
    public int getIntegerDataByNumber(int iEmpId, int iValueNumber) {
        Integer iDevTotalSpanM = (Integer) WorkUniversalFactory.get().getHash(getUniqueHashId(String.valueOf(iValueNumber))).get(iEmpId);
        if (iDevTotalSpanM == null) {
            iDevTotalSpanM = WorkUniversalFactory.get().getDeviationData(iEmpId,
                    iValueNumber == 0,
                    false,
                    new Dev2RPDayParser()
            );
            WorkUniversalFactory.get().getHash(getUniqueHashId(String.valueOf(iValueNumber))).put(iEmpId, iDevTotalSpanM);
        }
        return iDevTotalSpanM;
    }

    public String getNameByNumber(int iValueNumber) {
        if (iValueNumber == 0) {
            return Common.getStr("ReportTemplate.UniversalWorkTimeByEmp.Dev2rTime");
        } else if (iValueNumber == 1) {
            return Common.getStr("ReportTemplate.UniversalWorkTimeByEmp.Dev2pTime");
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
            return "DEVTIME2R";
        } else if (iValueNumber == 1) {
            return "DEVTIME2P";
        } else {
            return "";
        }
    }

    /**
     * False when this parser is unselected; otherwise value 0 needs Dev2R and value 1 needs Dev2P,
     * and any other number is accepted.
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
     * Applies only the Dev2R/Dev2P flag check and skips this parser's own selection.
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

    public int getValuesNumber() {
        // Two values, numbered 0 and 1.
        return 2;
    }
}

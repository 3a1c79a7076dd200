/*
 * Gives, for each employee over the report period, the total number of deviations across four
 * deviation kinds and both sides. The listener added in init enables the column while any of the
 * eight deviation settings is chosen. It deselects the column when none is chosen, but only while
 * period data is shown. The total is the sum of the counts from the four per-kind number parsers.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

public class DeviationNumberPeriodParser extends PeriodParser {

    public DeviationNumberPeriodParser() {
        super(Common.getStr("report.universalWorkTime.Period.TotalDeviationNumber"));
    }

    private ActionListener actionListener = new ActionListener () {
        public void actionPerformed(ActionEvent e) {
            if (PeriodDataOnOffSettingsPanel.get().isPeriodDataShow()) {
                setEnabled( ParamsHolder.get().isDev1RSelected() || ParamsHolder.get().isDev1PSelected() || ParamsHolder.get().isDev2RSelected() ||
                        ParamsHolder.get().isDev2PSelected() || ParamsHolder.get().isDev3RSelected() || ParamsHolder.get().isDev3PSelected()||
                        ParamsHolder.get().isDev4RSelected() || ParamsHolder.get().isDev4PSelected() );
                if (!ParamsHolder.get().isDev1RSelected() && !ParamsHolder.get().isDev1PSelected() && !ParamsHolder.get().isDev2RSelected() &&
                        !ParamsHolder.get().isDev2PSelected() && !ParamsHolder.get().isDev3RSelected() && !ParamsHolder.get().isDev3PSelected()
                        && !ParamsHolder.get().isDev4RSelected() && !ParamsHolder.get().isDev4PSelected() ) {
                    setSelected(false);
                }
            }
        }
    };


    @Override
    public void init() {
        ParamsHolder.get().addDeviationListener(actionListener);
    }

    @Override
    public String getDataByNumber(int iEmpId, int iValueNumber) {
        int iDeviationCounter = 0;
        // New parser instances are built on every call, one for each deviation kind.
        Vector<PeriodParser> xPPs = new Vector<PeriodParser>();
        xPPs.add(new Dev1RPNumberPeriodParser());
        xPPs.add(new Dev2RPNumberPeriodParser());
        xPPs.add(new Dev3RPNumberPeriodParser());
        xPPs.add(new Dev4RPNumberPeriodParser());
        for (PeriodParser xPP : xPPs) {
            // A side's count is added only when its setting is chosen. For the Dev4 parser this
            // check ignores whether that parser's own column is selected, so a hidden column still
            // adds to the total.
            if (xPP.isSelectedOnSettingsPanelByNumber(0)) {
                iDeviationCounter += xPP.getIntegerDataByNumber(iEmpId, 0);
            }
            if (xPP.isSelectedOnSettingsPanelByNumber(1)) {
                iDeviationCounter += xPP.getIntegerDataByNumber(iEmpId, 1);
            }
        }
        return Integer.toString(iDeviationCounter);
    }

    @Override
    public SettingsPanel[] getSettingsPanels() {
        return new SettingsPanel[]{ODSettingsPanel.get(), DeviationSettingsPanel.get(),
                IntervalsSettingsPanel.get(), OverDaySettingsPanel.get()};
    }

    @Override
    public String getColumnNameByNumber(int iValueNumber) {
        // The same column id is returned for every value number.
        return "TOTALDEVIATIONNUMBER";
    }
}

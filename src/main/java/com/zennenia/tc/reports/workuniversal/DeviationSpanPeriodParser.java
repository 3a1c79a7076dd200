/*
 * Produces one report column, TOTALDEVIATIONTIME, which sums an employee's deviation minutes from
 * the four per-type span parsers and formats the sum as hours and minutes. init registers an
 * ActionListener with ParamsHolder's deviation listeners. On each event, while period data is
 * shown, the listener decides from the eight dev flags held in ParamsHolder whether the column can
 * be enabled.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

public class DeviationSpanPeriodParser extends PeriodParser {

    public DeviationSpanPeriodParser() {
        super(Common.getStr("report.universalWorkTime.Period.TotalDeviationSpan"));
    }
    
    @Override
    public void init() {
        ParamsHolder.get().addDeviationListener(actionListener);
    }
    
    /**
     * Enables the column only when at least one of the eight flags is set and deselects it when
     * none is. While PeriodDataOnOffSettingsPanel reports period data hidden, an event changes
     * nothing.
     */
    private ActionListener actionListener = new ActionListener() {
        
        @Override
        public void actionPerformed(ActionEvent e) {
            if (PeriodDataOnOffSettingsPanel.get().isPeriodDataShow()) {
                setEnabled(ParamsHolder.get().isDev1RSelected() || ParamsHolder.get().isDev1PSelected() ||
                        ParamsHolder.get().isDev2RSelected() || ParamsHolder.get().isDev2PSelected() ||
                        ParamsHolder.get().isDev3RSelected() || ParamsHolder.get().isDev3PSelected() ||
                        ParamsHolder.get().isDev4RSelected() || ParamsHolder.get().isDev4PSelected());

                if (!ParamsHolder.get().isDev1RSelected() && !ParamsHolder.get().isDev1PSelected() &&
                        !ParamsHolder.get().isDev2RSelected() && !ParamsHolder.get().isDev2PSelected() &&
                        !ParamsHolder.get().isDev3RSelected() && !ParamsHolder.get().isDev3PSelected() &&
                        !ParamsHolder.get().isDev4RSelected() && !ParamsHolder.get().isDev4PSelected()) {
                    setSelected(false);
                }
            }
        }
    };
    
    /**
     * iValueNumber is ignored. New sub-parsers are built on every call, and each contributes its
     * values 0 and 1 only where it reports them selected on its settings panel. Example: 90
     * minutes plus 45 minutes give 135, formatted as "2:15".
     */
    @Override
    public String getDataByNumber(int iEmpId, int iValueNumber) {
        int iDevTotalSpanM = 0;
        Vector<PeriodParser> xPPs = new Vector<PeriodParser>();
        xPPs.add(new Dev1RPSpanPeriodParser());
        xPPs.add(new Dev2RPSpanPeriodParser());
        xPPs.add(new Dev3RPSpanPeriodParser());
        xPPs.add(new Dev4RPSpanPeriodParser());
        for (PeriodParser xPP : xPPs) {
            if (xPP.isSelectedOnSettingsPanelByNumber(0)) {
                iDevTotalSpanM += xPP.getIntegerDataByNumber(iEmpId, 0);
            }
            if (xPP.isSelectedOnSettingsPanelByNumber(1)) {
                iDevTotalSpanM += xPP.getIntegerDataByNumber(iEmpId, 1);
            } 
        }
        return String.format("%d:%02d", iDevTotalSpanM / 60, iDevTotalSpanM % 60);                             
    }

    /**
     * Returns the four shared singleton panels offered with this column, DeviationSettingsPanel
     * among them.
     */
    @Override
    public SettingsPanel[] getSettingsPanels() {
        return new SettingsPanel [] {
            ODSettingsPanel.get(),
            DeviationSettingsPanel.get(),
            IntervalsSettingsPanel.get(),
            OverDaySettingsPanel.get()
        };
    }

    /**
     * Returns the same fixed name for every value number.
     */
    @Override
    public String getColumnNameByNumber(int iValueNumber) {
        return "TOTALDEVIATIONTIME";
    }    
}

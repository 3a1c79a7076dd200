/*
 * Immutable pair of settings for the evacuation report: whether employees are hidden, and a number
 * of seconds. Two instances are equal when both values match.
 */
package com.zennenia.tc.param.monitoringparam.model;

import com.zennenia.tc.tools.editor.ComponentEditor;
import com.zennenia.tc.tools.editor.Locale;
import com.zennenia.tc.tools.editor.VisibilityController;

import java.util.Objects;

@Locale("MonParamEditTab.EvacReport.Title")
public class EvacuationReportSettings {

    /**
     * Marked as the visibility controller for the seconds field below.
     */
    @VisibilityController("seconds")
    @Locale("MonParamEditTab.EvacReport.NotShowEmps")
    public final boolean doNotShowEmployee;

    /**
     * Edited by the component editor named NotShowEmployeeEditor, and has no Locale key of its
     * own.
     */
    @ComponentEditor("NotShowEmployeeEditor")
    public final int seconds;

    public EvacuationReportSettings(boolean doNotShowEmployee, int seconds) {
        this.doNotShowEmployee = doNotShowEmployee;
        this.seconds = seconds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EvacuationReportSettings that = (EvacuationReportSettings) o;
        return doNotShowEmployee == that.doNotShowEmployee && seconds == that.seconds;
    }

    @Override
    public int hashCode() {
        return Objects.hash(doNotShowEmployee, seconds);
    }
}

package com.zennenia.tc.param.monitoringparam.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.TimeField;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;

/**
 * Edits the interval, in seconds, after which employees without passes are left out of the
 * evacuation report.
 */
public class NotShowEmployeeEditor extends SwingPanelDataEditor<Integer> {
    /**
     * This one field edits the whole value, and its seconds are the editor's data.
     */
    private final TimeField timeField = new TimeField();

    public NotShowEmployeeEditor() {
        setLayout(new GridBagLayout());
        add(new JLabel(Common.getStr("MonParamEditTab.EvacReport.NotShowEmps.Interval")), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        // TimeField lays out its parts itself and reports no size of its own: the pads give it
        // room, as ApbEditTab does.
        add(timeField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 200, 20));
        // Every change in the field is reported to the editor's listeners.
        timeField.addEntityListener(value -> notifyNotifierListeners());
    }

    @Override
    protected void setDataImplementation(Integer seconds) {
        // A null value shows as zero seconds.
        timeField.setSeconds(seconds == null ? 0 : seconds);
    }

    @Override
    public Integer getData() throws IncompleteEntityException {
        // An entry the field rejects is refused with a localized message instead of a number.
        if (!timeField.isValidate()) {
            throw new IncompleteEntityException(Common.getStr("MonParamEditTab.EvacReport.NotShowEmps.Invalid"));
        }
        return timeField.getSeconds();
    }
}

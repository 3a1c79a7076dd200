/*
 * Edits an Include value through a titled, bordered panel of eight vertically stacked checkboxes,
 * one per flag. setDataImplementation writes each flag into its checkbox, and getData reads them
 * back in constructor order into a new Include. Every checkbox click calls notifyNotifierListeners
 * so that enclosing editors learn of the change.
 */
package com.zennenia.tc.reportstab.reports.allevents;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class IncludeEditor extends SwingPanelDataEditor<Include> {
    /**
     * Each final field is assigned once in the constructor, in display order, and maps one-to-one
     * to an Include flag.
     */
    private final JCheckBox passesCheck;
    private final JCheckBox denyPassesCheck;
    private final JCheckBox panelPassesCheck;
    private final JCheckBox breakingPassesCheck;
    private final JCheckBox devStatesCheck;
    private final JCheckBox sysMessagesCheck;
    private final JCheckBox lprNumberDetectedCheck;
    private final JCheckBox mngStateCheck;

    public IncludeEditor() {
        setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("ReportsTab.Param.AllEventsPanel.Title")));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setAlignmentX(LEFT_ALIGNMENT);

        passesCheck = new JCheckBox(Common.getStr("ReportsTab.Param.AllEventsPanel.Pass"));
        // Each box forwards its clicks to this editor's listeners, the same pattern repeated for
        // all eight.
        passesCheck.addActionListener(e -> notifyNotifierListeners());
        add(passesCheck);

        denyPassesCheck = new JCheckBox(Common.getStr("ReportsTab.Param.AllEventsPanel.PassDeny"));
        denyPassesCheck.addActionListener(e -> notifyNotifierListeners());
        add(denyPassesCheck);

        panelPassesCheck = new JCheckBox(Common.getStr("ReportsTab.Param.AllEventsPanel.PanelPass"));
        panelPassesCheck.addActionListener(e -> notifyNotifierListeners());
        add(panelPassesCheck);

        breakingPassesCheck = new JCheckBox(Common.getStr("ReportsTab.Param.AllEventsPanel.BreakingPass"));
        breakingPassesCheck.addActionListener(e -> notifyNotifierListeners());
        add(breakingPassesCheck);

        devStatesCheck = new JCheckBox(Common.getStr("ReportsTab.Param.AllEventsPanel.DevStateCha"));
        devStatesCheck.addActionListener(e -> notifyNotifierListeners());
        add(devStatesCheck);

        sysMessagesCheck = new JCheckBox(Common.getStr("ReportsTab.Param.AllEventsPanel.SysMessages"));
        sysMessagesCheck.addActionListener(e -> notifyNotifierListeners());
        add(sysMessagesCheck);

        lprNumberDetectedCheck = new JCheckBox(Common.getStr("ReportsTab.Param.AllEventsPanel.LprEvents.NumberDetected"));
        // The number-detection box is shown only when CCTVServersManager reports servers. When
        // hidden, it keeps whatever setDataImplementation put there, and getData still returns it.
        lprNumberDetectedCheck.setVisible(!CCTVServersManager.get().isServersEmpty());
        lprNumberDetectedCheck.addActionListener(e -> notifyNotifierListeners());
        add(lprNumberDetectedCheck);

        mngStateCheck = new JCheckBox(Common.getStr("ReportsTab.Param.AllEventsPanel.MngStateChanged"));
        mngStateCheck.addActionListener(e -> notifyNotifierListeners());
        add(mngStateCheck);
    }

    @Override
    public void setDataImplementation(Include data) {
        passesCheck.setSelected(data.pass);
        denyPassesCheck.setSelected(data.passDeny);
        panelPassesCheck.setSelected(data.panelPass);
        breakingPassesCheck.setSelected(data.breakingPass);
        devStatesCheck.setSelected(data.devState);
        sysMessagesCheck.setSelected(data.sysMessages);
        lprNumberDetectedCheck.setSelected(data.lprNumberDetected);
        mngStateCheck.setSelected(data.mngState);
    }

    @Override
    public Include getData() {
        // Arguments follow the Include constructor order exactly. Because all eight are boolean,
        // swapping two would compile and would store one checkbox's state in another flag.
        return new Include(passesCheck.isSelected(), denyPassesCheck.isSelected(), panelPassesCheck.isSelected(),
                breakingPassesCheck.isSelected(), devStatesCheck.isSelected(), sysMessagesCheck.isSelected(),
                lprNumberDetectedCheck.isSelected(), mngStateCheck.isSelected());
    }
}

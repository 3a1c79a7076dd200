/*
 * Panel that edits an AgreementRules value with one checkbox plus Apply and Discard buttons.
 * getData builds a fresh value from the checkbox, and setDataImplementation pushes a value into
 * it. applyChanges feeds the current checkbox value through setData, while discardChanges feeds
 * the inherited data field back through it. Both buttons are enabled only while isChanged is true;
 * that is re-checked on each checkbox click and on each notifier event.
 */
package com.zennenia.tc.param.appl.agreementrules;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;

public class AgreementRulesEditor extends SwingPanelDataEditor<AgreementRules> {
    private final JCheckBox withoutApprovalCheck;
    private final JButton apply;
    private final JButton discard;


    public AgreementRulesEditor() {
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        withoutApprovalCheck = new JCheckBox(Common.getStr("ApplEditTab.AgreementRules.WithoutApproval"));
        // Re-checks isChanged after every toggle so the buttons follow the checkbox.
        withoutApprovalCheck.addActionListener(e -> updateApplyDiscardButtonsState());
        HelpButton withoutApprovalHelp = new HelpButton(Common.getStr("ApplEditTab.AgreementRules.WithoutApproval.Help"));

        add(withoutApprovalCheck, new GridBagConstraints(0, 0, 1, 1, 0, 1.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        // Only this column takes extra width (weightx 1.0), which keeps the checkbox and its help
        // button packed at the left.
        add(withoutApprovalHelp, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        apply = new JButton(Common.getStr("Common.apply"));
        apply.setPreferredSize(new Dimension(140, 30));
        apply.addActionListener(e -> applyChanges());

        discard = new JButton(Common.getStr("Common.discard"));
        discard.setPreferredSize(new Dimension(140, 30));
        discard.addActionListener(e -> discardChanges());

        // Column 1 absorbs the spare width and anchors at the end, pushing Apply to the right next
        // to Discard in column 2.
        add(apply, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.LAST_LINE_END, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
        add(discard, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.LAST_LINE_END, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));

        // Also refreshes the buttons whenever this editor's notifier fires, not only on direct
        // clicks.
        addNotifierListener(this::updateApplyDiscardButtonsState);
    }

    private void updateApplyDiscardButtonsState() {
        boolean enable = isChanged();
        apply.setEnabled(enable);
        discard.setEnabled(enable);
    }


    public void applyChanges() {
        // Round-trips the checkbox state through setData; the checkbox shows the same flag
        // afterwards.
        setData(getData());
    }

    public void discardChanges() {
        // Writes the inherited data back into the checkbox, which undoes clicks made since that
        // value was stored.
        setData(data);
    }


    @Override
    public void setDataImplementation(AgreementRules data) {
        withoutApprovalCheck.setSelected(data.isWithoutApproval());
    }

    @Override
    public AgreementRules getData() {
        return new AgreementRules(withoutApprovalCheck.isSelected());
    }
}

/*
 * Edits a Display value with three vertically stacked checkboxes, one per column flag.
 * setDataImplementation copies each flag into its checkbox, and getData builds a new Display from
 * the current selections. Every click notifies this editor's listeners.
 */
package com.zennenia.tc.reportstab.reports.allevents;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;

public class DisplayEditor extends SwingPanelDataEditor<Display> {
    JCheckBox posColumnCheck = new JCheckBox(Common.getStr("ReportsTab.PosColumn"));
    JCheckBox codeKeyColumnCheck = new JCheckBox(Common.getStr("ReportsTab.CodeColumn"));
    JCheckBox codeKeyDescColumnCheck = new JCheckBox(Common.getStr("ReportsTab.CodeKeyDescColumn"));

    public DisplayEditor() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        posColumnCheck.setAlignmentX(LEFT_ALIGNMENT);
        posColumnCheck.addActionListener(e -> notifyNotifierListeners());
        add(posColumnCheck);

        codeKeyColumnCheck.setAlignmentX(LEFT_ALIGNMENT);
        codeKeyColumnCheck.addActionListener(e -> notifyNotifierListeners());
        add(codeKeyColumnCheck);

        codeKeyDescColumnCheck.setAlignmentX(LEFT_ALIGNMENT);
        // The description-column box is shown only when the global USE_CODEKEY_DESC value is
        // non-zero. When hidden, getData still reads it, so a value set through
        // setDataImplementation is kept.
        codeKeyDescColumnCheck.setVisible(Globals.get().getInt("USE_CODEKEY_DESC") != 0);
        codeKeyDescColumnCheck.addActionListener(e -> notifyNotifierListeners());
        add(codeKeyDescColumnCheck);
    }

    @Override
    public void setDataImplementation(Display data) {
        posColumnCheck.setSelected(data.positionColumn);
        codeKeyColumnCheck.setSelected(data.codeKeyColumn);
        codeKeyDescColumnCheck.setSelected(data.codeKeyDescColumn);
    }

    @Override
    public Display getData() {
        return new Display(posColumnCheck.isSelected(), codeKeyColumnCheck.isSelected(), codeKeyDescColumnCheck.isSelected());
    }
}

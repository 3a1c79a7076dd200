/*
 * Edits an ApMask through a read-only text field and a "..." button that opens a chooser over the
 * hardware tree. The editor keeps its own mask: setDataImplementation stores a clone of the
 * incoming value, and onHWSelection replaces it with a new mask built from the chosen non-group
 * items. The text is rebuilt with Common.getApList after each change, and listeners are notified
 * only when a selection actually differs from the held mask.
 */
package com.zennenia.tc.tools.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.server.ApMask;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collection;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JTextField;

public class ApChooserField extends SwingPanelDataEditor<ApMask> {

    /**
     * Starts as a fresh ApMask so getData has a value before setData is ever called.
     */
    private ApMask newData = new ApMask();
    private final JTextField apTextField = new JTextField();
    JButton selectAPsButton = new JButton("...");

    public ApChooserField() {
        setLayout(new GridBagLayout());
        apTextField.setText(Common.getApList(new ApMask(), true, true));
        apTextField.setEditable(false);
        selectAPsButton.addActionListener(e -> onHWSelection());

        add(apTextField, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE,
                1, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 5), 0, 0));
        add(selectAPsButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0,
                1, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    public void setDataImplementation(ApMask data) {
        // Cloned so the editor holds its own instance, separate from the object the caller passed
        // in; no listeners are notified here.
        newData = data.clone();
        apTextField.setText(Common.getApList(newData, true, true));
    }

    @Override
    public ApMask getData() {
        return newData;
    }

    private void onHWSelection() {
        // The chooser is pre-checked with the items of the current mask, and the returned set
        // holds what the user checked.
        Set<HwDataItem> set = ObjectsChooser.execute(Common.getStr("Common.Select"),
                Database.getHwDataHolder().getTreeData(),
                newData.toHwDataSet());
        // Group nodes are dropped so only individual items end up in the mask.
        set.removeIf(HwDataItem::isGroup);
        ApMask newSelectedData = new ApMask((Collection) set);
        // An unchanged selection returns early, leaving the text and the listeners untouched.
        if (newData.equals(newSelectedData))
            return;
        newData = newSelectedData;
        apTextField.setText(Common.getApList(newData, true, true));
        notifyNotifierListeners();
    }
}

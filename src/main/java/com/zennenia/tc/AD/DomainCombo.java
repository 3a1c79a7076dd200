package com.zennenia.tc.AD;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.event.ActionListener;
import java.util.Vector;

import org.jspecify.annotations.Nullable;

/**
 * Combo of the domains held by DomainDataHolder. It refills itself on every holder notification
 * and passes its own selection changes on to its listeners.
 */
public class DomainCombo extends FilterableComboBox implements Notifier, Notifier.Callback {
    ActionListener comboBoxActionListener = e -> {
        this.selection = getSelection();
        notifyNotifierListeners();
    };
    protected DomainDataItem selection = null;
    protected boolean isMultipleMode = false;

    public DomainCombo() {
        this(true);
    }

    /**
     * Passing false leaves the combo unsubscribed, so call() must then be triggered by hand to
     * fill it.
     */
    public DomainCombo(boolean addListener) {
        if (addListener) {
            DomainDataHolder.get().addNotifierListener(this);
        }
    }

    @Override
    public void call() {
        Vector<DomainDataItem> data = DomainDataHolder.get().getData();
        // The listener is detached while the items are rebuilt, so that removeAllItems and
        // re-selection do not fire change notifications. It is attached again at the end.
        removeActionListener(comboBoxActionListener);
        removeAllItems();
        if (isMultipleMode) {
            // In multiple mode index 0 is a plain string, not a DomainDataItem, so code reading
            // items must check for it.
            addItem(Common.getStr("EmpActiveDirectoryEditor.DoNotChange"));
            for (DomainDataItem domain : data) {
                addItem(domain);
            }
            setSelectedIndex(0);
        } else {
            for (DomainDataItem domain : data) {
                addItem(domain);
            }
            // This restores the previous choice by equality. An item whose fields changed in the
            // reload no longer matches, and then selection becomes null.
            setSelection(selection);
        }
        addActionListener(comboBoxActionListener);
    }

    /**
     * This method sets selection to the combo box. If you set null the selection member is set to null and the combo
     * index is set to -1 (or to the "do not change" entry in multiple mode)
     *
     * @param value dataitem to select
     */
    public void setSelection(DomainDataItem value) {
        if (value == null) {
            if (!isMultipleMode) {
                selection = null;
                setSelectedIndex(-1);
                return;
            }
            selection = null;
            setSelectedIndex(0);
            return;
        }
        for (int i = 0; i < getItemCount(); i++) {
            Object d = getItemAt(i);
            // DomainDataItem.equals compares every field, not only the id, so an edited copy of an
            // item does not match the listed one.
            if (d.equals(value)) {
                selection = (DomainDataItem) d;
                setSelectedIndex(i);
                return;
            }
        }
        // unknown item
        selection = null;
    }

    /*
     * returns null if "dont change" is selected or if nothing is selected
     */
    @Nullable
    public DomainDataItem getSelection() {
        if (getSelectedItem() == null) return null;
        if (isMultipleMode)
            return getSelectedItem().equals(Common.getStr("EmpActiveDirectoryEditor.DoNotChange")) ? null : (DomainDataItem) getSelectedItem();
        else
            return (DomainDataItem) getSelectedItem();
    }

    public void setMultipleMode(boolean multipleMode) {
        isMultipleMode = multipleMode;
        call();
    }
}

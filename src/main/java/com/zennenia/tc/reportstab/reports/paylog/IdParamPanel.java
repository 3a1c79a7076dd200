/*
 * Edits an IdFilter through a checkbox that turns the filter on, a button that hands the current
 * id set to a caller-supplied editor function, and an optional checkbox for id 0.
 * setDataImplementation loads a filter into the controls and getData builds a new IdFilter from
 * them. User actions that alter state call notifyNotifierListeners so an enclosing editor can
 * react.
 */
package com.zennenia.tc.reportstab.reports.paylog;

import com.zennenia.tc.Common;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JCheckBox;

public class IdParamPanel extends SwingPanelDataEditor<IdFilter>
{
    /**
     * Starts as an immutable empty set and is only ever replaced, never modified in place:
     * setDataImplementation installs a fresh HashSet, and the select button installs whatever the
     * editor function returns.
     */
    private Set<Integer> idSet = Collections.emptySet();
    private Function<Set<Integer>, Set<Integer>> setEditor;

    private JCheckBox filterCheck;
    private JButton selectButton;
    private JCheckBox includeId0Selector;

    public IdParamPanel(String text, String allowId0Text,
                        Function<Set<Integer>, Set<Integer>> setEditor)
    {
        setLayout(new GridBagLayout());
        this.setEditor = setEditor;

        filterCheck = new JCheckBox(text);
        add(filterCheck, new GridBagConstraints(0, 0,
                1, 1, 1.0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        filterCheck.addActionListener(e -> onFilterClick());

        selectButton = new JButton(Common.getStr("IdFilterParamPanel.On.Select"));
        selectButton.addActionListener(e -> onSelectButtonClick());
        add(selectButton, new GridBagConstraints(1, 0,
                1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 25, 0, 0), 0, 0));

        // The checkbox is always created but added to the panel only when allowId0Text is
        // non-null; getData reads its state either way, so when hidden it carries whatever
        // setDataImplementation last set.
        includeId0Selector = new JCheckBox(allowId0Text);
        includeId0Selector.addActionListener(e -> notifyNotifierListeners());
        if (allowId0Text != null)
            add(includeId0Selector, new GridBagConstraints(0, 3,
                    1, 1, 1.0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 60, 0, 0),
                    0, 0));

        updateControls();
    }

    public IdParamPanel(String text, Function<Set<Integer>, Set<Integer>> setEditor)
    {
        this(text, null, setEditor);
    }

    /**
     * Keeps the select button and id-0 checkbox usable only while the filter checkbox is checked;
     * runs at construction, on filter clicks and after setDataImplementation.
     */
    private void updateControls()
    {
        this.selectButton.setEnabled(filterCheck.isSelected());
        this.includeId0Selector.setEnabled(filterCheck.isSelected());
    }

    private void onFilterClick()
    {
        updateControls();
        notifyNotifierListeners();
    }

    private void onSelectButtonClick()
    {
        // The editor function must return a non-null set, because equals is called on its result;
        // an unchanged result leaves idSet alone and fires no notification.
        Set<Integer> set = setEditor.apply(idSet);
        if (!set.equals(idSet))
        {
            idSet = set;
            notifyNotifierListeners();
        }
    }

    @Override
    public void setDataImplementation(IdFilter data)
    {
        idSet = new HashSet<>(data.getIdSet() == null ? Collections.emptySet() : data.getIdSet());
        filterCheck.setSelected(data.isActive());
        includeId0Selector.setSelected(data.getFilterId0());
        updateControls();
    }

    @Override
    public IdFilter getData()
    {
        return new IdFilter(filterCheck.isSelected(), idSet, includeId0Selector.isSelected());
    }
}

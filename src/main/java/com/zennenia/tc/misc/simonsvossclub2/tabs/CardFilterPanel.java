/*
 * Shows a one-row filter bar, laid out with absolute bounds, that turns the typed text and a
 * chosen CardFilterWhere into a CardFilter held by the shared DataHolder. Pressing Enter in the
 * text field or clicking the '>' button applies the filter, and the reset button clears it. After
 * either action the reset button is enabled only while DataHolder holds a filter. Registered
 * PreFilterChangeListeners are asked first, and any one of them can cancel the change.
 */
package com.zennenia.tc.misc.simonsvossclub2.tabs;

import com.zennenia.tc.Common;
import com.zennenia.tc.misc.simonsvossclub2.base.CardFilter;
import com.zennenia.tc.misc.simonsvossclub2.base.CardFilterWhere;
import com.zennenia.tc.misc.simonsvossclub2.base.DataHolder;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CardFilterPanel extends JPanel {

    private JLabel label1;
    private JTextField searchTextField;
    private JButton searchButton;
    private JLabel label2;
    private FilterableComboBox searchWhereCombo;
    private JButton resetButton;

    /**
     * Consulted in registration order by canFilterBeChangedNow. Duplicates are kept, so a listener
     * added twice is asked twice and must be removed twice.
     */
    private ArrayList<PreFilterChangeListener> preChangeListeners = new ArrayList<>();

    public CardFilterPanel() {
        initComponents();
    }

    private void initComponents() {

        setLayout(null);

        // Shared by the text field, which fires on Enter, and by the '>' button, so both routes
        // apply the filter in exactly the same way.
        ActionListener xApplyAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onApplyButtonClick();
            }
        };

        // What
        label1 = new JLabel(Common.getStr("SimonsVossClub2.CardFilter.Search"));
        add(label1);
        label1.setBounds(5, 5, 60, 20);

        searchTextField = new TextFieldWithContextMenu();
        add(searchTextField);
        searchTextField.setBounds(65, 5, 200, 20);
        searchTextField.addActionListener(xApplyAction);

        searchButton = new JButton(">");
        add(searchButton);
        searchButton.setBounds(265, 5, 50, 20);
        searchButton.addActionListener(xApplyAction);

        // Where
        label2 = new JLabel(Common.getStr("SimonsVossClub2.CardFilter.Where"));
        add(label2);
        label2.setBounds(330, 5, 60, 20);

        searchWhereCombo = new FilterableComboBox();
        add(searchWhereCombo);
        searchWhereCombo.setBounds(390, 5, 400, 20);
        // Lists every CardFilterWhere constant in declaration order and preselects the first, so
        // getCardFilter never starts with an empty selection.
        for (CardFilterWhere x : CardFilterWhere.values())
            searchWhereCombo.addItem(x);
        searchWhereCombo.setSelectedIndex(0);

        // Reset button
        resetButton = new JButton(Common.getStr("SimonsVossClub2.CardFilter.Reset"));
        add(resetButton);
        resetButton.setBounds(795, 5, 92, 20);
        resetButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onResetButtonClick();
            }
        });

        // set data state
        updateResetButtonState();
    }

    /**
     * Builds a new filter from the current widgets. The text is lower-cased, so 'ABC' and 'abc'
     * produce the same filter value.
     */
    private CardFilter getCardFilter() {
        CardFilter x = new CardFilter();
        x.setWhere((CardFilterWhere) searchWhereCombo.getSelectedItem());
        x.setWhat(searchTextField.getText().toLowerCase());
        return x;
    }

    private void onApplyButtonClick() {

        // A vetoed change leaves both DataHolder and the reset button as they were.
        if (!canFilterBeChangedNow())
            return;

        CardFilter cardFilter = getCardFilter();
        // Empty text clears the filter instead of installing one with an empty value, so applying
        // '' behaves like the reset button.
        if (cardFilter.getWhat() == null || "".equals(cardFilter.getWhat()))
            DataHolder.get().setFilter(null);
        else
            DataHolder.get().setFilter(cardFilter);

        updateResetButtonState();
    }

    private void onResetButtonClick() {

        if (!canFilterBeChangedNow())
            return;

        DataHolder.get().setFilter(null);
        updateResetButtonState();
    }

    private void updateResetButtonState() {
        resetButton.setEnabled(DataHolder.get().getFilter() != null);
    }

    public void addPreChangeListener(PreFilterChangeListener listener) {
        preChangeListeners.add(listener);
    }

    public void removePreChangeListener(PreFilterChangeListener listener) {
        preChangeListeners.remove(listener);
    }

    /**
     * Returns false at the first listener that refuses, and later listeners are not asked. With no
     * listeners registered, the change is always allowed.
     */
    private boolean canFilterBeChangedNow() {
        for (PreFilterChangeListener listener : preChangeListeners)
            if (!listener.canFilterBeChangedNow())
                return false;
        return true;
    }

    /**
     * Implemented by owners that must approve a filter change before the panel applies or resets
     * it. Returning false cancels that click.
     */
    public interface PreFilterChangeListener {
        boolean canFilterBeChangedNow();
    }
}

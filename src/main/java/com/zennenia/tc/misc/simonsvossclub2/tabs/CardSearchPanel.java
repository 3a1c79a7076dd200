/*
 * Finds the next card in the shared DataHolder whose chosen CardFilterWhere field matches the
 * typed text, and selects it in the bound CardsList. The search starts just after the list's
 * current selection, wraps past the end and stops once it is back at its start, so repeated Enter
 * or '>' presses step through successive matches. bindTo must be called first; until then a search
 * does nothing. When no item matches, an info message is shown over the main window.
 */
package com.zennenia.tc.misc.simonsvossclub2.tabs;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.misc.simonsvossclub2.base.CardFilterWhere;
import com.zennenia.tc.misc.simonsvossclub2.base.CardsList;
import com.zennenia.tc.misc.simonsvossclub2.base.DataHolder;
import com.zennenia.tc.misc.simonsvossclub2.base.DataItem;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CardSearchPanel extends JPanel {

    /**
     * Set by bindTo. Its selection gives the search's start position, and a match is written back
     * to it.
     */
    private CardsList target;
    private JLabel label1;
    private JTextField searchTextField;
    private JButton searchButton;
    private JLabel label2;
    private FilterableComboBox searchWhereCombo;

    public CardSearchPanel() {
        initComponents();
    }

    private void initComponents() {

        setLayout(null);

        ActionListener searchAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onSearchButtonClick();
            }
        };

        // What
        label1 = new JLabel(Common.getStr("SimonsVossClub2.CardSearch.Search"));
        add(label1);
        label1.setBounds(5, 5, 60, 20);

        searchTextField = new TextFieldWithContextMenu();
        add(searchTextField);
        searchTextField.setBounds(65, 5, 200, 20);
        searchTextField.addActionListener(searchAction);

        searchButton = new JButton(">");
        add(searchButton);
        searchButton.setBounds(265, 5, 50, 20);
        searchButton.addActionListener(searchAction);

        // Where
        label2 = new JLabel(Common.getStr("SimonsVossClub2.CardSearch.Where"));
        add(label2);
        label2.setBounds(330, 5, 60, 20);

        searchWhereCombo = new FilterableComboBox();
        add(searchWhereCombo);
        searchWhereCombo.setBounds(390, 5, 400, 20);
        for (CardFilterWhere x : CardFilterWhere.values())
            searchWhereCombo.addItem(x);
        searchWhereCombo.setSelectedIndex(0);
    }

    public void bindTo(CardsList target) {
        this.target = target;
    }

    private void onSearchButtonClick() {

        if (target == null)
            return;

        // An empty data set returns here, because the modulo steps below would otherwise divide by
        // zero.
        if (DataHolder.get().getCount() == 0)
            return;

        // Lower-cased once here; how the text is compared is left to CardFilterWhere.matches.
        String what = searchTextField.getText().toLowerCase();
        CardFilterWhere where = (CardFilterWhere) searchWhereCombo.getSelectedItem();

        if (where == null) {
            return;
        }

        // search start item index
        int startIdx;

        // Starts one past the selection so that a repeated search moves on. With 5 items and item
        // 4 selected, startIdx = (4 + 1) % 5 = 0. With no selection, or a selection DataHolder
        // does not contain (index below 0), the search starts at 0.
        DataItem selectedItem = target.getSelection();
        if (selectedItem == null)
            startIdx = 0;
        else {
            int selectedIndex = DataHolder.get().getItemIndex(selectedItem);
            if (selectedIndex>=0)
                startIdx = (selectedIndex + 1) % DataHolder.get().getCount();
            else startIdx = 0;
        }

        int index = startIdx;
        // The do-while tests startIdx first and then every other index once. The previously
        // selected item is tested last, so it is found again only when it is the sole match.
        do {
            DataItem item = DataHolder.get().getItem(index);
            if (where.matches(item, what)) {
                // match
                target.setSelection(item);
                return;
            }
            index = (index + 1) % DataHolder.get().getCount();
        } while (index != startIdx);

        Common.info(MainWindow.get(), Common.getStr("SimonsVossClub2.CardSearch.NotFound"));
    }
}

/*
 * Wraps a search field that, when its action fires, searches the rules of its owner and selects
 * the match, or shows a no-results message. The owner is fixed at construction and can be a
 * RuleTree or a RuleTable; for any other object, or null, a search does nothing. A tree runs the
 * search through its own search method. A table's data model searches onward from the rule in the
 * currently selected row.
 */
package com.zennenia.tc.rules;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.orm.entities.AccessRuleOverview;
import com.zennenia.tc.tools.SearchPanel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JRootPane;

public class RuleSearchPanel extends JRootPane {

    protected SearchPanel searchPanel;
    protected Object owner;

    protected RuleSearchPanel(Object xOwner) {
        owner = xOwner;
        initComponents();
    }

    protected void initComponents() {
        setMinimumSize(new Dimension(230, 20));
        setPreferredSize(new Dimension(300, 20));
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        searchPanel = new SearchPanel(Common.getStr("RulesTab.Tree.Search.Name"), Common.getStr("RulesTab.Tree.Search.Title"));
        searchPanel.setPreferredSize(new Dimension(300, 20));

        searchPanel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onSearchClick();
            }
        });
        add(searchPanel);
    }

    /**
     * The search text is read before the owner check, so it is read even when nothing is searched.
     */
    public void onSearchClick() {
        String sNameSubstr = searchPanel.getSearchRequest();
        if (owner == null)
            return;
        if (owner instanceof RuleTree) {
            RuleTree xOwner = (RuleTree) owner;
            AccessRuleOverview rule = xOwner.search(sNameSubstr);
            if (rule == null) {
                Common.info(MainWindow.get(), Common.getStr("RulesTab.Tree.Search.NoResults"));
            } else {
                // The holder's update is fired before the match is selected, so the selection is
                // set after the update.
                xOwner.getDataHolder().fireGlobalUpdate();
                xOwner.setSelection(rule);
            }
        } else if (owner instanceof RuleTable) {
            RuleTable xOwner = (RuleTable) owner;
            int row = xOwner.getSelection();
            AccessRuleOverview startRule = null;
            // With no row selected (getSelection below 0), startRule stays null and the model's
            // search gets no starting rule.
            if (row >= 0 && row <= xOwner.getDataModel().getRowCount()) {
                startRule = xOwner.getDataModel().getRow(row).rule;
            }
            AccessRuleOverview rule = xOwner.getDataModel().search(startRule, sNameSubstr);
            if (rule == null) {
                Common.info(MainWindow.get(), Common.getStr("RulesTab.Tree.Search.NoResults"));
            } else {
                xOwner.getDataModel().fireGlobalUpdate();
                // The row is found by id after the update; -1 means the rule has no row, and the
                // current selection is kept.
                int selection = xOwner.getDataModel().getIdxById(rule.getId());
                if (selection != -1) {
                    xOwner.setSelectedRow(selection);
                }
            }
        }
    }
}

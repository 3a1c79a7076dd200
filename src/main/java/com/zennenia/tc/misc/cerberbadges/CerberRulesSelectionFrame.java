/*
 * Dual-pane dialog for picking access rules. The left RuleTree lists rules whose power index, from
 * 0 to 15, is in the given set. The right list shows the rules picked so far. Adding, by button or
 * by double-click in the tree, copies the current tree selection into selectedRulesArray;
 * removing, by button or by double-click in the list, drops the list's selected entry. execute
 * seeds the array from the caller's list, shows the dialog and, on OK, replaces the caller's list
 * content in place. selectedRule is written by both tree selection listeners and by cancel, and
 * read by add and by filter reapplication.
 */
package com.zennenia.tc.misc.cerberbadges;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.orm.entities.AccessRuleCatalog;
import com.zennenia.tc.db.orm.entities.AccessRuleOverview;
import com.zennenia.tc.db.orm.entities.AccessRuleOverviewEntity;
import com.zennenia.tc.rules.RuleDoubleClickListener;
import com.zennenia.tc.rules.RuleOverviewHolder;
import com.zennenia.tc.rules.RuleSelectionListener;
import com.zennenia.tc.rules.RuleTree;
import com.zennenia.tc.rules.filter.FilterPanelType;
import com.zennenia.tc.ui.ToolButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class CerberRulesSelectionFrame  extends TCDialog implements RuleSelectionListener, RuleDoubleClickListener
{
    RuleOverviewHolder holder;
    RuleTree tree;
    /**
     * The rule currently picked in the tree, or null when none is picked.
     */
    AccessRuleOverview selectedRule = null;
    /**
     * Backs listModel; entries keep the order in which they were added.
     */
    ArrayList<AccessRuleOverview> selectedRulesArray = new ArrayList<AccessRuleOverview>();
    JButton okButton;
    JButton cancelButton;
    ToolButton addButton;
    ToolButton removeButton;
    JList selectedRulesList;
    /**
     * Read by execute after the dialog closes; only onOkClick sets it to true.
     */
    boolean isOkPressed=false;
    SelectedRulesListModel listModel;

    //--------------------------------------------------------------

    class SelectedRulesListModel extends AbstractListModel
    {
        public SelectedRulesListModel()
        {
            super();
        }

        public void updateContent()
        {
            // Reports the whole range as changed; called after every add and remove so the JList
            // repaints.
            fireContentsChanged(this, 0, selectedRulesArray.size()- 1);
        }

        @Override
        public int getSize()
        {
            return selectedRulesArray.size();
        }

        @Override
        public Object getElementAt(int i)
        {
            // The list shows rule names only, so two rules with the same name look alike.
            return selectedRulesArray.get(i).getName();
        }
    }

    //--------------------------------------------------------------

    protected CerberRulesSelectionFrame(JFrame xOwner, String sTitle, Set<Integer> xPowerIdx)
    {
        super(xOwner, sTitle);
        setSize(865, 605);
        center();
        setLayout(null);

        holder = new RuleOverviewHolder();
        // Each power index from 0 to 15 is shown in the tree only if it is in xPowerIdx.
        for (int i = 0; i<=15; i++)
            holder.setShowPowerIdx(i, xPowerIdx.contains(i));

        tree = new RuleTree(holder, true, true, FilterPanelType.DATE_RANGE);

        add(tree);
        tree.setBounds(8, 15, 380, 500);
        tree.addSelectionListener(this);
        // Each notification from the filter panel reruns the filter and keeps the current rule
        // selected.
        tree.getFilterPanel().addNotifierListener(this::onApplyFilterClick);

        tree.addSelectionListener(new RuleSelectionListener()
        {
            @Override
            public void selectionChanged(ArrayList<AccessRuleOverviewEntity> xSelection)
            {
                // Only a single selection that is a rule (not a catalog) counts; anything else
                // clears selectedRule, so add does nothing.
                if(xSelection.size()!=1 || !(xSelection.get(0) instanceof AccessRuleOverview))
                {
                    selectedRule = null;
                    return;
                }

                selectedRule = (AccessRuleOverview)xSelection.get(0);
            }
        });

        // Double-clicking a rule in the tree acts like the add button.
        tree.addDoubleClickListener(this);

        okButton = new JButton(Common.getStr("personal.Selector.Ok"));
        okButton.setBounds(565, 530, 120, 30);
        add(okButton);

        okButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent xEvent)
            {
                onOkClick();
            }
        });

        cancelButton = new JButton(Common.getStr("personal.Selector.Cancel"));
        cancelButton.setBounds(695, 530, 120, 30);
        add(cancelButton);

        cancelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent xEvent)
            {
                onCancelClick();
            }
        });

        selectionChanged(null);

        addButton = new ToolButton("move-right-double");
        addButton.setBounds(395, 200, 50, 30);
        add(addButton);

        addButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent xEvent)
            {
                onAddClick();
            }
        });

        removeButton = new ToolButton("move-left-double");
        removeButton.setBounds(395, 240, 50, 30);
        add(removeButton);

        removeButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent xEvent)
            {
                onRemoveClick();
            }
        });

        selectedRulesList =  new JList();
        listModel = new SelectedRulesListModel();
        // Single selection means remove always handles exactly one index.
        selectedRulesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        selectedRulesList.setModel(listModel);

        selectedRulesList.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent evt)
            {
                JList list = (JList)evt.getSource();
                // Double-clicking an entry in the picked list removes it.
                if (evt.getClickCount() == 2)
                {
                    onRemoveClick();
                }
            }
        });

        JScrollPane scroll= new JScrollPane(selectedRulesList);
        scroll.setBounds(453, 15, 380, 500);
        add(scroll);
    }

    //--------------------------------------------------------------

    public static boolean execute(JFrame xOwner, String sTitle, Set<Integer> xPowerIdx, ArrayList<AccessRuleOverview> rules, boolean bAttachedFilter)
    {
        CerberRulesSelectionFrame xInstance = new CerberRulesSelectionFrame( xOwner, sTitle, xPowerIdx);
        // Copies the caller's entries before the tree is filtered; the caller's list itself is not
        // touched until OK.
        xInstance.setSelectedRules(rules);
        xInstance.applyFilter();

        // The filter panel mode is set before showing, since the result is read straight after
        // setVisible.
        xInstance.tree.setFilterPanelAttached(bAttachedFilter);
        xInstance.setVisible(true);

        if (xInstance.isOkPressed)
        {
            // On OK the caller's own list object is cleared and refilled, so any holder of that
            // reference sees the new picks. Cancel leaves it as it was.
            rules.clear();
            rules.addAll(xInstance.selectedRulesArray);
        }

        return xInstance.isOkPressed;
    }

    //--------------------------------------------------------------

    protected void setFilterRange(Date start, Date end)
    {
        tree.getFilterPanel().setFilterRange(start, end);
    }

    //--------------------------------------------------------------

    protected void onApplyFilterClick()
    {
        // Keeps the picked rule's id, or -1 if none, across refiltering so the same rule can be
        // reselected in the rebuilt tree.
        int selectedRule =-1;

        if(this.selectedRule!=null)
            selectedRule = this.selectedRule.getId();

        applyFilter();
        tree.setSelection(holder.getRule(selectedRule));
    }

    //--------------------------------------------------------------

    protected void applyFilter()
    {
        tree.filterRules();
    }

    //--------------------------------------------------------------

    protected void onOkClick()
    {
        isOkPressed = true;
        dispose();
    }

    //--------------------------------------------------------------

    protected void onCancelClick()
    {
        isOkPressed = false;
        // Cancel also forgets the tree pick along with the result.
        selectedRule=null;
        dispose();
    }

    //--------------------------------------------------------------

    @Override
    public void selectionChanged(ArrayList<AccessRuleOverviewEntity> xSelections)
    {
        // Empty input and catalog nodes are ignored and keep the previous pick.
        if(xSelections ==null || xSelections.size()<1 || xSelections.get(0) instanceof AccessRuleCatalog)
            return;

        selectedRule= (AccessRuleOverview)xSelections.get(0);
        okButton.setEnabled(selectedRule!=null);
    }

    //--------------------------------------------------------------

    private void onAddClick()
    {
        // Without a single picked rule, add does nothing.
        if(selectedRule==null)
            return;

        for(AccessRuleOverview rule : selectedRulesArray)
        {
            // A rule already in the list by id is not added again.
            if(selectedRule.getId() == rule.getId())
                return;

            // At most one rule with power index 15 is kept. A new one replaces the old one, which
            // is removed before the loop breaks. For example, with [A(12), B(15)], adding C(15)
            // removes B and appends C, giving [A, C].
            if(selectedRule.getPowerIdx() == 15 && rule.getPowerIdx()== 15)
            {
                selectedRulesArray.remove(rule);
                break;
            }
        }

        selectedRulesArray.add(selectedRule);
        listModel.updateContent();
    }

    //--------------------------------------------------------------

    private void onRemoveClick()
    {
        // Ignores the call when nothing is selected (index -1) or the index is past the end of the
        // array.
        if(selectedRulesList.getSelectedIndex()<0 || selectedRulesList.getSelectedIndex()>selectedRulesArray.size()-1)
            return;

        selectedRulesArray.remove(selectedRulesList.getSelectedIndex());
        listModel.updateContent();
    }

    //--------------------------------------------------------------

    private void setSelectedRules(ArrayList<AccessRuleOverview> rules)
    {
        // Appends rather than replaces; execute calls it once on a fresh, empty instance.
        selectedRulesArray.addAll(rules);
    }

    //--------------------------------------------------------------

    @Override
    public void onRuleDoubleClicked(AccessRuleOverview rule)
    {
        // The clicked rule argument is not used; the pick set by the selection listeners is what
        // gets added.
        onAddClick();
    }
}

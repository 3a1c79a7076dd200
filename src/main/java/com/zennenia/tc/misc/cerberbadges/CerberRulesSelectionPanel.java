/*
 * Shows a row with a label, a read-only field holding the chosen access rules' names and a "..."
 * button. The button opens CerberRulesSelectionFrame limited to power indices 12 to 15 and passes
 * it this panel's rules list, which the frame edits in place. On OK the field text is rebuilt and
 * Notifier listeners are notified; on cancel nothing changes.
 */
package com.zennenia.tc.misc.cerberbadges;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.orm.entities.AccessRuleOverview;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CerberRulesSelectionPanel extends JPanel implements Notifier
{
    JLabel rulesLabel;
    JTextField rulesTF;
    JButton rulelesButton;

    /**
     * setRules stores the caller's list itself and getRules returns that same object, so the
     * caller, this panel and the selection frame all share one list.
     */
    ArrayList<AccessRuleOverview> rules=new ArrayList<>();

    public CerberRulesSelectionPanel(int labelWidth, int paramPanelWidth, float fontSize)
    {
        rulesLabel = new JLabel(Common.getStr("Misc.CerberBadges.SideParams.Rules") + ":");
        rulesLabel.setFont(rulesLabel.getFont().deriveFont(fontSize));

        rulesTF = new TextFieldWithContextMenu();
        rulesTF.setFont(rulesTF.getFont().deriveFont(fontSize));
        rulesTF.setEditable(false);

        rulelesButton = new JButton("...");
        rulelesButton.setFont(rulelesButton.getFont().deriveFont(fontSize));
        rulelesButton.addActionListener(e -> onRulesSelectClick());

        //Allign components to right side of label.
        rulesLabel.setPreferredSize(new Dimension(labelWidth,40));
        setMaximumSize(new Dimension(paramPanelWidth,40));
        setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
        // Leaves a 10-pixel gap before the label.
        add(Box.createRigidArea(new Dimension(10, 0)));
        add(rulesLabel);
        add(rulesTF);
        add(rulelesButton);
        setAlignmentX(Component.LEFT_ALIGNMENT);

    }

    private void onRulesSelectClick()
    {
        HashSet<Integer> powerIdx=new HashSet<>();

        // Only rules with power index 12, 13, 14 or 15 are offered in the frame.
        powerIdx.add(15);
        powerIdx.add(14);
        powerIdx.add(13);
        powerIdx.add(12);

        // execute rewrites rules in place only on OK, so the text and notification are needed only
        // then.
        if(CerberRulesSelectionFrame.execute(MainWindow.get(), Common.getStr("PersonalTab.Access.Rule.Cha.Title"), powerIdx, rules, false))
        {
            updateText();
            notifyNotifierListeners();
        }
    }

    public void setEdiatable(boolean state)
    {
        // Only the button is toggled; the text field is always read-only.
        rulelesButton.setEnabled(state);
    }

    public ArrayList<AccessRuleOverview> getRules()
    {
        return rules;
    }

    public void setRules(ArrayList<AccessRuleOverview> rules)
    {
        this.rules = rules;
        updateText();
    }

    private void updateText()
    {
        String text = new String();

        // Joins names with ", " and adds no trailing separator. For example, rules R1, R2, R3 give
        // "R1, R2, R3", and an empty list gives an empty field.
        for(int i=0; i<rules.size(); i++)
        {
            AccessRuleOverview rule = rules.get(i);

            if(i==rules.size()-1)
                text += rule.getName();
            else
                text += rule.getName() + ", ";
        }

        rulesTF.setText(text);
    }
}

/*
 * Lets the user choose how intersecting rules are combined, using a pair of exclusive radio
 * buttons, and moves that choice between the panel and the RULES_INTERSEC_POLICY global.
 * cfgToPanel parses the stored name into the enum and selects the matching button, falling back to
 * the first button when the name is missing or unknown. panelToCfg writes the selected constant's
 * name back and asks the main window to write the database. Clicks count as modifications only
 * after cfgToPanel has run once.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Globals;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Rules policy parameter edit tab. Enables rules intersect policy setup.
 */
public class RulesPolicyParamEditTab extends ParamEditTab {

	/**
	 * Policy of rules intersection
	 */
	public static enum RulesIntersecPolicy {
		/**
		 * In case of intersections using strongest rule
		 */
		USE_STRONGEST,
		
		/**
		 * In case of intersections using logical OR of intersecting rules
		 */
		LOGIC_OR
	}
	
	/**
	 * Main panel
	 */
	JPanel rulesPolicyPanel;
	
	/**
	 * Stands for USE_STRONGEST in both cfgToPanel and panelToCfg.
	 */
	JRadioButton rulesHandling1;
	/**
	 * Stands for LOGIC_OR.
	 */
	JRadioButton rulesHandling2;


	/**
	 * Set by the button listener once loading is over; no method in this class sets it back to
	 * false.
	 */
	boolean isModified = false;
	
	/**
	 * Last policy parsed by cfgToPanel, null when the stored value was missing or not a constant
	 * name; panelToCfg reads the buttons instead of this field.
	 */
	RulesIntersecPolicy policy;
	
    /**
     * Default constructor
     */
    public RulesPolicyParamEditTab() {
    	super(Common.getStr("RulePolicyParamEditTab.Title"));
        
        initComponents();
    }   

    /**
     * Stays true until cfgToPanel finishes, so action events that arrive before the first load do
     * not mark the tab modified.
     */
    private boolean m_bSuppressSpuriousChange = true;

    private void initComponents() {
        // A null layout here and on the inner panel means every component is placed only by its
        // setBounds rectangle.
        setLayout(null);      
        
        final ActionListener xActionListener = 
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (!m_bSuppressSpuriousChange) {
                    	isModified = true;
                    	notifyChangeListener();
                    }
                }
            };

        rulesPolicyPanel = new JPanel();
        rulesPolicyPanel.setBounds(5, 0, 585, 95);
        rulesPolicyPanel.setLayout(null);
        rulesPolicyPanel.setBorder(new CompoundBorder(new EmptyBorder(0, 0, 10, 0), new TitledBorder(new EtchedBorder(),
        	Common.getStr("RulePolicyParamEditTab.Param1.Title"))));
        rulesPolicyPanel.setPreferredSize(new Dimension(585, 95));
 
        rulesHandling1 = new JRadioButton(Common.getStr("RulePolicyParamEditTab.Param1.Value1"));     
        rulesHandling1.setBounds(15, 20, 500, 20);
        rulesPolicyPanel.add(rulesHandling1);
        rulesHandling1.addActionListener(xActionListener);
        
        rulesHandling2 = new JRadioButton(Common.getStr("RulePolicyParamEditTab.Param1.Value2"));     
        rulesHandling2.setBounds(15, 50, 500, 20);
        rulesPolicyPanel.add(rulesHandling2);
        rulesHandling2.addActionListener(xActionListener);
        

        // The group keeps at most one of the two buttons selected, which is what lets panelToCfg
        // test them in order.
        ButtonGroup xButGroup1 = new ButtonGroup();
        xButGroup1.add(rulesHandling1);
        xButGroup1.add(rulesHandling2);

        add(rulesPolicyPanel);
    }
    
    public boolean isModified() {
    	return isModified;
    }

    public boolean isTabEnabled() {
    	// The tab is offered only when the EnableRulePolicyChange configuration flag is true.
    	return Configuration.get().getValueBoolean("EnableRulePolicyChange");
    }
        
    public void cfgToPanel() 
    {
    	String sRulesPolicy =  Globals.get().getString("RULES_INTERSEC_POLICY");
    	
    	try {
    		// valueOf matches the exact constant name, so "LOGIC_OR" selects the second button
    		// while "logic_or" throws and is treated like a missing value.
    		policy = sRulesPolicy == null ? null : RulesIntersecPolicy.valueOf(sRulesPolicy);
    	} catch (IllegalArgumentException e) {
    		policy = null;
    	}
    	
    	if (policy == RulesIntersecPolicy.USE_STRONGEST) {
    		rulesHandling1.setSelected(true);
    	}
    	else if (policy == RulesIntersecPolicy.LOGIC_OR) {
    		rulesHandling2.setSelected(true);
    	} else {
    		// if no policy selected setting default policy to the Use strongest rules
    		rulesHandling1.setSelected(true);
    	}
    	m_bSuppressSpuriousChange = false; // no supirous changes now possible
    }

    public void panelToCfg() {
    	// Starting from USE_STRONGEST makes it the stored value if neither button is selected.
    	RulesIntersecPolicy p = RulesIntersecPolicy.USE_STRONGEST;
    	if (rulesHandling1.isSelected()) {
    		p = RulesIntersecPolicy.USE_STRONGEST;
    	} else if (rulesHandling2.isSelected()) {
    		p = RulesIntersecPolicy.LOGIC_OR;
    	}
    	
		// Writes the constant name, the form cfgToPanel parses back with valueOf; this runs
		// whether or not isModified is set.
		Globals.get().setString("RULES_INTERSEC_POLICY", p.toString());
		MainWindow.get().notifyNeedWriteDb();
    }

    public boolean validateTab() 
    {
    	// The only input is a choice between two buttons, so there is nothing to reject.
    	return true;
    }

}

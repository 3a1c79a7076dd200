/*
 * Builds the parameter form, stacking a period selector, a patrol rule id filter, an access point
 * filter and a three-option sort chooser. Each element is placed 10 pixels below the previous one,
 * and the final y becomes the panel height. Both id filters start with empty sets that are edited
 * through dialogs. The sort getters report which option is selected, by index.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.patrol.PatrolRuleChooserFrame;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reports.fw2.IdFilterParamPanelSetEditor;
import com.zennenia.tc.reports.fw2.OptionsPanel;
import com.zennenia.tc.reports.fw2.ReportParamPanel;

import java.util.HashSet;
import java.util.Set;

public class PatrolReport2ParamPanel extends ReportParamPanel {
	private IdFilter patrolRuleFilter;
	private IdFilterParamPanel patrolRuleFilterPanel;

	private IdFilterParamPanel apFilterPanel;
	
	private OptionsPanel sortMethodPanel;
	
	public PatrolReport2ParamPanel() {
		setLayout(null);
		
		int y;
		
		y = 0;

		// The call sets periodPanel, which the next line reads for its height, so it must run
		// first.
		createPeriodPanel(y, false);
		
		y += periodPanel.getHeight() + 10;

		
		{
			// Можно задать начальные условия и наличие "Прочие",
			patrolRuleFilter = new IdFilter();
			
			patrolRuleFilter.setFilterId0(false);
			patrolRuleFilter.setIdSet(new HashSet<Integer>());
			
			// Editing the rule set is routed to editPatroleRuleIdSet.
			IdFilterParamPanelSetEditor xPatrolRuleSetEditor = new IdFilterParamPanelSetEditor() {
				@Override
				public void onEditIdSet(Set<Integer> set) {
					editPatroleRuleIdSet(set);
				}
			};
			
			patrolRuleFilterPanel = new IdFilterParamPanel(
					Common.getStr("PatrolReport2ParamPanel.RuleIdFilter.Title"),
					Common.getStr("PatrolReport2ParamPanel.RuleIdFilter.Off"),
					Common.getStr("PatrolReport2ParamPanel.RuleIdFilter.On"),
					null,
					xPatrolRuleSetEditor);
			
			patrolRuleFilterPanel.setIdFilter(patrolRuleFilter);
			
			add(patrolRuleFilterPanel);
			patrolRuleFilterPanel.setLocation(0, y);
			
			y += patrolRuleFilterPanel.getHeight() + 10;
			
		}
		

		
		{
			apFilter = new IdFilter();
			apFilter.setFilterId0(false);
			apFilter.setIdSet(new HashSet<Integer>());
			
			// теперь в этом же окне объявим
			IdFilterParamPanelSetEditor xApSetEditor = new IdFilterParamPanelSetEditor() {
				@Override
				public void onEditIdSet(Set<Integer> set) {
					editApIdSet(set);
				}
			};
			
			apFilterPanel = new IdFilterParamPanel(
					Common.getStr("ReportParamPanel.ApIdFilter.Title"),
					Common.getStr("ReportParamPanel.ApIdFilter.Off"),
					Common.getStr("ReportParamPanel.ApIdFilter.On"),
					null,
					xApSetEditor);
			apFilterPanel.setIdFilter(apFilter);
			add(apFilterPanel);
			
			apFilterPanel.setBounds(0, y, apFilterPanel.getWidth(), apFilterPanel.getHeight());
			
			y += apFilterPanel.getHeight() + 10;
		}

		
		sortMethodPanel = new OptionsPanel(
				Common.getStr("PatrolReport2ParamPanel.Sort.Title"),
				new String[] {
					Common.getStr("PatrolReport2ParamPanel.Sort.Check.Rule"),
					Common.getStr("PatrolReport2ParamPanel.Sort.Check.ApPoint"),
					Common.getStr("PatrolReport2ParamPanel.Sort.Check.Date")
				}
				);

		add(sortMethodPanel);
		sortMethodPanel.setLocation(0, y);
		
		y += sortMethodPanel.getHeight() + 10;
		
		// The width is fixed at 450 pixels; the height is the total stacked height.
		setSize(450, y);
	}
	
	/**
	 * The given set is changed in place rather than replaced. A cancelled dialog leaves it
	 * untouched; a confirmed one swaps in the chosen rule ids.
	 */
	protected void editPatroleRuleIdSet(Set<Integer> set) {
		final PatrolRuleChooserFrame d = new PatrolRuleChooserFrame(MainWindow.get(), Common.getStr("PatrolReport2ParamPanel.PatrolRuleChooserFrame.EditorTitle"));
		
		if (d.execute(set)) {
			set.clear();
			set.addAll(d.getSelectedRulesIdSet());
		}
	}
	
	public IdFilter getPatrolRuleFilter() {
		return patrolRuleFilter;
	}

	/**
	 * The indexes follow the order of the option labels: 0 for rule, 1 for access point, 2 for
	 * date.
	 */
	public boolean isSortByPatrolRule() {
	    return sortMethodPanel.isSelected(0);
    }
	
	public boolean isSortByAccessPoint() {
	    return sortMethodPanel.isSelected(1);
    }
	
	public boolean isSortByDate() {
	    return sortMethodPanel.isSelected(2);
    }
}

/*
 * Builds the parameter form for the user-log report: a period panel, four ID filter panels (user,
 * action, AP, employee) and five column checkboxes, placed by hand at a running y offset. Each
 * filter panel is bound to an inherited IdFilter created here with an empty id set, so the panels
 * edit the filters the base class holds. The user, action and AP panels send set edits to
 * inherited editor methods. Report code reads the column choices through the isXColumnOn getters,
 * which return the checkbox state at the moment of the call.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reports.fw2.IdFilterParamPanelSetEditor;
import com.zennenia.tc.reports.fw2.ReportParamPanel;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

@SuppressWarnings("serial")
public class UserLogReportParamPanel extends ReportParamPanel {
	IdFilterParamPanel userFilterPanel;
	IdFilterParamPanel actionFilterPanel;
	IdFilterParamPanel apFilterPanel;
	IdFilterParamPanel empFilterPanel;

	private final JLabel columnTitle;
	private final JCheckBox columnClientIpCheck;
	private final JCheckBox columnUserCheck;
	private final JCheckBox columnSourceCheck;
	private final JCheckBox columnObjectCheck;
	private final JCheckBox columnNewCheck;

	public UserLogReportParamPanel()
	{
		// Filters
		apFilter = new IdFilter();
		// Each inherited filter gets its own empty HashSet before its panel is bound to it further
		// down.
		apFilter.setIdSet(new HashSet<Integer>());
		empFilter = new IdFilter();
		empFilter.setIdSet(new HashSet<Integer>());
		userFilter = new IdFilter();
		userFilter.setIdSet(new HashSet<Integer>());
		actionFilter = new IdFilter();
		actionFilter.setIdSet(new HashSet<Integer>());

		// With a null layout every child needs explicit bounds, and y always holds the top of the
		// next free row.
		setLayout(null);
		int y = 0;

		// Period panel
		createPeriodPanel(y);
		// A 5-pixel gap separates each section from the next.
		y += periodPanel.getHeight() + 5;

		// User ID panel
		{
			IdFilterParamPanelSetEditor xUserSetEditor = new IdFilterParamPanelSetEditor() {
				@Override
				public void onEditIdSet(Set<Integer> set) {
					editUserIdSet(set, true);
				}
			};
			userFilterPanel = new IdFilterParamPanel(
					Common.getStr("ReportParamPanel.UserIdFilter.Title"),
					Common.getStr("ReportParamPanel.UserIdFilter.Off"),
					Common.getStr("ReportParamPanel.UserIdFilter.On"), null, xUserSetEditor);
			userFilterPanel.setIdFilter(userFilter);
			add(userFilterPanel);
			// Width and height come from the sub-panel itself, so it must have sized itself in its
			// constructor; only the y position is chosen here.
			userFilterPanel.setBounds(0, y, userFilterPanel.getWidth(), userFilterPanel.getHeight());
			y += userFilterPanel.getHeight() + 5;
		}

		// Action ID panel
		{
			actionFilterPanel = new IdFilterParamPanel(
					Common.getStr("ReportParamPanel.ActionFilter.Title"),
					Common.getStr("ReportParamPanel.ActionFilter.Off"),
					Common.getStr("ReportParamPanel.ActionFilter.On"), null, this::editActionIdSet);
			actionFilterPanel.setIdFilter(actionFilter);
			add(actionFilterPanel);
			actionFilterPanel.setBounds(0, y, actionFilterPanel.getWidth(), actionFilterPanel.getHeight());
			y += actionFilterPanel.getHeight() + 5;
		}

		// AP ID panel
		{
			IdFilterParamPanelSetEditor xApSetEditor = new IdFilterParamPanelSetEditor() {
				@Override
				public void onEditIdSet(Set<Integer> set) {
					editApIdSet(set);
				}
			};
			// Unlike the user and action panels, the AP panel gets a fourth label string instead
			// of null.
			apFilterPanel = new IdFilterParamPanel(
					Common.getStr("ReportParamPanel.ApIdFilter.Title"),
					Common.getStr("ReportParamPanel.ApIdFilter.Off"),
					Common.getStr("ReportParamPanel.ApIdFilter.On"),
					Common.getStr("ReportParamPanel.ApIdFilter.Id0"),
					xApSetEditor);
			apFilterPanel.setIdFilter(apFilter);
			add(apFilterPanel);
			apFilterPanel.setBounds(0, y, apFilterPanel.getWidth(), apFilterPanel.getHeight());
			y += apFilterPanel.getHeight() + 5;
		}

		// Employees filter
		empFilterPanel = IdFilterParamPanel.createEmpFilterPanel(true);
		empFilterPanel.setIdFilter(empFilter);
		add(empFilterPanel);
		empFilterPanel.setBounds(0, y, empFilterPanel.getWidth(), empFilterPanel.getHeight());
		y += empFilterPanel.getHeight() + 5;
			
		// Columns
		columnTitle = new JLabel(Common.getStr("UserLogReportParamPanel.Columns.Title"));
		add(columnTitle);
		// The title sits at x=0 and the checkboxes are indented to x=20. Every row is 20 pixels
		// high, so the title and five boxes add 120 to y.
		columnTitle.setBounds(0, y, 400, 20);
		y += 20;
		columnClientIpCheck = new JCheckBox(Common.getStr("UserLogReportParamPanel.Columns.ClientIp"));
		add(columnClientIpCheck);
		columnClientIpCheck.setBounds(20, y, 400, 20);
		// Client IP is the only column that starts unticked; the other four start ticked.
		columnClientIpCheck.setSelected(false);
		y += 20;
		columnUserCheck = new JCheckBox(Common.getStr("UserLogReportParamPanel.Columns.User"));
		add(columnUserCheck);
		columnUserCheck.setBounds(20, y, 400, 20);
		columnUserCheck.setSelected(true);
		y += 20;
		columnSourceCheck = new JCheckBox(Common.getStr("UserLogReportParamPanel.Columns.Source"));
		add(columnSourceCheck);
		columnSourceCheck.setBounds(20, y, 400, 20);
		columnSourceCheck.setSelected(true);
		y += 20;
		columnObjectCheck = new JCheckBox(Common.getStr("UserLogReportParamPanel.Columns.Object"));
		add(columnObjectCheck);
		columnObjectCheck.setBounds(20, y, 400, 20);
		columnObjectCheck.setSelected(true);
		y += 20;
		columnNewCheck = new JCheckBox(Common.getStr("UserLogReportParamPanel.Columns.New"));
		add(columnNewCheck);
		columnNewCheck.setBounds(20, y, 400, 20);
		columnNewCheck.setSelected(true);
		y += 20;

		// The width is fixed at 450 and the height is the laid-out content plus a 10-pixel bottom
		// margin.
		setSize(450, y + 10);
	}

	public boolean isClientIpColumnOn() {
		return columnClientIpCheck.isSelected();
	}

	public boolean isUserColumnOn() {
		return columnUserCheck.isSelected();
	}

	public boolean isSourceColumnOn() {
		return columnSourceCheck.isSelected();
	}

	public boolean isObjectColumnOn() {
		return columnObjectCheck.isSelected();
	}

	public boolean isNewColumnOn() {
		return columnNewCheck.isSelected();
	}
}

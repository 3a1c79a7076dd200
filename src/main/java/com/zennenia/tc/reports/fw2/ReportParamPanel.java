/*
 * Base Swing panel for collecting report parameters: an optional start/end period with date and
 * time pickers, plus IdFilter fields for access points, employees, users, actions, zones, alarms,
 * accounts and lockers. Subclasses lay out their controls, using absolute bounds for the period
 * panel, and call the edit helpers. Each helper opens a chooser or dialog and updates the given id
 * set. The period getters combine each date picker with its time picker into a Date, and
 * getEmpFilter may substitute a department-restricted filter.
 */
package com.zennenia.tc.reports.fw2;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.alarm.AlarmChooserFrame;
import com.zennenia.tc.alarm.AlarmFilter;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditActionGroup;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.provider.zones.ZonesProvider;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.misc.molockers.MOLockersSelectDialog;
import com.zennenia.tc.pay.AccTypeSelectDialog;
import com.zennenia.tc.personal.EmpSetTools;
import com.zennenia.tc.personal.PersonalChooserFrame;
import com.zennenia.tc.personal.PersonalDataFilter;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.SpnxDatePicker;
import com.zennenia.tc.tools.SpnxTimePicker;
import com.zennenia.tc.tools.editor.ObjectsChooser;
import com.zennenia.tc.users.ActiveUser;
import com.zennenia.tc.users.UserSelDialog;

import java.awt.Component;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import lombok.Getter;
import lombok.Setter;

public class ReportParamPanel extends JPanel {
	/**
	 * The period pickers stay null until createPeriodPanel runs; calling getDatetime1 or
	 * getDatetime2 before then throws NullPointerException.
	 */
	protected JPanel periodPanel=null;
	protected SpnxDatePicker date1=null;
	protected SpnxDatePicker date2=null;
	protected SpnxTimePicker time1=null;
	protected SpnxTimePicker time2=null;
	@Getter @Setter
	protected IdFilter apFilter=null;
	/**
	 * Only a setter is generated; the custom getEmpFilter below applies department restriction.
	 */
	@Setter
	protected IdFilter empFilter=null;
	@Setter @Getter
	protected IdFilter userFilter=null;
	@Setter @Getter
	protected IdFilter actionFilter=null;
	@Setter @Getter
	protected IdFilter zoneFilter=null;
	@Setter @Getter
	protected IdFilter alarmFilter=null;
	@Setter @Getter
	protected IdFilter accountFilter=null;
	@Getter
	protected IdFilter mOLockersFilter=null;
	
	protected void createPeriodPanel(int y)
	{
		createPeriodPanel(y,true);
	}
	
	protected void createPeriodPanel(int y,boolean timeVisible)
	{
		periodPanel=new JPanel();
		periodPanel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("ReportParamPanel.Period")));
		// A null layout means every child needs explicit bounds. The narrower 200-pixel width cuts
		// off the time column, which starts at x=165.
		periodPanel.setLayout(null);
		periodPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		this.add(periodPanel);
		periodPanel.setBounds(0, y, timeVisible?252:200, 85);
		JLabel xDate1Label=new JLabel(Common.getStr("ReportParamPanel.Period.Start"));
		xDate1Label.setBounds(10, 20, 30, 25);
		periodPanel.add(xDate1Label);
		date1=new SpnxDatePicker(true, false);
		date1.setBounds(40, 20, 120, 25);
		periodPanel.add(date1);
		time1=new SpnxTimePicker(true, false);
		time1.setBounds(165, 20, 75, 25);
		// The time pickers are created and preset even when hidden, so a date-only period still
		// spans 00:00 to 23:59.
		time1.setSelectedTime(0, 0);
		if(timeVisible)
			periodPanel.add(time1);
		JLabel xDate2Label=new JLabel(Common.getStr("ReportParamPanel.Period.End"));
		xDate2Label.setBounds(10, 50, 30, 25);
		periodPanel.add(xDate2Label);
		date2=new SpnxDatePicker(true, false);
		date2.setBounds(40, 50, 120, 25);
		periodPanel.add(date2);
		time2=new SpnxTimePicker(true, false);
		time2.setBounds(165, 50, 75, 25);
		time2.setSelectedTime(23,59);
		if(timeVisible)
			periodPanel.add(time2);	
	}
	
	public IdFilter getEmpFilter() {
		// An inactive filter would mean all employees. For a department-restricted user, an active
		// filter holding only their permitted ids is built instead. empFilter must be non-null
		// here.
		if(!empFilter.isActive()&&ActiveUser.getUser().isDepRestriction()){
			Set<Integer> set = EmpSetTools.getAllEmpIdsWithDepRestriction();
			IdFilter filter = new IdFilter();
			filter.setActive(true);
			filter.setIdSet(set);
			return filter;
		}
		return empFilter;
	}

	protected void editApIdSet(Set<Integer> set)
	{
		ApMask xApMask=new ApMask();
		for (Integer x:set)
			xApMask.set(x);
		Set<HwDataItem> resultSet = ObjectsChooser.execute(Common.getStr("ReportParamPanel.ApIdFilter.EditorTitle"),
				Database.getHwDataHolder().getTreeData(),xApMask.toHwDataSet());
		// Group nodes are dropped so only concrete access points reach the mask. The caller's set
		// is replaced only when the selection actually changed.
		resultSet.removeIf(HwDataItem::isGroup);
		ApMask newApMask=new ApMask(resultSet);
		if(newApMask.equals(xApMask))
			return;
		set.clear();
		newApMask.orToSet(set);
	}

	protected void editEmpIdSet(Set<Integer> set, final PersonalDataFilter dataFilter)
	{
		//noinspection SuspiciousMethodCalls
		HashSet<Integer> setImpl=(HashSet)set;
		if(dataFilter!=null)
		{
			Database.getPersonalDataHolder().updateFromDb();
			PersonalDataHolder personalHolder = Database.getPersonalDataHolder();
			// Data is refreshed from the database first. Any id whose person no longer passes
			// dataFilter is removed before the chooser is shown.
			setImpl.removeIf(v -> !dataFilter.isFiltered(personalHolder.getById(v)));
		}
		PersonalChooserFrame.execute(MainWindow.get(),Common.getStr("ReportParamPanel.EmpIdFilter.EditorTitle"),setImpl,false);
	}

	protected void editEmpIdSet(Set<Integer> set)
	{
		editEmpIdSet(set,null);
	}

	protected void editAlarmIdSet(Set<Integer> set, final AlarmFilter dataFilter)
	{
		AlarmChooserFrame.execute(MainWindow.get(),Common.getStr("ReportsTab.EditAlarmSetTitle"),set);
	}

	protected void editAlarmIdSet(Set<Integer> set)
	{
		editAlarmIdSet(set,null);
	}

	protected void editUserIdSet(Set<Integer> set, boolean filterByUser)
	{
		UserSelDialog.execute(MainWindow.get(), set, filterByUser);
	}
	/**
	 * Ids are AuditAction ordinals; for example, id 3 becomes AuditAction.values()[3]. An id
	 * outside the enum's range throws ArrayIndexOutOfBoundsException. The chosen actions are
	 * written back as ordinals after the set is cleared.
	 */
	protected void editActionIdSet(Set<Integer> set) {
		Set<AuditAction> result = ObjectsChooser.execute(Common.getStr("ReportParamPanel.ActionFilter.Selector"),
				AuditActionGroup.getTreeModel(),
				set.stream().map(i -> AuditAction.values()[i]).collect(Collectors.toList()));
		set.clear();
		result.stream().map(Enum::ordinal).forEach(set::add);
	}

	protected void editAccountIdSet(Set<Integer> set) {
		//noinspection SuspiciousMethodCalls
		HashSet<Integer> setImpl = (HashSet)set;
		AccTypeSelectDialog d=new AccTypeSelectDialog(MainWindow.get());
		d.setData(setImpl);
		d.execute();
	}

	protected void editMOLockersSet(Set<Integer> set) {
		//noinspection SuspiciousMethodCalls
		HashSet<Integer> setImpl = (HashSet)set;
		MOLockersSelectDialog d = new MOLockersSelectDialog(MainWindow.get());
		d.setData(setImpl);
		d.execute();
	}

	protected void editZoneIdSet(Set<Integer> set) {
		// The chosen zones are mapped back to their ids, and the caller's set is refilled with
		// them.
		Set<Integer> newSet = ObjectsChooser.execute(ZonesProvider.getInstance().getAll(),
						ZonesProvider.getInstance().get(set)).stream()
				.map(e -> e.id)
				.collect(Collectors.toSet());
		if(newSet!=set) {
			set.clear();
			set.addAll(newSet);
		}
	}

	public Date getDatetime1() {
		Date date = date1.getSelectedDate();
		// A missing date yields null rather than a default bound.
		if(date==null) return null;
		String time=time1==null?"00:00" : time1.getSelectedTimeAsString();
		return Common.createDate(date, time, false);
	}
	public Date getDatetime2() {
		Date date = date2.getSelectedDate();
		if(date==null) return null;
		// If no time picker exists, the end falls back to 23:59, covering the whole final day.
		String time=time2==null?"23:59" : time2.getSelectedTimeAsString();
		return Common.createDate(date, time, false);
	}

}

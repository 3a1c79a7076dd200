/*
 * Builds a per-day Excel report of shift, work, break, absence and violation durations for
 * employees. execute checks the panel type, stores it in reportParamPanel around start() and then
 * clears it, so generateReport must run while that field is set. generateReport collects employee
 * ids and feeds them to generateRowsForEmps in batches of 100, which appends to the shared rows
 * list. The rows are then sorted by the chosen order and written out, blanking the date or
 * employee cells repeated from the row above.
 */
package com.zennenia.tc.misc.leroy;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ByDayReport extends Report {

	/*
	 * Excel columns:
	 * 1) date;
	 * 2) emp name;
	 * 3) emp tab.id;
	 * 4) emp department;
	 * 5) emp position;
	 * 6) shift duration;
	 * 7) work time;
	 * 8) break time;
	 * 9) absence (factual break) time;
	 * 10) break time violation.
	 */
	private static class Row {
		public Date date;
		public int empId;
		public String empName;
		public String empTabId;
		public String empDep;
		public String empPos;
		/**
		 * wtValue fills the SHIFT column and presenceValue the WT column.
		 */
		public int wtValue;
		public int presenceValue;
		public int breakValue;
		public int absenceValue;
		public int violationValue;
	}

	private static class RowsByDateComparator implements Comparator<Row> {
		@Override
		public int compare(Row o1, Row o2) {
			int r = o1.date.compareTo(o2.date);
			if (r != 0) return r;
			r = o1.empName.compareTo(o2.empName);
			if (r != 0) return r;
			r = o1.empTabId.compareTo(o2.empTabId);
			if (r != 0) return r;
			r = o1.empDep.compareTo(o2.empDep);
			if (r != 0) return r;
			r = o1.empPos.compareTo(o2.empPos);
			if (r != 0) return r;
			// empId is not compared, so two employees with the same name, tab id, department and
			// position tie, and the stable Collections.sort keeps their insertion order.
			return 0;
		}
	}

	private static class RowsByEmpComparator implements Comparator<Row> {
		@Override
		public int compare(Row o1, Row o2) {
			int r = o1.empName.compareTo(o2.empName);
			if (r != 0) return r;
			r = o1.empTabId.compareTo(o2.empTabId);
			if (r != 0) return r;
			r = o1.empDep.compareTo(o2.empDep);
			if (r != 0) return r;
			r = o1.empPos.compareTo(o2.empPos);
			if (r != 0) return r;
			r = o1.date.compareTo(o2.date);
			if (r != 0) return r;
			return 0;
		}
	}

	private ReportParamPanelByDay reportParamPanel = null;
	private List<Row> rows = new ArrayList<Row>();

	@Override
	public ReportParamPanel createReportParamPanel() {
		return null;
	}

	@Override
	public void execute(ReportParamPanel xReportParamPanel) {
		if (!(xReportParamPanel instanceof ReportParamPanelByDay)) {
			Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
			return;
		}

		reportParamPanel = (ReportParamPanelByDay)xReportParamPanel;

		setProgressValue(0.0);
		setCancelable(true, null);
		setTextFieldVisible(true);
		clearLog();
		setCloseAfterCompletion(true);
		start();

		reportParamPanel = null;
		xlsFree();
	}

	@Override
	protected void generateReport() throws ReportingException, XlReportWriter.EndRequest, IOException {
		Database.getPersonalDataHolder().updateFromDb();

		Collection<Integer> empSet = new ArrayList<Integer>();
		// With the filter active, ids that are not found or are not employees are skipped; without
		// it, every employee in the holder is taken.
		if (reportParamPanel.getEmpFilter().isActive()) {
			for (int empId: reportParamPanel.getEmpFilter().getIdSet()) {
				PersonalDataItem item = Database.getPersonalDataHolder().getById(empId);
				if (item == null || !item.isEmp()) {
					continue;
				}
				empSet.add(empId);
			}
		} else {
			for (PersonalDataItem dataItem: Database.getPersonalDataHolder().getAll()) {
				if (!dataItem.isEmp()) {
					continue;
				}
				empSet.add(dataItem.id);
			}
		}

		// Generate report batches
		List<Integer> empBatch = new ArrayList<Integer>();
		int empsProcessed = 0;
		for (int empId: empSet) {
			empBatch.add(empId);
			empsProcessed++;
			// Progress example: with 250 employees it reads 40% after the first batch and 80%
			// after the second, and the last 50 rows bring it to 100% below.
			if (empBatch.size() >= 100) {
				// False means the data load failed; the error has already been shown, and the
				// report stops without writing a file.
				if (!generateRowsForEmps(empBatch)) {
					return;
				}
				empBatch.clear();
				setProgressValue((100.0 * empsProcessed) / empSet.size());
			}
		}
		// Flushes the last partial batch, which is empty when the count is a multiple of 100. With
		// no employees at all, the loop above never divides by the set size.
		if (!generateRowsForEmps(empBatch)) {
			return;
		}

		Collections.sort(rows, reportParamPanel.getOrderType() == ReportParamPanelByDay.OrderType.BY_DATES
				? new RowsByDateComparator() : new RowsByEmpComparator());

		setProgressValue(100.0);
		xlsBegin(reportParamPanel.getOrderType() == ReportParamPanelByDay.OrderType.BY_DATES
				? "misc_leroy_day_by_date" : "misc_leroy_day_by_emp");

		xlsWriter().beginRow("HEAD");
		xlsWriter().endRow();

		Row prevRow = null;
		for (Row row: rows) {
			xlsWriter().beginRow("ROW");
			// Blanking only works because rows were sorted first. For example, in date order three
			// employees on the same day print that date only on the first of their rows.
			boolean dontShowDate = reportParamPanel.getOrderType() == ReportParamPanelByDay.OrderType.BY_DATES
					&& (prevRow != null && prevRow.date.equals(row.date));
			boolean dontShowEmp = reportParamPanel.getOrderType() == ReportParamPanelByDay.OrderType.BY_EMPS
					&& (prevRow != null && prevRow.empId == row.empId);
			xlsWriter().setValue("DATE", dontShowDate ? "" : Common.formatDate(row.date));
			xlsWriter().setValue("NAME", dontShowEmp ? "" : row.empName);
			xlsWriter().setValue("TABID", dontShowEmp ? "" : row.empTabId);
			xlsWriter().setValue("DEP", dontShowEmp ? "" : row.empDep);
			xlsWriter().setValue("POS", dontShowEmp ? "" : row.empPos);
			xlsWriter().setValue("SHIFT", IntRange.formatHHMM(row.wtValue));
			xlsWriter().setValue("WT", IntRange.formatHHMM(row.presenceValue));
			xlsWriter().setValue("BREAK", IntRange.formatHHMM(row.breakValue));
			xlsWriter().setValue("FACTBREAK", IntRange.formatHHMM(row.absenceValue));
			xlsWriter().setValue("VIOLATION", IntRange.formatHHMM(row.violationValue));
			xlsWriter().endRow();

			prevRow = row;
		}
		xlsEnd(true);
	}

	/**
	 * One DataProvider is loaded for the whole batch over the panel's datetime range and is then
	 * queried per employee and day. Returns false only when that load fails.
	 */
	private boolean generateRowsForEmps(Collection<Integer> emps) {
		DataProvider dp = new DataProvider();
		if (!dp.load(emps, reportParamPanel.getDatetime1(), reportParamPanel.getDatetime2(), null)) {
			Common.error(this, Common.getStr("Common.errorAccessingDb"));
			return false;
		}

		for (int empId: emps) {
			PersonalDataItem empItem = Database.getPersonalDataHolder().getById(empId);
			int depId = empItem == null ? -1 : empItem.parentId;
			String depName;
			// A parent id below 1 leaves the department blank, while a parent that cannot be found
			// shows "?".
			if (depId < 1) {
				depName = "";
			} else {
				PersonalDataItem depItem = Database.getPersonalDataHolder().getById(depId);
				depName = depItem == null ? "?" : depItem.name;
			}

			// Both ends are truncated to whole days and the loop includes both of them. For
			// example, 10:00 on day 1 through 08:00 on day 3 yields days 1, 2 and 3.
			Date curDate = Common.truncDate(reportParamPanel.getDatetime1());
			Date lastDate = Common.truncDate(reportParamPanel.getDatetime2());
			while (!lastDate.before(curDate)) {
				DataProvider.EmpDayData data = dp.getData(empId, curDate);
				if (DataProvider.debug) {
					DataProvider.log("empId=" + empId + ", curDate=" + curDate + " => "
							+ data.toString());
				}

				// WORK_SHIFTS keeps only days with a positive shift duration, DEVIATIONS also
				// needs a positive violation, and any other type keeps every day. Each skip must
				// advance curDate before continue, or the loop would never end.
				if (reportParamPanel.getRowsType() == ReportParamPanelByDay.RowTypes.WORK_SHIFTS) {
					if (data.getWtDuration() <= 0) {
						curDate = Common.addDaysToDate(curDate, 1);
						continue;
					}
				} else if (reportParamPanel.getRowsType() == ReportParamPanelByDay.RowTypes.DEVIATIONS) {
					if (data.getWtDuration() <= 0 || data.getViolationDuration() <= 0) {
						curDate = Common.addDaysToDate(curDate, 1);
						continue;
					}
				}

				Row row = new Row();
				row.date = curDate;
				row.empId = empId;
				row.empName = empItem == null ? "?" : empItem.name;
				row.empTabId = empItem == null ? "?" : empItem.number;
				row.empDep = depName;
				row.empPos = empItem == null ? "?" : empItem.position;
				row.wtValue = data.getWtDuration();
				row.presenceValue = data.getPresenceDuration();
				row.breakValue = data.getBreakDuration();
				row.absenceValue = data.getAbsenceDuration();
				row.violationValue = data.getViolationDuration();

				rows.add(row);
				curDate = Common.addDaysToDate(curDate, 1);
			}
		}

		return true;
	}

}

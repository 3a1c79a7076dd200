/*
 * Builds a spreadsheet report of guest card passes over a chosen period. execute checks the
 * parameter panel, sets up the progress dialog and calls start(). generateReport resolves the
 * side-parameter columns, writes the header row and parses the event log for the period; each
 * detected pass reaches addRow through a log filter. addRow relies on fields that generateReport
 * sets first: the panel, the guest resolver and spColumns. A writing failure in addRow sets
 * stopLogs, which the filter reports back to the parser as over-limit.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.logdb.LogFilter;
import com.zennenia.tc.personal.GuestInfoResolver;
import com.zennenia.tc.reports.fw.DeviceOverviewData;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamType.TableId;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.users.ActiveUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

public class GuestReport extends Report {
	private GuestReportParamPanel reportParamPanel = null;
	private GuestInfoResolver guestInfoResolver = null;
	/**
	 * Set to true when a row write throws ReportingException; the adapter's isOverLimit returns it
	 * so parsing can stop. It is reset to false before each parse.
	 */
	private boolean stopLogs; 
	private DeviceOverviewData deviceOverviewData = null;
	/**
	 * Fixed-length slots filled from index 0; a null slot is an unused column. Slot i feeds the
	 * template columns SPi, SPNAMEi and SPVALUEi.
	 */
	private SideParamType[] spColumns = null;
	
	@Override
	public ReportParamPanel createReportParamPanel() {
		return new GuestReportParamPanel();
	}

	@Override
	public void execute(ReportParamPanel xReportParamPanel) {
		// Created fresh on each run; addRow uses it to turn access point numbers into report
		// names.
		deviceOverviewData = new DeviceOverviewData();
		
		if (! (xReportParamPanel instanceof GuestReportParamPanel) ) {
			Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
			return;
		}
		reportParamPanel = (GuestReportParamPanel) xReportParamPanel;
		setProgressValue(0.0);
		setCancelable(true, null);
		setTextFieldVisible(true);
		clearLog();
		setCloseAfterCompletion(true);

		start();

		// Once start() returns, the panel and resolver references are dropped and the spreadsheet
		// resources are released.
		guestInfoResolver = null;
		reportParamPanel = null;
		xlsFree(); 
	}

	protected void generateReport() throws ReportingException, DbLogParser.DbLogParserException, IOException, XlReportWriter.EndRequest {
		Set<Integer> spIdxSet = reportParamPanel.getSideParamsIdx();
		// Slots follow the holder's parameter order, not the set's order, and any types past the
		// array length are dropped. Example: selected {7, 2} with holder order [2, 5, 7] gives
		// spColumns[0] = type 2, spColumns[1] = type 7, and the rest null.
		spColumns = new SideParamType[GuestReportParamPanel.MAX_NUMBER_OF_SIDEPARAMS];
		int count = 0;
		if (!spIdxSet.isEmpty()) {
			ArrayList<SideParamType> allTypes = SideParamTypesHolder.get().getParamsInOrder(TableId.GUEST_BINDING);
			for (SideParamType type : allTypes) {
				if (spIdxSet.contains(type.getParamIdx()) && count < spColumns.length) {
					spColumns[count++] = type;
				}
			}
		}
		
		guestInfoResolver = new GuestInfoResolver();
		xlsBegin("guestevents");
		// Each optional column's state mirrors its panel checkbox. Side-parameter columns are
		// enabled only for filled slots.
		xlsWriter().setColumnState("CARD", reportParamPanel.isCardColumnOn());
		xlsWriter().setColumnState("BD", reportParamPanel.isBdColumnOn());
		xlsWriter().setColumnState("DOC", reportParamPanel.isDocColumnOn());
		xlsWriter().setColumnState("ADDR", reportParamPanel.isAddrColumnOn());
		xlsWriter().setColumnState("COMMENT", reportParamPanel.isCommentColumnOn());
		xlsWriter().setColumnState("LPR", reportParamPanel.isLprColumnOn());
		xlsWriter().setColumnState("COMETO", reportParamPanel.isComeToColumnOn());
		for (int i = 0; i < spColumns.length; i++)
			xlsWriter().setColumnState("SP"+i, spColumns[i]!=null);

		xlsWriter().beginRow("HEAD");
		xlsWriter().setValue("CREATION",Common.dateToStr(new Date()));
		xlsWriter().setValue("DATEBEG",Common.dateToStr(reportParamPanel.getDatetime1()));
		xlsWriter().setValue("DATEEND", Common.dateToStr(reportParamPanel.getDatetime2()));
		for (int i = 0; i < spColumns.length; i++) {
			if (spColumns[i] != null)
				xlsWriter().setValue("SPNAME"+i, spColumns[i].getName());
		}
		xlsWriter().endRow();

		LogFilter xLogFilter = new LogFilter();
		
		// The same employee id set drives both this filter and the parser's fetch set below.
		xLogFilter.setEmpIdSet(reportParamPanel.getEmpFilter().getIdSet());
		xLogFilter.setDateBegin(reportParamPanel.getDatetime1());
		xLogFilter.setDateEnd(reportParamPanel.getDatetime2());
		xLogFilter.loadFilter("GUEST_REPORT");

		// Only pass events are handled here, so every other event type produces no row.
		xLogFilter.setLogEventDispatcher(new LogEventAdapter() {
			@Override
			public boolean isOverLimit() {
				return stopLogs;
			}

			@Override
			public void on2PassDetected2(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDirection, int eReason, int alkoValue, int iEmp,
											  byte[] bKey) throws XlReportWriter.EndRequest {
					addRow(xDate, iDev, eDirection, iEmp);
			}
		});		
		
		DbLogParser xDbLogParser = new DbLogParser();
		xDbLogParser.setDateRange(reportParamPanel.getDatetime1(), reportParamPanel.getDatetime2());
		// The parser reports progress across the whole 0 to 100 range.
		xDbLogParser.setProgressDialog(this, 0.0, 100.0);
		xDbLogParser.setFetchEmpIdSet(reportParamPanel.getEmpFilter().getIdSet());
		xDbLogParser.setFetchEmpId0(false);
		xDbLogParser.setEventDispatcher2(xLogFilter);
		stopLogs = false;
		// A false result after a user cancel ends quietly without closing the spreadsheet. Any
		// other failure raises EndRequest. Only a successful parse calls xlsEnd.
		if (!xDbLogParser.parse()) {
			if (toBeTerminated()) {
				// do nothing...
			} else {
				throw new XlReportWriter.EndRequest();
			}
		} else {
			xlsEnd(true);
		}
	}
	
	private void addRow(Date xDatetime, int iAp, LogEventDispatcher.Direction2 eDir, int iCardId) throws XlReportWriter.EndRequest {
		// Passes at access points the current user may not see are skipped.
		if (!ActiveUser.getUser().canSeeAp(iAp))
			return;
		if (iCardId == 0)
			return;
		try {
			GuestInfoResolver.GuestInfo xGuestInfo = guestInfoResolver.resolve(iCardId, xDatetime);
			// A card that resolves to an employee (empId > 0) is left out. A null result means an
			// unresolved card: it gets a NOTRESOLVED row filled with the common columns only.
			if (xGuestInfo != null && xGuestInfo.empId > 0) 
				return;
			// Every selected side parameter must pass its text filter, or the row is dropped.
			// Unresolved cards are tested with an empty value, so they pass only when the filter
			// text is empty.
			if (reportParamPanel.isSideParamFilterOn()) {
				for (SideParamType spColumn : spColumns) {
					if (spColumn != null) {
						int paramIdx = spColumn.getParamIdx();
						String value = "";
						if (xGuestInfo != null) {
							value = SideParamTypesHolder.get().getSideparamValue(TableId.GUEST_BINDING, xGuestInfo.bindingId, paramIdx);
							value = SideParamTypesHolder.get().humanizeSideparamValue(TableId.GUEST_BINDING, paramIdx, value);
						}
						if (! reportParamPanel.isFilteredBySideParam(paramIdx, value))
							return;
					}
				}
			}
			xlsWriter().beginRow(xGuestInfo == null? "NOTRESOLVED":"REGULAR");
			xlsWriter().setValue("DATE", Common.formatDate(xDatetime));
			xlsWriter().setValue("TIME", Common.formatTime(xDatetime));
			xlsWriter().setValue("AP",deviceOverviewData.getReportApName(iAp));
			xlsWriter().setValue("DIR",eDir.toReportStr());
			if (reportParamPanel.isCardColumnOn()) {
				xlsWriter().setValue("CARD", guestInfoResolver.getCardName(iCardId));
			}
			if (xGuestInfo != null)
				xlsWriter().setValue("FIO", xGuestInfo.name);
			if (reportParamPanel.isBdColumnOn() && xGuestInfo != null) {
				xlsWriter().setValue("BD", xGuestInfo.birthDate);
			}
			if (reportParamPanel.isDocColumnOn() && xGuestInfo != null) {
				// Parts are joined only when non-empty. Example: docType "P", docNum "12",
				// whoIssued "" and whenIssued "X" give "P <number label> 12, <when label>: X".
				StringBuilder sb = new StringBuilder();
				if (! xGuestInfo.docType.isEmpty())
					sb.append(xGuestInfo.docType);
				if (! xGuestInfo.docNum.isEmpty()) {
					if (! sb.isEmpty()) 
						sb.append(" ");
					sb.append(Common.getStr("GuestReport.Doc.number"));
					sb.append(" ");
					sb.append(xGuestInfo.docNum);
				}
				if (! xGuestInfo.whoIssued.isEmpty()) {
					if (! sb.isEmpty()) 
						sb.append(" ");
					sb.append(Common.getStr("GuestReport.Doc.issued"));
					sb.append(" \"");
					sb.append(xGuestInfo.whoIssued);
					sb.append("\"");
				}
				if (! xGuestInfo.whenIssued.isEmpty()) {
					if (! sb.isEmpty()) 
						sb.append(", ");
					sb.append(Common.getStr("GuestReport.Doc.whenIssued"));
					sb.append(": ");
					sb.append(xGuestInfo.whenIssued);
				}
				xlsWriter().setValue("DOC", sb.toString());
			}
			if (reportParamPanel.isAddrColumnOn() && xGuestInfo != null) {
				xlsWriter().setValue("ADDR", xGuestInfo.address);
			}
			if (reportParamPanel.isCommentColumnOn() && xGuestInfo != null) {
				xlsWriter().setValue("COMMENT", xGuestInfo.comment);
			}
			if (reportParamPanel.isLprColumnOn() && xGuestInfo != null) {
				xlsWriter().setValue("LPR", xGuestInfo.lpr);
			}
			if (reportParamPanel.isComeToColumnOn() && xGuestInfo != null) {
				String comeToDep = "";
				String comeToEmp = "";
				// The employee's name and the name of that employee's parent item are looked up.
				// Both stay blank when comeToId is not positive or a lookup returns null.
				if (xGuestInfo.comeToId > 0) {
					PersonalDataItem xEmp = Database.getPersonalDataHolder().getById(xGuestInfo.comeToId);
					if (xEmp != null) {
						comeToEmp = xEmp.name;
						int depId = xEmp.parentId;
						if (depId > 0) {
							PersonalDataItem xDep = Database.getPersonalDataHolder().getById(depId);
							if (xDep != null) {
								comeToDep = xDep.name;
							}
						}
					}
				}
				xlsWriter().setValue("COMETODEP", comeToDep);
				xlsWriter().setValue("COMETOEMP", comeToEmp);
			}
			// Values are humanized the same way as in the filter check above, so the text shown is
			// the text that was filtered.
			for (int i = 0; i < spColumns.length; i++) {
				if (spColumns[i] != null) {
					String value = ""; 
					if (xGuestInfo != null) {
						value = SideParamTypesHolder.get().getSideparamValue(TableId.GUEST_BINDING, xGuestInfo.bindingId, spColumns[i].getParamIdx());
						value = SideParamTypesHolder.get().humanizeSideparamValue(TableId.GUEST_BINDING, spColumns[i].getParamIdx(), value);
					}
					xlsWriter().setValue("SPVALUE"+i, value);	
				}
			}

			xlsWriter().endRow();
		} catch (ReportingException xE) {
			stopLogs = true;
		}
	}
}

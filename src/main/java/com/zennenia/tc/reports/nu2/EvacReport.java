/*
 * Builds an evacuation spreadsheet listing the people that location tracking currently places in
 * zones flagged for the report. It has two sections: zones flagged evacRepWrk under the
 * not-evacuated title, and zones flagged evacRepEvac under the evacuated title. generateReport
 * checks that location data is available, collects zone flags and names from ZonesProvider and
 * loads open guest bindings. It then writes a header and calls writeSection twice. writeSection
 * gathers people in the section's zones and may drop stale locations. It resolves names through
 * fillEmpInfo, substitutes guest bindings, sorts the rows and writes them with a total.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.db.orm.provider.zones.ZonesProvider;
import com.zennenia.tc.personal.PersonalLocationData;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class EvacReport extends Report {
	
	/**
	 * Rows are ordered by name, then by department. Rows with a null name are removed before
	 * sorting.
	 */
	private static class Row implements Comparable<Row> {
		public int empId;
		public int zoneId;
		public Date actTime;
		public int parentId;
		public String dep;
		public String name;
		public String zoneName;
		
		@Override
		@SuppressWarnings("NullAway")
		public int compareTo(Row o) {
			int r = name.compareTo(o.name);
			if (r != 0) {
				return r;
			} else {
				return dep.compareTo(o.dep);
			}
		}
	}
	
	/**
	 * A NORMAL binding sets only name; an EMP binding sets only empId. The unused field keeps its
	 * default of null or -1.
	 */
	private static class GuestInfo {
		public String name = null;
		public int empId = -1;
	}

	@Override
	public ReportParamPanel createReportParamPanel() {
		return null;
	}

	@Override
	public void execute(ReportParamPanel paramPanel) {
		setProgressValue(0);
		setCancelable(true, null);
		setTextFieldVisible(false);
		clearLog();
		setCloseAfterCompletion(true);

		this.start();
		
		xlsFree();
	}

	@Override
	protected void generateReport() throws ReportingException, XlReportWriter.EndRequest, IOException {
		if (!PersonalLocationData.get().isDataAvail()) {
			addLogLine(Common.getStr("ReportTemplate.Evac.PersonalLocationDataIsNotAvail"));
			setTextFieldVisible(true);
			setCloseAfterCompletion(false);
			return;
		}
		
		Set<Integer> wrkZones = new HashSet<>();
		Set<Integer> evacZones = new HashSet<>();
		Map<Integer, String> zoneToName = new HashMap<>();
		Map<Integer, GuestInfo> guestInfo = new HashMap<>();
		SqlConnection connection = null;
		try {
			Predicate<Zone> isEvacRepWrk = zone -> zone.evacRepWrk;
			Predicate<Zone> isEvacRepEvac = zone -> zone.evacRepEvac;
			// A zone flagged both ways is named once but lands in both sets, so its people appear
			// in both sections.
			ZonesProvider.getInstance().getAll().stream()
					.filter(isEvacRepWrk.or(isEvacRepEvac))
					.forEach(zone -> {
						zoneToName.put(zone.id, zone.name);
						if (zone.evacRepWrk) {
							wrkZones.add(zone.id);
						}
						if (zone.evacRepEvac) {
							evacZones.add(zone.id);
						}
					});
			
			connection = SqlPool.alloc();
			// Only bindings with no DATEFIN are read. The map is keyed by CARD_ID, a later row
			// with the same card id replaces an earlier one, and other TYPE values are skipped.
			ResultSet sqlRes = connection.query("SELECT TYPE,CARD_ID,EMP_ID,NAME FROM GUESTBINDINGS WHERE DATEFIN IS NULL");
			while (sqlRes.next()) {
				final String type = sqlRes.getString("TYPE");
				final int cardId = sqlRes.getInt("CARD_ID");
				if ("NORMAL".equals(type)) {
					GuestInfo gi = new GuestInfo();
					gi.name = Common.bytesToStr(sqlRes.getBytes("NAME"));
					guestInfo.put(cardId, gi);
				} else if ("EMP".equals(type)) {
					GuestInfo gi = new GuestInfo();
					gi.empId = sqlRes.getInt("EMP_ID");
					guestInfo.put(cardId, gi);					
				}
			} // while
			
			sqlRes.close();
		} catch (Exception e) {
			Common.logException(e);
			Common.error(this, Common.getStr("Common.errorAccessingDb"));
			return;
		} finally {
			SqlPool.release(connection);
			connection = null;
		}
		
		xlsBegin("evac");
		xlsWriter().beginRow("HEAD");
		xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
		xlsWriter().endRow();

		Database.get();
		// Refreshes the cached personal data, so that fillEmpInfo and the guest checks see current
		// records.
		Database.getPersonalDataHolder().updateFromDb();
		writeSection(Common.getStr("ReportTemplate.Evac.SectionNotEvac"), wrkZones, zoneToName, guestInfo);
		setProgressValue(50);
		writeSection(Common.getStr("ReportTemplate.Evac.SectionEvac"), evacZones, zoneToName, guestInfo);
		setProgressValue(100);
		xlsEnd(true);
	}

	private void writeSection(String sectionTitle, Set<Integer> zones, Map<Integer, String> zoneToName,
			Map<Integer, GuestInfo> guestInfo) throws ReportingException, XlReportWriter.EndRequest {
		
		// The union removes duplicates when the same person is reported in several zones.
		Set<Integer> empsInZones = new HashSet<>(); 
		for (int zoneId: zones) {
			empsInZones.addAll(PersonalLocationData.get().getEmpsInZone(zoneId));
		}
		
		ArrayList<Row> rows = new ArrayList<>();
		
		Date actTimeThr = null;
		// EVACREP_ACTTIME is in seconds. For example, 600 keeps only locations whose act time is
		// strictly after ten minutes ago. A value of 0 or less keeps every location, even one with
		// no act time.
		int actTimeParam = Globals.get().getInt("EVACREP_ACTTIME");
		if (actTimeParam > 0) {
			actTimeThr = Common.addSecsToDate(new Date(), -actTimeParam);
		}
		
		for (int empId: empsInZones) {
			PersonalLocationData.EmpLocationInfo locInfo = PersonalLocationData.get().getEmpLocation(empId);
			if (actTimeThr == null || (locInfo.getActTime() != null && locInfo.getActTime().after(actTimeThr))) {
				Row row = new Row();
				row.empId = empId;
				row.zoneId = locInfo.getZoneId();
				row.actTime = locInfo.getActTime();
				rows.add(row);
			}
		}
		
		// If location data became unavailable meanwhile, this section writes nothing.
		// generateReport still goes on to the next section and ends the spreadsheet.
		if (!PersonalLocationData.get().isDataAvail()) {
			addLogLine(Common.getStr("ReportTemplate.Evac.PersonalLocationDataIsNotAvail"));
			setTextFieldVisible(true);
			setCloseAfterCompletion(false);
			return;
		}
		
		for (Row row: rows) {
			// A negative zone id shows as unknown. An id with no name in zoneToName, for example
			// 7, shows as "??? (id=7)".
			if (row.zoneId < 0) {
				row.zoneName = Common.getStr("Common.unknownInBrackets");
			} else {
				row.zoneName = zoneToName.get(row.zoneId);
				if (row.zoneName == null) {
					row.zoneName = String.format("??? (id=%d)", row.zoneId);
				}
			}
		}
		
		// Walks backwards, so remove(i) never shifts an element that has not yet been visited.
		for (int i = rows.size() - 1; i >= 0; --i) {
			Row row = rows.get(i);
			fillEmpInfo(row);
			if (null == row.name) {
				rows.remove(i);
			} else if (Database.get().getPersonalDataHolder().getById(row.empId).isGuest()) {
				GuestInfo gi = guestInfo.get(row.empId);
				if (gi != null && gi.name != null) {
					row.name = gi.name;
				} else if (gi != null && gi.empId > 0) {
					row.empId = gi.empId;
					fillEmpInfo(row);
					if (null == row.name) {
						rows.remove(i);
					}
				}
			}
		}
		
		Collections.sort(rows);
		
		xlsWriter().beginRow("SECTIONHDR");
		xlsWriter().setValue("TITLE", sectionTitle);
		xlsWriter().endRow();
	
		for (Row row: rows) {
			xlsWriter().beginRow("ROW");
			xlsWriter().setValue("DEP", row.dep);
			xlsWriter().setValue("NAME", row.name);
			xlsWriter().setValue("ZONE", row.zoneName);
			// A missing act time shows as unknown.
			xlsWriter().setValue("TIME", row.actTime == null ? Common.getStr("Common.unknownInBrackets") :
				Common.formatDatetime(row.actTime));
			xlsWriter().endRow();
		}
		
		xlsWriter().beginRow("TOTAL");
		xlsWriter().setValue("TOTAL", Integer.toString(rows.size()));
		xlsWriter().endRow();
		
	}
	
	/**
	 * Leaves the row untouched when empId has no cached record, so the caller sees a null name on
	 * the first call. Otherwise it overwrites the name and department with trimmed values. A
	 * parentId below 1 gives an empty department, and a missing department record gives "???
	 * (id=N)".
	 */
	private void fillEmpInfo(Row row) {
		PersonalDataItem empItem = Database.get().getPersonalDataHolder().getById(row.empId);
		if (empItem == null) {
			return;
		}
		row.name = empItem.name.trim();
		row.parentId = empItem.parentId;
		if (row.parentId < 1) {
			row.dep = "";
		} else {
			PersonalDataItem depItem = Database.get().getPersonalDataHolder().getById(row.parentId);
			if (depItem == null) {
				row.dep = String.format("??? (id=%d)", row.parentId);
			} else {
				row.dep = depItem.name.trim();
			}
		}
	}

}

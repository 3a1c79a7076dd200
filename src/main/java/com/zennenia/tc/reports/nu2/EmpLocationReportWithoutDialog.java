/*
 * Builds a spreadsheet of where selected employees are, either from each employee's stored current
 * location or by replaying pass events from the log up to a chosen time. execute rejects an unset
 * time window and otherwise calls progressProcess and then xlsFree. generateReport loads personal
 * records into the shared data list and id map, optionally updates each employee's zone from the
 * last logged pass, sorts, and writes rows. dumpResult writes group subtitles and subtotals, and
 * the group sizes come from counts over that same shared list.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.logdb.LogFilter;
import com.zennenia.tc.personal.Profile;
import com.zennenia.tc.reports.fw.DeviceOverviewData;
import com.zennenia.tc.reports.fw.Reporter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.fw2.ReportWithoutDialog;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.reportstab.reports.emplocation.EmpLocationSettings;
import com.zennenia.tc.server.ZoneDataHolder;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.sideparam.SideParamTypesManager;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * One instance holds the collected rows for a single run, so its list and maps fill up across
 * generateReport and are not cleared.
 */
public class EmpLocationReportWithoutDialog extends ReportWithoutDialog {

	/**
	 * Supplies the time mode, the time window, the employee and zone filters, the sort flags and
	 * the side parameter selection.
	 */
	private final EmpLocationSettings settings;
	/**
	 * A value of -1 means there is no recipient profile; any other id loads a Profile whose
	 * department restriction limits which rows are collected.
	 */
	private final int empIdReportRecipient;

	/**
	 * Set to true by dumpResult when no written row had both a zone and a time.
	 */
	public boolean isEmptyReport = false;

	private boolean isSideParamsAvail = false;
	/**
	 * Filled from DEP records during the same pass that reads employees, so an employee's
	 * department name is found only if its record came earlier.
	 */
	private final Map<Integer, String> depToName = new HashMap<>(); //id -> name
	/**
	 * Holds the same EmpData objects as idToEmpDataMap; the map lets log events find an employee
	 * by id, and the list keeps report order.
	 */
	private final Vector<EmpData> data = new Vector<>();
	private final Map <Integer, EmpData> idToEmpDataMap = new HashMap<>();
	/**
	 * Iteration order fixes the numbering of the SIDEPARAM columns in both the header and the
	 * rows.
	 */
	private Set<Integer> selectedPersonalSideParams = new LinkedHashSet<>();

	/**
	 * The template is expected to provide SIDEPARAM1 to SIDEPARAM50; dumpResult shows or hides
	 * each of them.
	 */
	public final static int MAX_NUMBER_OF_SIDEPARAMS = 50;


	public EmpLocationReportWithoutDialog(EmpLocationSettings settings,  int empIdReportRecipient) {
		this.settings = settings;
		this.empIdReportRecipient = empIdReportRecipient;
	}

	@Override
	public ReportParamPanel createReportParamPanel() {
		return new EmpLocationReportParamPanel();
	}

	@Override
	public void execute(ReportParamPanel xReportParamPanel) {
		// -1 marks an unset time window, so a message is shown and no report is produced.
		if(settings.allowTimeInMinutes == -1 ) {
			Common.info(MainWindow.get(), Common.getStr("EmpLocationReportParamPanel.TimeBeforeError"));
			return;
		}
		progressProcess();
		xlsFree();
	}

	/**
	 * Called once per personal record. It records department names, and it keeps only employees
	 * that pass the employee filter and, when a restriction set is given, whose direct parent is
	 * in that set.
	 */
	private void onInitEmp(ResultSet item, Set<Integer> filterSet) throws ReportingException {
		try {
			int id = item.getInt("ID");
			String name = Common.bytesToStr(item.getBytes("NAME"));
			String type = item.getString("TYPE");
			boolean isEmp = "EMP".equals(type);
			boolean isDep = "DEP".equals(type);
			if (isDep) {
				if (filterSet != null && !filterSet.contains(id)) {
					return;
				}
				depToName.put(id, name);
			}
			// Department records also return here after their name is stored, because isEmp is
			// false for them.
			if (!isEmp || !settings.empFilter.isFiltered(id)) {
				return; //это подразделение или не интересующий нас personal, пропускаем
			}
			int parentId = item.getInt("PARENT_ID");
			if (filterSet != null && !filterSet.contains(parentId)) {
				return;
			}
			final EmpData x = new EmpData();
			x.id = id;
			x.name = name;
			// A parent id of 0 gives an empty department, which dumpResult shows with the "without
			// department" subtitle.
			if (parentId == 0) {
				x.dep = "";
			} else {
				String depName = depToName.get(parentId);
				// getFullDepName returns a path with a leading slash, such as "/Plant/Shop", and
				// substring(1) turns it into "Plant/Shop". The full path is used only when it is
				// both selected and used for sorting; "???" marks a parent whose name was not seen
				// yet.
				x.dep = depName == null ? "???" : (settings.isDepartmentFullPath && settings.isSortByDepartment ? getFullDepName(parentId).substring(1) : depName);
			}
			// In "now" mode the stored location is used; in the log mode the zone stays -1 until
			// the pass replay sets it.
			if (settings.isNowTimeSelected) {
				x.zone = item.getInt("LOCATIONZONE");
				if (item.wasNull()) {
					x.zone = -1;
				}
				if (x.zone >= 0) {
					String locationAct = item.getString("LOCATIONACT");
					if (locationAct == null) {
						x.zone = -1;
					} else {
						Date xLocationActDate = Common.parseDateTime(locationAct);
						// Example: a time of 10:00 and a location stamp of 9:15 give 45 minutes;
						// with an allowed 30 the zone becomes -1 (no data), while an allowed 0
						// accepts any age.
						int iDeltaMinutes = (int) ((settings.timeDate.getTime() - xLocationActDate.getTime()) / 1000 / 60);
						if (settings.allowTimeInMinutes != 0 && iDeltaMinutes > settings.allowTimeInMinutes) {
							x.zone = -1;
						} else {
							x.zoneActDate = xLocationActDate;
						}
					}
				}
				// zoneType is filled only under this flag; sortData and dumpResult read it only
				// when the same flag is set.
				if (settings.isSortByZoneType) {
					x.zoneType = getZoneTypeByZoneId(x.zone);
				}
			}
			data.add(x);
			idToEmpDataMap.put(id, x);
		} catch (Exception e) {
			throw new ReportingException(e.toString());
		}
	}

	/**
	 * Maps a zone to the Work, Evac or Unknown label. A zone flagged for both gets Work because
	 * that flag is checked first, and negative or unknown zones get Unknown. The zone holder is
	 * reloaded from the database on every call.
	 */
	private String getZoneTypeByZoneId(int zoneId) {
		if (zoneId >= 0) {
			ZoneDataHolder zoneDataHolder = Database.getZoneDataHolder();
			zoneDataHolder.updateFromDb();
			Zone zone = zoneDataHolder.getById(zoneId);
			if (zone == null) {
				return Common.getStr("ReportTemplate.EmpLocation.ZoneTypeTitle.Unknown");
			}
			if (zone.evacRepWrk) {
				return Common.getStr("ReportTemplate.EmpLocation.ZoneTypeTitle.Work");
			}
			if (zone.evacRepEvac) {
				return Common.getStr("ReportTemplate.EmpLocation.ZoneTypeTitle.Evac");
			}
			return Common.getStr("ReportTemplate.EmpLocation.ZoneTypeTitle.Unknown");
		}
		return Common.getStr("ReportTemplate.EmpLocation.ZoneTypeTitle.Unknown");
	}

	@Override
	protected void generateReport() throws XlReportWriter.EndRequest, ReportingException, IOException {
		try {
			setSelectedPersonalSideParams(settings.sideParamIdx);
			Profile recipient = empIdReportRecipient != -1 ? new Profile(empIdReportRecipient) : null;
			// A null set means the recipient may see every department; otherwise only the listed
			// departments and their direct employees are collected. Mail to plain addresses has no
			// recipient employee (-1), so no profile and no restriction.
			final Set<Integer> filterSet = empIdReportRecipient != -1 && recipient.isDepRestriction()?recipient.getAccessableDepSet():null;

			// Each returned record goes through onInitEmp with the same filter set; the column
			// list must include every column onInitEmp reads.
			Reporter.doForAllPersonal("ID,PARENT_ID,TYPE,NAME,TABID,LOCATIONZONE,LOCATIONACT", item -> onInitEmp(item, filterSet));
		} catch (Exception e) {
			Common.logException(e);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			return;
		}
		// Replays passes in the window [timeDate - allowTimeInMinutes, timeDate]; for example, 30
		// minutes before 10:00 gives a window from 9:30 to 10:00.
		if (settings.isSpecTimeSelected) {
			GregorianCalendar calendar = Common.createCalendar();
			calendar.setTime(settings.timeDate);
			calendar.add(GregorianCalendar.MINUTE, (-1 * settings.allowTimeInMinutes));
			Date date0 = calendar.getTime();
			LogFilter logFilter = new LogFilter();
			logFilter.setEmpIdSet(settings.empFilter.getIdSetIfActive());
			logFilter.setDateBegin(date0);
			logFilter.setDateEnd(settings.timeDate);
			logFilter.loadFilter("EMP_LOCATION_REPORT");
			// Each pass event overwrites the employee's device, direction and time, so the last
			// event delivered decides the location.
			logFilter.setLogEventDispatcher(new LogEventAdapter() {
				@Override
				public void on2PassDetected2(Date date, long frameTs, int device,
						LogEventDispatcher.Direction2 direction, int reason, int alkoValue, int empId, byte[] bKey) {
					EmpData empData = idToEmpDataMap.get(empId);
					// Events for employees that were not collected, for example because they were
					// filtered out, are ignored.
					if (empData == null) {
						return;
					}
					empData.lastPassAp = device;
					empData.lastPassDir = direction;
					empData.zoneActDate = date;
				}
			});
			DbLogParser dbLogParser = new DbLogParser();
			dbLogParser.setDateRange(date0, settings.timeDate);
			dbLogParser.setFetchEmpIdSet(settings.empFilter.getIdSetIfActive());
			dbLogParser.setFetchEmpId0(false);
			dbLogParser.setEventDispatcher2(logFilter);
			try {
				dbLogParser.parse();
			} catch (Exception e) {
				Common.logException(e);
				return;
			}
			// Must run after parsing because it turns the recorded device and direction into a
			// zone.
			updateZonesByPassesInData();
		}
		sortData();
		dumpResult();
	}

	/**
	 * Each matching rule replaces the comparator chosen before it, so the last one wins; with
	 * isSortByEmp and isSortByZone both set, the zone order is used. With no flag set, the load
	 * order is kept.
	 */
	private void sortData() {
		Comparator<EmpData> comparator = null;
		if (settings.isSortByEmp) {
			comparator = Comparator.comparing(x -> x.name);
		}
		if ((settings.isSortByZoneType && !settings.isSortByZone && !settings.isSortByDepartment)
			|| (settings.isSortByZoneType && settings.isSortByZone)) {
			// Work comes first, Evac second and everything else last; within one type, zone ids
			// ascend.
			comparator = (x1, x2) -> {
				int z1 = x1.zone;
				int z2 = x2.zone;
				if (x1.zoneType.equals(x2.zoneType)) {
					return z1 == z2 ? 0 : (z1 > z2 ? 1 : -1);
				}
				if (x1.zoneType.equals(Common.getStr("ReportTemplate.EmpLocation.ZoneTypeTitle.Work"))) return -1;
				if (x2.zoneType.equals(Common.getStr("ReportTemplate.EmpLocation.ZoneTypeTitle.Work"))) return 1;
				if (x1.zoneType.equals(Common.getStr("ReportTemplate.EmpLocation.ZoneTypeTitle.Evac"))) return -1;
				return 1;
			};
		}
		if (!settings.isSortByZoneType && settings.isSortByZone) {
			comparator = (x1, x2) -> {
				int z1 = x1.zone;
				int z2 = x2.zone;
				// Employees without a time are treated as zone -1, so they sort before every real
				// zone.
				if (x1.zoneActDate == null) z1 = -1;
				if (x2.zoneActDate == null) z2 = -1;
				return z1 == z2 ? 0 : (z1 > z2 ? 1 : -1);
			};
		}
		if (!settings.isSortByZoneType && settings.isSortByDepartment) {
			comparator = Comparator.comparing(x -> x.dep);
		}
		if (settings.isSortByZoneType && settings.isSortByDepartment) {
			comparator = (x1, x2) -> {
				if (x1.zoneType.equals(x2.zoneType)) {
					return x1.dep.compareTo(x2.dep);
				}
				if (x1.zoneType.equals(Common.getStr("ReportTemplate.EmpLocation.ZoneTypeTitle.Work"))) return -1;
				if (x2.zoneType.equals(Common.getStr("ReportTemplate.EmpLocation.ZoneTypeTitle.Work"))) return 1;
				if (x1.zoneType.equals(Common.getStr("ReportTemplate.EmpLocation.ZoneTypeTitle.Evac"))) return -1;
				return 1;
			};
		}
		if (comparator != null) {
			// List.sort is stable for objects, so rows that compare equal keep their load order.
			data.sort(comparator);
		}
	}

	/**
	 * A pass IN moves the employee to the device's zoneA, and a pass OUT moves them to its zoneB.
	 * An unknown device or a missing pass leaves the zone unchanged.
	 */
	private void updateZonesByPassesInData() {
		DeviceOverviewData dod = new DeviceOverviewData();
		for (EmpData x : data) {
			// lastPassAp stays at -1 when no pass event was seen for the employee.
			if (x.lastPassAp >= 1) {
				DeviceOverviewData.InfoRecord apInfo = dod.getDeviceInfo(x.lastPassAp);
				if (apInfo != null) {
					if (x.lastPassDir== LogEventDispatcher.Direction2.IN) {
						x.zone = apInfo.zoneA;
					} else if (x.lastPassDir== LogEventDispatcher.Direction2.OUT) {
						x.zone = apInfo.zoneB;
					}
				}
			}
			// Recomputed here because the zone may have just changed.
			if (settings.isSortByZoneType) {
				x.zoneType = getZoneTypeByZoneId(x.zone);
			}
		}
	}

	private void dumpResult() throws ReportingException, XlReportWriter.EndRequest, IOException {
		xlsBegin("emplocation");
		// When rows are grouped by zone, the zone name appears in the subtitle, so the ZONE column
		// is hidden.
		xlsWriter().setColumnState("ZONE", !settings.isSortByZone);
		for (int iSideParamIndex = 1; iSideParamIndex <= MAX_NUMBER_OF_SIDEPARAMS; iSideParamIndex++) {
			// Example: with 3 selected side params, SIDEPARAM1 to SIDEPARAM3 are shown and
			// SIDEPARAM4 to SIDEPARAM50 are hidden.
			xlsWriter().setColumnState("SIDEPARAM" + iSideParamIndex, isSideParamsAvail && iSideParamIndex <= selectedPersonalSideParams.size());
		}

		Date now = new Date();
		xlsWriter().beginRow("HEAD");
		xlsWriter().setValue("CREATION",Common.dateToStr(now));
		xlsWriter().setValue("TIME",Common.dateToStr(settings.isSpecTimeSelected?settings.timeDate:now));
		if( settings.isNowTimeSelected ) xlsWriter().setValue("MODE",Common.getStr("ReportTemplate.EmpLocation.Mode.Now"));
		if( settings.isSpecTimeSelected ) xlsWriter().setValue("MODE",Common.getStr("ReportTemplate.EmpLocation.Mode.Logs"));
		if( isSideParamsAvail ){
			SideParamTypesManager xMng = new SideParamTypesManager(SideParamType.TableId.PERSONAL);
			int iSideParamIdxIndex = 1;
			// Header numbers count only the types that are found, so the column numbers stay
			// consecutive.
			for(Integer integer : selectedPersonalSideParams) {
				int iSideParamIdx = integer;
				final SideParamType xSP = xMng.getSideParam(iSideParamIdx);
				if (xSP != null) {
					xlsWriter().setValue("SIDEPARAM" + iSideParamIdxIndex, xSP.getName());
					++iSideParamIdxIndex;
				}
			}
		}
		xlsWriter().endRow();

		ZoneDataHolder  zoneDataHolder = Database.getZoneDataHolder();
		zoneDataHolder.updateFromDb();

		// -2 differs from every zone, including -1, so the first row always opens a zone subtitle.
		int lastWrittenZone = -2;
		String lastWrittenDep = null;
		String lastWrittenZoneType = null;
		int total = 0;
		int subtotal=0, subtotalAdditionalGroup=0;
		int row=0, rowAdditionalGroup=0;

		int countPersonalInReport = 0;

		// Employees left out by the zone filter or the no-data skip are dropped once here, so the
		// rows and the group sizes below are counted over the same employees.
		data.removeIf(x -> !isInReport(x));
		Set<Integer> idSet = new HashSet<>();
		for (EmpData x : data) {
			idSet.add(x.id);
		}
		// All values are fetched in one call for the remaining ids; with no ids the map is empty,
		// sideParams.get returns null, and fillSideParams writes nothing.
		Map<Integer, Map<Integer, String>> sideParams = isSideParamsAvail && !idSet.isEmpty() ?
			SideParamTypesHolder.get().getEmpSideparamValues(selectedPersonalSideParams, idSet)
			: new HashMap<>();
		for (EmpData x : data) {
			boolean dataAvail = x.zone>=0 && x.zoneActDate!=null;

			if( settings.isSortByZoneType ){
				if( ! x.zoneType.equals(lastWrittenZoneType) ) {
					xlsWriter().beginRow("SUBTITLEZONETYPE");
					xlsWriter().setValue("TEXT",x.zoneType);
					xlsWriter().endRow();
				}
			}
			if( settings.isSortByZone ){
				if( lastWrittenZone != x.zone ) {
					xlsWriter().beginRow("SUBTITLEZONEORDEP");
					xlsWriter().setValue("TEXT", String.format(Common.getStr("ReportTemplate.EmpLocation.ZoneTitle"), zoneDataHolder.getZoneName(x.zone)));
					xlsWriter().endRow();
				}
			}else if( settings.isSortByDepartment ){
				if( ! x.dep.equals(lastWrittenDep) ) {
					xlsWriter().beginRow("SUBTITLEZONEORDEP");
				String txt = x.dep.isEmpty()?
						Common.getStr("ReportTemplate.EmpLocation.EmpWithoutDep")
						:String.format(Common.getStr("ReportTemplate.EmpLocation.DepTitle"), x.dep);
					xlsWriter().setValue("TEXT", txt);
					xlsWriter().endRow();
				}
			}
			// NODATA rows carry only the department and the name.
			xlsWriter().beginRow(dataAvail?"ROW":"NODATA");
			xlsWriter().setValue("DEP", x.dep);
			xlsWriter().setValue("NAME",x.name);
			if( dataAvail ) {
				if (!settings.isSortByZone) {
					xlsWriter().setValue("ZONE", zoneDataHolder.getZoneName(x.zone));
				}
				xlsWriter().setValue("TIME", Common.dateToStr(x.zoneActDate));
			}
			if( isSideParamsAvail ){
				fillSideParams(sideParams.get(x.id));
			}
			xlsWriter().endRow();

			// Two-level grouping. Example: Work has 3 employees, 2 in zone 1 and 1 in zone 2. Row
			// 2 closes zone 1 with SUBTOTALZONE 2, and row 3 writes SUBTOTALZONE 1 and then
			// SUBTOTALZONETYPE 3.
			if( settings.isSortByZoneType && settings.isSortByZone ){
				if ( !x.zoneType.equals(lastWrittenZoneType)) {
					row = 0;
					// Group sizes are counted only over employees that pass the zone filter and
					// the no-data skip above.
					subtotal = getEmpCountByZoneType(x.zoneType);
					lastWrittenZoneType = x.zoneType;
				}
				if ( lastWrittenZone != x.zone) {
					rowAdditionalGroup = 0;
					subtotalAdditionalGroup = getEmpCountByZone(x.zone);
					// Rows without data record -1 as the last zone written.
					lastWrittenZone = dataAvail?x.zone:-1;
				}
				row++;
				rowAdditionalGroup++;
				if( row == subtotal ){
					total += subtotal;
					xlsWriter().beginRow("SUBTOTALZONE");
					xlsWriter().setValue("SUBTOTAL", Integer.toString(subtotalAdditionalGroup));
					xlsWriter().endRow();rowAdditionalGroup=0;
					xlsWriter().beginRow("SUBTOTALZONETYPE");
					xlsWriter().setValue("SUBTOTAL", Integer.toString(subtotal));
					xlsWriter().endRow();
					row=0;
				}else if( rowAdditionalGroup == subtotalAdditionalGroup ){
					xlsWriter().beginRow("SUBTOTALZONE");
					xlsWriter().setValue("SUBTOTAL", Integer.toString(subtotalAdditionalGroup));
					xlsWriter().endRow();
					rowAdditionalGroup=0;
				}
			}else if( settings.isSortByZoneType && settings.isSortByDepartment ){
				if ( !x.zoneType.equals(lastWrittenZoneType)) {
					row = 0;
					subtotal = getEmpCountByZoneType(x.zoneType);
					lastWrittenZoneType = x.zoneType;
				}
				if ( !x.dep.equals(lastWrittenDep)) {
					rowAdditionalGroup = 0;
					subtotalAdditionalGroup = getEmpCountByDepAndZoneType(x.dep, x.zoneType);
					lastWrittenDep = x.dep;
				}
				row++;
				rowAdditionalGroup++;
				if( row == subtotal ){
					total += subtotal;
					xlsWriter().beginRow("SUBTOTALDEP");
					xlsWriter().setValue("SUBTOTAL", Integer.toString(subtotalAdditionalGroup));
					xlsWriter().endRow();rowAdditionalGroup=0;
					xlsWriter().beginRow("SUBTOTALZONETYPE");
					xlsWriter().setValue("SUBTOTAL", Integer.toString(subtotal));
					xlsWriter().endRow();
					row=0; lastWrittenDep = null;
				}else if( rowAdditionalGroup == subtotalAdditionalGroup ){
					xlsWriter().beginRow("SUBTOTALDEP");
					xlsWriter().setValue("SUBTOTAL", Integer.toString(subtotalAdditionalGroup));
					xlsWriter().endRow();
					rowAdditionalGroup=0; lastWrittenDep = null;
				}
			}else if( !settings.isSortByEmp ){
				if ( settings.isSortByZone && lastWrittenZone != x.zone) {
					row = 0;
					subtotal = getEmpCountByZone(x.zone);
					lastWrittenZone = dataAvail?x.zone:-1;
				}
				if ( settings.isSortByDepartment && !x.dep.equals(lastWrittenDep)) {
					row = 0;
					subtotal = getEmpCountByDep(x.dep);
					lastWrittenDep = x.dep;
				}
				if ( settings.isSortByZoneType && !x.zoneType.equals(lastWrittenZoneType)) {
					row = 0;
					subtotal = getEmpCountByZoneType(x.zoneType);
					lastWrittenZoneType = x.zoneType;
				}
				if(++row == subtotal) {
					total += subtotal;
					if( settings.isSortByZone ){
						xlsWriter().beginRow("SUBTOTALZONE");
					} else if( settings.isSortByDepartment ){
						xlsWriter().beginRow("SUBTOTALDEP");
					}else if( settings.isSortByZoneType ){
						xlsWriter().beginRow("SUBTOTALZONETYPE");
					}
					xlsWriter().setValue("SUBTOTAL", Integer.toString(subtotal));
					xlsWriter().endRow();row=0; lastWrittenDep = null;
				}
			}
			if( dataAvail ) {
				countPersonalInReport++;
			}
		}

		// The grand total is written only when grouping by zone.
		if( settings.isSortByZone ){
			xlsWriter().beginRow("TOTAL");
			xlsWriter().setValue("TOTAL", Integer.toString(total));
			xlsWriter().endRow();
		}
		if( countPersonalInReport == 0 ){
			isEmptyReport = true;
		}
		xlsEnd(true);
	}

	/**
	 * Counts over data after the removeIf in dumpResult, so group sizes match the rows actually
	 * written.
	 */
	private int getEmpCountByZone(int zone) {
		int count = 0;
		for (EmpData x : data) {
			if (x.zone == zone) {
				count++;
			}
		}
		return count;
	}
	/**
	 * Set of side params IDs to show in the report.
	 * @param setIDs
	 */
	public void setSelectedPersonalSideParams(LinkedHashSet<Integer> setIDs){
		// A null or empty set turns off the side parameter header and values. The caller's set is
		// kept as given, not copied.
		selectedPersonalSideParams = setIDs;
		isSideParamsAvail = setIDs != null && !setIDs.isEmpty();
	}


	private void fillSideParams(Map<Integer, String> empParamValues) throws ReportingException{
		// Rows without stored values leave every SIDEPARAM cell empty.
		if( !isSideParamsAvail || empParamValues == null || empParamValues.isEmpty()) {
			return;
		}
		int iSideParamNumber = 1;
		for(Integer integer : selectedPersonalSideParams) {
			int iSideParamIdx = integer;
			String sRaw = empParamValues.get(iSideParamIdx);
			// A selected param with no stored value reaches the humanizer as a null raw value.
			String sStr = SideParamTypesHolder.get().humanizeSideparamValue(SideParamType.TableId.PERSONAL, iSideParamIdx, sRaw);
			xlsWriter().setValue("SIDEPARAM"+iSideParamNumber,sStr);
			++iSideParamNumber;
		}
	}

	/**
	 * Compares with equals, so it expects zoneType to be set; it is called only when sorting by
	 * zone type.
	 */
	private int getEmpCountByZoneType(String zoneType) {
		int count = 0;
		for (EmpData x : data) {
			if (x.zoneType.equals(zoneType)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Counts on the department text, so different departments with the same shown name are counted
	 * together.
	 */
	private int getEmpCountByDep(String dep) {
		int count = 0;
		for (EmpData x : data) {
			if (x.dep.equals(dep)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Gives the size of the inner department group within one zone type.
	 */
	private int getEmpCountByDepAndZoneType(String dep, String zoneType) {
		int count = 0;
		for (EmpData x : data) {
			if (x.dep.equals(dep) && x.zoneType.equals(zoneType)) {
				count++;
			}
		}
		return count;
	}

	private boolean isInReport(EmpData x) {
		boolean dataAvail = x.zone>=0 && x.zoneActDate!=null;
		// A positive time window drops employees without data; with 0 they stay in and appear as
		// NODATA rows, if the zone filter accepts them.
		if( settings.allowTimeInMinutes>0 && !dataAvail ) return false;
		return settings.zoneFilter.isFiltered(x.zone, false);
	}

	/**
	 * Builds the path from the root down by recursing on parentId. Example: id 7 named "Shop" with
	 * parent 3 named "Plant", whose parent is 0, gives "/Plant/Shop". An id below 1 or an unknown
	 * id ends the chain.
	 */
	private String getFullDepName(int depId) {
		if( depId<1 ) return "";
		String  name = depToName.get(depId);
		PersonalDataItem dep = Database.getPersonalDataHolder().getById(depId);
		if( dep == null ) return "";
		return getFullDepName(dep.parentId)+"/"+name;
	}
	
	/**
	 * One report row; the log replay and the zone update change it in place after it is loaded.
	 */
	private static class EmpData {
		public int id = -1;
		public String name = null;
		public String dep = null;
		/**
		 * -1 means no pass was seen; device ids from 1 are looked up.
		 */
		public int lastPassAp = -1;
		LogEventDispatcher.Direction2 lastPassDir = null;
		/**
		 * -1 means no known location; rows keep it when no data was found.
		 */
		public int zone = -1;
		public Date zoneActDate = null;
		/**
		 * Left null unless sorting by zone type is selected.
		 */
		public String zoneType;
	};
}

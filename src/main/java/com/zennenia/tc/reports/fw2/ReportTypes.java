/*
 * Builds one fixed, ordered catalogue of report types and shares it through a lazily created
 * singleton. Each entry has an integer id, a display name and an availability flag. The
 * constructor computes every flag once, from licence modules, global database settings and
 * configuration options, and then checks that no id appears twice. Callers either ask for the
 * entries that are available and permitted for the active user, or look up single entries by list
 * position or by id. Because the flags are fixed when the singleton is first built, later changes
 * to licences or settings do not show in the catalogue.
 */
package com.zennenia.tc.reports.fw2;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.misc.zreport.ZReport;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.reports.nu2.AttendanceReport;
import com.zennenia.tc.users.ActiveUser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ReportTypes {

	private static ReportTypes instance = null;

	/**
	 * The first call builds the catalogue, and every later call returns that same instance.
	 */
	public static ReportTypes get() {
		return instance == null ? instance = new ReportTypes() : instance;
	}

	public static class Item {
		private int id;
		private String name;
		/**
		 * This flag is fixed at construction from licence and settings checks. It does not depend
		 * on the user; per-user filtering happens only in getAccessibleReports.
		 */
		private boolean isAccessible; 

		private Item(int id, boolean isAccessible) {
			this.id = id;
			// The display name comes from a localized string whose key is built from the id, so id
			// 11 reads key "ReportsTab.Type.Type11".
			this.name = Common.getStr("ReportsTab.Type.Type" + id);
			this.isAccessible = isAccessible;
		}
		
		/**
		 * This constructor uses the given text as the name instead of a localized key. Ids 58 and
		 * 64 use it, taking their names straight from global settings.
		 */
		private Item(int id, boolean isAccessible, String customName) {
			this.id = id;
			this.name = customName;
			this.isAccessible = isAccessible;
		}

		public int getId() {
			return this.id;
		}

		public String getName() {
			return this.name;
		}
		
		public boolean isEnabled() {
			return this.isAccessible;
		}

		public String toString() {
			return this.name;
		}
	}

	/**
	 * Entries keep their insertion order, and getItem and getCount work on positions in this list
	 * rather than on ids.
	 */
	private List<Item> reportsList = new ArrayList<Item>();

	private ReportTypes() {
		boolean bWrkTimeEnabled = ModuleManager.get().getBool(LicenceField.MODULE_WORKTIME);
		boolean bGuestsEnabled = ModuleManager.get().getBool(LicenceField.MODULE_GUEST);
		boolean bAutoparkEnabled = ModuleManager.get().getBool(LicenceField.MODULE_AUTOPARK);
		boolean bPayEnabled = ModuleManager.get().getBool(LicenceField.MODULE_PAY);
		boolean bMiscMesEnabled = Globals.get().getInt("MISC_MES_ENABLED") == 1;
		boolean bParkingEnabled = ModuleManager.get().getBool(LicenceField.MODULE_PARKING);
		int dbVerInitial = Globals.get().getInt("DBVER_INITIAL");
		// Example: with DBVER_INITIAL at 250 the result is true whatever MISC_ENABLE_TABEL holds;
		// with 260 it is true only if MISC_ENABLE_TABEL is above 0.
		boolean tabelSupported = !(dbVerInitial >= 253) || (Globals.get().getInt("MISC_ENABLE_TABEL") > 0);
		
		/* create report types with their availability flags */
		this.reportsList.add(new Item(11, true));
		// Id 1 needs both the worktime module and the support condition computed above.
		this.reportsList.add(new Item(1, (bWrkTimeEnabled && tabelSupported)));
		
		this.reportsList.add(new Item(2, bWrkTimeEnabled && Configuration.get().getValueBoolean("Misc_EnableOldDevReport")));
		
		this.reportsList.add(new Item(3, bWrkTimeEnabled && Configuration.get().getValueBoolean("Misc_EnableOldPresenceReport")));
		this.reportsList.add(new Item(4,  true));
		this.reportsList.add(new Item(72, true));
		this.reportsList.add(new Item(5, true));
		// An entry created with false still takes its id. getNameById and getItemByReportId find
		// it and the duplicate check covers it, but getAccessibleReports never returns it.
		this.reportsList.add(new Item(80, false));
		this.reportsList.add(new Item(6, bWrkTimeEnabled));
		// Available in normal mode when the school module is off, or in package mode regardless of
		// that module.
		this.reportsList.add(new Item(79, (ModuleManager.get().isNormal() && !ModuleManager.get().getBool(LicenceField.MODULE_SCHOOL)) || ModuleManager.get().isPackage()));
		this.reportsList.add(new Item(7, bWrkTimeEnabled && Configuration.get().getValueBoolean("Misc_EnableOldAbsenceReport")));
		this.reportsList.add(new Item(14, bWrkTimeEnabled));
		this.reportsList.add(new Item(8, false));
		this.reportsList.add(new Item(9, bAutoparkEnabled));
		this.reportsList.add(new Item(41, bAutoparkEnabled));
		this.reportsList.add(new Item(10, true));
		this.reportsList.add(new Item(12, true));
		this.reportsList.add(new Item(13, bGuestsEnabled)); 
		this.reportsList.add(new Item(39, bGuestsEnabled)); 
		
		this.reportsList.add(new Item(15, Configuration.get().getValueBoolean("Misc_AutoparkDaySummReport"))); 
		this.reportsList.add(new Item(16, true));
		this.reportsList.add(new Item(17, true));
		this.reportsList.add(new Item(18, bPayEnabled));
		this.reportsList.add(new Item(21, bPayEnabled));
		this.reportsList.add(new Item(33, bPayEnabled)); 
		this.reportsList.add(new Item(34, true)); 
		this.reportsList.add(new Item(19, Configuration.get().getValueBoolean("Misc_SpSrtReports")));
		this.reportsList.add(new Item(20, Configuration.get().getValueBoolean("Misc_SpSrtReports")));
		this.reportsList.add(new Item(22, Configuration.get().getValueBoolean("Misc_CardIssueReports")));
		this.reportsList.add(new Item(23, Configuration.get().getValueBoolean("Misc_CardIssueReports")));
		this.reportsList.add(new Item(24, Configuration.get().getValueBoolean("Misc_SpecKurilka")));
		this.reportsList.add(new Item(25, Configuration.get().getValueBoolean("Misc_SpecKurilka")));
		this.reportsList.add(new Item(26, Configuration.get().getValueBoolean("Misc_VVReport")));
		this.reportsList.add(new Item(27, AttendanceReport.isReportEnabled()));
		this.reportsList.add(new Item(28, bWrkTimeEnabled));
		this.reportsList.add(new Item(29, true));
		this.reportsList.add(new Item(30, Configuration.get().getValueBoolean("Misc_MedaWorkTime")));
		this.reportsList.add(new Item(31, Configuration.get().getValueBoolean("Misc_Gals_Orders.Department")));
		this.reportsList.add(new Item(32, Configuration.get().getValueBoolean("Misc_Gals_Orders.Department")));
		this.reportsList.add(new Item(35, ZReport.isReportEnabled()));
		this.reportsList.add(new Item(36, ModuleManager.get().getBool(LicenceField.EXTENSION_PATROL) && Configuration.get().getValueBoolean("EnablePatrol")));
		this.reportsList.add(new Item(37, Configuration.get().getValueBoolean("Misc_EnablePresenceReport")));
		this.reportsList.add(new Item(38, bMiscMesEnabled));
		this.reportsList.add(new Item(40, Globals.get().getInt("MISC_NP_ENABLED") > 0));
		this.reportsList.add(new Item(42, bParkingEnabled)); // Parking
		this.reportsList.add(new Item(43, bParkingEnabled)); // Parking
		this.reportsList.add(new Item(44, Globals.get().getInt("MISC_PARKING_DURATION_RESTR") > 0));
		this.reportsList.add(new Item(45, Globals.get().getInt("MISC_ROYAL_PLAZA_HOTEL") > 0));
		this.reportsList.add(new Item(46,  Globals.get().getInt("SAPNL_VISIBLE") > 0));
		this.reportsList.add(new Item(47,  Globals.get().getInt("SAPNL_VISIBLE") > 0));
		this.reportsList.add(new Item(48, Globals.get().getInt("MISC_PAYDAYREPORT") > 0));
		this.reportsList.add(new Item(49, Globals.get().getInt("MISC_SATURNATTREPORT") > 0));
		this.reportsList.add(new Item(50, Globals.get().getInt("MISC_GUESTTSREPORT") > 0));
		this.reportsList.add(new Item(51, Globals.get().getInt("MISC_PAYPERIODSUMREPORT") > 0));
		this.reportsList.add(new Item(52, Globals.get().getInt("MISC_ITEMSASS_ENABLED") > 0));
		this.reportsList.add(new Item(53, Globals.get().getInt("MISC_ALLOWPASS_REASON_REP") > 0));
		this.reportsList.add(new Item(54, Globals.get().getInt("MISC_CERBERBADGES") > 0));
		this.reportsList.add(new Item(55, Globals.get().getInt("MISC_COLOR_REPORTS") > 0));
		this.reportsList.add(new Item(56, Globals.get().getInt("MISC_COLOR_REPORTS") > 0));
		this.reportsList.add(new Item(57, Globals.get().getInt("MISC_COLOR_REPORTS") > 0));
		// Available only when the setting's text is non-empty; that same text becomes the entry's
		// display name.
		this.reportsList.add(new Item(58, Globals.get().getString("MISC_REPORT0_NAME").length() > 0, Globals.get().getString("MISC_REPORT0_NAME")));
		this.reportsList.add(new Item(59, Globals.get().getInt("MISC_DEVBINDINGS_REPORT") > 0));
		this.reportsList.add(new Item(60, Globals.get().getInt("MISC_NIMELFSIN_REP_ENABLED") > 0));
		this.reportsList.add(new Item(61, Globals.get().getInt("MISC_NIMELFSIN_REP_ENABLED") > 0));
		this.reportsList.add(new Item(62, Globals.get().getInt("MISC_STOPLIST_GPNPD_ENABLED") > 0));
		this.reportsList.add(new Item(63, Globals.get().getInt("MISC_AZBANK_ENABLED") > 0));
		this.reportsList.add(new Item(64, Globals.get().getString("MISC_REPORT1_NAME").length() > 0, Globals.get().getString("MISC_REPORT1_NAME")));
		this.reportsList.add(new Item(65, ModuleManager.get().getInt(LicenceField.MISC_LEROY_REPORTS) > 0));
		this.reportsList.add(new Item(66, ModuleManager.get().getInt(LicenceField.MISC_LEROY_REPORTS) > 0));
		this.reportsList.add(new Item(67, bGuestsEnabled));
		this.reportsList.add(new Item(68, bGuestsEnabled));
		this.reportsList.add(new Item(69, Globals.get().getInt("MISC_T13NIGHT") > 0));
		this.reportsList.add(new Item(70, Globals.get().getInt("MISC_LUXOFT_REPORT") > 0));
		this.reportsList.add(new Item(71, Globals.get().getInt("MISC_DEPPASSCOUNT_REPORT") > 0));
		this.reportsList.add(new Item(73, ModuleManager.get().getBool(LicenceField.EXTENSION_PATROL)));
		this.reportsList.add(new Item(74, Globals.get().getInt("MISC_LOCKERS_ENABLED") > 0));
		this.reportsList.add(new Item(75, Globals.get().getInt("DAEDETECTOR_ENABLED") > 0));
		this.reportsList.add(new Item(76, Globals.get().getInt("DAEDETECTOR_ENABLED") > 0));
		// Both the global setting and the module manager check must pass.
		this.reportsList.add(new Item(77, Globals.get().getInt("ECOS_ENABLED") > 0 && ModuleManager.get().isEcosEnabled()));
		this.reportsList.add(new Item(78, true));

		/* validate type unique */
		HashSet<Integer> usedRepIds = new HashSet<Integer>();
		// Each id goes into the set the first time it is seen. A second entry with the same id
		// triggers the fatal error, so any new entry must use an id not yet in the list.
		for(Item ri : this.reportsList)
			if(usedRepIds.contains(ri.getId()))
				Common.fatalErrorNoOwner("ASSERT: dublicated report id=" + ri.getId());
			else
				usedRepIds.add(ri.getId());
	}

	/**
	 * Check access rights for current user and return accessible list
	 */
	public List<Item> getAccessibleReports(){
		// The user's permitted report ids are read once here, before filtering starts.
		Set<Integer> activeUserReports = ActiveUser.getUser().getReports();

		// An entry is kept when its availability flag is set and either the user has no report
		// restriction or its id is in the user's set. Example: a restricted user permitted ids {4,
		// 9} with module autopark off gets only id 4, because id 9 fails the availability flag.
		return reportsList.stream()
				.filter(report -> report.isAccessible)
				.filter(report -> !ActiveUser.getUser().isReportsRestriction() || activeUserReports.contains(report.getId()))
				.collect(Collectors.toList());

	}

	/**
	 * Linear search by id that returns null when no entry matches; unavailable entries are found
	 * too.
	 */
	public String getNameById(int id) {
		for (Item ri : reportsList)
			if (ri.id == id)
				return ri.name;
		return null;
	}

	public int getCount() {
		return this.reportsList.size();
	}

	/**
	 * The argument is a list position, not a report id; an index outside the list makes ArrayList
	 * throw IndexOutOfBoundsException.
	 */
	public Item getItem(int i) {
		return this.reportsList.get(i);
	}

	/**
	 * Scans every entry for the largest id, starting from 0.
	 */
	public int getMaxReportId() {
		int r = 0;
		for (Item ri : this.reportsList)
			if (ri.getId() > r)
				r = ri.getId();
		return r;
	}

	/**
	 * Same linear search as getNameById, but returns the whole entry, or null when no entry has
	 * the id.
	 */
	public Item getItemByReportId(int reportId) {
		for(Item ri: this.reportsList)
			if(ri.getId() == reportId) return ri;
		return null;
	}

}

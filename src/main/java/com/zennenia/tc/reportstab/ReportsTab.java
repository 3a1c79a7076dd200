/*
 * Builds the reports tab: a column of report-type radio buttons, a parameter panel that is rebuilt
 * for whichever type is selected, and a Generate button. Each type change calls fillParamsPanel,
 * which empties paramsPanel and adds back only the shared controls and report-specific panels that
 * type reads; those components are created once in the constructor and reused, so their values
 * persist between switches. Generate runs onGenerateClick, which checks the server connection,
 * clears the entity cache and branches on the selected report id. Many branches run their report
 * straight from their own panel and return; the rest build a Reporter that setCommonParameters
 * fills with period, personal selection and shared flags before it is started. The set
 * personalSelection is shared by most personal-based types and is emptied on focus and whenever
 * the personal filter object changes.
 */
package com.zennenia.tc.reportstab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.Session;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.orm.cache.EntityCache;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.misc.allowpassreasonsreport.MiscAllowPasssReasonsReport;
import com.zennenia.tc.misc.allowpassreasonsreport.MiscAllowPasssReasonsReportParamPanel;
import com.zennenia.tc.misc.attendancereport.AttReport;
import com.zennenia.tc.misc.attendancereport.AttReportParamPanel;
import com.zennenia.tc.misc.azbank.MiscAzBankReport;
import com.zennenia.tc.misc.azbank.MiscAzBankReportParamPanel;
import com.zennenia.tc.misc.cardissue.CardIssueReport;
import com.zennenia.tc.misc.cardissue.CardReportParamPanel;
import com.zennenia.tc.misc.cardissue.CardReportType;
import com.zennenia.tc.misc.cerberbadges.MiscCerberReport;
import com.zennenia.tc.misc.cerberbadges.MiscCerberReportParamPanel;
import com.zennenia.tc.misc.colorreports.MiscColorReportTimeSheet;
import com.zennenia.tc.misc.colorreports.MiscColorReportTimeline;
import com.zennenia.tc.misc.controllers.presenter.ControllersListReportPresenter;
import com.zennenia.tc.misc.controllers.view.ControllersListReportView;
import com.zennenia.tc.misc.customreports.CustomReport;
import com.zennenia.tc.misc.customreports.CustomReportParamPanel;
import com.zennenia.tc.misc.daedetector.DaeDetectorReport;
import com.zennenia.tc.misc.daedetector.DaeDetectorReportParamPanel;
import com.zennenia.tc.misc.deppasscount.DepPassCountReport;
import com.zennenia.tc.misc.deppasscount.DepPassCountReportParamPanel;
import com.zennenia.tc.misc.evacuation.EvacuationReport;
import com.zennenia.tc.misc.galsorders.OrdersReport;
import com.zennenia.tc.misc.galsorders.OrdersReportInvNumber;
import com.zennenia.tc.misc.galsorders.OrdersReportInvNumberParamPanel;
import com.zennenia.tc.misc.galsorders.OrdersReportParamPanel;
import com.zennenia.tc.misc.guesttsreport.MiscGuestTsReport;
import com.zennenia.tc.misc.guesttsreport.MiscGuestTsReportParamPanel;
import com.zennenia.tc.misc.itemassigment.MiscItemAssigmentReport;
import com.zennenia.tc.misc.itemassigment.MiscItemAssigmentReportParamPanel;
import com.zennenia.tc.misc.kurilka.KurilkaReport;
import com.zennenia.tc.misc.kurilka.KurilkaReportParamPanel;
import com.zennenia.tc.misc.kurilkasuspect.KurilkaSuspectReport;
import com.zennenia.tc.misc.leroy.ByDayReport;
import com.zennenia.tc.misc.leroy.ReportParamPanelByDay;
import com.zennenia.tc.misc.leroy.ReportParamPanelTotal;
import com.zennenia.tc.misc.leroy.TotalReport;
import com.zennenia.tc.misc.luxoft.LuxoftReport;
import com.zennenia.tc.misc.luxoft.LuxoftReportParamPanel;
import com.zennenia.tc.misc.medaworktime.T13ReporterWithSideParam;
import com.zennenia.tc.misc.mes.workstations.report.MiscMesReport;
import com.zennenia.tc.misc.mes.workstations.report.MiscMesReportParamPanel;
import com.zennenia.tc.misc.molockers.MOLockersReport;
import com.zennenia.tc.misc.molockers.MOLockersReportParamPanel;
import com.zennenia.tc.misc.nimelfsin.MiscNimelfsinRuleDeviationReport;
import com.zennenia.tc.misc.nimelfsin.MiscNimelfsinRuleDeviationReportParamPanel;
import com.zennenia.tc.misc.nimelfsin.MiscNimelfsinZoneReport;
import com.zennenia.tc.misc.nimelfsin.MiscNimelfsinZoneReportParamPanel;
import com.zennenia.tc.misc.nimelparking.NpReport;
import com.zennenia.tc.misc.parkingdurationrestrictions.MiscParkingDurationRestrictionsReport;
import com.zennenia.tc.misc.paydayreport.MiscPayDayReport;
import com.zennenia.tc.misc.paydayreport.MiscPayDayReportParamPanel;
import com.zennenia.tc.misc.payperiodsummaryreport.MiscPayPeriodSummaryReport;
import com.zennenia.tc.misc.payperiodsummaryreport.MiscPayPeriodSummaryReportParamPanel;
import com.zennenia.tc.misc.presencereport.MiscPresenceReport;
import com.zennenia.tc.misc.presencereport.MiscPresenceReportParamPanel;
import com.zennenia.tc.misc.royalplazahotel.MiscRoyalPlazaHotelReport;
import com.zennenia.tc.misc.sapnl.reports.worktimereport.MiscSapnlWorkTimeReport;
import com.zennenia.tc.misc.sapnl.reports.worktimereport.MiscSapnlWorkTimeReportParamPanel;
import com.zennenia.tc.misc.sapnl.reports.worktimeviolationreport.MiscSapnlWorkTimeViolationReport;
import com.zennenia.tc.misc.sapnl.reports.worktimeviolationreport.MiscSapnlWorkTimeViolationReportParamPanel;
import com.zennenia.tc.misc.stoplist.MiscStoplistReport;
import com.zennenia.tc.misc.stoplist.MiscStoplistReportParamPanel;
import com.zennenia.tc.misc.t13night.MiscT13NightReporter;
import com.zennenia.tc.misc.tariff.TariffLogReport;
import com.zennenia.tc.misc.tariff.TariffLogReportParamPanel;
import com.zennenia.tc.misc.tariff.TariffReport;
import com.zennenia.tc.misc.tariff.TariffReportParamPanel;
import com.zennenia.tc.misc.urwlite.model.PeriodTypeURW;
import com.zennenia.tc.misc.urwlite.model.URWLiteReportDTO;
import com.zennenia.tc.misc.urwlite.presentation.reports.URWLitePresenterReports;
import com.zennenia.tc.misc.urwlite.presentation.reports.URWLiteViewReports;
import com.zennenia.tc.misc.vvmanager.VVReport;
import com.zennenia.tc.misc.zreport.ZReport;
import com.zennenia.tc.misc.zreport.ZReportParamPanel;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.personal.PersonalChooserFrame;
import com.zennenia.tc.personal.PersonalDataFilter;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.personal.PersonalTypeFilter;
import com.zennenia.tc.reports.ControllersListReportProgressDialog;
import com.zennenia.tc.reports.fw.EmpPresenceManager2;
import com.zennenia.tc.reports.fw.Reporter;
import com.zennenia.tc.reports.fw2.ReportTypes;
import com.zennenia.tc.reports.nu.AbsenceReporter;
import com.zennenia.tc.reports.nu.DayAbsenceReporter;
import com.zennenia.tc.reports.nu.DeviationReporter;
import com.zennenia.tc.reports.nu.EventReporter;
import com.zennenia.tc.reports.nu.MiscAutoparkDaySummReporter;
import com.zennenia.tc.reports.nu.PersonalReporter;
import com.zennenia.tc.reports.nu.PresenceReporter;
import com.zennenia.tc.reports.nu.RawEventReporter;
import com.zennenia.tc.reports.nu.RulesReporter;
import com.zennenia.tc.reports.nu.T13Reporter;
import com.zennenia.tc.reports.nu2.AbsentEmployeesList;
import com.zennenia.tc.reports.nu2.AbsentEmployeesListParamPanel;
import com.zennenia.tc.reports.nu2.AlarmLogReport;
import com.zennenia.tc.reports.nu2.AlarmLogReportParamPanel;
import com.zennenia.tc.reports.nu2.ApplsReport;
import com.zennenia.tc.reports.nu2.ApplsReportParamPanel;
import com.zennenia.tc.reports.nu2.AttendanceReport;
import com.zennenia.tc.reports.nu2.AttendanceReportParamPanel;
import com.zennenia.tc.reports.nu2.DoorsReport;
import com.zennenia.tc.reports.nu2.DoorsReportParamPanel;
import com.zennenia.tc.reports.nu2.EmpLocationReportParamPanel;
import com.zennenia.tc.reports.nu2.GstApplBlackListReport;
import com.zennenia.tc.reports.nu2.GstApplBlackListReportParamPanel;
import com.zennenia.tc.reports.nu2.GuestNamesReport;
import com.zennenia.tc.reports.nu2.GuestNamesReportParamPanel;
import com.zennenia.tc.reports.nu2.GuestReport;
import com.zennenia.tc.reports.nu2.GuestReportParamPanel;
import com.zennenia.tc.reports.nu2.OpenedWaybillsReport;
import com.zennenia.tc.reports.nu2.ParkingFinalFinancialReport;
import com.zennenia.tc.reports.nu2.ParkingFinancialReport;
import com.zennenia.tc.reports.nu2.PatrolReport;
import com.zennenia.tc.reports.nu2.PatrolReport2;
import com.zennenia.tc.reports.nu2.PatrolReport2ParamPanel;
import com.zennenia.tc.reports.nu2.PatrolReportParamPanel;
import com.zennenia.tc.reports.nu2.PayDayLogReport;
import com.zennenia.tc.reports.nu2.PayDayLogReportParamPanel;
import com.zennenia.tc.reports.nu2.PayLogReport;
import com.zennenia.tc.reports.nu2.PayLogReportParamPanel;
import com.zennenia.tc.reports.nu2.PayReportMenuItems;
import com.zennenia.tc.reports.nu2.PayReportMenuItemsParamPanel;
import com.zennenia.tc.reports.nu2.UserLogReport;
import com.zennenia.tc.reports.nu2.UserLogReportParamPanel;
import com.zennenia.tc.reports.nu2.WhoAccessToHwReport;
import com.zennenia.tc.reports.nu2.WhoAccessToHwReportParamPanel;
import com.zennenia.tc.reports.nu2.ZonePresenceTimeReport;
import com.zennenia.tc.reports.nu2.ZonePresenceTimeReportParamPanel;
import com.zennenia.tc.reports.nu2.accessreport.AccessReportConfiguration;
import com.zennenia.tc.reports.nu2.accessreport.AccessReportProgressDialog;
import com.zennenia.tc.reports.nu2.workuniversallitereport.WorkUniversalLiteReportProgressDialog;
import com.zennenia.tc.reports.storagedevices.StorageDeviceEventLogReporter;
import com.zennenia.tc.reports.storagedevices.StorageDeviceEventLogSettings;
import com.zennenia.tc.reports.storagedevices.StorageDeviceEventLogSettingsEditor;
import com.zennenia.tc.reports.workuniversal.WorkUniversalReport;
import com.zennenia.tc.reports.workuniversal.WorkUniversalReportParamPanel;
import com.zennenia.tc.reportstab.reports.allevents.AllEventsReporter;
import com.zennenia.tc.reportstab.reports.allevents.AllEventsSettings;
import com.zennenia.tc.reportstab.reports.allevents.AllEventsSettingsEditor;
import com.zennenia.tc.reportstab.reports.emplocation.EmpLocationReporter;
import com.zennenia.tc.reportstab.reports.emplocation.EmpLocationSettings;
import com.zennenia.tc.reportstab.reports.emplocation.EmpLocationSettingsEditor;
import com.zennenia.tc.reportstab.reports.paylog.PayLogSettings;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesChooser;
import com.zennenia.tc.tools.DateUtils;
import com.zennenia.tc.tools.EventTypeFilterPanel;
import com.zennenia.tc.tools.SpnxDatePicker;
import com.zennenia.tc.tools.SpnxTimePicker;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;
import com.zennenia.tc.tools.entity.DateTimePeriod;
import com.zennenia.tc.ui.Consts;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.MaskFormatter;

import net.miginfocom.swing.MigLayout;

public class ReportsTab extends MainWindowTab {
    /**
     * Resource name of the tab icon; the icon text and tooltip below are resolved through
     * Common.getStr once, when the class is initialised, so a later language change does not reach
     * these static strings.
     */
    public static String ICON_NAME = "icon-tab-report.png";
    public static String ICON_TEXT = Common.getStr("ReportsTab.IconText");
    public static String TOOLTIP_TEXT = Common.getStr("ReportsTab.Title");

    /**
     * Filter last passed to setPersonalFilter; it starts as null and is compared by reference
     * there, so handing over a different filter object empties personalSelection.
     */
    PersonalDataFilter personalFilter = null;
    /**
     * Filter that accepts only items whose isAuto returns true; the constructor builds it and
     * fillParamsPanel installs it for report type 9.
     */
    PersonalDataFilter personalAutoFilter;
    /**
     * Type filter that includes guests and regular personal; fillParamsPanel installs it for
     * personal-based types that have no more specific filter.
     */
    PersonalTypeFilter personalEmpFilter;

    /**
     * Indexed directly by report id, not by position in ReportTypes; a slot stays null when the id
     * is missing, disabled or not granted to the current user, which is why every lookup in this
     * class checks for null first.
     */
    JRadioButton[] typeButtons;

    /**
     * Tabel counting method buttons for type 1; tabelMethodByFactFLButton exists only when the
     * EnableFactFLTabelMethod setting is true and stays null otherwise, so every use of it
     * re-reads that setting first.
     */
    JRadioButton tabelMethodByFactButton;
    JRadioButton tabelMethodByFactFLButton;
    JRadioButton tabelMethodByFactExceptBreakButton;
    JRadioButton tabelMethodScheduleButton;

    /**
     * Output destinations for types 1 and 30; all six are created, but which are added to the
     * panel depends on the UI language and on the module licence, and a button that is never added
     * cannot be chosen by the user.
     */
    JRadioButton tabelTargetExcelButton;
    JRadioButton tabelTargetExcelOkudButton;
    JRadioButton tabelTargetExcelBg76Button;
    JRadioButton tabelTargetExcelTinyButton;
    JRadioButton tabelTargetExcelExtraTinyButton;
    JRadioButton tabelTargetOneCButton;

    /**
     * Created only when the module licence enables the 1C destination; onDestChanged checks it for
     * null before touching it.
     */
    OneCServerChooser oneCServerChooser = null;

    /**
     * Subtype for report type 3; the selected button chooses the PresenceReporter.ShowMode, with
     * allButton as the default.
     */
    JRadioButton allButton;
    JRadioButton whoWereButton;
    JRadioButton whoWereNotButton;

    /**
     * Show mode for report type 6; onGenerateClick maps these four buttons onto
     * EventReporter.ShowMode, falling back to NORMAL.
     */
    JRadioButton type6NormalButton;
    JRadioButton type6ByDepNamesButton;
    JRadioButton type6ByNamesButton;
    JRadioButton type6ByDatesButton;

    JButton personalButton;
    /**
     * Ids of the personal items picked for the report; this class only reads and clears it, and
     * hands the set itself to PersonalChooserFrame.execute when the personal button is pressed.
     */
    HashSet<Integer> personalSelection = new HashSet<Integer>();

    /**
     * Settings editors built at field initialisation; fillParamsPanel adds them as components for
     * types 11, 16 and 77, and onGenerateClick reads their values with getData when generating.
     */
    SwingPanelDataEditor<AllEventsSettings> allEventsSettingsSwingPanelDataEditor = new AllEventsSettingsEditor();
    SwingPanelDataEditor<DbLogsSettings> allEventsDbLogSettingsSwingPanelDataEditor = new DbLogSettingsEditor();

    SwingPanelDataEditor<EmpLocationSettings> empLocationSettingsSwingPanelDataEditor = new EmpLocationSettingsEditor();

    SwingPanelDataEditor<StorageDeviceEventLogSettings> storageDeviceEventLogSettingsSwingPanelDataEditor = new StorageDeviceEventLogSettingsEditor();


    /**
     * Right-hand column whose contents fillParamsPanel removes and rebuilds on every change of
     * report type.
     */
    JPanel paramsPanel;

    /**
     * Container for the four tabel method buttons; fillParamsPanel shows it only for type 1.
     */
    JPanel subtype1Panel;
    JPanel subtype3Panel;

    /**
     * Period box that uses absolute positioning; fillParamsPanel sets its fixed size depending on
     * whether the time pickers are visible.
     */
    JPanel periodPanel;
    JPanel ignoreTimePanel;
    JPanel destinationPanel;
    JPanel dest1cPanel;

    JPanel reportModePanel;

    /**
     * Start and end date and time pickers shared by many types; the times default to 00:00 and
     * 23:59, and setCommonParameters ignores the times for whole-day types.
     */
    SpnxDatePicker date1;
    SpnxDatePicker date2;
    SpnxTimePicker time1;
    SpnxTimePicker time2;

    JCheckBox shortFIOCheck;
    JCheckBox includeTechDetailsCheck;
    JCheckBox excludeCompleteAbsenceCheck;

    JCheckBox apColumnCheck;
    JCheckBox descColumnCheck;
    JCheckBox codeKeyColumnCheck;
    JCheckBox codeKeyDescColumnCheck;

    JCheckBox depNestingCheck;

    JPanel personalSideParamsPanel;
    SideParamTypesChooser personalSideParamsChooser;

    JCheckBox ruleColumnCheck;

    JCheckBox posColumnCheck;

    JCheckBox fullDepNameCheck;
    JCheckBox fullApNameCheck;

    JCheckBox excludeCompletePresenceCheck;
    JCheckBox excludeIfNoAbsenceCheck;
    JCheckBox excludeDoubtfulCheck;

    JCheckBox excludeNoDevCheck;
    JCheckBox excludeDoubtfulDevCheck;

    JCheckBox onlyDoubtfulCasesCheck;

    JCheckBox onlyTrustedResultsCheck;

    JLabel devGroupTitle;
    JCheckBox dev1rCheck;
    JCheckBox dev1pCheck;
    JCheckBox dev2rCheck;
    JCheckBox dev2pCheck;
    JCheckBox dev3rCheck;
    JCheckBox dev3pCheck;
    JCheckBox dev4rCheck;
    JCheckBox dev4pCheck;

    /**
     * Row holding delayField; type 2 reads the field as a number of minutes and converts it to
     * milliseconds for the deviation threshold.
     */
    JLabel ignoreTimeLabel;
    JLabel ignoreTimeFinLabel;
    JFormattedTextField delayField;

    /**
     * Report-specific parameter panels; some are created only when a licence, configuration key or
     * global flag enables them and otherwise stay null, and this class reads each one only while
     * its report button is selected.
     */
    UserLogReportParamPanel userLogReportParamPanel;
    GuestReportParamPanel guestReportParamPanel;
    AlarmLogReportParamPanel alarmLogReportParamPanel;
    PayLogReportParamPanel payLogReportParamPanel;
    PayDayLogReportParamPanel payDayLogReportParamPanel;
    CardReportParamPanel cardReportParamPanel;
    KurilkaReportParamPanel kurilkaReportParamPanel;
    TariffReportParamPanel tariffReportParamPanel;
    TariffLogReportParamPanel tariffLogReportParamPanel;
    /**
     * Button that onDestChanged enables only while the 1C destination is selected.
     */
    JButton edit1CParamsButton;
    EmpLocationReportParamPanel empLocationReportParamPanel;

    JCheckBox showDepTotalsCheck;
    JCheckBox showDepTitles;

    AttendanceReportParamPanel attendanceReportParamPanel;
    WorkUniversalReportParamPanel workUniversalReportParamPanel;
    ZonePresenceTimeReportParamPanel zonePresenceTimeReportParamPanel;

    OrdersReportParamPanel ordersReportParamPanel;
    OrdersReportInvNumberParamPanel ordersReportInvNumberParamPanel;

    PayReportMenuItemsParamPanel payReportMenuItemsParamPanel;
    AbsentEmployeesListParamPanel absentEmployeesListParamPanel;

    ZReportParamPanel zReportParamPanel;

    PatrolReportParamPanel patrolReportParamPanel;

    EventTypeFilterPanel eventTypeFilterPanel;

    PatrolReport2ParamPanel patrol2ReportParamPanel;

    MiscPresenceReportParamPanel miscPresenceReportParamPanel;

    MiscMesReportParamPanel miscMesReportParamPanel;

    GuestNamesReportParamPanel guestsNameReportParamPanel;

    MiscSapnlWorkTimeReportParamPanel miscSapnlWorkTimeReportParamPanel;
    MiscSapnlWorkTimeViolationReportParamPanel miscSapnlWorkTimeViolationReportParamPanel;

    MiscPayDayReportParamPanel miscPayDayReportParamPanel;
    AttReportParamPanel miscAttReportParamPanel;
    MiscGuestTsReportParamPanel miscGuestTsReportParamPanel;

    MiscPayPeriodSummaryReportParamPanel miscPayPeriodSummaryReportParamPanel;
    MiscItemAssigmentReportParamPanel miscItemAssigmentReportParamPanel;
    MiscAllowPasssReasonsReportParamPanel miscAllowPasssReasonsReportParamPanel;
    MiscCerberReportParamPanel miscCerberReportParamPanel;
    CustomReportParamPanel customReportParamPanel;

    WhoAccessToHwReportParamPanel whoAccessToHwReportParamPanel;

    MiscNimelfsinZoneReportParamPanel miscNimelfsinZoneReportParamPanel;
    MiscNimelfsinRuleDeviationReportParamPanel miscNimelfsinRuleDeviationReportParamPanel;

    MiscStoplistReportParamPanel miscStoplistReportParamPanel;

    MiscAzBankReportParamPanel miscAzBankReportParamPanel;

    ReportParamPanelByDay leroyByDayReportParamPanel;
    ReportParamPanelTotal leroyTotalReportParamPanel;

    GstApplBlackListReportParamPanel gstApplBlackListReportParamPanel;

    ApplsReportParamPanel applsReportParamPanel;

    LuxoftReportParamPanel luxoftReportParamPanel;

    DepPassCountReportParamPanel depPassCountReportParamPanel;

    DoorsReportParamPanel doorsReportParamPanel;

    MOLockersReportParamPanel mOLockersReportParamPanel;

    /**
     * Two instances of the same panel class, one for each DaeDetectorReport.ReportType, so each
     * report type keeps its own settings.
     */
    DaeDetectorReportParamPanel drugsReportParamPanel;
    DaeDetectorReportParamPanel explosivesReportParamPanel;

    /**
     * View and presenter pairs for types 78 and 79; the presenter is bound to its view in the
     * constructor and supplies the DTO that the progress dialog runs on.
     */
    ControllersListReportView controllersListReportView;
    ControllersListReportPresenter controllersListReportPresenter;

    URWLiteViewReports workUniversalLiteReportView;
    URWLitePresenterReports workUniversalLiteReportPresenter;
	/**
	 * Passed to T13Reporter.setUseOD for type 1 only; it starts selected.
	 */
	JCheckBox useOD;

    JCheckBox showNoteCheck;

    /**
     * Row holding the department delimiter field for type 4; it is visible only while
     * depNestingCheck is ticked.
     */
    JPanel advancedParametersForNestedDep;
    /**
     * Single-character delimiter passed to PersonalReporter.setDelimiter for type 4.
     */
    FlexibleTextField delimiter;
    private final int generateButtonWidth = 180;


    /**
     * Swaps the personal filter and clears personalSelection only when the object differs, so ids
     * chosen under one filter are not carried over to another. Switching from type 9 to type 6
     * changes personalAutoFilter to personalEmpFilter and empties the selection, while switching
     * between types 6 and 10 keeps the same object and keeps it. Type 4 builds a new filter object
     * on every fillParamsPanel call, so each time type 4 is selected the selection is cleared.
     */
    protected void setPersonalFilter(PersonalDataFilter xFilter) {
        if (xFilter != personalFilter) {
            personalFilter = xFilter;
            personalSelection.clear();
        }
    }

    /**
     * Builds every control once, in a fixed order: top tool bar, report-type list, the shared
     * option panels and checkboxes, the feature-gated parameter panels, paramsPanel and the
     * Generate button. Settings read here (module licence, UI language, configuration keys, global
     * flags) fix which controls exist for the lifetime of the tab. It finishes by calling
     * fillParamsPanel and onDestChanged, so the parameter column and the destination-dependent
     * enabling match the default selections before the tab is first shown.
     */
    public ReportsTab() {
        setLayout(new BorderLayout());

        // Read once; it decides whether the 1C destination button, the server chooser and
        // dest1cPanel are added, and whether the button joins the destination group.
        boolean b1CEnabled = ModuleManager.get().getBool(LicenceField.MODULE_1C);

        JPanel xTopPanel = new JPanel();
        xTopPanel.setPreferredSize(new Dimension(1000, 50));
        // Null layout, so the refresh button keeps its absolute 40 by 40 bounds at position 10, 5
        // inside the 50-pixel-high bar.
        xTopPanel.setLayout(null);
        xTopPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Consts.LINE_COLOR));
        add(xTopPanel, BorderLayout.NORTH);

        ToolButton xRefreshButton = new ToolButton("refresh");
        xTopPanel.add(xRefreshButton);
        xRefreshButton.setBounds(10, 5, 40, 40);
        xRefreshButton.setToolTipText(Common.getStr("Common.Refresh"));
        xRefreshButton.setFocusPainted(false);
        // Refresh reloads personal data from the database through onRefreshClick; it does not
        // rebuild the parameter panel.
        xRefreshButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onRefreshClick();
            }
        });

        personalAutoFilter = new PersonalDataFilter() {
            @Override
            public boolean isFiltered(PersonalDataItem xItem) {
                return xItem.isAuto();
            }
        };

        personalEmpFilter = new PersonalTypeFilter();
        // Guests and regular personal are included; fillParamsPanel uses this object for most
        // personal-based types, so keeping one shared instance avoids clearing the selection when
        // moving between those types.
        personalEmpFilter.setIncludeGuest(true);
        personalEmpFilter.setIncludeRegular(true);


        JPanel xCenterPanel = new JPanel();
        // MigLayout grid with a 10-pixel gap: cell 0 0 holds the type list with the Generate
        // buttons stacked under it, and cell 1 0 holds paramsPanel.
        xCenterPanel.setLayout(new MigLayout("gap 10px"));
        JScrollPane scrollPane = new JScrollPane(xCenterPanel);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.setBorder(null);        
    	// The scroll pane is added only when the user can see at least one report; otherwise the
    	// centre stays empty and onFocusGet shows an information message instead.
    	if(hasVisibleReports())
            add(scrollPane, BorderLayout.CENTER);

        JPanel xReportTypePanel = new JPanel();
        xReportTypePanel.setBorder(new TitledBorder(BorderFactory.createEmptyBorder(), Common.getStr("ReportsTab.Type.Title")));
        xReportTypePanel.setLayout(new BoxLayout(xReportTypePanel, BoxLayout.Y_AXIS));

        ActionListener xTypeChangeListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                fillParamsPanel();
            }
        };

        // Sized as the highest report id plus one so ids index the array directly; if the highest
        // id were 80 the array would have 81 slots.
        typeButtons = new JRadioButton[ReportTypes.get().getMaxReportId() + 1];

        ButtonGroup xTypeGroup = new ButtonGroup();
        // The first button created is selected, so the initial type follows the ReportTypes order
        // of the first enabled, permitted item, not the lowest id.
        boolean first = true;
        for (int i = 0; i < ReportTypes.get().getCount(); ++i) {
            ReportTypes.Item ri = ReportTypes.get().getItem(i);
            if (ri == null) continue;
            if (ri.isEnabled() == false) continue;
            // With report restriction on, only ids listed for the user get a button; the same
            // three skip rules are repeated in hasVisibleReports.
            if (ActiveUser.getUser().isReportsRestriction() && !ActiveUser.getUser().getReports().contains(ri.getId())) continue;
            int reportId = ri.getId();
            typeButtons[reportId] = new JRadioButton(ri.getName());
            xReportTypePanel.add(typeButtons[reportId]);
            xTypeGroup.add(typeButtons[reportId]);
            if (first) {
                typeButtons[reportId].setSelected(true);
                first = false;
            }
            // One shared listener for all type buttons; each click rebuilds the parameter panel.
            typeButtons[reportId].addActionListener(xTypeChangeListener);
        }

        // flowy makes later additions to cell 0 0, the Generate buttons, stack below this list.
        xCenterPanel.add(xReportTypePanel, "flowy, cell 0 0, top");


        // subtype1
        subtype1Panel = new JPanel();
        subtype1Panel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("ReportsTab.Param.Subtype")));
        subtype1Panel.setLayout(new BoxLayout(subtype1Panel, BoxLayout.Y_AXIS));
        subtype1Panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        tabelMethodByFactButton = new JRadioButton(Common.getStr("ReportsTab.Type.Type1.BY_FACT"));
        subtype1Panel.add(tabelMethodByFactButton);

        // The FL method button exists only when this setting is true; the group membership below
        // and the check in onGenerateClick read the same setting, so the null button is never
        // touched when it is off.
        if(Configuration.get().getValueBoolean("EnableFactFLTabelMethod"))
        {
            tabelMethodByFactFLButton = new JRadioButton(Common.getStr("ReportsTab.Type.Type1.BY_FACT" + ".FL"));
            subtype1Panel.add(tabelMethodByFactFLButton);
        }

        tabelMethodByFactExceptBreakButton = new JRadioButton(Common.getStr("ReportsTab.Type.Type1.BY_FACT_EXCEPT_BREAK"));
        subtype1Panel.add(tabelMethodByFactExceptBreakButton);
        tabelMethodScheduleButton = new JRadioButton(Common.getStr("ReportsTab.Type.Type1.BY_SCHEDULE"));
        subtype1Panel.add(tabelMethodScheduleButton);

        ButtonGroup xSubtype1Group = new ButtonGroup();
        xSubtype1Group.add(tabelMethodByFactButton);
        if(Configuration.get().getValueBoolean("EnableFactFLTabelMethod")) {
            xSubtype1Group.add(tabelMethodByFactFLButton);
        }
        xSubtype1Group.add(tabelMethodByFactExceptBreakButton);
        xSubtype1Group.add(tabelMethodScheduleButton);
        // By-fact is the default counting method.
        tabelMethodByFactButton.setSelected(true);

        // destination
        destinationPanel = new JPanel();
        destinationPanel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("ReportsTab.Destination.Title")));
        destinationPanel.setLayout(new BoxLayout(destinationPanel, BoxLayout.Y_AXIS));

        // Each destination button calls onDestChanged so the controls that do not apply to 1C
        // output are disabled as soon as it is picked.
        ActionListener xDestChangeListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xE) {
                onDestChanged();
            }
        };

        tabelTargetExcelButton = new JRadioButton(Common.getStr("ReportsTab.Destination.Excel"));
        tabelTargetExcelButton.addActionListener(xDestChangeListener);
        // Full and Okud Excel forms are added only under the ru language and Bg76 only under bg;
        // hidden buttons stay in the group with their listener but cannot be clicked.
        if (Common.getLanguage().equals("ru"))
            destinationPanel.add(tabelTargetExcelButton);
        tabelTargetExcelOkudButton = new JRadioButton(Common.getStr("ReportsTab.Destination.ExcelOkud"));
        tabelTargetExcelOkudButton.addActionListener(xDestChangeListener);
        if (Common.getLanguage().equals("ru"))
            destinationPanel.add(tabelTargetExcelOkudButton);
        tabelTargetExcelBg76Button = new JRadioButton(Common.getStr("ReportsTab.Destination.ExcelBg76"));
        tabelTargetExcelBg76Button.addActionListener(xDestChangeListener);
        if (Common.getLanguage().equals("bg"))
            destinationPanel.add(tabelTargetExcelBg76Button);
        tabelTargetExcelTinyButton = new JRadioButton(Common.getStr("ReportsTab.Destination.ExcelTiny"));
        tabelTargetExcelTinyButton.addActionListener(xDestChangeListener);
        // The Tiny and ExtraTiny forms are added for every language.
        destinationPanel.add(tabelTargetExcelTinyButton);
        tabelTargetExcelExtraTinyButton = new JRadioButton(Common.getStr("ReportsTab.Destination.ExcelExtraTiny"));
        tabelTargetExcelExtraTinyButton.addActionListener(xDestChangeListener);
        destinationPanel.add(tabelTargetExcelExtraTinyButton);
        tabelTargetOneCButton = new JRadioButton(Common.getStr("ReportsTab.Destination.1C"));
        tabelTargetOneCButton.addActionListener(xDestChangeListener);
        // The 1C button, the server chooser and dest1cPanel appear only with the licence;
        // otherwise oneCServerChooser stays null.
        if (b1CEnabled) {
            destinationPanel.add(tabelTargetOneCButton);

            oneCServerChooser = new OneCServerChooser();
            destinationPanel.add(oneCServerChooser);

            // Restores the last chosen server from the session; this class writes that value only
            // through Integer.toString, which parseInt reads back.
            String selectedServerStr = Session.getParam("ReportsTab.1CserverID");
            if (selectedServerStr != null) {
                int selectedServer = Integer.parseInt(selectedServerStr);
                oneCServerChooser.setServerID(selectedServer);
            }

            // Every change in the chooser is stored in the session at once, so the choice survives
            // leaving and reopening the tab.
            oneCServerChooser.addNotifierListener(() -> Session.setParam("ReportsTab.1CserverID", Integer.toString(oneCServerChooser.getServerID())));
        }

        ButtonGroup xDestGroup = new ButtonGroup();
        xDestGroup.add(tabelTargetExcelButton);
        xDestGroup.add(tabelTargetExcelOkudButton);
        xDestGroup.add(tabelTargetExcelBg76Button);
        xDestGroup.add(tabelTargetExcelTinyButton);
        xDestGroup.add(tabelTargetExcelExtraTinyButton);
        // The 1C button joins the group only when licensed, matching whether it was added to the
        // panel.
        if (b1CEnabled)
            xDestGroup.add(tabelTargetOneCButton);
        // Tiny Excel is the default destination because it is added for every language.
        tabelTargetExcelTinyButton.setSelected(true);

        // dest .1c params
        dest1cPanel = new JPanel();
        // The 20-pixel left inset indents this panel under the destination buttons.
        dest1cPanel.setBorder(new EmptyBorder(0, 20, 0, 0));
        dest1cPanel.setLayout(new BoxLayout(dest1cPanel, BoxLayout.Y_AXIS));
        dest1cPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        edit1CParamsButton = new JButton(Common.getStr("ReportsTab.Edit1CParams"));
        edit1CParamsButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        edit1CParamsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        });
        // dest1cPanel is placed in the destination box only when the 1C module is licensed.
        if (b1CEnabled)
            destinationPanel.add(dest1cPanel);

        // subtype3
        subtype3Panel = new JPanel();
        subtype3Panel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("ReportsTab.Param.Subtype")));
        subtype3Panel.setLayout(new BoxLayout(subtype3Panel, BoxLayout.Y_AXIS));
        subtype3Panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        allButton = new JRadioButton(Common.getStr("ReportsTab.Type.Type3All"));
        subtype3Panel.add(allButton);
        whoWereButton = new JRadioButton(Common.getStr("ReportsTab.Type.Type3Were"));
        subtype3Panel.add(whoWereButton);
        whoWereNotButton = new JRadioButton(Common.getStr("ReportsTab.Type.Type3WereNot"));
        subtype3Panel.add(whoWereNotButton);

        ButtonGroup xSubtype3Group = new ButtonGroup();
        xSubtype3Group.add(allButton);
        xSubtype3Group.add(whoWereButton);
        xSubtype3Group.add(whoWereNotButton);
        // The default subtype for type 3 is all personal.
        allButton.setSelected(true);

        // period
        periodPanel = new JPanel();
        periodPanel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("ReportsTab.Param.Period")));
        // Absolute layout: labels at x 10, dates at x 70 with width 120, times at x 195 with width
        // 75, so with times shown the content ends at x 270 and the 282-pixel width set in
        // fillParamsPanel leaves a margin; with times hidden the dates end at x 190 and 230 pixels
        // is used.
        periodPanel.setLayout(null);
        periodPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel xDate1Label = new JLabel(Common.getStr("ReportsTab.Param.Period.Start"));
        xDate1Label.setBounds(10, 20, 60, 25);
        periodPanel.add(xDate1Label);
        date1 = new SpnxDatePicker(true, false);
        date1.setBounds(70, 20, 120, 25);
        periodPanel.add(date1);
        time1 = new SpnxTimePicker(true, false);
        time1.setBounds(195, 20, 75, 25);
        // Defaults cover the whole day, 00:00 to 23:59, for the types that show the time pickers.
        time1.setSelectedTime(0, 0);
        periodPanel.add(time1);
        JLabel xDate2Label = new JLabel(Common.getStr("ReportsTab.Param.Period.End"));
        xDate2Label.setBounds(10, 50, 60, 25);
        periodPanel.add(xDate2Label);
        date2 = new SpnxDatePicker(true, false);
        date2.setBounds(70, 50, 120, 25);
        periodPanel.add(date2);
        time2 = new SpnxTimePicker(true, false);
        time2.setBounds(195, 50, 75, 25);
        time2.setSelectedTime(23, 59);
        periodPanel.add(time2);

        // personal selection button
        personalButton = new JButton(Common.getStr("ReportsTab.personal"));
        // Setting size, preferred and minimum size to the same 180 by 40 keeps BoxLayout from
        // shrinking the button.
        personalButton.setSize(180, 40);
        personalButton.setPreferredSize(new Dimension(180, 40));
        personalButton.setMinimumSize(new Dimension(180, 40));
        personalButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        personalButton.setHorizontalAlignment(SwingConstants.LEFT);
        personalButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onPersonalSelectionClick();
            }
        });

        shortFIOCheck = new JCheckBox(Common.getStr("ReportsTab.ShortFIO"));
        shortFIOCheck.setAlignmentX(Component.LEFT_ALIGNMENT);

        includeTechDetailsCheck = new JCheckBox(Common.getStr("ReportsTab.TechDetails"));
        includeTechDetailsCheck.setAlignmentX(Component.LEFT_ALIGNMENT);

        onlyDoubtfulCasesCheck = new JCheckBox(Common.getStr("ReportsTab.OnlyDoubtfulCases"));
        onlyDoubtfulCasesCheck.setAlignmentX(Component.LEFT_ALIGNMENT);

        excludeCompleteAbsenceCheck = new JCheckBox(Common.getStr("ReportsTab.ExcludeCompleteAbsence"));
        // Starts selected; it is shared by types 6, 7 and 10, which each read it when generating.
        excludeCompleteAbsenceCheck.setSelected(true);
        excludeCompleteAbsenceCheck.setAlignmentX(Component.LEFT_ALIGNMENT);

        apColumnCheck = new JCheckBox(Common.getStr("ReportsTab.ApColumn"));
        apColumnCheck.setSelected(false);
        apColumnCheck.setAlignmentX(Component.LEFT_ALIGNMENT);

        descColumnCheck = new JCheckBox(Common.getStr("ReportsTab.DescColumn"));
        descColumnCheck.setSelected(false);
        descColumnCheck.setAlignmentX(Component.LEFT_ALIGNMENT);

        codeKeyColumnCheck = new JCheckBox(Common.getStr("ReportsTab.CodeColumn"));
        codeKeyColumnCheck.setSelected(false);
        codeKeyColumnCheck.setAlignmentX(Component.LEFT_ALIGNMENT);

        codeKeyDescColumnCheck = new JCheckBox(Common.getStr("ReportsTab.CodeKeyDescColumn"));
        codeKeyDescColumnCheck.setSelected(false);
        codeKeyDescColumnCheck.setAlignmentX(Component.LEFT_ALIGNMENT);

        depNestingCheck = new JCheckBox(Common.getStr("ReportsTab.Type4.DepartmentNesting"));
        depNestingCheck.setSelected(false);
        depNestingCheck.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Shows or hides the delimiter row as nesting is toggled; the lambda only runs on a click,
        // after advancedParametersForNestedDep has been assigned further down the constructor.
        depNestingCheck.addActionListener(e -> {advancedParametersForNestedDep.setVisible(depNestingCheck.isSelected());});

        ruleColumnCheck = new JCheckBox(Common.getStr("ReportsTab.RuleColumn"));
        ruleColumnCheck.setSelected(false);
        ruleColumnCheck.setAlignmentX(Component.LEFT_ALIGNMENT);

        posColumnCheck = new JCheckBox(Common.getStr("ReportsTab.PosColumn"));
        posColumnCheck.setSelected(false);
        posColumnCheck.setAlignmentX(Component.LEFT_ALIGNMENT);

        fullDepNameCheck = new JCheckBox(Common.getStr("ReportsTab.ShowFullDepName"));
        fullDepNameCheck.setSelected(false);
        fullDepNameCheck.setAlignmentX(Component.LEFT_ALIGNMENT);

        fullApNameCheck = new JCheckBox(Common.getStr("ReportsTab.ShowFullApName"));
        fullApNameCheck.setSelected(false);
        fullApNameCheck.setAlignmentX(Component.LEFT_ALIGNMENT);

        //type6 reporterMode
        reportModePanel = new JPanel();
        reportModePanel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("ReportsTab.Param.Subtype")));
        reportModePanel.setLayout(new BoxLayout(reportModePanel, BoxLayout.Y_AXIS));
        reportModePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        type6NormalButton = new JRadioButton(Common.getStr("ReportsTab.Type6.NormalMode"));
        reportModePanel.add(type6NormalButton);
        type6ByDepNamesButton = new JRadioButton(Common.getStr("ReportsTab.Type6.ByDepNames"));
        reportModePanel.add(type6ByDepNamesButton);
        type6ByNamesButton = new JRadioButton(Common.getStr("ReportsTab.Type6.ByNames"));
        reportModePanel.add(type6ByNamesButton);
        type6ByDatesButton = new JRadioButton(Common.getStr("ReportsTab.Type6.ByDates"));
        reportModePanel.add(type6ByDatesButton);

        ButtonGroup xReportModeGroup = new ButtonGroup();
        xReportModeGroup.add(type6NormalButton);
        xReportModeGroup.add(type6ByDepNamesButton);
        xReportModeGroup.add(type6ByNamesButton);
        xReportModeGroup.add(type6ByDatesButton);
        // Normal mode is the default for type 6.
        type6NormalButton.setSelected(true);

        excludeCompletePresenceCheck = new JCheckBox(Common.getStr("ReportsTab.ExcludeCompletePresence"));
        // The three exclusion checkboxes start selected; type 9 and type 15 read
        // excludeCompletePresenceCheck, type 7 reads the other two.
        excludeCompletePresenceCheck.setSelected(true);
        excludeCompletePresenceCheck.setAlignmentX(Component.LEFT_ALIGNMENT);

        excludeIfNoAbsenceCheck = new JCheckBox(Common.getStr("ReportsTab.ExcludeIfNoAbsence"));
        excludeIfNoAbsenceCheck.setSelected(true);
        excludeIfNoAbsenceCheck.setAlignmentX(Component.LEFT_ALIGNMENT);

        excludeDoubtfulCheck = new JCheckBox(Common.getStr("ReportsTab.ExcludeDoubtfulAbsence"));
        excludeDoubtfulCheck.setSelected(true);
        excludeDoubtfulCheck.setAlignmentX(Component.LEFT_ALIGNMENT);

        excludeNoDevCheck = new JCheckBox(Common.getStr("ReportsTab.ExcludeNoDev"));
        // Both deviation filters for type 2 start selected.
        excludeNoDevCheck.setSelected(true);
        excludeNoDevCheck.setAlignmentX(Component.LEFT_ALIGNMENT);

        excludeDoubtfulDevCheck = new JCheckBox(Common.getStr("ReportsTab.ExcludeDoubtfulDev"));
        excludeDoubtfulDevCheck.setSelected(true);
        excludeDoubtfulDevCheck.setAlignmentX(Component.LEFT_ALIGNMENT);

        onlyTrustedResultsCheck = new JCheckBox(Common.getStr("ReportsTab.OnlyTrustedResults"));
        onlyTrustedResultsCheck.setAlignmentX(Component.LEFT_ALIGNMENT);

        devGroupTitle = new JLabel(Common.getStr("ReportsTab.Type2Dev.Title"));
        devGroupTitle.setAlignmentX(Component.LEFT_ALIGNMENT);

        dev1rCheck = new JCheckBox(Common.getStr("ReportsTab.Type2Dev.1r"));
        dev1rCheck.setAlignmentX(Component.LEFT_ALIGNMENT);

        dev1pCheck = new JCheckBox(Common.getStr("ReportsTab.Type2Dev.1p"));
        dev1pCheck.setAlignmentX(Component.LEFT_ALIGNMENT);

        dev2rCheck = new JCheckBox(Common.getStr("ReportsTab.Type2Dev.2r"));
        dev2rCheck.setAlignmentX(Component.LEFT_ALIGNMENT);

        dev2pCheck = new JCheckBox(Common.getStr("ReportsTab.Type2Dev.2p"));
        dev2pCheck.setAlignmentX(Component.LEFT_ALIGNMENT);

        dev3rCheck = new JCheckBox(Common.getStr("ReportsTab.Type2Dev.3r"));
        dev3rCheck.setAlignmentX(Component.LEFT_ALIGNMENT);

        dev3pCheck = new JCheckBox(Common.getStr("ReportsTab.Type2Dev.3p"));
        dev3pCheck.setAlignmentX(Component.LEFT_ALIGNMENT);

        dev4rCheck = new JCheckBox(Common.getStr("ReportsTab.Type2Dev.4r"));
        dev4rCheck.setAlignmentX(Component.LEFT_ALIGNMENT);

        dev4pCheck = new JCheckBox(Common.getStr("ReportsTab.Type2Dev.4p"));
        dev4pCheck.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Of the eight deviation kinds, only dev1p and dev4r start selected.
        dev1pCheck.setSelected(true);
        dev4rCheck.setSelected(true);

        // Null layout with absolute bounds: the label takes the top 20 pixels and the chooser the
        // next 20, inside a fixed 200 by 40 box.
        personalSideParamsPanel = new JPanel(null);
        personalSideParamsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        personalSideParamsPanel.setMinimumSize(new Dimension(200, 40));
        personalSideParamsPanel.setPreferredSize(new Dimension(200, 40));
        JLabel xPersonalSideParamsLabel = new JLabel(Common.getStr("GuestReportParamPanel.Columns.Sp"));
        xPersonalSideParamsLabel.setBounds(0, 0, 200, 20);
        personalSideParamsPanel.add(xPersonalSideParamsLabel);

        personalSideParamsChooser = new SideParamTypesChooser(SideParamType.TableId.PERSONAL);
        personalSideParamsChooser.setBounds(0, 20, 200, 20);
        personalSideParamsPanel.add(personalSideParamsChooser);
        // The chooser accepts up to 50 side parameter types; onGenerateClick passes its chosen
        // indexes to PersonalReporter for type 4.
        personalSideParamsChooser.setLimit(50);

        advancedParametersForNestedDep = new JPanel();
        advancedParametersForNestedDep.setLayout(new FlowLayout(FlowLayout.LEFT));
        advancedParametersForNestedDep.setAlignmentX(Component.LEFT_ALIGNMENT);
        // This local JLabel shares its name with the delimiter field, which is why the field is
        // reached through this. below.
        JLabel delimiter = new JLabel(Common.getStr("PersonalTab.Import.Param.Delimiter"));
        advancedParametersForNestedDep.add(delimiter);
        MaskFormatter splitFormatter = null;
        // Comma is the default; when the configuration sets a delimiter only its first character
        // is taken, so a value of ";|" gives ';'.
        char depSplitter = ',';
        String configStr = Configuration.get().getValue("Personal.Import.DepsDelimiter");
        if (configStr != null) {
            depSplitter = configStr.charAt(0);
        }
        try {
            // A mask of "*" accepts exactly one character of any kind; the delimiter becomes the
            // placeholder character, so an empty field shows the configured delimiter.
            splitFormatter = new MaskFormatter("*");
            splitFormatter.setPlaceholderCharacter(depSplitter);
        } catch (Exception xE) {
            // A failure to build the formatter is reported through Common.fatalError.
            Common.fatalError(MainWindow.get(), "During MaskFormatter creation: " + xE);
        }
        this.delimiter = new FlexibleTextField(splitFormatter);
        // Cycle and focus selection modes make typing replace the single character instead of
        // appending to it.
        this.delimiter.setCycleSelectionMode(true);
        this.delimiter.setGainedFocusSelectionMode(true);
        this.delimiter.setPreferredSize(new Dimension(20, 20));
        advancedParametersForNestedDep.add(this.delimiter);
        // Starts hidden to match depNestingCheck, which starts unticked; only that checkbox's
        // listener changes the visibility afterwards.
        advancedParametersForNestedDep.setVisible(false);

        ignoreTimePanel = new JPanel();
        ignoreTimePanel.setLayout(new BoxLayout(ignoreTimePanel, BoxLayout.X_AXIS));
        ignoreTimePanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        ignoreTimeLabel = new JLabel(Common.getStr("ReportsTab.IgnoreInterval"));
        ignoreTimePanel.add(ignoreTimeLabel);
        ignoreTimePanel.add(Box.createHorizontalStrut(10));

        delayField = new JFormattedTextField();
        // "0" means no ignore interval; setting the maximum size to the preferred size stops the
        // horizontal BoxLayout from stretching the two-column field across the row.
        delayField.setText("0");
        delayField.setColumns(2);
        delayField.setMaximumSize(delayField.getPreferredSize());
        ignoreTimePanel.add(delayField);
        ignoreTimePanel.add(Box.createHorizontalStrut(10));

        ignoreTimeFinLabel = new JLabel(Common.getStr("ReportsTab.IgnoreIntervalFin"));

        ignoreTimePanel.add(ignoreTimeFinLabel);

        // These panels are built unconditionally, so their fields are never null.
        userLogReportParamPanel = new UserLogReportParamPanel();

        guestReportParamPanel = new GuestReportParamPanel();

        empLocationReportParamPanel = new EmpLocationReportParamPanel();

        alarmLogReportParamPanel = new AlarmLogReportParamPanel();

        payLogReportParamPanel = new PayLogReportParamPanel();

        payDayLogReportParamPanel = new PayDayLogReportParamPanel();

        tariffReportParamPanel = new TariffReportParamPanel();

        tariffLogReportParamPanel = new TariffLogReportParamPanel();

        cardReportParamPanel = new CardReportParamPanel();

        kurilkaReportParamPanel = new KurilkaReportParamPanel();

        attendanceReportParamPanel = new AttendanceReportParamPanel();

        workUniversalReportParamPanel = new WorkUniversalReportParamPanel();

        zonePresenceTimeReportParamPanel = new ZonePresenceTimeReportParamPanel();

        // init binds each presenter to the view created just before it; the views are what
        // fillParamsPanel adds for types 78 and 79.
        controllersListReportView = new ControllersListReportView();
        controllersListReportPresenter = ControllersListReportPresenter.init(controllersListReportView);

        workUniversalLiteReportView = new URWLiteViewReports();
        workUniversalLiteReportPresenter = URWLitePresenterReports.init(workUniversalLiteReportView);

        // Both order panels exist only when this configuration flag is on; otherwise the fields
        // stay null.
        if (Configuration.get().getValueBoolean("Misc_Gals_Orders.Department")) {
            ordersReportParamPanel = new OrdersReportParamPanel();
            ordersReportInvNumberParamPanel = new OrdersReportInvNumberParamPanel();
        }

        payReportMenuItemsParamPanel = new PayReportMenuItemsParamPanel();

        absentEmployeesListParamPanel = new AbsentEmployeesListParamPanel();

        // The Z report panel is created only when ZReport.isReportEnabled returns true.
        if (ZReport.isReportEnabled()) {
            zReportParamPanel = new ZReportParamPanel();
        }
        // The first patrol panel needs the licence and the EnablePatrol setting together; the
        // second needs only the licence.
        if (ModuleManager.get().getBool(LicenceField.EXTENSION_PATROL) && Configuration.get().getValueBoolean("EnablePatrol")) {
            patrolReportParamPanel = new PatrolReportParamPanel();
        }
        if (ModuleManager.get().getBool(LicenceField.EXTENSION_PATROL)) {
            patrol2ReportParamPanel = new PatrolReport2ParamPanel();
        }

        if (Configuration.get().getValueBoolean("Misc_EnablePresenceReport")) {
            miscPresenceReportParamPanel = new MiscPresenceReportParamPanel();
        }

        miscMesReportParamPanel = new MiscMesReportParamPanel();

        miscSapnlWorkTimeReportParamPanel = new MiscSapnlWorkTimeReportParamPanel();

        miscSapnlWorkTimeViolationReportParamPanel= new MiscSapnlWorkTimeViolationReportParamPanel();

        guestsNameReportParamPanel = new GuestNamesReportParamPanel();

        // Each of these panels is created only when its global flag is greater than zero; a flag
        // of zero or less leaves the field null.
        if (Globals.get().getInt("MISC_PAYDAYREPORT") > 0) {
            miscPayDayReportParamPanel = new MiscPayDayReportParamPanel();
        }

        if (Globals.get().getInt("MISC_SATURNATTREPORT") > 0) {
            miscAttReportParamPanel = new AttReportParamPanel();
        }

        if (Globals.get().getInt("MISC_GUESTTSREPORT") > 0) {
            miscGuestTsReportParamPanel = new MiscGuestTsReportParamPanel();
        }

        if (Globals.get().getInt("MISC_PAYPERIODSUMREPORT") > 0) {
            miscPayPeriodSummaryReportParamPanel = new MiscPayPeriodSummaryReportParamPanel();
        }

        if (Globals.get().getInt("MISC_ITEMSASS_ENABLED") > 0) {
            miscItemAssigmentReportParamPanel = new MiscItemAssigmentReportParamPanel();
        }

        if (Globals.get().getInt("MISC_ALLOWPASS_REASON_REP") > 0) {
            miscAllowPasssReasonsReportParamPanel = new MiscAllowPasssReasonsReportParamPanel();
        }

        if (Globals.get().getInt("MISC_CERBERBADGES") > 0) {
            miscCerberReportParamPanel = new MiscCerberReportParamPanel();
        }

        // The custom report panel is created when either of the two report name globals is
        // non-empty; types 58 and 64 share this one panel.
        if (Globals.get().getString("MISC_REPORT0_NAME").length() > 0 || Globals.get().getString("MISC_REPORT1_NAME").length() > 0) {
            customReportParamPanel = new CustomReportParamPanel();
        }

        whoAccessToHwReportParamPanel = new WhoAccessToHwReportParamPanel();

        if (Globals.get().getInt("MISC_NIMELFSIN_REP_ENABLED") > 0) {
            miscNimelfsinZoneReportParamPanel = new MiscNimelfsinZoneReportParamPanel();
            miscNimelfsinRuleDeviationReportParamPanel = new MiscNimelfsinRuleDeviationReportParamPanel();
        }

        if (Globals.get().getInt("MISC_STOPLIST_GPNPD_ENABLED") > 0) {
            miscStoplistReportParamPanel = new MiscStoplistReportParamPanel();
        }

        if (Globals.get().getInt("MISC_AZBANK_ENABLED") > 0) {
            miscAzBankReportParamPanel = new MiscAzBankReportParamPanel();
        }

        if (Globals.get().getInt("MISC_LUXOFT_REPORT") > 0) {
            luxoftReportParamPanel = new LuxoftReportParamPanel();
        }

        if (Globals.get().getInt("MISC_DEPPASSCOUNT_REPORT") > 0) {
            depPassCountReportParamPanel = new DepPassCountReportParamPanel();
        }


        if (Globals.get().getInt("MISC_LOCKERS_ENABLED") > 0) {
            mOLockersReportParamPanel = new MOLockersReportParamPanel();
        }

        // Both detector panels depend on the same global flag.
        if (Globals.get().getInt("DAEDETECTOR_ENABLED") > 0) {
            drugsReportParamPanel = new DaeDetectorReportParamPanel();
            explosivesReportParamPanel = new DaeDetectorReportParamPanel();
        }

        doorsReportParamPanel = new DoorsReportParamPanel();

        // These two panels depend on a licence value, not on a global or configuration flag.
        if (ModuleManager.get().getInt(LicenceField.MISC_LEROY_REPORTS) > 0) {
            leroyByDayReportParamPanel = new ReportParamPanelByDay();
            leroyTotalReportParamPanel = new ReportParamPanelTotal();
        }

        gstApplBlackListReportParamPanel = new GstApplBlackListReportParamPanel();

        applsReportParamPanel = new ApplsReportParamPanel();

        paramsPanel = new JPanel();
        paramsPanel.setLayout(new BoxLayout(paramsPanel, BoxLayout.Y_AXIS));
        paramsPanel.setBorder(new TitledBorder(BorderFactory.createEmptyBorder(), Common.getStr("ReportsTab.Param.Title")));
        // paramsPanel fills cell 1 0, to the right of the type list, aligned to the top.
        xCenterPanel.add(paramsPanel, "cell 1 0, top");


        showDepTotalsCheck = new JCheckBox(Common.getStr("ReportsTab.ShowDepSummary"));
        showDepTotalsCheck.setAlignmentX(Component.LEFT_ALIGNMENT);

        showDepTitles = new JCheckBox(Common.getStr("ReportsTab.ShowDepTitles"));
        showDepTitles.setAlignmentX(Component.LEFT_ALIGNMENT);

        useOD = new JCheckBox(Common.getStr("report.universalWorkTime.ODEnabled"));
        // OD use starts selected; only type 1 shows and reads it.
        useOD.setSelected(true);
        useOD.setAlignmentX(Component.LEFT_ALIGNMENT);

        showNoteCheck = new JCheckBox(Common.getStr("ReportsTab.ShowNote"));
        showNoteCheck.setSelected(false);
        showNoteCheck.setAlignmentX(Component.LEFT_ALIGNMENT);


        JButton xGenerateButton = new JButton(Common.getStr("ReportsTab.Generate"));
        // Added to cell 0 0 after the type list, so flowy puts it underneath; sg group1 puts it in
        // one size group with the evacuation button so both get the same dimensions.
        xCenterPanel.add(xGenerateButton, "cell 0 0, top, center, width pref+60px, height pref+15px, sg group1");
        xGenerateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onGenerateClick();
            }
        });

        // The evacuation button appears only when EvacuationReport.isReportEnabled returns true.
        if (EvacuationReport.isReportEnabled()) {
            JButton xEvacuationReportButton = new JButton(Common.getStr("ReportsTab.EvacuationReportGenerate"));
            xCenterPanel.add(xEvacuationReportButton, "cell 0 0, top, center, width pref+10px, height pref+15px, sg group1");
            xEvacuationReportButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent xEvent) {
                    // The evacuation report runs directly with a null parameter, without the
                    // connection check, cache clearing or type branching done in onGenerateClick.
                    EvacuationReport xCustomReport = new EvacuationReport();
                    xCustomReport.execute(null);
                }
            });
        }

        // Runs once so the parameter column and the destination-dependent enabling match the
        // defaults chosen above.
        fillParamsPanel();
        onDestChanged();
    }

    @Override
    public JPanel getTabPanel() {
        return this;
    }

    @Override
    public void onFocusGet() {
        // Every return to the tab starts with an empty personal selection.
        personalSelection.clear();
        // Profiles for type 28 are reloaded from the database on every focus so changes made
        // elsewhere are picked up.
        if (workUniversalReportParamPanel != null) {
            workUniversalReportParamPanel.profilesUpdateFromDb();
        }
        if (! this.hasVisibleReports()) {
            // Deferred with invokeLater so the message box opens after the current focus event has
            // been handled.
            SwingUtilities.invokeLater(this::showNoEntitiesInfo);
        }
    }

    @Override
    public void onFocusLost() {
    }

    /**
     * With 1C chosen, the short FIO, tech details and department title options are disabled and
     * the 1C parameters button is enabled; the reverse applies to any Excel form. fillParamsPanel
     * re-enables shortFIOCheck for every type but 1, so the disable only holds while type 1 is
     * shown. The server list is refreshed on every destination change, not only when 1C is picked.
     */
    public void onDestChanged() {
        boolean b1C = tabelTargetOneCButton.isSelected();
        edit1CParamsButton.setEnabled(b1C);
        shortFIOCheck.setEnabled(!b1C);
        includeTechDetailsCheck.setEnabled(!b1C);
        showDepTitles.setEnabled(!b1C);
        if (oneCServerChooser != null) {
            oneCServerChooser.setVisible(b1C);
            oneCServerChooser.updateServerList();
        }
    }

    protected void onPersonalSelectionClick() {
        // Opens the personal chooser on the main window with the shared selection set.
        PersonalChooserFrame.execute(MainWindow.get(), Common.getStr("ReportsTab.EditPersonalSetTitle"), personalSelection);
    }

    /**
     * Stops if the server is not connected, clears the entity cache and checks the 1C server when
     * that destination is selected. It then tests the type buttons one at a time in a fixed order
     * of ids. Branches that run their own report, a progress dialog or a custom report object
     * return early; the others assign xReporter and fall through to setCommonParameters and start.
     * The branch order is not the id order, so a new id can be added anywhere in the chain as long
     * as it returns or sets xReporter.
     */
    protected void onGenerateClick() {
        if (Server.get().showErrorIfNotConnected()) return;
        // Cached entities are dropped before each report so it reads current data from the
        // database.
        EntityCache.clearAll();

        // This check depends only on whether the 1C button is selected, not on the report type, so
        // it also runs for a report with no destination while 1C is still selected from an earlier
        // choice.
        if (tabelTargetOneCButton.isSelected()) {
            // A server id below -1 or an empty server list stops generation with an information
            // message.
            if (oneCServerChooser.getServerID() < -1 || oneCServerChooser.isEmpty()) {
                Common.info(MainWindow.get(), Common.getStr("ReportsTab.1CParamsNotSet"));
                return;
            }
            // Stores the validated server id in the session again before generating.
            Session.setParam("ReportsTab.1CserverID", Integer.toString(oneCServerChooser.getServerID()));
        }

        // Stays null for branches that return early; for the rest it holds the reporter that
        // setCommonParameters configures and start runs.
        Reporter xReporter = null;
        if (typeButtons[1] != null && typeButtons[1].isSelected()) {
            // canGenerate needs at least one selected id that resolves to an employee; without one
            // the user is told and nothing runs.
            if (!canGenerate(personalSelection)) {
                Common.info(this, Common.getStr("ReportsTab.Generate.Report.Msg"));
                return;
            }
            // At most one of these buttons is selected; if it is the FL button, none of the first
            // three checks match and eMode stays null until the FL check sets BY_FACT.
            Reporter.TimeCountMode eMode = null;
            if (tabelMethodByFactButton.isSelected())
                eMode = Reporter.TimeCountMode.BY_FACT;
            if (tabelMethodByFactExceptBreakButton.isSelected())
                eMode = Reporter.TimeCountMode.BY_FACT_EXCEPT_BREAK;
            if (tabelMethodScheduleButton.isSelected())
                eMode = Reporter.TimeCountMode.BY_SCHEDULE;
            boolean forceFLScheme = false;
            // FL counting is by-fact with the presence manager switched to FIRST_TO_LAST; the
            // configuration check comes first because the button is null when the setting is off.
            if (Configuration.get().getValueBoolean("EnableFactFLTabelMethod") && tabelMethodByFactFLButton.isSelected()) {
                eMode = Reporter.TimeCountMode.BY_FACT;
                forceFLScheme = true;
            }
            T13Reporter xT13Reporter = new T13Reporter(eMode);
            xReporter = xT13Reporter;
            if (forceFLScheme)
                xReporter.setEmpPresenceManager2Mode(EmpPresenceManager2.Mode.FIRST_TO_LAST);

            // Each Excel destination sets the Excel destination, one T13Reporter form and the
            // department title flag; 1C only sets the destination, which is why onDestChanged
            // disables the title checkbox for it.
            if (tabelTargetExcelButton.isSelected()) {
                xT13Reporter.setDestination(Reporter.Destination.DEST_XL);
                xT13Reporter.setForm(T13Reporter.Form.FULL);
                xT13Reporter.setShowDepTitles(showDepTitles.isSelected());
            } else if (tabelTargetExcelOkudButton.isSelected()) {
                xT13Reporter.setDestination(Reporter.Destination.DEST_XL);
                xT13Reporter.setForm(T13Reporter.Form.OKUD);
                xT13Reporter.setShowDepTitles(showDepTitles.isSelected());
            } else if (tabelTargetExcelBg76Button.isSelected()) {
                xT13Reporter.setDestination(Reporter.Destination.DEST_XL);
                xT13Reporter.setForm(T13Reporter.Form.BG76);
                xT13Reporter.setShowDepTitles(showDepTitles.isSelected());
            } else if (tabelTargetExcelTinyButton.isSelected()) {
                xT13Reporter.setDestination(Reporter.Destination.DEST_XL);
                xT13Reporter.setForm(T13Reporter.Form.TINY);
                xT13Reporter.setShowDepTitles(showDepTitles.isSelected());
            } else if (tabelTargetExcelExtraTinyButton.isSelected()) {
                xT13Reporter.setDestination(Reporter.Destination.DEST_XL);
                xT13Reporter.setForm(T13Reporter.Form.EXTRA_TINY);
                xT13Reporter.setShowDepTitles(showDepTitles.isSelected());
            } else if (tabelTargetOneCButton.isSelected()) {
                xT13Reporter.setDestination(Reporter.Destination.DEST_1C);
            }
            xT13Reporter.setUseOD(useOD.isSelected());

            // The request is logged with the selected start and end dates; the time pickers do not
            // appear in this log line.
            UserLog.log(Common.getStr("UserLog.reportRequest.common", Common.getStr("ReportsTab.Type.Type1"), Common.formatDate(date1.getSelectedDate()), Common.formatDate(date2.getSelectedDate())));
        } else if (typeButtons[2] != null && typeButtons[2].isSelected()) {
            if (!canGenerate(personalSelection)) {
                Common.info(this, Common.getStr("ReportsTab.Generate.Report.Msg"));
                return;
            }
            // The field holds minutes and is turned into milliseconds, so "5" gives 300000; text
            // that is not a whole number is logged as an exception and the threshold stays 0.
            long lThreshold = 0L;
            try {
                lThreshold = Long.parseLong(delayField.getText().trim());
                lThreshold *= 60000L;
            } catch (Exception xE) {
                Common.logException(xE);
            }
            DeviationReporter xReporterImpl = new DeviationReporter();
            xReporter = xReporterImpl;
            // Each deviation kind checkbox maps to its own setter, and the two exclusion
            // checkboxes become setOnlyDev and setExcludeUntrusted.
            xReporterImpl.setOnlyDev(excludeNoDevCheck.isSelected());
            xReporterImpl.setExcludeUntrusted(excludeDoubtfulDevCheck.isSelected());
            xReporterImpl.setDev1r(dev1rCheck.isSelected());
            xReporterImpl.setDev1p(dev1pCheck.isSelected());
            xReporterImpl.setDev2r(dev2rCheck.isSelected());
            xReporterImpl.setDev2p(dev2pCheck.isSelected());
            xReporterImpl.setDev3r(dev3rCheck.isSelected());
            xReporterImpl.setDev3p(dev3pCheck.isSelected());
            xReporterImpl.setDev4r(dev4rCheck.isSelected());
            xReporterImpl.setDev4p(dev4pCheck.isSelected());
            xReporterImpl.setThreshold(lThreshold);

            UserLog.log(Common.getStr("UserLog.reportRequest.common", Common.getStr("ReportsTab.Type.Type2"), Common.formatDate(date1.getSelectedDate()), Common.formatDate(date2.getSelectedDate())));
        } else if (typeButtons[3] != null && typeButtons[3].isSelected()) {
            if (!canGenerate(personalSelection)) {
                Common.info(this, Common.getStr("ReportsTab.Generate.Report.Msg"));
                return;
            }
            // The default mode is ALL; whoWere is tested before whoWereNot.
            PresenceReporter.ShowMode eMode = PresenceReporter.ShowMode.ALL;
            if (whoWereButton.isSelected())
                eMode = PresenceReporter.ShowMode.WHO_WERE;
            else if (whoWereNotButton.isSelected())
                eMode = PresenceReporter.ShowMode.WHO_WERE_NOT;
            PresenceReporter xReporterImpl = new PresenceReporter(eMode, onlyTrustedResultsCheck.isSelected());
            xReporter = xReporterImpl;
            // Department totals are passed for type 3, the only type that shows this checkbox.
            xReporterImpl.setShowDepTotals(showDepTotalsCheck.isSelected());

            UserLog.log(Common.getStr("UserLog.reportRequest.common", Common.getStr("ReportsTab.Type.Type3"), Common.formatDate(date1.getSelectedDate()), Common.formatDate(date2.getSelectedDate())));
        } else if (typeButtons[4] != null && typeButtons[4].isSelected()) {
            if (!canGenerate(personalSelection)) {
                Common.info(this, Common.getStr("ReportsTab.Generate.Report.Msg"));
                return;
            }
            PersonalReporter xReporterImpl = new PersonalReporter();
            xReporter = xReporterImpl;
            // Column flags, the chosen side parameter indexes, nesting and the delimiter text are
            // copied from the type 4 controls.
            xReporterImpl.setDisplayApColumn(apColumnCheck.isSelected());
            xReporterImpl.setDisplayDescColumn(descColumnCheck.isSelected());
            xReporterImpl.setDisplayCodekeyDescColumn(codeKeyDescColumnCheck.isSelected());
            xReporterImpl.setSelectedPersonalSideParams(personalSideParamsChooser.getSideParamsIdx());
            xReporterImpl.setDepNesting(depNestingCheck.isSelected());
            xReporterImpl.setDelimiter(delimiter.getText());

            // Type 4 logs without dates because it takes no period.
            UserLog.log(Common.getStr("UserLog.reportRequest.noDates", Common.getStr("ReportsTab.Type.Type4")));
        } else if (typeButtons[5] != null && typeButtons[5].isSelected()) {
            // Type 5 needs no personal check and has no parameters; fillParamsPanel hides the
            // whole column for it.
            xReporter = new RulesReporter();

            UserLog.log(Common.getStr("UserLog.reportRequest.noDates", Common.getStr("ReportsTab.Type.Type5")));
        } else if (typeButtons[6] != null && typeButtons[6].isSelected()) {
            if (!canGenerate(personalSelection)) {
                Common.info(this, Common.getStr("ReportsTab.Generate.Report.Msg"));
                return;
            }
            // NORMAL is the default; the other three modes are tested in the order department
            // names, names, dates.
            EventReporter.ShowMode showMode = EventReporter.ShowMode.NORMAL;
            if (type6ByDepNamesButton.isSelected())
                showMode = EventReporter.ShowMode.BY_DEPNAMES;
            else if (type6ByNamesButton.isSelected())
                showMode = EventReporter.ShowMode.BY_NAMES;
            else if (type6ByDatesButton.isSelected())
                showMode = EventReporter.ShowMode.BY_DATES;

            EventReporter xReporterImpl = new EventReporter();
            xReporter = xReporterImpl;
            // Type 6 uses EventReporter in PERSONAL mode; type 9 below uses the same class in
            // AUTOPARK mode.
            xReporterImpl.setMode(EventReporter.Mode.PERSONAL);
            xReporterImpl.setShortFio(shortFIOCheck.isSelected());
            xReporterImpl.setExcludeAbsence(excludeCompleteAbsenceCheck.isSelected());
            xReporterImpl.setDisplayRuleColumn(ruleColumnCheck.isSelected());
            xReporterImpl.setDisplayPosColumn(posColumnCheck.isSelected());
            xReporterImpl.setDisplayFullDepName(fullDepNameCheck.isSelected());
            xReporterImpl.setDisplayFullApName(fullApNameCheck.isSelected());
            xReporterImpl.setShowMode(showMode);

            UserLog.log(Common.getStr("UserLog.reportRequest.common", Common.getStr("ReportsTab.Type.Type6"), Common.formatDate(date1.getSelectedDate()), Common.formatDate(date2.getSelectedDate())));
        } else if (typeButtons[7] != null && typeButtons[7].isSelected()) {
            if (!canGenerate(personalSelection)) {
                Common.info(this, Common.getStr("ReportsTab.Generate.Report.Msg"));
                return;
            }
            // The three flags are passed in the order no-absence, complete absence, doubtful,
            // matching the checkbox order.
            xReporter = new AbsenceReporter(excludeIfNoAbsenceCheck.isSelected(), excludeCompleteAbsenceCheck.isSelected(), excludeDoubtfulCheck.isSelected());

            UserLog.log(Common.getStr("UserLog.reportRequest.common", Common.getStr("ReportsTab.Type.Type7"), Common.formatDate(date1.getSelectedDate()), Common.formatDate(date2.getSelectedDate())));
        } else if (typeButtons[8] != null && typeButtons[8].isSelected()) {
            Common.fatalError(MainWindow.get(), "not implemented");
        } else if (typeButtons[9] != null && typeButtons[9].isSelected()) {
            if (!canGenerate(personalSelection)) {
                Common.info(this, Common.getStr("ReportsTab.Generate.Report.Msg"));
                return;
            }
            EventReporter xReporterImpl = new EventReporter();
            xReporter = xReporterImpl;
            xReporterImpl.setMode(EventReporter.Mode.AUTOPARK);
            xReporterImpl.setShortFio(shortFIOCheck.isSelected());
            // For type 9 the exclusion flag comes from excludeCompletePresenceCheck, the checkbox
            // fillParamsPanel shows for this type, and the note flag from showNoteCheck.
            xReporterImpl.setExcludeAbsence(excludeCompletePresenceCheck.isSelected());
            xReporterImpl.setShowNote(showNoteCheck.isSelected());

            UserLog.log(Common.getStr("UserLog.reportRequest.common", Common.getStr("ReportsTab.Type.Type9"), Common.formatDate(date1.getSelectedDate()), Common.formatDate(date2.getSelectedDate())));
        } else if (typeButtons[10] != null && typeButtons[10].isSelected()) {
            if (!canGenerate(personalSelection)) {
                Common.info(this, Common.getStr("ReportsTab.Generate.Report.Msg"));
                return;
            }
            // The constructor takes the exclusion, position and rule flags in that order; the
            // codekey columns and short FIO are set afterwards.
            RawEventReporter xReporterImpl = new RawEventReporter(excludeCompleteAbsenceCheck.isSelected(), posColumnCheck.isSelected(), ruleColumnCheck.isSelected());
            xReporterImpl.setDisplayCodekeyColumn(codeKeyColumnCheck.isSelected());
            xReporterImpl.setDisplayCodekeyDescColumn(codeKeyDescColumnCheck.isSelected());
            xReporterImpl.setShortFIO(shortFIOCheck.isSelected());
            xReporter = xReporterImpl;

            UserLog.log(Common.getStr("UserLog.reportRequest.common", Common.getStr("ReportsTab.Type.Type10"), Common.formatDate(date1.getSelectedDate()), Common.formatDate(date2.getSelectedDate())));
        } else if (typeButtons[11] != null && typeButtons[11].isSelected()) {
        	AllEventsSettings settings;
            DbLogsSettings dbLogsSettings;
            try {
                // getData throws IncompleteEntityException when a settings editor is not filled in
                // correctly; its errors are shown and generation stops before any reporter exists.
                settings = allEventsSettingsSwingPanelDataEditor.getData();
                dbLogsSettings = allEventsDbLogSettingsSwingPanelDataEditor.getData();
            } catch (IncompleteEntityException e) {
                e.showErrors();
                return;
            }
            xReporter = new AllEventsReporter(settings, dbLogsSettings);

            UserLog.log(Common.getStr("UserLog.reportRequest.common", Common.getStr("ReportsTab.Type.Type11"), Common.formatDate(date1.getSelectedDate()), Common.formatDate(date2.getSelectedDate())));
        } else if (typeButtons[12] != null && typeButtons[12].isSelected()) {
            // The user log report checks its own panel's dates, not the shared pickers.
            if (!checkSelectedDates(userLogReportParamPanel.getDatetime1(), userLogReportParamPanel.getDatetime2())) return;
            // An active action filter with an empty id set would match nothing, so the user is
            // told instead of getting an empty report.
            if (userLogReportParamPanel.getActionFilter().isActive() && userLogReportParamPanel.getActionFilter().getIdSet().isEmpty()) {
                Common.info(MainWindow.get(), Common.getStr("ReportsTab.Generate.Report.NoActions"));
                return;
            }
            UserLog.log(Common.getStr("UserLog.reportRequest.common", Common.getStr("ReportsTab.Type.Type12"), Common.formatDatetime(userLogReportParamPanel.getDatetime1()), Common.formatDatetime(userLogReportParamPanel.getDatetime2())));
            // The user log report reads its settings directly from the panel and returns without
            // setCommonParameters.
            UserLogReport xCustomReporter = new UserLogReport();
            xCustomReporter.execute(userLogReportParamPanel);
            return;
        } else if (typeButtons[17] != null && typeButtons[17].isSelected()) {
            if (!checkSelectedDates(alarmLogReportParamPanel.getDatetime1(), alarmLogReportParamPanel.getDatetime2())) return;
            AlarmLogReport xCustomReporter = new AlarmLogReport();
            xCustomReporter.execute(alarmLogReportParamPanel);
            return;
        } else if (typeButtons[18] != null && typeButtons[18].isSelected()) {
            // The order type is passed by enum name, followed by the column flags, the filters,
            // the three difference filters and the total flags in constructor order.
            PayLogSettings settings = new PayLogSettings(payLogReportParamPanel.getOrderType().name(),
                    payLogReportParamPanel.isDetailColumnOn(), payLogReportParamPanel.isUserColumnOn(),
                    payLogReportParamPanel.isTabNumberColumnOn(), payLogReportParamPanel.isAccountColumnOn(),
                    payLogReportParamPanel.getUserFilter(), payLogReportParamPanel.getEmpFilter(),
                    payLogReportParamPanel.getApFilter(), payLogReportParamPanel.getAccountFilter(),
                    payLogReportParamPanel.getDiffFilterDec(), payLogReportParamPanel.getDiffFilterEq(),
                    payLogReportParamPanel.getDiffFilterInc(), payLogReportParamPanel.getIsEmpTotal(),
                    payLogReportParamPanel.getIsDepTotal());
            // The period comes from the panel's two date-times and the report is run with a null
            // parameter because the settings were already supplied.
            PayLogReport xCustomReporter = new PayLogReport(settings, new DateTimePeriod(payLogReportParamPanel.getDatetime1(), payLogReportParamPanel.getDatetime2()));
            xCustomReporter.execute(null);
            return;
        } else if (typeButtons[19] != null && typeButtons[19].isSelected()) {
            TariffReport xCustomReport = new TariffReport();
            xCustomReport.execute(tariffReportParamPanel);
            return;
        } else if (typeButtons[20] != null && typeButtons[20].isSelected()) {
            TariffLogReport xCustomReport = new TariffLogReport();
            xCustomReport.execute(tariffLogReportParamPanel);
            return;
        } else if (typeButtons[21] != null && typeButtons[21].isSelected()) {
            PayDayLogReport xCustomReporter = new PayDayLogReport();
            xCustomReporter.execute(payDayLogReportParamPanel);
            return;
        } else if (typeButtons[22] != null && typeButtons[22].isSelected()) {
            CardIssueReport xCustomReport = new CardIssueReport();
            // Types 22 and 23 share one panel and one report class; only the CardReportType passed
            // in differs.
            xCustomReport.execute(cardReportParamPanel, CardReportType.CARD_ISSUE);
            return;
        } else if (typeButtons[23] != null && typeButtons[23].isSelected()) {
            CardIssueReport xCustomReport = new CardIssueReport();
            xCustomReport.execute(cardReportParamPanel, CardReportType.CARD_EXPIRATION);
            return;
        } else if (typeButtons[24] != null && typeButtons[24].isSelected()) {
            KurilkaReport xCustomReport = new KurilkaReport();
            xCustomReport.execute(kurilkaReportParamPanel);
            return;
        } else if (typeButtons[25] != null && typeButtons[25].isSelected()) {
            KurilkaSuspectReport xCustomReport = new KurilkaSuspectReport();
            // Types 24 and 25 share the same parameter panel.
            xCustomReport.execute(kurilkaReportParamPanel);
            return;
        } else if (typeButtons[26] != null && typeButtons[26].isSelected()) {
            VVReport xCustomReport = new VVReport();
            xCustomReport.execute(null);
            return;
        } else if (typeButtons[40] != null && typeButtons[40].isSelected()) {
            // Type 40 uses the shared selection and checks it like the reporter-based types, but
            // then runs its own report.
            if (!canGenerate(personalSelection)) {
                Common.info(MainWindow.get(), Common.getStr("ReportsTab.Generate.Report.Msg"));
                return;
            }
            NpReport report = new NpReport();
            // Date and time pickers are combined for both ends; fillParamsPanel shows the time
            // pickers for type 40.
            report.setDateRange(Common.createDate(date1.getSelectedDate(), time1.getSelectedTimeAsString(), false), Common.createDate(date2.getSelectedDate(), time2.getSelectedTimeAsString(), false));
            report.setIds(personalSelection);
            report.execute(null);
            return;
        } else if (typeButtons[16] != null && typeButtons[16].isSelected()) {
            EmpLocationSettings settings;
            try {
                settings = empLocationSettingsSwingPanelDataEditor.getData();
            } catch (IncompleteEntityException e) {
                e.showErrors();
                return;
            }
            xReporter = new EmpLocationReporter(settings, ActiveUser.getUser().getId());

            UserLog.log(Common.getStr("UserLog.reportRequest.common", Common.getStr("ReportsTab.Type.Type16"), Common.formatDatetime(empLocationReportParamPanel.getTimeDate()), Common.formatDatetime(empLocationReportParamPanel.getTimeDate())));
        } else if (typeButtons[41] != null && typeButtons[41].isSelected()) {
            OpenedWaybillsReport report = new OpenedWaybillsReport();
            report.execute(null);
            return;
        } else if (typeButtons[42] != null && typeButtons[42].isSelected()) {
            ParkingFinalFinancialReport report = new ParkingFinalFinancialReport();
            // The end is the last millisecond of the chosen end date: truncDate gives midnight,
            // then 23 hours, 59 minutes, 59 seconds and 999 milliseconds are added, so 10 March
            // becomes 10 March 23:59:59.999. The time pickers are not used here.
            Calendar begin = Common.createCalendar();
            Calendar end = Common.createCalendar();
            begin.setTime(Common.truncDate(date1.getSelectedDate()));
            end.setTime(Common.truncDate(date2.getSelectedDate()));
            end.add(Calendar.HOUR, 23);
            end.add(Calendar.MINUTE, 59);
            end.add(Calendar.SECOND, 59);
            end.add(Calendar.MILLISECOND, 999);
            report.setDateRange(begin.getTime(), end.getTime());
            report.execute(null);
            return;
        } else if (typeButtons[43] != null && typeButtons[43].isSelected()) {
            ParkingFinancialReport report = new ParkingFinancialReport();
            // Same day-range construction as type 42, from midnight of the start date to the last
            // millisecond of the end date.
            Calendar begin = Common.createCalendar();
            Calendar end = Common.createCalendar();
            begin.setTime(Common.truncDate(date1.getSelectedDate()));
            end.setTime(Common.truncDate(date2.getSelectedDate()));
            end.add(Calendar.HOUR, 23);
            end.add(Calendar.MINUTE, 59);
            end.add(Calendar.SECOND, 59);
            end.add(Calendar.MILLISECOND, 999);
            report.setDateRange(begin.getTime(), end.getTime());
            report.execute(null);
            return;
        } else if (typeButtons[44] != null && typeButtons[44].isSelected()) {
            MiscParkingDurationRestrictionsReport report = new MiscParkingDurationRestrictionsReport();
            // Same day-range construction as types 42 and 43.
            Calendar begin = Common.createCalendar();
            Calendar end = Common.createCalendar();
            begin.setTime(Common.truncDate(date1.getSelectedDate()));
            end.setTime(Common.truncDate(date2.getSelectedDate()));
            end.add(Calendar.HOUR, 23);
            end.add(Calendar.MINUTE, 59);
            end.add(Calendar.SECOND, 59);
            end.add(Calendar.MILLISECOND, 999);

            Set<Integer> empIds;
            // An empty selection is passed as null rather than as an empty set.
            if ((personalSelection != null) && (!personalSelection.isEmpty())) {
                empIds = personalSelection;
            } else {
                empIds = null;
            }

            report.setDateRange(begin.getTime(), end.getTime());
            report.setEmpIds(empIds);
            report.execute(null);
            return;
        } else if (typeButtons[45] != null && typeButtons[45].isSelected()) {
            MiscRoyalPlazaHotelReport reporter = new MiscRoyalPlazaHotelReport();
            xReporter = reporter;
            // Both ends are truncated to midnight with no end-of-day extension; this reporter also
            // falls through to setCommonParameters, which does not set a period for type 45.
            Date begin = Common.truncDate(date1.getSelectedDate());
            Date end = Common.truncDate(date2.getSelectedDate());
            reporter.setDateRange(begin, end);
            // setCommonParameters later passes the selection again after keepEmpsOnly, and that
            // call comes after this one.
            reporter.setPersonalSelection(personalSelection);
        } else if (typeButtons[27] != null && typeButtons[27].isSelected()) {
            UserLog.log(Common.getStr("UserLog.reportRequest.common", Common.getStr("ReportsTab.Type.Type27"), Common.formatDatetime(attendanceReportParamPanel.getDatetime1()), Common.formatDatetime(attendanceReportParamPanel.getDatetime2())));
            AttendanceReport xCustomReport = new AttendanceReport();
            xCustomReport.execute(attendanceReportParamPanel);
            return;
        } else if (typeButtons[28] != null && typeButtons[28].isSelected()) {
            // A missing or non-positive setting falls back to 3 months.
            int monthRestriction = Configuration.get().getValueInt("ReportsTab.WorkUniversal.MonthRestriction");
            if (monthRestriction <= 0) monthRestriction = 3;
            if (!Common.checkDatesMonthRestriction(workUniversalReportParamPanel.getDatetime1(), workUniversalReportParamPanel.getDatetime2(), monthRestriction)) {
                Common.error(MainWindow.get(), Common.getStr("ReportsTab.PeriodCoversMoreThanMonthRestriction", monthRestriction));
                return;
            }
            // Counting is skipped while the totals are within the limit: empsIds is filled only
            // when the active filter, or the whole personal list when no filter is active, is
            // larger than the limit, and an empty set always passes the check below.
            int employeesNumberRestriction = Configuration.get().getValueInt("ReportsTab.WorkUniversal.EmployeesNumberRestriction");
            if (employeesNumberRestriction <= 0) employeesNumberRestriction = 5000;
            Set<Integer> empsIds = new HashSet<>();
            if (workUniversalReportParamPanel.getEmpFilter().isActive()) {
                if (workUniversalReportParamPanel.getEmpFilter().getIdSet().size() > employeesNumberRestriction) {
                    empsIds = new HashSet<>(workUniversalReportParamPanel.getEmpFilter().getIdSet());
                }
            } else if (Database.getPersonalDataHolder().getAll().size() > employeesNumberRestriction) {
                // A copy of the reference for the lambda; the local variable itself is reassigned
                // above, so Java requires this one to be effectively final.
                Set<Integer> finalEmpsIds = empsIds;
                Database.getPersonalDataHolder().doActionForAll((item) -> {
                    if (item.isEmp()) {
                        finalEmpsIds.add(item.id);
                    }
                });
            }
            // Ids that no longer resolve or are not employees are dropped before the count; with a
            // 5000 limit, a filter of 5200 ids where 300 are not employees drops to 4900 and
            // passes.
            empsIds.removeIf((empId) -> {
                PersonalDataItem emp = Database.getPersonalDataHolder().getById(empId);
                if (emp == null) return true;
                if (!emp.isEmp()) return true;
                return false;
            });
            // Only when more than the limit remain is the user shown the limit and the actual
            // count.
            if (empsIds.size() > employeesNumberRestriction) {
                Common.error(MainWindow.get(), Common.getStr("ReportsTab.EmployeesFilterHasMoreThanEmployeesNumberRestriction",
                        employeesNumberRestriction, empsIds.size()));
                return;
            }
            UserLog.log(Common.getStr("UserLog.reportRequest.common", Common.getStr("ReportsTab.Type.Type28"), Common.formatDate(workUniversalReportParamPanel.getDatetime1()), Common.formatDate(workUniversalReportParamPanel.getDatetime2())));
            WorkUniversalReport xCustomReport = new WorkUniversalReport();
            xCustomReport.execute(workUniversalReportParamPanel);
            return;
        } else if (typeButtons[29] != null && typeButtons[29].isSelected()) {
            UserLog.log(Common.getStr("UserLog.reportRequest.common", Common.getStr("ReportsTab.Type.Type29"), Common.formatDatetime(zonePresenceTimeReportParamPanel.getDatetime1()), Common.formatDatetime(zonePresenceTimeReportParamPanel.getDatetime2())));
            ZonePresenceTimeReport xCustomReport = new ZonePresenceTimeReport();
            xCustomReport.execute(zonePresenceTimeReportParamPanel);
            return;
        } else if (typeButtons[13] != null && typeButtons[13].isSelected()) {
            if (!checkSelectedDates(guestReportParamPanel.getDatetime1(), guestReportParamPanel.getDatetime2())) return;
            // The guest report checks its own filter set against its current prefilter instead of
            // the shared selection.
            if (!canGenerate(guestReportParamPanel.getEmpFilter().getIdSet(), guestReportParamPanel.getCurrentPrefilter())) {
                Common.info(this, Common.getStr("ReportsTab.Generate.Report.Msg"));
                return;
            }
            UserLog.log(Common.getStr("UserLog.reportRequest.common", Common.getStr("ReportsTab.Type.Type13"), Common.formatDatetime(guestReportParamPanel.getDatetime1()), Common.formatDatetime(guestReportParamPanel.getDatetime2())));
            GuestReport xCustomReporter = new GuestReport();
            xCustomReporter.execute(guestReportParamPanel);
            return;
        } else if (typeButtons[14] != null && typeButtons[14].isSelected()) {
            if (!canGenerate(personalSelection)) {
                Common.info(this, Common.getStr("ReportsTab.Generate.Report.Msg"));
                return;
            }
            DayAbsenceReporter xReporterImpl = new DayAbsenceReporter();
            xReporter = xReporterImpl;
            xReporterImpl.setShortFio(shortFIOCheck.isSelected());
            xReporterImpl.setDisplayRuleColumn(ruleColumnCheck.isSelected());

            UserLog.log(Common.getStr("UserLog.reportRequest.common", Common.getStr("ReportsTab.Type.Type14"), Common.formatDate(date1.getSelectedDate()), Common.formatDate(date2.getSelectedDate())));
        } else if (typeButtons[15] != null && typeButtons[15].isSelected()) {
            if (!canGenerate(personalSelection)) {
                Common.info(this, Common.getStr("ReportsTab.Generate.Report.Msg"));
                return;
            }
            MiscAutoparkDaySummReporter xReporterImpl = new MiscAutoparkDaySummReporter(excludeCompletePresenceCheck.isSelected());
            xReporter = xReporterImpl;

            UserLog.log(Common.getStr("UserLog.reportRequest.common", Common.getStr("ReportsTab.Type.Type15"), Common.formatDate(date1.getSelectedDate()), Common.formatDate(date2.getSelectedDate())));
        } else if (typeButtons[30] != null && typeButtons[30].isSelected()) {
            if (!canGenerate(personalSelection)) {
                Common.info(this, Common.getStr("ReportsTab.Generate.Report.Msg"));
                return;
            }
            // Type 30 maps the destination buttons to its own Form values the same way type 1
            // does, but does not set OD use.
            T13ReporterWithSideParam xT13Reporter = new T13ReporterWithSideParam();
            xReporter = xT13Reporter;
            if (tabelTargetExcelButton.isSelected()) {
                xT13Reporter.setDestination(Reporter.Destination.DEST_XL);
                xT13Reporter.setForm(T13ReporterWithSideParam.Form.FULL);
                xT13Reporter.setShowDepTitles(showDepTitles.isSelected());
            } else if (tabelTargetExcelTinyButton.isSelected()) {
                xT13Reporter.setDestination(Reporter.Destination.DEST_XL);
                xT13Reporter.setForm(T13ReporterWithSideParam.Form.TINY);
                xT13Reporter.setShowDepTitles(showDepTitles.isSelected());
            } else if (tabelTargetExcelExtraTinyButton.isSelected()) {
                xT13Reporter.setDestination(Reporter.Destination.DEST_XL);
                xT13Reporter.setForm(T13ReporterWithSideParam.Form.EXTRA_TINY);
                xT13Reporter.setShowDepTitles(showDepTitles.isSelected());
            } else if (tabelTargetExcelOkudButton.isSelected()) {
                xT13Reporter.setDestination(Reporter.Destination.DEST_XL);
                xT13Reporter.setForm(T13ReporterWithSideParam.Form.OKUD);
                xT13Reporter.setShowDepTitles(showDepTitles.isSelected());
            } else if (tabelTargetOneCButton.isSelected()) {
                xT13Reporter.setDestination(Reporter.Destination.DEST_1C);
            }

            UserLog.log(Common.getStr("UserLog.reportRequest.common", Common.getStr("ReportsTab.Type.Type30"), Common.formatDate(date1.getSelectedDate()), Common.formatDate(date2.getSelectedDate())));
        } else if (typeButtons[31] != null && typeButtons[31].isSelected()) {
            UserLog.log(Common.getStr("UserLog.reportRequest.common", Common.getStr("ReportsTab.Type.Type31"), Common.formatDatetime(ordersReportParamPanel.getDatetime1()), Common.formatDatetime(ordersReportParamPanel.getDatetime2())));
            OrdersReport xCustomReport = new OrdersReport();
            xCustomReport.execute(ordersReportParamPanel);
            return;
        } else if (typeButtons[32] != null && typeButtons[32].isSelected()) {
            UserLog.log(Common.getStr("UserLog.reportRequest.common", Common.getStr("ReportsTab.Type.Type32"), Common.formatDatetime(ordersReportInvNumberParamPanel.getDatetime1()), Common.formatDatetime(ordersReportInvNumberParamPanel.getDatetime2())));
            OrdersReportInvNumber xCustomReport = new OrdersReportInvNumber();
            xCustomReport.execute(ordersReportInvNumberParamPanel);
            return;
        } else if (typeButtons[33] != null && typeButtons[33].isSelected()) {
            UserLog.log(Common.getStr("UserLog.reportRequest.common", Common.getStr("ReportsTab.Type.Type33"), Common.formatDatetime(payReportMenuItemsParamPanel.getDatetime1()), Common.formatDatetime(payReportMenuItemsParamPanel.getDatetime2())));
            PayReportMenuItems xCustomReport = new PayReportMenuItems();
            xCustomReport.execute(payReportMenuItemsParamPanel);
            return;
        } else if (typeButtons[34] != null && typeButtons[34].isSelected()) {
            // Type 34 logs its start date and the current moment, since its panel has no end date.
            UserLog.log(Common.getStr("UserLog.reportRequest.common", Common.getStr("ReportsTab.Type.Type34"), Common.formatDatetime(absentEmployeesListParamPanel.getStartDate()), Common.formatDatetime(new Date())));
            AbsentEmployeesList xCustomReport = new AbsentEmployeesList();
            xCustomReport.execute(absentEmployeesListParamPanel);
            return;
        } else if (typeButtons[35] != null && typeButtons[35].isSelected()) {
            // zReportParamPanel exists only when ZReport.isReportEnabled is true.
            UserLog.log(Common.getStr("UserLog.reportRequest.common", Common.getStr("ReportsTab.Type.Type35"), Common.formatDatetime(zReportParamPanel.getDatetime1()), Common.formatDatetime(zReportParamPanel.getDatetime2())));
            ZReport xCustomReport = new ZReport();
            xCustomReport.execute(zReportParamPanel);
            return;
        } else if (typeButtons[36] != null && typeButtons[36].isSelected()) {
            UserLog.log(Common.getStr("UserLog.reportRequest.common", Common.getStr("ReportsTab.Type.Type36"), Common.formatDatetime(patrolReportParamPanel.getDatetime1()), Common.formatDatetime(patrolReportParamPanel.getDatetime2())));
            PatrolReport xCustomReport = new PatrolReport();
            xCustomReport.execute(patrolReportParamPanel);
            return;
        } else if (typeButtons[37] != null && typeButtons[37].isSelected()) {
            UserLog.log(Common.getStr("UserLog.reportRequest.common", Common.getStr("ReportsTab.Type.Type37"), Common.formatDatetime(miscPresenceReportParamPanel.getDatetime1()), Common.formatDatetime(miscPresenceReportParamPanel.getDatetime2())));
            MiscPresenceReport xCustomReport = new MiscPresenceReport();
            xCustomReport.execute(miscPresenceReportParamPanel);
            return;
        } else if (typeButtons[38] != null && typeButtons[38].isSelected()) {
            UserLog.log(Common.getStr("UserLog.reportRequest.common", Common.getStr("ReportsTab.Type.Type38"), Common.formatDatetime(miscMesReportParamPanel.getDatetime1()), Common.formatDatetime(miscMesReportParamPanel.getDatetime2())));
            MiscMesReport xCustomReport = new MiscMesReport();
            xCustomReport.execute(miscMesReportParamPanel);
            return;
        } else if (typeButtons[46] != null && typeButtons[46].isSelected()) {
            MiscSapnlWorkTimeReport report = new MiscSapnlWorkTimeReport();
            report.execute(miscSapnlWorkTimeReportParamPanel);
            return;
        } else if (typeButtons[47] != null && typeButtons[47].isSelected()) {
            MiscSapnlWorkTimeViolationReport report = new MiscSapnlWorkTimeViolationReport();
            report.execute(miscSapnlWorkTimeViolationReportParamPanel);
            return;
        } else if (typeButtons[39] != null && typeButtons[39].isSelected()) {
            if (!checkSelectedDates(guestsNameReportParamPanel.getDatetime1(), guestsNameReportParamPanel.getDatetime2())) return;
            UserLog.log(Common.getStr("UserLog.reportRequest.common", Common.getStr("ReportsTab.Type.Type39"), Common.formatDatetime(guestsNameReportParamPanel.getDatetime1()), Common.formatDatetime(guestsNameReportParamPanel.getDatetime2())));
            GuestNamesReport xCustomReport = new GuestNamesReport();
            xCustomReport.execute(guestsNameReportParamPanel);
            return;

        } else if (typeButtons[48] != null && typeButtons[48].isSelected()) {
            MiscPayDayReport report = new MiscPayDayReport();
            report.execute(miscPayDayReportParamPanel);
            return;
        } else if (typeButtons[49] != null && typeButtons[49].isSelected()) {
            AttReport report = new AttReport();
            report.execute(miscAttReportParamPanel);
            return;
        } else if (typeButtons[50] != null && typeButtons[50].isSelected()) {
            MiscGuestTsReport report = new MiscGuestTsReport();
            report.execute(miscGuestTsReportParamPanel);
            return;

        } else if (typeButtons[51] != null && typeButtons[51].isSelected()) {
            MiscPayPeriodSummaryReport report = new MiscPayPeriodSummaryReport();
            report.execute(miscPayPeriodSummaryReportParamPanel);
            return;
        } else if (typeButtons[52] != null && typeButtons[52].isSelected()) {
            MiscItemAssigmentReport report = new MiscItemAssigmentReport();
            report.execute(miscItemAssigmentReportParamPanel);
            return;
        } else if (typeButtons[53] != null && typeButtons[53].isSelected()) {
            MiscAllowPasssReasonsReport report = new MiscAllowPasssReasonsReport();
            report.execute(miscAllowPasssReasonsReportParamPanel);
            return;
        } else if (typeButtons[54] != null && typeButtons[54].isSelected()) {
            MiscCerberReport report = new MiscCerberReport();
            report.execute(miscCerberReportParamPanel);
            return;
        } else if (typeButtons[55] != null && typeButtons[55].isSelected()) {
            MiscColorReportTimeSheet report = new MiscColorReportTimeSheet();
            // The color reports take the shared selection and bare dates directly and run with a
            // null parameter; the two timeline types differ only in the final boolean.
            report.setParams(personalSelection, date1.getSelectedDate(), date2.getSelectedDate());
            report.execute(null);
            return;
        } else if (typeButtons[56] != null && typeButtons[56].isSelected()) {
            MiscColorReportTimeline report = new MiscColorReportTimeline();
            report.setParams(personalSelection, date1.getSelectedDate(), date2.getSelectedDate(), false);
            report.execute(null);
            return;
        } else if (typeButtons[57] != null && typeButtons[57].isSelected()) {
            MiscColorReportTimeline report = new MiscColorReportTimeline();
            report.setParams(personalSelection, date1.getSelectedDate(), date2.getSelectedDate(), true);
            report.execute(null);
            return;
        } else if (typeButtons[58] != null && typeButtons[58].isSelected()) {
            // Types 58 and 64 share one panel and one class, distinguished by the constructor
            // argument 0 or 1.
            CustomReport report = new CustomReport(0);
            report.execute(customReportParamPanel);
            return;
        } else if (typeButtons[59] != null && typeButtons[59].isSelected()) {
            UserLog.log(Common.getStr("UserLog.reportRequest.common", Common.getStr("ReportsTab.Type.Type59")));
            WhoAccessToHwReport xReport = new WhoAccessToHwReport();
            xReport.execute(whoAccessToHwReportParamPanel);
            return;
        } else if (typeButtons[60] != null && typeButtons[60].isSelected()) {
            MiscNimelfsinZoneReport report = new MiscNimelfsinZoneReport();
            report.execute(miscNimelfsinZoneReportParamPanel);
            return;
        } else if (typeButtons[61] != null && typeButtons[61].isSelected()) {
            MiscNimelfsinRuleDeviationReport report = new MiscNimelfsinRuleDeviationReport();
            report.execute(miscNimelfsinRuleDeviationReportParamPanel);
            return;
        } else if (typeButtons[62] != null && typeButtons[62].isSelected()) {
            MiscStoplistReport report = new MiscStoplistReport();
            report.execute(miscStoplistReportParamPanel);
            return;

        } else if (typeButtons[63] != null && typeButtons[63].isSelected()) {
            MiscAzBankReport report = new MiscAzBankReport();
            report.execute(miscAzBankReportParamPanel);
            return;
        } else if (typeButtons[64] != null && typeButtons[64].isSelected()) {
            CustomReport report = new CustomReport(1);
            report.execute(customReportParamPanel);
            return;

        } else if (typeButtons[65] != null && typeButtons[65].isSelected()) {
            ByDayReport report = new ByDayReport();
            report.execute(leroyByDayReportParamPanel);
            return;
        } else if (typeButtons[66] != null && typeButtons[66].isSelected()) {
            // Type 66 rejects a period that spans more than one month before running.
            if (!Common.checkDatesInMonth(leroyTotalReportParamPanel.getDatetime1(), leroyTotalReportParamPanel.getDatetime2())) {
                Common.error(MainWindow.get(), Common.getStr("ReportsTab.PeriodCoversMoreThanOneMonth"));
                return;
            }
            TotalReport report = new TotalReport();
            report.execute(leroyTotalReportParamPanel);
            return;
        } else if (typeButtons[67] != null && typeButtons[67].isSelected()) {
            GstApplBlackListReport report = new GstApplBlackListReport();
            report.execute(gstApplBlackListReportParamPanel);
            return;
        } else if (typeButtons[68] != null && typeButtons[68].isSelected()) {
            ApplsReport report = new ApplsReport();
            report.execute(applsReportParamPanel);
            return;
        } else if (typeButtons[69] != null && typeButtons[69].isSelected()) {
            if (!canGenerate(personalSelection)) {
                Common.info(this, Common.getStr("ReportsTab.Generate.Report.Msg"));
                return;
            }
            MiscT13NightReporter xT13Reporter = new MiscT13NightReporter();
            xReporter = xT13Reporter;

            // Type 69 always writes to the 1C destination, whatever destination button is
            // selected.
            xT13Reporter.setDestination(Reporter.Destination.DEST_1C);
        } else if (typeButtons[70] != null && typeButtons[70].isSelected()) {
            LuxoftReport report = new LuxoftReport();
            report.execute(luxoftReportParamPanel);
            return;
        } else if (typeButtons[71] != null && typeButtons[71].isSelected()) {
            DepPassCountReport report = new DepPassCountReport();
            report.execute(depPassCountReportParamPanel);
            return;
        } else if (typeButtons[72] != null && typeButtons[72].isSelected()) {
            DoorsReport report = new DoorsReport();
            report.execute(doorsReportParamPanel);
            return;
        } else if (typeButtons[73] != null && typeButtons[73].isSelected()) {
            UserLog.log(Common.getStr("UserLog.reportRequest.common", Common.getStr("ReportsTab.Type.Type73"), Common.formatDatetime(patrol2ReportParamPanel.getDatetime1()), Common.formatDatetime(patrol2ReportParamPanel.getDatetime2())));
            PatrolReport2 xCustomReport = new PatrolReport2();
            xCustomReport.execute(patrol2ReportParamPanel);
            return;
        } else if (typeButtons[74] != null && typeButtons[74].isSelected()) {
            MOLockersReport report = new MOLockersReport();
            report.execute(mOLockersReportParamPanel);
            return;
        } else if (typeButtons[75] != null && typeButtons[75].isSelected()) {
            DaeDetectorReport report = new DaeDetectorReport(DaeDetectorReport.ReportType.DRUGS);
            report.execute(drugsReportParamPanel);
            return;
        } else if (typeButtons[76] != null && typeButtons[76].isSelected()) {
            DaeDetectorReport report = new DaeDetectorReport(DaeDetectorReport.ReportType.EXPLOSIVES);
            report.execute(explosivesReportParamPanel);
            return;
        } else if (typeButtons[77] != null && typeButtons[77].isSelected()) {
            // The field is declared with the generic editor type, so it is cast to the concrete
            // editor to call its getData; the settings' start and end dates go into the log.
            StorageDeviceEventLogSettings settings = ((StorageDeviceEventLogSettingsEditor) storageDeviceEventLogSettingsSwingPanelDataEditor).getData();
            xReporter = new StorageDeviceEventLogReporter(settings);
            UserLog.log(Common.getStr("UserLog.reportRequest.common", Common.getStr("ReportsTab.Type.Type77"), Common.formatDatetime(settings.startDate), Common.formatDatetime(settings.endDate)));
        } else if (typeButtons[78] != null && typeButtons[78].isSelected()) {
            // Type 78 runs inside a progress dialog fed by the presenter's DTO, with the window
            // that contains this tab as its owner.
            ProgressDialog progressDialog = new ControllersListReportProgressDialog(SwingUtilities.getWindowAncestor(this), Common.getStr("ReportTemplate.Common.ProgressTracker.Title"), controllersListReportPresenter.getDTO());
            progressDialog.start();
            return;
        } else if (typeButtons[79] != null && typeButtons[79].isSelected()) {
            URWLiteReportDTO dto = workUniversalLiteReportPresenter.getDTO();
            // An invalid period in the DTO stops generation with the WrongPeriod message before
            // the dialog opens.
            if (!dto.periodDTO().isValidPeriod()) {
                Common.info(MainWindow.get(), Common.getStr("ReportsTab.WrongPeriod"));
                return;
            }
            ProgressDialog progressDialog = new WorkUniversalLiteReportProgressDialog(SwingUtilities.getWindowAncestor(this), Common.getStr("ReportTemplate.Common.ProgressTracker.Title"), dto);
            progressDialog.start();

            // LOG
            PeriodTypeURW periodType = dto.periodDTO().periodType();
            Date dateFrom = dto.periodDTO().dateFrom();
            Date dateTo = dto.periodDTO().dateTo();
            // An arbitrary period covering more than one calendar day is logged with both dates;
            // today, yesterday and single-day arbitrary periods are logged with one date from
            // getUntilDate; every other period type is logged with from and until dates computed
            // relative to now.
            if (periodType == PeriodTypeURW.ARBITRARY_PERIOD && dateTo != null && dateFrom != null && !Objects.equals(Common.truncDate(dateFrom), Common.truncDate(dateTo))) {

                UserLog.log(Common.getStr("UserLog.reportRequest.common", Common.getStr("ReportsTab.Type.Type79"), Common.formatDateRus(dto.periodDTO().dateFrom()), Common.formatDateRus(dto.periodDTO().dateTo())));
            } else if (periodType == PeriodTypeURW.TODAY || periodType == PeriodTypeURW.YESTERDAY || periodType == PeriodTypeURW.ARBITRARY_PERIOD) {
                UserLog.log(Common.getStr("UserLog.reportRequest.common.OneDate", Common.getStr("ReportsTab.Type.Type79"), Common.formatDateRus(periodType.getUntilDate(new Date()))));
            } else {
                UserLog.log(Common.getStr("UserLog.reportRequest.common", Common.getStr("ReportsTab.Type.Type79"), Common.formatDateRus(periodType.getFromDate(new Date())), Common.formatDateRus(periodType.getUntilDate(new Date()))));
            }
            return;
        } else if (typeButtons[80] != null && typeButtons[80].isSelected()) {
            // The access report runs on AccessReportConfiguration.demoConfiguration(), and its
            // reportDate is what gets logged.
            AccessReportConfiguration accessReportConfiguration = AccessReportConfiguration.demoConfiguration();
            ProgressDialog progressDialog = new AccessReportProgressDialog(SwingUtilities.getWindowAncestor(this), Common.getStr("ReportTemplate.Common.ProgressTracker.Title"), accessReportConfiguration);
            progressDialog.start();

            UserLog.log(Common.getStr("UserLog.reportRequest.access", Common.getStr("ReportsTab.Type.Type80"), DateUtils.localDateToStrAsDateDDMMYYYY(accessReportConfiguration.reportDate())));
            return;
        }

        // A false result means a message was already shown, so the reporter is never started.
        if (!setCommonParameters(xReporter)) return;

        xReporter.start();
    }

    /**
     * Bounds and null checks make any id safe to ask about: an id beyond the array, a negative id
     * or a type without a button counts as not selected.
     */
    private boolean isReportSelected(int reportId) {
        return reportId >= 0 && reportId < typeButtons.length && typeButtons[reportId] != null && typeButtons[reportId].isSelected();
    }

    /**
     * Sets the period, the personal selection, short FIO and tech details on the reporter, but
     * each only for the report types that use it. Returns false without changing anything further
     * when the dates fail validation, and the caller then skips start.
     */
    protected boolean setCommonParameters(Reporter xReporter) {
        boolean bType1 = isReportSelected(1);
        boolean bType2 = isReportSelected(2);
        boolean bType3 = isReportSelected(3);
        boolean bType4 = isReportSelected(4);
        boolean bType6 = isReportSelected(6);
        boolean bType7 = isReportSelected(7);
        boolean bType8 = isReportSelected(8);
        boolean bType9 = isReportSelected(9);
        boolean bType10 = isReportSelected(10);
        boolean bType14 = isReportSelected(14);
        boolean bType15 = isReportSelected(15);
        boolean bType30 = isReportSelected(30);
        boolean bType45 = isReportSelected(45);
        boolean bType55 = isReportSelected(55);
        boolean bType56 = isReportSelected(56);
        boolean bType57 = isReportSelected(57);
        boolean bType69 = isReportSelected(69);
        // Period block for the reporter types that take dates; 4 and 45 are left out, and type 45
        // sets its own range in onGenerateClick.
        if (bType1 || bType2 || bType3 ||  bType6 || bType7 || bType8 || bType9 || bType10 || bType14 || bType15 || bType30 ||bType55 || bType56 || bType57 || bType69)
        {

            Date xDateBeg = null;
            Date xDateEnd = null;

            // Whole-day types ignore the time pickers and use 00:00 to 23:59; the end's third
            // createDate argument is true except for type 14.
            if(bType1 || bType2 || bType7 || bType14 || bType30 || bType69)
            {
                xDateBeg = Common.createDate(date1.getSelectedDate(), "00:00", false);
                xDateEnd = Common.createDate(date2.getSelectedDate(), "23:59", !bType14);
            }
            else
            {
                // The other types combine each date with its time picker; the end's third
                // createDate argument is false only for types 6 and 9.
                xDateBeg = Common.createDate(date1.getSelectedDate(), time1.getSelectedTimeAsString(), false);
                xDateEnd = Common.createDate(date2.getSelectedDate(), time2.getSelectedTimeAsString(), !(bType6 || bType9));
            }
            
            // Rejects a missing date or an end not strictly after the start.
            if (!checkSelectedDates(xDateBeg, xDateEnd)) return false;

            // Types 1, 30 and 69 require the start and the end moved back by one day to fall in
            // one month, so a period reaching into the next month is refused.
            if ((bType1 || bType30 || bType69) && !Common.checkDatesInMonth(xDateBeg, Common.addDaysToDate(xDateEnd, -1))) {
                Common.info(MainWindow.get(), Common.getStr("ReportsTab.PeriodCoversMoreThanOneMonth"));
                return false;
            }

            xReporter.setPeriod(xDateBeg, xDateEnd);
        }
        if (bType1 || bType2 || bType3 || bType4 || bType6 || bType7 || bType8 || bType9 || bType10 || bType14 || bType15 || bType30 || bType45 || bType55 || bType56 || bType57 || bType69) {
            // keepEmpsOnly filters the shared selection before it is passed on, for every reporter
            // type that uses personal.
            xReporter.setPersonalSelection(PersonalChooserFrame.keepEmpsOnly(personalSelection));
        }
        if (bType1 || bType2 || bType3 || bType4 || bType6 || bType7 || bType8 || bType10 || bType14 || bType30) {
            xReporter.setShortFIO(shortFIOCheck.isSelected());
        }
        // Tech details are applied only for types 1, 3, 6, 7, 9 and 30.
        if (bType1 || bType3 || bType6 || bType7 || bType9 || bType30) {
            xReporter.setIncludeTechDetails(includeTechDetailsCheck.isSelected());
        }
        return true;
    }

    /**
     * Reads which type is selected and adds to paramsPanel only the components that type uses, in
     * a fixed order: method and destination, period, personal button, shared checkboxes, then the
     * report-specific panel. The components are reused objects, so their values carry over between
     * type switches. It also sets the period panel size, the visibility of the time pickers and
     * the personal filter, which can clear the selection.
     */
    protected void fillParamsPanel() {
        boolean bType1 = isReportSelected(1);
        boolean bType2 = isReportSelected(2);
        boolean bType3 = isReportSelected(3);
        boolean bType4 = isReportSelected(4);
        boolean bType5 = isReportSelected(5);
        boolean bType6 = isReportSelected(6);
        boolean bType7 = isReportSelected(7);
        boolean bType8 = isReportSelected(8);
        boolean bType9 = isReportSelected(9);
        boolean bType10 = isReportSelected(10);
        boolean bType11 = isReportSelected(11);
        boolean bType12 = isReportSelected(12);
        boolean bType13 = isReportSelected(13);
        boolean bType14 = isReportSelected(14);
        boolean bType15 = isReportSelected(15);
        boolean bType16 = isReportSelected(16);
        boolean bType17 = isReportSelected(17);
        boolean bType18 = isReportSelected(18);
        boolean bType19 = isReportSelected(19);
        boolean bType20 = isReportSelected(20);
        boolean bType21 = isReportSelected(21);
        boolean bType22 = isReportSelected(22);
        boolean bType23 = isReportSelected(23);
        boolean bType24 = isReportSelected(24);
        boolean bType25 = isReportSelected(25);
        boolean bType26 = isReportSelected(26);
        boolean bType27 = isReportSelected(27);
        boolean bType28 = isReportSelected(28);
        boolean bType29 = isReportSelected(29);
        boolean bType30 = isReportSelected(30);
        boolean bType31 = isReportSelected(31);
        boolean bType32 = isReportSelected(32);
        boolean bType33 = isReportSelected(33);
        boolean bType34 = isReportSelected(34);
        boolean bType35 = isReportSelected(35);
        boolean bType36 = isReportSelected(36);
        boolean bType37 = isReportSelected(37);
        boolean bType38 = isReportSelected(38);
        boolean bType39 = isReportSelected(39);
        boolean bType40 = isReportSelected(40);
        boolean bType41 = isReportSelected(41);
        boolean bType42 = isReportSelected(42);
        boolean bType43 = isReportSelected(43);
        boolean bType44 = isReportSelected(44);
        boolean bType45 = isReportSelected(45);
        boolean bType46 = isReportSelected(46);
        boolean bType47 = isReportSelected(47);
        boolean bType48 = isReportSelected(48);
        boolean bType49 = isReportSelected(49);
        boolean bType50 = isReportSelected(50);
        boolean bType51 = isReportSelected(51);
        boolean bType52 = isReportSelected(52);
        boolean bType53 = isReportSelected(53);
        boolean bType54 = isReportSelected(54);
        boolean bType55 = isReportSelected(55);
        boolean bType56 = isReportSelected(56);
        boolean bType57 = isReportSelected(57);
        boolean bType58 = isReportSelected(58);
        boolean bType59 = isReportSelected(59);
        boolean bType60 = isReportSelected(60);
        boolean bType61 = isReportSelected(61);
        boolean bType62 = isReportSelected(62);
        boolean bType63 = isReportSelected(63);
        boolean bType64 = isReportSelected(64);
        boolean bType65 = isReportSelected(65);
        boolean bType66 = isReportSelected(66);
        boolean bType67 = isReportSelected(67);
        boolean bType68 = isReportSelected(68);
        boolean bType69 = isReportSelected(69);
        boolean bType70 = isReportSelected(70);
        boolean bType71 = isReportSelected(71);
        boolean bType72 = isReportSelected(72);
        boolean bType73 = isReportSelected(73);
        boolean bType74 = isReportSelected(74);
        boolean bType75 = isReportSelected(75);
        boolean bType76 = isReportSelected(76);
        boolean bType77 = isReportSelected(77);
        boolean bType78 = isReportSelected(78);
        boolean bType79 = isReportSelected(79);

        paramsPanel.setVisible(true);
        // Types 5 and 41 take no parameters, so the whole column is hidden; removeAll is skipped
        // here, so the old children stay but are not shown.
        if (bType5 || bType41) {
            paramsPanel.setVisible(false);
        } else {
            paramsPanel.setVisible(true);
            // Clearing first is what lets each type show only its own controls; every component
            // added below is a field reused from the constructor.
            paramsPanel.removeAll();
            if (bType1) paramsPanel.add(subtype1Panel);
            if (bType1 || bType30) paramsPanel.add(destinationPanel);
            if (bType3) paramsPanel.add(subtype3Panel);
            if (bType11) {
                paramsPanel.add(allEventsSettingsSwingPanelDataEditor);
                paramsPanel.add(allEventsDbLogSettingsSwingPanelDataEditor);
            }
            // The period box is shown for every type whose generation reads date1 and date2.
            if (bType1 || bType2 || bType3 || bType6 || bType7 || bType8 || bType9 || bType10 || bType14 || bType15 || bType30 || bType40 || bType42 || bType43  || bType44 || bType45 || bType55 || bType56 || bType57 || bType69) {
                periodPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
                paramsPanel.add(periodPanel);
            }

            // Time pickers are shown only for types that combine date and time; the box is 282 by
            // 90 with them and 230 by 90 without, and setting preferred, minimum and maximum to
            // the same size stops BoxLayout from resizing it.
            boolean bVisible = bType3 || bType6 || bType8 || bType9 || bType10 || bType15 || bType40;
            time1.setVisible(bVisible);
            time2.setVisible(bVisible);
            Dimension xPrefSize = null;
            if (bVisible) {
                xPrefSize = new Dimension(282, 90);
            } else {
                xPrefSize = new Dimension(230, 90);
            }
            periodPanel.setPreferredSize(xPrefSize);
            periodPanel.setMinimumSize(xPrefSize);
            periodPanel.setMaximumSize(xPrefSize);

            if (bType1 || bType2 || bType3 || bType4 || bType6 || bType7 || bType8 || bType9 || bType10 || bType14 || bType15 || bType30 || bType40 || bType44 || bType45 || bType55 || bType56 || bType57 || bType69) {
                // Types 9 and 44 get the auto personal caption; every other type with the button
                // gets the plain one.
                personalButton.setText(!bType9 && !bType44 ? Common.getStr("ReportsTab.personal") : Common.getStr("ReportsTab.personalAvto"));
                // Type 9 uses the auto filter, 14, 15 and 44 use none, type 4 a new filter that
                // also includes autopark, and the rest the shared employee filter; each switch
                // goes through setPersonalFilter, which may clear the selection.
                if (bType9) {
                    ReportsTab.this.setPersonalFilter(personalAutoFilter);
                } else if (bType14 || bType15 || bType44) {
                    ReportsTab.this.setPersonalFilter(null);
                } else if (bType4) {
                    PersonalTypeFilter personalEmpFilterGuestsAutoReg = new PersonalTypeFilter();
                    personalEmpFilterGuestsAutoReg.setIncludeGuest(true);
                    personalEmpFilterGuestsAutoReg.setIncludeRegular(true);
                    personalEmpFilterGuestsAutoReg.setIncludeAutopark(true);
                    ReportsTab.this.setPersonalFilter(personalEmpFilterGuestsAutoReg);
                } else {
                    ReportsTab.this.setPersonalFilter(personalEmpFilter);
                }
                paramsPanel.add(personalButton);
            }
            if (bType1 || bType2 || bType3 || bType4 || bType6 || bType7 || bType8 || bType10 || bType14 || bType30) {
                paramsPanel.add(shortFIOCheck);
                // Undoes the disable from onDestChanged for every type but 1, since the 1C
                // destination only matters to type 1's short FIO option here.
                if (!bType1) this.shortFIOCheck.setEnabled(true);
            }
            if (bType1 || bType3 || bType7 || bType30) paramsPanel.add(includeTechDetailsCheck);
            if (bType1 || bType30) paramsPanel.add(showDepTitles);
			if (bType1) paramsPanel.add(useOD);

            // The complete absence exclusion is shown for types 6, 7 and 10, the same types whose
            // reporters read it.
            if (bType6 || bType7 || bType10) {
                paramsPanel.add(excludeCompleteAbsenceCheck);
            }
            // Type 2 gets its exclusion filters, the ignore interval row with 10-pixel struts
            // around it and the eight deviation kind checkboxes.
            if (bType2) {
                paramsPanel.add(excludeNoDevCheck);
                paramsPanel.add(excludeDoubtfulDevCheck);
                paramsPanel.add(Box.createVerticalStrut(10));
                paramsPanel.add(ignoreTimePanel);
                paramsPanel.add(Box.createVerticalStrut(10));
                paramsPanel.add(devGroupTitle);
                paramsPanel.add(dev1rCheck);
                paramsPanel.add(dev1pCheck);
                paramsPanel.add(dev2rCheck);
                paramsPanel.add(dev2pCheck);
                paramsPanel.add(dev3rCheck);
                paramsPanel.add(dev3pCheck);
                paramsPanel.add(dev4rCheck);
                paramsPanel.add(dev4pCheck);
            }
            if (bType7) {
                paramsPanel.add(excludeIfNoAbsenceCheck);
                paramsPanel.add(excludeDoubtfulCheck);
            }
            if (bType9 || bType15) paramsPanel.add(excludeCompletePresenceCheck);
            if (bType9) paramsPanel.add(showNoteCheck);
            if (bType3) {
                paramsPanel.add(onlyTrustedResultsCheck);
            }
            if (bType12) {
                // Fixes the preferred size to the panel's current width and height so BoxLayout
                // keeps it at that size instead of recomputing it from its children; the same
                // pattern repeats for the other report panels below.
                userLogReportParamPanel.setPreferredSize(new Dimension(userLogReportParamPanel.getWidth(), userLogReportParamPanel.getHeight()));
                paramsPanel.add(userLogReportParamPanel);
            }

            if (bType17) {
                alarmLogReportParamPanel.setPreferredSize(new Dimension(alarmLogReportParamPanel.getWidth(), alarmLogReportParamPanel.getHeight()));
                paramsPanel.add(alarmLogReportParamPanel);
            }

            if (bType18) {
                payLogReportParamPanel.setPreferredSize(new Dimension(payLogReportParamPanel.getWidth(), payLogReportParamPanel.getHeight()));
                paramsPanel.add(payLogReportParamPanel);
            }

            if (bType19) {
                tariffReportParamPanel.setPreferredSize(new Dimension(tariffReportParamPanel.getWidth(), tariffReportParamPanel.getHeight()));
                paramsPanel.add(tariffReportParamPanel);
            }

            if (bType20) {
                tariffLogReportParamPanel.setPreferredSize(new Dimension(tariffLogReportParamPanel.getWidth(), tariffLogReportParamPanel.getHeight()));
                paramsPanel.add(tariffLogReportParamPanel);
            }

            if (bType21) {
                payDayLogReportParamPanel.setPreferredSize(new Dimension(payDayLogReportParamPanel.getWidth(), payDayLogReportParamPanel.getHeight()));
                paramsPanel.add(payDayLogReportParamPanel);
            }

            if (bType22) {
                cardReportParamPanel.setPreferredSize(new Dimension(cardReportParamPanel.getWidth(), cardReportParamPanel.getHeight()));
                paramsPanel.add(cardReportParamPanel);
            }

            // Types 22 and 23 show the same card panel instance.
            if (bType23) {
                cardReportParamPanel.setPreferredSize(new Dimension(cardReportParamPanel.getWidth(), cardReportParamPanel.getHeight()));
                paramsPanel.add(cardReportParamPanel);
            }

            if (bType24) {
                kurilkaReportParamPanel.setPreferredSize(new Dimension(kurilkaReportParamPanel.getWidth(), kurilkaReportParamPanel.getHeight()));
                paramsPanel.add(kurilkaReportParamPanel);
            }

            if (bType25) {
                kurilkaReportParamPanel.setPreferredSize(new Dimension(kurilkaReportParamPanel.getWidth(), kurilkaReportParamPanel.getHeight()));
                paramsPanel.add(kurilkaReportParamPanel);
            }

            // Type 26 has no parameters; the column is hidden after it has been emptied.
            if (bType26) {
                paramsPanel.setVisible(false);
            }

            if (bType27) {
                attendanceReportParamPanel.setPreferredSize(new Dimension(attendanceReportParamPanel.getWidth(), attendanceReportParamPanel.getHeight()));
                paramsPanel.add(attendanceReportParamPanel);
            }

            if (bType28) {
                workUniversalReportParamPanel.setPreferredSize(new Dimension(workUniversalReportParamPanel.getWidth(), workUniversalReportParamPanel.getHeight()));
                paramsPanel.add(workUniversalReportParamPanel);
            }

            if (bType29) {
                zonePresenceTimeReportParamPanel.setPreferredSize(new Dimension(zonePresenceTimeReportParamPanel.getWidth(), zonePresenceTimeReportParamPanel.getHeight()));
                paramsPanel.add(zonePresenceTimeReportParamPanel);
            }

            if (bType13) {
                guestReportParamPanel.setPreferredSize(new Dimension(guestReportParamPanel.getWidth(), guestReportParamPanel.getHeight()));
                paramsPanel.add(guestReportParamPanel);
            }

            if (bType4) {
                paramsPanel.add(apColumnCheck);
            }
            if (bType4) {
                paramsPanel.add(descColumnCheck);
            }
            if (bType10) {
                paramsPanel.add(codeKeyColumnCheck);
            }
            // The codekey description column is offered for types 4 and 10 only when the
            // USE_CODEKEY_DESC global is exactly 1.
            if (Globals.get().getInt("USE_CODEKEY_DESC") == 1 && (bType4 || bType10)) {
                paramsPanel.add(codeKeyDescColumnCheck);
            }
            if (bType4) {
                paramsPanel.add(depNestingCheck);
            }

            // The delimiter row is added for type 4, but it is shown only while depNestingCheck is
            // ticked.
            if (bType4) {
                paramsPanel.add(advancedParametersForNestedDep);
            }

            if (bType4) {
                paramsPanel.add(personalSideParamsPanel);
            }

            if (bType6 || bType10) {
                paramsPanel.add(posColumnCheck);
            }
            if (bType6 || bType10 || bType14) {
                paramsPanel.add(ruleColumnCheck);
            }
            if (bType6) {
                paramsPanel.add(fullDepNameCheck);
            }
            if (bType6) {
                paramsPanel.add(fullApNameCheck);
            }
            if (bType6) {
                paramsPanel.add(reportModePanel);
            }
            if (bType16) {
                paramsPanel.add(empLocationSettingsSwingPanelDataEditor);
            }
            // Department totals belong to type 3 alone.
            if (bType3) {
                paramsPanel.add(showDepTotalsCheck);
            }
            if (bType31) {
                ordersReportParamPanel.setPreferredSize(new Dimension(ordersReportParamPanel.getWidth(), ordersReportParamPanel.getHeight()));
                paramsPanel.add(ordersReportParamPanel);
            }

            if (bType32) {
                ordersReportInvNumberParamPanel.setPreferredSize(new Dimension(ordersReportInvNumberParamPanel.getWidth(), ordersReportInvNumberParamPanel.getHeight()));
                paramsPanel.add(ordersReportInvNumberParamPanel);
            }

            if (bType33) {
                payReportMenuItemsParamPanel.setPreferredSize(new Dimension(payReportMenuItemsParamPanel.getWidth(), payReportMenuItemsParamPanel.getHeight()));
                paramsPanel.add(payReportMenuItemsParamPanel);
            }

            if (bType34) {
                absentEmployeesListParamPanel.setPreferredSize(new Dimension(absentEmployeesListParamPanel.getWidth(), absentEmployeesListParamPanel.getHeight()));
                paramsPanel.add(absentEmployeesListParamPanel);
            }

            if (bType35) {
                zReportParamPanel.setPreferredSize(new Dimension(zReportParamPanel.getWidth(), zReportParamPanel.getHeight()));
                paramsPanel.add(zReportParamPanel);
            }

            if (bType36) {
                patrolReportParamPanel.setPreferredSize(new Dimension(patrolReportParamPanel.getWidth(), patrolReportParamPanel.getHeight()));
                paramsPanel.add(patrolReportParamPanel);
            }

            if (bType37) {
                miscPresenceReportParamPanel.setPreferredSize(new Dimension(miscPresenceReportParamPanel.getWidth(), miscPresenceReportParamPanel.getHeight()));
                paramsPanel.add(miscPresenceReportParamPanel);
            }

            if (bType38) {
                miscMesReportParamPanel.setPreferredSize(new Dimension(miscMesReportParamPanel.getWidth(), miscMesReportParamPanel.getHeight()));
                paramsPanel.add(miscMesReportParamPanel);
            }

            if (bType39) {
                guestsNameReportParamPanel.setPreferredSize(new Dimension(guestsNameReportParamPanel.getWidth(), guestsNameReportParamPanel.getHeight()));
                paramsPanel.add(guestsNameReportParamPanel);
            }

            if (bType46) {
                miscSapnlWorkTimeReportParamPanel.setPreferredSize(new Dimension(miscSapnlWorkTimeReportParamPanel.getWidth(), miscSapnlWorkTimeReportParamPanel.getHeight()));
                paramsPanel.add(miscSapnlWorkTimeReportParamPanel);
            }

            if (bType47) {
                miscSapnlWorkTimeViolationReportParamPanel.setPreferredSize(new Dimension(miscSapnlWorkTimeViolationReportParamPanel.getWidth(), miscSapnlWorkTimeViolationReportParamPanel.getHeight()));
                paramsPanel.add(miscSapnlWorkTimeViolationReportParamPanel);
            }

            if (bType48) {
                miscPayDayReportParamPanel.setPreferredSize(new Dimension(miscPayDayReportParamPanel.getWidth(), miscPayDayReportParamPanel.getHeight()));
                paramsPanel.add(miscPayDayReportParamPanel);
            }

            if (bType49) {
                miscAttReportParamPanel.setPreferredSize(new Dimension(miscAttReportParamPanel.getWidth(), miscAttReportParamPanel.getHeight()));
                paramsPanel.add(miscAttReportParamPanel);
            }

            if (bType50) {
                miscGuestTsReportParamPanel.setPreferredSize(new Dimension(miscGuestTsReportParamPanel.getWidth(), miscGuestTsReportParamPanel.getHeight()));
                paramsPanel.add(miscGuestTsReportParamPanel);
            }

            if (bType51) {
                miscPayPeriodSummaryReportParamPanel.setPreferredSize(new Dimension(miscPayPeriodSummaryReportParamPanel.getWidth(), miscPayPeriodSummaryReportParamPanel.getHeight()));
                paramsPanel.add(miscPayPeriodSummaryReportParamPanel);
            }

            if (bType52) {
                miscItemAssigmentReportParamPanel.setPreferredSize(new Dimension(miscItemAssigmentReportParamPanel.getWidth(), miscItemAssigmentReportParamPanel.getHeight()));
                paramsPanel.add(miscItemAssigmentReportParamPanel);
            }

            if (bType53) {
                miscAllowPasssReasonsReportParamPanel.setPreferredSize(new Dimension(miscAllowPasssReasonsReportParamPanel.getWidth(), miscAllowPasssReasonsReportParamPanel.getHeight()));
                paramsPanel.add(miscAllowPasssReasonsReportParamPanel);
            }

            if (bType54) {
                miscCerberReportParamPanel.setPreferredSize(new Dimension(miscCerberReportParamPanel.getWidth(), miscCerberReportParamPanel.getHeight()));
                paramsPanel.add(miscCerberReportParamPanel);
            }


            if (bType58) {
                customReportParamPanel.setPreferredSize(new Dimension(customReportParamPanel.getWidth(), customReportParamPanel.getHeight()));
                paramsPanel.add(customReportParamPanel);
            }

            if (bType59) {
                whoAccessToHwReportParamPanel.setPreferredSize(new Dimension(whoAccessToHwReportParamPanel.getWidth(), whoAccessToHwReportParamPanel.getHeight()));
                paramsPanel.add(whoAccessToHwReportParamPanel);
            }

            if (bType60) {
                miscNimelfsinZoneReportParamPanel.setPreferredSize(new Dimension(miscNimelfsinZoneReportParamPanel.getWidth(), miscNimelfsinZoneReportParamPanel.getHeight()));
                paramsPanel.add(miscNimelfsinZoneReportParamPanel);
            }

            if (bType61) {
                miscNimelfsinRuleDeviationReportParamPanel.setPreferredSize(new Dimension(miscNimelfsinRuleDeviationReportParamPanel.getWidth(), miscNimelfsinRuleDeviationReportParamPanel.getHeight()));
                paramsPanel.add(miscNimelfsinRuleDeviationReportParamPanel);
            }

            if (bType62) {
                miscStoplistReportParamPanel.setPreferredSize(new Dimension(miscStoplistReportParamPanel.getWidth(), miscStoplistReportParamPanel.getHeight()));
                paramsPanel.add(miscStoplistReportParamPanel);
            }

            if (bType63) {
                miscAzBankReportParamPanel.setPreferredSize(new Dimension(miscAzBankReportParamPanel.getWidth(), miscAzBankReportParamPanel.getHeight()));
                paramsPanel.add(miscAzBankReportParamPanel);
            }

            if (bType64) {
                customReportParamPanel.setPreferredSize(new Dimension(customReportParamPanel.getWidth(), customReportParamPanel.getHeight()));
                paramsPanel.add(customReportParamPanel);
            }

            if (bType65) {
                // These panels are sized from getSize, which gives the same width and height as
                // the getWidth and getHeight form used elsewhere.
                leroyByDayReportParamPanel.setPreferredSize(new Dimension(leroyByDayReportParamPanel.getSize()));
                paramsPanel.add(leroyByDayReportParamPanel);
            }
            if (bType66) {
                leroyTotalReportParamPanel.setPreferredSize(new Dimension(leroyTotalReportParamPanel.getSize()));
                paramsPanel.add(leroyTotalReportParamPanel);
            }

            if (bType67) {
                gstApplBlackListReportParamPanel.setPreferredSize(new Dimension(gstApplBlackListReportParamPanel.getSize()));
                paramsPanel.add(gstApplBlackListReportParamPanel);
            }

            if (bType68) {
                applsReportParamPanel.setPreferredSize(new Dimension(applsReportParamPanel.getWidth(), applsReportParamPanel.getHeight()));
                paramsPanel.add(applsReportParamPanel);
            }
            if (bType70) {
                luxoftReportParamPanel.setPreferredSize(new Dimension(luxoftReportParamPanel.getSize()));
                paramsPanel.add(luxoftReportParamPanel);
            }
            if (bType71) {
                depPassCountReportParamPanel.setPreferredSize(new Dimension(depPassCountReportParamPanel.getSize()));
                paramsPanel.add(depPassCountReportParamPanel);
            }

            if (bType73) {
                patrol2ReportParamPanel.setPreferredSize(new Dimension(patrol2ReportParamPanel.getWidth(), patrol2ReportParamPanel.getHeight()));
                paramsPanel.add(patrol2ReportParamPanel);
            }

            if (bType74) {
                mOLockersReportParamPanel.setPreferredSize(new Dimension(mOLockersReportParamPanel.getWidth(), mOLockersReportParamPanel.getHeight()));
                paramsPanel.add(mOLockersReportParamPanel);
            }
            if (bType75) {
                drugsReportParamPanel.setPreferredSize(new Dimension(drugsReportParamPanel.getWidth(), drugsReportParamPanel.getHeight()));
                paramsPanel.add(drugsReportParamPanel);
            }
            if (bType76) {
                explosivesReportParamPanel.setPreferredSize(new Dimension(explosivesReportParamPanel.getWidth(), explosivesReportParamPanel.getHeight()));
                paramsPanel.add(explosivesReportParamPanel);
            }

            // Types 77, 78 and 79 add their editor or view directly, without pinning its size.
            if (bType77) {
                paramsPanel.add(storageDeviceEventLogSettingsSwingPanelDataEditor);
            }

            if (bType78) {
                paramsPanel.add(controllersListReportView);
            }

            if (bType79) {
                paramsPanel.add(workUniversalLiteReportView);
            }

            // After removeAll and add on a container that is already showing, revalidate relays
            // out the column and repaint clears the old contents from the screen.
            paramsPanel.revalidate();
            paramsPanel.repaint();
        }
    }

    /**
     * The tab holds no unsaved data, so it always reports itself unmodified and discardChanges has
     * nothing to do.
     */
    @Override
    public boolean isTabDataModified() {
        return false;
    }

    @Override
    public void discardChanges() {
    }

    public void onRefreshClick() {
        // Reloads the shared personal data holder that canGenerate and the personal chooser read
        // from.
        Database.getPersonalDataHolder().updateFromDb();
    }

    public boolean canGenerate(Set<Integer> empSet) {
        // Same check with no extra filter, so any employee in the set is enough.
        return canGenerate(empSet, null);
    }

    /**
     * Reloads personal data from the database, then returns true as soon as one id resolves to an
     * item whose isEmp is true and that the filter accepts; with a null filter any employee
     * counts. An empty set gives false, so a report cannot start without a selection. For the set
     * {5, 9}, where 5 resolves to an item with isEmp false and 9 resolves to nothing, the result
     * is false.
     */
    public boolean canGenerate(Set<Integer> empSet, PersonalDataFilter filter) {
        boolean canGenerate = false;
        boolean noFilter = (filter == null);
        Database.getPersonalDataHolder().updateFromDb();
        PersonalDataHolder personalHolder = Database.getPersonalDataHolder();
        for (Integer id : empSet) {
            PersonalDataItem item = personalHolder.getById(id);
            if (item != null && item.isEmp()) {
                if (noFilter || filter.isFiltered(item)) {
                    canGenerate = true;
                    break;
                }
            }
        }
        return canGenerate;
    }

    public static boolean isTabEnabled() {
        // The tab is enabled only when the active user has the USER_T_REPORTS flag.
        return ActiveUser.getFlag("USER_T_REPORTS");
    }

    /**
     * Uses the same skip rules as the constructor's button loop. An unrestricted user gets true at
     * once, even if every item is disabled; a restricted user gets true only if an enabled report
     * id is in the user's list.
     */
    public static boolean hasVisibleReports() {
        if (!ActiveUser.getUser().isReportsRestriction()) return true;
        for (int i = 0; i < ReportTypes.get().getCount(); ++i) {
            ReportTypes.Item ri = ReportTypes.get().getItem(i);
            if (ri == null) continue;
            if (ri.isEnabled() == false) continue;
            if (ActiveUser.getUser().isReportsRestriction() && !ActiveUser.getUser().getReports().contains(ri.getId())) continue;
            return true;
        }
        return false;
    }

    private void showNoEntitiesInfo() {
        // Shown by onFocusGet when the user has no visible report types.
        Common.info(this, Common.getStr("ReportsTab.Info.NoAvailableEntities"));
    }

    /**
     * Shows a specific message for a missing start, a missing end, or an end that is not strictly
     * after the start, and returns false in each case. Equal values fail the last check, so a
     * start and end both at 10:00 on the same day are rejected as a wrong period.
     */
    private boolean checkSelectedDates(Date startDate, Date endDate) {
        if (startDate == null) {
            Common.info(MainWindow.get(), Common.getStr("ReportsTab.WrongTime1"));
            return false;
        }

        if (endDate == null) {
            Common.info(MainWindow.get(), Common.getStr("ReportsTab.WrongTime2"));
            return false;
        }

        if (!endDate.after(startDate)) {
            Common.info(MainWindow.get(), Common.getStr("ReportsTab.WrongPeriod"));
            return false;
        }

        return true;
    }
}

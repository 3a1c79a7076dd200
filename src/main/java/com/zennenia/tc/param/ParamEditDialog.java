/*
 * Builds the settings dialog: a left-side lazy tabbed pane of parameter tabs plus OK and Cancel
 * buttons. Each tab is registered only by class and is built on first selection by ParamTabLoader,
 * which fills it from settings, attaches the dialog's changeListener and disables it unless the
 * user may edit local settings. Tabs that report a change collect in modifiedTabs and enable the
 * buttons. OK validates those tabs and then writes them back, Cancel discards them, and closing
 * asks for confirmation. Switching tabs offers to save or discard the previous tab's unsaved
 * changes.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.OsType;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.misc.afp.AfpParamEditTab;
import com.zennenia.tc.misc.algont.param.MiscAlgontParamEditTab;
import com.zennenia.tc.misc.azbank.MiscAzbankParamEditTab;
import com.zennenia.tc.misc.cerberbadges.CerberBadgesPerimeterApsEditTab;
import com.zennenia.tc.misc.daedetector.DaeDetectorParamEditTab;
import com.zennenia.tc.misc.detmon.MiscDetmonParamTab;
import com.zennenia.tc.misc.itemassigment.MiscItemAssigmentParamTab;
import com.zennenia.tc.misc.kztraining.MiscKzTrainingParamTab;
import com.zennenia.tc.misc.mes.param.MiscMesEditTab;
import com.zennenia.tc.misc.mes.param.MiscMesParamEditTab;
import com.zennenia.tc.misc.mes.param.MiscMesPermissionsEditTab;
import com.zennenia.tc.misc.misczonedeprestr.MiscZoneDepRestrEditTab;
import com.zennenia.tc.misc.mparking.MiscMparkingParamTab;
import com.zennenia.tc.misc.neon.MiscIgsNeonParamEditTab;
import com.zennenia.tc.misc.nestle.NestleParamEditTab;
import com.zennenia.tc.misc.nexusevac.MiscNexusEvacParamEditTab;
import com.zennenia.tc.misc.nimelfsin.MiscNimelfsinParamEditTab;
import com.zennenia.tc.misc.queue.QueueEditTab;
import com.zennenia.tc.misc.sapnl.SapnlExtDbSyncEditTab;
import com.zennenia.tc.misc.sls.SlsEditTab;
import com.zennenia.tc.misc.stoplist.MiscStoplistParamEditTab;
import com.zennenia.tc.misc.tabpark.TabParkOrgsEditTab;
import com.zennenia.tc.misc.tabpark.TabParkTabsEditTab;
import com.zennenia.tc.misc.tkpp.TkppEditTab;
import com.zennenia.tc.misc.tkpp.TkppFullScreen;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.param.activedirectory.ActiveDirectoryParamEditTab;
import com.zennenia.tc.param.appl.ApplEditTab;
import com.zennenia.tc.param.badges.BadgeParamEditTab;
import com.zennenia.tc.param.biometrics.BiometricsEditTab;
import com.zennenia.tc.param.cctv.CCTVParamsEditTab;
import com.zennenia.tc.param.documents.DocumentsEditTab;
import com.zennenia.tc.param.email.EmailParamEditTab;
import com.zennenia.tc.param.extdbsyncV2.ExtDbSyncEditTab;
import com.zennenia.tc.param.hw.HwParamTab;
import com.zennenia.tc.param.ind.IndEditTab;
import com.zennenia.tc.param.ind.repos.IndContext;
import com.zennenia.tc.param.locks.LocksParamEditTab;
import com.zennenia.tc.param.max.MaxParamEditTab;
import com.zennenia.tc.param.mifare.MifareEditTab;
import com.zennenia.tc.param.monitoringparam.MonParamEditTab;
import com.zennenia.tc.param.od.ODTypesEditTab;
import com.zennenia.tc.param.OnecParamEditTab;
import com.zennenia.tc.param.operatorrights.ui.OperatorRolesEditTab;
import com.zennenia.tc.param.osdpencryptprofiles.OsdpEncryptProfilesEditTab;
import com.zennenia.tc.param.parking.ParkingEditTab;
import com.zennenia.tc.param.quarantine.QuarantineEditTab;
import com.zennenia.tc.param.scim.ScimParamTabAdapter;
import com.zennenia.tc.param.security.SecurityProfilesEditTab;
import com.zennenia.tc.param.sms.SmsParamEditTab;
import com.zennenia.tc.param.telegram.TelegramParamEditTab;
import com.zennenia.tc.param.utils.UtilsEditTab;
import com.zennenia.tc.sideparam.SideParamTypesEditTab;
import com.zennenia.tc.tools.lazytabbedpane.LazyTabbedPane;
import com.zennenia.tc.tools.lazytabbedpane.NotYetLoadedTab;
import com.zennenia.tc.tools.lazytabbedpane.TabLoader;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeListener;

import org.jspecify.annotations.NonNull;

public class ParamEditDialog extends TCDialog {

	public static final String LOCALE_TITLE = "ParamEditDialog.Title";
	private final LazyTabbedPane tabbedPane;
	private final JButton okButton;
	private final JButton cancelButton;
	private ParamEditTab activeTab;

	/**
	 * @param <T> Тип таба, который панель сможет отобразить
	 */
	public class ParamTabLoader<T extends ParamEditTab> implements TabLoader<T> {

		/**
		 * Instantiated with Class.newInstance in loadTab, so the class needs an accessible
		 * no-argument constructor.
		 */
		private final Class<T> clazz;

		public ParamTabLoader(Class<T> clazz) {
			this.clazz = clazz;
		}

		@Override
		public T loadTab() {
			try {
				T tab = clazz.newInstance();
				tab.cfgToPanel();
				tab.addChangeListener(changeListener);
				notifyLoadedTabListeners(tab);
				// Without the USER_LOCALSETTINGS_EDIT flag every tab is read-only, except
				// OperatorRolesEditTab, which stays enabled.
				if (!ActiveUser.getFlag("USER_LOCALSETTINGS_EDIT") && !(tab instanceof OperatorRolesEditTab))
					Common.enableComponents(tab, false);
				return tab;
			} catch (Exception e) {
				// Any failure while building or filling the tab is only logged, and loadTab
				// returns null.
				Common.logException(e);
			}
			return null;
		}

		/**
		 * Слушатель на событие: таб загружен. Может быть использован для ссылки на активный таб.
		 */
		private final List<Consumer<T>> loadedTabListeners = new LinkedList<>();

		/**
		 * Listeners are only ever added, never removed, so each selection of the still-unloaded
		 * tab adds one more. All of them run when it loads.
		 */
		public void addLoadedTabListener(Consumer<T> loadedTabListener) {
			loadedTabListeners.add(loadedTabListener);
		}

		public void notifyLoadedTabListeners(T tab) {
			loadedTabListeners.forEach(loadedTabListener -> loadedTabListener.accept(tab));
		}
	}

	/**
	 * Invoked by a tab's change events; the event source must be a ParamEditTab or the cast fails.
	 * Adding to the set ignores repeats, and the first change enables both buttons.
	 */
	private final ChangeListener changeListener = e -> {
		ParamEditDialog.this.modifiedTabs.add((ParamEditTab) e.getSource());
		ParamEditDialog.this.okButton.setEnabled(true);
		ParamEditDialog.this.cancelButton.setEnabled(true);
	};

	/**
	 * Табы, помеченные как модифицированные.
	 * Если какой-то таб стал модифицированным, следует добавить его в эту коллекцию, через стандартный слушатель changeListener.
	 */
	private final Set<ParamEditTab> modifiedTabs = new LinkedHashSet<>();

	public ParamEditDialog(JFrame owner) {
		super(owner, Common.getStr(LOCALE_TITLE));
		// The window never closes by itself; only the dispose calls in onWindowClose and the
		// button handlers close it, so a declined confirmation keeps it open.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setSize(new Dimension(1024, 860));
		setMinimumSize(new Dimension(1024, 860));
		setResizable(true);
		center();
		setLayout(new BorderLayout());

		// Tabs are listed down the left side and scroll instead of wrapping when they do not fit.
		tabbedPane = new LazyTabbedPane(JTabbedPane.LEFT, JTabbedPane.SCROLL_TAB_LAYOUT);
		tabbedPane.putClientProperty("JTabbedPane.tabHeight", 16);
		add(tabbedPane, BorderLayout.CENTER);

		JPanel bottomPanel = new JPanel();
		add(bottomPanel, BorderLayout.SOUTH);
		bottomPanel.setPreferredSize(new Dimension(1000, 40));
		bottomPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

		okButton = new JButton(Common.getStr("Common.ok"));
		okButton.setPreferredSize(new Dimension(200, 30));
		bottomPanel.add(okButton);
		okButton.addActionListener(e -> this.onOkClick());
		// OK starts disabled and is enabled by changeListener once any tab reports a change.
		okButton.setEnabled(false);

		cancelButton = new JButton(Common.getStr("Common.cancel"));
		cancelButton.setPreferredSize(new Dimension(200, 30));
		bottomPanel.add(cancelButton);
		cancelButton.addActionListener(e -> this.onCancelClick());

		// The order of addTab calls is the order of tabs on screen. Each condition reads a licence
		// field, a Globals integer, a Configuration boolean, the OS type or a file check.
		addTab(MonParamEditTab.class);

		// The tab needs both a licence (1C or external DB sync) and a Windows host; either licence
		// alone is enough.
		if ((ModuleManager.get().getBool(LicenceField.MODULE_1C) || ModuleManager.get().getBool(LicenceField.MODULE_EXTDBSYNC)) && Common.getOsType() == OsType.WINDOWS) {
			addTab(OnecParamEditTab.class);
		}

		addTab(CCTVParamsEditTab.class);

		// Shown with the badge licence, or when MISC_CERBERBADGES is positive even without that
		// licence.
		if (ModuleManager.get().getBool(LicenceField.MODULE_BADGE) || Globals.get().getInt("MISC_CERBERBADGES") > 0) {
			addTab(BadgeParamEditTab.class);
		}

		if (ModuleManager.get().getBool(LicenceField.MODULE_PAY)) {
			addTab(PaymentSystemEditTab.class);
		}

		// The SMS, Max and Telegram tabs share the same three-licence condition, so they appear
		// together or not at all.
		if (ModuleManager.get().getBool(LicenceField.MODULE_NOTIFICATIONS) || ModuleManager.get().getBool(LicenceField.MODULE_EVENT) || ModuleManager.get().getBool(LicenceField.MODULE_SCHOOL)) {
			addTab(SmsParamEditTab.class);
		}

		if (ModuleManager.get().getBool(LicenceField.MODULE_NOTIFICATIONS) || ModuleManager.get().getBool(LicenceField.MODULE_EVENT) || ModuleManager.get().getBool(LicenceField.MODULE_SCHOOL)) {
			addTab(MaxParamEditTab.class);
		}

		if (ModuleManager.get().getBool(LicenceField.MODULE_NOTIFICATIONS) || ModuleManager.get().getBool(LicenceField.MODULE_EVENT) || ModuleManager.get().getBool(LicenceField.MODULE_SCHOOL)) {
			addTab(TelegramParamEditTab.class);
		}

		addTab(EmailParamEditTab.class);
		addTab(PersonalParamEditTab.class);
		addTab(MifareEditTab.class);
		addTab(BiometricsEditTab.class);
		addTab(FaceRecognitionEditTab.class);

		if (ModuleManager.get().getBool(LicenceField.MODULE_ACTIVE_DIRECTORY)) {
			addTab(ActiveDirectoryParamEditTab.class);
		}

		if (ModuleManager.get().getBool(LicenceField.MODULE_WORKTIME)) {
			addTab(ODTypesEditTab.class);
		}

		if (ModuleManager.get().getBool(LicenceField.MODULE_GUEST)) {
			addTab(GuestEditTab.class);
		}

		addTab(ArchiveParamTab.class);

		if (ModuleManager.get().getBool(LicenceField.MODULE_EXTDBSYNC_LITE) || ModuleManager.get().getBool(LicenceField.MODULE_EXTDBSYNC)) {
			addTab(ExtDbSyncEditTab.class);
		}

		if (Configuration.get().getValueBoolean("EnableDnevnikRu")) {
			addTab(DnevnikEditTab.class);
		}

		if (Common.getOsType() == OsType.WINDOWS && ModuleManager.get().getBool(LicenceField.MODULE_DOCREC)) {
			addTab(RecognitionEditTab.class);
		}

		if (Configuration.get().getValueBoolean("MiscMesEnable")) {
			addTab(MiscMesEditTab.class);
		}

		if (Globals.get().getInt("MISC_MES_ENABLED") > 0) {
			addTab(MiscMesParamEditTab.class);
			addTab(MiscMesPermissionsEditTab.class);
		}

		if (Globals.get().getInt("MISC_NP_ENABLED") > 0) {
			addTab(MiscNpEditTab.class);
		}

		if (ModuleManager.get().getBool(LicenceField.MODULE_PARKING)) {
			addTab(ParkingEditTab.class);
		}

		if (Globals.get().getInt("SAPNL_VISIBLE") > 0) {
			addTab(SapnlExtDbSyncEditTab.class);
		}

		if (ModuleManager.get().getInt(LicenceField.INTEGRATION_LOCK_COUNT) > 0) {
			addTab(LocksParamEditTab.class);
		}

		if (ModuleManager.get().isKeyGuardEnabled() ||
				ModuleManager.get().isMoLockersEnabled() ||
				ModuleManager.get().isEcosEnabled()) {
			addTab(RacksParamEditTab.class);
		}

		// Shown only when SLSTools.dll exists in the application root folder.
		if (new File(Common.getRootPath() + "/SLSTools.dll").exists()) {
			addTab(SlsEditTab.class);
		}

		addTab(ZonesParamTab.class);

		addTab(ApbEditTab.class);

		if (Globals.get().getInt("MISC_GUESTTSREPORT") > 0) {
			addTab(MiscGuestTsReportEditTab.class);
		}

		if (Globals.get().getInt("MISC_ITEMSASS_ENABLED") > 0) {
			addTab(MiscItemAssigmentParamTab.class);
		}

		if (Globals.get().getInt("MISC_DETMON_ENABLED") > 0) {
			addTab(MiscDetmonParamTab.class);
		}

		if (Globals.get().getInt("MISC_CERBERBADGES") > 0) {
			addTab(CerberBadgesPerimeterApsEditTab.class);
		}

		if (Globals.get().getInt("MISC_MPARKING") > 0) {
			addTab(MiscMparkingParamTab.class);
		}

		if (Globals.get().getInt("MISC_QUEUE") > 0) {
			addTab(QueueEditTab.class);
		}

		if (Globals.get().getInt("MISC_NIMELFSIN_ENABLED") > 0) {
			addTab(MiscNimelfsinParamEditTab.class);
		}

		if (Globals.get().getInt("MISC_KZTRAINING_ENABLED") > 0) {
			addTab(MiscKzTrainingParamTab.class);
		}

		addTab(SideParamTypesEditTab.class);

		if (Globals.get().getInt("MISC_STOPLIST_GPNPD_ENABLED") > 0) {
			addTab(MiscStoplistParamEditTab.class);
		}

		if (Globals.get().getInt("MISC_IGSNEON_ENABLE") > 0) {
			addTab(MiscIgsNeonParamEditTab.class);
		}

		if (Globals.get().getInt("MISC_ALGONT_CHECKPOINT_ENABLED") > 0) {
			addTab(MiscAlgontParamEditTab.class);
		}

		if (Globals.get().getInt("MISC_AZBANK_ENABLED") > 0) {
			addTab(MiscAzbankParamEditTab.class);
		}

		if (Globals.get().getInt("MISC_NEXUSEVAC_ENABLED") > 0) {
			addTab(MiscNexusEvacParamEditTab.class);
		}

		addTab(HttpEditTab.class);

		if (ModuleManager.get().getBool(LicenceField.MODULE_GUEST)) {
			addTab(ApplEditTab.class);
		}

		if (Globals.get().getInt("MISC_TABPARK_ENABLE") > 0) {
			addTab(TabParkOrgsEditTab.class);
			addTab(TabParkTabsEditTab.class);
		}

		if (ModuleManager.get().getInt(LicenceField.API_WEBDEL) > 0) {
			addTab(WebDelegationEditTab.class);
		}

		addTab(OperatorRolesEditTab.class);

		if (TkppFullScreen.isFuncEnabled()) {
			addTab(TkppEditTab.class);
		}

		if (ModuleManager.get().getInt(LicenceField.INTEGRATION_BAS_IP_COUNT) > 0) {
			addTab(BasIpParamEditTab.class);
		}

		if (ModuleManager.get().getInt(LicenceField.INTEGRATION_TRUE_IP_COUNT) > 0) {
			addTab(TrueIpParamEditTab.class);
		}

		addTab(OsdpEncryptProfilesEditTab.class);

		addTab(IndEditTab.class);

		if (QuarantineEditTab.isTabEnabled()) {
			addTab(QuarantineEditTab.class);
		}

		if (Globals.get().getInt("MISC_ZONEDEPRESTR_ENABLED") > 0) {
			addTab(MiscZoneDepRestrEditTab.class);
		}

		if (ModuleManager.get().getInt(LicenceField.MISC_AFP) > 0) {
			addTab(AfpParamEditTab.class);
		}

		if (ModuleManager.get().getInt(LicenceField.MISC_NESTLE) > 0) {
			addTab(NestleParamEditTab.class);
		}

		if (Globals.get().getInt("DAEDETECTOR_ENABLED") > 0) {
			addTab(DaeDetectorParamEditTab.class);
		}

		if (Globals.get().getInt("MISC_BARCODE") > 0) {
			addTab(BarcodeEditTab.class);
		}

		addTab(SecurityProfilesEditTab.class);

		// Needs the OAuth2 licence value to equal exactly 1, unlike the neighbouring integer
		// checks, which accept any positive count.
		if (ModuleManager.get().getInt(LicenceField.INTEGRATION_OAUTH2) == 1) {
			addTab(OAuthParamEditTab.class);
		}

		addTab(DocumentsEditTab.class);

		addTab(HwParamTab.class);

		// Shown only to the login "Administrator", with the OAuth2 licence read without its expiry
		// check.
		if (ActiveUser.getUser().getLogin().equals("Administrator") && ModuleManager.get().getBoolIgnoreExpTimeCheck(LicenceField.INTEGRATION_OAUTH2)) {
			addTab(ScimParamTabAdapter.class);
		}

		addTab(QrAndPinGenerationParamEditTab.class);
		addTab(UtilsEditTab.class);

		// containsUnsavedChanges is read before anything else, while activeTab still points at the
		// tab being left. Example: A has edits and the user picks B, which is not loaded yet. The
		// prompt runs for A, and activeTab becomes B once B's loader runs.
		tabbedPane.addChangeListener(e -> {
			Component selectedComponent = tabbedPane.getSelectedComponent();
			boolean activeTabContainsUnsavedChanges = false;
			if (activeTab != null) {
				activeTabContainsUnsavedChanges = activeTab.containsUnsavedChanges();
			}

			if (selectedComponent instanceof NotYetLoadedTab<?>) {
				final NotYetLoadedTab<?> selectedNotLoadedTab = (NotYetLoadedTab<?>) selectedComponent;
				if (activeTabContainsUnsavedChanges) {
					askToSaveActiveTab();
				}
				//noinspection unchecked
				((ParamTabLoader) selectedNotLoadedTab.loader).addLoadedTabListener(tab -> activeTab = (ParamEditTab) tab);
			}

			if (selectedComponent instanceof ParamEditTab) {
				ParamEditTab selectedTab = (ParamEditTab) selectedComponent;
				// Reselecting the same tab never prompts; only leaving a different tab with
				// unsaved changes does.
				if (activeTab != selectedTab && activeTabContainsUnsavedChanges) {
					askToSaveActiveTab();
				}

				activeTab = selectedTab;
			}
		});

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				onWindowClose();
			}
		});
	}

	/**
	 * Делаем вид, что нажали на кнопку сохранить в диалоге
	 */
	private void askToSaveActiveTab() {
		// Answering yes applies the changes and fires the tab's change listeners, which include
		// changeListener, so the tab is recorded in modifiedTabs. Answering no discards its
		// changes.
		if (Common.askConfirm(this, Common.getStr("Common.askToSaveModifications.Text"))) {
			activeTab.applyChanges();
			activeTab.notifyChangeListeners();
		} else {
			activeTab.discardChanges();
		}
	}

	private void addTab(Class<? extends ParamEditTab> c) {
		// Used as the title when the tab class has no readable NAME field.
		String tabName = "???";
		try {
			// NAME must be a public static field. An instance field fails because get receives
			// null, and that failure is caught and logged.
			final Field tabNameField = c.getField("NAME");
			tabName = tabNameField.get(null).toString();
		} catch (Exception e) {
			Common.logException(e);
		}
		// Only a loader is added, so building the tab and loading its data wait until the tab is
		// first selected.
		tabbedPane.add(tabName, new ParamTabLoader<>(c));
	}

	public void execute() {
		setVisible(true);
	}

	/**
	 * Only tabs in modifiedTabs are written back, so unchanged or never-opened tabs keep their
	 * stored settings untouched.
	 */
	private void panelToCfg() {
		for (ParamEditTab t : modifiedTabs)
			t.panelToCfg();
	}

	/**
	 * Stops at the first modified tab whose validateData fails, and returns true when nothing was
	 * modified.
	 */
	private boolean validateTab() {
		for (ParamEditTab t : modifiedTabs)
			if (!t.validateData())
				return false;
		return true;
	}

	private void onOkClick() {
		// When validation fails the dialog stays open with its edits, yet the static listeners
		// below are notified in either outcome.
		if (validateTab()) {
			panelToCfg();
			dispose();
			// Runs after dispose and only on successful saves.
			IndContext.initOrRefresh();
		}
		notifyChangeListener();
	}

	private void onCancelClick() {
		// Every modified tab is discarded without asking for confirmation, then the dialog closes.
		for (ParamEditTab t : modifiedTabs)
			t.discardChanges();
		IndContext.initOrRefresh();
		dispose();
	}

	private void onWindowClose() {
		// With no modified tabs the dialog closes at once. Otherwise, declining the prompt returns
		// and keeps it open. Unlike Cancel, closing never calls discardChanges on the modified
		// tabs.
		if (!modifiedTabs.isEmpty() && !Common.askConfirm(this, Common.getStr("ParamEditDialog.Modified.ExitConfirm.Text"), Common.getStr("ParamEditDialog.Modified.ExitConfirm.Title"))) {
			return;
		}
		IndContext.initOrRefresh();
		dispose();
	}

	/**
	 * Static, so it is shared by every instance of the dialog and lives beyond any single one.
	 * Vector's synchronized methods guard add and remove.
	 */
	private final static Vector<ChangeListener> changeListeners = new Vector<>();

	public static void addChangeListener(ChangeListener l) {
		changeListeners.add(l);
	}

	public static void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	/**
	 * Each listener receives a null event, so none can rely on an event source.
	 */
	public static void notifyChangeListener() {
		for (ChangeListener l : changeListeners) {
			l.stateChanged(null);
		}
	}

	/**
	 * Root audit point of type MODAL, keyed by the same locale key as the dialog title.
	 */
	public static final @NonNull AuditPoint paramEditAuditPoint = AuditPoint.createRoot(AuditPointType.MODAL, LOCALE_TITLE);
}

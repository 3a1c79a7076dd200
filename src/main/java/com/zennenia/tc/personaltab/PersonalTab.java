/*
 * Runs the personnel tab of the main window: a tree of departments and people on the left, an
 * editing panel on the right, and a toolbar for adding, deleting, moving, importing, badges,
 * document recognition, card-reader and locking actions. A tree selection flows through
 * onSelectionChange into currentItems and selectionKind. dbToPanel pushes that state into both
 * panels, and panelToDb writes it back. isModified and suppressMod decide when
 * askToSaveModification offers to save; it runs before selection changes, focus loss and most bulk
 * actions. Database changes go through pooled SQL connections or a SyncTransaction, with one audit
 * record per changed object; the shared personal data holder is then reloaded, fireGlobalChange is
 * raised and the server gets async messages. Card reads from desktop readers and keys captured
 * from device logs both end in onTabCardRead, which handles the key according to the chosen reader
 * action.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.ExtFileFilter;
import com.zennenia.tc.Integration.KeyGuard.KeyGuardTabPanel;
import com.zennenia.tc.Integration.Matrix.Matrix;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.Session;
import com.zennenia.tc.audit.AuditService;
import com.zennenia.tc.audit.AuditTools;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.badges.ui.BadgePreviewDialog;
import com.zennenia.tc.badges.ui.MainBadgesFrame;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.cache.CacheController;
import com.zennenia.tc.db.orm.cache.EntityCache;
import com.zennenia.tc.db.orm.entities.Person;
import com.zennenia.tc.db.orm.entities.PersonBadge;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.provider.biotemplates.BioTemplatesProvider;
import com.zennenia.tc.db.orm.repository.DevbindingsRepo;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.RulebindingRepo;
import com.zennenia.tc.db.orm.service.PersonalEntityInheritanceService;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.devevent.DevEventListener;
import com.zennenia.tc.devevent.DevEventManager;
import com.zennenia.tc.docrecog.Document;
import com.zennenia.tc.docrecog.DocumentAbbyy;
import com.zennenia.tc.docrecog.DocumentContentAI;
import com.zennenia.tc.docrecog.DocumentRegula;
import com.zennenia.tc.docrecog.DocumentSmartId;
import com.zennenia.tc.docrecog.PreScanDialogCommon;
import com.zennenia.tc.docrecog.RecognitionComponents;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.logdb.LogFormatterInPlace;
import com.zennenia.tc.misc.personaltabfire.MiscFire;
import com.zennenia.tc.od.ODTypesManager;
import com.zennenia.tc.param.mifare.MifareCardReaderTaskWaitDialog;
import com.zennenia.tc.param.operatorrights.chooser.TreeBuilder;
import com.zennenia.tc.param.operatorrights.chooser.TreeUtils;
import com.zennenia.tc.param.scim.ScimConfig;
import com.zennenia.tc.pay.PayTools;
import com.zennenia.tc.personal.EmpSetTools;
import com.zennenia.tc.personal.EmpTools;
import com.zennenia.tc.personal.PersonalDataFiltered;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.personal.PersonalDataItemAction;
import com.zennenia.tc.personal.PersonalLocationData;
import com.zennenia.tc.personal.PersonalSelectionFrame3;
import com.zennenia.tc.personal.PersonalTree;
import com.zennenia.tc.personal.Profile;
import com.zennenia.tc.personal.lock.PersonalLockHolder;
import com.zennenia.tc.personal.lock.PersonalLockService;
import com.zennenia.tc.personal.lock.PersonalLockServiceImpl;
import com.zennenia.tc.personal.lockkey.LockKeyEvent;
import com.zennenia.tc.personal.lockkey.LockKeyEventListener;
import com.zennenia.tc.personal.lockkey.LockKeyManager;
import com.zennenia.tc.personaltab.xlsimport.ImportFrame;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.reader.mifare.VCardEmissionTask;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.nu2.EmployeeCard;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.tools.FlexComboBox;
import com.zennenia.tc.tools.KeepPathFileChooser;
import com.zennenia.tc.tools.PhotoEditPanel;
import com.zennenia.tc.tools.PhotoTools;
import com.zennenia.tc.tools.PinUtils;
import com.zennenia.tc.tools.SqlUtils;
import com.zennenia.tc.tools.editor.ObjectsChooser;
import com.zennenia.tc.ui.Consts;
import com.zennenia.tc.ui.ToolToggleButton;
import com.zennenia.tc.users.ActiveUser;
import com.zennenia.tc.users.UserTools;
import com.dralevel.reader.ReaderStateSubscriber;
import com.dralevel.reader.pcsc.PcscCardReaderTaskListener;
import com.dralevel.reader.pcsc.PcscException;
import com.dralevel.reader.pcsc.WiegandMode;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Main window tab that also listens to device log events, reader state, lock-key events and
 * employee location updates. onFocusGet and onFocusLost add and remove the lock-key listener and
 * switch reader emission mode as a pair, so the two must stay balanced.
 */
public class PersonalTab extends MainWindowTab
		implements DevEventListener, ReaderStateSubscriber, LockKeyEventListener, PersonalLocationData.EmpListener {

	/**
	 * Message key for lock and unlock failures; the failure's cause message is passed to it as the
	 * argument.
	 */
	private static final String ERROR_KEY = "PersonalTab.PersonalLockDialog.Error";
	private final PersonalLockHolder personalLockHolder = Database.getPersonalLockHolder();
	private final RulebindingRepo rulebindingRepo = RepositoryProvider.getInstance().getRepository(
			RulebindingRepo.class);
	private final DevbindingsRepo devbindingsRepo = RepositoryProvider.getInstance().getRepository(
			DevbindingsRepo.class);
	private final Globals globals = Globals.get();
	/**
	 * The lock service is built on the same holder instance that refresh reloads from the
	 * database.
	 */
	private final PersonalLockService personalLockService = new PersonalLockServiceImpl(
			personalLockHolder,
			rulebindingRepo,
			globals
	);

	public static String ICON_NAME = "icon-tab-personal.png";
	public static String ICON_TEXT = Common.getStr("PersonalTab.IconText");
	public static String TOOLTIP_TEXT = Common.getStr("PersonalTab.Title");

	private TopPanel topPanel;
	private MainPersonalTree personalTree;
	private PersonalDataFiltered personalDataFiltered;
	private JSplitPane splitPane;
	private PersonalRightPanel rightPanel;

	/**
	 * Items last loaded into the panels from the tree selection. It is null when nothing is
	 * loaded, for example after onFocusGet clears it or after a failed add. Most single-object
	 * handlers use element 0 as the selected item.
	 */
	private PersonalDataItem[] currentItems;

	/**
	 * Counts of the selected kinds. onSelectionChange briefly points it at the previous selection
	 * so that a pending save still works on the old items.
	 */
	private MainPersonalTree.SelectionKind selectionKind;

	/**
	 * isModified becomes true after an edit in the parameter panels; it enables Apply and Discard
	 * and triggers the save prompt. While suppressMod is set, setModified(true) is ignored, so
	 * programmatic panel reloads do not count as edits.
	 */
	private boolean isModified;
	private boolean suppressMod;
	/**
	 * These rights and the unlock-key setting are read once in the constructor and are not re-read
	 * later.
	 */
	private boolean canEditAccessParameters;
	private boolean canEditHrParameters;
	private boolean unlockKeyEditing;

	// capture keys feature
	private String captureKeysLastKey;
	/**
	 * Last key accepted by onLog and its time in milliseconds, used by the two-second repeat
	 * filter.
	 */
	private long captureKeysLastKeyTime;
	/**
	 * Output file that is open only while COPY_TO_FILE is the reader action;
	 * onCardReaderActionChanged closes it when the action changes. captureKeyLastWrittenToStream
	 * suppresses consecutive repeats of the same key.
	 */
	private PrintStream captureKeyStream = null;
	private String captureKeyLastWrittenToStream = null;
	/**
	 * Set when a watched global setting changed while edits were pending; onApplyClick reloads the
	 * panel afterwards and clears it.
	 */
	private boolean needUpdateUI;
	/**
	 * Root audit point of the tab; every button audit point created here is a child of it.
	 */
	private final @NonNull AuditPoint auditPoint = AuditPoint.createRoot(AuditPointType.TAB, "PersonalTab.IconText");

	public PersonalTab() {
		super();
		topPanel = new TopPanel();
		// The right panel gets the tab's audit point so that its own audit points nest under the
		// tab.
		rightPanel = new PersonalRightPanel(auditPoint);
		createPersonalTree();
		setLayout(new BorderLayout());

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(rightPanel, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false);
		splitPane.setLeftComponent(personalTree);
		splitPane.setRightComponent(panel);
		// Divider position kept in the session; 0 or less, such as a value never saved, keeps the
		// default split.
		int splitPanelLocation = Session.getParamI("PersonalTab.SplitPanelLocation");
		if (splitPanelLocation > 0) {
			splitPane.setDividerLocation(splitPanelLocation);
		}
		// Every divider move is stored, so the next construction starts from the same split.
		splitPane.addPropertyChangeListener("dividerLocation", pce -> Session.setParam("PersonalTab.SplitPanelLocation",
				splitPane.getDividerLocation()));

		add(topPanel, BorderLayout.NORTH);
		add(splitPane, BorderLayout.CENTER);

		addActionListenersToTopPanel();
		addActionListenersToCommonPanel();
		addActionListenersToRightPanel();

		// Any edit in the parameter tabs marks the tab modified (unless suppressMod is set) and
		// refreshes the Apply and Discard buttons.
		rightPanel.getParamTabbedPane().addNotifierListener(() -> {
			setModified(true);
			updateControlsState();
		});

		// Type selector changes go through onEmpTypeChange, which may refuse the change and revert
		// the selector.
		rightPanel.getParamTabbedPane().getCommonParamPanel().getEmpTypeSelector().addNotifierListener(this::onEmpTypeChange);
		ODTypesManager.get().addNotifierListener(this::updateODEditor);

		canEditAccessParameters = ActiveUser.getFlag("USER_T_PERSONAL_ACCESS");
		canEditHrParameters = ActiveUser.getFlag("USER_T_PERSONAL_EDIT");
		// A value of exactly 1 lets scanned keys replace a key that LockKeyManager has set; any
		// other value leaves such keys untouched in onTabCardRead.
		unlockKeyEditing = Globals.get().getInt("SALTO_UNLOCK_KEY_EDITING") == 1;

		DesktopReadersManager.get().addStateSubscriber(this);

		selectionKind = personalTree.getSelectionKind();

		// Reacts only to AD_ENABLED and USE_CODEKEY_DESC, and only while this tab is selected.
		// With no pending edits, the panel is reloaded later on the event thread under
		// suppressMod. With pending edits, the reload waits in needUpdateUI until Apply, so the
		// user's unsaved values are not replaced.
		Globals.get().addEntityListener((paramName) -> {
			if ((paramName.equals("AD_ENABLED") || paramName.equals("USE_CODEKEY_DESC")) &&
					MainWindow.get().isTabSelected(PersonalTab.this)) {
				if (!isModified) {
					SwingUtilities.invokeLater(() -> {
						suppressMod = true;
						dbToPanel();
						suppressMod = false;
					});
				} else {
					needUpdateUI = true;
				}
			}
		});
	}

	@Override
	public JPanel getTabPanel() {
		return this;
	}

	@Override
	public void onFocusGet() {
		// Listeners are told to rebuild from the holder first. currentItems is cleared and the
		// editors are marked unloaded so that dbToPanel starts from an empty selection.
		Database.getPersonalDataHolder().fireGlobalChange();

		currentItems = null;

		// The divider is read before the reload and set again with invokeLater, after the pending
		// layout events, so the reload does not move it.
		int iSplitLocation = splitPane.getDividerLocation();

		rightPanel.getParamTabbedPane().setEditorsLoaded(false);

		dbToPanel();

		// Selection saved by onFocusLost as comma-separated ids; for example "12,40" becomes {12,
		// 40}. A malformed entry is logged and no selection is restored.
		String sSelection = Session.getParam("PersonalTab.Selection");
		if ((sSelection != null) && (sSelection.length() > 0)) {
			try {
				String[] aSelectionArr = sSelection.split(",");
				int[] aSelectionIntArr = new int[aSelectionArr.length];
				for (int iIdx = 0; iIdx < aSelectionArr.length; iIdx++) {
					aSelectionIntArr[iIdx] = Integer.parseInt(aSelectionArr[iIdx]);
				}
				selectObjects(aSelectionIntArr);
			} catch (Exception x) {
				Common.logException(x);
			}
		}

		// Emission mode is turned on only for the two actions that write a key into the current
		// item, as in onCardReaderActionChanged.
		CardReaderAction eAction = topPanel.getCardReadActionPanel().getSelectedAction();
		if (eAction == CardReaderAction.SET_FOR_CURRENT || eAction == CardReaderAction.ADD_TO_CURRENT) {
			DesktopReadersManager.get().getMifareCardReader().setEmissionMode(true);
		}

		// Removed again in onFocusLost.
		LockKeyManager.get().addLockKeyEventListener(this);

		updateControlsState();
		topPanel.updateKeyActionPanelState();

		SwingUtilities.invokeLater(() -> splitPane.setDividerLocation(iSplitLocation));

		// Shows a warning after the tab is displayed when the user can see no tree entity at all.
		if (!hasVisibleEntities()) {
			SwingUtilities.invokeLater(this::showNoEntitiesInfo);
		}
	}

	@Override
	public void onFocusLost() {
		// Pending edits are offered for saving before focus leaves, and location updates for the
		// selected employee stop.
		personalTree.reset();
		askToSaveModification();

		disableEmpEvents();

		// The ids are saved even when the list is empty, so an empty string replaces an older
		// saved selection; items 12 and 40 are saved as "12,40".
		String sSessionSelection = "";
		if ((currentItems != null) && (currentItems.length > 0)) {
			StringBuffer sb = new StringBuffer();
			sb.append(currentItems[0].id);
			for (int i = 1; i < currentItems.length; i++) {
				sb.append(",");
				sb.append(currentItems[i].id);
			}
			sSessionSelection = sb.toString();
		}
		Session.setParam("PersonalTab.Selection", sSessionSelection);

		DesktopReadersManager.get().getMifareCardReader().setEmissionMode(false);

		LockKeyManager.get().removeLockKeyEventListener(this);
	}

	@Override
	public boolean isTabDataModified() {
		return isModified;
	}

	@Override
	public void discardChanges() {
		onDiscardClick();
	}

	/**
	 * Builds the tree over a filtered view of the personal data. Selection changes go to
	 * onSelectionChange, and while the tree loads the main window glass pane shows the loading
	 * cursor and blocks input.
	 */
	private PersonalTree createPersonalTree() {
		personalDataFiltered = new PersonalDataFiltered();
		personalTree = new MainPersonalTree(personalDataFiltered);
		personalTree.setBorder(new EmptyBorder(10, 5, 5, 5));
		personalTree.setMinimumSize(new Dimension(300, 100));

		personalTree.addSelectionListener(this::onSelectionChange);
		personalTree.addLoadingListener(isLoading -> {
			if (isLoading) {
				MainWindow.get().getGlassPane().setCursor(Consts.LOADING_CURSOR);
				MainWindow.get().getGlassPane().setVisible(true);
			} else {
				MainWindow.get().getGlassPane().setCursor(Consts.DEFAULT_CURSOR);
				MainWindow.get().getGlassPane().setVisible(false);
			}
		});

		return personalTree;
	}

	/**
	 * suppressMod is held for the whole switch so that loading the panels for the new items does
	 * not count as an edit.
	 */
	protected void onSelectionChange(PersonalDataItem xSelection) {
		suppressMod = true;
		stopBlinkSearchingCodekey();

		// At this point the tree already holds the new selection, but currentItems still holds the
		// old items. selectionKind is set back to the old kind so that a save from
		// askToSaveModification writes the old items with their own kind. Only after that are the
		// kind and the items switched to the new selection.
		selectionKind = personalTree.getPreviousSelectionKind();
		rightPanel.setSelectionKind(selectionKind);

		askToSaveModification();
		selectionKind = personalTree.getSelectionKind();
		rightPanel.setSelectionKind(selectionKind);
		currentItems = personalTree.getCurrentItems();
		// Editors are marked unloaded so that dbToPanel loads them fresh for the new items.
		rightPanel.getParamTabbedPane().setEditorsLoaded(false);
		dbToPanel();
		updateControlsState();
		suppressMod = false;
		// Location events follow the selection: one employee, vehicle or guest subscribes, and
		// anything else unsubscribes.
		updateEmpEventsSubscribeState();
	}

	/**
	 * Apply and Discard are enabled exactly when isModified is true.
	 */
	private void updateControlsState() {
		rightPanel.getApplyButton().setEnabled(isModified);
		rightPanel.getDiscardButton().setEnabled(isModified);
	}

	/**
	 * Clearing the flag always applies; setting it is dropped while suppressMod is on. Every
	 * change that does apply also resets the tree.
	 */
	private void setModified(boolean aModified) {
		if (aModified && suppressMod) {
			return;
		}

		personalTree.reset();

		isModified = aModified;
	}

	/**
	 * Getters for optional toolbar buttons may return null, so each of those buttons is wired only
	 * when present.
	 */
	private void addActionListenersToTopPanel() {
		topPanel.getAddDepButton().addActionListener(event -> onAddDepClick());
		topPanel.getAddEmpButton().addActionListener(e -> onAddEmpClick());
		topPanel.getDelButton().addActionListener(e -> onDelClick());
		topPanel.getRefreshButton().addActionListener(e -> onRefreshClick());

		if (topPanel.getGenerateEmpCardButton() != null) {
			topPanel.getGenerateEmpCardButton().addActionListener(e -> onGenerateEmpCard());
		}
		if (topPanel.getxBadgesEditButton() != null) {
			topPanel.getxBadgesEditButton().addActionListener(e -> onBadgesEditClick());
		}
		if (topPanel.getxBadgesPrintButton() != null) {
			topPanel.getxBadgesPrintButton().addActionListener(e -> onBadgesPrintClick());
		}
		if (topPanel.getxImportButton() != null) {
			topPanel.getxImportButton().addActionListener(e -> onImportClick());
		}
		if (topPanel.getNotificationButton() != null) {
			topPanel.getNotificationButton().addActionListener(e -> onNotifyButtonClick());
		}
		if (topPanel.getRecognButton() != null) {
			topPanel.getRecognButton().addActionListener(e -> onRecognClick());
		}
		if (topPanel.getCaptureKeysButton() != null) {
			topPanel.getCaptureKeysButton().addActionListener(e -> onCaptureKeysClick());
		}
		if (topPanel.getCardReadActionPanel() != null) {
			topPanel.getCardReadActionPanel().addActionListener(e -> onCardReaderActionChanged());
		}
		if (topPanel.getMiscFireButton() != null) {
			topPanel.getMiscFireButton().addActionListener(e -> miscFireClicked());
		}
		if (topPanel.getvCardEmissionButton() != null) {
			topPanel.getvCardEmissionButton().addActionListener(e -> onvCardEmissionButtonClick());
		}
		if (topPanel.getLockButton() != null) {
			topPanel.getLockButton().addActionListener(e -> onLockButtonClick());
		}
		if (topPanel.getUnlockButton() != null) {
			topPanel.getUnlockButton().addActionListener(e -> onUnlockButtonClick());
		}
	}

	private void addActionListenersToCommonPanel() {
		rightPanel.getParamTabbedPane().getCommonParamPanel().getLockKeyUpdateButton().addActionListener(e -> onLockKeyUpdateButtonClicked());
		rightPanel.getParamTabbedPane().getCommonParamPanel().getLockKeyResetButton().addActionListener(e -> onLockKeyResetButtonClicked());
		rightPanel.getParamTabbedPane().getCommonParamPanel().getChaParentButton().addActionListener(e -> onParentChangeClick());
	}

	private void addActionListenersToRightPanel() {
		rightPanel.getApplyButton().addActionListener(e -> onApplyClick());
		rightPanel.getDiscardButton().addActionListener(e -> onDiscardClick());
	}

	private void onAddDepClick() {
		// Adding a department uses a fixed audit key. Adding an employee uses the tooltip key that
		// TopPanel picks for the current selection and its parent.
		AuditPoint ap = AuditPoint.createNonNull(AuditPointType.BUTTON, "PersonalTab.addDep", auditPoint);
		addEmpOrDep(ap, false, null, null);
	}

	private void onAddEmpClick() {
		PersonalDataItem parentItem = null;
		if (currentItems != null) {
			parentItem = personalTree.getById(currentItems[0].parentId);
		}
		String buttonLocale = TopPanel.getEmpButtonToolTipTextLocale(selectionKind, parentItem);
		AuditPoint ap = AuditPoint.createNonNull(AuditPointType.BUTTON, buttonLocale, auditPoint);

		addEmpOrDep(ap, true, null, null);
	}

	/**
	 * Creates one employee or department under the department of the first selected item and
	 * returns its new id. It returns -1 when nothing is selected, the server is not connected, the
	 * user cancels the name prompt, a duplicate name is declined, or the OLCAOValidator check
	 * fails. reqName skips the prompt only for plain employees and departments. A non-empty
	 * externalDescription is written in the same transaction, with its own audit record.
	 */
	private int addEmpOrDep(@NonNull AuditPoint addAuditPoint, boolean bEmp, @Nullable String reqName, @Nullable String externalDescription) {
		if ((currentItems == null) || (currentItems.length < 1)) {
			return -1;
		}
		if (Server.get().showErrorIfNotConnected()) {
			return -1;
		}
		// Expanded departments are captured before the holder reloads and are expanded again
		// before the new item is selected.
		int[] aExpandedDeps = personalTree.getExpandedDeps();

		PersonalDataItem xCurrentItem = currentItems[0];
		askToSaveModification();

		String sName;
		// The parent is the department that getDepId gives for the first selected item. The new
		// object takes that department's emp type; a root item or an unknown department falls back
		// to EMP.
		int parentId = xCurrentItem.getDepId();
		PersonalDataItem parentItem = Database.getPersonalDataHolder().getById(parentId);
		PersonalDataItem.EmpType eEmpType;
		if (xCurrentItem.isRoot() || parentItem == null) {
			eEmpType = PersonalDataItem.EmpType.EMP;
		} else {
			eEmpType = parentItem.getEmpType();
		}
		// Where the name comes from: auto types ask for a number, guests get a generated name, and
		// plain employees and departments use reqName or ask. A null from the prompt means cancel
		// and returns -1.
		if (bEmp) {
			if ((eEmpType == PersonalDataItem.EmpType.AUTO_OFFICIAL) || (eEmpType == PersonalDataItem.EmpType.AUTO_PERSONAL)) {
				sName = Common.askForString(MainWindow.get(), Common.getStr("PersonalTab.newAutoNumber"));
			} else if (eEmpType == PersonalDataItem.EmpType.GUEST) {
				sName = Database.getPersonalDataHolder().genNewGuestName();
			} else {
				sName = (reqName == null) ? Common.askForString(MainWindow.get(), Common.getStr("PersonalTab.newEmpName")) : reqName;
			}
		} else {
			sName = (reqName == null) ? Common.askForString(MainWindow.get(), Common.getStr("PersonalTab.newDepName")) : reqName;
		}
		if (sName == null) {
			return -1;
		}
		// Names must be 1 to 200 characters; an invalid name shows the matching error and asks
		// the user again by recursion without the requested name.
		if ((sName.isEmpty()) || (sName.length() > 200)) {
			String sError;
			if (bEmp) {
				if ((eEmpType == PersonalDataItem.EmpType.AUTO_OFFICIAL) || (eEmpType == PersonalDataItem.EmpType.AUTO_PERSONAL)) {
					sError = Common.getStr("PersonalTab.badAutoNumber");
				} else {
					sError = Common.getStr("PersonalTab.badEmpName");
				}
			} else {
				sError = Common.getStr("PersonalTab.badDepName");
			}
			Common.error(MainWindow.get(), sError);
			return addEmpOrDep(addAuditPoint, bEmp, null, externalDescription);
		}

		// A department may not take the localized title of the QR root; the user is told and the
		// method runs again.
		if (!bEmp) {
			String qrCodesLocale = Common.getStr("PersonalTab.Title.QrRoot");
			if (sName.equals(qrCodesLocale)) {
				Common.error(MainWindow.get(), Common.getStr("PersonalTab.Import.Dialog.WrongDepName") + sName);
				return addEmpOrDep(addAuditPoint, bEmp, reqName, externalDescription);
			}
		}

		// A duplicate employee name is accepted only after confirmation; a department name is not
		// checked for duplicates.
		if (bEmp) {
			if (Database.getPersonalDataHolder().searchByName(sName) != null) {
				if (!Common.askConfirm(MainWindow.get(), Common.getStr("PersonalTab.nameExists"), Common.getStr("Common.confirmTitle"))) {
					return -1;
				}
			}
		}

		// Expiry is built as a SQL literal: "NULL" unless MISC_AUTOEXPTIME is positive. In that
		// case it is now plus that many seconds, quoted; for example 86400 gives a quoted datetime
		// one day ahead.
		String sSqlExptime = "NULL";
		if (bEmp) {
			if (Globals.get().getInt("MISC_AUTOEXPTIME") > 0) {
				Calendar c = Common.createCalendar();
				c.setTime(new Date());
				c.add(Calendar.SECOND, Globals.get().getInt("MISC_AUTOEXPTIME"));
				sSqlExptime = "'" + Common.formatDatetime(c.getTime()) + "'";
			}
		}

		PersonalRepo personalRepo = RepositoryProvider.getInstance().getRepository(PersonalRepo.class);
		// The department's default badges go into the new row; a verification PIN is generated for
		// employees only.
		PersonBadge badges = personalRepo.getDefaultBadges(parentId);
		String pinCode = bEmp ? PinUtils.generateVerificationPin() : null;
		// OLCAOValidator checks the selected item. On failure the tree is refreshed before
		// returning -1.
		if (bEmp) {
			if (!OLCAOValidator.validate(xCurrentItem)) {
				Common.error(this, Common.getStr("PersonalTab.LimitsAccessObject.UnableToAdd"));
				refresh();
				return -1;
			}
		}

		int id = -1;
		String sType = bEmp ? "EMP" : "DEP";
		Person person = new Person(parentId, sType, eEmpType, sName, "",
				Person.Status.AVAILABLE, new Date(), sSqlExptime,
				badges, pinCode);
		// Audit values use employee or department fields; the parent name is null when the parent
		// item is missing.
		AuditValuesMap newValues = new AuditValuesMap();
		String name = person.getName();
		String parentName = (parentItem == null) ? null : parentItem.name;
		AuditDescription auditDescription;
		AuditObject auditObject;
		if (bEmp) {
			auditDescription = AuditDescription.of(AuditAction.EMP_CREATE, name, parentName);
			String type = person.getEmpType().toEmpString();
			newValues.add(AuditTools.getEmpNameField(person.getEmpType()), name);
			newValues.add(AuditField.EMP_TYPE, type);
			newValues.add(AuditField.EMP_PARENT, parentName);
			auditObject = AuditObject.getEmp(person);
		} else {
			auditDescription = AuditDescription.of(AuditAction.DEP_CREATE, name, parentName);
			String type = person.getEmpType().toDepString();
			newValues.add(AuditField.DEP_NAME, name);
			newValues.add(AuditField.DEP_TYPE, type);
			newValues.add(AuditField.DEP_PARENT, parentName);
			auditObject = AuditObject.getDep(person);
		}

		AuditLog.AuditLogBuilder auditLogBuilder = AuditLog.builder(addAuditPoint, auditDescription)
				.newValues(newValues)
				.firstObject(auditObject);

		SqlConnection xSqlConnection = null;
		try {
			// The row insert, its creation audit, inherited bindings for departments, and the
			// optional description update with its audit all use one SyncTransaction and are
			// committed together at the end.
			try (SyncTransaction transaction = new SyncTransaction()) {
				transaction.execute(connection -> personalRepo.addPerson(connection, person));
				// The id is read after addPerson, so the audit link and all later steps use the id
				// the database assigned.
				id = person.getId();

				AuditLog auditLog = auditLogBuilder.objLink(person.getId()).build();
				transaction.audit(auditLog);

				if (!bEmp) {
					transaction.execute(connection -> new PersonalEntityInheritanceService().addBindings(connection, person));
				}

				if (externalDescription != null && !externalDescription.isEmpty()) {
					transaction.update("UPDATE PERSONAL SET DESCRIPTION = ? WHERE ID = ?", externalDescription, id);

					AuditValuesMap newValues1 = new AuditValuesMap();
					AuditDescription auditDescription1;
					if (bEmp) {
						auditDescription1 = AuditDescription.of(AuditAction.EMP_UPDATE, person.getName());
						newValues1.add(AuditField.EMP_DESCRIPTION, externalDescription);
					} else {
						auditDescription1 = AuditDescription.of(AuditAction.DEP_UPDATE, person.getName());
						newValues1.add(AuditField.DEP_DESCRIPTION, externalDescription);
					}
					AuditLog updateDescriptionAuditLog = AuditLog.builder(addAuditPoint, auditDescription1)
							.newValues(newValues1)
							.firstObject(auditObject)
							.objLink(id)
							.build();
					transaction.audit(updateDescriptionAuditLog);
				}

				transaction.commit();
			}

			// The steps below run after the commit on a pooled connection. A failure here is
			// reported as a database error even though the new row already exists.
			xSqlConnection = SqlPool.alloc();
			// The holder is reloaded and listeners notified before the tree selects the new id, so
			// getById can find it.
			Database.getPersonalDataHolder().updateFromDbAfterAdding();
			Database.getPersonalDataHolder().fireGlobalChange();

			if (Globals.get().getInt("SALTO_SHIP_ENABLED") == 1) {
				SaltoAccessEditor.saltoUserSync(id, xSqlConnection);
			}

			// A failure to set default permissions is only logged; the new employee is kept.
			if (bEmp) {
				try {
					EmpTools.setDefaultPermissions(id, parentId);
				} catch (Exception xE) {
					Common.logException(xE);
					xE.printStackTrace();
				}
			}
			if (bEmp) {
				PayTools.createDefaultAccsForNewEmp(id);
			}

			if (!bEmp) {
				if (Globals.get().getInt("MISC_AUTOALLOWNEWDEP") != 0) {
					UserTools.addAllowedDepToAllRestrictedUsers(id, ActiveUser.getUser().getId());
				}
			}

			// Editors that exist only in some configurations store their current values for the
			// new id.
			if ((rightPanel.getParamTabbedPane().getMiscAvtoCntRestrEditor() != null) && (id != -1)) {
				rightPanel.getParamTabbedPane().getMiscAvtoCntRestrEditor().applyAsNew(id);
			}
			if ((rightPanel.getParamTabbedPane().getMiscPassCountRestrictionsEditor() != null) && (id != -1)) {
				rightPanel.getParamTabbedPane().getMiscPassCountRestrictionsEditor().applyAsNew(id);
			}
			personalTree.expandDeps(aExpandedDeps);
			personalTree.setSelection(Database.getPersonalDataHolder().getById(id));
		} catch (Exception xE) {
			Common.logException(xE);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			currentItems = null;
		} finally {
			SqlPool.release(xSqlConnection);
		}
		// The Salto sync, the employees-updated message and the tree reset run whether or not the
		// steps above failed.
		saltoShipSync();
		if (bEmp) {
			sendAsyncEmpsUpdated();
		}
		personalTree.reset();

		return id;
	}

	protected void onDelClick() {
		// Deletes the selection after confirmation by marking rows FIRED and removing their links.
		// A selection of plain objects is checked item by item. Any other selection walks every
		// AVAILABLE entry in each selected subtree with CollectIdAction, which throws
		// IllegalArgumentException to stop at the first forbidden entry: a root department, an
		// entry the user cannot edit, or the SCIM root department.
		AuditPoint delAuditPoint = AuditPoint.createNonNull(AuditPointType.BUTTON, "PersonalTab.del", auditPoint);

		if ((currentItems == null) || (currentItems.length < 1) || (selectionKind.isNothing())) {
			return;
		}
		if (Server.get().showErrorIfNotConnected()) {
			return;
		}

		if (!Common.askConfirm(MainWindow.get(), Common.getStr("PersonalTab.delete"),
				Common.getStr("PersonalTab.deleteTitle"))) {
			return;
		}

		askToSaveModification();

		ScimConfig scimConfig = new ScimConfig();
		// SCIM root department id from the settings, or -1 when the setting is absent.
		int scimRootDepartmentId = Globals.get().getIntOptional(scimConfig.getDepartmentIdConfigKey()).orElse(-1);

		int[] aExpandedDeps = personalTree.getExpandedDeps();
		Set<Integer> deps = new HashSet<>();
		Set<Integer> emps = new HashSet<>();

		final Profile userProfile = ActiveUser.getUser();
		// Each item is checked against its department, and the first refused item cancels the
		// whole delete.
		if (selectionKind.isOnlyObjs()) {
			for (PersonalDataItem item : currentItems) {
				if (!userProfile.canEditPersonalDataItem(item.getDepId())) {
					Common.error(MainWindow.get(), Common.getStr("PersonalTab.delete.cannotDelRestriction", item.name));
					return;
				}
				if (item.isEmp()) {
					emps.add(item.id);
				} else {
					deps.add(item.id);
				}
			}
		} else {
			class CollectIdAction implements PersonalDataItemAction {
				public Set<Integer> xEmpIds;
				public Set<Integer> xDepIds;

				final boolean isDepRestriction = ActiveUser.getUser().isDepRestriction();

				public CollectIdAction(Set<Integer> empSet, Set<Integer> depSet) {
					xEmpIds = empSet;
					xDepIds = depSet;
				}

				@Override
				public void doAction(PersonalDataItem xTarget) {
					int id = xTarget.id;
					if (xTarget.isEmp()) {
						if (!userProfile.canEditPersonalDataItem(xTarget.getDepId())) {
							throw new IllegalArgumentException(Common.getStr("PersonalTab.delete.cannotDelRestriction"));
						}
						xEmpIds.add(id);
					} else {
						if (xTarget.isRoot()) {
							throw new IllegalArgumentException(Common.getStr("PersonalTab.delete.cannotDelSpecDep"));
						}
						if (isDepRestriction && !userProfile.canEditPersonalDataItem(xTarget.getDepId())) {
							throw new IllegalArgumentException(Common.getStr("PersonalTab.delete.cannotDelRestriction"));
						}
						if (id == scimRootDepartmentId) {
							throw new IllegalArgumentException(Common.getStr("PersonalTab.delete.cannotDelScimRootDepartment"));
						}
						xDepIds.add(id);
					}
				}
			}

			var action = new CollectIdAction(emps, deps);
			var repo = RepositoryProvider.getInstance().getRepository(PersonalRepo.class);
			try {
				for (var item : currentItems) {
					repo.getSubTreeFiltered(item, "STATUS='AVAILABLE'").forEach(action::doAction);
				}
			} catch (IllegalArgumentException e) {
				Common.error(MainWindow.get(), e.getMessage());
				return;
			}
		}

		// With MISC_PERSONALTAB_FIREBUTTON on, MiscFire may remove ids from both sets before
		// anything is deleted.
		if (Globals.get().getInt("MISC_PERSONALTAB_FIREBUTTON") > 0) {
			MiscFire.filterObjectsToDelete(deps);
			MiscFire.filterObjectsToDelete(emps);
		}

		if ((deps.size() < 1) && (emps.size() < 1)) {
			return;
		}

		SqlConnection connection = null;
		try {
			// Employees who are enabled application users cannot be deleted; the first one found
			// stops the delete and names its login. Below 1000 ids the query is narrowed with an
			// IN list; otherwise all enabled users are read and checked against the set in memory.
			if (emps.size() > 0) {
				connection = SqlConnectionFactory.createSqlConnection();
				String query = "SELECT ID, USER_LOGIN FROM PERSONAL WHERE USER_ENABLED=1";
				if (emps.size() < 1000) {
					query += emps.stream().map(String::valueOf).collect(Collectors.joining(",", " AND ID IN (", ")"));
				}
				ResultSet result = connection.query(query);
				while (result.next()) {
					int id = result.getInt("ID");
					if (emps.contains(id)) {
						String sUsername = Common.bytesToStr(result.getBytes("USER_LOGIN"));
						result.close();
						Common.error(MainWindow.get(), Common.getStr("PersonalTab.delete.cannotDelEmpAttUser") + " " + sUsername);
						return;
					}
				}
			}
		} catch (SQLException e) {
			// A query failure is shown, but the method goes on to the next confirmation.
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb") + ": " + e.getMessage());
		} finally {
			if (connection != null) {
				connection.close();
				connection = null;
			}
		}

		// Deleting more than one object needs a second, stronger confirmation.
		int count = emps.size() + deps.size();
		if (count > 1 && !Common.askImportantConfirm(MainWindow.get(),
				Common.getStr("PersonalTab.delete.All"), Common.getStr("PersonalTab.deleteTitle"))) {
			return;
		}

		if (Server.get().showErrorIfNotConnected()) {
			return;
		}

		// removedIds starts as all employees. The ids deleteEmps kept are then removed and the
		// deleted departments added, which gives the ids the holder drops.
		Set<Integer> removedIds = new HashSet<>(emps);
		SqlConnection xSqlConnection = null;
		try {
			String sDatetime = Common.formatDatetime(new Date());

			xSqlConnection = SqlPool.alloc();

			Set<Integer> undeletedEmps = deleteEmps(xSqlConnection, delAuditPoint, emps, sDatetime);
			removedIds.removeAll(undeletedEmps);

			// Every department on the tree path of a kept employee's parent is taken out of deps,
			// so no department above a kept employee is fired. For a kept employee in department C
			// under A and B, A, B and C are all kept.
			Set<Integer> excludeDeps = new HashSet<>();
			for (Integer emp : undeletedEmps) {
				PersonalDataItem[] items = Database.getPersonalDataHolder()
						.getTreePath(Database.getPersonalDataHolder().getById(Database.getPersonalDataHolder().getById(emp).parentId));
				if (items != null) {
					for (PersonalDataItem item : items) {
						excludeDeps.add(item.id);
					}
				}
			}
			for (Integer xDep : excludeDeps) {
				deps.remove(xDep);
			}
			deleteDeps(xSqlConnection, delAuditPoint, deps, sDatetime);
			removedIds.addAll(deps);
		} catch (Exception xE) {
			Common.logException(xE);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			removedIds = null;
		} finally {
			SqlPool.release(xSqlConnection);
		}
		// The holder, the listeners and the expanded nodes are updated even when the delete
		// failed.
		Database.getPersonalDataHolder().updateFromDbAfterRemoving(removedIds);
		Database.getPersonalDataHolder().fireGlobalChange();
		personalTree.expandDeps(aExpandedDeps);

		try {
			// All employee ids, kept ones included, go into one async list message; a send failure
			// is ignored.
			int[] iEmpArr = new int[emps.size()];
			int i = 0;
			for (Integer id : emps) {
				iEmpArr[i] = id;
				i++;
			}
			Server.get().sendAsyncList(60, iEmpArr, 256);
		} catch (Exception x) {
		}
		if (!emps.isEmpty()) {
			PhotoTools.checkFaceDataOnServer();
		}

		try {
			if (!emps.isEmpty()) {
				// Ids are joined into an IN list, for example "(5,9)", to remove KeyGuard key
				// accounts of those employees.
				String where = emps.stream().map(String::valueOf)
						.collect(Collectors.joining(",", "(", ")"));
				SqlConnection.staticUpdate("DELETE FROM KR_KG_KEY_ACCOUNTS WHERE PERSONAL_ID IN " + where);
			}
		} catch (Exception xE) {
			Common.logException(xE);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		}

		KeyGuardTabPanel.notifyServerDbUpdated();
		saltoShipSync();

		MainWindow.get().notifyNeedWriteDb();
		Server.get().notifyServerAboutCondRelatedChanges();
	}

	/**
	 * Does anything only when SALTO_SHIP_ENABLED is 1. It sends one async notification; failures
	 * are only logged.
	 */
	private void saltoShipSync() {
		if (Globals.get().getInt("SALTO_SHIP_ENABLED") == 1) {
			try {
				Message xMessage = new Message();
				xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_SALTO_SHIP_EMP_UPDATED);
				Server.get().sendAsync(xMessage);
			} catch (Exception x) {
				Common.logException(x);
			}
		}
	}

	/**
	 * Tells the server that employees changed; any failure is ignored.
	 */
	private void sendAsyncEmpsUpdated() {
		try {
			Message m = new Message();
			m.putAsyncHeader(ServerProtocol.GATE_ASYNC_EMPS_UPDATED);
			Server.get().sendAsync(m);
		} catch (Exception x) {
		}
	}

	private void askToSaveModification() {
		// Does nothing without pending edits. If the user agrees and items are loaded, key
		// collisions are resolved, code keys are generated, the Salto tab check runs and the
		// profile is resolved, in that order, before panelToDb writes. If the user declines, or
		// nothing is loaded, OD editor changes are dropped and the flag is cleared, so the caller
		// continues with database state.
		if (!isModified) {
			return;
		}
		if ((currentItems != null) && (Common.askConfirm(MainWindow.get(), Common.getStr("PersonalTab.saveChanges"),
				Common.getStr("PersonalTab.currentItemModified")))) {
			rightPanel.getParamTabbedPane().getCommonParamPanel().detectAndResolveKeyCollision();
			rightPanel.getParamTabbedPane().getCommonParamPanel().runCodeKeyGenerationRoutines();
			rightPanel.getParamTabbedPane().saltoShipSyncWithTabCheck();
			rightPanel.getParamTabbedPane().resolveProfile();

			panelToDb();
		} else {
			if (rightPanel.getParamTabbedPane().getoDEditor() != null) {
				rightPanel.getParamTabbedPane().getoDEditor().discardChanges();
			}
			setModified(false);
		}
	}

	@NullMarked
	private Set<Integer> deleteEmps(SqlConnection connection, AuditPoint deleteEmpsAuditPoint, Set<Integer> emps, String sDatetime) throws SQLException {
		Set<Integer> undeletedEmps = new HashSet<>();
		List<Integer> deletedEmps = new ArrayList<>(emps.size());
		for (int id : emps) {
			if (id <= 0) {
				continue;
			}
			if (isWaybillOpenForId(id)) {
				Common.error(MainWindow.get(), Common.getStr("PersonalTab.delete.waybillIsOpen"));
				undeletedEmps.add(id);
				continue;
			}
			if (isGuestbindingsOpenForId(id)) {
				Common.error(MainWindow.get(), Common.getStr("PersonalTab.delete.guestbindingIsOpen"));
				undeletedEmps.add(id);
				continue;
			}
			deletedEmps.add(id);
		}
		// Work runs in batches of 100 ids to keep each IN list bounded; 250 ids give batches of
		// 100, 100 and 50.
		int partSize = 100;
		var deletedParts = batches(deletedEmps, partSize).toList();
		for (var deletedPart : deletedParts) {
			var deletedPartStr = SqlUtils.toIdString(deletedPart);
			// Rows stay in PERSONAL with status FIRED and a fire time; only bindings and related
			// rows are removed.
			connection.update("UPDATE PERSONAL SET STATUS='FIRED', FIREDTIME='" + sDatetime + "' WHERE ID IN " + deletedPartStr);
			devbindingsRepo.deleteAllDevbindingsForEmployees(connection, deletedPart);
			connection.update("DELETE FROM RULEBINDINGS WHERE PERSONAL_ID IN " + deletedPartStr);
			connection.update("DELETE FROM ODITEMS WHERE EMP_ID IN " + deletedPartStr);
			connection.update("DELETE FROM MONITEMEMPS WHERE EMP_ID IN " + deletedPartStr);
			connection.update("DELETE FROM PERSONALIMG WHERE EMP_ID IN " + deletedPartStr);
			connection.update("DELETE FROM SIDEPARAMVALUES WHERE TABLE_ID=" + SideParamType.TableId.PERSONAL.getId() + " AND OBJ_ID IN " + deletedPartStr);
			connection.update("DELETE FROM PATROL_EMPBINDINGS WHERE EMP_ID IN " + deletedPartStr);

			Profile.deleteProfileData(connection, deletedPart);

			// Biometric rows are deleted only while the biometrics editor is activated.
			if (rightPanel.getParamTabbedPane().getCommonParamPanel().getBiometricsEditor().isActivated()) {
				connection.update("DELETE FROM BIO_TEMPLATES WHERE EMP_ID IN " + deletedPartStr);
			}
			if (rightPanel.getParamTabbedPane().getMiscAvtoCntRestrEditor() != null) {
				rightPanel.getParamTabbedPane().getMiscAvtoCntRestrEditor().deleteFromDb(deletedPart);
			}
			if (rightPanel.getParamTabbedPane().getMiscPassCountRestrictionsEditor() != null) {
				rightPanel.getParamTabbedPane().getMiscPassCountRestrictionsEditor().deleteFromDb(connection, deletedPart);
			}
			if (Matrix.isMatrixEnabled()) {
				Matrix.onEmployeeFired(connection, deletedPart);
			}

			SideParamTypesHolder.get()
					.notifyServerSideParamsChanged(SideParamType.TableId.PERSONAL, Collections.singletonList(-1), deletedPart);
			// Each employee in the batch is unlocked through the lock service and audited on the
			// same connection.
			for (int id : deletedPart) {
				PersonalDataItem item = Database.getPersonalDataHolder().getById(id);
				personalLockService.unlockPerson(null, item, "");

				AuditDescription description = AuditDescription.of(AuditAction.EMP_DELETE, item.name);
				AuditObject object = AuditObject.of(item);
				AuditLog auditLog = AuditLog.builder(deleteEmpsAuditPoint, description)
						.firstObject(object)
						.objLink(id)
						.build();
				AuditService.log(connection, auditLog);
			}
			// Each batch sends one message listing its ids and ending with -1. A send failure is
			// logged and the delete continues.
			try {
				Message message = new Message();
				message.putAsyncHeader(ServerProtocol.GATE_ASYNC_EMPS_DELETED);
				for (int id : deletedPart) {
					message.putInt(id);
				}
				message.putInt(-1);
				Server.get().sendAsync(message);
			} catch (Exception e) {
				Common.logException(e);
			}
		}
		if (rightPanel.getParamTabbedPane().getCommonParamPanel().getBiometricsEditor().isActivated()) {
			BioTemplatesProvider bioTemplatesProvider = BioTemplatesProvider.getInstance();
			// Provider cleanup walks only the deleted emps and ignores every failure per employee.
			for (int empId : deletedEmps) {
				try {
					List<Integer> templateIds = bioTemplatesProvider.findByEmpIdEquals(empId).stream().map(template -> template.id).collect(Collectors.toList());
					templateIds.forEach(bioTemplatesProvider::deleteById);
				} catch (Exception ignore) {

				}
			}
		}
		// The biometrics update request is sent on every call, even when no employee was deleted.
		rightPanel.getParamTabbedPane().getCommonParamPanel().getBiometricsEditor().sendBiometricsUpdateRequestToServer();
		return undeletedEmps;
	}

	@NullMarked
	private void deleteDeps(SqlConnection connection, AuditPoint deleteDepsAuditPoint, Set<Integer> deps, String sDatetime) throws SQLException {
		int partSize = 100;
		var depList = new ArrayList<>(deps);
		var deletedParts = batches(depList, partSize).collect(Collectors.toList());
		for (var deletedPart : deletedParts) {
			String deletedPartStr = deletedPart.stream().map(String::valueOf)
					.collect(Collectors.joining(",", "(", ")"));
			connection.update("UPDATE PERSONAL SET STATUS='FIRED', FIREDTIME='" + sDatetime + "' WHERE ID IN " + deletedPartStr);
			devbindingsRepo.deleteAllDevbindingsForEmployees(connection, deletedPart);
			connection.update("DELETE FROM RULEBINDINGS WHERE PERSONAL_ID IN " + deletedPartStr);
			connection.update("DELETE FROM ODITEMS WHERE EMP_ID IN " + deletedPartStr);
			connection.update("DELETE FROM PATROL_EMPBINDINGS WHERE EMP_ID IN " + deletedPartStr);
			for (int id : deletedPart) {
				PersonalDataItem item = Database.getPersonalDataHolder().getById(id);
				personalLockService.unlockPerson(null, item, "");

				AuditDescription description = AuditDescription.of(AuditAction.DEP_DELETE, item.name);
				AuditObject object = AuditObject.of(item);
				AuditLog auditLog = AuditLog.builder(deleteDepsAuditPoint, description)
						.firstObject(object)
						.objLink(id)
						.build();
				AuditService.log(connection, auditLog);
			}
		}
	}

	/**
	 * Splits a list into consecutive subList views of the given length, with a shorter last one.
	 * For 250 items at length 100, fullChunks is (250-1)/100 = 2, which gives [0,100), [100,200)
	 * and [200,250); exactly 200 items give fullChunks 1 and two full views. An empty list gives
	 * an empty stream, and a length of 0 or less throws. The views are backed by source, so source
	 * must not change structurally while they are in use.
	 */
	public static <T> Stream<List<T>> batches(List<T> source, int length) {
		if (length <= 0) {
			throw new IllegalArgumentException("length = " + length);
		}
		int size = source.size();
		if (size == 0) {
			return Stream.empty();
		}
		int fullChunks = (size - 1) / length;

		return IntStream.range(0, fullChunks + 1).mapToObj(
				n -> source.subList(n * length, n == fullChunks ? size : (n + 1) * length));
	}

	/**
	 * True when a waybill with no DATEFIN refers to the id as vehicle or as person. A query error
	 * is shown and false is returned, so callers go on as if no waybill were open.
	 */
	protected boolean isWaybillOpenForId(int id) {
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();

			String sQuery = "SELECT 1 FROM WAYBILLS WHERE (AUTO_ID=" + id + " OR PERSON_ID=" + id + ") " +
					"AND DATEFIN IS NULL";

			ResultSet xSqlRes = xSqlConnection.query(sQuery);
			if (xSqlRes.next()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception xE) {
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb") + ": " + xE);
			return false;
		} finally {
			SqlPool.release(xSqlConnection);
		}
	}

	/**
	 * True when an open guest binding (no DATEFIN) refers to the id as card or as employee. Ids
	 * below 1 return false without a query, and errors behave as in isWaybillOpenForId.
	 */
	protected boolean isGuestbindingsOpenForId(int id) {
		SqlConnection xSqlConnection = null;
		if (id < 1) {
			return false;
		}

		try {
			xSqlConnection = SqlPool.alloc();

			String sQuery = "SELECT 1 FROM GUESTBINDINGS WHERE (CARD_ID=" + id + " OR EMP_ID=" + id + ") " +
					"AND DATEFIN IS NULL";

			ResultSet xSqlRes = xSqlConnection.query(sQuery);
			if (xSqlRes.next()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception xE) {
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb") + ": " + xE);
			return false;
		} finally {
			SqlPool.release(xSqlConnection);
		}
	}

	public void onRefreshClick() {
		// Entity caches are cleared before the save prompt and the other caches after it. Then
		// rules editor data, a full reload and a Salto sync follow, and the modified flag is
		// cleared last.
		EntityCache.clearAll();
		askToSaveModification();
		CacheController.getInstance().clearCaches();
		rightPanel.getParamTabbedPane().getRulesEditor().updateData();
		refresh();
		saltoShipSync();
		setModified(false);
	}

	private void refresh() {
		// Reloads personal data, side parameter types and locks from the database, keeping the
		// expanded nodes and the selected ids.
		int[] aExpandedDeps = personalTree.getExpandedDeps();

		Vector<Integer> selectedIds = new Vector<>(100);
		if (currentItems != null) {
			for (PersonalDataItem x : currentItems) {
				selectedIds.add(x.id);
			}
		}

		Database.getPersonalDataHolder().updateFromDb();
		SideParamTypesHolder.get().updateFromDb();
		personalLockHolder.updateFromDb();

		// currentItems is held across fireGlobalChange and put back, so dbToPanel loads the same
		// items.
		PersonalDataItem[] aCurrentItemsTemp = currentItems;
		Database.getPersonalDataHolder().fireGlobalChange();
		currentItems = aCurrentItemsTemp;
		dbToPanel();
		personalTree.expandDeps(aExpandedDeps);
		int[] selectedIdsArr = new int[selectedIds.size()];
		for (int i = 0; i < selectedIds.size(); i++) {
			selectedIdsArr[i] = selectedIds.get(i);
		}
		// The selection is applied again by id through the filtered view.
		selectObjects(selectedIdsArr);
		updateControlsState();
	}

	private void selectObjects(int[] aIdList) {
		// Ids are looked up in the filtered data the tree shows, not in the global holder.
		PersonalDataItem[] items = new PersonalDataItem[aIdList.length];
		for (int idx = 0; idx < aIdList.length; idx++) {
			items[idx] = personalDataFiltered.getById(aIdList[idx]);
		}
		personalTree.setSelection(items);
	}

	private void dbToPanel() {
		// The parent comes from the first item. Lock state is checked only for a single-object
		// selection and is false otherwise. Both panels receive the same items and kind.
		PersonalDataItem parent = null;
		if (currentItems != null) {
			parent = personalTree.getById(currentItems[0].parentId);
		}
		boolean isLocked = selectionKind.isSingleObj() && currentItems != null && currentItems.length != 0
				&& personalLockService.isPersonLockedLocal(currentItems[0]);
		topPanel.updateControls(currentItems, selectionKind, parent, isLocked);
		rightPanel.dbToPanel(currentItems, selectionKind);
	}

	@Override
	public void onLockKeyEvent(LockKeyEvent event) {
		// Events are routed by code string; other codes are ignored.
		String code = event.getCode();
		if ("personal_key_status_change_event".equals(code)) {
			handlePersonalKeyStatusChangeEvent(event);
		} else if ("emp_key_update_event".equals(code)) {
			handleEmpKeyUpdateEvent(event);
		}
	}

	private void handlePersonalKeyStatusChangeEvent(LockKeyEvent event) {

		// only handling if we have selected single obj
		if (!selectionKind.isSingleEmpObj() && !selectionKind.isSingleAutoObj() && !selectionKind.isSingleGuestObj()) {
			return;
		}
		int selectedEmpId = currentItems[0].id;

		@SuppressWarnings("unchecked")
		List<Integer> empIds = (List<Integer>) event.getParameter("personal_key_status_change_event_emp_ids");
		if (empIds == null) {
			return;
		}
		// check if our emp if among them
		if (!empIds.contains(selectedEmpId)) {
			return;
		}

		rightPanel.getParamTabbedPane().getCommonParamPanel().updateLockKeyStatus();

	}

	private void handleEmpKeyUpdateEvent(LockKeyEvent event) {

		// only handling if we have selected single obj
		if (!selectionKind.isSingleEmpObj() && !selectionKind.isSingleAutoObj() && !selectionKind.isSingleGuestObj()) {
			return;
		}
		int selectedEmpId = currentItems[0].id;

		Integer empId = (Integer) event.getParameter("emp_key_update_event_emp_id");
		String uid = (String) event.getParameter("emp_key_update_event_uid");

		// An event missing the id or uid, or for another employee, changes nothing.
		if (empId == null || uid == null) {
			return;
		}

		if (selectedEmpId != empId) {
			return;
		}

		// Without a known MF_WIEGAND_MODE the key cannot be built, so an error is shown.
		WiegandMode wiegandMode = WiegandMode.fromName(Globals.get().getString("MF_WIEGAND_MODE"));
		if (wiegandMode == null) {
			Common.error(MainWindow.get(), "wiegand mode is not specified");
			return;
		}
		// The key string is always 16 characters: a fixed two-character prefix for the mode, then
		// the uid tail, then zero padding. W26 takes the last 6 uid characters plus 8 zeros, and
		// W34 the last 8 plus 6 zeros. Other modes take up to the last 14 characters and prepend
		// "00" pairs; for example uid "11223344" gets "000000" in front to reach 14.
		int uidLength = uid.length();
		if (wiegandMode == WiegandMode.W26) {
			rightPanel.getParamTabbedPane().getCommonParamPanel().getKeyEditor()
					.set(Common.strToKey("18" + uid.substring(uidLength - 6, uidLength) + "00000000"),
							CodeKeyDispFormat.W26, null);
		} else if (wiegandMode == WiegandMode.W34) {
			rightPanel.getParamTabbedPane().getCommonParamPanel().getKeyEditor()
					.set(Common.strToKey("20" + uid.substring(uidLength - 8, uidLength) + "000000"),
							CodeKeyDispFormat.W34, null);
		} else {
			String s = uid.substring(Math.max(uidLength - 14, 0), uidLength);
			while (s.length() < 14) {
				s = "00" + s;
			}
			s = "38" + s;
			rightPanel.getParamTabbedPane().getCommonParamPanel().getKeyEditor()
					.set(Common.strToKey(s), CodeKeyDispFormat.W58, null);
		}

		// The new key is saved at once, without waiting for Apply.
		panelToDb();

	}

	protected void panelToDb() {
		// Does nothing with no loaded items, a nothing selection or no server connection. The
		// right panel writes its editors, and face data is then checked on the server.
		try {
			if ((currentItems == null) || (selectionKind.isNothing())) {
				return;
			}
			if (Server.get().showErrorIfNotConnected()) {
				return;
			}
			rightPanel.panelToDb();
			PhotoTools.checkFaceDataOnServer();

			personalTree.reset();

			setModified(false);
			// When the common panel asks for a refresh, refresh runs with suppressMod forced on,
			// so its reload does not mark the tab modified; the old suppressMod value is then put
			// back.
			if (rightPanel.getParamTabbedPane().getCommonParamPanel().isNeedRefresh()) {
				boolean wasSuppressMod = suppressMod;
				suppressMod = true;
				refresh();
				suppressMod = wasSuppressMod;
				rightPanel.getParamTabbedPane().getCommonParamPanel().setNeedRefresh(false);
			}
		} catch (InvalidPersonalDataException invalidPersonalDataException) {
			Common.logException(invalidPersonalDataException);
			Common.error(MainWindow.get(), invalidPersonalDataException.getMessage());
		} catch (Exception e) {
			Common.logException(e);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		}
	}

	private void disableEmpEvents() {
		PersonalLocationData.get().delEmpListener(this);
	}

	@Override
	public void onEmpLocationUpdated(final int empId, final int zoneId, final Date actTime) {
		rightPanel.updateLocationPanel(empId);
	}

	private void onApplyClick() {
		// Nothing is saved unless checkBeforeSave passes. The rights warning does not block the
		// save. A reload deferred by the global-settings listener runs after the save, on the
		// event thread.
		if (rightPanel.getParamTabbedPane().checkBeforeSave()) {
			informAboutRights();
			this.panelToDb();
			updateControlsState();
			if (needUpdateUI) {
				SwingUtilities.invokeLater(() -> {
					suppressMod = true;
					dbToPanel();
					suppressMod = false;
					needUpdateUI = false;
				});
			}
		}
	}

	private void informAboutRights() {
		// Warns once if the subtree of any selected item contains an entry whose department the
		// user cannot edit.
		Function<PersonalDataItem, Collection<? extends PersonalDataItem>> childrenProvider = Database.getPersonalDataHolder().getTreeBuilder()::getChildren;
		Predicate<PersonalDataItem> predicate = item -> !ActiveUser.getUser().canEditPersonalDataItem(item.getDepId());
		for (var item : personalTree.getCurrentItems()) {
			var found = TreeUtils.find(item, childrenProvider, predicate);
			if (found.isPresent()) {
				Common.warning(MainWindow.get(), Common.getStr("PersonalTab.Info.HasNonEditableEntities"));
				return;
			}
		}
	}

	protected void onDiscardClick() {
		// Re-reads the selection from the tree and reloads fresh editors from the database,
		// dropping all pending edits.
		personalTree.updateSelectionKind();
		currentItems = personalTree.getSelectionMultiply();
		rightPanel.getParamTabbedPane().setEditorsLoaded(false);
		dbToPanel();
		setModified(false);
		updateControlsState();
	}

	private void updateODEditor() {
		// Runs when OD types change, and only if the OD editor exists. Employee ids reached from
		// the selection are collected through the filtered view; a null or empty selection gives
		// an empty set.
		if (rightPanel.getParamTabbedPane().getoDEditor() != null) {
			Set<Integer> setSelectedItems = new HashSet<>();
			if ((selectionKind != null) && (!selectionKind.isNothing())) {
				PersonalDataItemAction personalAction = new PersonalDataItemAction() {
					@Override
					public void doAction(PersonalDataItem xTarget) {
						if (xTarget.isEmp()) {
							setSelectedItems.add(xTarget.id);
						}
					}
				};
				for (PersonalDataItem item : selectionKind.getSelectionSet()) {
					personalDataFiltered.doActionForItem(item, personalAction);
				}

			}
			rightPanel.getParamTabbedPane().getoDEditor().setODItems(setSelectedItems);
		}
	}

	protected void updateEmpEventsSubscribeState() {
		// Runs only while the server is connected. Exactly one loaded employee, vehicle or guest
		// subscribes to its location updates; anything else unsubscribes.
		if (Server.get().isConnected()) {
			int iEmpId = -1;
			if ((selectionKind != null) && (selectionKind.isSingleEmpObj() || selectionKind.isSingleAutoObj() || selectionKind.isSingleGuestObj()) && (currentItems != null) && (currentItems.length == 1)) {
				iEmpId = currentItems[0].id;
			}
			if (iEmpId == -1) {
				disableEmpEvents();
			} else {
				PersonalLocationData.get().addEmpListener(iEmpId, this);
			}
		}
	}

	private void onLockKeyUpdateButtonClicked() {
		// With pending edits, the user must agree to save first, and declining cancels the key
		// update.
		if (isModified) {
			if (!Common.askConfirm(MainWindow.get(), Common.getStr("PersonalTab.LockKey.SaveBeforeUpdate"))) {
				return;
			}
			panelToDb();
		}
		LockKeyUpdateProcessDialog.execute(currentItems[0].id);
	}

	private void onLockKeyResetButtonClicked() {
		// Works only for one selected employee, vehicle or guest, and only when LockKeyManager has
		// a key set for it; the reset is saved at once.
		if (!selectionKind.isSingleEmpObj() && !selectionKind.isSingleAutoObj() && !selectionKind.isSingleGuestObj()) {
			return;
		}
		int empId = currentItems[0].id;
		if (LockKeyManager.get().isEmpKeySet(empId)) {
			LockKeyManager.get().resetEmpKey(empId);
			panelToDb();
		}
	}

	private void onEmpTypeChange() {
		// Validates a type change on the selector before applying it to the loaded items.
		FlexComboBox selector = rightPanel.getParamTabbedPane().getCommonParamPanel().getEmpTypeSelector();
		CommonParamPanel.EmpTypeSelectElement targetEmpType = (CommonParamPanel.EmpTypeSelectElement) selector.getSelectedItem();
		if (targetEmpType == null || targetEmpType.getEmpType() == null) {
			return;
		}
		if (currentItems != null) {
			boolean isTypeChangeForbid = false;
			boolean isWaybillOpen = false;
			boolean isGuestBindingOpenForGuest = false;
			boolean isGuestBindingOpenForEmp = false;
			boolean isQRCodeIssued = false;
			StringBuilder sb = new StringBuilder();
			for (PersonalDataItem val : currentItems) {
				boolean isGuestBindingOpen;
				isGuestBindingOpen = false;
				// Once a change is forbidden, later items skip the checks, so the flags describe
				// the checks done up to the first forbidding item. The guest binding check runs
				// only when no waybill is open for that item.
				if (!isTypeChangeForbid && ((isWaybillOpen = isWaybillOpenForId(val.id)) || (isGuestBindingOpen = isGuestbindingsOpenForId(val.id)))) {
					if (isGuestBindingOpen) {
						if (val.isGuest()) {
							isGuestBindingOpenForGuest = true;
						} else {
							isGuestBindingOpenForEmp = true;
						}
					}
					isTypeChangeForbid = true;
				}
				// A change to GUEST is refused for an item that already has a QR key; a load
				// failure is only logged.
				if (targetEmpType.getEmpType() == PersonalDataItem.EmpType.GUEST && !isTypeChangeForbid) {
					try {
						KeySet keySet = new KeySet();
						keySet.load(val.id);
						if (keySet.items.stream().anyMatch(item -> item.type == KeyType.QR)) {
							isQRCodeIssued = true;
							isTypeChangeForbid = true;
						}
					} catch (SQLException e) {
						Common.logException(e);
					}
				}

				// Ids are gathered into a comma-separated list, for example "3,8", for the login
				// query below.
				if (!sb.isEmpty()) {
					sb.append(",");
				}
				sb.append(val.id);
			}
			if (isWaybillOpen) {
				this.requestFocus();
				Common.error(MainWindow.get(), Common.getStr("PersonalTab.Edit.EmpType.change.waybillIsOpen"));
			}
			if (isGuestBindingOpenForGuest) {
				this.requestFocus();
				Common.error(MainWindow.get(), Common.getStr("PersonalTab.Edit.EmpType.change.guestbindingIsOpenForGuest"));
			}
			if (isGuestBindingOpenForEmp) {
				this.requestFocus();
				Common.error(MainWindow.get(), Common.getStr("PersonalTab.Edit.EmpType.change.guestbindingIsOpenForEmp"));
			}
			if (isQRCodeIssued) {
				this.requestFocus();
				Common.error(MainWindow.get(), Common.getStr("PersonalTab.Edit.EmpType.change.qrCodeIssued"));
			}
			// For any target other than EMP, an enabled application user among the items forbids
			// the change; a query failure forbids it too.
			if (targetEmpType.getEmpType() != PersonalDataItem.EmpType.EMP) {
				SqlConnection connection = null;
				try {
					connection = SqlConnectionFactory.createSqlConnection();
					ResultSet result = connection.query("SELECT USER_LOGIN FROM PERSONAL WHERE USER_ENABLED=1 AND ID IN (" + sb + ")");
					if (result.next()) {
						String sUsername = Common.bytesToStr(result.getBytes("USER_LOGIN"));
						result.close();
						Common.error(MainWindow.get(), Common.getStr("PersonalTab.Edit.EmpType.change.empAttUser") + " " + sUsername);
						isTypeChangeForbid = true;
					}
				} catch (SQLException e) {
					Common.error(MainWindow.get(),
							Common.getStr("Common.errorAccessingDb") + ": " + e.getMessage()
					);
					isTypeChangeForbid = true;
				} finally {
					if (connection != null) {
						connection.close();
					}
				}
			}
			// On refusal, a single object or single department selector goes back to the first
			// item's current type, and any other selection goes back to index 0. Listeners are
			// blocked so that this handler does not run again.
			if (isTypeChangeForbid) {
				if (selectionKind.isSingleObj() || selectionKind.isSingleDep()) {
					for (int i = 0; i < selector.getItemCount(); i++) {
						CommonParamPanel.EmpTypeSelectElement val = (CommonParamPanel.EmpTypeSelectElement) selector.getItemAt(i);
						if (val.getEmpType() == currentItems[0].getEmpType()) {
							selector.setBlockListeners(true);
							selector.setSelectedItem(val);
							selector.setBlockListeners(false);
							return;
						}
					}
				} else {
					selector.setBlockListeners(true);
					selector.setSelectedIndex(0);
					selector.setBlockListeners(false);
					return;
				}

			}
			// The selection counts are rebuilt as if the items already had the target type, then
			// the panel is reloaded and the target is selected again with listeners blocked.
			modSelectionKindByEmpTypeSelector(targetEmpType);
			dbToPanel();
			for (int i = 0; i < selector.getItemCount(); i++) {
				CommonParamPanel.EmpTypeSelectElement val = (CommonParamPanel.EmpTypeSelectElement) selector.getItemAt(i);
				if (val != null && val.getEmpType() != null && val.getEmpType() == targetEmpType.getEmpType()) {
					selector.setBlockListeners(true);
					selector.setSelectedItem(val);
					selector.setBlockListeners(false);
					break;
				}
			}

			setModified(true);
			updateControlsState();
		}
	}

	private void modSelectionKindByEmpTypeSelector(CommonParamPanel.EmpTypeSelectElement selectedElement) {
		// Clears the counts and counts each loaded item again as if it had the selected type.
		// Employees count as the target kind, the root counts as root, and other departments count
		// as target-kind departments. A type not listed here adds nothing for that item.
		if ((selectedElement == null) || (selectedElement.getEmpType() == null)) {
			return;
		}
		selectionKind.clear();
		if (currentItems == null) {
			return;
		}
		for (PersonalDataItem xItem : currentItems) {
			if (xItem.isEmp()) {
				if ((selectedElement.getEmpType() == PersonalDataItem.EmpType.AUTO_PERSONAL) || (selectedElement.getEmpType() == PersonalDataItem.EmpType.AUTO_OFFICIAL))
				{
					selectionKind.incAuto();
				} else if (selectedElement.getEmpType() == PersonalDataItem.EmpType.GUEST) {
					selectionKind.incGuest();
				} else if (selectedElement.getEmpType() == PersonalDataItem.EmpType.EMP) {
					selectionKind.incEmp();
				} else if (selectedElement.getEmpType() == PersonalDataItem.EmpType.QR_CODE) {
					selectionKind.incQr();
				}
			} else if (xItem.isRoot()) {
				selectionKind.incRoot();
			} else
			{
				if ((selectedElement.getEmpType() == PersonalDataItem.EmpType.AUTO_PERSONAL) || (selectedElement.getEmpType() == PersonalDataItem.EmpType.AUTO_OFFICIAL))
				{
					selectionKind.incAutoDeps();
				} else if (selectedElement.getEmpType() == PersonalDataItem.EmpType.GUEST) {
					selectionKind.incGuestDeps();
				} else if (selectedElement.getEmpType() == PersonalDataItem.EmpType.EMP) {
					selectionKind.incEmpDeps();
				} else if (selectedElement.getEmpType() == PersonalDataItem.EmpType.QR_CODE) {
					selectionKind.incQrDeps();
				}
			}
		}
	}

	private void onParentChangeClick() {
		// The audit point nests under the common panel's audit point.
		var commonParamPanelAuditPoint = rightPanel.getParamTabbedPane().getCommonParamPanel().getAuditPoint();
		AuditPoint changeParentAuditPoint = AuditPoint.createNonNull(AuditPointType.BUTTON, "PersonalTab.Edit.ParentCha", commonParamPanelAuditPoint);

		if ((currentItems == null) || (currentItems.length < 1) || (selectionKind.isNothing())) {
			return;
		}

		boolean containsLocal = false;

		// The root cannot be moved, and an item cannot be moved together with one of its own
		// ancestors. For example, selecting department A and employee E inside A is refused.
		for (PersonalDataItem xItem : currentItems) {
			if (xItem == personalDataFiltered.getRoot()) {
				Common.error(MainWindow.get(), Common.getStr("PersonalTab.Edit.ParentCha.cantMoveRoot"));
				return;
			}

			PersonalDataItem[] xPath = personalDataFiltered.getTreePath(xItem);
			for (PersonalDataItem xOtherItem : currentItems) {
				if (xOtherItem != xItem) {
					for (PersonalDataItem xOnPathItem : xPath) {
						if (xOnPathItem == xOtherItem) {
							Common.error(MainWindow.get(),
									String.format(Common.getStr("PersonalTab.Edit.ParentCha.cantMoveSuccessors"), xOnPathItem.name, xItem.name));
							return;
						}
					}
				}
			}
			// A non-negative parentId marks the selection as containing local items, which the
			// chooser receives.
			if (xItem.parentId >= 0) {
				containsLocal = true;
			}
		}
		if (Server.get().showErrorIfNotConnected()) {
			return;
		}

		int[] aExpandedDeps = personalTree.getExpandedDeps();

		PersonalSelectionFrame3 targetChooser = new PersonalSelectionFrame3(MainWindow.get(), containsLocal);
		targetChooser.setTitle(Common.getStr("PersonalTab.Edit.ParentCha.Title"));
		targetChooser.setAllowEmps(false);
		targetChooser.setAllowGlobal(false);

		if (!targetChooser.execute()) {
			return;
		}

		// A negative result or an unknown id ends the move without change.
		int targetDepId = targetChooser.getSingleResult();
		if (targetDepId < 0) {
			return;
		}

		PersonalDataItem xTargetItem = personalDataFiltered.getById(targetDepId);
		if (xTargetItem == null) {
			return;
		}
		if (!ActiveUser.getUser().canEditPersonalDataItem(xTargetItem.id)) {
			Common.error(MainWindow.get(), Common.getStr("PersonalTab.Edit.ParentCha.cantMoveNoAccess", xTargetItem.name));
			return;
		}

		if (xTargetItem.id == Globals.get().getInt("QR_CODE_PERSONAL_ID")) {
			Common.error(MainWindow.get(), Common.getStr("PersonalTab.Edit.ParentCha.cantMoveToQrRoot"));
			return;
		}

		if (Server.get().showErrorIfNotConnected()) {
			return;
		}

		if (!OLCAOValidator.validate(xTargetItem)) {
			Common.error(this, Common.getStr("PersonalTab.LimitsAccessObject.UnableToMove"));
			refresh();
			return;
		}

		// The target may not lie inside any moved item; moving A under its own child B would
		// create a cycle.
		PersonalDataItem[] xTargetPath = personalDataFiltered.getTreePath(targetDepId);
		for (PersonalDataItem xTargetPathItem : xTargetPath) {
			for (PersonalDataItem xItem : currentItems) {
				if (xItem.id == xTargetPathItem.id) {
					Common.error(MainWindow.get(),
							String.format(Common.getStr("PersonalTab.Edit.ParentCha.badTargetDep"), xItem.name, xTargetItem.name));
					return;
				}
			}
		}

		// Moving any department needs an extra confirmation.
		if (Arrays.stream(currentItems).anyMatch(item -> !item.isEmp())) {
			boolean isConfirmed = Common.askConfirm(MainWindow.get(),
					Common.getStr("PersonalTab.Edit.ParentCha.confirmMovingDepartments"));
			if (!isConfirmed) {
				return;
			}
		}

		askToSaveModification();

		AuditValuesMap empNewValues = new AuditValuesMap();
		empNewValues.add(AuditField.EMP_PARENT, xTargetItem.name);

		AuditValuesMap depNewValues = new AuditValuesMap();
		depNewValues.add(AuditField.DEP_PARENT, xTargetItem.name);

		try {
			for (PersonalDataItem xItem : currentItems) {
				AuditObject object = AuditObject.of(xItem);
				AuditDescription description;
				AuditValuesMap newValues;
				if (xItem.isEmp()) {
					description = AuditDescription.of(AuditAction.EMP_PARENT_UPDATE, xItem.name, xTargetItem.name);
					newValues = empNewValues;
				} else {
					description = AuditDescription.of(AuditAction.DEP_PARENT_UPDATE, xItem.name, xTargetItem.name);
					newValues = depNewValues;
				}
				AuditLog auditLog = AuditLog.builder(changeParentAuditPoint, description)
						.newValues(newValues)
						.firstObject(object)
						.objLink(xItem.id)
						.build();

				// Each item is updated and audited in its own transaction. A failure stops the
				// loop, but items already committed stay moved. The cache entry is removed so the
				// next read loads the new parent.
				try (SyncTransaction transaction = new SyncTransaction()) {
					transaction.update("UPDATE PERSONAL SET PARENT_ID = ? WHERE ID = ?", targetDepId, xItem.id);
					transaction.audit(auditLog);
					transaction.commit();
				}
				EntityCache.remove(PersonalDataItem.class, xItem.id);
			}
		} catch (SQLException xE) {
			Common.logException(xE);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		}

		MainWindow.get().notifyNeedWriteDb();

		// Timings are in nanoseconds and are shown in whole milliseconds by integer division;
		// 2,500,000 ns is shown as 2 ms.
		long time0 = System.nanoTime();
		Database.getPersonalDataHolder().updateFromDb();
		long time1 = System.nanoTime();
		Database.getPersonalDataHolder().fireGlobalChange();
		long time2 = System.nanoTime();

		Server.get().notifyServerAboutCondRelatedChanges();
		// The last moved item is looked up again in the reloaded holder before it is selected.
		PersonalDataItem xLastMovedItem = Database.getPersonalDataHolder().getById(currentItems[currentItems.length - 1].id);
		personalTree.expandDeps(aExpandedDeps);
		personalTree.setSelection(xLastMovedItem);
		long time3 = System.nanoTime();
		// timing log, enabled by the Debug.ParentChangeTimings setting
		if (Configuration.get().getValueBoolean("Debug.ParentChangeTimings")) {
			Common.log("Debug.ParentChangeTimings: updateFromDb(): " +
					(time1 - time0) / 1_000_000 + " ms, fireGlobalChange(): " +
					(time2 - time1) / 1_000_000 + " ms, setSelection(): " +
					(time3 - time2) / 1_000_000 + " ms"
			);
		}
	}

	private void onGenerateEmpCard() {
		// Children are added, then departments and guests removed, so the card covers only
		// employees and vehicles in the selected subtrees; an empty result shows an error.
		if ((!selectionKind.isNothing()) && (currentItems != null) && (currentItems.length >= 1)) {
			Set<Integer> xSet = new HashSet<>();
			for (PersonalDataItem x : currentItems) {
				xSet.add(x.id);
			}
			EmpSetTools.addAllChildrenRecursive(xSet);
			EmpSetTools.removeAllDeps(xSet);
			EmpSetTools.removeAllGuests(xSet);

			if (xSet.isEmpty()) {
				Common.error(MainWindow.get(), Common.getStr("PersonalTab.generateEmpCard.empty"));
				return;
			}

			Report x = new EmployeeCard(auditPoint, xSet);
			x.execute(null);
		}
	}

	private void onBadgesEditClick() {
		AuditPoint badgesEditAuditPoint = AuditPoint.createNonNull(AuditPointType.BUTTON, "PersonalTab.badgesEdit", auditPoint);

		// suppressMod covers the badge editor and the reload after it, so refreshed badge data
		// does not count as an edit.
		suppressMod = true;
		askToSaveModification();
		MainBadgesFrame.execute(MainWindow.get(), badgesEditAuditPoint);
		rightPanel.getParamTabbedPane().getCommonParamPanel().updateBadgesData();
		dbToPanel();
		suppressMod = false;
	}

	private void onBadgesPrintClick() {
		AuditPoint ap = AuditPoint.createNonNull(AuditPointType.BUTTON, "PersonalTab.badgesPrint", auditPoint);

		// Children are added recursively, and parents are added as well, before the preview.
		HashSet<Integer> xSet = new HashSet<>();
		if (currentItems != null) {
			for (PersonalDataItem x : currentItems) {
				xSet.add(x.id);
			}
		}
		EmpSetTools.addAllChildrenRecursive(xSet);
		EmpSetTools.addParents(xSet);

		try {
			BadgePreviewDialog.execute(MainWindow.get(), ap, xSet, true);
		} catch (IllegalArgumentException xIAE) {
			Common.logException(xIAE);
			Common.error(MainWindow.get(), Common.getStr("PersonalTab.badgesPrint.generateBadgeError"));
		}
	}

	private void onImportClick() {
		// Pending edits are resolved before the import frame opens. Afterwards the data is
		// reloaded, keeping the expanded nodes and the previous items, under suppressMod.
		askToSaveModification();
		suppressMod = true;
		int[] aExpandedDeps = personalTree.getExpandedDeps();
		ImportFrame.execute(MainWindow.get());
		rightPanel.getParamTabbedPane().getCommonParamPanel().updateBadgesData();
		Database.getPersonalDataHolder().updateFromDb();

		PersonalDataItem[] aCurrentItemsTemp = currentItems;
		Database.getPersonalDataHolder().fireGlobalChange();

		Server.get().notifyServerAboutCondRelatedChanges();
		currentItems = aCurrentItemsTemp;
		dbToPanel();
		updateControlsState();
		personalTree.expandDeps(aExpandedDeps);
		personalTree.setSelection(currentItems);
		suppressMod = false;
	}

	private void onNotifyButtonClick() {
		// Notifications target the selected ids plus all their children.
		HashSet<Integer> xSet = new HashSet<>();
		if (currentItems != null) {
			for (PersonalDataItem x : currentItems) {
				xSet.add(x.id);
			}
		}
		EmpSetTools.addAllChildrenRecursive(xSet);

		AuditPoint notifyButtonAuditPoint = AuditPoint.createNonNull(AuditPointType.BUTTON, "PersonalTab.sendSms", auditPoint);
		SendNotificationDialog.execute(notifyButtonAuditPoint, MainWindow.get(), xSet);
	}

	private void onRecognClick() {
		AuditPoint recognAuditPoint = AuditPoint.createNonNull(AuditPointType.BUTTON, "GuestMngTab.Buttons.scanFromFile", auditPoint);

		// Needs the HR edit right and exactly one employee, department or root that the user can
		// edit, outside the QR codes branch and the global personal node.
		if (!canEditHrParameters) {
			return;
		}
		if (selectionKind.isQrCodesTabChild() ||
				selectionKind.isGlobalPersonalSelected() ||
				(!selectionKind.isSingleEmpObj() && !selectionKind.isSingleEmpDep() && !selectionKind.isSingleRoot()) ||
				selectionKind.getSelectionSet().stream().anyMatch(personalDataItem -> !ActiveUser.getUser().canEditPersonalDataItem(personalDataItem.getDepId())))
		{
			return;
		}
		// A single employee gets its panel fields filled; a single department or the root gets a
		// new employee created from the document.
		boolean createEmp = false;
		if (selectionKind.isSingleEmpObj() && (currentItems != null) && (currentItems.length == 1)) {
		} else if (selectionKind.isSingleEmpDep() && (currentItems != null) && (currentItems.length == 1)) {
			createEmp = true;
		} else if ((currentItems != null) && (currentItems.length == 1) && (currentItems[0].isRoot())) {
			createEmp = true;
		}

		// The engine name comes from the RecognitionEngine setting, and ABBYY is used when it is
		// absent. A cancelled scan returns null and ends the method.
		RecognitionComponents eRecogComponent = RecognitionComponents.valueOf(Configuration.get().getValue("RecognitionEngine") == null ? (RecognitionComponents.ABBYY.name()) : Configuration.get().getValue(
				"RecognitionEngine"));
		String sFirstName = "";
		String sSecName = "";
		String sSurName = "";
		String sDesc = "";
		Image docImage = null;
		Image photo = null;
		String docImageName = "";
		if (eRecogComponent == RecognitionComponents.ABBYY) {
			DocumentAbbyy doc = PreScanDialogCommon.executeForAbbyy(MainWindow.get());
			if (doc == null) {
				return;
			} else {
				sFirstName = doc.getFirstName();
				sSurName = doc.getLastName();
				sSecName = doc.getMiddleName();
				sDesc = doc.getFieldByType(DocumentAbbyy.FieldType.SPEC_DESCRIPTION).getValue();
				docImage = doc.getFieldByType(DocumentAbbyy.FieldType.FULLIMAGE) != null ?
						doc.getFieldByType(DocumentAbbyy.FieldType.FULLIMAGE).getImageValue() : null;
				photo = doc.getFieldByType(DocumentAbbyy.FieldType.PHOTO) != null ?
						doc.getFieldByType(DocumentAbbyy.FieldType.PHOTO).getImageValue() : null;
				docImageName = doc.getDocumentType().toString();
			}
		} else if (eRecogComponent == RecognitionComponents.CONTENT_AI) {
			DocumentContentAI doc = PreScanDialogCommon.executeForContentAI(MainWindow.get());
			if (doc == null) {
				return;
			} else {
				sFirstName = doc.getFirstName();
				sSurName = doc.getLastName();
				sSecName = doc.getMiddleName();
				sDesc = doc.getFieldByType(DocumentContentAI.FieldType.SPEC_DESCRIPTION).getValue();
				docImage = doc.getFieldByType(DocumentContentAI.FieldType.FULLIMAGE) != null ?
						doc.getFieldByType(DocumentContentAI.FieldType.FULLIMAGE).getImageValue() : null;
				photo = doc.getFieldByType(DocumentContentAI.FieldType.PHOTO) != null ?
						doc.getFieldByType(DocumentContentAI.FieldType.PHOTO).getImageValue() : null;
				docImageName = doc.getDocumentType().toString();
			}
		} else if (eRecogComponent == RecognitionComponents.COGNITIVE) {
			Document doc = PreScanDialogCommon.executeForCognitive(MainWindow.get());
			if (doc == null) {
				return;
			} else {
				sFirstName = doc.getField(3).getValue();
				sSecName = doc.getField(5).getValue();
				sSurName = doc.getField(4).getValue();
				// The description is assembled from document type, series and number, then the
				// issuer, issue date and birth date on following lines; empty parts are left out.
				StringBuilder sb = new StringBuilder();
				sb.append(doc.getType().toString());
				String docSer = doc.getField(1).getValue();
				if ((docSer != null) && (!docSer.isEmpty())) {
					sb.append(" ").append(docSer);
				}
				String docNum = doc.getField(2).getValue();
				if ((docNum != null) && (!docNum.isEmpty())) {
					sb.append(" ").append(docNum);
				}
				String issuedBy = doc.getField(8).getValue();
				if ((issuedBy != null) && (!issuedBy.isEmpty())) {
					sb.append("\n")
							.append(Common.getStr("PersonalTab.Recogn.issuedBy"))
							.append(" ")
							.append(issuedBy);
				}
				String issueDate = doc.getField(7).getValue();
				if ((issueDate != null) && (!issueDate.isEmpty())) {
					sb.append(".\n")
							.append(Common.getStr("PersonalTab.Recogn.issuedWhen"))
							.append(" ")
							.append(issueDate);
				}
				String birthDate = doc.getField(6).getValue();
				if ((birthDate != null) && (!birthDate.isEmpty())) {
					sb.append("\n")
							.append(Common.getStr("PersonalTab.Recogn.birthDate"))
							.append(" ")
							.append(birthDate);
				}
				sDesc = sb.toString();
				try {
					docImage = doc.getImage() != null ? doc.getImage().getImage() : null;
				} catch (Exception ignore) {

				}
				photo = doc.getPersonPhoto();
				docImageName = doc.getType().toString();
			}
		} else if (eRecogComponent == RecognitionComponents.REGULA) {
			DocumentRegula doc = PreScanDialogCommon.executeForRegula(MainWindow.get());
			if (doc == null) {
				return;
			} else {
				docImage = doc.getImage();
				docImageName = doc.getDocType().toString();
				photo = doc.getGraphicFieldImage(DocumentRegula.FieldType.GF_PORTRAIT);
				String str = doc.getFieldByType(DocumentRegula.FieldType.FIRSTNAME);
				if (str != null) {
					sFirstName = str;
				}
				str = doc.getFieldByType(DocumentRegula.FieldType.LASTNAME);
				if (str != null) {
					sSurName = str;
				}
				str = doc.getFieldByType(DocumentRegula.FieldType.MIDDLENAME);
				if (str != null) {
					sSecName = str;
				}
				str = doc.getFieldByType(DocumentRegula.FieldType.DESCRIPTION);
				if (str != null) {
					sDesc = str;
				}
			}
		} else if (eRecogComponent == RecognitionComponents.SMART_IDREADER) {
			DocumentSmartId doc = PreScanDialogCommon.executeForSmartId(MainWindow.get());
			if (doc == null) {
				return;
			} else {
				docImage = doc.getImage();
				docImageName = doc.getDocType().toString();
				photo = doc.getGraphicFieldImage(DocumentSmartId.GraphicFieldType.PHOTO);
				Map<DocumentSmartId.TextFieldType, String> fields = doc.getFields();
				String str = fields.get(DocumentSmartId.TextFieldType.NAME);
				if (str != null) {
					sFirstName = str;
				}
				str = fields.get(DocumentSmartId.TextFieldType.SURNAME);
				if (str != null) {
					sSurName = str;
				}
				str = fields.get(DocumentSmartId.TextFieldType.PATRONYMIC);
				if (str != null) {
					sSecName = str;
				}
				str = fields.get(DocumentSmartId.TextFieldType.DESCRIPTION);
				if (str != null) {
					sDesc = str;
				}
			}
		}
		// Names are joined as surname, first name, middle name, with a space only between
		// non-empty parts; surname "Smith", first "John" and an empty middle name give "Smith
		// John".
		StringBuilder sb = new StringBuilder();
		sb.append(sSurName);
		if (sb.length() > 0 && sFirstName.length() > 0) {
			sb.append(" ");
		}
		sb.append(sFirstName);
		if (sb.length() > 0 && sSecName.length() > 0) {
			sb.append(" ");
		}
		sb.append(sSecName);
		String sName = sb.toString();
		if (createEmp) {
			// The recognized name is passed as reqName. If it is empty, addEmpOrDep shows the
			// bad-name error and asks the user instead.
			int empId = addEmpOrDep(recognAuditPoint, true, sName, sDesc);
			if (empId > 0) {
				PersonalDataItem personalDataItem = PersonalDataHolder.getInstance().getById(empId);
				// The photo is stored through a temporary PhotoEditPanel bound to the new person;
				// the document image is stored only when DOCREC_SAVEDOCIMG is positive.
				if (photo != null) {
					PhotoEditPanel tempPhotoEdit = new PhotoEditPanel(recognAuditPoint);
					tempPhotoEdit.setPersonalItem(personalDataItem);
					tempPhotoEdit.setPhotoTarget(PhotoEditPanel.PhotoTarget.PERSONAL);
					tempPhotoEdit.setPhoto(photo);
					tempPhotoEdit.savePhotoToDb();
					personalDataItem.setPhotoAvailable(true);
				}
				if ((docImage != null) && (Globals.get().getInt("DOCREC_SAVEDOCIMG") > 0)) {
					AttachedImgPanel tempAttachedImgPanel = new AttachedImgPanel(recognAuditPoint, AttachedImgPanel.AttachObjType.PERSON);
					tempAttachedImgPanel.setObjID(empId);
					tempAttachedImgPanel.addImage(docImage, docImageName);
				}
			}
		} else {
			// For an existing employee the values only fill the editors, and they are saved on
			// Apply.
			rightPanel.getParamTabbedPane().getCommonParamPanel().getNameField().setText(sName);
			rightPanel.getParamTabbedPane().getCommonParamPanel().getDescArea().setText(sDesc);
			if (photo != null) {
				rightPanel.getParamTabbedPane().getCommonParamPanel().getPhotoEditPanel().setPhoto(photo);
			}
			if ((docImage != null) && (Globals.get().getInt("DOCREC_SAVEDOCIMG") > 0)) {
				rightPanel.getParamTabbedPane().getCommonParamPanel().getAttachedImgPanel().addImage(docImage, docImageName);
			}
		}
	}

	@Override
	public void onStateChanged() {
		topPanel.updateKeyActionPanelState();
	}

	@Override
	public void onLog(Date logTime, int iAPHint, int iEmpIdHint, byte[] bData, String sNonEmpName) {
		// Key capture acts only while this tab is selected. Each record is parsed into an in-place
		// formatter, and records without data or with an invalid key are skipped.
		if (!MainWindow.get().isTabSelected(this)) {
			return;
		}
		DbLogParser xDbLogParser = new DbLogParser();

		LogFormatterInPlace xFormatter = new LogFormatterInPlace();
		xDbLogParser.setEventDispatcher2(xFormatter);
		try {
			xDbLogParser.parseRecord(logTime, iAPHint, iEmpIdHint, 0, bData, sNonEmpName);
		} catch (Exception xE) {
			Common.logException(xE);
			return;
		}

		if (!xFormatter.isDataAvail()) {
			return;
		}
		byte[] bKey = xFormatter.getLogItem().getKey();
		if (!Common.isKeyCorrect(bKey)) {
			return;
		}
		String sKey = Common.keyToStr(bKey);
		// Two fixed key values are skipped.
		if ("0000000000000000".equals(sKey)) {
			return;
		}
		if ("1800000000000000".equals(sKey)) {
			return;
		}
		// ignore the same key repeated within 2 seconds
		long lNow = (new Date()).getTime();
		// The same key again within 2000 ms of the last accepted one is dropped. For example, a
		// key at t and again at t+1500 is read once, but at t+2500 it is accepted again. Only
		// accepted keys move the timestamp.
		if ((captureKeysLastKey != null) && (captureKeysLastKey.equals(sKey)) && (captureKeysLastKeyTime + 2000 > lNow)) {
			return;
		}
		captureKeysLastKey = sKey;
		captureKeysLastKeyTime = lNow;

		// Captured keys have no uid, so null is passed.
		onTabCardRead(sKey, null);
	}

	@Override
	public void onOprBegin(Date logTime, int iAPHint, int iEmpIdHint, LogEventDispatcher.Direction2 eDir, boolean bAllows) {
	}

	@Override
	public void onOprEnd(Date logTime, int iAPHint, int iEmpIdHint, LogEventDispatcher.Direction2 eDir) {
	}

	@Override
	public void onAlarmLog(Date logTime, int iAPHint, int iEmpIdHint, int iNameIdHash, int iEvent, int iType) {
	}

	private void onCaptureKeysClick() {
		// The old subscription is always dropped first. When the button is on, the chosen devices
		// without groups become the new mask, and choosing none switches the button off again.
		DevEventManager.get().unsubscribe(this);
		ToolToggleButton captureButton = topPanel.getCaptureKeysButton();
		if (captureButton.isSelected()) {
			Set<HwDataItem> set = ObjectsChooser.execute(
					Common.getStr("PersonalTab.captureKeys.selDevices"),
					Database.getHwDataHolder().getTreeData(),
					Collections.emptyList()
			);
			set.removeIf(HwDataItem::isGroup);
			ApMask newApMask = new ApMask(set);
			if (newApMask.equals(new ApMask(Collections.emptyList()))) {
				captureButton.setSelected(false);
			} else {
				DevEventManager.get().subscribe(this, newApMask);
			}
		}
		topPanel.updateKeyActionPanelState();
	}

	@Override
	public void onTabCardRead(String sKey, String sUid) {
		CardReaderAction eAction = topPanel.getCardReadActionPanel().getSelectedAction();
		PersonalDataItem currentItem = personalTree.getSelection();
		// The editable check uses the parent of the tree's current selection.
		boolean isEditableItem = false;
		if (currentItems != null) {
			isEditableItem = ActiveUser.getUser().canEditPersonalDataItem(currentItem.parentId);
		}
		// SEARCH resolves pending edits and selects the key's owner. If a uid came with the read,
		// it is stored as that person's MF_UID.
		if (eAction == CardReaderAction.SEARCH) {
			askToSaveModification();
			if (personalTree.searchForKey(sKey)) {
				if ((sUid != null) && (!sUid.isEmpty())) {
					PersonalDataItem xItem = personalTree.getSelection();
					if (xItem == null) {
						throw new IllegalStateException();
					}
					byte[] xUid = Common.hexStringToBytes(sUid);

					SqlConnection xConnection = SqlPool.alloc();
					try {
						xConnection.update("UPDATE PERSONAL SET MF_UID=? WHERE ID=" + xItem.id, new Object[] {
								xUid });
					} catch (SQLException ex) {
						Common.logException(ex);
						Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
					} finally {
						SqlPool.release(xConnection);
					}
				}
			}
		} else if (eAction == CardReaderAction.COPY_TO_CLIPBOARD) {
			try {
				Clipboard xCb = Toolkit.getDefaultToolkit().getSystemClipboard();
				byte[] key = Common.strToKey(sKey);
				// The key is copied in the display format detected from its bytes.
				xCb.setContents(new StringSelection(CodeKeyDispFormat.detect(key).keyToString(key)), null);
			} catch (Exception xE) {
				Common.logException(xE);
				Common.error(MainWindow.get(), Common.getStr("PersonalTab.CannotUpdateCb"));
			}
		} else if (eAction == CardReaderAction.COPY_TO_FILE) {
			if (captureKeyStream != null) {
				// Only consecutive repeats are skipped, so reads A, A, B, A write A, B, A.
				if ((captureKeyLastWrittenToStream == null) || (!sKey.equals(captureKeyLastWrittenToStream))) {
					byte[] bKey = Common.strToKey(sKey);
					captureKeyStream.println(CodeKeyDispFormat.detect(bKey).keyToString(bKey));
				}
				captureKeyLastWrittenToStream = sKey;
			}
		} else if (eAction == CardReaderAction.SET_FOR_CURRENT) {
			// SET and ADD need access rights, an editable item, and exactly one employee, vehicle
			// or guest. A key set by LockKeyManager is left alone unless unlockKeyEditing is on.
			if (!canEditAccessParameters || !isEditableItem) {
				return;
			}
			if (!selectionKind.isSingleEmpObj() && !selectionKind.isSingleAutoObj() && !selectionKind.isSingleGuestObj()) {
				Common.error(MainWindow.get(), Common.getStr("PersonalTab.ObjectToBeSelected"));
			} else {
				if (unlockKeyEditing || !LockKeyManager.get().isEmpKeySet(currentItems[0].id)) {
					rightPanel.getParamTabbedPane().getCommonParamPanel().getKeyEditor().set(Common.strToKey(sKey), null, Common.hexStringToBytes(sUid));
				}
			}
		} else if (eAction == CardReaderAction.ADD_TO_CURRENT) {
			if (!canEditAccessParameters || !isEditableItem) {
				return;
			}
			if (!selectionKind.isSingleEmpObj() && !selectionKind.isSingleAutoObj() && !selectionKind.isSingleGuestObj()) {
				Common.error(MainWindow.get(), Common.getStr("PersonalTab.ObjectToBeSelected"));
			} else {
				if (unlockKeyEditing || !LockKeyManager.get().isEmpKeySet(currentItems[0].id)) {
					// ADD first asks the editor whether another key fits.
					if (!rightPanel.getParamTabbedPane().getCommonParamPanel().getKeyEditor().canAdd()) {
						Common.error(MainWindow.get(), Common.getStr("PersonalTab.CantAdd"));
						return;
					}
					rightPanel.getParamTabbedPane().getCommonParamPanel().getKeyEditor().add(Common.strToKey(sKey), null, Common.hexStringToBytes(sUid));
				}
			}
		}
	}

	private void onCardReaderActionChanged() {
		CardReaderAction eAction = topPanel.getCardReadActionPanel().getSelectedAction();
		// Any open capture file is flushed and closed on every action change, and the repeat
		// memory is reset.
		if (captureKeyStream != null) {
			captureKeyStream.flush();
			captureKeyStream.close();
			captureKeyStream = null;
		}
		captureKeyLastWrittenToStream = null;

		if ((eAction == CardReaderAction.SET_FOR_CURRENT)
				|| (eAction == CardReaderAction.ADD_TO_CURRENT)) {
			DesktopReadersManager.get().getMifareCardReader().setEmissionMode(true);
		} else {
			DesktopReadersManager.get().getMifareCardReader().setEmissionMode(false);
		}

		// COPY_TO_FILE asks for a file and adds ".txt" when missing, so "keys" becomes "keys.txt".
		// Cancelling or failing to open the file falls back to SEARCH.
		if (eAction == CardReaderAction.COPY_TO_FILE) {
			ExtFileFilter xFilter = new ExtFileFilter(Common.getStr("PersonalTab.CapturePanel.ToFileFilter"));
			xFilter.addExtension("txt");
			KeepPathFileChooser xFileChooser = new KeepPathFileChooser("PersonalTab.LastDir");
			xFileChooser.setFileFilter(xFilter);
			int r = xFileChooser.showSaveDialog(this);
			if (r != JFileChooser.APPROVE_OPTION) {
				topPanel.getCardReadActionPanel().setSelectedAction(CardReaderAction.SEARCH);
				return;
			}

			try {
				File xFile = xFileChooser.getSelectedFile();
				if (!"txt".equals(ExtFileFilter.getExtension(xFile))) {
					xFile = new File(xFile.toString() + ".txt");
				}
				captureKeyStream = new PrintStream(xFile);
			} catch (Exception xE) {
				Common.error(MainWindow.get(), Common.getStr("PersonalTab.CapturePanel.ToFileErrCreating") + " " + xE);
				topPanel.getCardReadActionPanel().setSelectedAction(CardReaderAction.SEARCH);
			}
		}
	}

	private void miscFireClicked() {
		// Pending edits are resolved first. If MiscFire reports success, the panels are cleared
		// and the previous items are selected again by id.
		askToSaveModification();

		PersonalDataItem[] savedSelection = currentItems;
		boolean r = MiscFire.onFireButtonClicked(currentItems, selectionKind);
		if (!r) {
			return;
		}
		currentItems = null;

		updateControlsState();
		saltoShipSync();

		MainWindow.get().notifyNeedWriteDb();

		int[] savedSelectionIds = new int[savedSelection.length];
		for (int i = 0; i < savedSelection.length; i++) {
			savedSelectionIds[i] = savedSelection[i].id;
		}
		selectObjects(savedSelectionIds);
	}

	private void onvCardEmissionButtonClick() {
		// Needs a single employee. The e-mail and phone come from personal side parameters looked
		// up by their localized names.
		if (!selectionKind.isSingleEmpObj()) {
			return;
		}
		PersonalDataItem emp = currentItems[0];
		PersonalDataItem dep = personalDataFiltered.getById(emp.parentId);

		String email = SideParamTypesHolder.get().getSideparamValue(SideParamType.TableId.PERSONAL, emp.id,
				SideParamTypesHolder.get().
						getParamIdxByName(SideParamType.TableId.PERSONAL, Common.getStr("PersonalTab.VCardEmission.Email")));

		String tel = SideParamTypesHolder.get().getSideparamValue(SideParamType.TableId.PERSONAL, emp.id,
				SideParamTypesHolder.get().
						getParamIdxByName(SideParamType.TableId.PERSONAL, Common.getStr("PersonalTab.VCardEmission.Tel")));

		VCardEmissionTask task = new VCardEmissionTask(emp.name, dep.name, emp.position, email, tel);
		MifareCardReaderTaskWaitDialog dialog = new MifareCardReaderTaskWaitDialog((JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, this), task);
		// The listener is attached before the task is handed to the reader. Every callback closes
		// the dialog and shows its result on the Swing event thread.
		task.addListener(new PcscCardReaderTaskListener() {

			@Override
			public void onMifareCardReaderTaskTimeout() {
				SwingUtilities.invokeLater(dialog::dispose);
				SwingUtilities.invokeLater(() -> Common.error(PersonalTab.this, Common.getStr("MifareEditTab.TaskTimeout")));
			}

			@Override
			public void onMifareCardReaderTaskSucceed() {
				SwingUtilities.invokeLater(dialog::dispose);
				SwingUtilities.invokeLater(() -> Common.info(MainWindow.get(), Common.getStr("MifareEditTab.TaskSuccess")));
			}

			@Override
			public void onMifareCardReaderTaskException(PcscException ex) {
				SwingUtilities.invokeLater(dialog::dispose);
				SwingUtilities.invokeLater(() -> Common.error(PersonalTab.this, ex.getMessage()));
			}

			@Override
			public void onMifareCardReaderTaskCanceled() {
				SwingUtilities.invokeLater(dialog::dispose);
			}

		});
		try {
			DesktopReadersManager.get().getMifareCardReader().setMifareCardReaderTask(task);
			dialog.setVisible(true);
		} catch (PcscException ex) {
			Common.error(PersonalTab.this, ex.getMessage());
		}
	}

	private void onLockButtonClick() {
		// The user's comment is required; an empty dialog result cancels.
		AuditPoint ap = AuditPoint.createNonNull(AuditPointType.BUTTON,
				"PersonalTab.PersonalLockDialog.LockButton.Hint",
				auditPoint);

		Optional<String> comment = PersonalLockDialog.execute(PersonalLockDialog.Type.LOCK);
		if (comment.isEmpty()) {
			return;
		}

		// The button is disabled while the lock runs on the common pool. A failure reaches
		// whenComplete wrapped in a CompletionException, so its cause carries the message. The
		// controls are rebuilt from the fresh lock state on the event thread.
		topPanel.getLockButton().setEnabled(false);
		CompletableFuture
				.runAsync(() -> personalLockService.lockPerson(ap, currentItems[0], comment.get()))
				.whenComplete((result, exception) -> {
					if (exception != null) {
						Common.logException(exception);
						String errorMessage = Common.getStr(ERROR_KEY, exception.getCause().getMessage());
						Common.error(MainWindow.get(), errorMessage);
					}
					SwingUtilities.invokeLater(() -> {
						PersonalDataItem parent = personalTree.getById(currentItems[0].parentId);
						boolean isLocked = personalLockService.isPersonLockedLocal(currentItems[0]);
						topPanel.updateControls(currentItems, selectionKind, parent, isLocked);
						rightPanel.getParamTabbedPane().getCommonParamPanel().updateBlockingPanel(currentItems[0]);
						personalTree.repaint();
					});
				});
	}

	private void onUnlockButtonClick() {
		// Mirrors onLockButtonClick: a required comment, unlocking in the background with the same
		// error handling, then the controls are rebuilt on the event thread.
		AuditPoint ap = AuditPoint.createNonNull(AuditPointType.BUTTON,
				"PersonalTab.PersonalLockDialog.UnlockButton.Hint",
				auditPoint);

		Optional<String> comment = PersonalLockDialog.execute(PersonalLockDialog.Type.UNLOCK);
		if (comment.isEmpty()) {
			return;
		}

		topPanel.getUnlockButton().setEnabled(false);
		CompletableFuture
				.runAsync(() -> personalLockService.unlockPerson(ap, currentItems[0], comment.get()))
				.whenComplete((result, exception) -> {
					if (exception != null) {
						Common.logException(exception);
						String errorMessage = Common.getStr(ERROR_KEY, exception.getCause().getMessage());
						Common.error(MainWindow.get(), errorMessage);
					}
					SwingUtilities.invokeLater(() -> {
						PersonalDataItem parent = personalTree.getById(currentItems[0].parentId);
						boolean isLocked = personalLockService.isPersonLockedLocal(currentItems[0]);
						topPanel.updateControls(currentItems, selectionKind, parent, isLocked);
						rightPanel.getParamTabbedPane().getCommonParamPanel().updateBlockingPanel(currentItems[0]);
						personalTree.repaint();
					});
				});
	}

	public void onExternalSelectEmpIntent(int emp) {
		// Only employees are selected. With department restrictions, a parent outside the
		// accessible set shows an error naming the parent. Otherwise the tab is brought forward
		// before the item is selected.
		PersonalDataItem item = Database.getPersonalDataHolder().getById(emp);
		if (!item.isEmp()) {
			return;
		}
		if (ActiveUser.getUser().isDepRestriction()) {
			Set<Integer> set = ActiveUser.getUser().getAccessableDepSet();
			if (set != null && !set.contains(item.parentId)) {
				Common.error(
						MainWindow.get(),
						Common.getStr("PersonalTab.ExternalSelectEmpIntent.InaccessibleDep",
								Database.getPersonalDataHolder().getById(item.parentId).name)
				);
				return;
			}
		}
		MainWindow.get().selectTab(PersonalTab.class.getCanonicalName());
		personalTree.setSelection(item);
	}

	public void blinkSearchingCodekey(String codekey) {
		// Finds the key editor that holds the code key and makes its text field blink; an unknown
		// key is only logged.
		KeyEditor ke = rightPanel.getParamTabbedPane().getCommonParamPanel().getKeyEditor().getEditorByCodekey(codekey);
		if (ke == null) {
			Common.log("blinkSearchingCodekey(): keyEditor with codekey [" + codekey + "] is not found");
			return;
		}
		ke.blink(ke.getCodeKeyTextField());
	}

	private boolean hasVisibleEntities() {
		// True when at least one entity in the whole tree passes canSeeEntity for the active user.
		TreeBuilder<PersonalDataItem> treeBuilder = Database.getPersonalDataHolder().getTreeBuilder();
		var available = TreeUtils.filterTree(treeBuilder.getRoot(), treeBuilder::getChildren, ActiveUser.getUser()::canSeeEntity);
		return !available.isEmpty();
	}

	private void showNoEntitiesInfo() {
		Common.warning(this, Common.getStr("PersonalTab.Info.NoAvailableEntities"));
	}

	public void stopBlinkSearchingCodekey() {
		// Stops the blinking on every enabled key editor; onSelectionChange calls it before
		// loading a new selection.
		rightPanel.getParamTabbedPane().getCommonParamPanel().getKeyEditor().getEnabledEditors().forEach(ke ->
				ke.keyEditor.stopBlink(ke.keyEditor.getCodeKeyTextField()));
	}
}

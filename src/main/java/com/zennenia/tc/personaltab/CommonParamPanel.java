/*
 * Edits the common parameters of whatever is selected in the personnel tree: single or several
 * employees, vehicles, guests, QR-code objects, their departments or the root. dbToPanelImpl
 * stores the selection in currentItems and selectionKind, reads the PERSONAL row and related data
 * into the controls, then calls updateControls, which rebuilds the grid layout and sets
 * editability from user flags and the selection. Every control listener sets isModified, notifies
 * notifier listeners and, for stored fields, records a CommonProperties entry in eventsProperties.
 * panelToDb writes only the recorded fields in one transaction with audit records. dbToPanelImpl
 * must run first, because the other methods read currentItems[0] and selectionKind.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.Integration.Suprema.codekeygenerationtool.SupremaCodekeyGenerationTool;
import com.zennenia.tc.Integration.Suprema.codekeygenerationtool.SupremaCodekeyGenerationToolSettingsHolder;
import com.zennenia.tc.JTristateCheckBox;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.RestrictedArea;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.StdTextPopupMenu;
import com.zennenia.tc.audit.AuditTools;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.badges.base.Badge;
import com.zennenia.tc.badges.base.BadgeType;
import com.zennenia.tc.badges.base.BadgesOverviewData;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.cache.EntityCache;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.entities.PersonalLock;
import com.zennenia.tc.db.orm.entities.Position;
import com.zennenia.tc.db.orm.repository.GuestPhotoRepository;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.PositionRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.RulebindingRepo;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.guests.GuestCardsHolder;
import com.zennenia.tc.guests.GuestRecord;
import com.zennenia.tc.guests.GuestRecordsHolder;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.personal.PersonalKeys;
import com.zennenia.tc.personal.lock.PersonalLockService;
import com.zennenia.tc.personal.lock.PersonalLockServiceImpl;
import com.zennenia.tc.personal.lockkey.LockKeyManager;
import com.zennenia.tc.personal.lockkey.LockKeyStatus;
import com.zennenia.tc.personaltab.events.CommonChangeEvent;
import com.zennenia.tc.personaltab.events.CommonChangeListener;
import com.zennenia.tc.personaltab.events.CommonProperties;
import com.zennenia.tc.personaltab.processing.DbLoadingJobBuilder;
import com.zennenia.tc.reader.biometrics.BiometricsType;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.sideparam.SideParamValuesEditor;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.FlexComboBox;
import com.zennenia.tc.tools.PhotoEditPanel;
import com.zennenia.tc.tools.PinTools;
import com.zennenia.tc.tools.PinUtils;
import com.zennenia.tc.tools.SqlUtils;
import com.zennenia.tc.tools.editor.DateTimePeriodEditor;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.entity.DateTimePeriod;
import com.zennenia.tc.tools.validation.FunctionalTextFieldValidator;
import com.zennenia.tc.tools.validation.ValidationTools;
import com.zennenia.tc.ui.Consts;
import com.zennenia.tc.ui_tools.DragAndDropService;
import com.zennenia.tc.users.ActiveUser;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.MaskFormatter;

import lombok.AccessLevel;
import lombok.Getter;

import org.jspecify.annotations.NonNull;

/**
 * One set of controls is created once and reused for every selection; only their placement,
 * contents and enabled state change between loads. Listeners attached here stay for the panel's
 * lifetime, so programmatic setText calls during loading also fire them. That is why the load
 * paths clear eventsProperties at the end.
 */
public class CommonParamPanel extends AbstractLazyEditor {

	public static final String LOCALE_CHANGE_PARENT =
		"PersonalTab.Edit.ParentCha";

	/**
	 * The same key serves as the tooltip text of the positions button and as the name of the audit
	 * point created when that button opens the positions editor.
	 */
	public static final String LOCALE_POSITIONS_BUTTON =
			"PositionsUtilities.PositionsEditor.ButtonToolTipText";


	/**
	 * Refreshed in updateControls with only active guest cards; the first selected item is flagged
	 * isGuestBinded when its id is found among them.
	 */
	private GuestCardsHolder guestCardsHolder;
	/**
	 * Receives CommonChangeEvent notifications synchronously from firePropertyChanged, in the
	 * order the listeners were registered.
	 */
	private List<CommonChangeListener> listeners = new ArrayList<>();
	protected PhotoEditPanel photoEditPanel;
	private JLabel empTypeLabel;
	private FlexComboBox empTypeSelector;
	protected JLabel parentLabel;
	protected JTextField parentField;
	protected JButton chaParentButton;
	protected JLabel nameLabel;
	protected RestrictedField nameField;
	protected JLabel numberLabel;
	protected RestrictedField numberField;
	protected JLabel positionLabel;
	protected RestrictedField positionField;
	protected FilterableComboBox positionsComboBox;
	protected JButton editPositionsButton;
	/**
	 * Placeholder shown in the positions combo when no position is set. It is resolved once, when
	 * the class loads, and panelToDb writes it to the database as SQL NULL rather than as text.
	 */
	private static final String DEFAULT_POSITION_VALUE = Common.getStr("PersonalTab.Position.No");


	protected JLabel descLabel;
	protected JScrollPane descScroll;
	protected RestrictedArea descArea;
	protected JLabel attachedImgLabel;
	protected AttachedImgPanel attachedImgPanel;
	protected KeySetEditor keyEditor;
	private JLabel biometricsLabel;
	private BiometricsEditor biometricsEditor;


	protected javax.swing.JLabel pinLabel;
	protected FlexibleTextField pinValueField;
	protected FunctionalTextFieldValidator pinValidator;
	protected javax.swing.JButton pinValueRegenerateButton;
	/**
	 * Cleared to null on every single-item load in dbToPanelImpl.
	 */
	protected byte[] pinOriginalKey;


	protected JLabel badgeLabel;
	protected JLabel badgeLabelA;
	protected JLabel badgeLabelB;
	protected FlexComboBox badgeSelectorA;
	protected FlexComboBox badgeSelectorB;

	protected JLabel devAccessLabel;
	protected ApListEditor devAccessEditor;
	protected JLabel zonesAccessLabel;
	protected ZoneListEditor zonesAccessEditor;

	protected JLabel accessPeriodLabel;
	protected JTristateCheckBox changeAccessPeriodCheckbox;
	protected AccessPeriodEditor accessPeriodEditor;
	protected Notifier.Callback accessPeriodEditorListener;

	protected JLabel lockKeyStatusLabel;
	protected JTextField lockKeyStatusValueLabel;
	protected JButton lockKeyUpdateButton;
	protected JButton lockKeyResetButton;

	protected JLabel expTimeLabel;
	private JTristateCheckBox
		changeStartEndTimeCheckbox;
	private DateTimePeriodEditor startEndTimeEditor;

	protected JLabel saltoExpTimeLabel;
	protected ExpTimeEditor saltoExpTimeEditor;

	protected SideParamValuesEditor sideParamPanel;

	/**
	 * The constructor seeds these from the user's flags alone. updateControls recomputes each one
	 * ANDed with selectionKind.isAllDepCanEditSelected(), so after a load they also depend on the
	 * departments of the selection.
	 */
	private boolean
		canEditHrParameters,
		canEditSideParams,
		unlockKeyEditing ,
		canEditAccessParams,
		canEditPositions;

	private BadgesOverviewData badgesOverviewData;

	/**
	 * Because the constant is false, both load paths in dbToPanelImpl that reach the zone lines
	 * hide the zones editor and its label, even though updateControls still places them in the
	 * grid.
	 */
	private static final boolean enableZonesAccessEditing = false;

	/**
	 * Re-read from PinTools.arePinsUsed() at each updateControls. dbToPanelImpl therefore sees the
	 * value left by the previous layout pass when it decides whether to reload the PIN field.
	 */
	private boolean showPins;
	/**
	 * Set to true by every control listener; panelToDb does nothing while it is false.
	 */
	private boolean isModified;

	/**
	 * Set by dbToPanelImpl; index 0 is treated as the primary item, so updateControls and the
	 * lock-key and position helpers expect at least one element.
	 */
	private PersonalDataItem[] currentItems;
	private MainPersonalTree.SelectionKind selectionKind;

	// emp (1), auto (2) and guest (4) object types
	private int sideparamPersonalMask = 7;
	/**
	 * The constructor registers a listener on this editor without a null check, so a null editor
	 * fails there, although several later uses do test for null.
	 */
	private SaltoAccessEditor saltoAccessEditor;

	/**
	 * Raised by the side-parameter change listener; only outside code reads and resets it through
	 * its accessors.
	 */
	private boolean sideParamChanged;
	/**
	 * Raised by panelToDb when a name, object type or key set was saved; outside code reads and
	 * clears it.
	 */
	private boolean needRefresh;
	/**
	 * Kept in a field so dbToPanelImpl can remove and re-add the same instance, which keeps
	 * exactly one registration on the start/end editor.
	 */
	private final Notifier.Callback startEndTimeEditorListener;

	/**
	 * The properties changed since the last load or save. panelToDb builds its UPDATE only from
	 * these, so a field the user never touched is not written, even if its text differs from the
	 * database.
	 */
	private final Set<CommonProperties> eventsProperties = new HashSet<>();
	private JPanel blockingPanel;
	private JPanel contentPanel;
	private JScrollPane contentScroll;
	/**
	 * Queried by updateBlockingPanel for the locks shown above the main content.
	 */
	private final PersonalLockService personalLockService = new PersonalLockServiceImpl(
			Database.getPersonalLockHolder(),
			RepositoryProvider.getInstance().getRepository(RulebindingRepo.class),
			Globals.get()
	);
	@Getter(AccessLevel.PACKAGE)
	private final @NonNull AuditPoint auditPoint;
	/**
	 * Lets code rebuild the positions combo without the action listener marking the panel modified
	 * or recording a POSITION change.
	 */
	private boolean suppressPositionsComboBoxActionListener = false;


	/**
	 * Builds and wires every control but places none of them; placement happens in updateControls
	 * once a selection has been loaded.
	 */
	public CommonParamPanel(@NonNull AuditPoint commonAuditPoint, SaltoAccessEditor saltoAccessEditor) {
		this.auditPoint = Objects.requireNonNull(commonAuditPoint);

		guestCardsHolder = new GuestCardsHolder();
		// Shared by editors whose changes only mark the panel dirty and record no CommonProperties
		// entry, so panelToDb does not act on them through eventsProperties.
		Notifier.Callback callback = () -> {
			setModified(true);
			notifyNotifierListeners();
		};
		// Badge selectors also record BADGES, which panelToDb needs before it calls saveBadges.
		Notifier.Callback badgesCallback = () -> {
			setModified(true);
			notifyNotifierListeners();
			firePropertyChanged(new CommonChangeEvent(this, CommonProperties.BADGES));
			eventsProperties.add(CommonProperties.BADGES);
		};
		this.saltoAccessEditor = saltoAccessEditor;

		canEditHrParameters = ActiveUser.getFlag("USER_T_PERSONAL_EDIT");
		canEditSideParams = ActiveUser.getFlag("USER_T_PERSONAL_SIDE_PARAM_EDIT");
		// The global setting lets keys stay editable even when a lock key is already set for the
		// item; only the value 1 enables it.
		unlockKeyEditing = Globals.get().getInt("SALTO_UNLOCK_KEY_EDITING") == 1;
		canEditAccessParams = ActiveUser.getFlag("USER_T_PERSONAL_ACCESS");
		canEditPositions = ActiveUser.getFlag("USER_T_PERSONAL_POS");


		empTypeLabel = new JLabel(Common.getStr("PersonalTab.Edit.EmpType"));
		empTypeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		empTypeSelector = new FlexComboBox();
		parentLabel = new JLabel();
		parentLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		parentField = new JTextField();
		parentField.setEditable(false);
		chaParentButton = new JButton("...");
		chaParentButton.setToolTipText(Common.getStr(LOCALE_CHANGE_PARENT));
		nameLabel = new JLabel(); //text (nameDep or nameEmp) is set at turn
		nameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		nameField = new RestrictedField(200);
		// Name edits also mark the access editor modified, since the name is part of the data that
		// editor handles. changedUpdate is left empty because attribute changes do not alter the
		// text.
		nameField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				setModified(true);
				notifyNotifierListeners();
				if (saltoAccessEditor != null)
					saltoAccessEditor.setIsModified(true);
				firePropertyChanged(new CommonChangeEvent(this, CommonProperties.NAME));
				eventsProperties.add(CommonProperties.NAME);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				setModified(true);
				notifyNotifierListeners();
				if (saltoAccessEditor != null)
					saltoAccessEditor.setIsModified(true);
				firePropertyChanged(new CommonChangeEvent(this, CommonProperties.NAME));
				eventsProperties.add(CommonProperties.NAME);
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});
		StdTextPopupMenu.addPopupMenuTo(nameField);
		this.positionLabel = new JLabel(Common.getStr("PersonalTab.Edit.Position"));
		this.positionLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		this.positionField = new RestrictedField(200);
		this.positionField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				setModified(true);
				notifyNotifierListeners();
				firePropertyChanged(new CommonChangeEvent(this, CommonProperties.POSITION));
				eventsProperties.add(CommonProperties.POSITION);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				setModified(true);
				notifyNotifierListeners();
				firePropertyChanged(new CommonChangeEvent(this, CommonProperties.POSITION));
				eventsProperties.add(CommonProperties.POSITION);
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});
		StdTextPopupMenu.addPopupMenuTo(this.positionField);

		this.positionsComboBox = new FilterableComboBox();

		// Any selection change, including one made by code, counts as a POSITION edit unless the
		// suppression flag is set.
		this.positionsComboBox.addActionListener(e -> {
			if (this.suppressPositionsComboBoxActionListener) {
				return;
			}

			this.setModified(true);
			this.notifyNotifierListeners();
			this.firePropertyChanged(new CommonChangeEvent(this, CommonProperties.POSITION));
			this.eventsProperties.add(CommonProperties.POSITION);
		});

		// Gives the combo a placeholder. On focus, if the editor shows the default text, it is
		// cleared and the list opens; on leaving with empty text, the default is restored and the
		// list closes. A user who tabs through without typing therefore ends up with the
		// placeholder again.
		this.positionsComboBox.getEditor().getEditorComponent().addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				if (((JTextComponent)positionsComboBox.getEditor().getEditorComponent()).getText().equals(DEFAULT_POSITION_VALUE)) {
					((JTextComponent)positionsComboBox.getEditor().getEditorComponent()).setText("");
					positionsComboBox.showPopup();
				}
			}

			@Override
			public void focusLost(FocusEvent e) {
				if (((JTextComponent)positionsComboBox.getEditor().getEditorComponent()).getText().isEmpty()) {
					((JTextComponent)positionsComboBox.getEditor().getEditorComponent()).setText(DEFAULT_POSITION_VALUE);
					positionsComboBox.hidePopup();
				}
			}
		});

		this.editPositionsButton = new JButton("...");
		this.editPositionsButton.setToolTipText(Common.getStr(LOCALE_POSITIONS_BUTTON));
		// The dialog's isChanged is read as soon as setVisible returns. If anything changed, the
		// combo is rebuilt with suppression on, so reloading the list does not count as a user
		// edit of the position.
		this.editPositionsButton.addActionListener(e -> {
			AuditPoint ap = AuditPoint.createNonNull(
				AuditPointType.BUTTON,
				LOCALE_POSITIONS_BUTTON,
				auditPoint
			);

			PositionsUtilities.PositionsEditor positionsEditor = new PositionsUtilities.PositionsEditor(ap);
			positionsEditor.setVisible(true);

			if (positionsEditor.isChanged()) {
				this.suppressPositionsComboBoxActionListener = true;
				this.updatePositionCombo(null);
				this.suppressPositionsComboBoxActionListener = false;
			}
		});

		numberLabel = new JLabel(Common.getStr("PersonalTab.Edit.Number"));
		numberLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		numberField = new RestrictedField(50);
		StdTextPopupMenu.addPopupMenuTo(numberField);
		numberField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				setModified(true);
				notifyNotifierListeners();
				firePropertyChanged(new CommonChangeEvent(this, CommonProperties.NUMBER));
				eventsProperties.add(CommonProperties.NUMBER);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				setModified(true);
				notifyNotifierListeners();
				firePropertyChanged(new CommonChangeEvent(this, CommonProperties.NUMBER));
				eventsProperties.add(CommonProperties.NUMBER);
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});
		descLabel = new JLabel(Common.getStr("PersonalTab.Edit.Desc"));
		descLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		// Zero rows and columns leave the size to the scroll pane's preferred size set below; the
		// third argument bounds the text length.
		descArea = new RestrictedArea(
			0, 0,
			29990
		);
		descArea.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				setModified(true);
				notifyNotifierListeners();
				firePropertyChanged(new CommonChangeEvent(this, CommonProperties.DESCRIPTION));
				eventsProperties.add(CommonProperties.DESCRIPTION);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				setModified(true);
				notifyNotifierListeners();
				firePropertyChanged(new CommonChangeEvent(this, CommonProperties.DESCRIPTION));
				eventsProperties.add(CommonProperties.DESCRIPTION);
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});
		descArea.setFont(numberField.getFont());
		// A read-only description takes the panel background so it does not look editable.
		if (!canEditHrParameters) {
			descArea.setEditable(false);
			descArea.setBackground(getBackground());
		}
		descScroll = new JScrollPane(descArea);
		descScroll.setPreferredSize(new Dimension(330, 40));
		attachedImgLabel = new JLabel(Common.getStr("PersonalTab.Edit.AttachedImg"));
		attachedImgLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		attachedImgLabel.setVerticalAlignment(SwingConstants.TOP);
		attachedImgPanel = new AttachedImgPanel(auditPoint, AttachedImgPanel.AttachObjType.PERSON);

		keyEditor = new KeySetEditor(auditPoint);
		// The key editor reports size changes so its grid row can be re-added with a padding that
		// matches its new height.
		keyEditor.addSizeListener(e -> {
			onKeyEditorResize();
		});
		keyEditor.addListener(e -> {
			setModified(true);
			notifyNotifierListeners();
		});

		biometricsLabel = new JLabel(Common.getStr("PersonalTab.Edit.Biometrics"));
		biometricsLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		biometricsLabel.setVerticalAlignment(SwingConstants.TOP);
		biometricsEditor = new BiometricsEditor(auditPoint);
		biometricsEditor.addNotifierListener(callback);

		pinLabel = new JLabel(Common.getStr("PersonalTab.Edit.Pin"));
		pinLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		// The mask allows four digits and shows '0' in unfilled places. If the formatter cannot be
		// built, the error is treated as fatal instead of continuing with a null formatter.
		MaskFormatter keyFormatterForPin = null;
		try {
			keyFormatterForPin = new MaskFormatter("####");
			keyFormatterForPin.setPlaceholderCharacter('0');
		} catch (Exception xE) {
			Common.fatalError(MainWindow.get(),"During MaskFormatter creation: "+xE);
		}
		pinValueField = new FlexibleTextField(keyFormatterForPin);
		// The same dimension is used for minimum, preferred and maximum size, so the grid cannot
		// stretch or shrink the PIN field.
		final Dimension pinValueFieldSize = new Dimension(40,20);
		pinValueField.setMinimumSize(pinValueFieldSize);
		pinValueField.setPreferredSize(pinValueFieldSize);
		pinValueField.setMaximumSize(pinValueFieldSize);


		// Each text change re-validates the PIN and sets the field outline to "error" when it is
		// invalid. The lambda reads pinValidator when it runs, so it relies on the validator being
		// assigned below before any text change happens.
		pinValueField.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(e -> {
			pinValueField.putClientProperty("JComponent.outline", pinValidator.validate(pinValueField.getText()) ? null : "error");
			setModified(true);
			notifyNotifierListeners();
			firePropertyChanged(new CommonChangeEvent(this, CommonProperties.PIN_CODE));
			eventsProperties.add(CommonProperties.PIN_CODE);
		}));
		this.pinValidator = new FunctionalTextFieldValidator(value ->
			ValidationTools.validateVerificationPin(value).isValid()
		);
		this.pinValidator.bindTo(this.pinValueField);
		this.pinValueRegenerateButton = new JButton(Common.getStr("PersonalTab.Edit.Pin.Regenerate.Button"));
		this.pinValueRegenerateButton.setToolTipText(Common.getStr("PersonalTab.Edit.Pin.Regenerate.ToolTip"));


		// The generated PIN becomes the validator's initial state before it is put in the field;
		// the text change still fires the listener above, which records a PIN_CODE edit.
		pinValueRegenerateButton.addActionListener(e -> {
			final String generatedPin = PinUtils.generateVerificationPin();
			pinValidator.setInitialState(generatedPin);
			pinValueField.setText(generatedPin);
		});

		badgeLabel = new JLabel(Common.getStr("PersonalTab.Edit.BadgeTemplate"));
		badgeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		badgeLabelA = new JLabel(Common.getStr("PersonalTab.Edit.BadgeTemplate.A"));
		badgeLabelA.setHorizontalAlignment(SwingConstants.RIGHT);
		badgeLabelA.setToolTipText(Common.getStr("PersonalTab.Edit.BadgeTemplate.A.ToolTip"));
		badgeLabelB = new JLabel(Common.getStr("PersonalTab.Edit.BadgeTemplate.B"));
		badgeLabelB.setHorizontalAlignment(SwingConstants.RIGHT);
		badgeLabelB.setToolTipText(Common.getStr("PersonalTab.Edit.BadgeTemplate.B.ToolTip"));
		badgeSelectorA = new FlexComboBox();
		badgeSelectorA.setToolTipText(Common.getStr("PersonalTab.Edit.BadgeTemplate.A.ToolTip"));
		badgeSelectorB = new FlexComboBox();
		badgeSelectorB.setToolTipText(Common.getStr("PersonalTab.Edit.BadgeTemplate.B.ToolTip"));

		badgeSelectorA.addNotifierListener(badgesCallback);
		badgeSelectorB.addNotifierListener(badgesCallback);

		photoEditPanel = new PhotoEditPanel(auditPoint);
		photoEditPanel.addNotifierListener(callback);
		devAccessLabel = new JLabel(Common.getStr("PersonalTab.Access.DevAccess"));
		devAccessLabel.setHorizontalAlignment(SwingConstants.RIGHT);


		// Access list edits also mark the access editor modified and record DEV_ACCESS, which
		// panelToDb checks before calling apply.
		devAccessEditor = new ApListEditor(auditPoint);
		devAccessEditor.addNotifierListener(() -> {
			setModified(true);
			notifyNotifierListeners();
			if (saltoAccessEditor != null)
				saltoAccessEditor.setIsModified(true);
			firePropertyChanged(new CommonChangeEvent(this, CommonProperties.DEV_ACCESS));
			eventsProperties.add(CommonProperties.DEV_ACCESS);
		});


		zonesAccessLabel = new JLabel(Common.getStr("PersonalTab.ZoneAccess"));
		zonesAccessLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		zonesAccessEditor = new ZoneListEditor();
		zonesAccessEditor.addNotifierListener(callback);

		// Changes in the access editor flow back into the device list so it can refresh its door
		// data.
		Notifier.Callback xSaltoDoorAccessChListener = () -> devAccessEditor.updateSaltoDoorsData();
		saltoAccessEditor.addNotifierListener(xSaltoDoorAccessChListener);

		accessPeriodLabel = new JLabel(Common.getStr("PersonalTab.AccessPeriod"));
		accessPeriodLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		accessPeriodLabel.setVerticalAlignment(SwingConstants.TOP);

		changeAccessPeriodCheckbox = new JTristateCheckBox(Common.getStr("PersonalTab.AccessPeriod.Change"));
		// The tri-state checkbox shows the period editor only while it is selected; toggling it
		// counts as an ACCESS_PERIOD edit.
		changeAccessPeriodCheckbox.addEntityListener(e -> {
			accessPeriodEditor.setVisible(changeAccessPeriodCheckbox.isSelected());
			setModified(true);
			notifyNotifierListeners();
			firePropertyChanged(new CommonChangeEvent(this, CommonProperties.ACCESS_PERIOD));
			eventsProperties.add(CommonProperties.ACCESS_PERIOD);
		});

		accessPeriodEditor = new AccessPeriodEditor();
		// For selections that show the checkbox (several objects, departments, root or mixed
		// types), editing the period ticks the checkbox so the change is not lost. The lambda
		// reads selectionKind, so it must not fire before dbToPanelImpl has set it.
		accessPeriodEditorListener = () -> {
			if (selectionKind.isMultObjs() || selectionKind.isSingleDep() || selectionKind.isMultDeps() || selectionKind.isSingleRoot() || selectionKind.isMixedTypes()) {
				changeAccessPeriodCheckbox.setSelected(true);
			}
			setModified(true);
			notifyNotifierListeners();
			firePropertyChanged(new CommonChangeEvent(this, CommonProperties.ACCESS_PERIOD));
			eventsProperties.add(CommonProperties.ACCESS_PERIOD);
		};

		accessPeriodEditor.addNotifierListener(accessPeriodEditorListener);

		lockKeyStatusLabel = new JLabel(Common.getStr("PersonalTab.LockKey.Status"));
		lockKeyStatusLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		lockKeyStatusValueLabel = new JTextField();
		lockKeyStatusValueLabel.setEditable(false);
		lockKeyUpdateButton = new JButton(Common.getStr("PersonalTab.LockKey.Update"));
		lockKeyResetButton = new JButton("X");
		lockKeyResetButton.setToolTipText(Common.getStr("PersonalTab.LockKey.Reset"));

		expTimeLabel = new JLabel(Common.getStr("PersonalTab.Edit.ExpTime"));
		expTimeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		changeStartEndTimeCheckbox = new JTristateCheckBox(
			Common.getStr("ExpTimeEditor.Text")
		);
		// Same pattern as the access period: the checkbox controls the visibility of the start/end
		// editor and records START_END_TIME_PERIOD.
		changeStartEndTimeCheckbox.addEntityListener(e -> {
			startEndTimeEditor.setVisible(changeStartEndTimeCheckbox.isSelected());
			setModified(true);
			notifyNotifierListeners();
			firePropertyChanged(new CommonChangeEvent(this, CommonProperties.START_END_TIME_PERIOD));
			eventsProperties.add(CommonProperties.START_END_TIME_PERIOD);
		});
		startEndTimeEditor = new DateTimePeriodEditor(false, false);
		startEndTimeEditorListener = () -> {
			setModified(true);
			notifyNotifierListeners();
			firePropertyChanged(new CommonChangeEvent(this, CommonProperties.START_END_TIME_PERIOD));
			eventsProperties.add(CommonProperties.START_END_TIME_PERIOD);
		};
		startEndTimeEditor.addNotifierListener(startEndTimeEditorListener);

		saltoExpTimeLabel = new JLabel(Common.getStr("PersonalTab.Edit.ExpTimeSalto"));
		saltoExpTimeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		saltoExpTimeEditor = new ExpTimeEditor();
		// The third state lets the expiry editor show a mixed value when several items are
		// selected.
		saltoExpTimeEditor.setThirdStateEnabled(true);
		saltoExpTimeEditor.setEditable(canEditAccessParams);
		// Unlike most listeners here this one records no CommonProperties entry; panelToDb reads
		// the editor state directly when it writes the expiry.
		saltoExpTimeEditor.addListener(e -> {
			setModified(true);
			notifyNotifierListeners();
			saltoAccessEditor.setIsModified(true);
		});




		sideParamPanel = new SideParamValuesEditor(auditPoint, SideParamType.TableId.PERSONAL);
		// Side parameter edits only raise sideParamChanged and the modified flag; this class does
		// not save them.
		sideParamPanel.addChangeListener(listener -> {
			sideParamChanged = true;
			setModified(true);
			notifyNotifierListeners();
		});
		sideParamPanel.setLabelsWidth(120);
		sideParamPanel.setEditorsWidth(465);
		sideParamPanel.setLabelsAlignment(SideParamValuesEditor.LabelsAlignment.RIGHT);
		sideParamPanel.setScrollableByOwn(false);


		// The first call takes the shared badge holder; later calls reload it from the database.
		updateBadgesData();

		// The panel holds a single scroll pane. Inside it the lock banners sit in the top grid row
		// and the parameter grid below, both capped at 600 pixels wide.
		this.setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

		this.blockingPanel = new JPanel();
		this.blockingPanel.setLayout(new BoxLayout(this.blockingPanel,BoxLayout.Y_AXIS));

		this.blockingPanel.setMaximumSize(
			new Dimension(600, Integer.MAX_VALUE)
		);

		this.contentPanel = new JPanel(new GridBagLayout());

		this.contentPanel.setMaximumSize(
			new Dimension(600, Integer.MAX_VALUE)
		);


		JPanel contentWrappingPanel = new JPanel();
		contentWrappingPanel.setLayout(new BoxLayout(contentWrappingPanel, BoxLayout.LINE_AXIS));
		contentWrappingPanel.add(this.contentPanel);
		JPanel blockingWrappingPanel = new JPanel();
		blockingWrappingPanel.setLayout(new BoxLayout(blockingWrappingPanel, BoxLayout.LINE_AXIS));
		blockingWrappingPanel.add(this.blockingPanel);
		JPanel commonWrappingPanel = new JPanel();

		commonWrappingPanel.setLayout(new GridBagLayout());
		// The blocking row has zero vertical weight and the content row weight 1.0, so spare
		// height goes to the content, and the banners take only their preferred height.
		commonWrappingPanel.add(blockingWrappingPanel, new GridBagConstraints(
			0,
			0,
			1,
			1,
			1.0,
			0.0,
			GridBagConstraints.NORTHWEST,
			GridBagConstraints.HORIZONTAL,
			new Insets(0,0,0,0),
			0,
			0
		));
		commonWrappingPanel.add(contentWrappingPanel, new GridBagConstraints(
			0,
			1,
			1,
			1,
			1.0,
			1.0,
			GridBagConstraints.NORTHWEST,
			GridBagConstraints.BOTH,
			new Insets(0,0,0,0),
			0,
			0
		));
		this.contentScroll = new JScrollPane(commonWrappingPanel);
		this.contentScroll.setBorder(BorderFactory.createMatteBorder(0,0,1,0, Consts.LINE_COLOR));
		// Sixteen-pixel steps make wheel scrolling move by roughly a line instead of a single
		// pixel.
		this.contentScroll.getVerticalScrollBar().setUnitIncrement(16);

	}

	public BiometricsEditor getBiometricsEditor() {
		return biometricsEditor;
	}

	/**
	 * The key editor is removed and re-added at grid row 7 across three columns, the same cell
	 * updateControls uses, with internal vertical padding equal to its current height. This makes
	 * the row grow or shrink with the editor.
	 */
	private void onKeyEditorResize() {
		contentPanel.remove(keyEditor);


		contentPanel.add(keyEditor, new GridBagConstraints(
			0,
			7,
			3,
			1,
			1.0,     //WEIGHTX,
			0.0,     //WEIGHTY,
			GridBagConstraints.WEST,
			GridBagConstraints.BOTH,
			new java.awt.Insets(5,5,0,0),
			0,     //IPADX,
			keyEditor.getHeight()       //IPADY
		));
		contentPanel.revalidate();
		contentPanel.repaint();

	}

	/**
	 * Rebuilds the grid from scratch for the current selection. It needs selectionKind and a
	 * non-empty currentItems, reads permissions and global settings, places only the rows that fit
	 * the selection kind, and ends with a pass that decides editability for every control. Because
	 * it clears and re-adds, it can be called again after any change.
	 */
	public void updateControls() {
		canEditHrParameters = selectionKind.isAllDepCanEditSelected()
							  && ActiveUser.getFlag("USER_T_PERSONAL_EDIT");
		canEditSideParams = selectionKind.isAllDepCanEditSelected()
							&& ActiveUser.getFlag("USER_T_PERSONAL_SIDE_PARAM_EDIT");
		unlockKeyEditing = selectionKind.isAllDepCanEditSelected()
						   && Globals.get().getInt("SALTO_UNLOCK_KEY_EDITING") == 1;
		canEditAccessParams = selectionKind.isAllDepCanEditSelected()
							  && ActiveUser.getFlag("USER_T_PERSONAL_ACCESS");
		canEditPositions = selectionKind.isAllDepCanEditSelected()
						   && ActiveUser.getFlag("USER_T_PERSONAL_POS");

		contentPanel.removeAll();
		showPins = PinTools.arePinsUsed();

		// Items from the global personnel list count as non-local, and most edit controls below
		// are disabled for them.
		final boolean isLocalItem = !selectionKind.isGlobalPersonalSelected();

		updateBadgesData();

		// Row 0, the object type, is left out whenever the root is part of the selection.
		if (!selectionKind.isRootPresent()) {

			contentPanel.add(empTypeLabel, new GridBagConstraints(
				0,
				0,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.BOTH,
				new java.awt.Insets(
					5,
					0,
					0,
					0
				),
				0,
				10
			));
			contentPanel.add(empTypeSelector, new GridBagConstraints(
				1,
				0,
				2,
				1,
				0.1,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.WEST,
				GridBagConstraints.BOTH,
				new java.awt.Insets(5,5,0,0),
				0,     //IPADX,
				10       //IPADY,
			));
			empTypeLabel.setText(Common.getStr("PersonalTab.Edit.EmpType"));

			// This is ANDed again with isLocalItem near the end of the method.
			empTypeSelector.setEditable(
				canEditHrParameters
				&& !selectionKind.isQrCodesTabChild() && isLocalItem
			);
		}


		// Row 1 shows the parent path only when the selection is all departments or all objects;
		// its label names a parent department or a parent employee to match.
		if (selectionKind.isOnlyDeps() || selectionKind.isOnlyObjs()) {


			contentPanel.add(parentLabel, new GridBagConstraints(
				0,
				1,
				1,
				1,
				0.0,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.EAST,
				GridBagConstraints.BOTH,
				new java.awt.Insets(5,5,0,0),
				0,     //IPADX,
				0       //PADY,
			));
			JPanel parentPanel = new JPanel(new GridBagLayout());
			parentPanel.add(parentField, new GridBagConstraints(
				0,
				0,
				1,
				1,
				0.1,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.WEST,
				GridBagConstraints.BOTH,
				new java.awt.Insets(0,0,0,0),
				0,     //IPADX,
				0       //PADY,
			));
			// The change-parent button is added only for users allowed to edit and outside the QR
			// codes tab; otherwise the path field fills the row alone.
			if (canEditHrParameters && !selectionKind.isQrCodesTabChild()) {
				parentPanel.add(chaParentButton, new GridBagConstraints(
					1,
					0,
					1,
					1,
					0.0,     //WEIGHTX,
					0.0,     //WEIGHTY,
					GridBagConstraints.EAST,
					GridBagConstraints.BOTH,
					new java.awt.Insets(0,0,0,0),
					20,     //IPADX,
					0       //PADY,
				));
			}

			contentPanel.add(parentPanel, new GridBagConstraints(
				1,
				1,
				2,
				1,
				0.1,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.WEST,
				GridBagConstraints.BOTH,
				new java.awt.Insets(5,5,0,0),
				0,     //IPADX,
				0       //PADY,
			));
			if (selectionKind.isOnlyDeps()) {
				parentLabel.setText(Common.getStr("PersonalTab.Edit.ParentDep"));
			} else {
				parentLabel.setText(Common.getStr("PersonalTab.Edit.ParentEmp"));
			}
		}
		if (selectionKind.isSingleEmpDep() || selectionKind.isMultEmpDeps() ||
			selectionKind.isSingleAutoDep() || selectionKind.isMultAutoDeps() ||
			selectionKind.isSingleGuestDep() || selectionKind.isMultGuestDeps() ||
			selectionKind.isSingleEmpObj() || selectionKind.isMultEmpObjs() ||
			selectionKind.isSingleAutoObj() || selectionKind.isMultAutoObjs() ||
			selectionKind.isSingleGuestObj() || selectionKind.isMultGuestObjs() ||
			selectionKind.isSingleQrObj()) {

			contentPanel.add(nameLabel, new GridBagConstraints(
				0,
				2,
				1,
				1,
				0.0,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.LINE_END,
				GridBagConstraints.BOTH,
				new java.awt.Insets(5,5,0,0),
				0,     //IPADX,
				0       //PADY,
			));
			contentPanel.add(nameField, new GridBagConstraints(
				1,
				2,
				1,
				1,
				0.1,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.LINE_START,
				GridBagConstraints.BOTH,
				new java.awt.Insets(5,5,0,0),
				0,     //IPADX,
				0       //PADY,
			));
			// The label follows the selection kind: department name, person name (also for QR
			// objects), vehicle number, or guest name.
			if (selectionKind.isSingleEmpDep() || selectionKind.isMultEmpDeps() ||
				selectionKind.isSingleAutoDep() || selectionKind.isMultAutoDeps() ||
				selectionKind.isSingleGuestDep() || selectionKind.isMultGuestDeps()) {
				nameLabel.setText(Common.getStr("PersonalTab.Edit.NameDep"));
			} else if (selectionKind.isSingleEmpObj() || selectionKind.isMultEmpObjs() ||
					   selectionKind.isSingleQrObj()) {
				nameLabel.setText(Common.getStr("PersonalTab.Edit.NameEmp"));
			} else if (selectionKind.isSingleAutoObj() || selectionKind.isMultAutoObjs()) {
				nameLabel.setText(Common.getStr("PersonalTab.Edit.NumberAuto"));
			} else if (selectionKind.isSingleGuestObj() || selectionKind.isMultGuestObjs()) {
				nameLabel.setText(Common.getStr("PersonalTab.Edit.NameGuest"));
			}

			nameField.setEditable(
				!selectionKind.isQrCodesTabChild() && isLocalItem
			);
		}

		// Row 3 exists only for employees and vehicles outside the QR codes tab. The plain field
		// and the positions combo share the same cell, and visibility decides which one shows:
		// employees get the combo and the edit button, vehicles get the free text field labelled
		// as a model.
		if (!selectionKind.isQrCodesTabChild() && (selectionKind.isSingleEmpObj() || selectionKind.isMultEmpObjs() ||
												   selectionKind.isSingleAutoObj() || selectionKind.isMultAutoObjs())) {


			JPanel positionPanel = new JPanel(new GridBagLayout());
			positionPanel.add(this.positionField, new GridBagConstraints(
				0,
				0,
				1,
				1,
				0.1,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.LINE_START,
				GridBagConstraints.BOTH,
				new java.awt.Insets(
					0,
					0,
					0,
					0
				),
				0,     //IPADX,
				0       //PADY,
			));
			positionPanel.add(this.positionsComboBox, new GridBagConstraints(
				0,
				0,
				1,
				1,
				0.1,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.LINE_START,
				GridBagConstraints.BOTH,
				new java.awt.Insets(
					0,
					0,
					0,
					0
				),
				0,     //IPADX,
				0       //PADY,
			));
			positionPanel.add(this.editPositionsButton, new GridBagConstraints(
				1,
				0,
				1,
				1,
				0.0,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.LINE_START,
				GridBagConstraints.BOTH,
				new java.awt.Insets(
					0,
					0,
					0,
					0
				),
				20,     //IPADX,
				0       //PADY,
			));

			this.contentPanel.add(this.positionLabel, new GridBagConstraints(
				0,
				3,
				1,
				1,
				0.0,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.LINE_END,
				GridBagConstraints.BOTH,
				new java.awt.Insets(5,5,0,0),
				0,     //IPADX,
				0       //PADY,
			));
			this.contentPanel.add(positionPanel, new GridBagConstraints(
				1,
				3,
				1,
				1,
				0.1,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.LINE_END,
				GridBagConstraints.BOTH,
				new java.awt.Insets(5,5,0,0),
				0,     //IPADX,
				0       //PADY,
			));

			if (selectionKind.isSingleEmpObj() || selectionKind.isMultEmpObjs()) {
				this.positionLabel.setText(Common.getStr("PersonalTab.Edit.Position"));
				this.positionField.setVisible(false);
				this.positionsComboBox.setVisible(true);
				this.editPositionsButton.setVisible(true);
			} else {
				this.positionLabel.setText(Common.getStr("PersonalTab.Edit.ModelAuto"));
				this.positionField.setVisible(true);
				this.positionsComboBox.setVisible(false);
				this.editPositionsButton.setVisible(false);
			}
		}
		if (selectionKind.isSingleEmpDep() || selectionKind.isMultEmpDeps() ||
			selectionKind.isSingleEmpObj() || selectionKind.isMultEmpObjs() ||
			selectionKind.isSingleAutoObj() || selectionKind.isMultAutoObjs() ||
			selectionKind.isSingleAutoDep() || selectionKind.isMultAutoDeps() ||
			selectionKind.isSingleGuestObj() || selectionKind.isMultGuestObjs() ||
			selectionKind.isSingleGuestDep() || selectionKind.isMultGuestDeps() ||
			selectionKind.isSingleQrObj()) {

			contentPanel.add(numberLabel, new GridBagConstraints(
				0,
				4,
				1,
				1,
				0.0,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.WEST,
				GridBagConstraints.BOTH,
				new java.awt.Insets(5,5,0,0),
				0,     //IPADX,
				0       //PADY,
			));
			contentPanel.add(numberField, new GridBagConstraints(
				1,
				4,
				1,
				1,
				0.1,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.WEST,
				GridBagConstraints.BOTH,
				new java.awt.Insets(5,5,0,0),
				0,     //IPADX,
				0       //PADY,
			));

			// Overridden by the stricter rule in the editability pass at the end of this method.
			numberField.setEditable(
				!selectionKind.isQrCodesTabChild() && isLocalItem
			);
		}
		if (selectionKind.isSingleEmpDep() || selectionKind.isMultEmpDeps() ||
			selectionKind.isSingleEmpObj() || selectionKind.isMultEmpObjs() ||
			selectionKind.isSingleAutoObj() || selectionKind.isMultAutoObjs() ||
			selectionKind.isSingleAutoDep() || selectionKind.isMultAutoDeps() ||
			selectionKind.isSingleGuestObj() || selectionKind.isMultGuestObjs() ||
			selectionKind.isSingleGuestDep() || selectionKind.isMultGuestDeps() ||
			selectionKind.isSingleQrObj()) {

			contentPanel.add(descLabel, new GridBagConstraints(
				0,
				5,
				1,
				1,
				0.0,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.FIRST_LINE_START,
				GridBagConstraints.BOTH,
				new java.awt.Insets(5,5,0,0),
				0,     //IPADX,
				0       //PADY,
			));
			contentPanel.add(descScroll, new GridBagConstraints(
				1,
				5,
				1,
				1,
				0.1,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.FIRST_LINE_START,
				GridBagConstraints.BOTH,
				new java.awt.Insets(5,5,0,0),
				0,     //IPADX,
				40       //PADY,
			));
		}
		// The photo sits in column 2 spanning rows 2 to 5, beside the name, position, number and
		// description rows, and only for a single employee or vehicle.
		if (!selectionKind.isQrCodesTabChild()
		    && (selectionKind.isSingleEmpObj() || selectionKind.isSingleAutoObj())) {
			contentPanel.add(photoEditPanel, new GridBagConstraints(
				2,
				2,
				1,
				4,
				0.0,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new java.awt.Insets(5,5,0,0),
				0,     //IPADX,
				0       //PADY,
			));
		}
		if (selectionKind.isSingleEmpObj() ||
			selectionKind.isSingleGuestObj() ||
			selectionKind.isSingleAutoObj() ||
			selectionKind.isSingleQrObj()) {

			contentPanel.add(attachedImgLabel, new GridBagConstraints(
				0,
				6,
				1,
				1,
				0.0,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH,
				new java.awt.Insets(5,5,0,0),
				0,     //IPADX,
				0       //PADY,
			));
			contentPanel.add(attachedImgPanel, new GridBagConstraints(
				1,
				6,
				2,
				1,
				0.1,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.WEST,
				GridBagConstraints.BOTH,
				new java.awt.Insets(5,5,0,0),
				0,     //IPADX,
				20       //PADY,
			));
		}
		// currentItems must hold at least one item here, even for selections that show no key
		// editor, because emp is also used in the final editability pass.
		PersonalDataItem emp = currentItems[0];
		int dataItemId = emp.id;
		if (selectionKind.isSingleEmpObj() ||
			selectionKind.isSingleAutoObj() ||
			selectionKind.isSingleGuestObj() ||
			selectionKind.isSingleQrObj()) {


			contentPanel.add(keyEditor, new GridBagConstraints(
				0,
				7,
				3,
				1,
				1.0,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.WEST,
				GridBagConstraints.BOTH,
				new java.awt.Insets(5,5,0,0),
				0,     //IPADX,
				keyEditor.getHeight()       //IPADY
			));
			// Guest cards are reloaded with only active cards, so isGuestBinded on the first item
			// reflects whether it currently has an active guest card.
			final GuestCardsHolder.Filter cardsFilter = GuestCardsHolder.Filter.ONLY_ACTIVE;



			guestCardsHolder.updateFromDb(cardsFilter, false, "");

			emp.isGuestBinded =
				guestCardsHolder.getById(emp.id) != null;



			// Whether a lock key is set is checked off the UI thread. Keys are editable only with
			// access rights and either the unlock setting or no lock key present. The callback
			// runs when the check finishes, which can be after the editability pass at the end of
			// this method, so its result can overwrite that pass for the key editor.
			var job = new DbLoadingJobBuilder<Boolean>()
				.setBackgroundTask(() -> {
					return canEditAccessParams &&
						   (unlockKeyEditing
							|| !LockKeyManager.get().isEmpKeySet(
							dataItemId
						));
				})
				.setCallback(editable -> {
					keyEditor.setEditable(
						editable &&
						!selectionKind.isQrCodesTabChild() &&
						!emp.isGlobal &&
						ActiveUser.getUser().canEditPersonalDataItem(emp.getDepId())
					);
					keyEditor.setEditableTimeEditors(
						editable &&
						!selectionKind.isQrCodesTabChild() && !emp.isGuestBinded
					);
					keyEditor.updateCheckBoxToolTip(emp.isGuestBinded);
				})
				.createDbLoadingJob();
			job.execute();
			lockKeyResetButton.setEnabled(canEditAccessParams);

			// The biometrics row is added only when the editor is activated, and never for a QR
			// object even though the key editor is shown for one.
			if (biometricsEditor.isActivated()) {
				if (selectionKind.isSingleEmpObj() ||
					selectionKind.isSingleAutoObj() ||
					selectionKind.isSingleGuestObj()) {

					contentPanel.add(biometricsLabel, new GridBagConstraints(
						0,
						8,
						1,
						1,
						0.0,     //WEIGHTX,
						0.0,     //WEIGHTY,
						GridBagConstraints.WEST,
						GridBagConstraints.BOTH,
						new java.awt.Insets(5,5,0,0),
						0,     //IPADX,
						10       //PADY,
					));
					contentPanel.add(biometricsEditor, new GridBagConstraints(
						1,
						8,
						2,
						1,
						0.1,     //WEIGHTX,
						0.0,     //WEIGHTY,
						GridBagConstraints.WEST,
						GridBagConstraints.BOTH,
						new java.awt.Insets(5,5,0,0),
						0,     //IPADX,
						0       //PADY,
					));
				}
			}
		}
		// The PIN row needs PINs to be in use and a single employee, vehicle or guest. In the QR
		// codes tab the field is read-only and the regenerate button is left out.
		if (showPins && (selectionKind.isSingleEmpObj() ||
						 selectionKind.isSingleAutoObj() ||
						 selectionKind.isSingleGuestObj())) {

			contentPanel.add(pinLabel, new GridBagConstraints(
				0,
				9,
				1,
				1,
				0.0,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.WEST,
				GridBagConstraints.BOTH,
				new java.awt.Insets(5,5,0,0),
				0,     //IPADX,
				0       //PADY,
			));
			JPanel pinPanel = new JPanel(new GridBagLayout());
			pinPanel.add(pinValueField, new GridBagConstraints(
				0,
				0,
				1,
				1,
				0.0,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.WEST,
				GridBagConstraints.VERTICAL,
				new java.awt.Insets(0,0,0,0),
				0, 0                                                                                 //IPADX, IPADY
			));
			if (selectionKind.isQrCodesTabChild()) {
				pinValueField.setEditable(false);
			} else {
				pinValueField.setEditable(true);


				pinPanel.add(pinValueRegenerateButton, new GridBagConstraints(
					1,
					0,
					1,
					1,
					0.0,     //WEIGHTX,
					0.0,     //WEIGHTY,
					GridBagConstraints.WEST,
					GridBagConstraints.VERTICAL,
					new java.awt.Insets(0,5,0,0),
					0, 0                                                                                 //IPADX, IPADY
				));
			}
			contentPanel.add(pinPanel, new GridBagConstraints(
				1,
				9,
				1,
				1,
				0.0,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new java.awt.Insets(5,5,0,0),
				0,     //IPADX,
				0       //PADY,
			));
		}

		// The lock-key row appears only when the lock-key feature is enabled and a single
		// employee, vehicle or guest is selected.
		if (LockKeyManager.get().isEnabled()) {
			if (selectionKind.isSingleEmpObj() || selectionKind.isSingleAutoObj() ||
				selectionKind.isSingleGuestObj()) {

				contentPanel.add(lockKeyStatusLabel, new GridBagConstraints(
					0,
					10,
					1,
					1,
					0.0,     //WEIGHTX,
					0.0,     //WEIGHTY,
					GridBagConstraints.WEST,
					GridBagConstraints.BOTH,
					new java.awt.Insets(5,5,0,0),
					0,     //IPADX,
					0       //PADY,
				));
				JPanel lockKeyPanel = new JPanel(new GridBagLayout());
				lockKeyPanel.add(lockKeyStatusValueLabel, new GridBagConstraints(
					0,
					0,
					1,
					1,
					0.8,     //WEIGHTX,
					0.0,     //WEIGHTY,
					GridBagConstraints.WEST,
					GridBagConstraints.BOTH,
					new java.awt.Insets(0,0,0,0),
					0,     //IPADX,
					0       //PADY,
				));
				lockKeyPanel.add(lockKeyUpdateButton, new GridBagConstraints(
					1,
					0,
					1,
					1,
					0.1,     //WEIGHTX,
					0.0,     //WEIGHTY,
					GridBagConstraints.WEST,
					GridBagConstraints.BOTH,
					new java.awt.Insets(0,0,0,0),
					0,     //IPADX,
					0       //PADY,
				));
				lockKeyPanel.add(lockKeyResetButton, new GridBagConstraints(
					2,
					0,
					1,
					1,
					0.1,     //WEIGHTX,
					0.0,     //WEIGHTY,
					GridBagConstraints.WEST,
					GridBagConstraints.BOTH,
					new java.awt.Insets(0,0,0,0),
					0,     //IPADX,
					0       //PADY,
				));

				contentPanel.add(lockKeyPanel, new GridBagConstraints(
					1,
					10,
					2,
					1,
					0.0,     //WEIGHTX,
					0.0,     //WEIGHTY,
					GridBagConstraints.WEST,
					GridBagConstraints.BOTH,
					new java.awt.Insets(5,5,0,0),
					0,     //IPADX,
					10       //PADY,
				));
			}
		}


		// Rows 11 and 12 hold the start/end period for a single department or any multiple
		// selection without the root. The checkbox starts in the third state with the editor
		// hidden, so nothing changes unless the user ticks it.
		if (!selectionKind.isRootPresent()
			&& (selectionKind.isSingleDep() || selectionKind.isMultSelection())) {
			contentPanel.add(expTimeLabel, new GridBagConstraints(
				0,
				11,
				1,
				1,
				0.0,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.WEST,
				GridBagConstraints.BOTH,
				new java.awt.Insets(0,5,0,0),
				0,     //IPADX,
				0       //PADY,
			));
			contentPanel.add(changeStartEndTimeCheckbox, new GridBagConstraints(
				1,
				11,
				2,
				1,
				0.1,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new java.awt.Insets(0,5,0,0),
				0,     //IPADX,
				25       //PADY,
			));
			contentPanel.add(startEndTimeEditor, new GridBagConstraints(
				1,
				12,
				2,
				1,
				0.1,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.WEST,
				GridBagConstraints.BOTH,
				new java.awt.Insets(0,5,0,0),
				0,     //IPADX,
				0       //PADY,
			));
			changeStartEndTimeCheckbox.setThirdState();

			changeStartEndTimeCheckbox.setEnabled(
				canEditAccessParams && !selectionKind.isQrCodesTabChild() && isLocalItem
			);
			startEndTimeEditor.setEditable(
				canEditAccessParams && !selectionKind.isQrCodesTabChild() && isLocalItem
			);
			startEndTimeEditor.setVisible(false);
		}

		// Because && binds tighter than ||, employee and vehicle objects and employee departments
		// qualify whenever the ship setting is 1, while single or multiple guest objects qualify
		// only when the manual guest card expiry option is also true.
		if (Globals.get().getInt("SALTO_SHIP_ENABLED") == 1
			&& (selectionKind.isSingleEmpObj() || selectionKind.isMultEmpObjs()
				|| selectionKind.isSingleAutoObj() || selectionKind.isMultAutoObjs()
				|| selectionKind.isSingleEmpDep() || selectionKind.isMultEmpDeps()
				|| selectionKind.isSingleGuestObj()
				&& Configuration.get().getValueBoolean(
				"Misc_ManualGuestCardExpTime"
			)
				|| selectionKind.isMultGuestObjs()
				   && Configuration.get().getValueBoolean(
				"Misc_ManualGuestCardExpTime"
			))) {

			contentPanel.add(saltoExpTimeLabel, new GridBagConstraints(
				0,
				13,
				1,
				1,
				0.0,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.WEST,
				GridBagConstraints.BOTH,
				new java.awt.Insets(5,5,0,0),
				0,     //IPADX,
				0       //PADY,
			));
			contentPanel.add(saltoExpTimeEditor, new GridBagConstraints(
				1,
				13,
				2,
				1,
				0.1,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.WEST,
				GridBagConstraints.BOTH,
				new java.awt.Insets(5,5,0,0),
				0,     //IPADX,
				25       //PADY,
			));

			saltoExpTimeEditor.setEditable(!selectionKind.isQrCodesTabChild());
		}
		// The badge row needs the badge module licence; it holds the A and B template selectors
		// side by side.
		if (ModuleManager.get().getBool(LicenceField.MODULE_BADGE)) {
			contentPanel.add(badgeLabel, new GridBagConstraints(
				0,
				14,
				1,
				1,
				0.0,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.WEST,
				GridBagConstraints.BOTH,
				new java.awt.Insets(5,5,0,0),
				0,     //IPADX,
				0       //PADY,
			));
			JPanel badgePanel = new JPanel(new GridBagLayout());
			badgePanel.add(badgeLabelA, new GridBagConstraints(
				0,
				0,
				1,
				1,
				0.0,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.WEST,
				GridBagConstraints.BOTH,
				new java.awt.Insets(0,0,0,0),
				0,     //IPADX,
				0       //PADY,
			));
			badgePanel.add(badgeSelectorA, new GridBagConstraints(
				1,
				0,
				1,
				1,
				0.1,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.WEST,
				GridBagConstraints.BOTH,
				new java.awt.Insets(0,5,0,0),
				0,     //IPADX,
				0       //PADY,
			));
			badgePanel.add(badgeLabelB, new GridBagConstraints(
				2,
				0,
				1,
				1,
				0.0,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.WEST,
				GridBagConstraints.BOTH,
				new java.awt.Insets(0,5,0,0),
				0,     //IPADX,
				0       //PADY,
			));
			badgePanel.add(badgeSelectorB, new GridBagConstraints(
				3,
				0,
				1,
				1,
				0.1,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.WEST,
				GridBagConstraints.BOTH,
				new java.awt.Insets(0,5,0,0),
				0,     //IPADX,
				20       //PADY,
			));

			contentPanel.add(badgePanel, new GridBagConstraints(
				1,
				14,
				2,
				1,
				0.1,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.WEST,
				GridBagConstraints.BOTH,
				new java.awt.Insets(5,5,0,0),
				0,     //IPADX,
				0       //PADY,
			));
		}

		// Access rows are fixed: device access on 15, zones on 16, and the access period from 17,
		// with the label spanning 17 to 19 and the editor on 18.
		final int assignedAccessRow = 15;


		contentPanel.add(devAccessLabel, new GridBagConstraints(
			0,
			assignedAccessRow,
			1,
			1,
			0.0,     //WEIGHTX,
			0.0,     //WEIGHTY,
			GridBagConstraints.WEST,
			GridBagConstraints.BOTH,
			new java.awt.Insets(5,5,0,0),
			0,     //IPADX,
			0       //PADY,
		));
		contentPanel.add(devAccessEditor, new GridBagConstraints(
			1,
			assignedAccessRow,
			2,
			1,
			0.1,     //WEIGHTX,
			0.0,     //WEIGHTY,
			GridBagConstraints.WEST,
			GridBagConstraints.BOTH,
			new java.awt.Insets(5,5,0,0),
			0,     //IPADX,
			20       //PADY,
		));
		devAccessEditor.setEditable(canEditAccessParams && isLocalItem);
		final int zoneAccessRow = assignedAccessRow + 1;
		contentPanel.add(zonesAccessLabel, new GridBagConstraints(
			0,
			zoneAccessRow,
			1,
			1,
			0.0,     //WEIGHTX,
			0.0,     //WEIGHTY,
			GridBagConstraints.WEST,
			GridBagConstraints.BOTH,
			new java.awt.Insets(5,5,0,0),
			0,     //IPADX,
			0       //PADY,
		));
		contentPanel.add(zonesAccessEditor, new GridBagConstraints(
			1,
			zoneAccessRow,
			2,
			1,
			0.1,     //WEIGHTX,
			0.0,     //WEIGHTY,
			GridBagConstraints.WEST,
			GridBagConstraints.BOTH,
			new java.awt.Insets(5,5,0,0),
			0,     //IPADX,
			0       //PADY,
		));
		contentPanel.add(accessPeriodLabel, new GridBagConstraints(
			0,
			zoneAccessRow + 1,
			1,
			3,
			0.0,     //WEIGHTX,
			0.1,     //WEIGHTY,
			GridBagConstraints.WEST,
			GridBagConstraints.BOTH,
			new java.awt.Insets(5,5,0,0),
			0,     //IPADX,
			0       //PADY,
		));


		// Only selections that may hold differing periods get the tri-state checkbox. A single
		// object has it forced to selected with the editor visible, so its period is always shown.
		if (selectionKind.isMultObjs() || selectionKind.isSingleDep() || selectionKind.isMultDeps() || selectionKind.isSingleRoot() || selectionKind.isMixedTypes()) {
			contentPanel.add(changeAccessPeriodCheckbox, new GridBagConstraints(
				1,
				zoneAccessRow + 1,
				1,
				1,
				0.0,     //WEIGHTX,
				0.0,     //WEIGHTY,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new java.awt.Insets(5,5,0,0),
				0,     //IPADX,
				0       //PADY,
			));
			changeAccessPeriodCheckbox.setThirdState();
			accessPeriodEditor.setVisible(false);
		} else {
			changeAccessPeriodCheckbox.setSelected(true);
			accessPeriodEditor.setVisible(true);
		}
		contentPanel.add(accessPeriodEditor, new GridBagConstraints(
			1,
			zoneAccessRow + 2,
			1,
			1,
			0.1,     //WEIGHTX,
			0.0,     //WEIGHTY,
			GridBagConstraints.WEST,
			GridBagConstraints.BOTH,
			new java.awt.Insets(5,5,0,0),
			0,     //IPADX,
			0       //PADY,
		));


		// Side parameters appear on row 19 across all columns, only when the global setting asks
		// for them here, some personnel parameter types exist, and the QR codes tab is not active.
		boolean showSideParamOnCommon = Globals.get().getInt("PERSONALTAB_SIDEPRM_ON_COMMON") == 1;
		int sideParamRow = zoneAccessRow + 3;
		if (showSideParamOnCommon &&
			(SideParamTypesHolder.get().getParamCount(
				SideParamType.TableId.PERSONAL) > 0)
			&& !selectionKind.isQrCodesTabChild()) {

			contentPanel.add(sideParamPanel, new GridBagConstraints(
				0,
				sideParamRow,
				3,
				1,
				0.1,     //WEIGHTX,
				0.1,     //WEIGHTY,
				GridBagConstraints.FIRST_LINE_START,
				GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(5,5,5,0),
				0,     //IPADX,
				0       //PADY,
			));
		}

		// From here on each control's editability is set once more from the recomputed
		// permissions, overriding any value set earlier in this method or by the load.
		if (photoEditPanel != null)
			photoEditPanel.setEditable(canEditHrParameters && isLocalItem);

		if (lockKeyResetButton != null)
			lockKeyResetButton.setEnabled(lockKeyResetButton.isEnabled());
		if (sideParamPanel != null)
			sideParamPanel.setEditable(
				canEditSideParams && !selectionKind.isQrCodesTabChild() && isLocalItem
			);

		if (empTypeSelector != null) {
			empTypeSelector.setEditable(empTypeSelector.isEditable() && isLocalItem);
		}

		if (chaParentButton != null) {
			chaParentButton.setEnabled(isLocalItem);
		}

		if (parentField != null) {
			parentField.setEditable(canEditHrParameters && isLocalItem);
		}

		if (nameField != null) {
			nameField.setEditable(canEditHrParameters && !selectionKind.isQrCodesTabChild() && isLocalItem);
		}

		if (numberField != null) {
			numberField.setEditable(canEditHrParameters && !selectionKind.isQrCodesTabChild() && isLocalItem);
		}

		if (this.editPositionsButton != null) {
			this.editPositionsButton.setEnabled(this.canEditPositions && isLocalItem);
		}

		if (this.positionsComboBox != null) {
			this.positionsComboBox.setEnabled(this.canEditHrParameters && isLocalItem);
		}

		if (attachedImgPanel != null) {
			attachedImgPanel.setImgDialogEditable(canEditHrParameters && !selectionKind.isQrCodesTabChild());
			attachedImgPanel.setEnabled(!selectionKind.isQrCodesTabChild());
		}

		// Drag reordering of keys is allowed only when the key editor is already editable, the
		// item is local, it is not in the QR codes tab, and the user may edit its department.
		if (keyEditor != null) {
			final boolean e = keyEditor.isEditable() &&
							  !selectionKind.isQrCodesTabChild() &&
							  !emp.isGlobal &&
							  ActiveUser.getUser().canEditPersonalDataItem(emp.getDepId());
			if (e) {
				// The drag controller renumbers keys by the on-screen order of their row editors.
				// For example, editors with ids 5 at y=40 and 2 at y=10 sort to [2, 5], so key 2
				// becomes 0 and key 5 becomes 1; the items are then sorted by the new ids and
				// written back.
				DragAndDropService.instance.addDragController(keyEditor, () -> {
					try {
						final KeySet keys = keyEditor.getValue();
						final List<KeySetEditor.ItemEditor> editors = new ArrayList<>();
						for (final Component component1 : keyEditor.getComponents()) {
							if (component1 instanceof KeySetEditor.ItemEditor) {
								editors.add((KeySetEditor.ItemEditor) component1);
							}
						}
						editors.sort(Comparator.comparingInt(JComponent::getY));
						for (int i = 0; i < editors.size(); i++) {
							for (final KeySet.Item key : keys.items) {
								if (editors.get(i).id == key.id) {
									key.id = i;
									break;
								}
							}
						}
						keys.items.sort(Comparator.comparing(key1 -> key1.id));
						keyEditor.setValue(keys);
					} catch (IncompleteEntityException xE) {
						Common.logException(xE);
					}
				});
				keyEditor.addListener(DragAndDropService.instance);
			} else {


				// When editing is not allowed, the controller and listener are removed so a
				// previous editable selection cannot leave drag handling active.
				DragAndDropService.instance.removeDragController(keyEditor);
				keyEditor.delListener(DragAndDropService.instance);
			}
			keyEditor.setEditable(e);
			keyEditor.setEditableTimeEditors(e && !emp.isGuestBinded);
		}
		if (biometricsEditor != null)
			biometricsEditor.setEditable(canEditAccessParams && !selectionKind.isQrCodesTabChild());
		if (badgeSelectorA != null)
			badgeSelectorA.setEditable(canEditHrParameters);
		if (badgeSelectorB != null)
			badgeSelectorB.setEditable(canEditHrParameters);
		if (devAccessEditor != null) {
			devAccessEditor.setEditable(
				canEditAccessParams && !selectionKind.isQrCodesTabChild() && isLocalItem
			);
		}
		if (zonesAccessEditor != null)
			zonesAccessEditor.setEnabled(true);
		if (lockKeyUpdateButton != null) {
			lockKeyUpdateButton.setEnabled(!selectionKind.isQrCodesTabChild() && isLocalItem);
		}
		if (lockKeyResetButton != null) {
			lockKeyResetButton.setEnabled(canEditAccessParams && !selectionKind.isQrCodesTabChild() && isLocalItem);
		}
		if (descArea != null) {
			descArea.setEditable(
				canEditHrParameters && !selectionKind.isQrCodesTabChild() && isLocalItem
			);
		}

		if (accessPeriodEditor != null) {
			accessPeriodEditor.setEnabled(
				canEditAccessParams && !selectionKind.isQrCodesTabChild() && isLocalItem
			);
		}

		if (changeAccessPeriodCheckbox != null) {
			changeAccessPeriodCheckbox.setEnabled(
				canEditAccessParams && !selectionKind.isQrCodesTabChild() && isLocalItem
			);
		}

		this.add(this.contentScroll);

		contentPanel.revalidate();
		contentPanel.repaint();
		// Each rebuild starts scrolled to the top.
		this.dropScroll();
	}

	/**
	 * The reset is queued on the event thread so it runs after the revalidation triggered above
	 * has laid out the new content.
	 */
	private void dropScroll() {
		SwingUtilities.invokeLater(
			() -> this.contentScroll.getVerticalScrollBar().setValue(this.contentScroll.getVerticalScrollBar().getMinimum())
		);
	}

	/**
	 * A combo entry pairing an object type with its display text; toString supplies the text. An
	 * entry with a null type stands for "no change" in multi-item selections, and panelToDb
	 * ignores it.
	 */
	public class EmpTypeSelectElement {

		private PersonalDataItem.EmpType empType;
		private String name;

		public EmpTypeSelectElement(PersonalDataItem.EmpType empType, String name) {
			this.empType = empType;
			this.name = name;
		}

		public PersonalDataItem.EmpType getEmpType() {
			return this.empType;
		}

		@Override
		public String toString() {
			return this.name;
		}
	}

	/**
	 * Loads the selection into the controls. Multi-item and root selections get blank values and
	 * return early; any kind that is not a single item is reported and returns. For a single item
	 * the PERSONAL row, path, keys, lock status, biometrics, expiry, access data and side
	 * parameters are loaded, then the layout is rebuilt. Loading fires the field listeners, so
	 * eventsProperties is cleared at the end of each path.
	 */
	@Override
	public void dbToPanelImpl(
		PersonalDataItem[] externalCurrentItems,
		MainPersonalTree.SelectionKind externalSelectionKind
	) {
		blockingPanel.removeAll();
		currentItems = externalCurrentItems;
		selectionKind = externalSelectionKind;

		final EmpTypeSelectElement emptyEmpTypeSelectElement =
			new EmpTypeSelectElement(null, "");
		List<EmpTypeSelectElement> empTypeSelectElements = new ArrayList<>(5);
		DefaultComboBoxModel<EmpTypeSelectElement> empTypeSelectComboBoxModel =
			new DefaultComboBoxModel<>();


		final DefaultComboBoxModel<BadgesOverviewData.BadgeOverviewData> badgeSelectorAComboBoxModel =
			new DefaultComboBoxModel<>();
		final DefaultComboBoxModel<BadgesOverviewData.BadgeOverviewData> badgeSelectorBComboBoxModel =
			new DefaultComboBoxModel<>();

		if (selectionKind.isSingleEmpDep() || selectionKind.isMultEmpDeps() ||
			selectionKind.isSingleAutoDep() || selectionKind.isMultAutoDeps() ||
			selectionKind.isSingleQrDep() || selectionKind.isSingleGuestDep() ||
			selectionKind.isMultGuestDeps() ||
			selectionKind.isSingleEmpObj() || selectionKind.isMultEmpObjs() ||
			selectionKind.isSingleAutoObj() || selectionKind.isMultAutoObjs() ||
			selectionKind.isSingleGuestObj() || selectionKind.isMultGuestObjs() ||
			selectionKind.isSingleQrObj() ||
			selectionKind.isOthers()) {

			// bMult decides whether both badge lists start with the empty "no change" entry. The
			// three allow flags pick guest, regular or QR templates; a badge enters the lists once
			// for each flag that matches its type.
			final boolean
				bMult = selectionKind.isMultSelection() || selectionKind.isSingleDep() || selectionKind.isRootPresent(),
				bAllowGuest = selectionKind.isGuestTypesOnly(),
				bAllowRegular = selectionKind.isRegularTypesOnly(),
				bAllowQr = selectionKind.isQrCodesTabChild();

			badgeSelectorA.removeAllItems();
			badgeSelectorB.removeAllItems();

			if (bMult) {
				badgeSelectorAComboBoxModel.addElement(
					BadgesOverviewData.EMPTY_BADGE_ITEM
				);
				badgeSelectorBComboBoxModel.addElement(
					BadgesOverviewData.EMPTY_BADGE_ITEM
				);
			}
			for (int i = 0; i < badgesOverviewData.size(); i++) {
				BadgesOverviewData.BadgeOverviewData xBadge = badgesOverviewData.get(i);
				if (bAllowGuest && xBadge.getType() == BadgeType.GUEST) {
					badgeSelectorAComboBoxModel.addElement(xBadge);
					badgeSelectorBComboBoxModel.addElement(xBadge);
				}
				if (bAllowRegular && xBadge.getType() == BadgeType.REGULAR) {
					badgeSelectorAComboBoxModel.addElement(xBadge);
					badgeSelectorBComboBoxModel.addElement(xBadge);
				}
				if (bAllowQr && xBadge.getType() == BadgeType.QR) {
					badgeSelectorAComboBoxModel.addElement(xBadge);
					badgeSelectorBComboBoxModel.addElement(xBadge);
				}
			}

			badgeSelectorA.setModelForInnerCombo(badgeSelectorAComboBoxModel);
			badgeSelectorB.setModelForInnerCombo(badgeSelectorBComboBoxModel);
			// The "not specified" text goes only into selector B, after its model is set, so B can
			// be cleared while A must always name a template.
			badgeSelectorB.addItem(Common.getStr("PersonalTab.Edit.BadgeTemplate.B.NotSpecified"));
		}

		// Listeners stay blocked while the type combo is refilled, so rebuilding it does not count
		// as an edit.
		empTypeSelector.setBlockListeners(true);
		if (!selectionKind.isNothing()) {
			empTypeSelector.removeAllItems();
			// Multi-item selections get the blank entry first, so the combo can show "no change".
			if (!selectionKind.isSingleObj() && !selectionKind.isSingleDep()) {
				empTypeSelectElements.add(emptyEmpTypeSelectElement);
			}
			// Departments and objects list the same types with department or object wording, and
			// both leave out QR_CODE. QR_CODE is added on its own only in or under the QR codes
			// tab.
			if (selectionKind.isOnlyDeps()) {
				for (PersonalDataItem.EmpType val : PersonalDataItem.EmpType.values()) {
					if (val != PersonalDataItem.EmpType.QR_CODE) {
						EmpTypeSelectElement element = new EmpTypeSelectElement(
							val,
							val.toDepString()
						);
						empTypeSelectElements.add(element);
					}
				}
			}
			if (selectionKind.isOnlyObjs()) {
				for (PersonalDataItem.EmpType val : PersonalDataItem.EmpType.values()) {
					if (val != PersonalDataItem.EmpType.QR_CODE) {
						EmpTypeSelectElement element = new EmpTypeSelectElement(
							val,
							val.toEmpString()
						);
						empTypeSelectElements.add(element);
					}
				}
			}
			if (selectionKind.isQrCodesTabChild() || selectionKind.isQrCodesTab()) {
				EmpTypeSelectElement element = new EmpTypeSelectElement(
					PersonalDataItem.EmpType.QR_CODE,
					Common.getStr("PersonalTab.PersonalEmpTypes.Object.QR_CODE")
				);
				empTypeSelectElements.add(element);
			}
		}

		empTypeSelectElements.forEach(item -> empTypeSelectComboBoxModel.addElement(item));
		empTypeSelector.setModelForInnerCombo(empTypeSelectComboBoxModel);
		empTypeSelector.setBlockListeners(false);
		final PersonalDataItem personalDataItem = currentItems[0];

		if (selectionKind.isMultSelection() || selectionKind.isRootPresent()) {

			// Multi-item and root selections start with blank text fields, no position and empty
			// badges, so nothing appears changed until the user edits a field.
			parentField.setText(" ");
			nameField.setText("");
			numberField.setText("");
			positionField.setText("");
			positionsComboBox.setSelectedIndex(-1);
			descArea.setText("");
			if (sideParamPanel != null && Globals.get().getInt(
				"PERSONALTAB_SIDEPRM_ON_COMMON") == 1) {
				updateSideparamPersonalMask();
				sideParamPanel.setPersonalMask(sideparamPersonalMask);
				sideParamPanel.load(-1);
			}

			badgeSelectorA.setSelectedItem(
				BadgesOverviewData.EMPTY_BADGE_ITEM
			);
			badgeSelectorB.setSelectedItem(
				BadgesOverviewData.EMPTY_BADGE_ITEM
			);

			empTypeSelector.setBlockListeners(true);
			empTypeSelector.setSelectedItem(emptyEmpTypeSelectElement);
			empTypeSelector.setBlockListeners(false);
			devAccessEditor.setMult();

			zonesAccessEditor.setVisible(false);
			zonesAccessLabel.setVisible(false);


			eventsProperties.clear();
			updateControls();

			return;
		}

		// Any kind that is not a single department or object of a known type ends here after an
		// error message, with only the layout rebuilt.
		if (!selectionKind.isSingleEmpDep() && !selectionKind.isSingleAutoDep() &&
			!selectionKind.isSingleGuestDep() && !selectionKind.isSingleQrDep() &&
			!selectionKind.isSingleEmpObj() && !selectionKind.isSingleAutoObj() &&
			!selectionKind.isSingleGuestObj() && !selectionKind.isSingleQrObj()) {

			Common.error(MainWindow.get(), "dbToPanel: unexpected SelectionKind");
			eventsProperties.clear();
			updateControls();

			return;
		}

		// Only single employees and vehicles have a personal photo; other kinds clear the panel so
		// a previous photo does not remain.
		if (selectionKind.isSingleEmpObj() || selectionKind.isSingleAutoObj())
			photoEditPanel.updatePhotoFromDb(
				personalDataItem,
				null,
				PhotoEditPanel.PhotoTarget.PERSONAL
			);
		else
			photoEditPanel.clear();



		updateBlockingPanel(personalDataItem);

		String sName = "";
		String sTabId = "";
		String sPosition = "";
		String sDesc = "";
		String pinCode = "";
		KeySet keySet = new KeySet();
		DateTimePeriod accessPeriod = null;

		SqlConnection xSqlConnection = SqlPool.alloc();
		// The id is an int joined into the SQL text. One row yields name, number, position,
		// description, PIN, badges and access times, and the text columns are read as bytes and
		// converted by Common.bytesToStr.
		try (ResultSet xSqlRes = xSqlConnection.query(
			"SELECT NAME,DESCRIPTION,POS,TABID,MF_UID,BADGE,BADGEB," +
			"ACCESS_OBJECT_START_TIME,ACCESS_OBJECT_END_TIME,PIN_CODE " +
			"FROM PERSONAL WHERE ID=" + personalDataItem.id
		)) {
			if (xSqlRes.next()) {
				sName = Common.bytesToStr(xSqlRes.getBytes("NAME"));
				sTabId = Common.bytesToStr(xSqlRes.getBytes("TABID"));
				sPosition = Common.bytesToStr(xSqlRes.getBytes("POS"));
				sDesc = Common.bytesToStr(xSqlRes.getBytes("DESCRIPTION"));
				pinCode = Common.bytesToStr(xSqlRes.getBytes("PIN_CODE"));
				Timestamp accessObjectStartTime = xSqlRes.getTimestamp("ACCESS_OBJECT_START_TIME");
				// A missing start time becomes a timestamp of 0, so the access period always has a
				// start value even when the end is null.
				if (accessObjectStartTime == null) {
					accessObjectStartTime = new Timestamp(
						0
					);
				}
				accessPeriod = new DateTimePeriod(
					accessObjectStartTime,
					xSqlRes.getTimestamp("ACCESS_OBJECT_END_TIME")
				);
				keySet.load(personalDataItem.id);
				// Departments carry no badge, so both selectors show the empty entry. For objects,
				// a B id without a matching template falls back to the "not specified" text.
				if (selectionKind.isSingleEmpDep() || selectionKind.isSingleAutoDep() || selectionKind.isSingleGuestDep()) {
					badgeSelectorA.setSelectedItem(BadgesOverviewData.EMPTY_BADGE_ITEM);
					badgeSelectorB.setSelectedItem(BadgesOverviewData.EMPTY_BADGE_ITEM);
				} else {
					badgeSelectorA.setSelectedItem(
						badgesOverviewData.getById(xSqlRes.getInt("BADGE"))
					);
					BadgesOverviewData.BadgeOverviewData badgeB =
						badgesOverviewData.getById(xSqlRes.getInt("BADGEB"));
					if (badgeB != null) {
						badgeSelectorB.setSelectedItem(
							badgeB
						);
					} else {
						badgeSelectorB.setSelectedItem(Common.getStr("PersonalTab.Edit.BadgeTemplate.B.NotSpecified"));
					}
				}
			} else {
				// When no PERSONAL row is found the layout is still rebuilt; an item with a
				// negative id also hides the whole panel.
				if (personalDataItem.id < 0) {
					this.setVisible(false);

					eventsProperties.clear();
					updateControls();

					return;
				}

				eventsProperties.clear();
				updateControls();

				return;
			}
		} catch (Exception xE) {
			Common.logException(xE);
			Common.error(MainWindow.get(), "dbToPanel: " +
										   Common.getStr("Common.errorAccessingDb") +
										   ": " + xE);
		} finally {
			SqlPool.release(xSqlConnection);
		}

		// The element list must contain the item's own type, since get() on an empty result
		// throws.
		empTypeSelector.setBlockListeners(true);
		empTypeSelector.setSelectedItem(
			empTypeSelectElements.stream()
				.filter(item -> personalDataItem.getEmpType().equals(item.empType))
				.findFirst()
				.get()
		);
		empTypeSelector.setBlockListeners(false);

		// The parent path is built off the UI thread; an empty path means the item sits directly
		// under the root and is shown as the company root node.
		final var job = new DbLoadingJobBuilder<String>()
			.setBackgroundTask(() -> {
				return Database.getPersonalDataHolder().getPathStr(
					personalDataItem,
					false
				);
			})
			.setCallback(path -> {
				if ("".equals(path)) {
					parentField.setText("(" + Common.getStr("personal.companyRootNode") + ")");
				} else {
					parentField.setText(path);
				}
			})
			.createDbLoadingJob();
		job.execute();

		nameField.setText(sName);
		numberField.setText(sTabId);
		positionField.setText(sPosition);
		// The combo first gets the stored text or the placeholder; updatePositionCombo then
		// rebuilds the list and selects the matching entry.
		positionsComboBox.setSelectedItem(sPosition.isEmpty() ? DEFAULT_POSITION_VALUE : sPosition);
		this.updatePositionCombo(sPosition);


		descArea.setText(sDesc);
		keyEditor.setValue(keySet);
		keyEditor.setModified(false);

		// These settings are provisional; updateControls runs at the end of this method and
		// decides key editability again.
		keyEditor.setEditable(canEditAccessParams
							  && (unlockKeyEditing
								  || !LockKeyManager.get().isEmpKeySet(
							personalDataItem.id
						)));


		keyEditor.setEditableTimeEditors(
			canEditAccessParams && !currentItems[0].isGuestBinded
			&& (unlockKeyEditing || !LockKeyManager.get().isEmpKeySet(
				personalDataItem.id
			))
		);
		keyEditor.updateCheckBoxToolTip(currentItems[0].isGuestBinded);
		lockKeyResetButton.setEnabled(canEditAccessParams);
		updateLockKeyStatus();

		if (biometricsEditor.isActivated()) {
			biometricsEditor.loadFromDb(
				personalDataItem.id
			);
		}
		// Carets go back to position 0 so long values show their start rather than their end.
		nameField.getCaret().moveDot(0);
		numberField.getCaret().moveDot(0);
		positionField.getCaret().moveDot(0);
		descArea.getCaret().moveDot(0);

		pinValidator.setInitialState(pinCode);
		pinValueField.setText(pinCode);


		pinOriginalKey = null;



		// Expiry comes from SALTO_USERS only for single employees, vehicles or guests when the
		// ship setting is 1. The stored text has the form YYYY-MM-DDTHH:MM:SS and is split on "T",
		// "-" and ":".
		if ((selectionKind.isSingleEmpObj() || selectionKind.isSingleAutoObj() || selectionKind.isSingleGuestObj()) &&
			Globals.get().getInt("SALTO_SHIP_ENABLED") == 1) {
			xSqlConnection = SqlPool.alloc();
			try (ResultSet xSqlRes = xSqlConnection.query(
				"SELECT USER_EXPIRATION_ENABLED,USER_EXPIRATION FROM SALTO_USERS WHERE ID=" +
				personalDataItem.id
			)) {
				if (xSqlRes != null) {
					if (xSqlRes.next()) {
						String expirationDateTime = xSqlRes.getString("USER_EXPIRATION");
						String[] aExpirationDateTime = expirationDateTime.split("T");
						String[] aExpirationDate = aExpirationDateTime[0].split("-");
						String[] aExpirationTime = aExpirationDateTime[1].split(":");

						Date userExpirationDate = new Date();
						// The day is set to 1 before year and month. If today were the 31st,
						// setting a 30-day month would roll the date into the next month; the real
						// day is applied after the month.
						if (aExpirationDate.length > 2)
							userExpirationDate.setDate(1);
						if (aExpirationDate.length > 0)
							userExpirationDate.setYear(Integer.parseInt(aExpirationDate[0]) - 1900);
						if (aExpirationDate.length > 1)
							userExpirationDate.setMonth(Integer.parseInt(aExpirationDate[1]) - 1);
						if (aExpirationDate.length > 2)
							userExpirationDate.setDate(Integer.parseInt(aExpirationDate[2]));
						// Hours and minutes are copied only when the time part has at least two
						// fields; seconds are not used.
						if (aExpirationTime.length > 1) {
							userExpirationDate.setHours(Integer.parseInt(aExpirationTime[0]));
							userExpirationDate.setMinutes(Integer.parseInt(aExpirationTime[1]));
						}

						saltoExpTimeEditor.setTime(userExpirationDate);
						saltoExpTimeEditor.setState(
							xSqlRes.getInt("USER_EXPIRATION_ENABLED") == 1
								? JTristateCheckBox.State.SELECTED
								: JTristateCheckBox.State.NOT_SELECTED
						);
					}
				}
			} catch (Exception xE) {
				Common.error(MainWindow.get(), "dbToPanel: " +
											   Common.getStr("Common.errorAccessingDb") +
											   ": " + xE);
			} finally {
				SqlPool.release(xSqlConnection);
			}
		}
		// showPins still holds the value from the previous updateControls call here, since this
		// method's own updateControls runs further down.
		if (showPins) {
			pinValidator.setInitialState(pinCode);
			pinValueField.setText(pinCode);
		}

		// Single objects get their stored period. A single department gets a period starting now
		// with no end, set with the listener detached so the default does not tick the checkbox or
		// count as an edit.
		if (selectionKind.isSingleEmpObj() || selectionKind.isSingleAutoObj() ||
			selectionKind.isSingleGuestObj() || selectionKind.isSingleQrObj()) {

			devAccessEditor.setSingle(personalDataItem.id);
			accessPeriodEditor.setData(accessPeriod);
		} else {
			devAccessEditor.setMult();
			accessPeriodEditor.removeNotifierListener(accessPeriodEditorListener);
			accessPeriodEditor.setData(new DateTimePeriod(new Date(), null));
			accessPeriodEditor.addNotifierListener(accessPeriodEditorListener);
			// Removing before adding keeps the start/end editor with a single registration of this
			// listener across repeated loads.
			startEndTimeEditor.removeNotifierListener(startEndTimeEditorListener);
			startEndTimeEditor.addNotifierListener(startEndTimeEditorListener);
		}
		devAccessEditor.setSaltoAccessEditor(saltoAccessEditor);



		zonesAccessEditor.setVisible(enableZonesAccessEditing);
		zonesAccessLabel.setVisible(enableZonesAccessEditing);
		if (sideParamPanel != null && Globals.get().getInt(
			"PERSONALTAB_SIDEPRM_ON_COMMON") == 1) {
			updateSideparamPersonalMask();
			sideParamPanel.setPersonalMask(sideparamPersonalMask);
			// Departments load side parameters with id -1, meaning no stored values.
			if (selectionKind.isSingleEmpDep() || selectionKind.isSingleAutoDep() || selectionKind.isSingleGuestDep()) {
				sideParamPanel.load(-1, true);
			} else {
				sideParamPanel.load(personalDataItem.id, true);
			}
		}

		if (selectionKind.isSingleEmpObj() || selectionKind.isSingleAutoObj() || selectionKind.isSingleGuestObj()) {
			attachedImgPanel.setObjID(personalDataItem.id);
		}

		// Clearing after all fields are filled discards the property events fired by loading. The
		// access editor's modified flag is reset last because the name listener sets it while the
		// name is loaded.
		eventsProperties.clear();
		updateControls();
		saltoAccessEditor.setIsModified(false);

	}

	/**
	 * Writes recorded changes for the given items and returns true when devices need a sync (a
	 * PIN, key set or device access change). It returns false without doing anything when nothing
	 * is modified, the panel is not loaded, or the list is null or empty. Errors are shown to the
	 * user and not rethrown.
	 */
	public boolean panelToDb(List<PersonalDataItem> personalDataItems) {
		if (!isModified || !isLoaded() || personalDataItems == null || personalDataItems.isEmpty()) {
			return false;
		}
		// An invalid PIN is reported and its change dropped, so the remaining fields are still
		// saved.
		if (eventsProperties.contains(CommonProperties.PIN_CODE) && !this.pinValidator.validate(this.pinValueField.getText())) {
			Common.warning(this, Common.getStr("PersonalTab.Edit.PinVerification.InvalidValue"));
			eventsProperties.remove(CommonProperties.PIN_CODE);
		}
		// Badge, expiry and device access updates apply only to items whose isEmp is true.
		List<Integer> onlyEmpsIds = personalDataItems.stream().filter(PersonalDataItem::isEmp).map(item -> item.id).collect(Collectors.toList());

		Collection<String> queryFields = new ArrayList<>();
		Collection<String> queryValues = new ArrayList<>();
		Collection<Integer> ids = new HashSet<>();
		boolean syncRequested = false,
			keySetModified = false;
		PersonalDataItem.EmpType newObjectType = null;
		String newName = null, newPosition = null, newNumber = null, newDescription = null, newPin = null;
		if (canEditHrParameters) {

			// Only items in departments the user may edit are collected in ids. The object type is
			// queued at most once, taken from the first such item whose type differs from the
			// combo choice.
			for (PersonalDataItem item : selectionKind.getSelectionSet()) {

				if (!ActiveUser.getUser().canEditPersonalDataItem(item.getDepId()))
					continue;

				ids.add(item.id);

				if (newObjectType == null) {
					EmpTypeSelectElement selectedComboEmpType = (EmpTypeSelectElement)empTypeSelector.getSelectedItem();
					if (selectedComboEmpType != null && selectedComboEmpType.getEmpType() != null) {
						PersonalDataItem.EmpType selectedEmpType = selectedComboEmpType.getEmpType();
						if (selectedEmpType != item.getEmpType()) {
							newObjectType = selectedEmpType;
							queryFields.add("EMP_TYPE=?");
							queryValues.add(newObjectType.name());
						}
					}
				}
			}

			if (eventsProperties.contains(CommonProperties.NAME)) {
				String nameFieldValue = nameField.getText();
				// An empty name is never written, so clearing the name field leaves the stored
				// name unchanged.
				if (!nameFieldValue.isEmpty()) {
					newName = nameFieldValue;
					queryFields.add("NAME=?");
					queryValues.add(newName);
				}
			}

			if (eventsProperties.contains(CommonProperties.NUMBER)) {
				newNumber = numberField.getText();
				queryFields.add("TABID=?");
				queryValues.add(newNumber);
			}

			if (eventsProperties.contains(CommonProperties.PIN_CODE)) {
				newPin = pinValueField.getText();
				queryFields.add("PIN_CODE=?");
				queryValues.add(newPin);
				syncRequested = true;
			}

			// For employees a selected combo entry wins; with no selection the plain field text is
			// used. Vehicles always use the plain field.
			if (eventsProperties.contains(CommonProperties.POSITION)) {

				if (this.selectionKind.isSingleEmpObj() || this.selectionKind.isMultEmpObjs()) {
					if (this.positionsComboBox.getSelectedIndex() != -1) {
						newPosition = this.positionsComboBox.getSelectedItem().toString();
					} else {
						newPosition = this.positionField.getText();

					}
				} else {
					newPosition = this.positionField.getText();
				}

				queryFields.add("POS=?");
				// The placeholder is saved as NULL, so "no position" is stored as an absent value.
				queryValues.add(newPosition.equals(DEFAULT_POSITION_VALUE) ? null : newPosition);
			}
			if (eventsProperties.contains(CommonProperties.DESCRIPTION)) {
				newDescription = descArea.getText();
				queryFields.add("DESCRIPTION=?");
				queryValues.add(newDescription);
			}

			// Keys are saved with their own saveDiff, outside the PERSONAL update, and only for a
			// single object with a modified key editor and access rights. A failed save is logged,
			// yet a sync is still requested.
			if ((selectionKind.isSingleEmpObj() || selectionKind.isSingleAutoObj() || selectionKind.isSingleGuestObj())
				&& keyEditor.isModified() && canEditAccessParams) {
				try {
					KeySet keySet = this.keyEditor.getValue();
					keySet.saveDiff();
					keyEditor.setModified(false);
					keyEditor.blockTypeSelection();
					keySetModified = true;
				} catch (IncompleteEntityException xE) {
					Common.logException(xE);
				} catch (Exception xE) {
					Common.logException(xE);
					Common.error(MainWindow.get(),
								 Common.getStr("Common.errorAccessingDb"));
				}
				syncRequested = true;
			}

			// Badges are stored separately through saveBadges, with their own transaction and
			// audit.
			if (eventsProperties.contains(CommonProperties.BADGES) && !onlyEmpsIds.isEmpty()) {
				this.saveBadges(onlyEmpsIds);
			}
		}

		boolean typeChanged = newObjectType != null;
		AuditValuesMap empNewTypeValues = null,
			depNewTypeValues = null;
		if (typeChanged) {
			empNewTypeValues = new AuditValuesMap();
			depNewTypeValues = new AuditValuesMap();
			empNewTypeValues.add(AuditField.EMP_TYPE, newObjectType.toEmpString());
			depNewTypeValues.add(AuditField.DEP_TYPE, newObjectType.toDepString());
		}

		// The PIN is excluded here because it gets its own audit action below.
		boolean commonChanged = newName != null || newPosition != null || newNumber != null || newDescription != null;
		boolean pinChanged = newPin != null;
		SqlConnection xSqlConnection = null;
		try {
			// The PERSONAL update and the expiry write both happen only when at least one PERSONAL
			// field was queued.
			if (!queryFields.isEmpty()) {
				if (canEditHrParameters) {


					// The placeholders in queryFields line up one-to-one with queryValues, since
					// both are appended in the same order above.
					try (SyncTransaction transaction = new SyncTransaction()) {
						String fieldsString = String.join(",", queryFields);
						String idsString = SqlUtils.toIdString(ids);

						String query = "UPDATE PERSONAL SET %s WHERE ID IN %s".formatted(fieldsString, idsString);
						transaction.update(query, queryValues.toArray());

						// Each item actually updated gets up to three audit records: type change,
						// common field change, and PIN change for employees.
						for (PersonalDataItem item : selectionKind.getSelectionSet()) {
							if (!ids.contains(item.id))
								continue;
							AuditObject object = AuditObject.of(item);

							if (typeChanged) {
								AuditDescription description;
								AuditValuesMap newValues;
								if (item.isEmp()) {
									description = AuditDescription.of(
										AuditAction.EMP_TYPE_UPDATE,
										item.name,
										newObjectType.toEmpString()
									);
									newValues = empNewTypeValues;
								} else {
									description = AuditDescription.of(
										AuditAction.DEP_TYPE_UPDATE,
										item.name,
										newObjectType.toDepString()
									);
									newValues = depNewTypeValues;
								}
								AuditLog auditLog = AuditLog
									.builder(
										auditPoint,
										description
									)
									.newValues(newValues)
									.firstObject(object)
									.objLink(item.id)
									.build();
								transaction.audit(auditLog);
							}

							if (commonChanged) {
								AuditValuesMap newValues = new AuditValuesMap();
								AuditDescription description;
								if (item.isEmp()) {
									description = AuditDescription.of(AuditAction.EMP_UPDATE, item.name);
									if (newName != null) {
										newValues.add(
											AuditTools.getEmpNameField(item.getEmpType()),
											newName
										);
									}
									if (newPosition != null) {
										// Some object types have no position audit field, and the
										// value is then left out of the audit.
										AuditField positionField = AuditTools.getEmpPositionField(item.getEmpType());
										if (positionField != null)
											newValues.add(positionField, newPosition);
									}
									if (newNumber != null) {
										newValues.add(AuditField.EMP_NUMBER, newNumber);
									}
									if (newDescription != null) {
										newValues.add(AuditField.EMP_DESCRIPTION, newDescription);
									}
								} else {
									description = AuditDescription.of(AuditAction.DEP_UPDATE, item.name);
									if (newName != null) {
										newValues.add(AuditField.DEP_NAME, newName);
									}
									if (newNumber != null) {
										newValues.add(AuditField.DEP_NUMBER, newNumber);
									}
									if (newDescription != null) {
										newValues.add(AuditField.DEP_DESCRIPTION, newDescription);
									}
								}
								AuditLog auditLog = AuditLog
									.builder(
										auditPoint,
										description
									)
									.newValues(newValues)
									.firstObject(object)
									.objLink(item.id)
									.build();
								transaction.audit(auditLog);
							}

							if (pinChanged && item.isEmp()) {
								AuditDescription description = AuditDescription.of(
									AuditAction.EMP_PIN_UPDATE,
									item.name
								);
								AuditLog auditLog = AuditLog
									.builder(
										auditPoint,
										description
									)
									.firstObject(object)
									.objLink(item.id)
									.build();
								transaction.audit(auditLog);
							}
						}
						transaction.commit();
					}

					// Cached entities of the updated items are evicted and reloaded through the
					// repository, so later reads see the new values.
					List<Integer> selectionIds = new ArrayList<>();
					selectionKind.getSelectionSet().forEach(item -> {
						if (ActiveUser.getUser().canEditPersonalDataItem(item.getDepId())) {
							EntityCache.remove(PersonalDataItem.class, item.id);
							selectionIds.add(item.id);
						}
					});
					RepositoryProvider.getInstance().getRepository(PersonalRepo.class)
						.get(selectionIds);

				}

				xSqlConnection = SqlPool.alloc();

				if (Globals.get().getInt("SALTO_SHIP_ENABLED") == 1
					&& !onlyEmpsIds.isEmpty()
					&& canEditAccessParams
				) {

					// Builds an IN list from onlyEmpsIds, for example [3, 7] gives "(3,7)"; the
					// trailing comma is removed. The list is non-empty by the condition above.
					StringBuilder queryBuilder = new StringBuilder("(");
					onlyEmpsIds.forEach(item -> queryBuilder.append(item).append(","));
					queryBuilder.deleteCharAt(queryBuilder.length() - 1).append(")");
					boolean isUserExpirationEnabled = saltoExpTimeEditor.getState() == JTristateCheckBox.State.SELECTED;

					if (isUserExpirationEnabled) {
						Date expirationDate = saltoExpTimeEditor.getTime();
						if (expirationDate != null) {
							if (saltoAccessEditor != null) {
								final Date activationDate = saltoAccessEditor.getUserActivationDate();
								// An expiry at or before the activation date is moved to the
								// activation date, copied into a new Date object.
								if (expirationDate.compareTo(activationDate) <= 0) {
									expirationDate = activationDate;
									expirationDate = new Date(
										expirationDate.getTime()
									);
								}
							}

							// Each component is padded to two digits; month 3 and minute 5 become
							// "03" and "05", giving text such as "...-03-...T..:05:00".
							StringBuilder month = new StringBuilder(Integer.toString(expirationDate.getMonth() + 1));
							StringBuilder day = new StringBuilder(Integer.toString(expirationDate.getDate()));
							StringBuilder hours = new StringBuilder(Integer.toString(expirationDate.getHours()));
							StringBuilder minutes = new StringBuilder(Integer.toString(expirationDate.getMinutes()));
							if (month.length() == 1)
								month.insert(0, '0');
							if (day.length() == 1)
								day.insert(0, '0');
							if (hours.length() == 1)
								hours.insert(0, '0');
							if (minutes.length() == 1)
								minutes.insert(0, '0');
							final String userExpirationStr = String.valueOf(
								expirationDate.getYear() + 1900
							) + '-' +
															 month + '-' +
															 day + 'T' +
															 hours + ':' + minutes + ":00";
							final String expiraionDateQuery = "UPDATE SALTO_USERS " +
															  "SET USER_EXPIRATION_ENABLED=?, USER_EXPIRATION=? WHERE ID IN " +
															  queryBuilder;

							xSqlConnection.update(
								expiraionDateQuery,
								isUserExpirationEnabled,
								userExpirationStr
							);
						}

					} else {
						// When expiry is not enabled only the flag is written and the stored
						// expiry text is left as it is.
						final String expiraionDateQuery = "UPDATE SALTO_USERS " +
														  "SET USER_EXPIRATION_ENABLED=? WHERE ID IN " + queryBuilder;
						xSqlConnection.update(
							expiraionDateQuery,
							isUserExpirationEnabled
						);
					}
				}
			}

			// Device access is applied regardless of whether any PERSONAL field changed; a true
			// result requests a sync.
			if (eventsProperties.contains(CommonProperties.DEV_ACCESS)) {
				boolean r = devAccessEditor.apply(onlyEmpsIds);
				if (r) {
					syncRequested = true;
				}
			}

		}
		catch (Exception xE) {
			Common.logException(xE);
			Common.error(MainWindow.get(),
						 Common.getStr("Common.errorAccessingDb"));
		} finally {
			SqlPool.release(xSqlConnection);
		}

		// Biometrics are saved for the first selected item. For one biometric type a warning
		// appears when the personal key is not in W26 format, or when the key set cannot be read.
		if (canEditAccessParams && biometricsEditor.isActivated()) {

			if (selectionKind.isSingleEmpObj() || selectionKind.isSingleAutoObj() || selectionKind.isSingleGuestObj()) {

				biometricsEditor.saveToDb(selectionKind.getSelectionSet().stream().findFirst().get().id);
				String selectedBiometricsType = biometricsEditor.getSelectedBiometricsType();
				if (selectedBiometricsType.equals(BiometricsType.EL.name())) {
					try {

						final KeySet keySet = keyEditor.getValue();
						final KeySet.Item item = keySet.getPersonalItem();
						if (
							item != null &&
							item.dispFormat != CodeKeyDispFormat.W26) {
							Common.warning(
								MainWindow.get(),
								Common.getStr("EyeLock.CodekeyNotW26")
							);
						}
					} catch (IncompleteEntityException xE) {
						Common.logException(xE);
						Common.warning(MainWindow.get(), Common.getStr("EyeLock.CodekeyNotW26"));
					}
				}
			}
		}
		// Name, type and key changes alter what the tree shows, so outside code is told to
		// refresh.
		if (newName != null || newObjectType != null || keySetModified)
			needRefresh = true;

		eventsProperties.clear();

		// The shared personal data holder re-reads a single employee or vehicle after the save.
		if (this.selectionKind.isSingleEmpObj() || this.selectionKind.isSingleAutoObj()) {
			Optional<PersonalDataItem> item = this.selectionKind.getSelectionSet().stream().findFirst();
			item.ifPresent(personalDataItem -> PersonalDataHolder.getInstance().updateFromDb(personalDataItem.id));
		}

		return syncRequested;
	}

	/**
	 * Builds one UPDATE from the two selectors. An empty entry leaves its column unchanged; the
	 * "not specified" text for B writes 0. Old values are read in the same transaction before the
	 * update so the audit can compare them; SQL errors are only logged.
	 */
	private void saveBadges(List<Integer> empIds) {
		StringBuilder queryBuilder = new StringBuilder("UPDATE PERSONAL SET ");
		boolean bSomethingSet = false;

		Object xSelectedObj = badgeSelectorA.getSelectedItem();
		if (xSelectedObj != BadgesOverviewData.EMPTY_BADGE_ITEM) {
			BadgesOverviewData.BadgeOverviewData xSelectedBadgeA =
				(BadgesOverviewData.BadgeOverviewData) xSelectedObj;
			int iBadge = xSelectedBadgeA.getId();
			// A real A template must have an id of at least 1, while B also accepts 0 for "not
			// specified".
			if (iBadge < 1) {
				throw new IllegalArgumentException("invalid badge a id: " + iBadge);
			}
			queryBuilder.append(" BADGE = ");
			queryBuilder.append(iBadge);
			bSomethingSet = true;
		}

		xSelectedObj = badgeSelectorB.getSelectedItem();
		if (xSelectedObj != BadgesOverviewData.EMPTY_BADGE_ITEM) {
			int iBadge;
			if (Common.getStr("PersonalTab.Edit.BadgeTemplate.B.NotSpecified").equals(xSelectedObj)) {
				iBadge = 0;
			} else {
				BadgesOverviewData.BadgeOverviewData xSelectedBadgeB =
					(BadgesOverviewData.BadgeOverviewData) xSelectedObj;
				iBadge = xSelectedBadgeB.getId();
			}
			if (iBadge < 0) {
				throw new IllegalArgumentException("invalid badge b id: " + iBadge);
			}
			if (bSomethingSet) {
				queryBuilder.append(",");
			}
			queryBuilder.append(" BADGEB = ");
			queryBuilder.append(iBadge);
			bSomethingSet = true;
		}
		if (bSomethingSet) {
			queryBuilder.append(" WHERE ID IN (");
			for (int i : empIds) {
				queryBuilder.append(i).append(",");
			}
			queryBuilder.deleteCharAt(queryBuilder.length() - 1).append(")");

			try (SyncTransaction transaction = new SyncTransaction()) {
				Map<Integer, Integer> badges = new HashMap<>();
				Map<Integer, Integer> badgesB = new HashMap<>();
				// Rows missing from PERSONAL do not appear in the maps, so the loop below skips
				// them.
				ResultSet result = transaction.compute(
					connection -> connection.query(
						"SELECT ID,BADGE,BADGEB FROM PERSONAL WHERE ID IN "
						+ SqlUtils.toIdString(empIds)));

				while (result.next()) {
					badges.put(result.getInt(1), result.getInt(2));
					badgesB.put(result.getInt(1), result.getInt(3));
				}

				transaction.update(queryBuilder.toString());

				// Audit rows pair each id in empIds with the old values read for that same id; ids
				// without a row are skipped.
				for (int empId : empIds) {
					if (badges.containsKey(empId))
						saveUpdateBadgesAudit(transaction, auditPoint, empId, badges.get(empId), badgesB.get(empId));
				}

				transaction.commit();
			} catch (SQLException e) {
				Common.logException(e);
			}
		}
	}


	/**
	 * Compares the selectors' current choices with the old ids and writes an audit record per
	 * changed template. The A selection is cast to a badge entry directly, and ids of -1 are not
	 * audited.
	 */
	private void saveUpdateBadgesAudit(SyncTransaction transaction, @NonNull AuditPoint point, int empId, int oldAId, int oldBId) throws SQLException {
		PersonalDataItem item = Database.getPersonalDataHolder().getById(empId);
		Object xSelectedObj = badgeSelectorA.getSelectedItem();
		BadgesOverviewData.BadgeOverviewData xSelectedBadgeA = (BadgesOverviewData.BadgeOverviewData) xSelectedObj;
		if (xSelectedBadgeA.getId() != oldAId && xSelectedBadgeA.getId() != -1) {
			saveUpdateBadgeAAudit(transaction, point, item, xSelectedBadgeA.getId(), xSelectedBadgeA.getName());
		}

		xSelectedObj = badgeSelectorB.getSelectedItem();
		String notSet = Common.getStr("PersonalTab.Edit.BadgeTemplate.B.NotSpecified");
		if (!notSet.equals(xSelectedObj)) {
			BadgesOverviewData.BadgeOverviewData xSelectedBadgeB = (BadgesOverviewData.BadgeOverviewData) xSelectedObj;
			if (xSelectedBadgeB.getId() != oldBId && xSelectedBadgeB.getId() != -1) {
				saveUpdateBadgeBAudit(transaction, point, item, xSelectedBadgeB.getId(), xSelectedBadgeB.getName());
			}
		} else if (oldBId != 0) {
			saveUpdateBadgeBAudit(transaction, point, item, 0, notSet);
		}
	}


	private void saveUpdateBadgeAAudit(SyncTransaction transaction, AuditPoint point, PersonalDataItem item, int aId, String newName) throws SQLException {
		AuditDescription description = AuditDescription.of("A", AuditAction.EMP_BADGE_UPDATE, item.name);
		AuditObject firstObject = AuditObject.of(item);
		BadgesOverviewData.BadgeOverviewData badgeData = Database.getBadgeDataHolder().getById(aId);
		// A Badge is built from the stored name and type only to serve as the audit's second
		// object; the two zero arguments carry no template data.
		Badge badge = new Badge(badgeData.getName(), 0, 0, badgeData.getType());
		AuditObject secondObject = AuditObject.of(badge);
		AuditValuesMap newValues = new AuditValuesMap();
		newValues.add(AuditField.EMP_BADGE_A, newName);
		AuditLog auditLog = AuditLog
			.builder(point, description)
			.newValues(newValues)
			.firstObject(firstObject)
			.secondObject(secondObject)
			.objLink(item.id)
			.build();
		transaction.audit(auditLog);
	}

	/**
	 * An id of 0 records a removal without new values; any other id records a change that carries
	 * the new template name and the badge as second object.
	 */
	private void saveUpdateBadgeBAudit(SyncTransaction transaction, AuditPoint point, PersonalDataItem item, int bId, String newName) throws SQLException {
		AuditObject firstObject = AuditObject.of(item);
		AuditLog auditLog;
		if (bId != 0) {
			AuditDescription description =
				AuditDescription.of("B.Change", AuditAction.EMP_BADGE_UPDATE, item.name);
			BadgesOverviewData.BadgeOverviewData badgeData = Database.getBadgeDataHolder().getById(bId);
			Badge badge = new Badge(badgeData.getName(), 0, 0, badgeData.getType());
			AuditValuesMap newValues = new AuditValuesMap();
			newValues.add(AuditField.EMP_BADGE_B, newName);
			AuditObject secondObject = AuditObject.of(badge);
			auditLog = AuditLog
				.builder(point, description)
				.newValues(newValues)
				.firstObject(firstObject)
				.secondObject(secondObject)
				.objLink(item.id)
				.build();
		} else {
			AuditDescription description =
				AuditDescription.of("B.Remove", AuditAction.EMP_BADGE_UPDATE, item.name);
			auditLog = AuditLog
				.builder(point, description)
				.firstObject(firstObject)
				.objLink(item.id)
				.build();
		}
		transaction.audit(auditLog);
	}

	@Override
	protected boolean canEditGlobalPersonalDataItem() {
		return true;
	}

	/**
	 * The first call keeps a reference to the shared holder, and later calls refresh that same
	 * holder in place, so every model built from it sees new templates.
	 */
	public void updateBadgesData() {
		if (badgesOverviewData == null) {
			badgesOverviewData = Database.getBadgeDataHolder();
		} else {

			badgesOverviewData.downloadFromDb();
		}
	}

	/**
	 * Rebuilds the positions list with the placeholder first and all stored positions after it.
	 * Selection is restored only for a single employee: a null argument reloads that employee and
	 * uses the stored position.
	 */
	private void updatePositionCombo(String position) {
		List<String> positions = RepositoryProvider.getInstance().getRepository(PositionRepo.class)
			.getAllPositions()
			.stream()
			.map(Position::getPosition)
			.collect(Collectors.toList());


		this.positionsComboBox.removeAllItems();

		final DefaultComboBoxModel<String> positionsModel = new DefaultComboBoxModel<>();
		positionsModel.addElement(CommonParamPanel.DEFAULT_POSITION_VALUE);
		positions.forEach(p -> positionsModel.addElement(p));
		this.positionsComboBox.setModel(positionsModel);

		if (!this.selectionKind.isSingleEmpObj()) {
			return;
		}

		int empId = this.currentItems[0].id;

		if (position == null) {
			Database.getPersonalDataHolder().updateFromDb(empId);
			position = Database.getPersonalDataHolder().getById(empId).position;
		}

		// Index 0 is the placeholder, so with no match the combo shows "no position".
		this.positionsComboBox.setSelectedIndex(0);

		if (position != null) {
			for (int i = 0; i < positionsComboBox.getItemCount(); i++) {
				// Matching ignores case and surrounding spaces; " manager" finds an entry
				// "Manager".
				if (this.positionsComboBox.getItemAt(i).toString().trim().equalsIgnoreCase(position.trim())) {
					this.positionsComboBox.setSelectedIndex(i);
					return;
				}
			}


		}
	}

	/**
	 * Reads the lock-key status off the UI thread; the update button is enabled only while the
	 * status is UPDATE_REQUIRED.
	 */
	public void updateLockKeyStatus() {
		if (!selectionKind.isSingleEmpObj() && !selectionKind.isSingleAutoObj() && !selectionKind.isSingleGuestObj())
			return;

		final var job = new DbLoadingJobBuilder<LockKeyStatus>()
			.setBackgroundTask(() -> {
				return LockKeyManager.get().getEmpKeyStatus(
					currentItems[0].id
				);
			})
			.setCallback(status -> {
				lockKeyStatusValueLabel.setText(status.toString());
				lockKeyUpdateButton.setEnabled(status == LockKeyStatus.UPDATE_REQUIRED);
			})
			.createDbLoadingJob();

		job.execute();
	}

	public boolean isSelectedObjectHaveUpdatableKeySet() {
		return selectionKind.isSingleEmpObj() || selectionKind.isSingleAutoObj() || selectionKind.isSingleGuestObj();
	}

	/**
	 * A non-null text from keyAntiCollision means the key set was changed; the changed set is
	 * shown again and the text appears as an error.
	 */
	public void detectAndResolveKeyCollision() {
		if (!this.isSelectedObjectHaveUpdatableKeySet()) {
			return;
		}

		try {
			KeySet keySet = keyEditor.getValue();
			String text = keySet.keyAntiCollision(true);

			if (text != null) {
				this.keyEditor.setValue(keySet);
				Common.error(MainWindow.get(), text);
			}
		} catch (IncompleteEntityException xE) {
			Common.logException(xE);
		}
	}






	/**
	 * Runs the generators in a fixed order; each returns early when its biometric type is not
	 * selected. A key-set read failure stops the remaining ones, while an IllegalStateException
	 * from the last one is only logged.
	 */
	public void runCodeKeyGenerationRoutines() {
		try {
			this.generateCodeKeyIfBioTemplatePresent_BiosmartQuasar();
			this.generateCodeKeyIfBioTemplatePresent_BiosmartFP();
			this.generateCodeKeyIfBioTemplatePresent_BiosmartPV();
			this.generateCodeKeyIfBioTemplatePresent_EyeLock();
			this.generateCodeKeyIfBioTemplatePresent_Anviz();
			this.generateCodeKeyIfBioTemplatePresent_Vzor();
			try {
				this.generateCodeKeyIfPhotoOrBioTemplateIsPresent_Suprema();
			} catch (IllegalStateException e) {
				Common.logException(e);
			}
		} catch (IncompleteEntityException e) {
			Common.logException(e);
		}
	}

	/**
	 * Acts only for a single object with access rights, biometrics activated and this type
	 * selected, when templates exist but no code key does.
	 */
	public void generateCodeKeyIfBioTemplatePresent_BiosmartQuasar() throws IncompleteEntityException {
		if (!this.canEditAccessParams) {
			return;
		}

		if (!this.isSelectedObjectHaveUpdatableKeySet()) {
			return;
		}

		if (this.biometricsEditor == null || !this.biometricsEditor.isActivated()) {
			return;
		}

		if (!this.biometricsEditor.getSelectedBiometricsType().equals(BiometricsType.BS_QUASAR.name())) {
			return;
		}

		boolean noBioTemplate = !this.biometricsEditor.areTemplatesOfBiometricTypeExist(
			BiometricsType.BS_QUASAR.name()
		);

		if (noBioTemplate) {
			return;
		}

		KeySet keySet = this.keyEditor.getValue();

		if (keySet.anyCodekeyAvail()) {
			return;
		}

		// The setting defaults to 0 when absent. With 1 the templates are removed without
		// confirmation, with 0 a W26 code key is generated, and any other value does neither.
		if (Globals.get().computeIfAbsentInt("REMOVE_BIO_TEMPLATES_WHEN_ABSENT_CODEKEYS", () -> 0) == 1) {
			this.biometricsEditor.removeTemplatesForCurrentEditorWithoutConfirm();
		}

		if (Globals.get().computeIfAbsentInt("REMOVE_BIO_TEMPLATES_WHEN_ABSENT_CODEKEYS", () -> 0) == 0) {
			this.keyEditor.set(
				PersonalKeys.generateAutoCodekey(CodeKeyDispFormat.W26),
				CodeKeyDispFormat.W26,
				null
			);
		}
	}

	/**
	 * Same checks as the previous generator for its own biometric type; when templates exist
	 * without a code key, a W26 code key is generated.
	 */
	public void generateCodeKeyIfBioTemplatePresent_BiosmartFP() throws IncompleteEntityException {
		if (!this.canEditAccessParams) {
			return;
		}

		if (!this.isSelectedObjectHaveUpdatableKeySet()) {
			return;
		}

		if (this.biometricsEditor == null || !this.biometricsEditor.isActivated()) {
			return;
		}

		if (!this.biometricsEditor.getSelectedBiometricsType().equals(BiometricsType.BS_FP.name())) {
			return;
		}

		boolean noBioTemplate = !this.biometricsEditor.areTemplatesOfBiometricTypeExist(
			BiometricsType.BS_FP.name()
		);

		if (noBioTemplate) {
			return;
		}

		KeySet keySet = this.keyEditor.getValue();

		if (keySet.anyCodekeyAvail()) {
			return;
		}

		this.keyEditor.set(
			PersonalKeys.generateAutoCodekey(CodeKeyDispFormat.W26),
			CodeKeyDispFormat.W26,
			null
		);
	}

	/**
	 * Same pattern for its biometric type, adding a generated W26 code key only when the key set
	 * has no code key yet.
	 */
	public void generateCodeKeyIfBioTemplatePresent_BiosmartPV() throws IncompleteEntityException {
		if (!this.canEditAccessParams) {
			return;
		}

		if (!this.isSelectedObjectHaveUpdatableKeySet()) {
			return;
		}

		if (this.biometricsEditor == null || !this.biometricsEditor.isActivated()) {
			return;
		}

		if (!this.biometricsEditor.getSelectedBiometricsType().equals(BiometricsType.BS_PV.name())) {
			return;
		}

		boolean noBioTemplate = !this.biometricsEditor.areTemplatesOfBiometricTypeExist(
			BiometricsType.BS_PV.name()
		);

		if (noBioTemplate) {
			return;
		}

		KeySet keySet = this.keyEditor.getValue();

		if (keySet.anyCodekeyAvail()) {
			return;
		}

		this.keyEditor.set(
			PersonalKeys.generateAutoCodekey(CodeKeyDispFormat.W26),
			CodeKeyDispFormat.W26,
			null
		);
	}

	/**
	 * Same pattern for its biometric type; panelToDb later warns when this type's personal key is
	 * not W26.
	 */
	public void generateCodeKeyIfBioTemplatePresent_EyeLock() throws IncompleteEntityException {
		if (!this.canEditAccessParams) {
			return;
		}

		if (!this.isSelectedObjectHaveUpdatableKeySet()) {
			return;
		}

		if (this.biometricsEditor == null || !this.biometricsEditor.isActivated()) {
			return;
		}

		if (!this.biometricsEditor.getSelectedBiometricsType().equals(BiometricsType.EL.name())) {
			return;
		}

		boolean noBioTemplate = !this.biometricsEditor.areTemplatesOfBiometricTypeExist(
			BiometricsType.EL.name()
		);

		if (noBioTemplate) {
			return;
		}

		KeySet keySet = this.keyEditor.getValue();

		if (keySet.anyCodekeyAvail()) {
			return;
		}

		this.keyEditor.set(
			PersonalKeys.generateAutoCodekey(CodeKeyDispFormat.W26),
			CodeKeyDispFormat.W26,
			null
		);
	}

	/**
	 * Same pattern for its biometric type, generating a W26 code key when templates exist but no
	 * code key is present.
	 */
	public void generateCodeKeyIfBioTemplatePresent_Anviz() throws IncompleteEntityException {
		if (!this.canEditAccessParams) {
			return;
		}

		if (!this.isSelectedObjectHaveUpdatableKeySet()) {
			return;
		}

		if (this.biometricsEditor == null || !this.biometricsEditor.isActivated()) {
			return;
		}

		if (!this.biometricsEditor.getSelectedBiometricsType().equals(BiometricsType.ANVIZ.name())) {
			return;
		}

		boolean noBioTemplate = !this.biometricsEditor.areTemplatesOfBiometricTypeExist(
			BiometricsType.ANVIZ.name()
		);

		if (noBioTemplate) {
			return;
		}

		KeySet keySet = this.keyEditor.getValue();

		if (keySet.anyCodekeyAvail()) {
			return;
		}

		this.keyEditor.set(
			PersonalKeys.generateAutoCodekey(CodeKeyDispFormat.W26),
			CodeKeyDispFormat.W26,
			null
		);
	}

	/**
	 * Same pattern for its biometric type; an existing code key of any kind stops generation.
	 */
	public void generateCodeKeyIfBioTemplatePresent_Vzor() throws IncompleteEntityException {
		if (!this.canEditAccessParams) {
			return;
		}

		if (!this.isSelectedObjectHaveUpdatableKeySet()) {
			return;
		}

		if (this.biometricsEditor == null || !this.biometricsEditor.isActivated()) {
			return;
		}

		if (!this.biometricsEditor.getSelectedBiometricsType().equals(BiometricsType.VZOR.name())) {
			return;
		}

		boolean noBioTemplate = !this.biometricsEditor.areTemplatesOfBiometricTypeExist(
			BiometricsType.VZOR.name()
		);

		if (noBioTemplate) {
			return;
		}

		KeySet keySet = this.keyEditor.getValue();

		if (keySet.anyCodekeyAvail()) {
			return;
		}

		this.keyEditor.set(
			PersonalKeys.generateAutoCodekey(CodeKeyDispFormat.W26),
			CodeKeyDispFormat.W26,
			null
		);
	}

	/**
	 * Runs only when the generation tool is enabled, for a single employee or guest with this
	 * biometric type selected. It needs either a photo or templates, adds a key in the tool's
	 * configured format when none exists, drops zero keys, and refuses a set larger than five.
	 */
	public void generateCodeKeyIfPhotoOrBioTemplateIsPresent_Suprema() throws IncompleteEntityException, IllegalStateException {
		if (!SupremaCodekeyGenerationTool.isEnabled()) {
			return;
		}

		if (!this.canEditAccessParams) {
			return;
		}

		if (!this.selectionKind.isSingleEmpObj() && !this.selectionKind.isSingleGuestObj()) {
			return;
		}

		if (this.biometricsEditor == null || !this.biometricsEditor.isActivated()) {
			return;
		}

		if (!this.biometricsEditor.getSelectedBiometricsType().equals("Readers_Suprema")) {
			return;
		}

		final boolean photoAvailable;
		// Employees use the photo panel. Guests look up their active guest record and check for a
		// stored guest photo, and a guest with no active record counts as having none.
		if (this.selectionKind.isSingleEmpObj()) {
			photoAvailable = this.photoEditPanel.isPhotoAvailable();
		} else if (this.selectionKind.isSingleGuestObj()) {
			final PersonalDataItem guestCardItem = this.selectionKind
				.getSelectionSet()
				.stream()
				.findFirst()
				.orElseThrow(IllegalStateException::new);
			final GuestRecordsHolder guestRecordsHolder = new GuestRecordsHolder(guestCardItem.id);
			guestRecordsHolder.loadActiveRecords();
			final GuestRecord guestRecord = guestRecordsHolder.getActiveRecord();
			photoAvailable = guestRecord != null && RepositoryProvider.getInstance()
				.getRepository(GuestPhotoRepository.class)
				.isPhotoPresent(guestRecord.getId());
		} else {
			photoAvailable = false;
		}

		boolean noPhoto = !photoAvailable;
		boolean noBioTemplate = !this.biometricsEditor.areTemplatesOfBiometricTypeExist(
			"Readers_Suprema"
		);

		if (noPhoto && noBioTemplate) {
			return;
		}

		final SupremaCodekeyGenerationToolSettingsHolder settings = SupremaCodekeyGenerationTool.getSettings();
		final CodeKeyDispFormat codeKeyDispFormat = settings.dispFormatToGenerate();

		KeySet keySet = this.keyEditor.getValue();

		// An existing key of the configured format stops generation, so repeated calls do not add
		// keys.
		if (SupremaCodekeyGenerationTool.isKeyWithRequiredTypeExist(keySet, codeKeyDispFormat)) {
			return;
		}

		SupremaCodekeyGenerationTool.updateKeySetWithGeneratedItem(
			keySet,
			codeKeyDispFormat
		);

		// Zero keys are dropped before counting, so empty placeholders do not use up places.
		keySet.items.removeIf(item -> Common.isKeyZero(item.codekey));

		// Besides showing an error, the exception stops the key set from being written back.
		if (keySet.items.size() > 5) {
			Common.error(
				MainWindow.get(),
				Common.getStr("PersonalTab.KeyGeneration.MoreThanMaxKeysAdded", 5)
			);
			throw new IllegalStateException();
		}

		this.keyEditor.setValue(keySet);
	}

	/**
	 * Returns true when saving may go on: no selection, not a single object, an empty number, or
	 * no other item with the same number. A duplicate number asks the user to confirm.
	 */
	public boolean clearTabIdCollision() {
		if (this.currentItems == null) {
			return true;
		}

		if (!this.selectionKind.isSingleEmpObj() && !this.selectionKind.isSingleAutoObj() && !this.selectionKind.isSingleGuestObj()) {
			return true;
		}

		String tabId = this.numberField.getText();

		if (tabId.trim().isEmpty()) {
			return true;
		}
		if (Database.getPersonalDataHolder().searchForNumber(
			tabId, this.currentItems[0]
		) == null) {
			return true;
		}
		return Common.askConfirm(MainWindow.get(), Common.getStr("PersonalTab.TabNumberCollisionDuringApply"));
	}

	// bits: 1 - emp, 2 - auto, 4 - guest object types
	private void updateSideparamPersonalMask() {
		// Example: a selection with employee and guest types gives 1|4 = 5. A root selection gives
		// all bits, 7.
		int mask = 0;
		if (selectionKind.isRootPresent()) {
			// A root selection must also be valid, otherwise the mask is not computed.
			if (!selectionKind.isValid()) {
				throw new IllegalStateException();
			}
			mask |= 1;
			mask |= 2;
			mask |= 4;
		}
		if (selectionKind.isEmpTypesPresent()) {
			mask |= 1;
		}
		if (selectionKind.isAutoTypesPresent()) {
			mask |= 2;
		}
		if (selectionKind.isGuestTypesPresent()) {
			mask |= 4;
		}
		// When no type is detected, all three bits are set so every parameter type stays visible.
		if (mask == 0) {
			mask |= 1;
			mask |= 2;
			mask |= 4;
		}
		sideparamPersonalMask = mask;
	}

	public KeySetEditor getKeyEditor() {
		return keyEditor;
	}

	public PhotoEditPanel getPhotoEditPanel() {
		return photoEditPanel;
	}

	public boolean isModified() {
		return isModified;
	}

	public void setModified(boolean modified) {
		isModified = modified;
	}

	public FlexComboBox getEmpTypeSelector() {
		return empTypeSelector;
	}

	public SideParamValuesEditor getSideParamPanel() {
		return sideParamPanel;
	}

	public boolean isSideParamChanged() {
		return sideParamChanged;
	}

	public void setSideParamChanged(boolean sideParamChanged) {
		this.sideParamChanged = sideParamChanged;
	}

	public boolean isNeedRefresh() {
		return needRefresh;
	}

	public void setNeedRefresh(boolean needRefresh) {
		this.needRefresh = needRefresh;
	}

	public JButton getLockKeyResetButton() {
		return lockKeyResetButton;
	}

	public JButton getLockKeyUpdateButton() {
		return lockKeyUpdateButton;
	}

	public JButton getChaParentButton() {
		return chaParentButton;
	}

	public RestrictedField getNameField() {
		return nameField;
	}

	public RestrictedArea getDescArea() {
		return descArea;
	}

	public AttachedImgPanel getAttachedImgPanel() {
		return attachedImgPanel;
	}

	public DateTimePeriodEditor getStartEndTimeEditor() {
		return startEndTimeEditor;
	}

	public JTristateCheckBox getChangeStartEndTimeCheckbox() {
		return changeStartEndTimeCheckbox;
	}

	public AccessPeriodEditor getAccessPeriodEditor() {
		return accessPeriodEditor;
	}

	public JTristateCheckBox getChangeAccessPeriodCheckbox() {
		return changeAccessPeriodCheckbox;
	}

	public void addCommonChangeListener(CommonChangeListener listener) {
		listeners.add(listener);
	}

	public void removeCommonChangeListener(CommonChangeListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Listeners run on the caller's thread, one after another.
	 */
	private void firePropertyChanged(CommonChangeEvent event) {
		this.listeners.forEach(l -> l.propertyChanged(event));
	}

	/**
	 * Only replaces the kind; currentItems and the controls stay as they are until the next load.
	 */
	public void setSelectionKind(MainPersonalTree.SelectionKind selectionKind) {
		this.selectionKind = selectionKind;
	}

	/**
	 * Rebuilds the lock banners for one item, global locks first and then local ones, each with
	 * its reason and the time it was applied.
	 */
	public void updateBlockingPanel(PersonalDataItem personalDataItem) {
		this.blockingPanel.removeAll();

		final List<PersonalLock> personalLocks =
			personalLockService.getPersonalLocks(personalDataItem);

		personalLocks.stream()
			.filter(lock -> lock.type().equals(PersonalLock.Type.GLOBAL))
			.forEach(lock -> this.blockingPanel.add(new BlockingPanel(
				BlockingPanel.BlockingType.GLOBAL,
				lock.reason(),
				new Date(lock.dateApplied())
			)));

		personalLocks.stream()
			.filter(lock -> lock.type().equals(PersonalLock.Type.LOCAL))
			.forEach(lock -> this.blockingPanel.add(new BlockingPanel(
				BlockingPanel.BlockingType.LOCAL,
				lock.reason(),
				new Date(lock.dateApplied())
			)));
	}

	/**
	 * Возвращает устройства, которым должен быть присвоен доступ.
	 */
	public @NonNull Set<Integer> getSelectedToSetDevAccess() {
		return new HashSet<>(this.devAccessEditor.getToSetMask());
	}

	/**
	 * Each call returns a new set, so changes by the caller do not reach the editor's mask.
	 */
	public @NonNull Set<Integer> getSelectedToAddDevAccess() {
		return new HashSet<>(this.devAccessEditor.getToAddMask());
	}

	/**
	 * A new set built from the editor's removal mask.
	 */
	public @NonNull Set<Integer> getSelectedToRemoveDevAccess() {
		return new HashSet<>(this.devAccessEditor.getToRemoveMask());
	}
}

/*
 * Builds the Swing form for an e-mail action and converts between that form and a CondActionEmail.
 * The constructor lays out rows for recipients, subject, body and an optional report attachment,
 * then wires the inputs to onDataChanged so listeners hear about edits and size changes. setData
 * reloads report profiles from the database and copies a stored action into the widgets. getData
 * validates the widgets and builds a new CondActionEmail, storing the chosen report's settings as
 * pretty-printed JSON text. The attachment combo drives onAttachmentChanged, which swaps the
 * settings panel, shows or hides the period and employee choosers, and decides whether dynamic
 * recipients are allowed.
 */
package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.event.condhelpers.EmpsAndDepsChooser;
import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.event.vars.CondVarDialog;
import com.zennenia.tc.misc.urwlite.model.URWLiteReportDTO;
import com.zennenia.tc.misc.urwlite.presentation.events.URWLitePresenterEvents;
import com.zennenia.tc.misc.urwlite.presentation.events.URWLiteViewEvents;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.personal.EmpSetTools;
import com.zennenia.tc.reportstab.reports.allevents.AllEventsSettings;
import com.zennenia.tc.reportstab.reports.allevents.AllEventsSettingsEditor;
import com.zennenia.tc.reportstab.reports.emplocation.EmpLocationSettings;
import com.zennenia.tc.reportstab.reports.emplocation.EmpLocationSettingsEditor;
import com.zennenia.tc.reportstab.reports.paylog.PayLogSettings;
import com.zennenia.tc.reportstab.reports.paylog.PayLogSettingsEditor;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.PeriodEditor;
import com.zennenia.tc.tools.editor.ComboBoxWithEmptyValue;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.PersonalChooseButton;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.email.EmailReportType;
import com.zennenia.tc.tools.validation.EMailsValidator;
import com.zennenia.tc.users.ActiveUser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.gson.JsonParseException;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentListener;

/**
 * Edits the CondActionEmail held in the inherited data field. The dynamic recipient mode and the
 * per-report settings editors only become active once a report is chosen in the attachment combo.
 */
public class CondActionEmailEditor extends CondActionEditor<CondActionEmail> {

	/**
	 * The max length of the recipients, subject and text of the message
	 */
	private static final int MAX_TEXT_LENGTH = 65535;

	/**
	 * These two radios share a ButtonGroup, so exactly one is selected after a click. Static uses
	 * the typed addresses and dynamic uses the persons picked with toRecipients; dynamic is
	 * disabled while no report is attached.
	 */
	private final JRadioButton setStaticEmail;
	private final JRadioButton setDynamicEmail;
	/**
	 * Holds the typed addresses for the static mode. emailsValidator is bound to this field only
	 * while static is selected.
	 */
	private final JTextField toFieldEmail;
	/**
	 * Read-only display of the names picked with toRecipients; it is refreshed by that button's
	 * entity listener.
	 */
	private final JTextField toFieldName;
	private final EMailsValidator emailsValidator;
	private final PersonalChooseButton toRecipients;
	private final JTextField subjectField;
	private final JTextArea contentArea;
	private final JPanel attachmentParamsPanel = new JPanel(new GridBagLayout());
	/**
	 * The empty entry stands for "no attachment" and yields a null selected item, which getData
	 * stores as a null report id.
	 */
	private final ComboBoxWithEmptyValue<EmailReportType> attachmentReportCombo;

	/**
	 * The initializer calls generateType28Panel, which also assigns uOProfilesCombo. Field
	 * initializers run in declaration order before the constructor body, so the combo already
	 * exists when the constructor adds its action listener.
	 */
	private final JPanel type28Panel = generateType28Panel();
	/**
	 * Must stay without an initializer: an initializer here would run after type28Panel's and
	 * overwrite the combo that generateType28Panel assigned.
	 */
	private FilterableComboBox uOProfilesCombo;
	/**
	 * Mirrors the items of uOProfilesCombo in ascending ID order; setData depends on that order
	 * for its binary search.
	 */
	private final Vector<Profile> uOProfiles = new Vector<>();

	private final PeriodEditor periodEditor;
	private final EmpsAndDepsChooser empsAndDepsChooser = new EmpsAndDepsChooser();

	private final SwingPanelDataEditor<AllEventsSettings> allEventsEditor = new AllEventsSettingsEditor();
	private final SwingPanelDataEditor<PayLogSettings> payLogSettingsEditor = new PayLogSettingsEditor();
	private final EmpLocationSettingsEditor empLocationSettingsEditor = new EmpLocationSettingsEditor(false, new Date());

	private final URWLiteViewEvents urwLiteViewEvents;
	private final URWLitePresenterEvents urwLitePresenterEvents;

	public CondActionEmailEditor() {

		empLocationSettingsEditor.setTimeBeforePanelTitle(Common.getStr("TimeBeforePanel.BeforeEventDateTitle"));

		urwLiteViewEvents = new URWLiteViewEvents();
		// The view is what gets placed in attachmentParamsPanel for URV_LITE, while the presenter
		// built from it is used to load settings (setData) and read them back (getDTO).
		urwLitePresenterEvents = URWLitePresenterEvents.init(urwLiteViewEvents);

		// One listener is shared by the four text documents, so any typing in recipients, names,
		// subject or body goes through onDataChanged.
		DocumentListener modificationListener = new Common.DocumentListenerAdapter((e) -> onDataChanged());
		setLayout(new GridBagLayout());
		JLabel toLabel = new JLabel(Common.getStr("ActionEditor.EMail.To"));
		setStaticEmail = new JRadioButton(Common.getStr("ActionEditor.EMail.To.Static"));
		setDynamicEmail = new JRadioButton(Common.getStr("ActionEditor.EMail.To.Dynamic"));
		ButtonGroup toEmailGroup = new ButtonGroup();
		toEmailGroup.add(setStaticEmail);
		toEmailGroup.add(setDynamicEmail);
		toFieldEmail = new TextFieldWithContextMenu(1);
		toFieldName = new TextFieldWithContextMenu(1);
		// in JRadioButton Dynamic Email  field is not editable
		toFieldName.setEditable(false);
		// E-mails should be checked
		emailsValidator = new EMailsValidator(true);
		// Only available, enabled employees with a non-empty e-mail can be picked as dynamic
		// recipients; this list also supplies the display names shown in toFieldName.
		List<PersonalDataItem> recipients = RepositoryProvider.getInstance().getRepository(PersonalRepo.class).getFiltered(
				"STATUS='AVAILABLE' AND TYPE = 'EMP' AND USER_ENABLED = 1 AND EMAIL IS NOT NULL AND EMAIL <> ''");
		Set<Integer> recipientsIds = recipients.stream().map(i -> i.id).collect(Collectors.toSet());
		// The id set is passed to EmpSetTools.addParents before it becomes the chooser filter, so
		// any ids it adds also pass the filter.
		EmpSetTools.addParents(recipientsIds);
		toRecipients = new PersonalChooseButton(false);
		toRecipients.setPersonalDataFilter(item -> recipientsIds.contains(item.id));
		// The names are looked up only in the recipients list, so chosen ids that are not in that
		// list show no name. Names are collected into a set, so duplicates collapse into one and
		// their order is not defined.
		toRecipients.addEntityListener(set -> {
			Set<String> names = recipients
					.stream()
					.filter(item -> set.contains(item.id))
					.map(item -> item.name)
					.collect(Collectors.toSet());

			toFieldName.setText(String.join(",", names));
		});
		JPanel toPanel = new JPanel(new GridBagLayout());
		toPanel.add(setStaticEmail, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		toPanel.add(toFieldEmail, new GridBagConstraints(1, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		toPanel.add(setDynamicEmail, new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		toPanel.add(toFieldName, new GridBagConstraints(1, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// Grid rows of the editor: 0 recipients, 1 subject, 2 body, 3 attachment combo, 4 period
		// editor, 5 employee and department chooser, 6 report settings panel.
		add(toLabel, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(toPanel, new GridBagConstraints(1, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		add(toRecipients, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		JLabel subjectLabel = new JLabel(Common.getStr("ActionEditor.EMail.Subject"));
		subjectField = new TextFieldWithContextMenu(1);
		JButton subjectVarButton = new JButton(Common.getStr("ActionEditor.HttpRequest.Params.Vars"));
		subjectVarButton.addActionListener((actionEvent) -> {
			// Mode 0 inserts the chosen variable into the subject; the body button uses mode 1.
			onParamsVarClick(0);
		});
		add(subjectLabel, new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(subjectField, new GridBagConstraints(1, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		add(subjectVarButton, new GridBagConstraints(2, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		JLabel contentLabel = new JLabel(Common.getStr("ActionEditor.EMail.Content"));
		JButton contentVarButton = new JButton(Common.getStr("ActionEditor.HttpRequest.Params.Vars"));
		contentVarButton.addActionListener((actionEvent) -> {
			onParamsVarClick(1);
		});
		contentArea = new TextAreaWithContextMenu();
		contentArea.setRows(10);
		contentArea.setColumns(1);
		contentArea.setLineWrap(true);
		JScrollPane xContentScroll = new JScrollPane(contentArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// Gives the body's scroll pane a fixed minimum size, so GridBagLayout cannot shrink it
		// below that size when space is short.
		xContentScroll.setMinimumSize(new Dimension(270, 166));
		add(contentLabel, new GridBagConstraints(0, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(xContentScroll, new GridBagConstraints(1, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		add(contentVarButton, new GridBagConstraints(2, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

		JLabel addReport = new JLabel(Common.getStr("ActionEditor.AddReport"));

		// A report is offered only if the user has no report restriction or its id is in the
		// user's allowed reports. Some reports also depend on licence fields: URV needs the
		// work-time module, and SYSTEM_LOG and ACCOUNT_HISTORY need the hidden-reports flag.
		List<EmailReportType> availableReports = new ArrayList<>();
		if (!ActiveUser.getUser().isReportsRestriction() || ActiveUser.getUser().getReports().contains(EmailReportType.EMP_LOCATION.getId())) {
			availableReports.add(EmailReportType.EMP_LOCATION);
		}
		if (ModuleManager.get().getBool(LicenceField.MODULE_WORKTIME)) {
			if (!ActiveUser.getUser().isReportsRestriction() || ActiveUser.getUser().getReports().contains(EmailReportType.URV.getId())) {
				availableReports.add(EmailReportType.URV);
			}
		}
		if (ModuleManager.get().getBool(LicenceField.MISC_SHOW_HIDDEN_REPORTS)) {
			if (!ActiveUser.getUser().isReportsRestriction() || ActiveUser.getUser().getReports().contains(EmailReportType.SYSTEM_LOG.getId())) {
				availableReports.add(EmailReportType.SYSTEM_LOG);
			}
			if (!ActiveUser.getUser().isReportsRestriction() || ActiveUser.getUser().getReports().contains(EmailReportType.ACCOUNT_HISTORY.getId())) {
				availableReports.add(EmailReportType.ACCOUNT_HISTORY);
			}
		}
		// URV_LITE is offered in normal mode without the school module, or in package mode, and is
		// still subject to the user's report restriction.
		if ((ModuleManager.get().isNormal() && !ModuleManager.get().getBool(LicenceField.MODULE_SCHOOL)) || ModuleManager.get().isPackage()) {
			if (!ActiveUser.getUser().isReportsRestriction() || ActiveUser.getUser().getReports().contains(EmailReportType.URV_LITE.getId())) {
				availableReports.add(EmailReportType.URV_LITE);
			}
		}
		attachmentReportCombo = new ComboBoxWithEmptyValue<>(availableReports.toArray(new EmailReportType[0]));
		// This first item listener only recomputes the size. The listener added near the end of
		// the constructor rebuilds the settings panel.
		attachmentReportCombo.addItemListener((itemEvent) -> {
			onEditorResized();
		});
		attachmentReportCombo.setMinimumSize(new Dimension(280, 20));
		attachmentReportCombo.setPreferredSize(new Dimension(280, 20));
		add(addReport, new GridBagConstraints(0, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(attachmentReportCombo, new GridBagConstraints(1, 3, 1, 1, 1.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		periodEditor = new PeriodEditor();
		periodEditor.setTimeFieldsVisibility(false);
		// Hidden until onAttachmentChanged picks a report that uses a period.
		periodEditor.setVisible(false);
		add(periodEditor, new GridBagConstraints(0, 4, 3, 1, 1.0D, 1.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(empsAndDepsChooser, new GridBagConstraints(0, 5, 3, 1, 1.0D, 1.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

		add(attachmentParamsPanel, new GridBagConstraints(0, 6, 3, 2, 1.0D, 1.0D, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		// A click on either radio re-runs onAttachmentChanged, which rebinds the validator and
		// enables the recipient inputs that match the chosen mode.
		setStaticEmail.addActionListener((actionEvent) -> {
			onAttachmentChanged();
		});
		setDynamicEmail.addActionListener((actionEvent) -> {
			onAttachmentChanged();
		});
		periodEditor.addNotifierListener(this::onDataChanged);
		allEventsEditor.addEntityListener((e) -> {
			onDataChanged();
		});
		payLogSettingsEditor.addEntityListener((e) -> {
			onDataChanged();
		});
		empLocationSettingsEditor.addEntityListener((e) -> {
			onDataChanged();
		});
		urwLiteViewEvents.addNotifierListener(this::onDataChanged);
		// Sizes the editor once all rows exist; later changes go through onEditorResized.
		setSize(getPreferredSize());
		toFieldEmail.getDocument().addDocumentListener(modificationListener);
		toFieldName.getDocument().addDocumentListener(modificationListener);
		subjectField.getDocument().addDocumentListener(modificationListener);
		contentArea.getDocument().addDocumentListener(modificationListener);
		empsAndDepsChooser.addNotifierListener(this::onDataChanged);
		attachmentReportCombo.addItemListener((e) -> {
			onAttachmentChanged();
		});
		uOProfilesCombo.addActionListener((e) -> {
			onDataChanged();
		});
		periodEditor.addNotifierListener(this::onDataChanged);
	}

	/**
	 * Builds the URV profile row and assigns uOProfilesCombo as a side effect. It is called from a
	 * field initializer, so it must not touch fields that are declared after type28Panel and have
	 * initializers.
	 */
	private JPanel generateType28Panel() {
		JPanel panel = new JPanel(new GridBagLayout());
		JLabel uOPrifilesLabel = new JLabel(Common.getStr("report.universalWorkTime.Profiles.Panel") + ":");
		uOProfilesCombo = new FilterableComboBox();

		panel.add(uOPrifilesLabel,
				new GridBagConstraints(0, 0, 1, 1, 1.0D, 0D,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		panel.add(uOProfilesCombo,
				new GridBagConstraints(1, 0, 1, 1, 1.0D, 0D,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		return panel;
	}

	@Override
	public void setData(Object data) {
		super.setData(data);
		// Profiles are reloaded before the stored profile id is looked up further down, so the
		// combo and uOProfiles hold the current database rows.
		profilesUpdateFromDb();
		toFieldEmail.setText(this.data.toRecipients);
		toRecipients.setData(this.data.toObjectRecipients);
		subjectField.setText(this.data.eMailSubject);
		contentArea.setText(this.data.eMailText);
		// A stored id that EmailReportType.findById does not resolve leaves the combo on the empty
		// entry, the same as having no attachment.
		Integer reportId = this.data.attachment;
		if (reportId == null) {
			attachmentReportCombo.setSelectedItem(null);
		} else {
			Optional<EmailReportType> report = EmailReportType.findById(reportId);
			attachmentReportCombo.setSelectedItem(report.orElse(null));
		}
		// The combo is set first because doClick fires the radio's action listener, and
		// onAttachmentChanged then builds the settings panel for the report selected above. If
		// that report is null, it forces the static mode back on.
		if (this.data.emailStrategy == CondActionEmail.CondActionEmailStrategy.STATIC) {
			setStaticEmail.doClick();
		} else {
			setDynamicEmail.doClick();
		}
		// The stored JSON is parsed into the settings type of the selected report. URV and no
		// attachment parse nothing, because the profile, period and employee values are kept in
		// their own fields.
		String settings = this.data.reportSettings;
		try {
			if (Objects.equals(attachmentReportCombo.getSelectedItem(), EmailReportType.SYSTEM_LOG)) {
				allEventsEditor.setData(new ObjectMapper().readValue(settings, AllEventsSettings.class));
			} else if (Objects.equals(attachmentReportCombo.getSelectedItem(), EmailReportType.ACCOUNT_HISTORY)) {
				payLogSettingsEditor.setData(new ObjectMapper().readValue(settings, PayLogSettings.class));
			} else if (Objects.equals(attachmentReportCombo.getSelectedItem(), EmailReportType.EMP_LOCATION)) {
				empLocationSettingsEditor.setData(new ObjectMapper().readValue(settings, EmpLocationSettings.class));
			} else if (Objects.equals(attachmentReportCombo.getSelectedItem(), EmailReportType.URV_LITE)) {
				urwLitePresenterEvents.setData(new ObjectMapper().readValue(settings, URWLiteReportDTO.class));
				urwLiteViewEvents.revalidate();
			}
		} catch (IOException | JsonParseException e) {
			Common.logException(e);
		}
		// profiles are loaded ordered by ID, so the ids can be binary-searched
		int[] uoIDs = new int[uOProfiles.size()];
		for (int i = 0; i < uOProfiles.size(); i++) {
			uoIDs[i] = uOProfiles.get(i).id;
		}
		// Example: profile ids [1, 3, 7] with a stored id of 3 give index 1, and profile 3 is
		// selected. A stored id of 5 gives a negative index, and this method leaves the selection
		// unchanged.
		int currentUOProfileIndex = Arrays.binarySearch(uoIDs, this.data.uOProfileId);
		if (currentUOProfileIndex >= 0)
			uOProfilesCombo.setSelectedItem(uOProfiles.get(currentUOProfileIndex));
		// Period and employee values are loaded for every report, even when their widgets are
		// hidden.
		periodEditor.setPeriodType(this.data.periodType);
		periodEditor.setPeriodDates(this.data.periodDates);
		periodEditor.setLastDates(this.data.lastDays);
		empsAndDepsChooser.setEmpsDepsIDs(this.data.empsDepsIDs);
	}

	@Override
	public CondActionEmail getData() throws IncompleteEntityException {
		// Validation runs first, so a bad address or an over-long field throws before any settings
		// are read or serialized.
		validateFields();
		ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
		Object settings = null;
		// Stays empty when no report is attached, for URV, or when serialization fails.
		String settingsString = "";
		try {
			if (Objects.equals(attachmentReportCombo.getSelectedItem(), EmailReportType.SYSTEM_LOG)) {
				settings = allEventsEditor.getData();
			} else if (Objects.equals(attachmentReportCombo.getSelectedItem(), EmailReportType.ACCOUNT_HISTORY)) {
				settings = payLogSettingsEditor.getData();
			} else if (Objects.equals(attachmentReportCombo.getSelectedItem(), EmailReportType.EMP_LOCATION)) {
				settings = empLocationSettingsEditor.getData();
			} else if (Objects.equals(attachmentReportCombo.getSelectedItem(), EmailReportType.URV_LITE)) {
				URWLiteReportDTO dto = urwLitePresenterEvents.getDTO();
				// An invalid URV_LITE period throws an IncompleteEntityException carrying a
				// localized message, so the action is not built.
				if (!dto.periodDTO().isValidPeriod()) {
					throw new IncompleteEntityException(Common.getStr("ReportsTab.WrongPeriod"));
				}
				settings = dto;
			}
			if (settings != null) {
				settingsString = ow.writeValueAsString(settings);
			}
		} catch (JsonProcessingException e) {
			Common.logException(e);
		}
		// ComboBoxWithEmptyValue yields null for the empty entry, which is stored as a null report
		// id.
		Integer reportId = attachmentReportCombo.getSelectedItem() == null ? null : attachmentReportCombo.getSelectedItem().getId();

		// The id comes from the loaded data, so the new object replaces the edited action rather
		// than creating another one. When the profile combo is empty, the previously stored
		// profile id is kept.
		return new CondActionEmail(this.data.getId(),
				setStaticEmail.isSelected() ?
						CondActionEmail.CondActionEmailStrategy.STATIC :
						CondActionEmail.CondActionEmailStrategy.DYNAMIC,
				toFieldEmail.getText(), toRecipients.getData(),
				subjectField.getText(), contentArea.getText(),
				reportId, uOProfilesCombo.getSelectedItem() == null ? this.data.uOProfileId : ((Profile) uOProfilesCombo.getSelectedItem()).id,
				periodEditor.getPeriodType(), periodEditor.getPeriodDates(), periodEditor.getLastDays(),
				empsAndDepsChooser.getEmpsDepsIDs(), settingsString);
	}

	/**
	 * The checks run in a fixed order: address syntax first, then the 65535-character limit on
	 * recipients, subject and body. Each failure throws with a localized message, and the field
	 * label has its colon stripped.
	 */
	private void validateFields() throws IncompleteEntityException {
		// The typed address text is checked in both modes, not only while static is selected.
		if (!emailsValidator.validate(toFieldEmail.getText())) {
			throw new IncompleteEntityException(Common.getStr("EMailSender.Test.EMailsIncorrect"));
		}
		if (toFieldEmail.getText().length() > MAX_TEXT_LENGTH) {
			throw new IncompleteEntityException(Common.getStr("Editor.Error.FieldTooLong",
					Common.getStr("ActionEditor.EMail.To").replace(":", ""), MAX_TEXT_LENGTH));
		}
		if (subjectField.getText().length() > MAX_TEXT_LENGTH) {
			throw new IncompleteEntityException(Common.getStr("Editor.Error.FieldTooLong",
					Common.getStr("ActionEditor.EMail.Subject").replace(":", ""), MAX_TEXT_LENGTH));
		}
		if (contentArea.getText().length() > MAX_TEXT_LENGTH) {
			throw new IncompleteEntityException(Common.getStr("Editor.Error.FieldTooLong",
					Common.getStr("ActionEditor.EMail.Content").replace(":", ""), MAX_TEXT_LENGTH));
		}
	}

	/**
	 * Every change first recomputes the size, then notifies the listeners of the inherited editor.
	 */
	private void onDataChanged() {
		onEditorResized();
		notifyListeners();
	}

	/**
	 * Rebuilds the settings area from scratch for the selected report: URV shows the profile row,
	 * and SYSTEM_LOG, ACCOUNT_HISTORY, EMP_LOCATION and URV_LITE each show their own settings
	 * editor. No attachment leaves the area empty.
	 */
	private void onAttachmentChanged() {
		attachmentParamsPanel.removeAll();
		if (Objects.equals(attachmentReportCombo.getSelectedItem(), EmailReportType.URV)) {
			attachmentParamsPanel.add(type28Panel,
					new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D,
							GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0)
			);
		} else if (Objects.equals(attachmentReportCombo.getSelectedItem(), EmailReportType.SYSTEM_LOG)) {
			attachmentParamsPanel.add(allEventsEditor,
					new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D,
							GridBagConstraints.WEST, GridBagConstraints.WEST, new Insets(5, 5, 0, 5), 0, 0)
			);
		} else if (Objects.equals(attachmentReportCombo.getSelectedItem(), EmailReportType.ACCOUNT_HISTORY)) {
			attachmentParamsPanel.add(payLogSettingsEditor,
					new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D,
							GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0)
			);
		} else if (Objects.equals(attachmentReportCombo.getSelectedItem(), EmailReportType.EMP_LOCATION)) {
			attachmentParamsPanel.add(empLocationSettingsEditor,
					new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D,
							GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0)
			);
		} else if (Objects.equals(attachmentReportCombo.getSelectedItem(), EmailReportType.URV_LITE)) {
			attachmentParamsPanel.add(urwLiteViewEvents,
					new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D,
							GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0)
			);
		}
		// Without a report only the static mode is allowed. setSelected does not fire an
		// ActionEvent, so forcing static here does not call this method again.
		setDynamicEmail.setEnabled(attachmentReportCombo.getSelectedItem() != null);
		if (attachmentReportCombo.getSelectedItem() == null) {
			setStaticEmail.setSelected(true);
		}
		// The validator is bound to the address field only in static mode, so dynamic mode shows
		// no address errors while the field is disabled.
		if (setStaticEmail.isSelected()) {
			emailsValidator.bindTo(toFieldEmail);
		} else if (setDynamicEmail.isSelected()) {
			emailsValidator.unbind();
		}
		toFieldEmail.setEnabled(setStaticEmail.isSelected());
		toFieldName.setEnabled(setDynamicEmail.isSelected());
		toRecipients.setEnabled(setDynamicEmail.isSelected());
		// The period editor appears for SYSTEM_LOG, URV and ACCOUNT_HISTORY; the employee and
		// department chooser appears only for SYSTEM_LOG and URV.
		periodEditor.setVisible(Objects.equals(attachmentReportCombo.getSelectedItem(), EmailReportType.SYSTEM_LOG) ||
				Objects.equals(attachmentReportCombo.getSelectedItem(), EmailReportType.URV) ||
				Objects.equals(attachmentReportCombo.getSelectedItem(), EmailReportType.ACCOUNT_HISTORY));
		empsAndDepsChooser.setVisible(Objects.equals(attachmentReportCombo.getSelectedItem(), EmailReportType.SYSTEM_LOG) ||
				Objects.equals(attachmentReportCombo.getSelectedItem(), EmailReportType.URV));
		onDataChanged();
	}

	/**
	 * Resizes to the preferred size, which changes whenever the settings area or the visible rows
	 * change, and tells the resize listeners.
	 */
	private void onEditorResized() {
		setSize(getPreferredSize());
		notifyResizeListeners();
	}

	/**
	 * Inserts the chosen variable wrapped in percent signs at the caret. For example, subject "Hi
	 * " with the caret at 3 and variable DATE gives "Hi %DATE%". If the insert throws, the text is
	 * appended at the end instead. A null from the dialog leaves both fields unchanged.
	 */
	private void onParamsVarClick(int mode) {
		String var = CondVarDialog.execute(MainWindow.get(), getCondVarsImpl());
		if (var == null) {
			return;
		}
		int offset = 0;
		if (mode == 0) {
			offset = subjectField.getCaretPosition();
			try {
				subjectField.getDocument().insertString(offset, '%' + var + '%', null);
			} catch (Exception xE) {
				subjectField.setText(subjectField.getText() + '%' + var + '%');
			}
		} else if (mode == 1) {
			offset = contentArea.getCaretPosition();
			try {
				contentArea.getDocument().insertString(offset, '%' + var + '%', null);
			} catch (Exception xE) {
				contentArea.setText(contentArea.getText() + '%' + var + '%');
			}
		}
	}

	/**
	 * URV and URV_LITE offer only the report date variables, and EMP_LOCATION offers only TIME and
	 * DATE. Any other choice, including no attachment, falls back to the inherited getCondVars.
	 */
	public Vector<CondVar> getCondVarsImpl() {
		if (Objects.equals(attachmentReportCombo.getSelectedItem(), EmailReportType.URV) ||
				Objects.equals(attachmentReportCombo.getSelectedItem(), EmailReportType.URV_LITE)) {
			Vector<CondVar> vars = new Vector<>();
			vars.add(new CondVar("REPORT_DATE"));
			vars.add(new CondVar("REPORT_FROM"));
			vars.add(new CondVar("REPORT_TILL"));
			return vars;
		}
		if (Objects.equals(attachmentReportCombo.getSelectedItem(), EmailReportType.EMP_LOCATION)) {
			Vector<CondVar> vars = new Vector<>();
			vars.add(new CondVar("TIME"));
			vars.add(new CondVar("DATE"));
			return vars;
		}
		return getCondVars();
	}

	/**
	 * One row of the profile query; toString returns the name, which is what the combo shows.
	 */
	public static class Profile {
		public int id;
		public String name;

		/**
		 * Reads the ID and NAME columns of the current row, converting NAME from bytes with
		 * Common.bytesToStr.
		 */
		private Profile(ResultSet sqlRes) throws Exception {
			id = sqlRes.getInt("ID");
			name = Common.bytesToStr(sqlRes.getBytes("NAME"));
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Reloads uOProfiles and the combo items from the database. On failure it logs the error,
	 * shows a database error dialog, and keeps whatever profiles were read before the failure.
	 */
	private void profilesUpdateFromDb() {
		uOProfiles.clear();
		SqlConnection sqlConnection = SqlPool.alloc();
		try {
			// Profiles whose representation type parameter equals 8 are left out. ORDER BY ID
			// keeps uOProfiles sorted, which the binary search in setData requires.
			ResultSet sqlRes = sqlConnection.query("SELECT ID,NAME FROM WORKUNIVERSAL_PROFILES INNER JOIN WORKUNIVERSAL_PARAMI"
					+ " ON WORKUNIVERSAL_PROFILES.ID=WORKUNIVERSAL_PARAMI.PROFILEID"
					+ " WHERE PARAMNAME='workuniversal.representationtypeidx' AND VALUE<>8" +
					" ORDER BY ID"
            );
			while (sqlRes.next()) {
				Profile profileTemp = new Profile(sqlRes);
				// Profile 1 is shown under a localized default name instead of its stored name.
				if (profileTemp.id == 1)
					profileTemp.name = Common.getStr("report.universalWorkTime.Profiles.WORKUNIVERSAL_PROFILE_DEFAULT_NAME");
				uOProfiles.add(profileTemp);
			}
			// The combo is cleared and refilled only after every row is read, so it matches
			// uOProfiles item for item.
			uOProfilesCombo.removeAllItems();
			for (Profile profile : uOProfiles)
				uOProfilesCombo.addItem(profile);
			sqlRes.close();
		} catch (Exception e) {
			Common.logException(e);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		} finally {
			// The connection goes back to the pool on both success and failure.
			SqlPool.release(sqlConnection);
		}
	}
}

/*
 * Swing panel that shows and edits one guest application or black-list record, with tabs for the
 * header, people, cars and, for applications only, approval. setData reads the header and the
 * people and car rows from the GSTAPPL tables into the people and cars lists, which back the two
 * table models. The user edits those lists, and save writes the header, then deletes and
 * re-inserts every person and car row. Field listeners are detached with removeListeners before
 * any programmatic fill and re-attached with addListeners afterwards, so loading never counts as
 * an edit; isModified and the apply button always change together through setModified. Sending to
 * approval validates, saves, starts the route in ApplEditor, allocates a unique number, saves
 * again, reloads through setData and writes user-log lines.
 */
package com.zennenia.tc.guestappltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.ExtFileFilter;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.db.orm.entities.Document;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.entities.VisitPlace;
import com.zennenia.tc.db.orm.entities.VisitPurpose;
import com.zennenia.tc.db.orm.repository.AccessRuleRepo;
import com.zennenia.tc.db.orm.repository.DocumentRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.VisitPlaceRepo;
import com.zennenia.tc.db.orm.repository.VisitPurposeRepo;
import com.zennenia.tc.docrecog.DocType;
import com.zennenia.tc.fileimport.model.core.config.GuestImportConfig;
import com.zennenia.tc.fileimport.model.core.config.ImportConfig;
import com.zennenia.tc.fileimport.presentation.filechooser.FileChooserPresenter;
import com.zennenia.tc.guestappl.GuestApplDataHolder;
import com.zennenia.tc.guestappl.GuestApplLogger;
import com.zennenia.tc.guestmngtab.qrcode.ApplProcessProgressDialog;
import com.zennenia.tc.personal.FiredPersonalDataHolder;
import com.zennenia.tc.personal.PersonalChooserFrame;
import com.zennenia.tc.personal.PersonalDataFiltered;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.personal.PersonalSelectionFrame3;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.sideparam.SideParamValuesEditor;
import com.zennenia.tc.tools.AutoScrollablePanel;
import com.zennenia.tc.tools.DbCommonRequests;
import com.zennenia.tc.tools.FlexDateChooser;
import com.zennenia.tc.tools.SigurComboBoxTooltips;
import com.zennenia.tc.tools.SpnxDatePicker;
import com.zennenia.tc.tools.SpnxTimePicker;
import com.zennenia.tc.tools.editor.ComboBoxWithEmptyValue;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.tools.validation.EMailsValidator;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.ui_tools.AutoResizingTextGridArea;
import com.zennenia.tc.users.ActiveUser;
import com.zennenia.tc.users.UsersList;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class GuestApplEditor extends JPanel {

  /**
   * Repository the document-type lists are read from, once at build time and again on every
   * selection of a NORMAL person, so directory changes show up without rebuilding the panel.
   */
  private final DocumentRepo documentRepo = RepositoryProvider.getInstance().getRepository(DocumentRepo.class);
  /**
   * Document types offered to the doc-type combo, with a synthetic NOT_SELECTED entry at index 0.
   * save also looks up localName here when it writes black-list log lines.
   */
  private List<Document> documents;
  /**
   * Entry whose name equals DocType.OTHER, chosen when a person's stored document name is empty.
   * It is found with Optional.get, so the repository list must contain an OTHER document or
   * building the panel throws NoSuchElementException.
   */
  private Document defaultOtherDocument;

  /**
   * Starts as APPLICATION. toApplicationType and toBlackListType switch it, and setData, save,
   * validation and the user-log methods branch on it.
   */
  private GuestApplOverviewData.Type type;
  /**
   * Record currently shown, or null when the panel is hidden. setData fills it, and save and the
   * approval path write period, status, number and search keys back into it.
   */
  private GuestApplOverviewData data;
  private JTabbedPane editors;

  private PropertyChangeListener comeToLabelValueListener;
  private JLabel commentLabel;
  private AutoResizingTextGridArea commentArea;

  private SideParamValuesEditor sideParamValuesEditor;
  private SideParamValuesEditor sideParamValuesPeopleEditor;
  private SideParamValuesEditor sideParamValuesCarsEditor;

  // Вкладка "Общее"
  private JPanel generalPanel;
  private JTextField ownerLabel;
  private JTextField createdLabel;

  /**
   * Personal ID of the employee being visited, with 0 meaning none. It is set by the chooser and
   * reset buttons and by setData, and save writes it to COMETO_ID.
   */
  private int comeToId;
  private JLabel comeToLabel;
  private JTextField comeToLabelValue;
  private JButton comeToButton;
  private JButton comeToResetButton;

  /**
   * Kept in fields so addListeners and removeListeners work on the same instances.
   * periodTimeListener is shared by the begin and end time pickers.
   */
  private PropertyChangeListener periodDateListener1, periodDateListener2, periodTimeListener;
  /**
   * Name taken from the chosen purpose item or from VISIT_PURPOSE in setData. save turns it into
   * an empty string when the combo has no selected item.
   */
  private String visitPurposeName;
  private JLabel visitPurposeLabel;
  private ComboBoxWithEmptyValue<VisitPurpose> visitPurposeComboBox;
  private JTextField visitPurposeTextField;
  /**
   * Name taken from the chosen place or from VISIT_PLACE_NAME. The send-to-approval path treats
   * null or empty as "no place" and then starts approval without a place-bound route.
   */
  private String visitPlaceName;
  private JLabel visitPlaceLabel;
  private ComboBoxWithEmptyValue<VisitPlace> visitPlaceComboBox;
  private JTextField visitPlaceTextField;
  private JLabel numberLabel;

  private JTextField numberLabelValue;
  private JLabel statusLabel;
  private JLabel statusLabelValue;
  private JLabel periodBeginLabel;
  private SpnxDatePicker periodBeginDate;
  private SpnxTimePicker periodBeginTime;
  private JLabel periodEndLabel;
  private SpnxDatePicker periodEndDate;
  private SpnxTimePicker periodEndTime;

  // Вкладка "Люди"
  private JPanel peopleEditor;
  private JButton addGuestButton;
  private JButton addEmployeeButton;
  private PersonalDataFiltered dataFiltered;
  /**
   * Employee IDs of the EMP-type people loaded by setData. The add-employee button expands them
   * with their tree paths so the chooser opens with them already ticked.
   */
  private final HashSet<Integer> selectedEmps;
  private JButton removePersonButton;
  private JButton importGuestsExcelButton;
  /**
   * Backing list of peopleTableModel, with each element a GuestApplPerson. Table row indexes equal
   * list indexes because the table is neither sorted nor filtered, so handlers read
   * people.get(peopleTable.getSelectedRow()) and must fire a model event after every change to the
   * list.
   */
  private ArrayList<GuestApplGuest> people;
  private GuestApplGuest.GuestApplGuestTableModel peopleTableModel;
  private JTable peopleTable;
  private JScrollPane peopleTableScroll;
  private AutoScrollablePanel personEditor;
  private JLabel personTypeValueLabel;
  private JTextField nameField;
  private DocumentListener nameFieldListener;
  private JPanel birthDatePanel;
  private JLabel birthDateLabel;
  private JCheckBox birthDateCheck;
  private FlexDateChooser birthDateChooser;
  private Notifier.Callback birthDateChooserListener;
  private ItemListener birthDateCheckListener;
  private JLabel docTypeLabel;
  private SigurComboBoxTooltips<Document> docTypeCombo;
  private ItemListener docTypeComboListener;
  private JLabel docNumberLabel;
  private JTextField docNumberField;
  private DocumentListener docNumberFieldListener;
  private JLabel emailLabel;
  private JTextField emailField;
  private DocumentListener emailFieldListener;
  private AutoResizingTextGridArea personCommentArea;
  private DocumentListener personCommentAreaListener;

  // Вкладка "Авто"
  private JPanel carsEditor;
  private JButton addCarButton;
  private JButton removeCarButton;
  private JButton importCarsExcelButton;
  /**
   * Backing list of carsTableModel in the same way, with each element a GuestApplCar.
   */
  private ArrayList<GuestApplGuest> cars;
  private GuestApplGuest.GuestApplGuestTableModel carsTableModel;
  private JTable carsTable;
  private JScrollPane carsTableScroll;
  private AutoScrollablePanel carEditor;
  private JTextField lpNumberField;
  private DocumentListener lpNumberFieldListener;
  private JTextField modelField;
  private DocumentListener modelFieldListener;
  private JTextField colorField;
  private DocumentListener colorFieldListener;
  private AutoResizingTextGridArea carCommentArea;
  private DocumentListener carCommentAreaListener;

  // Вкладка {Согласование}
  private ApplEditor appliEditor = null;

  private JButton applyButton;
  JButton sendToApprovalButton;

  private EditorListener listener;

  /**
   * Fixed at construction as the upper limit of editability. updateEditability can only narrow it
   * further, based on type and status.
   */
  private final boolean isEditable;
  /**
   * Unsaved-change flag. The import buttons and send-to-approval read it to force a save first,
   * and after save() it stays true only if saving failed.
   */
  private boolean isModified = false;

  AccessRuleRepo accessRuleRepo = new AccessRuleRepo();

  /**
   * build must run before updateEditability because updateEditability touches the components that
   * build creates. The panel ends up hidden until setData supplies a record.
   */
  public GuestApplEditor(boolean isEditable) {
    type = GuestApplOverviewData.Type.APPLICATION;
    dataFiltered = new PersonalDataFiltered();
    selectedEmps = new HashSet<>();
    this.data = null;
    this.isEditable = isEditable;

    build();
    updateEditability();
  }

  /**
   * Derives enabled and visible state from isEditable, type and status. For an application that
   * already has a status, the local flag drops to false, so people, cars and comments lock. The
   * period pickers follow a separate rule: status null, or UNDER_APPROVAL with the current user's
   * stage role allowing period edits. Example: isEditable true, status UNDER_APPROVAL, role allows
   * it, so the lists are locked but the period stays editable.
   */
  private void updateEditability() {
    boolean isEditable = this.isEditable;
    if (isEditable && type.equals(GuestApplOverviewData.Type.APPLICATION))
      if (this.data != null)
        if (this.data.getStatus() != null)
          isEditable = false;
    if (type.equals(GuestApplOverviewData.Type.APPLICATION)) {
      if (this.data != null) {
        // && binds tighter than ||, so this reads as status == null || (role allows && status is
        // UNDER_APPROVAL). isCanEditApplPeriod is called only when a status exists.
        boolean canEditApplPeriod = this.data.getStatus() == null ||
                isCanEditApplPeriod() && GuestApplOverviewData.ApplStatus.UNDER_APPROVAL.equals(this.data.getStatus());
        comeToButton.setVisible(isEditable && this.data.getStatus() == null);
        comeToResetButton.setVisible(isEditable && this.data.getStatus() == null);
        periodBeginDate.setEnabled(canEditApplPeriod);
        periodBeginTime.setEnabled(canEditApplPeriod);
        periodEndDate.setEnabled(canEditApplPeriod);
        periodEndTime.setEnabled(canEditApplPeriod);
        visitPurposeComboBox.setEnabled(isEditable && this.data.getStatus() == null);
        visitPurposeComboBox.setVisible(isEditable && this.data.getStatus() == null);
        // Once a status exists, the purpose and place combos are hidden and the read-only text
        // fields in the same grid cells show the stored names that setData put there.
        visitPurposeTextField.setEditable(this.data.getStatus() != null);
        visitPurposeTextField.setVisible(this.data.getStatus() != null);
        visitPlaceComboBox.setEnabled(isEditable && this.data.getStatus() == null);
        visitPlaceComboBox.setVisible(isEditable && this.data.getStatus() == null);
        visitPlaceTextField.setEditable(this.data.getStatus() != null);
        visitPlaceTextField.setVisible(this.data.getStatus() != null);
      }
      else {
        // No record loaded yet: only isEditable decides. The visibility of the text fields is left
        // as it was.
        comeToButton.setVisible(isEditable);
        comeToResetButton.setVisible(isEditable);
        periodBeginDate.setEnabled(isEditable);
        periodBeginTime.setEnabled(isEditable);
        periodEndDate.setEnabled(isEditable);
        periodEndTime.setEnabled(isEditable);
        visitPurposeComboBox.setEnabled(isEditable);
        visitPlaceComboBox.setEnabled(isEditable);
      }
    }
    // The settings below apply to both record types.
    commentArea.setEditableTextArea(isEditable);
    sideParamValuesEditor.setEditable(isEditable);
    addGuestButton.setEnabled(isEditable);
    addEmployeeButton.setEnabled(isEditable);
    addCarButton.setEnabled(isEditable);
    removePersonButton.setEnabled(isEditable);
    importGuestsExcelButton.setEnabled(isEditable);
    removeCarButton.setEnabled(isEditable);
    importCarsExcelButton.setEnabled(isEditable);
    nameField.setEditable(isEditable);
    birthDateCheck.setEnabled(isEditable);
    birthDateChooser.setEditable(isEditable);
    docTypeCombo.setEnabled(isEditable);
    docNumberField.setEditable(isEditable);
    sideParamValuesPeopleEditor.setEditable(isEditable);
    personCommentArea.setEditableTextArea(isEditable);
    emailField.setEditable(isEditable);
    lpNumberField.setEditable(isEditable);
    modelField.setEditable(isEditable);
    colorField.setEditable(isEditable);
    carCommentArea.setEditableTextArea(isEditable);
    sideParamValuesCarsEditor.setEditable(isEditable);
  }

  private void build() {
    setLayout(new GridBagLayout());
    JPanel content = new JPanel(new BorderLayout());

    // Табулированные вкладки инфо, людей, авто, согласования
    editors = new JTabbedPane();
    // Width 0 with height 250 lets the BorderLayout and the outer scroll pane decide the width
    // while giving the tabs a starting height.
    editors.setPreferredSize(new Dimension(0, 250));
    // Вкладка "Общее"
    buildGeneralPanel();
    // Вкладка "Люди"
    buildPeopleEditor();
    // Вкладка "Авто"
    buildCarsEditor();

    // Runs whenever the side-parameter types change. For each of the three tables, the matching
    // editor is shown and reloaded for the current application ID when at least one type exists
    // and a record is loaded. It is hidden when the count drops to zero, and left untouched when
    // no record is loaded.
    SideParamTypesHolder.get().addChangeListener(listener -> {
      if (SideParamTypesHolder.get().getParamCount(SideParamType.TableId.GUEST_APPL) > 0) {
        if (data != null) {
          sideParamValuesEditor.setVisible(true);
          sideParamValuesEditor.load(data.getId());
        }
      }
      else
        sideParamValuesEditor.setVisible(false);
      if (SideParamTypesHolder.get().getParamCount(SideParamType.TableId.GUEST_APPLPEOPLE) > 0) {
        if (data != null) {
          sideParamValuesPeopleEditor.setVisible(true);
          sideParamValuesPeopleEditor.load(data.getId());
        }
      }
      else
        sideParamValuesPeopleEditor.setVisible(false);
      if (SideParamTypesHolder.get().getParamCount(SideParamType.TableId.GUEST_APPLCARS) > 0) {
        if (data != null) {
          sideParamValuesCarsEditor.setVisible(true);
          sideParamValuesCarsEditor.load(data.getId());
        }
      }
      else
        sideParamValuesCarsEditor.setVisible(false);
    });

    // Вкладка "Согласование"
    appliEditor = new ApplEditor(isEditable, event -> {
      if (data == null || data.getId() <= 0)
        return;
      if (event.getID() == 1) {
        if (data.getRouteID() == 0 && data.getRouteStageID() == 0)
          updateEditability();
        else
          listener.onAgreed();
      }
      else if (event.getID() == 2) {
        if (data.getRouteID() > 0 && data.getRouteStageID() > 0)
          setModified(true);
      }
      else if (event.getID() == 3)
        if (data.getRouteID() > 0 && data.getRouteStageID() > 0)
          listener.onAgreed();
    });

    // Вкладки
    editors.addTab(Common.getStr("GuestAppl.Editor.General"), generalPanel);
    editors.addTab(Common.getStr("GuestAppl.Editor.People"), peopleEditor);
    editors.addTab(Common.getStr("GuestAppl.Editor.Cars"), carsEditor);
    editors.addTab(Common.getStr("GuestAppl.Editor.Appl"), appliEditor);

    content.add(editors, BorderLayout.CENTER);

    editors.updateUI();

    // Кнопки "Сохранить" и "К согласованию"
    applyButton = new JButton(Common.getStr("Common.apply"));
    applyButton.setVisible(isEditable);
    applyButton.setEnabled(false);
    applyButton.setFocusPainted(false);
    // Absolute bounds are needed because xBtnsPanel has a null layout. The send button spans x 60
    // to 260 and apply spans 270 to 390, which fits the fixed 400-pixel panel.
    applyButton.setBounds(270, 5, 120, 30);
    applyButton.addActionListener(event -> onApplyButtonClicked());

    sendToApprovalButton = new JButton(Common.getStr("ApplEditor.Route.SendApprove"));
    sendToApprovalButton.setFocusPainted(false);
    sendToApprovalButton.setBounds(60, 5, 200, 30);
    sendToApprovalButton.addActionListener(event -> onSendToApprovalButtonClicked());

    // Null-layout container pinned at 400 x 40 so GridBag cannot stretch or squeeze the absolutely
    // placed buttons.
    JPanel xBtnsPanel = new JPanel(null);
    xBtnsPanel.setMinimumSize(new Dimension(400, 40));
    xBtnsPanel.setPreferredSize(new Dimension(400, 40));
    xBtnsPanel.setMaximumSize(new Dimension(400, 40));

    xBtnsPanel.add(applyButton);
    xBtnsPanel.add(sendToApprovalButton);

    JScrollPane contentScroll = new JScrollPane(content);
    // Only vertical scrolling is allowed, so content narrower than the viewport is stretched to
    // its width.
    contentScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    contentScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

    add(contentScroll,
            new GridBagConstraints(0, 0, 1, 1, 1.0d, 1.0d, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    add(xBtnsPanel,
            new GridBagConstraints(0, 1, 1, 1, 0.0d, 0.0d, GridBagConstraints.EAST, GridBagConstraints.NONE,
                    new Insets(5, 0, 5, 5), 0, 0));

    // Resets the flag in case construction fired any change listeners, and keeps the panel hidden
    // until setData.
    isModified = false;
    setVisible(false);
  }

  /**
   * Builds a three-column grid: labels in column 0, and values in columns 1–2. The exception is
   * the come-to row, whose value stays in column 1 and whose chooser and reset buttons take column
   * 2.
   */
  private void buildGeneralPanel() {

    generalPanel = new JPanel(new BorderLayout());

    JPanel generalContentPanel = new AutoScrollablePanel(new GridBagLayout());
    // Width 0 leaves each field's width to HORIZONTAL fill, and height 20 sets a uniform row
    // height.
    Dimension baseDimension = new Dimension(0, 20);

    // Создатель
    JLabel ownerTitleLabel = new JLabel(Common.getStr("GuestAppl.Editor.Owner"));
    ownerTitleLabel.setHorizontalAlignment(JTextField.RIGHT);
    ownerLabel = new JTextField();
    ownerLabel.setEditable(false);
    ownerLabel.setPreferredSize(baseDimension);
    generalContentPanel.add(ownerTitleLabel,
            new GridBagConstraints(0, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
    generalContentPanel.add(ownerLabel,
            new GridBagConstraints(1, 0, 2, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

    // Дата создания
    JLabel createdTitleLabel = new JLabel(Common.getStr("GuestAppl.Editor.Created"));
    createdTitleLabel.setHorizontalAlignment(JTextField.RIGHT);
    generalContentPanel.add(createdTitleLabel,
            new GridBagConstraints(0, 1, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
    createdLabel = new JTextField();
    createdLabel.setEditable(false);
    createdLabel.setPreferredSize(baseDimension);
    generalContentPanel.add(createdLabel,
            new GridBagConstraints(1, 1, 2, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

    // Приход к сотруднику
    comeToId = 0;
    comeToLabel = new JLabel(Common.getStr("GuestAppl.Editor.ComeTo"));
    comeToLabel.setHorizontalAlignment(JTextField.RIGHT);
    generalContentPanel.add(comeToLabel,
            new GridBagConstraints(0, 2, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
    comeToLabelValue = new JTextField(Common.getStr("GuestAppl.Editor.ComeTo.NotSpecified"));
    comeToLabelValue.setEditable(false);
    comeToLabelValue.setPreferredSize(baseDimension);
    generalContentPanel.add(comeToLabelValue,
            new GridBagConstraints(1, 2, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
    // Attached in addListeners to the "text" property of the read-only come-to field, and marks
    // the record modified.
    comeToLabelValueListener = event -> setModified(true);

    JPanel comeToButtons = new JPanel(new GridBagLayout());
    comeToButton = new JButton("...");
    comeToButton.setFocusPainted(false);
    comeToButtons.add(comeToButton,
            new GridBagConstraints(0, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    FlatSVGIcon cancelIcon = Common.createFlatSVGIcon("icon-small-close.svg", Common.IconType.ORIGINAL);
    Common.setCustomColorFilterForFlatSVGIcon(cancelIcon, ColorHandler.ForegroundColor.ERROR.getColor());
    comeToResetButton = new JButton(cancelIcon);
    // Opens a single-choice selector limited to employees, with departments, QR, guests, cars and
    // empty departments turned off. It returns without change when the dialog is cancelled, the ID
    // is unknown, the item is not an employee, it has no name, or the name equals the text already
    // shown. Re-picking the same person therefore does not mark the record modified.
    comeToButton.addActionListener(event -> {
      PersonalSelectionFrame3 personalFrame = new PersonalSelectionFrame3(MainWindow.get());
      personalFrame.setSelectMult(false);
      personalFrame.setAllowDeps(false);
      personalFrame.setAllowQr(false);
      personalFrame.setAllowGuest(false);
      personalFrame.setAllowAuto(false);
      personalFrame.setShowEmptyDeps(false);
      if (!personalFrame.execute())
        return;
      int selectedId = personalFrame.getSingleResult();
      PersonalDataItem selectedEmp = Database.getPersonalDataHolder().getById(selectedId);
      if (selectedEmp == null)
        return;
      if (!selectedEmp .isEmp())
        return;
      if (selectedEmp.name == null)
        return;
      if (selectedEmp.name.equals(comeToLabelValue.getText()))
        return;
      comeToId = selectedEmp.id;
      comeToLabelValue.setText(selectedEmp.name);
      comeToResetButton.setEnabled(true);
      setModified(true);
    });
    comeToResetButton = new JButton("X");
    comeToResetButton.setFocusPainted(false);
    comeToResetButton.setEnabled(false);
    comeToButtons.add(comeToResetButton,
            new GridBagConstraints(1, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // After confirmation, clears the employee back to ID 0 with the "not specified" text and
    // disables itself until another employee is picked.
    comeToResetButton.addActionListener(event -> {
      if (!Common.askConfirm(MainWindow.get(), Common.getStr("GuestAppl.Confirmation.ComeTo.Reset")))
        return;
      comeToId = 0;
      comeToLabelValue.setText(Common.getStr("GuestAppl.Editor.ComeTo.NotSpecified"));
      comeToResetButton.setEnabled(false);
      setModified(true);
    });
    // Hides the whole chooser and reset pair for a read-only editor. updateEditability also
    // toggles the two buttons individually.
    comeToButtons.setVisible(isEditable);
    generalContentPanel.add(comeToButtons,
            new GridBagConstraints(2, 2, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

    // Цель посещения
    visitPurposeName = "";
    visitPurposeLabel = new JLabel(Common.getStr("GuestAppl.Editor.VisitPurpose"));
    visitPurposeLabel.setHorizontalAlignment(JTextField.RIGHT);
    generalContentPanel.add(visitPurposeLabel,
            new GridBagConstraints(0, 3, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
    // Items are every VisitPurpose from the repository, plus the empty value the combo adds.
    // setData replaces the model on each load so directory changes appear.
    visitPurposeComboBox = new ComboBoxWithEmptyValue<>(RepositoryProvider.getInstance().getRepository(VisitPurposeRepo.class).loadAll().toArray());
    // Handles both the DESELECTED and the SELECTED events. Swing fires the deselect first, so the
    // name ends as the newly chosen item. This listener is not removed by removeListeners, so
    // programmatic selection in setData also fires it, and setData then clears the modified flag
    // at its end.
    visitPurposeComboBox.addItemListener(event -> {
      VisitPurpose visitPurpose = (VisitPurpose) event.getItem();
      visitPurposeName = visitPurpose.name;
      setModified(true);
    });
    visitPurposeComboBox.setPreferredSize(baseDimension);
    generalContentPanel.add(visitPurposeComboBox,
            new GridBagConstraints(1, 3, 2, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

    // Shares grid cell (1,3) with the combo. updateEditability shows one of the two depending on
    // whether the record has a status.
    visitPurposeTextField = new TextFieldWithContextMenu();
    visitPurposeTextField.setPreferredSize(baseDimension);
    visitPurposeTextField.setEditable(false);
    generalContentPanel.add(visitPurposeTextField,
            new GridBagConstraints(1, 3, 2, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

    // Место посещения
    visitPlaceName = null;
    visitPlaceLabel = new JLabel(Common.getStr("GuestAppl.Editor.VisitPlace"));
    visitPlaceLabel.setHorizontalAlignment(JTextField.RIGHT);
    generalContentPanel.add(visitPlaceLabel,
            new GridBagConstraints(0, 4, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
    visitPlaceComboBox = new ComboBoxWithEmptyValue<>(RepositoryProvider.getInstance().getRepository(VisitPlaceRepo.class).getPlaces().toArray());
    // Besides the name, copies the chosen place's qrAfterApproval flag into data, forcing it to
    // false when the combo reports index -1. This flag later decides whether approval triggers QR
    // generation. The listener writes into data, so it expects a loaded record.
    visitPlaceComboBox.addItemListener(event -> {
      VisitPlace visitPlace = (VisitPlace) event.getItem();
      visitPlaceName = visitPlace.name;
      data.setQrAfterApproval(visitPlace.qrAfterApproval);
      if (visitPlaceComboBox.getSelectedIndex() == -1)
        data.setQrAfterApproval(false);
      setModified(true);
    });
    visitPlaceComboBox.setPreferredSize(baseDimension);
    // Starts with nothing selected.
    visitPlaceComboBox.setSelectedIndex(-1);
    generalContentPanel.add(visitPlaceComboBox,
            new GridBagConstraints(1, 4, 2, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

    visitPlaceTextField = new TextFieldWithContextMenu();
    visitPlaceTextField.setPreferredSize(baseDimension);
    visitPlaceTextField.setEditable(false);
    generalContentPanel.add(visitPlaceTextField,
            new GridBagConstraints(1, 4, 2, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

    // Период посещения
    JPanel beginDateTimePanel = new JPanel(new GridBagLayout());
    periodBeginLabel = new JLabel(Common.getStr("GuestAppl.Editor.PeriodBegin"));
    periodBeginLabel.setHorizontalAlignment(JTextField.RIGHT);
    generalContentPanel.add(periodBeginLabel,
            new GridBagConstraints(0, 5, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
    periodBeginDate = new SpnxDatePicker(true, false);
    periodBeginDate.setPreferredSize(new Dimension(100, 20));
    beginDateTimePanel.add(periodBeginDate,
            new GridBagConstraints(0, 0, 1, 1, 0.1d, 0.0d, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // Registered in addListeners as a plain property change listener, so any property change on
    // the begin date picker, not only its date, marks the record modified.
    periodDateListener1 = event -> setModified(true);
    periodBeginTime = new SpnxTimePicker(true, false);
    periodBeginTime.setPreferredSize(new Dimension(70, 20));
    beginDateTimePanel.add(periodBeginTime,
            new GridBagConstraints(1, 0, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    periodTimeListener = event -> setModified(true);
    generalContentPanel.add(beginDateTimePanel,
            new GridBagConstraints(1, 5, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
    JPanel endDateTimePanel = new JPanel(new GridBagLayout());
    periodEndLabel = new JLabel(Common.getStr("GuestAppl.Editor.PeriodEnd"));
    periodEndLabel.setHorizontalAlignment(JTextField.RIGHT);
    generalContentPanel.add(periodEndLabel,
            new GridBagConstraints(0, 6, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
    periodEndDate = new SpnxDatePicker(true, false);
    periodEndDate.setPreferredSize(new Dimension(100, 20));
    endDateTimePanel.add(periodEndDate,
            new GridBagConstraints(0, 0, 1, 1, 0.1d, 0.0d, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    periodDateListener2 = event -> setModified(true);
    periodEndTime = new SpnxTimePicker(true, false);
    periodEndTime.setPreferredSize(new Dimension(70, 20));
    endDateTimePanel.add(periodEndTime,
            new GridBagConstraints(1, 0, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    generalContentPanel.add(endDateTimePanel,
            new GridBagConstraints(1, 6, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

    // Номер заявки
    numberLabel = new JLabel(Common.getStr("GuestAppl.Editor.Number"));
    numberLabel.setHorizontalAlignment(JTextField.RIGHT);
    generalContentPanel.add(numberLabel,
            new GridBagConstraints(0, 7, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
    // Read-only but focusable, so the number can be selected and copied through the field's
    // context menu.
    numberLabelValue = new TextFieldWithContextMenu("");
    numberLabelValue.setPreferredSize(baseDimension);
    numberLabelValue.setOpaque(false);
    numberLabelValue.setEditable(false);
    numberLabelValue.setFocusable(true);
    generalContentPanel.add(numberLabelValue,
            new GridBagConstraints(1, 7, 2, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

    // Статус
    statusLabel = new JLabel(Common.getStr("GuestAppl.Editor.Status"));
    statusLabel.setHorizontalAlignment(JTextField.RIGHT);
    generalContentPanel.add(statusLabel,
            new GridBagConstraints(0, 8, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
    statusLabelValue = new JLabel("");
    statusLabelValue.setBorder(BorderFactory.createLineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
    statusLabelValue.setPreferredSize(baseDimension);
    generalContentPanel.add(statusLabelValue,
            new GridBagConstraints(1, 8, 2, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

    // Комментарий
    commentLabel = new JLabel(Common.getStr("GuestAppl.Editor.Comment"));
    generalContentPanel.add(commentLabel,
            new GridBagConstraints(0, 9, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
    // The modified flag follows commentArea.isChanged() instead of being set to true, so this
    // listener can clear it as well as set it.
    commentArea = new AutoResizingTextGridArea(2000, true);
    commentArea.addNotifierListener(() -> setModified(commentArea.isChanged()));
    generalContentPanel.add(commentArea,
            new GridBagConstraints(0, 10, 3, 1, 0.0d, 1.0d, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));

    // Доп параметры
    sideParamValuesEditor = new SideParamValuesEditor(SideParamType.TableId.GUEST_APPL);
    sideParamValuesEditor.setLabelsAlignment(SideParamValuesEditor.LabelsAlignment.RIGHT);
    sideParamValuesEditor.setScrollableByOwn(false);
    sideParamValuesEditor.setIsVerticalAlignment(true);
    generalContentPanel.add(sideParamValuesEditor,
            new GridBagConstraints(0, 11, 3, 1, 0.0d, 1.0d, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));
    sideParamValuesEditor.addChangeListener(event -> setModified(true));
    sideParamValuesEditor.setLabelsWidth(140);
    sideParamValuesEditor.setEditorsWidth(260);

    JScrollPane scroll = new JScrollPane(generalContentPanel);
    // A unit increment of 16 pixels makes wheel scrolling move at a usable speed through the tall
    // form.
    scroll.getVerticalScrollBar().setUnitIncrement(16);

    generalPanel.add(scroll, BorderLayout.CENTER);
  }

  /**
   * Returns the DESCRIPTION of an employee row that has TYPE 'EMP' and STATUS 'AVAILABLE', decoded
   * from bytes with Common.bytesToStr. It returns null when there is no such row, and also on
   * SQLException after logging it and showing the error. The pooled connection is released in
   * every case.
   */
  private String readEmpCommentFromDb(int iEmpID) {

    String sComment = null;
    SqlConnection connection = null;

    try {

      connection = SqlPool.alloc();

      ResultSet result = connection.query("SELECT DESCRIPTION FROM PERSONAL WHERE ID=" + iEmpID + " AND TYPE='EMP' AND STATUS='AVAILABLE'");

      if (result.next()) {
        sComment = Common.bytesToStr(result.getBytes("DESCRIPTION"));
      }

    }
    catch (SQLException ex) {

      Common.logException(ex);
      Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));

      return sComment;

    }
    finally {
      SqlPool.release(connection);
    }

    return sComment;

  }

  private void buildPeopleEditor() {

    peopleEditor = new JPanel();
    peopleEditor.setLayout(new GridBagLayout());

    // A locale-aware collator so names sort by the user's alphabet rules and not by raw char
    // codes.
    Collator collator = Collator.getInstance();

    // Кнопка "Добавить гостя"
    addGuestButton = new ToolButton("add-guest-app");
    addGuestButton.setVisible(isEditable);
    addGuestButton.setToolTipText(Common.getStr("GuestAppl.Editor.AddPersonButtonTooltip"));
    addGuestButton.setFocusPainted(false);
    addGuestButton.setMinimumSize(new Dimension(50, 20));
    addGuestButton.setPreferredSize(new Dimension(50, 20));
    addGuestButton.setMaximumSize(new Dimension(50, 20));
    // Adds guests picked in the search dialog. When the global MISC_NO_PA_SEARCH_EXC_REPORT is
    // above zero, the dialog is told to suppress its dialog. The current list and the picks are
    // merged through a HashSet, so entries equal under GuestApplGuest.equals appear once. The list
    // is then rebuilt and sorted by name.
    addGuestButton.addActionListener(event -> {
      GuestApplSearchDialog dialog = GuestApplSearchDialog.createAddPersonSearchDialog(GuestApplPerson.PersonType.NORMAL);
      dialog.setBindingsOnlyMode(false);
      if (Globals.get().getInt("MISC_NO_PA_SEARCH_EXC_REPORT") > 0)
        dialog.setSupressDialog(true);
      if (!dialog.execute())
        return;
      java.util.Set<GuestApplGuest> guests = new HashSet<>(people);
      // addAll returns false when every picked guest was already present. Nothing has changed, so
      // neither the table nor the modified flag is touched.
      if (!guests.addAll(dialog.getGuests()))
        return;
      ArrayList<GuestApplGuest> oldPeople = new ArrayList<>(people);
      people.clear();
      people.addAll(guests);
      people.sort((o1, o2) -> collator.compare(((GuestApplPerson)o1).getName(), ((GuestApplPerson)o2).getName()));
      peopleTableModel.fireTableDataChanged();
      // When exactly one row was added, finds it: walks the sorted list and stops at the first
      // element equal to none of the old ones, then selects it and scrolls to row index × row
      // height. Example: old [Anna, Boris] plus Vera sorts to [Anna, Boris, Vera], so iRow stops
      // at 2. With several additions, no row is selected.
      if (!people.isEmpty() && people.size() - oldPeople.size() == 1) {
        // iRow starts at -1 and is incremented before each test, so it holds the index of the
        // element being examined.
        int iRow = -1;
        boolean isNewRow = true;
        for (GuestApplGuest gNew : people) {
          isNewRow = true;
          iRow++;
          for (GuestApplGuest gOld : oldPeople) {
            if (gNew.equals(gOld)) {
              isNewRow = false;
              break;
            }
          }
          if (isNewRow) {
            break;
          }
        }
        if (isNewRow) {
          peopleTable.setRowSelectionInterval(iRow, iRow);
          peopleTableScroll.getVerticalScrollBar().setValue(peopleTable.getRowHeight() * iRow);
        }
      }
      enableSendToApprovalButton();
      setModified(true);
    });

    // Кнопка "Добавить сотрудника"
    addEmployeeButton = new ToolButton("add-emp-app");
    addEmployeeButton.setVisible(isEditable);
    addEmployeeButton.setToolTipText(Common.getStr("GuestAppl.Editor.AddEmployeeButtonTooltip"));
    addEmployeeButton.setFocusPainted(false);
    addEmployeeButton.setMinimumSize(new Dimension(50, 20));
    addEmployeeButton.setPreferredSize(new Dimension(50, 20));
    addEmployeeButton.setMaximumSize(new Dimension(50, 20));
    addEmployeeButton.addActionListener(event -> {
      // Expands each known employee into its tree path (departments and the employee) so the
      // chooser opens with the current employees ticked. The chooser's result is read back from
      // this same set.
      HashSet<Integer> xSelectedEmpsWithDeps = new HashSet<>();
      for (int iEmpID : selectedEmps) {
        PersonalDataItem[] xPDIs = dataFiltered.getTreePath(iEmpID);
        if (xPDIs != null) for (PersonalDataItem p : xPDIs) xSelectedEmpsWithDeps.add(p.id);
      }
      HashSet<Integer> xOldSelectedEmpsWithDeps = new HashSet<>(xSelectedEmpsWithDeps);
      PersonalChooserFrame.execute(MainWindow.get(), Common.getStr("EmpsAndDepsChooser.Employees"), xSelectedEmpsWithDeps);
      // Only IDs absent from the pre-chooser copy are new. Department IDs among them are skipped
      // by the isEmp check, and fired employees are skipped too. Each remaining ID becomes a
      // GuestApplPerson carrying the employee's PERSONAL.DESCRIPTION as its comment.
      if (!xOldSelectedEmpsWithDeps.equals(xSelectedEmpsWithDeps)) {
        ArrayList<GuestApplGuest> oldPeople = new ArrayList<>(people);
        for (int iEmpID : xSelectedEmpsWithDeps) {
          if (xOldSelectedEmpsWithDeps.contains(iEmpID)) continue;
          PersonalDataItem xPDI = Database.getPersonalDataHolder().getById(iEmpID);
          if (xPDI != null && xPDI.isEmp() && !xPDI.isFired()) {
            GuestApplPerson xGAP = new GuestApplPerson(iEmpID);
            String sComment = readEmpCommentFromDb(iEmpID);
            if (sComment != null) xGAP.setComment(sComment);
            people.add(xGAP);
          }
        }
        people.sort((o1, o2) -> collator.compare(((GuestApplPerson) o1).getName(), ((GuestApplPerson) o2).getName()));
        peopleTableModel.fireTableDataChanged();
        if (!people.isEmpty() && people.size() - oldPeople.size() == 1) {
          int iRow = -1;
          boolean isNewRow = true;
          for (GuestApplGuest gNew : people) {
            isNewRow = true;
            iRow++;
            for (GuestApplGuest gOld : oldPeople) {
              if (gNew.equals(gOld)) {
                isNewRow = false;
                break;
              }
            }
            if (isNewRow) {
              break;
            }
          }
          if (isNewRow) {
            peopleTable.setRowSelectionInterval(iRow, iRow);
            peopleTableScroll.getVerticalScrollBar().setValue(peopleTable.getRowHeight() * iRow);
          }
        }
        enableSendToApprovalButton();
        setModified(true);
      }
    });

    // Кнопка "Удалить выбранного"
    removePersonButton = new ToolButton("del-item");
    removePersonButton.setVisible(isEditable);
    removePersonButton.setToolTipText(Common.getStr("GuestAppl.Editor.RemovePersonButtonTooltip"));
    removePersonButton.setFocusPainted(false);
    removePersonButton.setMinimumSize(new Dimension(50, 20));
    removePersonButton.setPreferredSize(new Dimension(50, 20));
    removePersonButton.setMaximumSize(new Dimension(50, 20));
    // Single selection mode means at most one row is removed. Clearing the selection hides the
    // person editor through the selection listener.
    removePersonButton.addActionListener(event -> {
      int selected = peopleTable.getSelectedRow();
      if (selected == -1)
        return;
      people.remove(selected);
      peopleTableModel.fireTableDataChanged();
      peopleTable.clearSelection();
      enableSendToApprovalButton();
      setModified(true);
    });

    // Кнопка "Импорт из Excel"
    importGuestsExcelButton = new ToolButton("xls");
    importGuestsExcelButton.setVisible(isEditable);
    importGuestsExcelButton.setToolTipText(Common.getStr("GuestAppl.Import.Guests.Title"));
    importGuestsExcelButton.setFocusPainted(false);
    importGuestsExcelButton.setMinimumSize(new Dimension(50, 20));
    importGuestsExcelButton.setPreferredSize(new Dimension(50, 20));
    importGuestsExcelButton.setMaximumSize(new Dimension(50, 20));
    importGuestsExcelButton.addActionListener(event -> {
      // Import works on the saved application ID, so unsaved edits must be stored first. The user
      // may decline, validation may fail, or save may fail; any of these cancels the import.
      if (isModified) {
        if (!Common.askConfirm(MainWindow.get(), Common.getStr("GuestAppl.Confirmation.SaveUnsavedData")))
          return;
        if (!validateBeforeSave())
          return;
        save();
        // save clears isModified only when it reaches its end, so a still-true flag here means the
        // database write failed.
        if (isModified) {
          return;
        }
      }
      JFileChooser fileChooser = new JFileChooser();
      fileChooser.setFileFilter(createXlsFilter());
      // The presenter gets the GUESTS import type, a title and the application ID. When a file was
      // chosen, the owner is told through onAgreed.
      FileChooserPresenter fileChooserPresenter = FileChooserPresenter.of(
        fileChooser,
        Objects.requireNonNull(MainWindow.get()),
        new GuestImportConfig(
          ImportConfig.ImportTypeEnum.GUESTS,
          Common.getStr("GuestAppl.Import.Guests.Title"),
          data.getId()
        )
      );
      if (fileChooserPresenter.isFileSelected())
        listener.onAgreed();
    });

    // Добавляем контролы на панель
    peopleEditor.add(addGuestButton,
            new GridBagConstraints(0, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

    peopleEditor.add(addEmployeeButton,
            new GridBagConstraints(1, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

    peopleEditor.add(removePersonButton,
            new GridBagConstraints(2, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

    peopleEditor.add(importGuestsExcelButton,
            new GridBagConstraints(3, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

    // Таблица гостей
    people = new ArrayList<>();
    peopleTableModel = new GuestApplGuest.GuestApplGuestTableModel(people);
    GuestApplPerson.GuestApplPersonTableColumnModel peopleTableColumnModel =
            new GuestApplPerson.GuestApplPersonTableColumnModel(true);
    peopleTable = new JTable(peopleTableModel, peopleTableColumnModel);
    // Loads the selected person into the form. All field listeners are detached first and
    // re-attached at the end, so the setText and setSelected calls below neither write back into
    // the person nor mark the record modified.
    peopleTable.getSelectionModel().addListSelectionListener(event -> {
      ListSelectionModel lsm = (ListSelectionModel) event.getSource();
      if (!lsm.isSelectionEmpty()) {

        removeListeners();

        personEditor.setVisible(true);
        personEditor.getParent().setVisible(true);

        GuestApplPerson person = (GuestApplPerson) people.get(peopleTable.getSelectedRow());

        // Все поля программно отредактированы, но listenеры будут добавлены в конце inner class-a
        personTypeValueLabel.setText(person.getType().toString());
        nameField.setText(person.getName());

        // Birth date, document, e-mail and side parameters exist only for NORMAL guests. For EMP
        // rows, only type, name and comment are shown.
        birthDateLabel.setVisible(GuestApplPerson.PersonType.NORMAL.equals(person.getType()));
        birthDatePanel.setVisible(GuestApplPerson.PersonType.NORMAL.equals(person.getType()));
        docTypeLabel.setVisible(GuestApplPerson.PersonType.NORMAL.equals(person.getType()));
        docTypeCombo.setVisible(GuestApplPerson.PersonType.NORMAL.equals(person.getType()));
        docNumberLabel.setVisible(GuestApplPerson.PersonType.NORMAL.equals(person.getType()));
        docNumberField.setVisible(GuestApplPerson.PersonType.NORMAL.equals(person.getType()));
        emailLabel.setVisible(GuestApplPerson.PersonType.NORMAL.equals(person.getType()));
        emailField.setVisible(GuestApplPerson.PersonType.NORMAL.equals(person.getType()));
        sideParamValuesPeopleEditor.setVisible(GuestApplPerson.PersonType.NORMAL.equals(person.getType()));

        if (GuestApplPerson.PersonType.NORMAL.equals(person.getType())) {

          // Rebuilds the document list and combo on every selection. The combo gets only entries
          // with isVisibleInComboBoxes, and the NOT_SELECTED entry is prepended again.
          documents = documentRepo.getDocuments();
          documents.add(0, getNotSelectedDocument());
          defaultOtherDocument = documents.stream()
            .filter(doc -> doc.name.equals(DocType.OTHER.name()))
            .findFirst()
            .get();
          docTypeCombo.removeAllItems();
          documents.stream()
            .filter(doc -> doc.isVisibleInComboBoxes)
            .forEach(doc -> docTypeCombo.addItem(doc));

          birthDateCheck.setSelected(person.getBirthDate() != null);
          birthDateChooser.setVisible(person.getBirthDate() != null);
          if (person.getBirthDate() != null) {
            birthDateChooser.setDate(person.getBirthDate());
          }

          // Maps the stored type to a combo item. Null maps to the NOT_SELECTED entry. For OTHER,
          // the person's free document name is searched. Any other type is searched as a document
          // name. Example: type OTHER with docName "" goes to the final else and selects
          // defaultOtherDocument.
          String docType = person.getDocType();
          if (docType == null) {
            Document notSelected = documents.stream()
              .filter(doc -> doc.name.equals(DocType.NOT_SELECTED.name()))
              .findFirst()
              .get();
            docTypeCombo.setSelectedItem(notSelected);
          }
          else {
            String docName = docType.equals(DocType.OTHER.name()) ? person.getDocName() : docType;
            Optional<Document> optionalDocument = documents.stream()
              .filter(doc -> !doc.name.equals(DocType.NOT_SELECTED.name()) || !doc.isDefault)
              .filter(doc -> docName.equals(doc.name))
              .findFirst();
            if (optionalDocument.isPresent()) {
              docTypeCombo.setSelectedItem(optionalDocument.get());
            }
            else if (!docName.isEmpty()) {
              boolean found = false;
              for (int i = 0; i < docTypeCombo.getItemCount(); i++) {
                if (((Document) docTypeCombo.getItemAt(i)).name.equals(docName)) {
                  found = true;
                  docTypeCombo.setSelectedItem(docTypeCombo.getItemAt(i));
                  break;
                }
              }
              if (!found) {
                try {
                  Document deletedType = new Document(-1, docName, false, docName, true);
                  docTypeCombo.addItem(deletedType);
                  docTypeCombo.setSelectedItem(deletedType);
                }
                catch (IncompleteEntityException ex) {
                  Common.logException(ex);
                }
              }
            }
            else {
              docTypeCombo.setSelectedItem(defaultOtherDocument);
            }
          }

          Document actualDoc = (Document) docTypeCombo.getSelectedItem();
          docNumberField.setText(person.getDocNumber());
          // The number is editable only when the combo itself is enabled and a real document is
          // chosen. For the default NOT_SELECTED entry, the field is locked.
          docNumberField.setEditable(docTypeCombo.isEnabled() && (!actualDoc.name.equals(DocType.NOT_SELECTED.name()) || !actualDoc.isDefault));
          emailField.setText(person.getEmail());

          // Writing a space and then clearing it makes the document emit insert and remove events
          // even when the field was already empty. The e-mail validator bound to the field sees
          // these events, while the editor's own listeners are detached at this point.
          if (emailField.getText() == null || "".equals(emailField.getText())) {
            emailField.setText(" ");
            emailField.setText("");
          }

        }

        personCommentArea.setData(person.getComment());

        // Person side parameters are keyed by the GSTAPPL_PEOPLE row ID, which save replaces on
        // every save.
        if (SideParamTypesHolder.get().getParamCount(SideParamType.TableId.GUEST_APPLPEOPLE) > 0 &&
            GuestApplPerson.PersonType.NORMAL.equals(person.getType())) {
          sideParamValuesPeopleEditor.setVisible(true);
          sideParamValuesPeopleEditor.load(person.getID());
        }
        else
          sideParamValuesPeopleEditor.setVisible(false);

        addListeners();

      }
      else {
        // An empty selection hides both the form and the scroll pane that wraps it.
        personEditor.setVisible(false);
        personEditor.getParent().setVisible(false);
      }
    });
    peopleTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    peopleTableScroll = new JScrollPane(peopleTable);
    peopleTableScroll.setPreferredSize(new Dimension(150, 0));
    peopleTableScroll.setMinimumSize(new Dimension(150, 0));

    // Панель редактирования выбранного гостя
    personEditor = new AutoScrollablePanel();
    personEditor.setLayout(new GridBagLayout());

    // Тип: обычный гость или сотрудник
    JLabel personTypeLabel = new JLabel(Common.getStr("GuestAppl.Editor.PersonType"));
    personTypeLabel.setHorizontalAlignment(JTextField.RIGHT);
    personTypeValueLabel = new JLabel();
    personTypeValueLabel.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
    personTypeValueLabel.setPreferredSize(new Dimension(0, 20));
    JLabel nameLabel = new JLabel(Common.getStr("GuestAppl.Editor.Name"));
    nameLabel.setHorizontalAlignment(JTextField.RIGHT);
    nameField = new TextFieldWithContextMenu();
    nameField.setEditable(isEditable);
    // Each insert or remove writes the trimmed text into the selected person and repaints that
    // row. changedUpdate concerns attribute changes only, which a plain text field does not use.
    nameFieldListener = new DocumentListener() {
      @Override
      public void removeUpdate(DocumentEvent de) {
        ((GuestApplPerson) people.get(peopleTable.getSelectedRow())).setName(nameField.getText().trim());
        peopleTableModel.fireTableRowsUpdated(peopleTable.getSelectedRow(), peopleTable.getSelectedRow());
        setModified(true);
      }
      @Override
      public void insertUpdate(DocumentEvent de) {
        ((GuestApplPerson) people.get(peopleTable.getSelectedRow())).setName(nameField.getText().trim());
        peopleTableModel.fireTableRowsUpdated(peopleTable.getSelectedRow(), peopleTable.getSelectedRow());
        setModified(true);
      }
      @Override
      public void changedUpdate(DocumentEvent de) {
      }
    };
    personEditor.add(personTypeLabel,
            new GridBagConstraints(0, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
    personEditor.add(personTypeValueLabel,
            new GridBagConstraints(1, 0, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
    personEditor.add(nameLabel,
            new GridBagConstraints(0, 1, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
    personEditor.add(nameField,
            new GridBagConstraints(1, 1, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

    // Дата рождения
    birthDateLabel = new JLabel(Common.getStr("GuestAppl.Editor.BirthDate"));
    birthDateLabel.setHorizontalAlignment(JTextField.RIGHT);
    birthDateCheck = new JCheckBox();
    birthDateCheck.setPreferredSize(new Dimension(20, 20));
    birthDateCheck.setMinimumSize(new Dimension(20, 20));
    birthDateCheck.setEnabled(isEditable);
    birthDateChooser = new FlexDateChooser();
    birthDateChooser.setPreferredSize(new Dimension(0, 20));
    birthDateChooser.setMinimumSize(new Dimension(0, 20));
    birthDateChooser.setEditable(isEditable);

    // Unticking stores null as the birth date and hides the chooser. Ticking stores whatever date
    // the chooser currently holds.
    birthDateCheckListener = event -> {
      boolean isSelected = birthDateCheck.isSelected();
      ((GuestApplPerson) people.get(peopleTable.getSelectedRow())).setBirthDate(isSelected ? birthDateChooser.getDate() : null);
      birthDateChooser.setVisible(isSelected);
      setModified(true);
    };

    // Fires when the chooser's date changes and writes it into the selected person.
    birthDateChooserListener = () -> {
      ((GuestApplPerson) people.get(peopleTable.getSelectedRow())).setBirthDate(birthDateChooser.getDate());
      peopleTableModel.fireTableRowsUpdated(peopleTable.getSelectedRow(), peopleTable.getSelectedRow());
      setModified(true);
    };

    birthDatePanel = new JPanel(new GridBagLayout());
    birthDatePanel.add(birthDateCheck, new GridBagConstraints(0, 0, 1, 1, 0.05d, 0.0d,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    birthDatePanel.add(birthDateChooser, new GridBagConstraints(1, 0, 1, 1, 1.0d, 0.0d,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

    personEditor.add(birthDateLabel,
            new GridBagConstraints(0, 2, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
    personEditor.add(birthDatePanel,
            new GridBagConstraints(1, 2, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

    // Тип документа (из списка)
    docTypeLabel = new JLabel(Common.getStr("GuestAppl.Editor.DocType"));
    docTypeLabel.setHorizontalAlignment(JTextField.RIGHT);
    // Same list preparation as the selection handler, done once so the combo can be built before
    // any person is selected.
    documents = documentRepo.getDocuments();
    documents.add(0, getNotSelectedDocument());
    defaultOtherDocument = documents.stream()
      .filter(doc -> doc.name.equals(DocType.OTHER.name()))
      .findFirst()
      .get();
    docTypeCombo = new SigurComboBoxTooltips<>(documents);
    docTypeCombo.setPreferredSize(new Dimension(0, 20));
    docTypeCombo.setEnabled(isEditable);

    // Ignores DESELECTED so each change is handled once. Choosing the default NOT_SELECTED entry
    // clears type and name, then empties and locks the number. Because the number listener is
    // attached at that moment, the emptied number is also written into the person. Any other
    // document stores its name as both type and name.
    docTypeComboListener = event -> {
      if (event.getStateChange() == ItemEvent.DESELECTED)
        return;
      Document doc = (Document) docTypeCombo.getSelectedItem();
      GuestApplPerson person = (GuestApplPerson) people.get(peopleTable.getSelectedRow());
      if (doc.name.equals(DocType.NOT_SELECTED.name()) && doc.isDefault) {
        person.setDocType(null);
        person.setDocName("");
        docNumberField.setEditable(false);
        docNumberField.setText("");
      }
      else {
        person.setDocType(doc.name);
        person.setDocName(((Document) docTypeCombo.getSelectedItem()).name);
        docNumberField.setEditable(docTypeCombo.isEnabled());
      }
      peopleTableModel.fireTableRowsUpdated(peopleTable.getSelectedRow(), peopleTable.getSelectedRow());
      setModified(true);
    };

    personEditor.add(docTypeLabel,
            new GridBagConstraints(0, 3, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
    personEditor.add(docTypeCombo,
            new GridBagConstraints(1, 3, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

    // Номер документа
    docNumberLabel = new JLabel(Common.getStr("GuestAppl.Editor.DocNumber"));
    docNumberLabel.setHorizontalAlignment(JTextField.RIGHT);
    docNumberField = new TextFieldWithContextMenu();
    docNumberField.setEditable(isEditable);
    docNumberFieldListener = new DocumentListener() {
      @Override
      public void removeUpdate(DocumentEvent de) {
        ((GuestApplPerson) people.get(peopleTable.getSelectedRow())).setDocNumber(docNumberField.getText().trim());
        peopleTableModel.fireTableRowsUpdated(peopleTable.getSelectedRow(), peopleTable.getSelectedRow());
        setModified(true);
      }
      @Override
      public void insertUpdate(DocumentEvent de) {
        ((GuestApplPerson) people.get(peopleTable.getSelectedRow())).setDocNumber(docNumberField.getText().trim());
        peopleTableModel.fireTableRowsUpdated(peopleTable.getSelectedRow(), peopleTable.getSelectedRow());
        setModified(true);
      }
      @Override
      public void changedUpdate(DocumentEvent de) {
      }
    };
    personEditor.add(docNumberLabel,
            new GridBagConstraints(0, 5, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
    personEditor.add(docNumberField,
            new GridBagConstraints(1, 5, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

    // email
    emailLabel = new JLabel(Common.getStr("GuestAppl.Editor.Email"));
    emailLabel.setHorizontalAlignment(JTextField.RIGHT);
    emailField = new TextFieldWithContextMenu();
    emailField.setEditable(isEditable);
    EMailsValidator xEMailValidator = new EMailsValidator(false);
    // The validator is attached to the field with empty input allowed, so a blank e-mail passes
    // and any text present must pass EMailsValidator.
    xEMailValidator.bindTo(emailField);
    xEMailValidator.setAllowEmpty(true);
    emailFieldListener = new DocumentListener() {
      @Override
      public void removeUpdate(DocumentEvent de) {
        ((GuestApplPerson) people.get(peopleTable.getSelectedRow())).setEmail(emailField.getText().trim());
        peopleTableModel.fireTableRowsUpdated(peopleTable.getSelectedRow(), peopleTable.getSelectedRow());
        setModified(true);
      }
      @Override
      public void insertUpdate(DocumentEvent de) {
        ((GuestApplPerson) people.get(peopleTable.getSelectedRow())).setEmail(emailField.getText().trim());
        peopleTableModel.fireTableRowsUpdated(peopleTable.getSelectedRow(), peopleTable.getSelectedRow());
        setModified(true);
      }
      @Override
      public void changedUpdate(DocumentEvent de) {
      }
    };
    personEditor.add(emailLabel,
            new GridBagConstraints(0, 6, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
    personEditor.add(emailField,
            new GridBagConstraints(1, 6, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

    // Комментарий
    JLabel personCommentLabel = new JLabel(Common.getStr("GuestAppl.Editor.PersonComment"));
    personCommentArea = new AutoResizingTextGridArea(2000, true);
    personEditor.add(personCommentLabel,
            new GridBagConstraints(0, 7, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
    personEditor.add(personCommentArea,
            new GridBagConstraints(0, 8, 2, 1, 0.0d, 1.0d, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));

    // getData may throw IncompleteEntityException. In that case the exception is logged and the
    // comment is not stored on the person.
    personCommentAreaListener = new Common.DocumentListenerAdapter(event -> {
      try {
        people.get(peopleTable.getSelectedRow()).setComment(personCommentArea.getData());
        peopleTableModel.fireTableRowsUpdated(peopleTable.getSelectedRow(), peopleTable.getSelectedRow());
        setModified(true);
      }
      catch (IncompleteEntityException exception) {
        Common.logException(exception);
      }
    });

    // Доп параметры
    sideParamValuesPeopleEditor = new SideParamValuesEditor(SideParamType.TableId.GUEST_APPLPEOPLE);
    sideParamValuesPeopleEditor.setLabelsAlignment(SideParamValuesEditor.LabelsAlignment.RIGHT);
    sideParamValuesPeopleEditor.setScrollableByOwn(false);
    sideParamValuesPeopleEditor.setIsVerticalAlignment(true);
    // weighty 2.0, against 1.0 for the comment area, gives side parameters twice the share of
    // extra vertical space.
    personEditor.add(sideParamValuesPeopleEditor,
            new GridBagConstraints(0, 9, 2, 1, 1.0d, 2.0d, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));
    sideParamValuesPeopleEditor.addChangeListener(event -> setModified(true));
    sideParamValuesPeopleEditor.setLabelsWidth(63);
    sideParamValuesPeopleEditor.setEditorsWidth(177);

    // Собираем панель
    JScrollPane personEditorPanel = new JScrollPane(personEditor);

    JPanel panel = new JPanel(new GridBagLayout());

    // The table keeps a fixed width of 150 and only stretches vertically. The editor on the right
    // takes all extra width.
    panel.add(peopleTableScroll,
            new GridBagConstraints(0, 0, 1, 1, 0.0d, 1.0d, GridBagConstraints.CENTER,
            GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));

    panel.add(personEditorPanel,
            new GridBagConstraints(1, 0, 1, 1, 1.0d, 1.0d, GridBagConstraints.NORTH,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    peopleEditor.add(panel,
            new GridBagConstraints(0, 1, 4, 1, 1.0d, 1.0d, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

  }

  private void buildCarsEditor() {

    carsEditor = new JPanel();
    carsEditor.setLayout(new GridBagLayout());

    Collator collator = Collator.getInstance();

    // Кнопка "Добавить авто"
    addCarButton = new JButton("+");
    addCarButton.setVisible(isEditable);
    addCarButton.setToolTipText(Common.getStr("GuestAppl.Editor.AddCarButtonTooltip"));
    addCarButton.setFocusPainted(false);
    addCarButton.setMinimumSize(new Dimension(50, 20));
    addCarButton.setPreferredSize(new Dimension(50, 20));
    addCarButton.setMaximumSize(new Dimension(50, 20));
    // Same merge as for guests: a HashSet drops duplicates and the list is re-sorted by licence
    // plate. Afterwards the last row is selected. The scroll to the bottom is deferred with
    // invokeLater so it runs after the table has been re-laid out and the scroll maximum covers
    // the new row.
    addCarButton.addActionListener(event -> {
      GuestApplSearchDialog dialog  = GuestApplSearchDialog.createAddCarSearchDialog();
      dialog.setBindingsOnlyMode(false);
      if (!dialog .execute())
        return;
      // Множество исключает повторения
      java.util.Set<GuestApplGuest> guests = new HashSet<>(cars);
      if (!guests.addAll(dialog.getGuests()))
        return;
      cars.clear();
      cars.addAll(guests);
      // Sorted by licence plate with the collator, which matches the LPNUMBER order setData uses
      // on load.
      cars.sort((o1, o2) -> collator.compare(((GuestApplCar)o1).getLpNumber(), ((GuestApplCar)o2).getLpNumber()));
      carsTableModel.fireTableDataChanged();
      carsTable.setRowSelectionInterval(cars.size() - 1, cars.size() - 1);
      SwingUtilities.invokeLater(() ->
              carsTableScroll.getVerticalScrollBar().setValue(carsTableScroll.getVerticalScrollBar().getMaximum()));
      enableSendToApprovalButton();
      setModified(true);
    });

    // Кнопка "Удалить автомобиль"
    removeCarButton = new JButton("-");
    removeCarButton.setVisible(isEditable);
    removeCarButton.setToolTipText(Common.getStr("GuestAppl.Editor.RemoveCarButtonTooltip"));
    removeCarButton.setFocusPainted(false);
    removeCarButton.setMinimumSize(new Dimension(50, 20));
    removeCarButton.setPreferredSize(new Dimension(50, 20));
    removeCarButton.setMaximumSize(new Dimension(50, 20));
    // Removes the one selected row, refreshes the table and re-evaluates whether the send button
    // may be enabled.
    removeCarButton.addActionListener(event -> {
      int selected = carsTable.getSelectedRow();
      if (selected == -1)
        return;
      cars.remove(selected);
      carsTableModel.fireTableDataChanged();
      carsTable.clearSelection();
      enableSendToApprovalButton();
      setModified(true);
    });

    // Кнопка "Импорт из Excel"
    importCarsExcelButton = new ToolButton("xls");
    importCarsExcelButton.setVisible(isEditable);
    importCarsExcelButton.setToolTipText(Common.getStr("GuestAppl.Import.Auto.Title"));
    importCarsExcelButton.setFocusPainted(false);
    importCarsExcelButton.setMinimumSize(new Dimension(50, 20));
    importCarsExcelButton.setPreferredSize(new Dimension(50, 20));
    importCarsExcelButton.setMaximumSize(new Dimension(50, 20));
    importCarsExcelButton.addActionListener(event -> {
      // Same save-before-import guard as the guest import, with the AUTO import type.
      if (isModified) {
        if (!Common.askConfirm(MainWindow.get(), Common.getStr("GuestAppl.Confirmation.SaveUnsavedData")))
          return;
        if (!validateBeforeSave())
          return;
        save();
        if (isModified) {
          return;
        }
      }
      JFileChooser fileChooser = new JFileChooser();
      fileChooser.setFileFilter(createXlsFilter());
      FileChooserPresenter fileChooserPresenter = FileChooserPresenter.of(
        fileChooser,
        Objects.requireNonNull(MainWindow.get()),
        new GuestImportConfig(
          ImportConfig.ImportTypeEnum.AUTO,
          Common.getStr("GuestAppl.Import.Auto.Title"),
          data.getId()
        )
      );
      if (fileChooserPresenter.isFileSelected())
        listener.onAgreed();
    });

    // Добавляем контролы на панель
    carsEditor.add(addCarButton,
            new GridBagConstraints(0, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

    carsEditor.add(removeCarButton,
            new GridBagConstraints(1, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

    carsEditor.add(importCarsExcelButton,
            new GridBagConstraints(2, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

    // Таблица авто
    cars = new ArrayList<>();
    carsTableModel = new GuestApplGuest.GuestApplGuestTableModel(cars);
    GuestApplCar.GuestApplCarTableColumnModel carsTableColumnModel = new GuestApplCar.GuestApplCarTableColumnModel(true);
    carsTable = new JTable(carsTableModel, carsTableColumnModel);
    // Loads the selected car into its form between removeListeners and addListeners, so filling
    // the fields does not write back or mark the record modified.
    carsTable.getSelectionModel().addListSelectionListener(event -> {
      ListSelectionModel lsm = (ListSelectionModel) event.getSource();
      if (!lsm.isSelectionEmpty()) {

        carEditor.setVisible(true);
        carEditor.getParent().setVisible(true);
        removeListeners();

        GuestApplCar car = (GuestApplCar) cars.get(carsTable.getSelectedRow());

        // Все поля программно отредактированы, но listenеры будут добавлены в конце inner class-a
        lpNumberField.setText(car.getLpNumber());
        modelField.setText(car.getModel());
        colorField.setText(car.getColor());
        carCommentArea.setData(car.getComment());

        // Car side parameters are keyed by the GSTAPPL_CAR row ID and shown only when at least one
        // car parameter type exists.
        if (SideParamTypesHolder.get().getParamCount(SideParamType.TableId.GUEST_APPLCARS) > 0) {
          sideParamValuesCarsEditor.setVisible(true);
          sideParamValuesCarsEditor.load(car.getID());
        }
        else
          sideParamValuesCarsEditor.setVisible(false);

        addListeners();

      }
      else {
        carEditor.setVisible(false);
        carEditor.getParent().setVisible(false);
      }
    });
    carsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    carsTableScroll = new JScrollPane(carsTable);
    carsTableScroll.setPreferredSize(new Dimension(150, 0));
    carsTableScroll.setMinimumSize(new Dimension(150, 0));

    // Панель редактирования выбранного авто

    carEditor = new AutoScrollablePanel();
    carEditor.setLayout(new GridBagLayout());

    // Госномер
    JLabel lpNumberLabel = new JLabel(Common.getStr("GuestAppl.Editor.LpNumber"));
    lpNumberLabel.setHorizontalAlignment(JTextField.RIGHT);
    lpNumberField = new TextFieldWithContextMenu();
    lpNumberField.setEditable(isEditable);
    // Each edit writes the trimmed plate into the selected car and repaints its row, so the table
    // column updates as the user types.
    lpNumberFieldListener = new DocumentListener() {
      @Override
      public void removeUpdate(DocumentEvent de) {
        ((GuestApplCar) cars.get(carsTable.getSelectedRow())).setLpNumber(lpNumberField.getText().trim());
        carsTableModel.fireTableRowsUpdated(carsTable.getSelectedRow(), carsTable.getSelectedRow());
        setModified(true);
      }
      @Override
      public void insertUpdate(DocumentEvent de) {
        ((GuestApplCar) cars.get(carsTable.getSelectedRow())).setLpNumber(lpNumberField.getText().trim());
        carsTableModel.fireTableRowsUpdated(carsTable.getSelectedRow(), carsTable.getSelectedRow());
        setModified(true);
      }
      @Override
      public void changedUpdate(DocumentEvent de) {
      }
    };
    carEditor.add(lpNumberLabel,
            new GridBagConstraints(0, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
    carEditor.add(lpNumberField,
            new GridBagConstraints(1, 0, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

    // Модель автомобиля
    JLabel modelLabel = new JLabel(Common.getStr("GuestAppl.Editor.Model"));
    modelLabel.setHorizontalAlignment(JTextField.RIGHT);
    modelField = new TextFieldWithContextMenu();
    modelField.setEditable(isEditable);
    modelFieldListener = new DocumentListener() {
      @Override
      public void removeUpdate(DocumentEvent de) {
        ((GuestApplCar) cars.get(carsTable.getSelectedRow())).setModel(modelField.getText().trim());
        carsTableModel.fireTableRowsUpdated(carsTable.getSelectedRow(), carsTable.getSelectedRow());
        setModified(true);
      }
      @Override
      public void insertUpdate(DocumentEvent de) {
        ((GuestApplCar) cars.get(carsTable.getSelectedRow())).setModel(modelField.getText().trim());
        carsTableModel.fireTableRowsUpdated(carsTable.getSelectedRow(), carsTable.getSelectedRow());
        setModified(true);
      }
      @Override
      public void changedUpdate(DocumentEvent de) {
      }
    };
    carEditor.add(modelLabel,
            new GridBagConstraints(0, 1, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
    carEditor.add(modelField,
            new GridBagConstraints(1, 1, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

    // Цвет автомобиля
    JLabel colorLabel = new JLabel(Common.getStr("GuestAppl.Editor.Color"));
    colorLabel.setHorizontalAlignment(JTextField.RIGHT);
    colorField = new TextFieldWithContextMenu();
    colorField.setEditable(isEditable);
    colorFieldListener = new DocumentListener() {
      @Override
      public void removeUpdate(DocumentEvent de) {
        ((GuestApplCar) cars.get(carsTable.getSelectedRow())).setColor(colorField.getText().trim());
        carsTableModel.fireTableRowsUpdated(carsTable.getSelectedRow(), carsTable.getSelectedRow());
        setModified(true);
      }
      @Override
      public void insertUpdate(DocumentEvent de) {
        ((GuestApplCar) cars.get(carsTable.getSelectedRow())).setColor(colorField.getText().trim());
        carsTableModel.fireTableRowsUpdated(carsTable.getSelectedRow(), carsTable.getSelectedRow());
        setModified(true);
      }
      @Override
      public void changedUpdate(DocumentEvent de) {
      }
    };
    carEditor.add(colorLabel,
            new GridBagConstraints(0, 2, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
    carEditor.add(colorField,
            new GridBagConstraints(1, 2, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

    // Комментарий
    JLabel carCommentLabel = new JLabel(Common.getStr("GuestAppl.Editor.CarComment"));
    carCommentArea = new AutoResizingTextGridArea(2000, true);
    carEditor.add(carCommentLabel,
            new GridBagConstraints(0, 3, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
    carEditor.add(carCommentArea,
            new GridBagConstraints(0, 4, 2, 1, 1.0d, 1.0d, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));

    // Same pattern as the person comment: getData can throw IncompleteEntityException, which is
    // only logged.
    carCommentAreaListener = new Common.DocumentListenerAdapter(event -> {
      try {
        cars.get(carsTable.getSelectedRow()).setComment(carCommentArea.getData());
        carsTableModel.fireTableRowsUpdated(carsTable.getSelectedRow(), carsTable.getSelectedRow());
        setModified(true);
      }
      catch (IncompleteEntityException exception) {
        Common.logException(exception);
      }
    });

    sideParamValuesCarsEditor = new SideParamValuesEditor(SideParamType.TableId.GUEST_APPLCARS);
    sideParamValuesCarsEditor.setLabelsAlignment(SideParamValuesEditor.LabelsAlignment.RIGHT);
    sideParamValuesCarsEditor.setScrollableByOwn(false);
    sideParamValuesCarsEditor.setIsVerticalAlignment(true);
    carEditor.add(sideParamValuesCarsEditor,
            new GridBagConstraints(0, 5, 2, 1, 1.0d, 1.0d, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));
    sideParamValuesCarsEditor.addChangeListener(event -> setModified(true));
    // Label and editor widths (62 + 178) keep the car side-parameter form aligned with the narrow
    // form beside the table.
    sideParamValuesCarsEditor.setLabelsWidth(62);
    sideParamValuesCarsEditor.setEditorsWidth(178);

    // Собираем панель
    JScrollPane carEditorPanel = new JScrollPane(carEditor);

    JPanel panel = new JPanel(new GridBagLayout());

    panel.add(carsTableScroll,
            new GridBagConstraints(0, 0, 1, 1, 0.0d, 1.0d, GridBagConstraints.CENTER,
            GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));

    panel.add(carEditorPanel,
            new GridBagConstraints(1, 0, 1, 1, 1.0d, 1.0d, GridBagConstraints.NORTH,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    carsEditor.add(panel,
            new GridBagConstraints(0, 1, 3, 1, 1.0d, 1.0d, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

  }

  /**
   * The filter accepts .xls and .xlsx files, described by the localized Excel-files label.
   */
  private ExtFileFilter createXlsFilter() {
    final ExtFileFilter xFilter = new ExtFileFilter(Common.getStr("PersonalTab.Import.ExcelFilesDesc"));
    xFilter.addExtension("xls");
    xFilter.addExtension("xlsx");
    return xFilter;
  }

  /**
   * Does nothing if the editor already shows applications. Otherwise it shows the application-only
   * fields, appends the approval tab again and re-evaluates editability. The send button becomes
   * visible only for a loaded record without a route (route ID <= 0). It does not reload data:
   * setData reads period, purpose and place only for APPLICATION, so the type should be switched
   * before setData.
   */
  public void toApplicationType() {
    if (type == GuestApplOverviewData.Type.APPLICATION)
      return;
    type = GuestApplOverviewData.Type.APPLICATION;
    addEmployeeButton.setVisible(true);
    comeToLabel.setVisible(true);
    comeToLabelValue.setVisible(true);
    comeToButton.setVisible(isEditable);
    comeToResetButton.setVisible(isEditable);
    visitPurposeLabel.setVisible(true);
    visitPurposeComboBox.setVisible(true);
    visitPlaceLabel.setVisible(true);
    visitPlaceComboBox.setVisible(true);
    numberLabel.setVisible(true);
    numberLabelValue.setVisible(true);
    statusLabel.setVisible(true);
    statusLabelValue.setVisible(true);
    periodBeginLabel.setVisible(true);
    periodBeginDate.setVisible(true);
    periodBeginTime.setVisible(true);
    periodEndLabel.setVisible(true);
    periodEndDate.setVisible(true);
    periodEndTime.setVisible(true);
    if (data != null) {
      sendToApprovalButton.setVisible(data.getRouteID() <= 0);
    }
    editors.addTab(Common.getStr("GuestAppl.Editor.Appl"), appliEditor);
    updateEditability();
  }

  /**
   * Does nothing if the editor already shows the black list. Otherwise it hides every
   * application-only field, including the read-only purpose and place text fields, removes the
   * approval tab and hides the send button. From now on, save writes only the comment plus the
   * people and car rows.
   */
  public void toBlackListType() {
    if (type == GuestApplOverviewData.Type.BLACK_LIST)
      return;
    type = GuestApplOverviewData.Type.BLACK_LIST;
    addEmployeeButton.setVisible(false);
    comeToLabel.setVisible(false);
    comeToLabelValue.setVisible(false);
    comeToButton.setVisible(false);
    comeToResetButton.setVisible(false);
    periodBeginLabel.setVisible(false);
    periodBeginDate.setVisible(false);
    periodBeginTime.setVisible(false);
    periodEndLabel.setVisible(false);
    periodEndDate.setVisible(false);
    periodEndTime.setVisible(false);
    visitPurposeLabel.setVisible(false);
    visitPurposeComboBox.setVisible(false);
    visitPurposeTextField.setVisible(false);
    visitPlaceLabel.setVisible(false);
    visitPlaceComboBox.setVisible(false);
    visitPlaceTextField.setVisible(false);
    numberLabel.setVisible(false);
    numberLabelValue.setVisible(false);
    statusLabel.setVisible(false);
    statusLabelValue.setVisible(false);
    sendToApprovalButton.setVisible(false);
    editors.remove(appliEditor);
    updateEditability();
  }

  /**
   * Attaches every field listener. Swing listener lists accept the same listener more than once,
   * so each call is paired with a preceding removeListeners; otherwise every edit would be handled
   * twice.
   */
  private void addListeners() {

    periodBeginDate.addPropertyChangeListener(periodDateListener1);
    periodBeginTime.addPropertyChangeListener(periodTimeListener);
    periodEndDate.addPropertyChangeListener(periodDateListener2);
    periodEndTime.addPropertyChangeListener(periodTimeListener);
    comeToLabelValue.addPropertyChangeListener("text", comeToLabelValueListener);
    nameField.getDocument().addDocumentListener(nameFieldListener);
    birthDateChooser.addNotifierListener(birthDateChooserListener);
    docTypeCombo.addItemListener(docTypeComboListener);
    docNumberField.getDocument().addDocumentListener(docNumberFieldListener);
    emailField.getDocument().addDocumentListener(emailFieldListener);
    lpNumberField.getDocument().addDocumentListener(lpNumberFieldListener);
    modelField.getDocument().addDocumentListener(modelFieldListener);
    colorField.getDocument().addDocumentListener(colorFieldListener);
    birthDateCheck.addItemListener(birthDateCheckListener);
    personCommentArea.addDocumentListener(personCommentAreaListener);
    carCommentArea.addDocumentListener(carCommentAreaListener);

  }

  /**
   * Detaches every listener that addListeners attaches, before fields are filled from code. The
   * purpose, place and side-parameter listeners are not in this set.
   */
  private void removeListeners() {

    periodBeginDate.removePropertyChangeListener(periodDateListener1);
    periodBeginTime.removePropertyChangeListener(periodTimeListener);
    periodEndDate.removePropertyChangeListener(periodDateListener2);
    periodEndTime.removePropertyChangeListener(periodTimeListener);
    comeToLabelValue.removePropertyChangeListener("text", comeToLabelValueListener);
    nameField.getDocument().removeDocumentListener(nameFieldListener);
    birthDateChooser.removeNotifierListener(birthDateChooserListener);
    docTypeCombo.removeItemListener(docTypeComboListener);
    docNumberField.getDocument().removeDocumentListener(docNumberFieldListener);
    emailField.getDocument().removeDocumentListener(emailFieldListener);
    lpNumberField.getDocument().removeDocumentListener(lpNumberFieldListener);
    modelField.getDocument().removeDocumentListener(modelFieldListener);
    colorField.getDocument().removeDocumentListener(colorFieldListener);
    birthDateCheck.removeItemListener(birthDateCheckListener);
    personCommentArea.removeDocumentListener(personCommentAreaListener);
    carCommentArea.removeDocumentListener(carCommentAreaListener);

  }

  /**
   * Loads the record with the given ID. It reads the GSTAPPL header and, for applications, the
   * period, come-to employee, number, status, purpose and place. It then fills the comment,
   * rebuilds the people and car lists and data's search keys, and shows the panel. A null argument
   * hides the panel. The finally block releases the connection, clears the modified flag and
   * re-attaches listeners, so all changes made during loading end as unmodified.
   */
  public void setData(GuestApplOverviewData data) {

    removeListeners();

    this.data = data;

    if (this.data == null) {

      setModified(false);
      setVisible(false);
      addListeners();

      return;

    }

    int id = this.data.getId();

    SqlConnection connection = SqlPool.alloc();

    try {

      String query = "SELECT OWNER_ID, CREATED_BY, CREATEDTIME, COMETO_ID, VISIT_PURPOSE, VISIT_PLACE_NAME, QR_AFTER_APPROVAL, "
              + " NUMBER, STATUS, PERIOD_BEGIN, PERIOD_END, COMMENT FROM GSTAPPL WHERE ID = " + id;

      ResultSet result = connection.query(query);

      if (result.next()) {

        // Для общего типа
        // Создатель
        String owner = result.getString("CREATED_BY");
        // CREATED_BY wins when present, and the value GUEST_APPLICATIONS_SERVICE is replaced by
        // its localized text. When it is null, the login cached for OWNER_ID is used, and if that
        // is also null the field shows "not specified".
        if (owner == null)
          owner = GuestApplTabPanel.usersList.getCachedUserLogin(result.getInt("OWNER_ID"));
        else
          if (owner.equals("GUEST_APPLICATIONS_SERVICE")) owner = Common.getStr("GUEST_APPLICATIONS_SERVICE");
        ownerLabel.setText(owner == null ? Common.getStr("GuestAppl.Editor.Owner.NotSpecified") : owner);
        // Дата создания
        Date created = result.getTimestamp("CREATEDTIME");
        createdLabel.setText(created == null ? Common.getStr("GuestAppl.Editor.Created.NotSpecified") : Common.formatDatetime(created));

        if (type == GuestApplOverviewData.Type.APPLICATION) {
          // Для типа заявка
          // Начало периода посещения
          Date periodBegin = result.getTimestamp("PERIOD_BEGIN");
          // A null timestamp leaves the picker and data unchanged.
          if (periodBegin != null) {
            this.data.setPeriodBegin(periodBegin);
            periodBeginDate.setSelectedDate(periodBegin);
            periodBeginTime.setValue(Common.formatTimeShort(periodBegin));
          }
          // Конец периода посещения
          Date periodEnd = result.getTimestamp("PERIOD_END");
          if (periodEnd != null) {
            this.data.setPeriodEnd(periodEnd);
            periodEndDate.setSelectedDate(periodEnd);
            periodEndTime.setValue(Common.formatTimeShort(periodEnd));
          }
          // Приход к сотруднику
          comeToId = result.getInt("COMETO_ID");
          // ID 0, or an ID not found in the personal holder, shows "not specified". The reset
          // button is enabled only for a non-zero ID.
          if (comeToId == 0) {
            comeToLabelValue.setText(Common.getStr("GuestAppl.Editor.ComeTo.NotSpecified"));
          }
          else {
            PersonalDataItem emp = Database.getPersonalDataHolder().getById(comeToId);
            if (emp == null)
              comeToLabelValue.setText(Common.getStr("GuestAppl.Editor.ComeTo.NotSpecified"));
            else
              comeToLabelValue.setText(emp.name);
          }
          comeToResetButton.setEnabled(comeToId != 0);
          // Номер
          numberLabelValue.setText(result.getString("NUMBER"));
          // The number row is hidden while the number is empty, which applies to drafts that have
          // not been submitted.
          numberLabelValue.setVisible(!"".equals(numberLabelValue.getText()) && numberLabelValue.getText() != null);
          numberLabel.setVisible(!"".equals(numberLabelValue.getText()) && numberLabelValue.getText() != null);
          data.setNumber(numberLabelValue.getText());
          // Статус
          if (!"".equals(result.getString("STATUS")))
            data.setStatus(GuestApplOverviewData.ApplStatus.valueOf(result.getString("STATUS")));
          else data.setStatus(null);
          statusLabelValue.setText(data.getStatus() != null ? data.getStatus().toString() : "");
          statusLabelValue.setVisible(!"".equals(statusLabelValue.getText()) && statusLabelValue.getText() != null);
          statusLabel.setVisible(!"".equals(statusLabelValue.getText()) && statusLabelValue.getText() != null);
          // Only APPROVED counts as fully agreed. The send path reads this flag to decide on QR
          // generation.
          data.isAgreedCompletely = GuestApplOverviewData.ApplStatus.APPROVED.equals(data.getStatus());
          // Цель посещения
          visitPurposeComboBox.setModel(new ComboBoxWithEmptyValue.ComboModelWithEmptyValue<>
                  (RepositoryProvider.getInstance().getRepository(VisitPurposeRepo.class).loadAll().toArray()));
          visitPlaceComboBox.setModel(new ComboBoxWithEmptyValue.ComboModelWithEmptyValue<>
                  (RepositoryProvider.getInstance().getRepository(VisitPlaceRepo.class).getPlaces().toArray()));
          visitPurposeName = result.getString("VISIT_PURPOSE");
          data.setVisitPurpose(visitPurposeName);
          VisitPurpose visitPurpose = RepositoryProvider.getInstance().getRepository(VisitPurposeRepo.class).getByName(visitPurposeName);
          // Found in the directory with a status: the read-only text shows the name. Found with no
          // status: the combo selects it. Not found: the combo falls back to index 0, the empty
          // value, and a record with a status still shows the stored name as text. Example: a
          // submitted application whose purpose was deleted shows the old name in the text field.
          if (visitPurpose != null) {
            if (data.getStatus() != null) {
              visitPurposeTextField.setText(visitPurposeName);
            }
            else {
              visitPurposeComboBox.setSelectedItem(visitPurpose);
            }
          }
          else {
            if (data.getStatus() != null)
              visitPurposeTextField.setText(visitPurposeName);
            visitPurposeComboBox.setSelectedIndex(0);
          }
          // Место посещения
          visitPlaceName = result.getString("VISIT_PLACE_NAME");
          data.setVisitPlaceName(visitPlaceName);
          VisitPlace visitPlace = RepositoryProvider.getInstance().getRepository(VisitPlaceRepo.class).getByName(visitPlaceName);
          if (visitPlace != null) {
            if (data.getStatus() != null) {
              visitPlaceTextField.setText(visitPlaceName);
            }
            else {
              visitPlaceComboBox.setSelectedItem(visitPlace);
            }
          }
          else {
            if (data.getStatus() != null)
              visitPlaceTextField.setText(visitPlaceName);
            visitPlaceComboBox.setSelectedIndex(0);
          }

        }

        // Комментарий
        commentArea.setData(Common.bytesToStr(result.getBytes("COMMENT")));

        // Cleared before the loops below add guest names and search keys for every person and car,
        // so the keys match the rows just read.
        this.data.clear();

        // Заполнение списка посетителей
        people.clear();
        selectedEmps.clear();
        query = "SELECT * FROM GSTAPPL_PEOPLE WHERE APPL_ID = " + id + " ORDER BY NAME";
        result = connection.query(query);
        while (result.next()) {
          GuestApplPerson person = new GuestApplPerson(result, true);
          people.add(person);
          this.data.addGuestName(person.getName());
          this.data.addPeopleNameForSearch(person.getName());
          this.data.addDocNumberForSearch(person.getDocNumber());
          // EMP rows also record their employee ID so the add-employee chooser opens with them
          // ticked.
          if (GuestApplPerson.PersonType.EMP.equals(person.getType()))
            selectedEmps.add(person.getEmpID());
        }
        peopleTableModel.fireTableDataChanged();

        // Заполнение списка авто
        cars.clear();
        query = "SELECT * FROM GSTAPPL_CAR WHERE APPL_ID = " + id + " ORDER BY LPNUMBER";
        result = connection.query(query);
        while (result.next()) {
          GuestApplCar car = new GuestApplCar(result, true);
          cars.add(car);
          this.data.addGuestName(car.getLpNumber());
          this.data.addCarNumberForSearch(car.getLpNumber());
        }
        carsTableModel.fireTableDataChanged();

        enableSendToApprovalButton();

        // Both detail forms stay hidden until a row is selected.
        personEditor.setVisible(false);
        carEditor.setVisible(false);

        setVisible(true);

        if (SideParamTypesHolder.get().getParamCount(SideParamType.TableId.GUEST_APPL) > 0) {
          sideParamValuesEditor.setVisible(true);
          sideParamValuesEditor.load(data.getId());
        }
        else
          sideParamValuesEditor.setVisible(false);

      }
      else {
        // No row with this ID, so there is nothing to show.
        setVisible(false);
      }
      // For applications, the approval tab gets the record even when the row was missing. The send
      // button shows only while there is neither a route nor a status.
      if (type == GuestApplOverviewData.Type.APPLICATION) {
        appliEditor.setData(this.data);
        sendToApprovalButton.setVisible(this.data.getRouteID() <= 0 && "".equals(statusLabelValue.getText()));
        updateEditability();
      }
    }
    catch (SQLException ex) {
      Common.logException(ex);
      Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
      // A read failure hides the panel after reporting the error. The finally block still resets
      // the flag and the listeners.
      setVisible(false);
    }
    finally {
      SqlPool.release(connection);
      setModified(false);
      addListeners();
    }

  }

  public void setEditorListener(EditorListener listener) {
    // notifyDataSaved tolerates a null listener.
    this.listener = listener;
  }

  public void setEditorsSelection(int index) {
    // The index follows the tab order set in build, with 0 for the general tab.
    editors.setSelectedIndex(index);
  }

  public void setCarsSelection(int index) {
    // Selecting the row triggers the car selection listener, which opens the form. The index must
    // lie within the table's rows, or JTable throws IllegalArgumentException.
    carsTable.setRowSelectionInterval(index, index);
    carsTable.scrollRectToVisible(carsTable.getCellRect(index, 0, true));
  }

  public void setPeopleSelection(int index) {
    // Same as setCarsSelection for the people table and its person form.
    peopleTable.setRowSelectionInterval(index, index);
    peopleTable.scrollRectToVisible(peopleTable.getCellRect(index, 0, true));
  }

  private void notifyDataSaved() {
    if (listener == null) {
      return;
    }
    listener.onDataSaved();
  }

  /**
   * Сохранение всех изменений
   */
  private void save() {

    SqlConnection connection = SqlPool.alloc();

    try {

      StringBuilder sb = new StringBuilder();
      sb.append("UPDATE GSTAPPL SET ");

      if (type == GuestApplOverviewData.Type.APPLICATION) {
        // Date and time pickers are combined into one Date. The same conversion is used by
        // validateStartEndDateTime, so the saved period is the validated one.
        Date begin = Common.createDate(periodBeginDate.getSelectedDate(), periodBeginTime.getSelectedTimeAsString(), false);
        Date end = Common.createDate(periodEndDate.getSelectedDate(), periodEndTime.getSelectedTimeAsString(), false);
        data.setPeriodBegin(begin);
        data.setPeriodEnd(end);
        data.setComeToId(comeToId);
        data.setNumber(numberLabelValue.getText());
        // The status comes back from the status label by comparing toString texts. Any other text,
        // including empty, gives null. This is how the label changes made by the send-to-approval
        // path reach the database.
        if (GuestApplOverviewData.ApplStatus.APPROVED.toString().equals(statusLabelValue.getText()))
          data.setStatus(GuestApplOverviewData.ApplStatus.APPROVED);
        else if (GuestApplOverviewData.ApplStatus.UNDER_APPROVAL.toString().equals(statusLabelValue.getText()))
          data.setStatus(GuestApplOverviewData.ApplStatus.UNDER_APPROVAL);
        else if (GuestApplOverviewData.ApplStatus.DECLINED.toString().equals(statusLabelValue.getText()))
          data.setStatus(GuestApplOverviewData.ApplStatus.DECLINED);
        else
          data.setStatus(null);
        // An empty combo stores an empty string instead of a stale name from the last selection.
        if (visitPurposeComboBox.getSelectedItem() == null)
          visitPurposeName = "";
        data.setVisitPurpose(visitPurposeName);
        if (visitPlaceComboBox.getSelectedItem() == null)
          visitPlaceName = "";
        data.setVisitPlaceName(visitPlaceName);
        // Numbers and dates are formatted into the SQL, while purpose, place, QR flag, number and
        // comment are bound as parameters. STATUS is the enum name, or empty for null, which is
        // the form setData parses back.
        sb.append(String.format("COMETO_ID=%d,PERIOD_BEGIN='%s',PERIOD_END='%s',VISIT_PURPOSE=?,VISIT_PLACE_NAME=?, QR_AFTER_APPROVAL=?, NUMBER=?, STATUS='%s',",
                comeToId, Common.formatDatetime(begin), Common.formatDatetime(end),
                data.getStatus() != null ? data.getStatus().name() : ""));
        sb.append("COMMENT = ? WHERE ID = ").append(data.getId());
        try {
          connection.update(sb.toString(), Objects.toString(visitPurposeName), Objects.toString(visitPlaceName),
                  data.isQrAfterApproval(), numberLabelValue.getText(), commentArea.getData());
        }
        catch (IncompleteEntityException e) {
          e.showErrors();
        }
      }
      else if (type == GuestApplOverviewData.Type.BLACK_LIST) {
        sb.append("COMMENT = ? WHERE ID = ").append(data.getId());
        try {
          connection.update(sb.toString(), commentArea.getData());
        }
        catch (IncompleteEntityException e) {
          e.showErrors();
        }
      }

      // Список посетителей
      String query = "DELETE FROM GSTAPPL_PEOPLE WHERE APPL_ID = " + data.getId();
      connection.update(query);

      // Список авто
      query = "DELETE FROM GSTAPPL_CAR WHERE APPL_ID = " + data.getId();
      connection.update(query);

      // Search keys are rebuilt from the lists being saved.
      data.clear();

      // Вносим всех посетителей
      for (GuestApplGuest p : people) {

        GuestApplPerson person = (GuestApplPerson) p;

        data.addGuestName(person.getName());
        data.addPeopleNameForSearch(person.getName());

        data.addDocNumberForSearch(person.getDocNumber());

        // The birth date is inlined as a quoted date or SQL NULL. Name, document fields, comment
        // and e-mail go through parameters.
        query = String.format("INSERT INTO GSTAPPL_PEOPLE " +
                "(APPL_ID, TYPE, NAME, EMP_ID, BIRTHDATE, DOCTYPE, DOCNAME, DOCNUMBER, COMMENT, EMAIL) " +
                "VALUES (%d,'%s',?,%d,%s,?,?,?,?,?)", data.getId(), person.getType().name(), person.getEmpID(),
                person.getBirthDate() != null ? "'" + Common.formatDate(person.getBirthDate()) + "'" : "NULL");

        connection.update(query, person.getName(), person.getDocType(), person.getDocName(),
                person.getDocNumber(), person.getComment(), person.getEmail());

        // The new row's auto ID is read right after the insert on the same connection.
        int iGuestPersonID = connection.queryLastAutoId("GSTAPPL_PEOPLE");
        int iGuestPersonOldID = person.getID();
        // перепривязка значений доп. параметров
        if (iGuestPersonOldID > 0 &&
            SideParamTypesHolder.get().getParamCount(SideParamType.TableId.GUEST_APPLPEOPLE) > 0 &&
            GuestApplPerson.PersonType.NORMAL.equals(person.getType())) {
          query = "UPDATE SIDEPARAMVALUES SET OBJ_ID=" + iGuestPersonID + " WHERE TABLE_ID= " + SideParamType.TableId.GUEST_APPLPEOPLE.getId() +
                  " AND OBJ_ID=" + iGuestPersonOldID;
          connection.update(query);
          SideParamTypesHolder.get().notifyServerSideParamChanged(SideParamType.TableId.GUEST_APPLPEOPLE, -1, iGuestPersonID);
        }
        // Later saves and side-parameter loads use the new row ID.
        person.setID(iGuestPersonID);

        // Each black-listed person gets a user-log line. The document is shown by its localName,
        // by the raw type if unknown, or as "not defined" when null; empty number and comment also
        // print "not defined".
        if (type == GuestApplOverviewData.Type.BLACK_LIST) {
          String docType = person.getDocType();
          String docName = docType == null ? Common.getStr("UserLog.NotDefined") : documents.stream()
            .filter(doc -> doc.name.equals(docType))
            .map(doc -> doc.localName)
            .findFirst()
            .orElse(docType);
          UserLog.log(Common.getStr("UserLog.GuestApplTab.AddedPersonToBlackList", Common.dateToStr(data.getCreationTime()),
            person.getName(), person.getBirthDate() != null ? Common.dateToStrNoTime(person.getBirthDate()) : Common.getStr("UserLog.NotDefined"),
            docName, !"".equals(person.getDocNumber()) ? person.getDocNumber() : Common.getStr("UserLog.NotDefined"),
            !"".equals(person.getComment()) ? person.getComment() : Common.getStr("UserLog.NotDefined")));
        }
      }

      // The open person form's side parameters are saved after the reinsert so they land under the
      // new row ID, then reloaded. For EMP rows they are only reloaded.
      int iSelectedPerson = peopleTable.getSelectedRow();
      if (iSelectedPerson > -1) {
        GuestApplPerson person = (GuestApplPerson) people.get(iSelectedPerson);
        if (SideParamTypesHolder.get().getParamCount(SideParamType.TableId.GUEST_APPLPEOPLE) > 0 &&
            GuestApplPerson.PersonType.NORMAL.equals(person.getType())) {
          sideParamValuesPeopleEditor.save(person.getID());
        }
        sideParamValuesPeopleEditor.load(person.getID());
      }

      // Вносим весь автомобильный парк
      for (GuestApplGuest c : cars) {

        GuestApplCar car = (GuestApplCar) c;

        data.addGuestName(car.getLpNumber());

        data.addCarNumberForSearch(car.getLpNumber());

        query = "INSERT INTO GSTAPPL_CAR (APPL_ID, LPNUMBER, MODEL, COLOR, COMMENT) VALUES (" + data.getId() + ", ?, ?, ?, ?)";

        connection.update(query, car.getLpNumber(), car.getModel(), car.getColor(), car.getComment());

        // The same ID replacement as for people. Car parameters have no type condition beyond at
        // least one car parameter type existing.
        int iGuestCarID = connection.queryLastAutoId("GSTAPPL_CAR");
        int iGuestCarOldID = car.getID();
        // перепривязка значений доп. параметров
        if (iGuestCarOldID > 0 && SideParamTypesHolder.get().getParamCount(SideParamType.TableId.GUEST_APPLCARS) > 0) {
          query = "UPDATE SIDEPARAMVALUES SET OBJ_ID=" + iGuestCarID + " WHERE TABLE_ID= " + SideParamType.TableId.GUEST_APPLCARS.getId() +
                  " AND OBJ_ID=" + iGuestCarOldID;
          connection.update(query);
          SideParamTypesHolder.get().notifyServerSideParamChanged(SideParamType.TableId.GUEST_APPLCARS, -1, iGuestCarID);
        }
        car.setID(iGuestCarID);

        // Black-list cars are logged with empty model, colour and comment printed as "not
        // defined".
        if (type == GuestApplOverviewData.Type.BLACK_LIST) {
          UserLog.log(Common.getStr("UserLog.GuestApplTab.AddedCarToBlackList", Common.dateToStr(data.getCreationTime()),
            car.getLpNumber(), !"".equals(car.getModel()) ? car.getModel() : Common.getStr("UserLog.NotDefined"),
            !"".equals(car.getColor()) ? car.getColor() : Common.getStr("UserLog.NotDefined"),
            !"".equals(car.getComment()) ? car.getComment() : Common.getStr("UserLog.NotDefined")));
        }

      }

      // The same post-reinsert save and reload for the selected car's side parameters.
      int iSelectedCar = carsTable.getSelectedRow();
      if (iSelectedCar > -1) {
        GuestApplCar car = (GuestApplCar) cars.get(iSelectedCar);
        if (SideParamTypesHolder.get().getParamCount(SideParamType.TableId.GUEST_APPLCARS) > 0) {
          sideParamValuesCarsEditor.save(car.getID());
        }
        sideParamValuesCarsEditor.load(car.getID());
      }

      if (SideParamTypesHolder.get().getParamCount(SideParamType.TableId.GUEST_APPL) > 0) {
        sideParamValuesEditor.save(data.getId());
      }

      // Сохраняем изменённые привязки к правилам
      if (data.isRulesChanged) {
        DbCommonRequests.writeSetToDb("GSTAPPL_RULEBINDINGS", "APP_ID", data.getId(), "RULE_ID", data.getRulesIDs());
        data.isRulesChanged = false;
        GuestApplLogger.insertLogLineToSql(new GuestApplLogger.LogLine(new Date(), data.getId(), data.getRouteStageID(), 0, null, GuestApplLogger.Action.RULES));
        appliEditor.onDataChanged();
      }

      applyButton.setEnabled(false);
      isModified = false;

      notifyDataSaved();

    }
    catch (SQLException ex) {
      Common.logException(ex);
      Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
    }
    finally {
      SqlPool.release(connection);
    }

  }

  /**
   * Нажатие кнопки "Сохранить"
   */
  private void onApplyButtonClicked() {

    // Validation messages have already been shown when this returns false.
    if (!validateBeforeSave())
      return;

    save();

    // The update log line is written only for records that already have a status, that is,
    // submitted applications.
    if (data.getStatus() != null)
      updateApplicationUserLog();

  }

  /**
   * Нажатие кнопки "Отправить на согласование"
   */
  private void onSendToApprovalButtonClicked() {

    if (!validateBeforeSave())
      return;

    if (isModified) {
      if (!Common.askConfirm(MainWindow.get(), Common.getStr("GuestAppl.Confirmation.SaveUnsavedData")))
        return;
      save();
    }

    if (appliEditor != null) {

      // Инициируем обработку согласования
      int attachedRoute = -1;
      // No visit place: approval starts with route 0. Success means UNDER_APPROVAL. Failure with
      // route ID -1 in data means immediate approval. Any other failure aborts before anything
      // further is written.
      if (visitPlaceName == null || visitPlaceName.isEmpty()) {
        if (appliEditor.onSendToApprovalClicked(attachedRoute = 0))
          statusLabelValue.setText(GuestApplOverviewData.ApplStatus.UNDER_APPROVAL.toString());
        else if (data.getRouteID() == -1) {
          statusLabelValue.setText(GuestApplOverviewData.ApplStatus.APPROVED.toString());
          data.isAgreedCompletely = true;
        }
        else
          return;
      }
      else {
        int visitPlaceId = RepositoryProvider.getInstance().getRepository(VisitPlaceRepo.class).getByName(data.getVisitPlaceName()).id;
        attachedRoute = getRouteIdAttachedToPlace(visitPlaceId);
        if (appliEditor.onSendToApprovalClicked(attachedRoute))
          if (data.getRouteID() <= 0) {
            statusLabelValue.setText(GuestApplOverviewData.ApplStatus.APPROVED.toString());
            data.isAgreedCompletely = true;
          }
          else
            statusLabelValue.setText(GuestApplOverviewData.ApplStatus.UNDER_APPROVAL.toString());
        else if (data.getRouteID() == -1) {
          statusLabelValue.setText(GuestApplOverviewData.ApplStatus.APPROVED.toString());
          data.isAgreedCompletely = true;
        }
        else
          return;
        addRulesFromVisitPlaceToAppl(data.getId());
      }

      // Выделяем номер заявке
      //noinspection InfiniteLoopStatement
      for (;;) {
        if (numberLabelValue.getText() == null || numberLabelValue.getText().isEmpty()) {
          String number = String.valueOf(System.currentTimeMillis());
          numberLabelValue.setText(number.substring(number.length() - 8));
        }
        SqlConnection connection = SqlPool.alloc();
        try {
          // The number is quoted as a literal, so quotes and backslashes are doubled first.
          ResultSet resultSet = connection.query("SELECT NUMBER FROM GSTAPPL WHERE NUMBER='" + escapeSqlLiteral(numberLabelValue.getText()) + "'");
          if (!resultSet.next()) {
            break;
          }
          numberLabelValue.setText("");
        }
        catch (SQLException ex) {
          Common.logException(ex);
          Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
          break;
        }
        finally {
          SqlPool.release(connection);
        }
      }

      // Передаём номер в редактор согласования
      appliEditor.getData().setNumber(numberLabelValue.getText());

      // Уведомляем сотрудников следующего этапа согласования
      appliEditor.notifyEmpNextStage(data.getRouteID());

      // Сохраняем все изменения
      save();

      // Генерация QR
      if (data.isAgreedCompletely && data.isQrAfterApproval())
        new ApplProcessProgressDialog(appliEditor, Common.getStr("ApplEditTab.ProgressDialog.QR")).start();

      sendToApprovalButton.setVisible(false);
      updateEditability();

      // Перечитываем данные из базы
      setData(this.data);

      numberLabel.setVisible(true);
      numberLabelValue.setVisible(true);
      statusLabel.setVisible(true);
      statusLabelValue.setVisible(true);

      sendToApprovalUserLog();

    }

  }

  public boolean isModified() {
    return isModified;
  }

  /**
   * The single place where the flag changes outside save, so the apply button always matches it.
   */
  private void setModified(boolean modified) {
    isModified = modified;
    applyButton.setEnabled(modified);
  }

  private void enableSendToApprovalButton() {
    // Enabled when at least one person or car exists. Example: no people and one car enables it;
    // both lists empty disables it.
    sendToApprovalButton.setEnabled(!people.isEmpty() || !cars.isEmpty());
  }

  private static String escapeSqlLiteral(String value) {
    // Backslashes are doubled before quotes so the added characters are not escaped again.
    // Example: O'Neil\ becomes O''Neil\\.
    return value.replace("\\", "\\\\").replace("'", "''");
  }

  /**
   * Reads APPROVAL_ROUTE_ID of the visit place, decoded from bytes and parsed as an int. It
   * returns -1 when the place row is missing or the query fails.
   */
  private int getRouteIdAttachedToPlace(int visitPlaceId) {

    SqlConnection connection = SqlPool.alloc();
    int approvalRouteID = -1;

    try {

      ResultSet resultSet = connection.query("SELECT APPROVAL_ROUTE_ID FROM VISIT_PLACE WHERE ID = " + visitPlaceId);

      if (resultSet.next()) {
        approvalRouteID = Integer.parseInt(Common.bytesToStr(resultSet.getBytes("APPROVAL_ROUTE_ID")));
      }
    }
    catch (SQLException ex) {
      Common.logException(ex);
      Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
    }
    finally {
      SqlPool.release(connection);
      // Любая ошибка разбора даёт значение по умолчанию
      return approvalRouteID;
    }

  }

  /**
   * Binds the visit place's access rules to the application. AFFECTED_RULES holds IDs separated by
   * ", ". Each ID gets a GSTAPPL_RULEBINDINGS row inserted on its own pooled connection and is
   * collected into the set stored in data. Example: "3, 7" inserts (app, 3) and (app, 7) and sets
   * {3, 7}. An empty value or a read failure binds nothing.
   */
  private void addRulesFromVisitPlaceToAppl(int gstApplId) {

    SqlConnection connection = SqlPool.alloc();
    String visitPlaceRules = "";

    try {

      ResultSet resultSet = connection.query("SELECT AFFECTED_RULES FROM VISIT_PLACE WHERE ID = " +
              RepositoryProvider.getInstance().getRepository(VisitPlaceRepo.class).getByName(data.getVisitPlaceName()).id);

      if (resultSet.next()) {
        visitPlaceRules = Common.bytesToStr(resultSet.getBytes("AFFECTED_RULES"));
      }
    }
    catch (SQLException ex) {
      Common.logException(ex);
      Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
    }
    finally {
      SqlPool.release(connection);
    }

    if (visitPlaceRules.isEmpty())
      return;

    String[] visitPlaceRulesArray = visitPlaceRules.split(", ");
    HashSet<Integer> rulesIDs = new HashSet<>();

    for (String rule : visitPlaceRulesArray) {
      connection = SqlPool.alloc();
      try {
        int ruleId = Integer.parseInt(rule.trim());
        connection.update("INSERT INTO GSTAPPL_RULEBINDINGS (APP_ID, RULE_ID) VALUES (" + gstApplId + ", " + ruleId + ")");
        rulesIDs.add(ruleId);
      }
      catch (SQLException ex) {
        Common.logException(ex);
        Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
      }
      finally {
        SqlPool.release(connection);
      }
    }

    data.setRulesIDs(rulesIDs);

  }

  /**
   * True only when the active user is a non-fired employee listed in a role of the record's
   * current route stage. The first role that lists the user decides, through its
   * isCanEditApplPeriod. An unknown route or stage gives false.
   */
  private boolean isCanEditApplPeriod() {

    PersonalDataItem xPDI = Database.getPersonalDataHolder().getById(ActiveUser.getUser().getId());
    if (xPDI != null && !xPDI.isFired() && xPDI.isEmp()) {
      GuestApplDataHolder.Route r = Database.getGuestApplDataHolder().getRouteByID(data.getRouteID());
      if (r != null) {
        GuestApplDataHolder.RouteStage rs = Database.getGuestApplDataHolder().getRouteStageByRouteAndRSId(r, data.getRouteStageID());
        if (rs != null) {
          for (GuestApplDataHolder.Role role : rs.rolesList) {
            for (int iEmpFromRoleID : role.empsList) {
              if (xPDI.id == iEmpFromRoleID) {
                return role.isCanEditApplPeriod;
              }
            }
          }
        }
      }
    }

    return false;

  }

  /**
   * Builds the synthetic first entry of the document list, which the doc-type handlers recognise
   * by the NOT_SELECTED name together with isDefault. IncompleteEntityException is rethrown
   * unchecked because the arguments are fixed.
   */
  private Document getNotSelectedDocument() {
    try {
      return new Document(
        0,
        DocType.NOT_SELECTED.name(),
        true,
        DocType.NOT_SELECTED.toString(),
        true
      );
    }
    catch (IncompleteEntityException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * onDataSaved follows every successful save. onAgreed is raised by approval-tab events on routed
   * records and after an import file has been chosen.
   */
  public interface EditorListener {
    void onDataSaved();
    void onAgreed();
  }

  /**
   * For applications it logs number, owner login, come-to employee, period, purpose, place, rule
   * names joined with ", ", status and route name, each replaced by "not defined" when missing.
   * The personal holder is refreshed first so the come-to name can be resolved. Black-list records
   * get a shorter line with ID and owner.
   */
  private void updateApplicationUserLog() {
    if (type == GuestApplOverviewData.Type.APPLICATION) {
      String notDefined = Common.getStr("UserLog.NotDefined");
      String rules = data.getRulesIDs().stream()
              .map(accessRuleRepo::getAccessRule)
              .map(AccessRule::getName)
              .reduce((a, b) -> a + ", " + b)
              .orElse(notDefined);
      PersonalDataHolder personalHolder = FiredPersonalDataHolder.getInstance();
      personalHolder.updateFromDb();
      UserLog.log(Common.getStr("UserLog.GuestApplTab.UpdatedApplication",
              data.getNumber(), UsersList.getUserLogin(data.getOwnerId()),
              data.getComeToId() > 0 ? personalHolder.getById(data.getComeToId()).name : notDefined,
              Common.dateToStr(data.getPeriodBegin()), Common.dateToStr(data.getPeriodEnd()),
              data.getVisitPurpose() != null && !data.getVisitPurpose().isEmpty() ? data.getVisitPurpose() : notDefined,
              data.getVisitPlaceName() != null && !data.getVisitPlaceName().isEmpty() ? data.getVisitPlaceName() : notDefined,
              rules,
              data.getStatus(),
              data.getRouteID() > 0 ? Database.getGuestApplDataHolder().getRouteByID(data.getRouteID()) != null ?
                      Database.getGuestApplDataHolder().getRouteByID(data.getRouteID()).name : notDefined : notDefined
      ));
    } else {
      UserLog.log(Common.getStr("UserLog.GuestApplTab.UpdatedBlackList",
              data.getId(), UsersList.getUserLogin(data.getOwnerId())
      ));
    }
  }

  /**
   * Writes one line per saved person and car, then a summary. Each row is read back by the ID that
   * save just assigned, so this must run after the final save. Birth date, document and e-mail are
   * appended only when non-empty and not the text "NULL".
   */
  private void sendToApprovalUserLog() {
    if (type == GuestApplOverviewData.Type.APPLICATION) {
      String notDefined = Common.getStr("UserLog.NotDefined");
      String rules = data.getRulesIDs().stream()
              .map(accessRuleRepo::getAccessRule)
              .map(AccessRule::getName)
              .reduce((a, b) -> a + ", " + b)
              .orElse(notDefined);
      String visitors = data.getGuestNames().stream()
              .reduce((a, b) -> a + ", " + b)
              .orElse(notDefined);
      PersonalDataHolder personalHolder = FiredPersonalDataHolder.getInstance();
      personalHolder.updateFromDb();
      SqlConnection connection = null;
      for (GuestApplGuest guest :
              people) {
        try {
          connection = SqlPool.alloc();
          ResultSet resultSet = connection.query("SELECT TYPE,NAME,BIRTHDATE,DOCTYPE,DOCNAME,DOCNUMBER,EMAIL FROM GSTAPPL_PEOPLE WHERE ID=" + guest.getID());
          while (resultSet.next()) {
            StringBuilder logMessage = new StringBuilder();
            String guestParam = resultSet.getString("TYPE");
            if (guestParam.equals("EMP")) {
              logMessage.append(Common.getStr("UserLog.GuestApplTab.SendToApproval.Employee", data.getNumber()));
            } else {
              logMessage.append(Common.getStr("UserLog.GuestApplTab.SendToApproval.Guest", data.getNumber()));
            }
            logMessage.append(" ").append(resultSet.getString("NAME"));
            guestParam = resultSet.getString("BIRTHDATE");
            if (guestParam != null && !guestParam.isEmpty() && !guestParam.equals("NULL")) {
              logMessage.append(", ").append(Common.getStr("GuestAppl.Editor.BirthDate")).append(" ").append(guestParam);
            }
            guestParam = resultSet.getString("DOCNUMBER");
            // The document type is localized through the DocType.<type> key when such a string
            // exists; otherwise the raw column value is printed.
            String docType = Common.getStrIfAvailable("DocType." + resultSet.getString("DOCTYPE"));
            docType = docType == null ? resultSet.getString("DOCTYPE") : docType;
            if (guestParam != null && !guestParam.isEmpty() && !guestParam.equals("NULL")) {
              logMessage.append(", ").append(Common.getStr("GuestAppl.Editor.Document")).append(" ").append(docType).append(" ").append(guestParam);
            }
            guestParam = resultSet.getString("EMAIL");
            if (guestParam != null && !guestParam.isEmpty() && !guestParam.equals("NULL")) {
              logMessage.append(", ").append(Common.getStr("GuestAppl.Editor.Email")).append(" ").append(guestParam);
            }
            logMessage.append(".");
            UserLog.log(logMessage.toString());
          }
        }
        catch (SQLException ex) {
          Common.logException(ex);
          Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
        }
        finally {
          SqlPool.release(connection);
          connection = null;
        }

      }

      // Car lines append model and colour only when non-empty.
      for (GuestApplGuest car :
              cars) {
        try {
          connection = SqlPool.alloc();
          ResultSet resultSet = connection.query("SELECT LPNUMBER,MODEL,COLOR FROM GSTAPPL_CAR WHERE ID=" + car.getID());
          while (resultSet.next()) {
            StringBuilder logMessage = new StringBuilder();
            logMessage.append(Common.getStr("UserLog.GuestApplTab.SendToApproval.Car", data.getNumber()))
                    .append(" ").append(resultSet.getString("LPNUMBER"));
            String guestParam = resultSet.getString("MODEL");
            if (guestParam != null && !guestParam.isEmpty()) {
              logMessage.append(", ").append(Common.getStr("GuestAppl.Editor.Model")).append(" ").append(guestParam);
            }
            guestParam = resultSet.getString("COLOR");
            if (guestParam != null && !guestParam.isEmpty()) {
              logMessage.append(", ").append(Common.getStr("GuestAppl.Editor.Color")).append(" ").append(guestParam);
            }
            logMessage.append(".");
            UserLog.log(logMessage.toString());
          }
        }
        catch (SQLException ex) {
          Common.logException(ex);
          Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
        }
        finally {
          SqlPool.release(connection);
          connection = null;
        }

      }

      // The summary line uses the same fields and fallbacks as the update log.
      UserLog.log(Common.getStr("UserLog.GuestApplTab.SendToApproval", data.getNumber(),
              UsersList.getUserLogin(data.getOwnerId()),
              data.getComeToId() > 0 ? personalHolder.getById(data.getComeToId()).name : notDefined,
              Common.dateToStr(data.getPeriodBegin()), Common.dateToStr(data.getPeriodEnd()),
              data.getVisitPurpose() != null && !data.getVisitPurpose().isEmpty() ? data.getVisitPurpose() : notDefined,
              data.getVisitPlaceName() != null && !data.getVisitPlaceName().isEmpty() ? data.getVisitPlaceName() : notDefined,
              rules,
              data.getStatus(),
              data.getRouteID() > 0 ? Database.getGuestApplDataHolder().getRouteByID(data.getRouteID()) != null ?
                      Database.getGuestApplDataHolder().getRouteByID(data.getRouteID()).name : notDefined : notDefined
      ));
    }
  }

  /**
   * Checks run in order and stop at the first failure, which has already shown its own message.
   * Guests are checked before cars, then the period, then side parameters.
   */
  private boolean validateBeforeSave() {
    return validateType() &&
      validateCarsAndPeople(people) &&
      validateCarsAndPeople(cars) &&
      validateStartEndDateTime() &&
      validateSideParamValuesEditors();
  }

  /**
   * Accepts only the two known record types.
   */
  private boolean validateType() {
    return type == GuestApplOverviewData.Type.BLACK_LIST || type == GuestApplOverviewData.Type.APPLICATION;
  }

  /**
   * Stops at the first invalid element and shows the message for people or for cars according to
   * its class. Empty lists pass.
   */
  private boolean validateCarsAndPeople(List<GuestApplGuest> list) {
    for (GuestApplGuest obj : list) {
      if (!obj.isValid()) {
        if (obj instanceof GuestApplPerson) {
          Common.info(MainWindow.get(), Common.getStr("GuestAppl.Editor.Info.People"));
        } else if (obj instanceof GuestApplCar) {
          Common.info(MainWindow.get(), Common.getStr("GuestAppl.Editor.Info.Cars"));
        }
        return false;
      }
    }
    return true;
  }

  /**
   * Applies to applications only. Both ends are required, begin must be strictly before end, and
   * end must not be in the past; a begin in the past is accepted. Example: begin and end both at
   * 10:00 on the same day fail with the negative-interval message.
   */
  private boolean validateStartEndDateTime() {
    if (type == GuestApplOverviewData.Type.APPLICATION) {
      Date begin = Common.createDate(periodBeginDate.getSelectedDate(), periodBeginTime.getSelectedTimeAsString(), false);
      Date end = Common.createDate(periodEndDate.getSelectedDate(), periodEndTime.getSelectedTimeAsString(), false);
      Date now = new Date();
      if (begin == null || end == null) {
        Common.info(MainWindow.get(), Common.getStr("GuestAppl.Editor.Info.Period"));
        return false;
      } else if (begin.compareTo(end) >= 0) {
        Common.info(MainWindow.get(), Common.getStr("GuestAppl.Editor.Info.NegativeInterval"));
        return false;
      }
      if (end.before(now)) {
        Common.info(MainWindow.get(), Common.getStr("GuestAppl.Editor.Info.InvalidInterval"));
        return false;
      }
    }
    return true;
  }

  /**
   * All three editors are validated, including hidden ones, and one shared message is shown if any
   * fails.
   */
  private boolean validateSideParamValuesEditors() {
    if (!sideParamValuesEditor.validateEditor() ||
        !sideParamValuesCarsEditor.validateEditor() ||
        !sideParamValuesPeopleEditor.validateEditor()) {
      Common.info(MainWindow.get(), Common.getStr("GuestAppl.Editor.Info.SideParams"));
      return false;
    }
    return true;
  }

}

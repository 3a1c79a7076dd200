/*
 * Swing tab that lists patrol rules inside a date range and edits the selected one: name,
 * description, validity dates, bound employees and devices, per-day time ranges and a maximum
 * interval. Selecting a row loads the full item from the list model's overview entry and fills the
 * right-hand editors. Every editor change sets the shared isModified flag, which enables Apply and
 * Discard. Each action that would leave the current item (selection change, add, filter apply,
 * focus loss) first passes through askToSaveModification. Saving writes the PATROL row, replaces
 * its binding rows, reloads the list, reselects the rule by id and sends an asynchronous message
 * to the server.
 */
package com.zennenia.tc.patrol;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.RestrictedArea;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.Session;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.personal.EmpsChoosePanel;
import com.zennenia.tc.rules.DayListChangeListener;
import com.zennenia.tc.rules.DayListEditor;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DaySelectionListener;
import com.zennenia.tc.rules.DevsChoosePanel;
import com.zennenia.tc.rules.RangesSetEditor;
import com.zennenia.tc.rules.filter.DateRangeFilterPanel;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.SpnxDatePicker;
import com.zennenia.tc.tools.TimeField;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Tab shown by the main window; the window calls onFocusGet and onFocusLost when the tab is
 * entered and left, and it uses isTabDataModified and discardChanges to deal with unsaved edits.
 */
public class PatrolTab extends MainWindowTab {

  // Параметры закладки
  // Имя иконки закладки
  public static String ICON_NAME = "icon-tab-patrol.png";
  // Текст закладки с иконкой
  public static String ICON_TEXT = Common.getStr("PatrolTab.IconText");
  // Текст всплывающей подсказки над закладкой
  public static String TOOLTIP_TEXT = Common.getStr("PatrolTab.Title");

  /**
   * Add is always enabled; delete is enabled only while currentItem is set (see
   * updateControlsState).
   */
  private JButton addButton;
  private JButton delButton;

  /**
   * Its date range limits which rules filterRules loads, with the start truncated and the end
   * rounded up.
   */
  private DateRangeFilterPanel filterPanel;

  /**
   * Single-selection list over dataModel; each confirmed selection change goes to
   * onSelectionChange.
   */
  private JList patrolList;
  /**
   * Holds the lightweight overview entries for the filtered range; the full PatrolItem is built
   * from an entry only when it is selected.
   */
  private PatrolListModel dataModel;

  /**
   * Hidden whenever no rule is loaded, so none of the editors can be used without a currentItem.
   */
  private JPanel itemEditPanel;

  /**
   * Name, description, dates, employees and devices are copied into currentItem only when changes
   * are saved, not while they are typed.
   */
  private RestrictedField nameField;
  private RestrictedArea descArea;
  private SpnxDatePicker startDateField;
  private SpnxDatePicker endDateField;
  private EmpsChoosePanel empsNamePanel;
  private DevsChoosePanel devsNamePanel;

  /**
   * Lists the day entries of currentItem; its selection picks which day rangesSetEditor shows.
   */
  private DayListEditor daysEditor;
  /**
   * Hidden until a day is selected in daysEditor.
   */
  private JPanel dayPanel;
  private RangesSetEditor rangesSetEditor;

  /**
   * The day being edited and its index in currentItem.getDays(); -1 and null mean no day is
   * selected.
   */
  private DayRule currentDay = null;
  private int currentDayIndex = -1;

  // Поле редактирование максимального интервала
  private TimeField maxIntervalField;

  /**
   * Both buttons are enabled exactly when isModified is true, because setModified sets the flag
   * and their state together.
   */
  private JButton applyButton;
  private JButton discardButton;

  /**
   * Full rule loaded from the database for the selected row; null when nothing is selected or
   * after the list is reloaded.
   */
  private PatrolItem currentItem = null;

  /**
   * Unsaved-edit flag; only setModified should change it, so the Apply and Discard buttons stay in
   * step.
   */
  private boolean isModified  = false;

  public PatrolTab() {
    // Строим основную панель вкладки
    setLayout(new BorderLayout());

    // Строим верхнюю панель с кнопками, датафильтром, и т.п.
    JPanel topPanel = new JPanel();
    // Every panel in this tab uses a null layout, so components are placed with absolute setBounds
    // coordinates.
    topPanel.setLayout(null);
    topPanel.setPreferredSize(new Dimension(1000, 55));
    add(topPanel, BorderLayout.NORTH);
    // Кнопка добавления нового правила
    addButton = new JButton(Common.createImageIcon("icon-tab-rules-add.gif"));
    topPanel.add(addButton);
    addButton.setBounds(10, 13, 40, 40);
    addButton.setToolTipText(Common.getStr("RulesTab.add"));
    addButton.setFocusPainted(false);
    addButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent xEvent) {
        onAddClick();
      }
    });
    // Кнопка удаления правила
    delButton = new JButton(Common.createImageIcon("icon-tab-rules-del.gif"));
    topPanel.add(delButton);
    delButton.setBounds(60, 13, 40, 40);
    delButton.setToolTipText(Common.getStr("RulesTab.del"));
    delButton.setFocusPainted(false);
    delButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent xEvent) {
        onDelClick();
      }
    });
    // Отображение фильтра по диапазонам дат
    filterPanel = new DateRangeFilterPanel(Common.getStr("RulesTab.DateRangeFilter.Title"));
    filterPanel.setLayout(null);
    filterPanel.setLocation(115, 6);
    // A filter change passes through onApplyFilterClick, which may ask to save the current rule
    // first.
    filterPanel.addNotifierListener(this::onApplyFilterClick);
    topPanel.add(filterPanel);

    // Центральная часть вкладки представлена списком.
    JPanel xListPanel = new JPanel();
    xListPanel.setLayout(new BorderLayout());
    xListPanel.setBorder(new EmptyBorder(10, 5, 5, 0));
    add(xListPanel, BorderLayout.CENTER);
    // Список правил патрулирования.
    //
    // Используем дополнительную модель данных
    dataModel = new PatrolListModel();
    patrolList = new JList(dataModel);
    patrolList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    patrolList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        // Skips intermediate events while the selection is still being dragged, so the save prompt
        // and item loading run once per final selection.
        if ( !e.getValueIsAdjusting() ) {
          onSelectionChange();
        }
      }
    });
    xListPanel.add(new JScrollPane(patrolList));

    // Правая часть вкладки.
    // Панель для отображения и редактирования основных данных.
    // В этой части закладки отображается общая информация по правилу
    //
    // Создаем основную панель
    JPanel xRightPanel = new JPanel();
    xRightPanel.setLayout(null);
    xRightPanel.setPreferredSize(new Dimension(535, 600));
    add(xRightPanel, BorderLayout.EAST);

    itemEditPanel = new JPanel();
    itemEditPanel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("RulesTab.Edit.Title")));
    itemEditPanel.setLayout(null);
    itemEditPanel.setBounds(5, 5, 525, 595);
    xRightPanel.add(itemEditPanel);

    // Реализуем слушатель, отвечающий за индикацию модификации данных.
    // Он будет устанавливать соответствующий флаг и делать кнопки применения и отмены доступными.
    DocumentListener docListener = new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        setModified(true);
      }

      public void removeUpdate(DocumentEvent e) {
        setModified(true);
      }

      // Attribute-only changes are not counted as edits; only inserted or removed text marks the
      // rule as modified.
      public void changedUpdate(DocumentEvent e) {
      }
    };
    // Панель основных данных по регламенту
    JPanel xMainEditPanel = new JPanel();
    xMainEditPanel.setLayout(null);
    xMainEditPanel.setBounds(10, 20, 500, 500);
    itemEditPanel.add(xMainEditPanel);
    // Имя
    JLabel xNameLabel = new JLabel(Common.getStr("RulesTab.Edit.name"));
    xNameLabel.setBounds(0, 5, 150, 20);
    xNameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    xMainEditPanel.add(xNameLabel);
    // Limited to 50 characters, the same upper bound onAddClick checks for new rule names.
    nameField = new RestrictedField(50);
    nameField.setBounds(160, 5, 335, 20);
    // enableCurrentItemEdition's setText also fires this listener, which is why onSelectionChange
    // clears the flag again afterwards.
    nameField.getDocument().addDocumentListener(docListener);
    xMainEditPanel.add(nameField);
    // Поле для ввода примечаний
    JLabel xDescLabel = new JLabel(Common.getStr("RulesTab.Edit.desc"));
    xDescLabel.setBounds(0, 30, 150, 20);
    xDescLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    xMainEditPanel.add(xDescLabel);
    descArea = new RestrictedArea(0, 0, 500);
    descArea.getDocument().addDocumentListener(docListener);
    descArea.setFont(xNameLabel.getFont());
    JScrollPane xDescScroll = new JScrollPane(descArea);
    xDescScroll.setBounds(160, 30, 335, 60);
    xMainEditPanel.add(xDescScroll);
    // Даты начала и окончания действия правила
    JLabel date1Label = new JLabel(Common.getStr("RulesTab.Edit.date1s"));
    date1Label.setBounds(0, 95, 150, 20);
    date1Label.setHorizontalAlignment(SwingConstants.RIGHT);
    xMainEditPanel.add(date1Label);
    startDateField = new SpnxDatePicker(true, false);
    startDateField.setBounds(160, 95, 150, 25);
    xMainEditPanel.add(startDateField);
    // Keeps the first day of the days editor in step with the start date, so the day list follows
    // the rule's validity period.
    startDateField.addPropertyChangeListener("value", evt -> {
      setModified(true);
      daysEditor.setFirstDay(new Date(startDateField.getSelectedDate().getTime()));
    });
    JLabel date2Label = new JLabel(Common.getStr("RulesTab.Edit.date2"));
    date2Label.setBounds(0, 125, 150, 20);
    date2Label.setHorizontalAlignment(SwingConstants.RIGHT);
    xMainEditPanel.add(date2Label);
    endDateField = new SpnxDatePicker(true, false);
    endDateField.setBounds(160, 125, 150, 25);
    xMainEditPanel.add(endDateField);
    endDateField.addPropertyChangeListener("value", evt -> {
      setModified(true);
      daysEditor.setLastDay(new Date(endDateField.getSelectedDate().getTime()));
    });

    // Панель для отображения списка доступных сотрудников.
    JPanel accessPersonalPanel = new JPanel();
    accessPersonalPanel.setBorder(new TitledBorder(Common.getStr("RulesTab.affectedPersonal")));
    xMainEditPanel.add(accessPersonalPanel);
    accessPersonalPanel.setLayout(null);
    accessPersonalPanel.setBounds(0, 155, 500, 55);
    empsNamePanel = new EmpsChoosePanel(Common.getStr("RulesTab.affectedAccessPoints.edit"), 105);
    accessPersonalPanel.add(empsNamePanel);
    empsNamePanel.setBounds(20, 20, 460, 20);
    empsNamePanel.addNotifierListener(() -> setModified(true));

    // Панель для отображения списка доступных устройств.
    JPanel accessPointsPanel = new JPanel();
    accessPointsPanel.setBorder(new TitledBorder(Common.getStr("RulesTab.affectedAccessPoints")));
    xMainEditPanel.add(accessPointsPanel);
    accessPointsPanel.setBounds(0, 215, 500, 55);
    accessPointsPanel.setLayout(null);
    devsNamePanel = new DevsChoosePanel(Common.getStr("RulesTab.affectedAccessPoints.edit"), 105);
    accessPointsPanel.add(devsNamePanel);
    devsNamePanel.setBounds(20, 20, 460, 20);
    devsNamePanel.addNotifierListener(() -> setModified(true));

    // Группа, позволяющая отображать и редактировать данные по режимам
    JPanel xDaysPanel = new JPanel();
    xDaysPanel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("RulesTab.Edit.days")));
    xDaysPanel.setLayout(null);
    xDaysPanel.setBounds(0, 280, 305, 185);
    xMainEditPanel.add(xDaysPanel);
    daysEditor = new DayListEditor(null, false, false, false, null);
    daysEditor.setBounds(10, 15, 285, 170);
    // The editor's date bounds are seeded from the pickers' current values here, because the
    // property listeners above react only to later changes.
    daysEditor.setFirstDay(new Date(startDateField.getSelectedDate().getTime()));
    daysEditor.setLastDay(new Date(endDateField.getSelectedDate().getTime()));
    xDaysPanel.add(daysEditor);
    daysEditor.addSelectionListener(new DaySelectionListener() {
      public void selectionChanged(int iSelection) {
        onDaySelectionChanged(iSelection);
      }
    });
    daysEditor.addChangeListener(new DayListChangeListener() {
      public void onChanged() {
        setModified(true);
      }
    });

    // Панель, позволяющая задавать и редактировать параметры текущего режима
    dayPanel = new JPanel();
    dayPanel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("RulesTab.Edit.day")));
    dayPanel.setLayout(null);
    dayPanel.setOpaque(false);
    dayPanel.setBounds(310, 280, 190, 185);
    xMainEditPanel.add(dayPanel);
    rangesSetEditor = new RangesSetEditor("");
    rangesSetEditor.setBounds(10, 15, 170, 160);
    dayPanel.add(rangesSetEditor);
    // An edit of the time ranges first tells the days list that the current day entry changed, and
    // then marks the rule as modified.
    rangesSetEditor.addNotifierListener(() -> {
      onDayChanged();
      setModified(true);
    });
    // Панель для редактирования максимального интервала
    JLabel maxIntervalLabel = new JLabel(Common.getStr("PatrolTab.Edit.MaxInterval"));
    maxIntervalLabel.setBounds(0, 470, 295, 20);
    xMainEditPanel.add(maxIntervalLabel);
    maxIntervalField = new TimeField();
    maxIntervalField.setLocation(295, 470);
    // The value is read with getSeconds when the rule is saved.
    maxIntervalField.addEntityListener(e -> {
      setModified(true);
    });
    xMainEditPanel.add(maxIntervalField);

    // Кнопка "Внести изменения"
    applyButton = new JButton(Common.getStr("RulesTab.Edit.apply"));
    itemEditPanel.add(applyButton);
    applyButton.setBounds(10, 555, 140, 30);
    applyButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent xEvent) {
        onApplyClick();
      }
    });
    // Кнопка "Отменить изменения"
    discardButton = new JButton(Common.getStr("RulesTab.Edit.discard"));
    itemEditPanel.add(discardButton);
    discardButton.setBounds(160, 555, 140, 30);
    discardButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent xEvent) {
        onDiscardClick();
      }
    });

    // Обновляем доступность элементов управления параметрами
    updateControlsState();
  }

  /**
   * Asks daysEditor to redraw the entry at currentDayIndex after its ranges were edited; it does
   * nothing when no rule or no day is selected.
   */
  private void onDayChanged() {
    if (currentItem == null)
      return;

    if (currentDayIndex == -1 || currentDay == null) {
      return;
    }

    daysEditor.fireItemChanged(currentDayIndex);
  }

  /**
   * Called by daysEditor with the selected day index, where -1 means no selection. The index is
   * used directly in currentItem.getDays(), so it must match that vector's order. For index 2,
   * currentDay becomes getDays().get(2) and its getIn() ranges are loaded into rangesSetEditor
   * before the day panel is shown.
   */
  protected void onDaySelectionChanged(int iSelection) {
    if (currentItem == null)
      return;

    currentDayIndex = iSelection;

    if (iSelection == -1) {
      currentDay = null;
    } else {
      currentDay = currentItem.getDays().get(iSelection);
    }

    if (iSelection == -1) {
      dayPanel.setVisible(false);
    } else {
      if (currentDay == null) {
        rangesSetEditor.setData(null);
      } else {
        rangesSetEditor.setData(currentDay.getIn());
      }

      dayPanel.setVisible(true);
    }
  }

  // Реакция на нажатие кнопки "Применить изменения"
  private void onApplyClick() {
    // Without a loaded rule there is nothing to save.
    if (currentItem == null)
      return;

    // An end date before the start date cancels the save; isModified stays true, which
    // askToSaveModification treats as a failed save.
    if (endDateField.getSelectedDate().before(startDateField.getSelectedDate())) {
      Common.info(MainWindow.get(),
          Common.getStr("PatrolTab.Apply.Warning.badEndDate"));
      return;
    }
    
    // The id is kept before filterRules reloads the list, so the same rule can be selected again
    // afterwards.
    int id = currentItem.getId();
    currentItemToDb();
    filterRules();
    // currentItemToDb has already cleared isModified, so the selection change this causes reloads
    // the item without asking to save.
    setSelectionById(id);
    setModified(false);
    // Уведомляем сервер об изменении правил
    Message message = new Message();
    try {
      // Tells the server that the patrol rules changed; a buffer overflow here is only logged, and
      // the database changes stay.
      message.putAsyncHeader(324);
      Server.get().sendAsync(message);
    } catch (Message.EndOfBufferException e) {
      Common.logException(e);
    }
  }

  // Сохранить изменения в БД
  private void currentItemToDb() {
    if (currentItem == null)
      return;

    // Собственно сохранение в БД
    rangesSetEditor.stopEditing();

    currentItem.setName(nameField.getText());
    currentItem.setDesc(descArea.getText());
    // The dates are written into the Date objects currentItem already holds through setTime, so
    // any other holder of those objects sees the new values.
    currentItem.getStartDate().setTime((startDateField.getSelectedDate().getTime()));
    currentItem.getEndDate().setTime((endDateField.getSelectedDate().getTime()));
    currentItem.setMaxInterval(maxIntervalField.getSeconds());

    int iRuleId = currentItem.getId();

    SqlConnection xSqlConnection = null;
    try {
      xSqlConnection = SqlPool.alloc();

      StringBuilder sb = new StringBuilder();
      sb.append("UPDATE PATROL SET NAME=?,DESCRIPTION=?");

      // The dates are inserted as quoted literals using Date.toString formatting, while name,
      // description and day data go through bound parameters.
      sb.append(",STARTDATE='").append(currentItem.getStartDate()).append("'");
      sb.append(",ENDDATE='").append(currentItem.getEndDate()).append("'");

      List<Object> xQueryParams = new ArrayList<>();
      xQueryParams.add(currentItem.getName());
      // The description is stored as bytes, not as a text parameter.
      xQueryParams.add(Common.strToBytes(currentItem.getDesc()));

      // NB: заполняем нормальные режимы
      Vector<DayRule> xDays = new Vector<DayRule>();
      xDays = currentItem.getDays();
      // NRULES stores the day count, and each day goes to its own RULEn column as a bound
      // parameter in NORMAL form. For example, two days produce ",NRULES=2,RULE0=?,RULE1=?" and
      // add two byte arrays after the name and description parameters, so the parameter order
      // matches the placeholders.
      sb.append(",NRULES=").append(xDays.size());
      for (int i = 0; i < xDays.size(); ++i) {
        sb.append(",RULE").append(i).append("=?");
        xQueryParams.add(xDays.get(i).getBinData(AccessRule.Type.NORMAL));
      }

      sb.append(", MAX_INTERVAL=").append(currentItem.getMaxInterval());

      sb.append(" WHERE ID=").append(iRuleId);

      xSqlConnection.update(sb.toString(), xQueryParams.toArray());

      Set<Integer> emps = empsNamePanel.getSet();
      // A null set leaves the stored employee bindings as they are; otherwise they are replaced by
      // deleting all rows for the rule and inserting one row per employee id.
      if (emps != null) {
        xSqlConnection.update("DELETE FROM PATROL_EMPBINDINGS WHERE RULE_ID=" + iRuleId);
        // The rule id is fixed into the template and %d takes each employee id in turn.
        String query = "INSERT INTO PATROL_EMPBINDINGS (EMP_ID, RULE_ID) VALUES (%d," + iRuleId + ")";
        for (Integer iEmp : emps) {
          xSqlConnection.update(String.format(query, iEmp));
        }
      }

      ApMask xMask = devsNamePanel.getMask();
      // Device bindings are saved the same way only when the panel returns a mask; ApMask.saveToDb
      // handles the PATROL_DEVBINDINGS rows.
      if (xMask != null) {
        xMask.saveToDb("PATROL_DEVBINDINGS", "RULE_ID", currentItem.getId(), "DEV_ID");
      }
    } catch (Exception xE) {
      Common.error(MainWindow.get(),
          Common.getStr("Common.errorAccessingDb") + ": " + xE);
    } finally {
      // The pooled connection is returned on success and on error alike.
      SqlPool.release(xSqlConnection);
      xSqlConnection = null;
    }

    setModified(false);
  }

  // Реакция на нажатие кнопки "Отменить изменения"
  private void onDiscardClick() {
    if (currentItem == null)
      return;
    // The flag is cleared first so the selection change from setSelectionById does not ask to save
    // the changes being thrown away.
    setModified(false);
    int id = currentItem.getId();
    // Reloading the list and reselecting the same id makes onSelectionChange build the item again
    // from the database, which restores every editor.
    filterRules();
    setSelectionById(id);
    updateControlsState();
  }

  // Реакция на применение фильтра дат
  private void onApplyFilterClick() {
    // askToSaveModification returns false when the pending edits could not be saved, so the filter
    // is applied only after the pending edits are saved or reverted.
    if (!askToSaveModification()) {
      // The filter is applied only after pending edits are saved or reverted.
      return;
    }
    int id = -1;
    if (currentItem != null) {
      id = currentItem.getId();
    }
    // Only when the filter is valid and the list was reloaded is the personal data holder
    // refreshed from the database and its global change event fired.
    if (filterRules()) {
      Database.getPersonalDataHolder().updateFromDb();
      Database.getPersonalDataHolder().fireGlobalChange();
    }
    setModified(false);
    // Clearing currentItem before reselecting lets askToSaveModification pass without a prompt
    // when the selection changes; if the old id is not in the new range, no rule stays selected.
    currentItem = null;
    updateControlsState();
    setSelectionById(id);
  }

  // Обновляет данные вкладки
  private void refresh() {
    // An invalid filter is reset to its default here, unlike filterRules, which only reports the
    // problem.
    if (!filterPanel.checkFilter()) {
      filterPanel.setDefaultFilter();
    }
    filterRules();
    // The list was rebuilt, so the previously loaded item no longer matches a selection and the
    // edit panel is hidden.
    currentItem = null;
    updateControlsState();
    setModified(false);
  }

  // Отфильтровывает (обновляет) список правил по диапазону дат.
  // Возвращает false, если фильтр задан некорректно
  private boolean filterRules() {
    // Применяем фильтр дат
    if (filterPanel.checkFilter()) {
      // Truncating the start and rounding up the end makes both boundary days fully included in
      // the range passed to updateFromDb.
      Date startDate = Common.truncDate(filterPanel.getStartDate());
      Date endDate = Common.roundupDate(filterPanel.getEndDate());
      dataModel.updateFromDb(startDate, endDate);
    } else {
      // Некорректный фильтр: сообщаем пользователю, список не обновляем
      Common.info(MainWindow.get(),
          Common.getStr("RuleDateRangeFilter.Apply.Info.EndDate"));
      return false;
    }
    return true;
  }

  // Этот метод вызывается при создании нового или параметризации существующего
  // режима с периодом, не попадающим в выставленный диапазон дат.
  public void expandFilter(PatrolOverview rule) {
    if (rule == null)
      return;

    if (rule.getStartDate() == null || rule.getEndDate() == null)
      return;

    // These dates are computed before the validity check, but they are used only after the check
    // passes.
    Date startDate = Common.truncDate(filterPanel.getStartDate());
    Date endDate = Common.roundupDate(filterPanel.getEndDate());
    if (!filterPanel.checkFilter()) {
      Common.info(MainWindow.get(),
          Common.getStr("RuleDateRangeFilter.Apply.Info.Filter"));
      filterPanel.setFilterRange(rule.getStartDate(), rule.getStartDate());
      return;
    }
    if (!rule.intersec(startDate, endDate)) {
      boolean bSetStart = false;
      String sAction = "";
      // A rule that ends before the filter starts pulls the start back to the rule's end; a rule
      // that starts after the filter ends pushes the end forward to the rule's start.
      if (rule.getEndDate().before(startDate)) {
        bSetStart = true;
        sAction =
            String.format(Common.getStr("RulesTab.Filtered.ChangeStartDate"),
                Common.dateToStrNoTime(rule.getEndDate()));
      } else if (rule.getStartDate().after(endDate)) {
        bSetStart = false;
        sAction =
            String.format(Common.getStr("RulesTab.Filtered.ChangeEndDate"),
                Common.dateToStrNoTime(rule.getStartDate()));
      }
      if (Common
          .askConfirm(
              MainWindow.get(),
              Common.getStr("RulesTab.Filtered.Title")
                  + "\n"+ sAction)) {
        if (bSetStart) {
          filterPanel.setStartDate(rule.getEndDate());
        } else {
          filterPanel.setEndDate(rule.getStartDate());
        }
      }
    }
  }

  // Обработчик изменения выбора правила в списке
  private void onSelectionChange() {
    // If the user chose to save and the save failed, the selection change is ignored and the old
    // rule stays in the editors.
    if (!askToSaveModification()) {
      return;
    }
    int index = patrolList.getSelectedIndex();
    // A list index of -1 clears the current rule; any other index builds the full item from the
    // overview entry at that position in the model.
    currentItem = (index == -1) ? null : dataModel.getData().get(index).loadItem();

    enableCurrentItemEdition();

    // Filling the editors fired their change listeners, so the modified flag set by that loading
    // is cleared here.
    setModified(false);
    updateControlsState();

  }

  /**
   * The flag and the two buttons are always updated together.
   */
  private void setModified(boolean b) {
    isModified = b;
    applyButton.setEnabled(b);
    discardButton.setEnabled(b);
  }

  // Добавление нового правила для списка и БД
  private void onAddClick() {
    // Предлагаем сохранить изменения текущего правила
    if (!askToSaveModification()) {
      return;
    }

    String sPrompt = Common.getStr("PatrolTab.newRuleName");
    String sName = Common.askForString(MainWindow.get(), sPrompt);

    if (sName == null) {
      return;
    }

    // The 1 to 50 character limit matches the name field's own limit.
    if (sName.length() < 1 || sName.length() > 50) {
      Common.info(MainWindow.get(),
          Common.getStr("RulesTab.badRuleName"));
      return;
    }

    // Добавляем в БД имя и даты правила
    SqlConnection xSqlConnection = null;

    try {
      xSqlConnection = SqlPool.alloc();

      Date xNow = new Date();
      String sDate = Common.formatDate(xNow);
      String sQuery = "INSERT INTO PATROL (NAME,NRULES,STARTDATE,ENDDATE)"
          + " VALUES (?,0,'" + sDate + "', '" + sDate + "' )";
      xSqlConnection.update(sQuery, sName);

      // The new row's id is read on the same connection right after the insert.
      int id = xSqlConnection.queryLastAutoId("PATROL");
      PatrolOverview rule = new PatrolOverview();
      rule.setId(id);
      rule.setName(sName);
      rule.setStartDate(xNow);
      rule.setEndDate(xNow);

      // Расширяем фильтр (если требуется)
      expandFilter(rule);

      // Обновляем список правил
      filterRules();

      // Привязываем к правилу устройства, доступные пользователю
      try {
        Set<Integer> devs = new HashSet<Integer>();
        ApMask xApMask = new ApMask();

        // A user limited to certain access points gets only those devices bound to the new rule;
        // any other user gets every device, through a mask with all bits set.
        if (ActiveUser.getUser().isApRestriction() && ActiveUser.getUser().getApMask() != null) {
          xApMask = ActiveUser.getUser().getApMask();
        } else {
          xApMask.setAll();
        }

        // Only rows of type DEVICE are candidates; each is added if its id is set in the chosen
        // mask, and the HashSet keeps each device id once.
        ResultSet xSqlRes = xSqlConnection.query("SELECT ID FROM DEVICES WHERE TYPE = 'DEVICE'");
        while (xSqlRes.next()) {
          int iAp = xSqlRes.getInt("ID");
          if (xApMask.get(iAp)) {
            devs.add(iAp);
          }
        }

        for (Integer xAp : devs) {
          xSqlConnection.update("INSERT INTO PATROL_DEVBINDINGS (DEV_ID,RULE_ID) VALUES (" + xAp + "," + id + ")");
        }

        // Выбираем только что добавленное правило для дальнейшего его
        // редактирования
        setSelectionById(id);
      } catch (Exception xE) {
        // A failure after the PATROL row was inserted is only logged, and the editor is left with
        // no loaded rule.
        Common.logException(xE);
        currentItem = null;
        updateControlsState();
      }
    } catch (SQLException xE) {
      Common.logException(xE);
      xE.printStackTrace();
      Common.error(MainWindow.get(),
          Common.getStr("Common.errorAccessingDb"));
    } finally {
      SqlPool.release(xSqlConnection);
      xSqlConnection = null;
    }
    // Уведомляем сервер об изменении правил
    Message message = new Message();
    try {
      message.putAsyncHeader(324);
      Server.get().sendAsync(message);
    } catch (Message.EndOfBufferException e) {
      Common.logException(e);
    }
  }

  /**
   * clearSelection first triggers onSelectionChange with index -1, then selecting the found index
   * loads that rule. If the id is not in the current list, the selection stays empty.
   */
  private void setSelectionById(int id) {
    patrolList.clearSelection();
    int index = dataModel.findIndexById(id);
    if (index != -1) {
      patrolList.setSelectedIndex(index);
    }
  }

  // Предлагает сохранить изменения текущего правила
  private boolean askToSaveModification() {
    if (currentItem == null) {
      return true;
    }

    if (isModified) {
      if (Common.askConfirm(this,
            Common.getStr("RulesTab.saveChanges"),
            Common.getStr("RulesTab.currentItemModified"))) {
        onApplyClick();
        if (isModified) {
          return false;
        }
      } else {
        currentItem.updateFromDb();
        updateControlsState();
      }
      setModified(false);
    }

    return true;
  }

  // Обновляем доступность элементов управления
  private void updateControlsState() {
    boolean bItemSelected = currentItem != null;

    addButton.setEnabled(true);
    delButton.setEnabled(bItemSelected);
    itemEditPanel.setVisible(bItemSelected);
  }

  // Обработчик нажатия кнопки "Удалить режим"
  private void onDelClick() {
    if (currentItem == null) {
      return;
    }

    if (!Common.askConfirm(this,
          Common.getStr("RulesTab.delete") + "\"" + currentItem.getName() + "\" ?",
          Common.getStr("RulesTab.deleteTitle"))) {
      return;
    }

    SqlConnection xSqlConnection = null;

    try {
      xSqlConnection = SqlPool.alloc();
      int id = currentItem.getId();
      // Pending edits are dropped before deleting, so later selection changes do not try to save a
      // removed rule.
      setModified(false);

      int count = 0;
      ResultSet xSqlRes = xSqlConnection.query("SELECT COUNT(*) AS R FROM PATROL_EMPBINDINGS WHERE RULE_ID=" + id);
      if (xSqlRes.next()) {
        count = xSqlRes.getInt("R");
      }
      if (count != 0) {
        // К правилу привязаны сотрудники: запрашиваем подтверждение
        if (!Common.askConfirm(this,
            Common.getStr("RulesTab.deleteNonEmpty"),
            Common.getStr("RulesTab.deleteTitle"))) {
          // Refusing the second question leaves the rule and its bindings untouched; the modified
          // flag was already cleared above.
          return;
        }
      }

      String query = "DELETE FROM PATROL WHERE ID=" + id;
      xSqlConnection.update(query);

      query = "DELETE FROM PATROL_EMPBINDINGS WHERE RULE_ID=" + id;
      xSqlConnection.update(query);

      query = "DELETE FROM PATROL_DEVBINDINGS WHERE RULE_ID=" + id;
      xSqlConnection.update(query);

      filterRules();
    } catch (Exception e) {
      e.printStackTrace();
      Common.error(MainWindow.get(),
          Common.getStr("Common.errorAccessingDb") + ": " + e);
      return;
    } finally {
      SqlPool.release(xSqlConnection);
      xSqlConnection = null;
    }
  }

  @Override
  public JPanel getTabPanel() {
    return this;
  }

  @Override
  public void onFocusGet() {
    // Reloads the list for the current filter before trying to restore the saved selection.
    refresh();

    // Дополнительно производим выборку ранее выбранного элемента
    // в списке
    patrolList.clearSelection();

    // The id stored by onFocusLost is used again; a value that is not a number is only logged.
    String selection = Session.getParam("PatrolTab.Selection");

    if (selection != null) {
      try {
        int id = Integer.parseInt(selection);
        setSelectionById(id);
      } catch (Exception e) {
        Common.logException(e);
      }
    }

  }

  @Override
  public void onFocusLost() {
    // If a pending save fails, the list and selection are kept so the user can still correct the
    // rule.
    if (!askToSaveModification()) {
      return;
    }

    int id = -1;
    int idx = patrolList.getSelectedIndex();
    // The index bounds check guards against a selection that no longer matches the model's data.
    if (idx >= 0 && idx < dataModel.getData().size()) {
      id = dataModel.getData().get(idx).getId();
    }
    if (id != -1) {
      Session.setParam("PatrolTab.Selection", Integer.toString(id));
    }

    // Освобождаем ресурсы, занятые основным списком
    dataModel.getData().clear();
    patrolList.clearSelection();
  }

  @Override
  public boolean isTabDataModified() {
    return isModified;
  }

  @Override
  public void discardChanges() {
    // Uses the same reload-and-reselect path as the Discard button.
    onDiscardClick();
  }

  // Подготовить правую панель для редактирования указанного режима
  private void enableCurrentItemEdition() {
    if (currentItem == null) {
      return;
    }

    nameField.setText(currentItem.getName());
    descArea.setText(currentItem.getDesc());

    startDateField.setSelectedDate(currentItem.getStartDate());
    endDateField.setSelectedDate(currentItem.getEndDate());

    maxIntervalField.setSeconds(currentItem.getMaxInterval());

    daysEditor.setData(currentItem.getDays(), false);

    // A day's ranges are shown only after a day is picked in daysEditor.
    dayPanel.setVisible(false);

    // Загрузка точек доступа
    ApMask xMask = null;
    try {
      xMask = new ApMask();
      xMask.loadFromDb("PATROL_DEVBINDINGS", "RULE_ID",
          Integer.toString(currentItem.getId()), "DEV_ID", true);
      if (ActiveUser.getUser().isApRestriction() && ActiveUser.getUser().getApMask() != null) {
        int[] mask = xMask.toIntArray();
        for (int i = 0; i < mask.length; i++) {
          ApMask apMask = ActiveUser.getUser().getApMask();
          if (!apMask.get(mask[i])) {
            xMask.set(mask[i], false);
          }
        }
      }
    } catch (SQLException e) {
      Common.logException(e);
      e.printStackTrace();
    }
    devsNamePanel.setMask(xMask);

    // Загрузка сотрудников
    Set<Integer> emps = new HashSet<Integer>();
    ResultSet result;
    SqlConnection connection = null;
    try {
      connection = SqlPool.alloc();
      result = connection.query("SELECT EMP_ID FROM PATROL_EMPBINDINGS WHERE RULE_ID=" + currentItem.getId());
      while (result.next()) {
        emps.add(result.getInt("EMP_ID"));
      }
    } catch (SQLException e) {
      Common.logException(e);
      e.printStackTrace();
    } finally {
      SqlPool.release(connection);
      connection = null;
    }
    // The set is given to the panel even when the query failed, and may then be empty.
    empsNamePanel.setSet(emps);
  }
}

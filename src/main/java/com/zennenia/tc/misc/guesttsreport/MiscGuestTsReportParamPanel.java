/*
 * Builds the parameter form for the guest passes report: a period panel, a guest-only person
 * filter, a read-only access-rules field with a picker button, a positive integer interval field
 * and a pair of sort radio buttons. Components are placed by absolute coordinates, with a running
 * y offset that moves down by each row's height plus 5 pixels, and the panel's own size comes from
 * the final offset. The chosen rule ids live in rulesSet, which is replaced when the rules dialog
 * is confirmed; updateRulesField then looks up their names in ACCESSRULES for display. The report
 * side reads the choices back through getRulesOrgs, getInterval and isSortByArrive.
 */
package com.zennenia.tc.misc.guesttsreport;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.personal.PersonalTypeFilter;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reports.fw2.IdFilterParamPanelSetEditor;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.rules.GuestRulesSelDialog;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.text.NumberFormatter;

/**
 * Параметры построения отчета "Проходы гостей" в разделе инструментов
 */
public class MiscGuestTsReportParamPanel extends ReportParamPanel
{
  /**
   * Панель выбора гостевики
   */
  private IdFilterParamPanel        empFilterPanel;

  /**
   * Идентификаторы выбранных правил доступа
   */
  private HashSet<Integer>          rulesSet;

  /**
   * Поле для отображения выбранных правил
   */
  private JTextField                rulesField;

  /**
   * Интервал внутри шаблона
   */
  private JFormattedTextField  intervalField;

  /**
   * Флаг - сортировать по времени прихода
   */
  private JRadioButton              sortArriveRadio;

  /**
   * Флаг - сортировать по времени ухода
   */
  private JRadioButton              sortDepartRadio;


 
  
  /**
   * With the layout manager removed, every child needs an explicit setBounds, and y always holds
   * the top of the next free row.
   */
  public MiscGuestTsReportParamPanel()
  {
    // Отменяем менеджер размещения, вместо этого располагаем компоненты
    // в рамках текущей формы
    setLayout(null);

    //------------
    // Период отчета
    //-------------

    int y = 0;

    // createPeriodPanel assigns periodPanel, so its height can only be read after this call.
    createPeriodPanel(y);
    y += periodPanel.getHeight() + 5;
    
    //-------------
    // Версия правил
    //-------------

    rulesSet = new HashSet<Integer>();


    //-------------
    // Выбор фильтра гостей
    //-------------

    empFilter = new IdFilter();
    // The filter starts with an empty id set, which the filter panel then shows and edits.
    empFilter.setIdSet(new HashSet<Integer>());

    IdFilterParamPanelSetEditor xEmpSetEditor = new IdFilterParamPanelSetEditor()
    {
      @Override
      public void onEditIdSet(Set<Integer> set)
      {
        // A fresh type filter with guests included is built for each edit request and passed with
        // the edited set to editEmpIdSet, so the picker it opens offers guests.
        PersonalTypeFilter xGuestFilter = new PersonalTypeFilter();

        xGuestFilter.setIncludeGuest(true);
        
        editEmpIdSet(set, xGuestFilter);
      }
    };

    empFilterPanel = new IdFilterParamPanel(
      Common.getStr("ReportParamPanel.EmpIdFilter.Title"),
      Common.getStr("ReportParamPanel.OwnerIdFilter.Off"),
      Common.getStr("ReportParamPanel.OwnerIdFilter.On"),
      null, xEmpSetEditor);

    // Binds the panel to the same empFilter object, so edits made through the panel land in that
    // filter.
    empFilterPanel.setIdFilter(empFilter);

    add(empFilterPanel);

    // The panel's own width and height are kept; only its position is set here.
    empFilterPanel.setBounds(0, y, empFilterPanel.getWidth(), empFilterPanel.getHeight());

    y += empFilterPanel.getHeight() + 5;


    //------------
    // Контрол просмотра и редактирования списка пр.
    //------------
    
    rulesField = new TextFieldWithContextMenu();

    rulesField.setBounds(0, y, 250, 20);

    add(rulesField);

    // The field only shows rule names, so the button below is the sole way to change rulesSet.
    rulesField.setEditable(false);
    rulesField.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));


    JButton xOrgsRulesButton = new JButton(Common.getStr("MiscGuestTsReport.RulesOrgs"));

    // The button sits right after the 250-pixel field, spanning x 250 to 450, which matches the
    // panel width set at the end.
    xOrgsRulesButton.setBounds(250, y, 200, 20);

    add(xOrgsRulesButton);

    xOrgsRulesButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        GuestRulesSelDialog frame = new GuestRulesSelDialog(
          MainWindow.get(), Common.getStr("MiscGuestTsReport.RulesChooserTitle"));

        // execute receives the current rulesSet and its result gates the update: when it returns
        // false, rulesSet and the field are left as they were.
        if(frame.execute(rulesSet))
        {
          // Редактирование было подтверждено
          
          rulesSet = frame.getSelectedRulesIdSet();

          // The field text is rebuilt only after rulesSet has been replaced, so it always reflects
          // the confirmed selection.
          updateRulesField();
        }
      }
    });

    y += xOrgsRulesButton.getHeight() + 5;

    //--------------------
    // Интервал внутри шаблона
    //--------------------

    JLabel xIntervalLabel = new JLabel(Common.getStr("MiscGuestTsReport.Interval"));

    xIntervalLabel.setBounds(0, y, 150, 20);

    add(xIntervalLabel);

    // Устанавливаем формат интервала, состоящий только из цифр
    
    NumberFormat xNFormat = NumberFormat.getInstance();

    // Integer-only parsing plus the minimum of 1 below make the formatter refuse zero, negatives
    // and fractions.
    xNFormat.setParseIntegerOnly(true);

    NumberFormatter xNF = new NumberFormatter(xNFormat);

    xNF.setMinimum(1);

    intervalField = new JFormattedTextField(xNF);
    intervalField.setBounds(150, y, 100, 20);

    add(intervalField);

    // The initial text 1 matches the fallback value that getInterval returns.
    intervalField.setText("1");

    y += xIntervalLabel.getHeight() + 5;


    //------------
    // Вариант сортировки отчета
    //------------

    JLabel xSortLabel = new JLabel(Common.getStr("MiscGuestTsReport.Sort"));

    xSortLabel.setBounds(0, y, 100, 20);
    
    add(xSortLabel);

    sortArriveRadio = new JRadioButton(Common.getStr("MiscGuestTsReport.Sort.Arrive"));
    sortDepartRadio = new JRadioButton(Common.getStr("MiscGuestTsReport.Sort.Depart"));

    // The group makes the two choices exclusive, and arrive is preselected, so one of them is
    // selected from the start.
    ButtonGroup xBG = new ButtonGroup();

    xBG.add(sortArriveRadio);
    xBG.add(sortDepartRadio);

    add(sortArriveRadio);
    add(sortDepartRadio);

    sortArriveRadio.setSelected(true);

    sortArriveRadio.setBounds(100, y, 170, 20);
    sortDepartRadio.setBounds(270, y, 150, 20);

    y += xSortLabel.getHeight() + 5;

    // Width 450 matches the right edge of the rules button; the height adds a 10-pixel margin
    // below the last row.
    setSize(450, y + 10);
  }

  /**
   * Обновляем поле выбранных правил
   */
  private void updateRulesField()
  {
    // With no rules chosen, the placeholder text is shown, the tooltip is cleared and no database
    // connection is taken.
    if(rulesSet == null || rulesSet.size() < 1)
    {
      // Правила не указаны
      
      rulesField.setText(Common.getStr("GuestMngTab.GuestPanel.Rules.NotSpecified"));
      rulesField.setToolTipText(null);
      return;
    }

    SqlConnection xSqlConnection = null;

    try 
    {
      // The pooled connection is returned in finally on both the success and the exception path.
      xSqlConnection = SqlPool.alloc();
      
      //---------------
      // Строим разделенный запятыми список названий правил
      // для отображения в поле и в виде подсказки.
      //---------------

      String   s;
      ResultSet xSqlres;

      {
        StringBuilder sb = new StringBuilder();

        // Builds a comma-separated id list; a comma goes before every id except the first,
        // detected by the builder still being empty. For example, ids {3, 7} give "3,7", in
        // HashSet iteration order.
        for (int ruleId : rulesSet)
        {
          if (!sb.toString().equals(""))
            sb.append(",");
          sb.append(ruleId);
        }

        // Names come back in the order the database returns them, not in set order, and ids
        // without a matching row add nothing.
        xSqlres = xSqlConnection.query("SELECT NAME FROM ACCESSRULES WHERE ID IN (" + sb.toString() + ")");

        // The builder is reused to join the names with the same first-element rule, e.g.
        // "Day,Night".
        sb = new StringBuilder();
        
        while (xSqlres.next())
        {
          if (!sb.toString().equals(""))
            sb.append(",");
          sb.append(xSqlres.getString("NAME"));
        }

        s = sb.toString();
      }

      rulesField.setText(s);

      // Сдвиг в начало поля
      rulesField.setCaretPosition(0);
      // The full list also goes into the tooltip because it may not fit in the 250-pixel field.
      rulesField.setToolTipText(s);
    }
    catch(Exception xE)
    {
      // Any failure while querying is logged and then reported to the user as a database access
      // error.
      Common.logException(xE);
      Common.fatalError(
        MainWindow.get(),
        Common.getStr("Common.errorAccessingDb"));
    }
    finally
    {
      SqlPool.release(xSqlConnection);
      xSqlConnection = null;
    }
  }

  /**
   * Возвращает текущий набор выбранных правил
   */
  public Set<Integer> getRulesOrgs()
  {
    // Returns the set last returned by the rules dialog, or the empty set created in the
    // constructor if no choice was ever confirmed.
    return rulesSet;
  }

  /**
   * Возвращает интервал внутри шаблона
   */
  public Integer getInterval()
  {
    int iInterval = 1;

    try
    {
      // Parses the raw field text rather than the formatter's value; text that is not a plain int
      // is logged, and the default 1 is returned.
      iInterval = Integer.parseInt(intervalField.getText());
    }
    catch(NumberFormatException xNFE)
    {
      Common.logException(xNFE);
    }
    
    return iInterval;
  }

  /**
   * Возвращает флаг - сортировать по времени прихода
   */
  public boolean isSortByArrive()
  {
    // Because the button group always keeps one of the two selected here, false means sort by
    // departure.
    return sortArriveRadio.isSelected();
  }
}

/*
 * Filter form for the IGS registry table, with a combo listing every IgsRegistry.CardField, two
 * optional bound fields and an Apply button. Choosing MF_UID switches both validators to hex
 * input, and any combo change or text edit enables Apply. applyFilterToRegistry validates both
 * fields and parses each non-empty one in base 16 for MF_UID or base 10 otherwise, keeping
 * Long.MIN_VALUE for an empty field. It then has the registry load by that field and range,
 * through a wait dialog when Apply is pressed and directly when setRegistry attaches a registry.
 * Nothing is loaded until setRegistry has been called.
 */
package com.zennenia.tc.misc.igs;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Панель фильтра для отбора карт реестра
 */
class IgsRegistryFilterPanel extends JPanel
{
  /**
   * Содержимое таблицы, к которой прикреплена данная панель
   */
  private IgsRegistry registry = null;
  
  /**
   * Поле выбора поиска данных, ComboBox
   */
  private JLabel            selectByLabel;
  private FilterableComboBox selectByCombo;

  /**
   * Поле Range1
   */
  private JLabel    range1Label;
  private JTextField     range1Field;
  private IntValueTextFieldValidator range1Validator;

  /**
   * Поле Range2
   */
  private JLabel    range2Label;
  private JTextField     range2Field;
  private IntValueTextFieldValidator range2Validator;

  /**
   * Кнопка Apply
   */
  private JButton applyButton;

  
  public IgsRegistryFilterPanel() 
  {

    this.setBorder(new TitledBorder(Common.getStr("MiscIgs.IgsRegistryFilterPanel.Title")));

    this.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();

    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.WEST;
    
    c.insets.left = 2;
    c.insets.bottom = 2;
    c.insets.right = 2;

    selectByLabel = new JLabel(Common.getStr("MiscIgs.IgsRegistryFilterPanel.SelectBy"));
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 1;
    c.gridheight = 1;
    add(selectByLabel, c);

    selectByCombo = new FilterableComboBox();
    c.gridx = 1;
    c.gridy = 0;
    c.gridwidth = 1;
    c.gridheight = 1;
    add(selectByCombo, c);

    range1Label = new JLabel(Common.getStr("MiscIgs.IgsRegistryFilterPanel.Range1"));
    c.gridx = 0;
    c.gridy = 1;
    c.gridwidth = 1;
    c.gridheight = 1;
    add(range1Label, c);

    range1Field = new TextFieldWithContextMenu();
    c.gridx = 1;
    c.gridy = 1;
    c.gridwidth = 1;
    c.gridheight = 1;
    add(range1Field, c);

    range2Label = new JLabel(Common.getStr("MiscIgs.IgsRegistryFilterPanel.Range2"));
    c.gridx = 0;
    c.gridy = 2;
    c.gridwidth = 1;
    c.gridheight = 1;
    add(range2Label, c);

    range2Field = new TextFieldWithContextMenu();
    c.gridx = 1;
    c.gridy = 2;
    c.gridwidth = 1;
    c.gridheight = 1;
    add(range2Field, c);

    applyButton = new JButton(Common.getStr("MiscIgs.IgsRegistryFilterPanel.Apply"));
    c.gridx = 2;
    c.gridy = 2;
    c.gridwidth = 1;
    c.gridheight = 1;
    add(applyButton, c);

    // This empty panel at column 3, row 3 absorbs the spare width and height, which keeps the
    // controls at the top-left.
    JPanel p = new JPanel();
    c.gridx = 3;
    c.gridy = 3;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.weightx = 1;
    c.weighty = 1;
    add(p, c);

    setPreferredSize(new Dimension(1000, 100));
    
    // The combo lists the fields in enum declaration order.
    for(IgsRegistry.CardField x: IgsRegistry.CardField.values())
    {
      selectByCombo.addItem(x);
    }

    // Создаем валидаторы и хэндлеры

    range1Validator = new IntValueTextFieldValidator();
    range1Validator.setMin(0L);
    range1Validator.setMax(Long.MAX_VALUE);
    // An empty field is valid and means that bound was not entered.
    range1Validator.allowEmptyValue(true);
    range1Validator.bindTo(range1Field);
    
    range2Validator = new IntValueTextFieldValidator();
    range2Validator.setMin(0L);
    range2Validator.setMax(Long.MAX_VALUE);
    range2Validator.allowEmptyValue(true);
    range2Validator.bindTo(range2Field);

    // Runs after the combo is filled, so hex mode matches whichever field is selected at start.
    updateValidators();
    
    // Apply starts disabled because setRegistry loads the initial filter without it.
    applyButton.setEnabled(false);

    // Changing the selected field switches hex input on or off before Apply is enabled.
    selectByCombo.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent e) 
      {
        // Обновляем разрешение ввода 16-ричной строки
        
        updateValidators();

        // Включаем кнопку Apply
        
        applyButton.setEnabled(true);
      }
    });
    
    DocumentListener dl = new DocumentListener()
    {
      public void insertUpdate(DocumentEvent e) 
      {
        applyButton.setEnabled(true);
      }
      public void removeUpdate(DocumentEvent e) 
      {
        applyButton.setEnabled(true);
      }
      public void changedUpdate(DocumentEvent e) 
      {
      }
    };

    range1Field.getDocument().addDocumentListener(dl);
    range2Field.getDocument().addDocumentListener(dl);

    applyButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) 
      {
        // Применяем указанный фильтр к таблице
        
        applyFilterToRegistry(true);

        // Apply stays disabled until the next combo or text change.
        applyButton.setEnabled(false);
      }
    });
  }

  /**
   * Установка таблицы
   */
  public void setRegistry(IgsRegistry registry) 
  {
    this.registry = registry;

    // Loads the table immediately with the current form values, without a wait dialog.
    applyFilterToRegistry(false);
  }

  /**
   * Обновляет поля ввода, разрешение ввода 
   * 16-ричной строки
   */
  private void updateValidators() 
  {
    // Hex input is allowed only when MF_UID is selected; the enum constant is compared by
    // identity.
    boolean allowHex = (selectByCombo.getSelectedItem() == IgsRegistry.CardField.MF_UID);
    
    range1Validator.allowHexValue(allowHex);
    range2Validator.allowHexValue(allowHex);
  }

  /**
   * Обновляет содержимое таблицы согласно текущему
   * интерфейсу ввода
   */
  private void applyFilterToRegistry(boolean showLazyProgress) 
  {
    // Before setRegistry has been called there is no table to load.
    if(registry == null)
      return;
    
    // Проверяем поля ввода
    
    if(! range1Validator.validate()) 
    {
      // Shows an error and stops; range2 is checked only after range1 passes.
      Common.error(MainWindow.get(), Common.getStr("MiscIgs.IgsRegistryFilterPanel.Range1.notValid"));
      return;
    }

    if(! range2Validator.validate()) 
    {
      Common.error(MainWindow.get(), Common.getStr("MiscIgs.IgsRegistryFilterPanel.Range2.notValid"));
      return;
    }

    // Для уверенности - повторяя проверку - переносим данные
    // из полей ввода в переменные  

    IgsRegistry.CardField cardField = (IgsRegistry.CardField)selectByCombo.getSelectedItem();
    // Long.MIN_VALUE is kept for an empty field, so the registry receives that value when a bound
    // is left blank.
    long range1 = Long.MIN_VALUE;
    long range2 = Long.MIN_VALUE;

    
    try
    {
      String s = range1Field.getText().trim();
      
      if(s.length() > 0)
      {
        // For MF_UID the text is read as hex, e.g. "FF" gives 255; for other fields it is read as
        // decimal.
        range1 = Long.parseLong(
          s, 
          ((cardField == IgsRegistry.CardField.MF_UID) ? 16 : 10));
      }
      
      s = range2Field.getText().trim();
      
      if(s.length() > 0)
      {
        range2 = Long.parseLong(
          s, 
          ((cardField == IgsRegistry.CardField.MF_UID) ? 16 : 10));
      }
    }
    catch(Exception e) 
    {
      // A parse failure after passing validation is reported as an internal error with the
      // exception text.
      Common.fatalError(MainWindow.get(), Common.getStr("Common.genericInternalError") + "\n" + e);
    }

    // Применяем фильтр к таблице
    
    final long range1Final = range1;
    final long range2Final = range2;

    if(showLazyProgress)
    {
      // The wait-dialog path is used only for loads started by the Apply button.
      registry.loadWithWaitDialog(
        MainWindow.get(),
        cardField, range1, range2);
    }
    else
    {
      // The direct path is used when setRegistry triggers the load, so no wait dialog is shown.
      registry.load(
        cardField, range1, range2);
    }
  }
}

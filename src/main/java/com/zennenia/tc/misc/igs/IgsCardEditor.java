/*
 * Edits the three numeric fields of one IgsCard in a small grid with OK and Cancel buttons.
 * setCard copies the card into the text fields while change handling is suppressed; after that,
 * each typed change re-runs the three validators to enable OK and also enables Cancel. Cancel
 * reloads the fields from the held card. OK builds a new card with the same id, parses MF_UID as
 * hex and the other two fields as decimal, then updates or inserts the database row depending on
 * whether the id is positive. Only when that save succeeds does it replace the held card and
 * notify listeners with the old and new values.
 */
package com.zennenia.tc.misc.igs;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Панель для работы с данными учетки
 */
class IgsCardEditor extends JPanel
{
  /**
   * Поле MF_UID
   */
  private JLabel    mfUidLabel;
  private JTextField     mfUidField;
  private IntValueTextFieldValidator mfUidValidator;

  /**
   * Поле MF_DATA
   */
  private JLabel    mfDataLabel;
  private JTextField     mfDataField;
  private IntValueTextFieldValidator mfDataValidator;

  /**
   * Поле MS_DATA
   */
  private JLabel    msDataLabel;
  private JTextField     msDataField;
  private IntValueTextFieldValidator msDataValidator;

  /**
   * Ok и Cancel
   */
  private JButton okButton;
  private JButton cancelButton;

  /**
   * Текущий редактируемый объект
   */
  private IgsCard card = null;
  
  /**
   * Слушатели событий изменения данных
   */
  private ArrayList<Listener> listeners = new ArrayList<Listener>();


  /**
   * Интерфейс слушателя событий изменения данных в поле
   */
  public static interface Listener
  {
    /**
     * Called only after a successful save, with the card held before OK and the new instance;
     * oldValue is never null here because onOkClick returns early without a card.
     */
    void onCardChanged(IgsCard oldValue, IgsCard newValue);
  }

  /**
   * Флаг: true - в текущий момент выполняем программное
   * изменение содержимого панели ввода/вывода. При этом нам
   * не нужно оповещать всех слушателей об этом и вообще какие-либо
   * изменения IgsCard делать не нужно
   */
  private boolean ignoreChangeNotifications = false;

  public IgsCardEditor()
  {


    this.setBorder(new TitledBorder(Common.getStr("MiscIgs.IgsCardEditor.Title")));

    this.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();

    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.WEST;
    
    c.insets.left = 2;
    c.insets.bottom = 2;
    c.insets.right = 2;

    mfUidLabel = new JLabel(IgsRegistry.CardField.MF_UID.toString() + ":");
    // The minimum width is pinned to the preferred width so the first label column does not
    // collapse when space is tight.
    mfUidLabel.setMinimumSize(mfUidLabel.getPreferredSize());
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 1;
    c.gridheight = 1;
    add(mfUidLabel, c);

    mfUidField = new TextFieldWithContextMenu();
    c.gridx = 1;
    c.gridy = 0;
    c.gridwidth = 2;
    c.gridheight = 1;
    add(mfUidField, c);

    mfDataLabel = new JLabel(IgsRegistry.CardField.MF_DATA.toString() + ":");
    c.gridx = 0;
    c.gridy = 1;
    c.gridwidth = 1;
    c.gridheight = 1;
    add(mfDataLabel, c);

    mfDataField = new TextFieldWithContextMenu();
    c.gridx = 1;
    c.gridy = 1;
    c.gridwidth = 2;
    c.gridheight = 1;
    add(mfDataField, c);

    msDataLabel = new JLabel(IgsRegistry.CardField.MS_DATA.toString() + ":");
    c.gridx = 0;
    c.gridy = 2;
    c.gridwidth = 1;
    c.gridheight = 1;
    add(msDataLabel, c);

    msDataField = new TextFieldWithContextMenu();
    c.gridx = 1;
    c.gridy = 2;
    c.gridwidth = 2;
    c.gridheight = 1;
    add(msDataField, c);

    okButton = new JButton(Common.getStr("Common.ok"));
    c.gridx = 1;
    c.gridy = 3;
    c.gridwidth = 1;
    c.gridheight = 1;
    add(okButton, c);

    cancelButton = new JButton(Common.getStr("Common.cancel"));
    c.gridx = 2;
    c.gridy = 3;
    c.gridwidth = 1;
    c.gridheight = 1;
    add(cancelButton, c);

    // This empty panel at column 3, row 4 takes all spare weight, which pushes the form to the
    // top-left corner.
    JPanel p = new JPanel();
    c.gridx = 3;
    c.gridy = 4;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.weightx = 1;
    c.weighty = 1;
    add(p, c);

    // Sets the preferred width of the field column, which the MF_DATA and MS_DATA fields share
    // through their common span.
    mfUidField.setPreferredSize(new Dimension(150, 20));
    setPreferredSize(new Dimension(1000, 130));
    
    // Создаем валидаторы и хэндлеры

    mfUidValidator = new IntValueTextFieldValidator();
    mfUidValidator.setMin(0L);
    // MF_UID accepts hex input and is capped at 0x00FFFFFFFFFFFFFF, the largest value that fits in
    // seven bytes.
    mfUidValidator.setMax(0x00FFFFFFFFFFFFFFL);
    mfUidValidator.allowHexValue(true);
    mfUidValidator.bindTo(mfUidField);
    
    mfDataValidator = new IntValueTextFieldValidator();
    mfDataValidator.setMin(1L);
    // MF_DATA takes decimal values from 1 up to 0xFFFFFFFF, the unsigned 32-bit range without
    // zero.
    mfDataValidator.setMax(0xFFFFFFFFL);
    mfDataValidator.bindTo(mfDataField);

    msDataValidator = new IntValueTextFieldValidator();
    msDataValidator.setMin(1L);
    // MS_DATA takes any positive long.
    msDataValidator.setMax(Long.MAX_VALUE);
    msDataValidator.bindTo(msDataField);

    
    // Обновляем состояние кнопок и хэндлеры
    
    okButton.setEnabled(false);
    cancelButton.setEnabled(false);

    // Text inserts and removals both go to onDataChanged; attribute-only changes are not edits of
    // the value.
    DocumentListener dl = new DocumentListener()
    {
      public void insertUpdate(DocumentEvent e) { onDataChanged();  }
      public void removeUpdate(DocumentEvent e) { onDataChanged(); }
      public void changedUpdate(DocumentEvent e) 
      {
        // Атрибутные изменения игнорируются
      }
    };

    mfUidField.getDocument().addDocumentListener(dl);
    mfDataField.getDocument().addDocumentListener(dl);
    msDataField.getDocument().addDocumentListener(dl);

    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { onOkClick(); }
    });
    
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { onCancelClick(); }
    });
  }

  /**
   * Задает текущую редактируему учетку
   */
  public void setCard(IgsCard card) 
  {
    // A null card is accepted; dataToControls then leaves the fields as they are, and only the
    // buttons are reset.
    this.card = card;
    
    // Переносим в поля ввода/вывода
    
    dataToControls();
    
    // Деактивируем кнопки
    
    okButton.setEnabled(false);
    cancelButton.setEnabled(false);
  }
  
  /**
   * Ставит нового слушателя событий
   */
  public void addListener(Listener l) 
  {
    listeners.add(l);
  }

  /**
   * Перенос данных в поля ввода/вывода
   */
  private void dataToControls() 
  {
    if(card == null)
      return;

    // setText fires remove and insert events synchronously, so the flag has to be raised around
    // these calls to keep them from enabling the buttons.
    ignoreChangeNotifications = true;
    
    // onOkClick reads this field back in base 16, so the text produced here has to parse in that
    // base.
    mfUidField.setText(IgsRegistry.CardField.MF_UID.valueToDbString(card.mfUid));
    mfDataField.setText(Long.toString(card.mfData));
    msDataField.setText(Long.toString(card.msData));

    ignoreChangeNotifications = false;
  }
  
  /**
   * Событие - изменились данные
   */
  private void onDataChanged() 
  {
    if(ignoreChangeNotifications)
      return;
    
    // OK is enabled only while all three fields validate; && stops at the first failing validator,
    // so the rest are not run for that change.
    okButton.setEnabled(
      mfUidValidator.validate() && 
      mfDataValidator.validate() && 
      msDataValidator.validate());
    
    // Cancel is enabled on any edit, even an invalid one, so the user can always revert.
    cancelButton.setEnabled(true);
  }
  
  /**
   * Событие - нажата кнопка Cancel
   */
  private void onCancelClick() 
  {
    // Restores the fields from the held card; the ignore flag inside keeps this from re-enabling
    // the buttons.
    dataToControls();

    okButton.setEnabled(false);
    cancelButton.setEnabled(false);
  }
  
  /**
   * Событие - нажата кнопка Ok
   */
  private void onOkClick() 
  {
    IgsCard oldValue = card;
    // Without a card there is nothing to save or to report to listeners.
    if(oldValue == null)
      return;
    // A new object is filled instead of changing the held card, so the old card stays intact for
    // listeners and if the save fails.
    IgsCard newValue = new IgsCard();

    // На всякий случай, try/catch - но данные уже должны 
    // были проверяться валидаторами
    
    try 
    {
      // Поле id копируем
      newValue.id = oldValue.id;
      
      // Обновляем остальные
      newValue.mfUid = Long.parseLong(mfUidField.getText().trim(), 16);
      // Text is trimmed before parsing; MF_UID uses radix 16 to match its hex-enabled validator,
      // and the others use radix 10, e.g. "1A" gives 26 for MF_UID.
      newValue.mfData = Long.parseLong(mfDataField.getText().trim(), 10);
      newValue.msData = Long.parseLong(msDataField.getText().trim(), 10);
    }
    catch(Exception e) {
      // A parse failure is reported as an internal error with the exception text appended.
      Common.fatalError(MainWindow.get(), Common.getStr("Common.genericInternalError") + "\n" + e);
    }

    // Сохраняем в БД
    
    if(newValue.id > 0) 
    {
      // A positive id means an existing row, which is updated; zero or a negative id means the row
      // is inserted. On a failed write the method returns with the held card and the button states
      // unchanged.
      if(!newValue.updateDbRow()) {
        return;
      }
    }
    else 
    {
      if(!newValue.insertDbRow()) {
        return;
      }
    }

    // Успешно записано в БД
    
    card = newValue;
    
    // Оповещаем слушателей
    
    for(Listener l: listeners) {
      // Listeners are called in the order they were added.
      l.onCardChanged(oldValue, newValue);
    }
    
    // Деактивируем кнопки
    
    okButton.setEnabled(false);
    cancelButton.setEnabled(false);
  }
}

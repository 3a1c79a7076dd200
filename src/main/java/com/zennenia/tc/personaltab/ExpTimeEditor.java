/*
 * Edits an optional date and time with a tristate checkbox, a date chooser and an 'HH:MM' time
 * field on one fixed-layout row. The date and time controls are visible only while the checkbox is
 * SELECTED, and getTime combines them into a Date only in that state, returning null otherwise.
 * Changes in any of the three controls reach registered ChangeListeners as a ChangeEvent whose
 * source is this panel.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.JTristateCheckBox;
import com.zennenia.tc.JTristateCheckBox.State;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.tools.FlexDateChooser;
import com.zennenia.tc.tools.validation.DayTimeFieldValidator;

import java.util.Date;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.MaskFormatter;

@SuppressWarnings("serial")
public class ExpTimeEditor extends JPanel
{
  private JTristateCheckBox check;
  private FlexDateChooser date;
  private FlexibleTextField time;
  /**
   * Called in the order added; a listener added twice is called twice, and remove drops one copy.
   */
  Vector<ChangeListener> changeListeners = new Vector<ChangeListener>();
  
  public ExpTimeEditor()
  {
    setBounds(0, 0, 465, 25);
    setLayout(null);
    
    check = new JTristateCheckBox(Common.getStr("ExpTimeEditor.Text"));
    add(check);
    check.setBounds(0, 0, 190, 20);
    // Visibility is updated before listeners run, so they see the controls already matching the
    // new state.
    check.addEntityListener(e -> {
      updateControlsState();
      notifyListeners();
    });
    
    date = new FlexDateChooser();
    add(date);
    date.setBounds(200, 0, 210, 25);
    date.addNotifierListener(() -> notifyListeners());
    
    MaskFormatter xTimeFormatter = null;
    try
    {
      xTimeFormatter = new MaskFormatter("##:##");
      // Blank positions show 0, so a partly typed time still reads as digits.
      xTimeFormatter.setPlaceholderCharacter('0');
    }
    catch (Exception xE)
    {
      Common.fatalError(MainWindow.get(), "Exception during MaskFormatter creation: " + xE);
    }
    time = new FlexibleTextField(xTimeFormatter);
    add(time);
    // Default time used until setTime supplies one.
    time.setValue("23:59");
    time.setBounds(420, 0, 40, 25);
    time.setCycleSelectionMode(true);
    time.setGainedFocusSelectionMode(true);
    DayTimeFieldValidator timeValidator = new DayTimeFieldValidator();
    timeValidator.bindTo(time);
    time.addEntityListener(e -> notifyListeners());
    
    updateControlsState();
  }
  
  public void setState(State state) {
    check.setState(state);
    updateControlsState();
  }
  
  public State getState() {
    return check.getState();
  }
  
  public void setThirdStateEnabled(boolean b) {
    check.setThirdStateEnabled(b);
  }
  
  public void setTime(Date value) {
    // Null clears the choice but still resets the hidden controls to today at 23:59, the values
    // shown if the box is ticked later.
    if(value == null) {
      setState(State.NOT_SELECTED);
      date.setDate(new Date());
      time.setText("23:59");
    }
    else {
      setState(State.SELECTED);
      // The chooser gets the day only; the time of day goes into the text field.
      date.setDate(Common.truncDate(value));
      time.setText(Common.formatTimeShort(value));
    }
  }
  
  public Date getTime() {
    // Both the third state and NOT_SELECTED give null.
    if(check.getState() == State.SELECTED) {
      return Common.createDate(date.getDate(), time.getText(), false);
    }
    else
      return null;
  }
  
  private void updateControlsState() {
    boolean showExpTime = check.getState() == State.SELECTED;
    date.setVisible(showExpTime);
    time.setVisible(showExpTime);
  }
  
  //////////////////// Notifications ////////////////////
  
  public void addListener(ChangeListener listener) {
    changeListeners.add(listener);
  }
  
  public void removeListener(ChangeListener listener) {
    changeListeners.remove(listener);
  }
  
  private void notifyListeners() {
    ChangeEvent e = new ChangeEvent(this);
    for(ChangeListener listener: changeListeners) {
      listener.stateChanged(e);
    }
  }
  ///////////////////////////////////////////////////////
  
  private boolean isEditable = true;
  
  /**
   * Only enables or disables input; visibility stays tied to the checkbox state.
   */
  public void setEditable(boolean b) {
    isEditable = b;
    check.setEnabled(b);
    date.setEditable(b);
    time.setEditable(b);
  }
  
  boolean isEditable() {
    return isEditable;
  }
}

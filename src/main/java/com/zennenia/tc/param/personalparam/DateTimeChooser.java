/*
 * A Swing panel that joins a tristate checkbox, a date chooser and a masked hh:mm:ss field into
 * one date-time value, read and written as a string. The checkbox decides whether a value exists.
 * Selected shows the date and time controls, unselected hides them, and the third state marks
 * mixed values. Any change in the three controls reaches the registered ChangeListeners through
 * notifyChangeListeners.
 */
package com.zennenia.tc.param.personalparam;

import com.zennenia.tc.Common;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.JTristateCheckBox;
import com.zennenia.tc.JTristateCheckBoxStateListener;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.QuietMaskFieldListener;
import com.zennenia.tc.tools.FlexDateChooser;

import java.util.Date;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.MaskFormatter;

public class DateTimeChooser extends JPanel {

  private FlexDateChooser m_xDateChooser;
  private FlexibleTextField m_xTimeField;
  private Vector<ChangeListener> m_xChangeListeners = new Vector<ChangeListener>();
  private JTristateCheckBox m_xCheckBox;
  
  //---------------------------------------------------------------------------
  public DateTimeChooser() {
      // With a null layout each child is placed by absolute bounds: the checkbox at x 0–40, the
      // date chooser at 40–220 and the time field at 230–330.
      setLayout(null);
      m_xCheckBox = new JTristateCheckBox("");
      m_xCheckBox.setBounds(0, 0, 40, 20);
      m_xCheckBox.addStateListener(new JTristateCheckBoxStateListener() {
          @Override
          public void onStateChanged(JTristateCheckBox.State eNewState) {
              onChangedSelect();
          }

      });
      add(m_xCheckBox);
      m_xDateChooser = new FlexDateChooser();
      m_xDateChooser.setBounds(40, 0, 180, 20);
      m_xDateChooser.addChangeListener(new ChangeListener() {
          @Override
          public void stateChanged(ChangeEvent e) {
              notifyChangeListeners();
          }
      });
      add(m_xDateChooser);
      MaskFormatter xTimeFormatter = null;
      try {
          // The '0' placeholder makes unfilled digits read as zeros rather than blanks, so a
          // partly typed "1" shows as "10:00:00".
          xTimeFormatter = new MaskFormatter("##:##:##");
          xTimeFormatter.setPlaceholderCharacter('0');
      } catch (Exception xE) {
        Common.fatalError(MainWindow.get(), "Exception during MaskFormatter creation: " + xE);
      }
      m_xTimeField = new FlexibleTextField(xTimeFormatter);
      m_xTimeField.setBounds(230, 0, 100, 20);
      m_xTimeField.addListener(new QuietMaskFieldListener() {           
        @Override
        public void onTextChanged() {
            notifyChangeListeners();
        }
      });
      add(m_xTimeField);
      
      m_xTimeField.setCycleSelectionMode(true);
      m_xTimeField.setGainedFocusSelectionMode(true);
      setSize(280, 20);
      // Brings visibility in line with the checkbox's starting state; the listener list is still
      // empty here, so the notification reaches no one.
      onChangedSelect();
  }

  private void onChangedSelect() {
    // Only SELECTED shows the controls; both the unselected state and DONT_CARE hide them.
    m_xDateChooser.setVisible(m_xCheckBox.getState()==JTristateCheckBox.State.SELECTED);
    m_xTimeField.setVisible(m_xCheckBox.getState()==JTristateCheckBox.State.SELECTED);
    notifyChangeListeners();
  }

  //---------------------------------------------------------------------------
  public void setEditable(boolean isEditable) {
    m_xCheckBox.setEnabled(isEditable);
    m_xDateChooser.setEditable(isEditable);
    m_xTimeField.setEditable(isEditable);
  }

  //---------------------------------------------------------------------------
  public void setText(String str) {
    // Loading a concrete value turns off the third state that setMult may have turned on.
    m_xCheckBox.setThirdStateEnabled(false);
    // A null, empty or unparseable string all end the same way: the checkbox is unchecked, the
    // date is today and the time is midnight.
    if(str!=null && !str.isEmpty()) {
        Date xDate = Common.parseDateTime(str);
        m_xCheckBox.setSelected(xDate!=null);
        m_xDateChooser.setDate((xDate!=null) ? xDate : new Date());
        m_xTimeField.setText((xDate!=null) ? Common.timeToStr(xDate) : "00:00:00");
    } else {
        m_xCheckBox.setSelected(false);
        m_xDateChooser.setDate(new Date());
        m_xTimeField.setText("00:00:00");
    }
  }

  //---------------------------------------------------------------------------
  public String getText() {
      // DONT_CARE gives null, SELECTED gives the chooser's day joined with the field's time (for
      // example "14:30:00") and formatted, and the unselected state gives "".
      return (m_xCheckBox.getState()==JTristateCheckBox.State.DONT_CARE) ? null :
          (m_xCheckBox.getState()==JTristateCheckBox.State.SELECTED) ?
            Common.formatDatetime(Common.createDateFull(m_xDateChooser.getDate(),m_xTimeField.getText())) : "";
  }
  
  //---------------------------------------------------------------------------
  public void setMult() {
      // Marks mixed values so that getText returns null until the user picks a state; the time
      // field keeps its previous text.
      m_xCheckBox.setThirdStateEnabled(true);
      m_xCheckBox.setState(JTristateCheckBox.State.DONT_CARE);
      m_xDateChooser.setDate(new Date());
      
  }    

  //---------------------------------------------------------------------------
  public void addChangeListener(ChangeListener l) {
      m_xChangeListeners.add(l);
  }
  
  //---------------------------------------------------------------------------
  public void removeChangeListener(ChangeListener l) {
      m_xChangeListeners.remove(l);
  }
  
  //---------------------------------------------------------------------------
  void notifyChangeListeners() {
      ChangeEvent e = new ChangeEvent(this);
      // Each listener receives the same event, with this panel as its source, in the order it was
      // added; a listener added twice is called twice.
      for(ChangeListener l : m_xChangeListeners) {
          l.stateChanged(e);
      }
  }
  
}

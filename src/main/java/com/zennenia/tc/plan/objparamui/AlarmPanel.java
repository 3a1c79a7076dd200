/*
 * Builds a table cell panel showing an alarm name, with a "..." button to choose an alarm and a
 * red "X" button to clear it. Choosing opens AlarmChooserFrame2 with an empty id set and reads the
 * set after execute returns. Resetting stores id -1. Both actions replace the held Value and then
 * notify every registered listener with a null event. The panel never updates its own label:
 * callers set it through setAlarmName.
 */
package com.zennenia.tc.plan.objparamui;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.alarm.AlarmChooserFrame2;
import com.zennenia.tc.db.Database;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel alarmu z przyciskiem
 */
public class AlarmPanel extends JPanel {

  private JLabel m_xLabel;
  private JButton m_xAlarmChooseButton, m_xResetButton;
  private AlarmIdObjPropEditor.Value m_xAlarmValue = null;
  private Vector<ActionListener> listeners = new Vector<>();

  public AlarmPanel() {
    setLayout(new BorderLayout());
    // The panel is 150 by 20 pixels. A 40-pixel east strip holds the two 20-pixel buttons side by
    // side.
    setPreferredSize(new Dimension(150, 20));

    JPanel xEastPanel = new JPanel();
    xEastPanel.setPreferredSize(new Dimension(40, 20));
    xEastPanel.setLayout(new BorderLayout());
    add(xEastPanel, BorderLayout.EAST);

    m_xAlarmChooseButton = new JButton("...");
    xEastPanel.add(m_xAlarmChooseButton, BorderLayout.WEST);
    m_xAlarmChooseButton.setPreferredSize(new Dimension(20, 20));
    m_xAlarmChooseButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onAlarmChooseButtonClick();
      }
    });

    m_xResetButton = new JButton("X");
    xEastPanel.add(m_xResetButton, BorderLayout.EAST);
    m_xResetButton.setPreferredSize(new Dimension(20, 20));
    m_xResetButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onResetButtonClick();
      }
    });
    m_xResetButton.setMargin(new Insets(0, 0, 0, 0));
    m_xResetButton.setForeground(Color.red);

    m_xLabel = new JLabel();
    add(m_xLabel, BorderLayout.CENTER);

    // A double click on the panel itself opens the chooser, like the "..." button.
    addMouseListener(new MouseListener() {
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() >= 2) {
          onAlarmChooseButtonClick();
        }
      }

      public void mouseEntered(MouseEvent e) {
      }

      public void mouseExited(MouseEvent e) {
      }

      public void mousePressed(MouseEvent e) {
      }

      public void mouseReleased(MouseEvent e) {
      }
    });
  }

  private void onAlarmChooseButtonClick() {
    HashSet<Integer> xSelectedAlarmsId = new HashSet<Integer>();

    AlarmChooserFrame2.execute(MainWindow.get(),
        Common.getStr("PlanObject.param.AlarmChooseTitle"), xSelectedAlarmsId);

    // An empty set after the chooser returns means nothing was picked. The current value is kept
    // and listeners are not notified.
    if (xSelectedAlarmsId.size() == 0)
      return;

    // With several ids in the set, the one taken is whichever comes first in the HashSet's
    // unordered iteration. Its name is read from the alarm database.
    m_xAlarmValue = new AlarmIdObjPropEditor.Value((Integer)xSelectedAlarmsId.toArray()[0], Database.getAlarmDataHolder()
        .getById((Integer)xSelectedAlarmsId.toArray()[0]).getName());
    updateAlarms();
  }

  private void onResetButtonClick() {
    m_xAlarmValue = new AlarmIdObjPropEditor.Value(-1, null);
    updateAlarms();
  }

  public void setAlarmName(String name) {
    m_xLabel.setText(name);
  }

  public AlarmIdObjPropEditor.Value getAlarm() {
    return m_xAlarmValue;
  }

  public void setAlarm(AlarmIdObjPropEditor.Value v) {
    m_xAlarmValue = v;
  }

  public void addListener(ActionListener l) {
    listeners.add(l);
  }

  public void removeListener(ActionListener l) {
    listeners.remove(l);
  }

  /**
   * Listeners get a null event, so they must act without reading it.
   */
  private void updateAlarms() {
    for (ActionListener l : listeners) {
      l.actionPerformed(null);
    }
  }
}

/*
 * Edits an integer alarm-id parameter through Value objects that carry the id and a display name
 * looked up in the alarm database. The renderer and the editor share one AlarmPanel. The editor
 * listens to that panel, so choosing or resetting an alarm there ends cell editing and commits the
 * panel's current Value.
 */
package com.zennenia.tc.plan.objparamui;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.plan.objects.PlanObject;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

/**
 * Edytor do wybierania alarmu
 */
public class AlarmIdObjPropEditor extends ObjPropEditor {

  private AlarmPanel m_xAlarmPanel = new AlarmPanel();

  /**
   * Equality and hash code use only the id, so two Values with different names but the same id are
   * equal.
   */
  public static class Value {

    private int m_iId;
    private String m_sDispName;

    /**
     * Id -1 or a missing name shows the localized not-set text instead of a name.
     */
    public Value(int id, String name) {
      m_iId = id;
      if (m_iId == -1 || name == null)
        m_sDispName = Common.getStr("PlanObject.param.alarmIdNotSet");
      else
        m_sDispName = name;
    }

    public int getId() {
      return m_iId;
    }

    @Override
    public String toString() {
      return m_sDispName;
    }

    @Override
    public int hashCode() {
      return m_iId;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null)
        return false;
      if (!(obj instanceof Value))
        return false;
      Value objImpl = (Value) obj;
      return m_iId == objImpl.m_iId;
    }
  }

  private class Renderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
        int row, int column) {
      // Returns the shared panel, shaded light gray for selected rows and white otherwise.
      if (isSelected) {
        m_xAlarmPanel.setBackground(Color.LIGHT_GRAY);
      } else {
        m_xAlarmPanel.setBackground(Color.WHITE);
      }
      Value v = (Value) value;
      m_xAlarmPanel.setAlarmName(v.toString());
      return m_xAlarmPanel;
    }
  }

  private class Editor extends AbstractCellEditor implements TableCellEditor, ActionListener
  {
    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
      // The editor preloads the panel with the current Value, so getCellEditorValue returns it
      // unchanged if no new alarm is picked.
      m_xAlarmPanel.setBackground(Color.LIGHT_GRAY);
      Value v = (Value) value;
      m_xAlarmPanel.setAlarm(v);
      m_xAlarmPanel.setAlarmName(v.toString());
      return m_xAlarmPanel;
    }

    @Override
    public Object getCellEditorValue() {
      return m_xAlarmPanel.getAlarm();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Triggered by the panel's listener notification, with a null event that is not used.
      stopCellEditing();
    }
  }

  public AlarmIdObjPropEditor(PlanObject object, String paramField) {
    super(object, paramField);

    rendererDelegate = new Renderer();
    editorDelegate = new Editor();

    // The cast holds because editorDelegate was set to an Editor just above.
    m_xAlarmPanel.addListener((Editor) editorDelegate);
  }

  @Override
  public Object getParamValue() {
    try {
      Integer actualValue = (Integer) super.getParamValue();
      Value r;
      // An id that is -1, or has no alarm record, keeps the id but shows the not-set text. Id 7
      // with no record gives Value(7, not-set). A null parameter fails on unboxing and gives null.
      if (actualValue == -1 || Database.getAlarmDataHolder().getById(actualValue) == null) {
        r = new Value(actualValue, null);
      } else {
        String name = Database.getAlarmDataHolder().getById(actualValue).getName();
        r = new Value(actualValue, name);

      }
      return r;
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  public void setParamValue(Object value) {
    // A null value or a non-Value fails in the try, and 0 is written rather than -1.
    Integer actualValue = 0;
    try {
      Value valueImpl = (Value) value;
      actualValue = valueImpl.getId();
    } catch (Exception e) {
    }
    super.setParamValue(actualValue, int.class);
  }
}

/*
 * Edits an alarm icon parameter with a combo box that lists every value of PlanObject.AlarmIcon.
 * Reading falls back to ICON1 when the parameter is null. Writing stores ICON1 for anything that
 * is not an AlarmIcon.
 */
package com.zennenia.tc.plan.objparamui;

import com.zennenia.tc.plan.objects.PlanObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Combo do wybierania ikony alarmu
 */
public class AlarmIconObjPropEditor extends ObjPropEditor {

  public AlarmIconObjPropEditor(PlanObject object, String paramField) {
    super(object, paramField);

    rendererDelegate = new DefaultTableCellRenderer();
    editorDelegate = new DefaultCellEditor(createComboBox());
  }

  private JComboBox<PlanObject.AlarmIcon> createComboBox() {
    JComboBox<PlanObject.AlarmIcon> comboBox = new JComboBox<PlanObject.AlarmIcon>();
    for (PlanObject.AlarmIcon alarmIcon : PlanObject.AlarmIcon.values())
      comboBox.addItem(alarmIcon);
    return comboBox;
  }

  @Override
  public Object getParamValue() {
    try {
      PlanObject.AlarmIcon actualValue = (PlanObject.AlarmIcon) super.getParamValue();
      // A null parameter is shown as ICON1. A failure while reading or casting gives null.
      return actualValue != null ? actualValue : PlanObject.AlarmIcon.ICON1;
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  public void setParamValue(Object value) {
    // ICON1 is the fallback, so a null value or a value of another type still writes a valid icon.
    PlanObject.AlarmIcon actualValue = PlanObject.AlarmIcon.ICON1;
    try {
      if (value instanceof PlanObject.AlarmIcon)
        actualValue = (PlanObject.AlarmIcon) value;
    } catch (Exception e) {
    }
    super.setParamValue(actualValue, PlanObject.AlarmIcon.class);
  }
}

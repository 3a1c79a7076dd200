/*
 * Edits an angle stored in radians as a double, while the table shows and accepts whole degrees.
 * The factor 57.295779513 is degrees per radian. For example, 0.5 radians shows as 28.6 rounded to
 * 29.
 */
package com.zennenia.tc.plan.objparamui;

import com.zennenia.tc.plan.objects.PlanObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;

public class AngleObjPropEditor extends ObjPropEditor {

  public AngleObjPropEditor(PlanObject object, String paramField) {
    super(object, paramField);

    rendererDelegate = new DefaultTableCellRenderer();
    editorDelegate = new DefaultCellEditor(new JTextField());
  }

  @Override
  public Object getParamValue() {
    try {
      Double actualValue = (Double) super.getParamValue();
      return Math.round(actualValue * 57.295779513); // Kat w stopniach
    } catch (Exception e) {
      System.out.println(e.getMessage());
      return null;
    }
  }

  @Override
  public void setParamValue(Object value) {
    // Input that is not an integer, such as "12.5" or empty text, prints the error and stores 0
    // radians.
    double actualValue = 0.0;
    try {
      // w stopniach
      actualValue = Integer.parseInt(value.toString().trim());
    } catch (Exception e) {
      System.out.println(e.getMessage());
    }
    // Zamienia stopnie na radiany
    super.setParamValue(actualValue / 57.295779513, double.class);
  }

}

/*
 * Edits a plan object's string parameter as plain text in a table cell, pairing a default cell
 * renderer with a text-field cell editor over the inherited parameter access.
 */
package com.zennenia.tc.plan.objparamui;

import com.zennenia.tc.plan.objects.PlanObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;

public class StringObjPropEditor extends ObjPropEditor {

  public StringObjPropEditor(PlanObject planObject, String paramName) {
    super(planObject, paramName);
    rendererDelegate = new DefaultTableCellRenderer();
    editorDelegate = new DefaultCellEditor(new JTextField());
  }

}

/*
 * Edits both text alignment parameters, which are stored in the single Align enum. Horizontal
 * alignment shows Align values directly. Vertical alignment shows the local VAlign labels and maps
 * TOP, CENTER and BOTTOM to Align.LEFT, CENTER and RIGHT in both directions. The combo contents
 * and the mapping are chosen by the parameter name given at construction.
 */
package com.zennenia.tc.plan.objparamui;

import com.zennenia.tc.Common;
import com.zennenia.tc.plan.objects.Align;
import com.zennenia.tc.plan.objects.PlanObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Combo do wybierania align
 */
public class AlignObjPropEditor extends ObjPropEditor {

  /**
   * VAlign exists only for display. Each label is read from the localized key
   * PlanObject.param.align plus the constant name, such as PlanObject.param.align.TOP.
   */
  private enum VAlign {
    TOP, CENTER, BOTTOM;

    @Override
    public String toString() {
      return Common.getStr("PlanObject.param.align." + name());
    }
  }

  public AlignObjPropEditor(PlanObject object, String paramField) {
    super(object, paramField);

    rendererDelegate = new DefaultTableCellRenderer();
    editorDelegate = new DefaultCellEditor(createComboBox());
  }

  private JComboBox<Object> createComboBox() {
    JComboBox<Object> comboBox = new JComboBox<Object>();
    // Any other parameter name leaves the combo box empty.
    if (paramField.equals("textHAlign")) {
      comboBox.addItem(Align.LEFT);
      comboBox.addItem(Align.CENTER);
      comboBox.addItem(Align.RIGHT);
    } else if (paramField.equals("textVAlign")) {
      comboBox.addItem(VAlign.TOP);
      comboBox.addItem(VAlign.CENTER);
      comboBox.addItem(VAlign.BOTTOM);
    }
    return comboBox;
  }

  @Override
  public Object getParamValue() {
    try {
      if (paramField.equals("textHAlign")) {
        return (Align) super.getParamValue();
      } else if (paramField.equals("textVAlign")) {
        // A stored LEFT shows as TOP and RIGHT shows as BOTTOM. Other parameter names or read
        // failures give null.
        if ((Align) super.getParamValue() == Align.LEFT)
          return VAlign.TOP;
        else if ((Align) super.getParamValue() == Align.CENTER)
          return VAlign.CENTER;
        else if ((Align) super.getParamValue() == Align.RIGHT)
          return VAlign.BOTTOM;
        else return null;
      } else {
        return null;
      }
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  public void setParamValue(Object value) {
    // CENTER is the fallback, so VAlign.CENTER, null and values of other types all store
    // Align.CENTER.
    Align actualValue = Align.CENTER;
    try {
      if (value instanceof Align) {
        actualValue = (Align) value;
      } else if (value instanceof VAlign) {
        if ((VAlign) value == VAlign.TOP)
          actualValue = Align.LEFT;
        else if ((VAlign) value == VAlign.BOTTOM)
          actualValue = Align.RIGHT;
      }
    } catch (Exception e) {
    }
    super.setParamValue(actualValue, Align.class);
  }
}

/*
 * Shows a plan object's boolean wrap parameter as a localized yes/no choice. Reads turn the stored
 * Boolean into a Wrap constant for the combo-box editor, and writes turn the chosen constant back
 * into a primitive boolean.
 */
package com.zennenia.tc.plan.objparamui;

import com.zennenia.tc.Common;
import com.zennenia.tc.plan.objects.PlanObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.table.DefaultTableCellRenderer;

public class WrapObjPropEditor extends ObjPropEditor {

  private enum Wrap {
    YES, NO;
    @Override
    public String toString() {
      // The label is looked up by the constant's name, so the combo box shows localized text while
      // the editor compares the constants themselves.
      return Common.getStr("PlanObject.param.Wrap." + name());
    }
  }

  public WrapObjPropEditor(PlanObject planObject, String paramName) {
    super(planObject, paramName);
    rendererDelegate = new DefaultTableCellRenderer();
    editorDelegate = new DefaultCellEditor(createComboBox());
  }

  private JComboBox<Object> createComboBox() {
    JComboBox<Object> comboBox = new JComboBox<Object>();
    comboBox.addItem(Wrap.YES);
    comboBox.addItem(Wrap.NO);
    return comboBox;
  }

  @Override
  public Object getParamValue() {
    try {
      // If the stored value is null, unboxing it throws; if it is not a Boolean, the cast throws;
      // in both cases the catch returns null.
      if ((Boolean) super.getParamValue()) {
        return Wrap.YES;
      } else {
        return Wrap.NO;
      }
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  public void setParamValue(Object value) {
    // Anything other than Wrap.YES is written as false, including null or an object of another
    // type.
    boolean actualValue = false;
    try {
      if (value instanceof Wrap) {
        if ((Wrap) value == Wrap.YES) {
          actualValue = true;
        }
      }
    } catch (Exception e) {
      // nothing to do...
    }
    super.setParamValue(actualValue, boolean.class);
  }

}

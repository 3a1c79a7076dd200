/*
 * Edits a double font size through an editable combo box of preset sizes, and shows whole sizes
 * without a fraction.
 */
package com.zennenia.tc.plan.objparamui;

import com.zennenia.tc.plan.objects.PlanObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.table.DefaultTableCellRenderer;

public class FontSizeObjPropEditor extends ObjPropEditor {
	public FontSizeObjPropEditor(PlanObject object, String paramField) {
		super(object, paramField);

		rendererDelegate = new DefaultTableCellRenderer();
		editorDelegate = new DefaultCellEditor(createComboBox());
		
	}
	
	private JComboBox<Object> createComboBox() {
		JComboBox<Object> comboBox = new JComboBox<Object>();
		
		// After each add, d is recomputed as highestOneBit(i)/8 with a floor of 1, so the step
		// grows with the size. The sizes run 6..16 by 1, 16..32 by 2, 32..64 by 4, then 64..96 by
		// 8.
		for (int i = 6, d = 2;
			i <= 96;
			i += d)
		{
			comboBox.addItem(i);
			d = Integer.highestOneBit(i) / 8;
			if (d < 1) {
				d = 1;
			}
		}
		
		comboBox.setEditable(true);	
		
		return comboBox;
	}
	
	public Object getParamValue() {
		try {
			Double actualValue = (Double)super.getParamValue();
			
			// A whole value such as 12.0 is returned as Integer 12 so it matches the combo
			// entries. A value such as 12.5 stays a Double.
			if ((int)actualValue.doubleValue() != actualValue.doubleValue()) {
				return actualValue;
			}
			
			return new Integer((int)actualValue.doubleValue());
		} catch (Exception e) {
			
		}
		
		return null;
		
	}
	
	public void setParamValue(Object value) {
		// Stays 12.0 for any other type, or for a string that fails to parse, because the
		// assignment happens only after parsing succeeds.
		Double actualValue = 12.0;
		try {
			if (value instanceof Integer) {
				actualValue = (double)(Integer)value;
			} else if (value instanceof Double) {
				actualValue = (Double)value;
			} else if (value instanceof String) {
				actualValue = Double.parseDouble(value.toString());
			}
		} catch (Exception e) {
		
		}
		
		super.setParamValue(actualValue, Double.TYPE);
	}
	
}

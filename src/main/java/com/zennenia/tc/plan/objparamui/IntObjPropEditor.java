/*
 * Edits a double parameter as a whole number in a text field: it rounds for display and stores at
 * least 1.
 */
package com.zennenia.tc.plan.objparamui;

import com.zennenia.tc.plan.objects.PlanObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;

public class IntObjPropEditor extends ObjPropEditor {
	public IntObjPropEditor(PlanObject object, String paramField) {
		super(object, paramField);
		
		rendererDelegate = new DefaultTableCellRenderer();
		editorDelegate = new DefaultCellEditor(new JTextField());
	}
	
	public Object getParamValue() {
		try{
			Double actualValue = (Double)super.getParamValue();
			// Math.round returns a long, so 7.6 shows as 8. A null getter result ends in the
			// catch.
			return Math.round(actualValue);
		} catch (Exception e) {
			
		}
		
		return null;
		
	}
	
	public void setParamValue(Object value) {
		double actualValue = 1.0;
		
		try{
			actualValue = Double.parseDouble(value.toString().trim());
			// Input below 1, and unparsable or null input, all store 1.0; for example "0.4" or
			// "abc".
			if (actualValue < 1.0) {
				actualValue = 1.0;
			}
		} catch (Exception e) {
		
		}
		
		super.setParamValue(actualValue, Double.TYPE);
	}

}

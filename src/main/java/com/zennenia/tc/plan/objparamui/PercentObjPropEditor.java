/*
 * Shows a 0 to 255 parameter as an inverted percentage text, and stores typed percentages back on
 * that scale.
 */
package com.zennenia.tc.plan.objparamui;

import com.zennenia.tc.Common;
import com.zennenia.tc.plan.objects.PlanObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;

public class PercentObjPropEditor extends ObjPropEditor {
	public PercentObjPropEditor(PlanObject object, String paramField) {
		super(object, paramField);

		rendererDelegate = new DefaultTableCellRenderer();
		editorDelegate = new DefaultCellEditor(new JTextField());
	}
	
	public Object getParamValue() {
		try{
			Double actualValue = (Double)super.getParamValue();
			
			// A stored 255 maps to 0, 0 maps to 100, and 127.5 maps to 50. The result is clamped
			// to 0..100 and formatted without decimals, followed by the unit text.
			double percentValue = 100.0 - actualValue / 2.55;
			
			if (percentValue > 100.0) {
				percentValue = 100.0;
			} else if (percentValue < 0.0) {
				percentValue = 0.0;
			}
			
			return String.format("%.0f %s", percentValue, Common.getStr("Unit.Percent"));
		} catch (Exception e) {
			
		}
		
		return null;
		
	}
	
	public void setParamValue(Object value) {
		// Empty, null or unparsable input keeps 255, which displays as 0 percent.
		double actualValue = 255;
		try {
			String s = value.toString().trim();
			// Only the last character is dropped, and only when it is not a digit. For example,
			// "40 %" becomes "40", which stores 255 - 40*2.55 = 153.
			s = Character.isDigit(s.charAt(s.length() - 1))? s : s.substring(0, s.length() - 1).trim();
			
			actualValue = Double.parseDouble(s) * 2.55;
			actualValue = 255.0 - actualValue;
			if (actualValue > 255.0) {
				actualValue = 255.0;
			} else if (actualValue < 0.0) {
				actualValue = 0.0;
			}
		} catch (Exception e) {
		
		}
		
		super.setParamValue(actualValue, Double.TYPE);
	}
	

}

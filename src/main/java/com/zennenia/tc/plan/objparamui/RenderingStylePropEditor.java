/*
 * Edits an object's RenderingStyle enum parameter with a combo box holding every constant of that
 * enum.
 */
package com.zennenia.tc.plan.objparamui;

import com.zennenia.tc.plan.objects.PlanObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.table.DefaultTableCellRenderer;

public class RenderingStylePropEditor extends ObjPropEditor {
	public RenderingStylePropEditor(PlanObject object, String paramField) {
		super(object, paramField);

		rendererDelegate = new DefaultTableCellRenderer();
		editorDelegate = new DefaultCellEditor(this.createComboBox());

	}
	
	private JComboBox<Object> createComboBox() {
		JComboBox<Object> r = new JComboBox<Object>();
		
		// Entries follow the enum's declaration order.
		for (PlanObject.RenderingStyle rs : PlanObject.RenderingStyle.values()) {
			r.addItem(rs);
		}
		
		return r;
	}
	
	public Object getParamValue() {
		try {
			PlanObject.RenderingStyle renderingStyle = (PlanObject.RenderingStyle)super.getParamValue();
			// A null style is shown as BLACK_WHITE. A getter result of another type ends in the
			// catch, which returns null.
			if (renderingStyle != null) {
				return renderingStyle;
			}
			return PlanObject.RenderingStyle.BLACK_WHITE;
		} catch (Exception e) {
			
		}
		
		return null;
		
	}
	
	public void setParamValue(Object value) {
		// Anything other than a RenderingStyle, including null, stores BLACK_WHITE.
		PlanObject.RenderingStyle actualValue = PlanObject.RenderingStyle.BLACK_WHITE;
		try {
			if (value instanceof PlanObject.RenderingStyle) {
				PlanObject.RenderingStyle valueImpl = (PlanObject.RenderingStyle)value;
				actualValue = valueImpl;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The reflective setter lookup needs the exact enum class.
		super.setParamValue(actualValue, PlanObject.RenderingStyle.class);
	}
	

}

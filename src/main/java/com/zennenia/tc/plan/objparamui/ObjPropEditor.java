/*
 * Binds one named parameter of a plan object to a table cell by calling its getter and setter
 * through reflection. Every renderer and editor call is forwarded to delegates that subclasses set
 * in their constructors, and a missing delegate makes the forwarded call return null or false, or
 * do nothing. Subclasses override getParamValue and setParamValue(Object) to convert between the
 * stored type and what the cell shows. They then call the two-argument setParamValue with the
 * setter's exact parameter type.
 */
package com.zennenia.tc.plan.objparamui;

import com.zennenia.tc.Common;
import com.zennenia.tc.plan.objects.PlanObject;

import java.awt.Component;
import java.lang.reflect.Method;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class ObjPropEditor implements
	TableCellRenderer, TableCellEditor
{
	protected PlanObject object;
	protected String paramField;
	protected String paramName;
	
	/**
	 * Subclasses assign these after calling super. If they stay null, the cell neither renders a
	 * component nor edits.
	 */
	protected TableCellRenderer rendererDelegate = null;
	protected TableCellEditor editorDelegate = null;
	
	protected ObjPropEditor(PlanObject object, String paramField, String paramName) {
		this.object = object;
		this.paramField = paramField;
		this.paramName = paramName;
	}
	
	protected ObjPropEditor(PlanObject object, String paramField) {
		this.object = object;
		this.paramField = paramField;
		// The display name is the localized text for "PlanObject.param." plus the field, e.g.
		// "PlanObject.param.fontSize".
		this.paramName = Common.getStr("PlanObject.param." + paramField);
	}
	
	public String getParamName() {
		return paramName;
	}
	
	public Object getParamValue() {
		if (object == null) {
			return null;
		}
		
		if ((paramField == null) || (paramField.length() < 1)) {
			return null;
		}
		
		try{
			// The field's first letter is capitalized, so "fontSize" gives "getFontSize". Only
			// public methods are found, and any lookup or invocation failure yields null.
			String methodName = "get" +
					paramField.substring(0, 1).toUpperCase() +
					paramField.substring(1);
		
			Method m = object.getClass().getMethod(methodName);
			return m.invoke(object);
		} catch (Exception e) {
		}
		
		return null;
	}
	
	protected void setParamValue(Object value, Class valueClass) {
		if (object == null) {
			return;
		}
		
		if (valueClass == null) {
			return;
		}		
		
		if ((paramField == null) || (paramField.length() < 1)) {
			return;
		}
		
		try{
			String methodName = "set" +
					paramField.substring(0, 1).toUpperCase() +
					paramField.substring(1);
		
			// getMethod needs the exact parameter type, so a setter taking double is found only
			// with Double.TYPE, not Double.class. Failures are printed and otherwise ignored.
			Method m = object.getClass().getMethod(methodName, valueClass);
			m.invoke(object, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setParamValue(Object value) {
		if (value == null) {
			return;
		}
		
		// Uses the runtime class, so a boxed Integer looks up a setter taking Integer, not int. A
		// null value is ignored.
		setParamValue(value, value.getClass());
	}

	@Override
	public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		if (rendererDelegate == null) {
			return null;
		}
		return rendererDelegate.getTableCellRendererComponent(table,
				value, isSelected, hasFocus, row, column);
	}

	@Override
	public Component getTableCellEditorComponent(JTable table,
			Object value, boolean isSelected, int row, int column) {
		if (editorDelegate == null) {
			return null;
		}
		return editorDelegate.getTableCellEditorComponent(table,
				value, isSelected, row, column);
	}	
	
	@Override
	public void addCellEditorListener(CellEditorListener l) {
		if (editorDelegate == null) {
			return;
		}
		editorDelegate.addCellEditorListener(l);
	}

	@Override
	public void cancelCellEditing() {
		if (editorDelegate == null) {
			return;
		}		
		editorDelegate.cancelCellEditing();
	}

	@Override
	public Object getCellEditorValue() {
		if (editorDelegate == null) {
			return null;
		}
		return editorDelegate.getCellEditorValue();
	}

	@Override
	public boolean isCellEditable(EventObject anEvent) {
		if (editorDelegate == null) {
			return false;
		}		
		return editorDelegate.isCellEditable(anEvent);
	}

	@Override
	public void removeCellEditorListener(CellEditorListener l) {
		if (editorDelegate == null) {
			return;
		}		
		editorDelegate.removeCellEditorListener(l);
	}

	@Override
	public boolean shouldSelectCell(EventObject anEvent) {
		if (editorDelegate == null) {
			return false;
		}		
		return editorDelegate.shouldSelectCell(anEvent);
	}

	@Override
	public boolean stopCellEditing() {
		if (editorDelegate == null) {
			return false;
		}		
		return editorDelegate.stopCellEditing();
	}	
	
}

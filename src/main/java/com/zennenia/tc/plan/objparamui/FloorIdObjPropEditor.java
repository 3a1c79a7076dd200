/*
 * Edits a plan object's integer floor id as a table cell, showing the floor's name and letting the
 * user pick another floor. The renderer and the editor share one FloorPanel, so whichever of them
 * was last asked for its component sets the panel's background and text. The editor listens to
 * that panel and stops editing whenever the panel reports a change. The table then takes the
 * panel's Value as the new cell value. getParamValue wraps the stored id in a Value, and
 * setParamValue unwraps it back to an int.
 */
package com.zennenia.tc.plan.objparamui;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.plan.objects.PlanObject;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

public class FloorIdObjPropEditor extends ObjPropEditor {
	/**
	 * Pairs a floor id with its display text. Equality and hash use only the id, so two Values
	 * with the same id compare equal even when their names differ.
	 */
	public static class Value {
		private int m_iId;
		private String m_sDispName;
		
		public Value(int id, String name) {
			m_iId = id;
			// An id of 0 or a missing name shows the text for "common.no", lower-cased, in
			// parentheses. The reset value of id -1 with no name takes this branch too.
			if ((m_iId == 0) || (name == null)) {
				m_sDispName = "(" + Common.getStr("common.no").toLowerCase() + ")";
			} else {
				m_sDispName = name;
			}
		}
		
		public int getId() { return m_iId; }
		
		@Override
		public String toString() {
			return m_sDispName;
		}
		
		@Override
		public int hashCode() {
			return m_iId;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof Value)) {
				return false;
			}
			
			Value objImpl = (Value)obj;
			
			return (m_iId == objImpl.m_iId);
		}

	}
	
	private FloorPanel m_xFloorPanel = new FloorPanel();
	
	private class Renderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			if (isSelected) {
				m_xFloorPanel.setBackground(Color.LIGHT_GRAY);
			} else {
				m_xFloorPanel.setBackground(Color.WHITE);
			}
			Value v = (Value)value;
			m_xFloorPanel.setFloor(v);
			
			return m_xFloorPanel;
		}
	}
	
	private class Editor extends AbstractCellEditor implements
		TableCellEditor, ActionListener
	{


		@Override
		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int row, int column) {
			m_xFloorPanel.setBackground(Color.LIGHT_GRAY);
			Value v = (Value)value;
			m_xFloorPanel.setFloor(v);
			return m_xFloorPanel;
		}

		@Override
		public Object getCellEditorValue() {
			return m_xFloorPanel.getFloor();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			stopCellEditing();	
		}
		
		
	}
	
	public FloorIdObjPropEditor(PlanObject object, String paramField) {
		super(object, paramField);

		rendererDelegate = new Renderer();
		editorDelegate = new Editor();
		
		// Lets the panel's choose and reset actions end the edit through Editor.actionPerformed.
		m_xFloorPanel.addListener((ActionListener)editorDelegate);
		
	}
	
	public Object getParamValue() {
		try {
			Integer actualValue = (Integer)super.getParamValue();
			
			Value r;
			// An id of 0, or one with no matching floor, gets the placeholder text. A null getter
			// result fails the unboxing here and ends in the catch, which returns null.
			if ((actualValue == 0) || (Database.getPlanDataHolder().findFloorById(actualValue) == null)) {
				r = new Value(actualValue, null);
			} else {
				r = new Value(actualValue, Database.getPlanDataHolder().findFloorById(actualValue).getName());
			}
			return r;
		} catch (Exception e) {
			
		}
		
		return null;
		
	}
	
	public void setParamValue(Object value) {
		Integer actualValue = 0;
		try {
			// A null or non-Value argument fails here and leaves the id at 0.
			Value valueImpl = (Value)value;
			actualValue = valueImpl.getId();
		} catch (Exception e) {
		
		}
		
		// Integer.TYPE makes the reflective lookup find a setter that takes a primitive int.
		super.setParamValue(actualValue, Integer.TYPE);
	}	
	

}

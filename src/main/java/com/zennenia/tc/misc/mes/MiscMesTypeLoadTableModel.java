package com.zennenia.tc.misc.mes;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Модель данных для таблицы материалов.
 */

public class MiscMesTypeLoadTableModel extends AbstractTableModel {

	/**
	 * Коллекция, содержащая строки таблицы.
	 */
	private ArrayList<MiscMesTypeLoad> materials = null;

	/**
	 * Конструктор класса.
	 * 
	 * @param materials коллекция, содержащая строки таблицы. 
	 */
	public MiscMesTypeLoadTableModel(ArrayList<MiscMesTypeLoad> materials){
		this.materials = materials;
	}
	
	@Override
	public boolean isCellEditable(int col, int row) {
		return true;
	}
	
	/**
	 * Метод для получения количества строк в таблице.
	 */
	@Override
	public int getRowCount() {
		// The list is held by reference, not copied, so changes made to it elsewhere show up here
		// without a table change event being fired.
		return materials.size();
	}

	/**
	 * Метод для получения количества столбцов в таблице.
	 */
	@Override
	public int getColumnCount() {
		return 3;
	}
	
	/**
	 * Метод для получения названия столбца таблицы.
	 * 
	 * @param columnIndex индекс столбца.
	 */
    @Override
    public String getColumnName(int columnIndex) {
		switch (columnIndex) {
		case 0: // материал
		     return "MATERIAL_NAME";
		case 1: // номер документа
		     return "ORDER_NO";
		case 2: // вес
			return "WEIGHT";
		}
		
    	// Any index outside 0..2 gets an empty column name rather than an exception.
    	return "";
    }

	/**
	 * Метод для получения данных таблицы по координатам строки и столбца.
	 * 
	 * @param rowIndex индекс строки.
	 * @param columnIndex индекс столбца.
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		MiscMesTypeLoad material = materials.get(rowIndex);
		switch (columnIndex) {
		case 0: // название материала
			return material.getMaterialName();
		case 1: // номер документа
			return material.getOrderNo();
		case 2: // вес
			return material.getWeight();
		}
		
		// Any column index outside 0..2 gives null.
		return null;
	}
	
	/**
	 * Метод для установки данных в ячейках таблицы.
	 * 
	 * @param value значение для установки.
	 * @param rowIndex индекс строки.
	 * @param columnIndex индекс столбца.
	 */
	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		MiscMesTypeLoad material = materials.get(rowIndex);
		switch (columnIndex) {
		case 0: // материал
			// The cast assumes the editor hands back a String; any other type throws
			// ClassCastException.
			material.setMaterialName((String) value);
			break;
		case 1: // номер документа
			material.setOrderNo((String) value);
			break;
		case 2: // вес
			// Weight arrives from the editor as a String. Text that is not an integer throws
			// NumberFormatException out of setValueAt, and the row keeps its old weight.
			int v = Integer.parseInt((String) value);
			material.setWeight(v);
			break;
		}
		
	}

}

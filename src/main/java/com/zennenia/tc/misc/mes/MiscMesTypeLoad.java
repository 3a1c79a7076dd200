/*
 * Holds one material row (name, order number and integer weight) as a mutable record that
 * MiscMesTypeLoadTableModel reads through the getters and changes in place through the setters.
 */
package com.zennenia.tc.misc.mes;

/**
 * Класс, представляющий данные о материале: название, номер документа и вес.
 */
public class MiscMesTypeLoad {
	
	/**
	 * Название материала.
	 */
	private String materialName;
	
	/**
	 * Номер документа.
	 */
	private String orderNo;
	
	/**
	 * Вес.
	 */
	private int weight;

	public MiscMesTypeLoad(String materialName, String orderNo, int weight) {
		setMaterialName(materialName);
		setWeight(weight);
		setOrderNo(orderNo);
	}

	public void setMaterialName(String materialName) {
		this.materialName = materialName;
	}

	/**
	 * The table model turns edited cell text into this int with Integer.parseInt, so non-numeric
	 * text throws before reaching here.
	 */
	public void setWeight(int weight) {
		this.weight = weight;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getMaterialName() {
		return materialName;
	}

	public int getWeight() {
		return weight;
	}

	public String getOrderNo() {
		return orderNo;
	}
}

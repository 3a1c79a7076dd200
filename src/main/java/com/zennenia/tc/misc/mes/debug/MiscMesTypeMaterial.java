package com.zennenia.tc.misc.mes.debug;

/**
 * One material line of a test telegram: material type, weight and number of pieces.
 */
public class MiscMesTypeMaterial {
	private String type;
	private int weight;
	private int pieces;

	/**
	 * Plain mutable holder: the constructor and setters store values as given, with no check for a
	 * null type or for negative weight or pieces.
	 */
	public MiscMesTypeMaterial(String type, int weight, int pieces) {
		this.type = type;
		this.weight = weight;
		this.pieces = pieces;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getPieces() {
		return pieces;
	}

	public void setPieces(int pieces) {
		this.pieces = pieces;
	}
}

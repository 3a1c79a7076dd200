package com.zennenia.tc.param.extdbsyncV2;

/**
 * One parameter of a SyncQuery: the attribute (column) name and the column type it maps to. Its
 * text in the parameter table is the name.
 */
public class SyncParam {
	protected String name = "";
	/**
	 * getType returns null for a new parameter until setType is called. The name starts empty, not
	 * null.
	 */
	protected ColumnParamType type = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ColumnParamType getType() {
		return type;
	}

	public void setType(ColumnParamType type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return name;
	}
}

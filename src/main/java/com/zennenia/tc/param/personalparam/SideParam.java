/*
 * Holds one personal parameter: its database index, display order, name, type, read-only flag and,
 * for ENUM, its list of values. An instance is built either with defaults from a name or from one
 * ResultSet row, where the ENUM values sit in a single ';'-joined column that joinParamsToStr
 * rebuilds. Instances sort by order index. The setters are protected, so only package or subclass
 * code changes a parameter.
 */
package com.zennenia.tc.param.personalparam;

import com.zennenia.tc.Common;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Класс для хранения описания параметра человека.
 *
 */

public class SideParam implements Comparable<SideParam>, Cloneable {

	/**
	 * Тип параметра.
	 */
	public enum Type {STRING, BOOL, ENUM, TIME_HHMM, DATE, REF_TO_DEP;
		@Override
		public String toString() {
			// The shown text is a localized string keyed by the constant's name, which is what the
			// editor's type combo displays.
			return Common.getStr("TypeSideParam.Name." + this.name());
		};
	};
	
	private int param_idx;
	private int order_idx;
	private String name;
	private Type type;
	private ArrayList<String> params = new ArrayList<>();
	private boolean readonly;
	
	@Override
	public int compareTo(SideParam o) {
		// Plain difference of order indices; a parameter still at -1 sorts before one at 0.
		return getOrderIdx() - o.getOrderIdx();
	}
	
	public SideParam(String name) {
		// Both indices start at -1; a new parameter is a writable STRING.
		this.param_idx = -1;
		this.order_idx = -1;
		this.name = name;
		this.type = Type.STRING;
		this.readonly = false;
	}
	
	public SideParam(ResultSet res) throws SQLException {
		this.param_idx = res.getInt("PARAM_IDX");
		this.order_idx = res.getInt("ORDER_IDX");
		this.name = Common.bytesToStr(res.getBytes("NAME"));
		// valueOf throws IllegalArgumentException if the stored text matches no constant.
		this.type = SideParam.Type.valueOf(res.getString("TYPE"));
		if (SideParam.Type.ENUM == this.type) {
			String sTmp = Common.bytesToStr(res.getBytes("PARAMS"));
			if (sTmp != null) {
				// Empty pieces are dropped, so the trailing ';' from joinParamsToStr adds no item:
				// "a;b;" gives [a, b].
				String[] sTemp = sTmp.split(";");
				for (String str : sTemp) {
					if (!str.equals("")) {
						this.params.add(str);
					}
				}
			}
		}
		
		// Only the value 1 marks the parameter read-only.
		this.readonly = res.getInt("READONLY") == 1;
	}
	
	public int getParamIdx() {
		return this.param_idx;
	}
	
	public int getOrderIdx() {
		return this.order_idx;
	}
	
	public String getName() {
		return this.name;
	}
	
	public Type getType() {
		return this.type;
	}
	
	public ArrayList<String> getParams() {
		return this.params;
	}
	
	public boolean isReadOnly() {
		return this.readonly;
	}

	/** Сеттеры */
	
	protected void setParamIdx(int param_idx) {
		this.param_idx = param_idx;
	}
	
	protected void setOrderIdx(int order_idx) {
		this.order_idx = order_idx;
	}
	

	protected void setName(String name) {
		this.name = name;
	}
	
	protected void setType(Type type) {
		this.type = type;
	}
	
	protected void setParams(ArrayList<String> params) {
		// Copies into the existing list instead of keeping the caller's list.
		this.params.clear();
		this.params.addAll(params);
	}
	
	protected void setReadOnly(boolean readonly) {
		this.readonly = readonly;
	}
	
	
	/**
	 * Склеиваем список параметров в строку через ";"
	 * @return
	 */
	public String joinParamsToStr() {
		// Every value is followed by ';', the last one too: [a, b] gives "a;b;".
		StringBuffer sBuf = new StringBuffer(100);
		for (String str : params) {
			sBuf.append(str);
			sBuf.append(";");
		}
		return sBuf.toString();
	}
	
	@Override
	public String toString() {
		return name;
	}
}

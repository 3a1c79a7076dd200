/*
 * Pairs a field's recognized text with its attributes; ScDocument.getFieldValue fills both and
 * never returns one whose value is null.
 */
package com.zennenia.tc.platform.scapi;

public class ScFieldValue {
	String value;
	ScFieldValueAttr attr;

	public String getValue() {
		return value;
	}

	public ScFieldValueAttr getAttr() {
		return attr;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(); 
		sb.append("ScFieldValue(");
		sb.append("value=").append(value);
		sb.append(",attr=").append(attr);
		sb.append(")");
		return sb.toString();
	}

}

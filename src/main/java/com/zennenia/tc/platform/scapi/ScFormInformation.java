/*
 * Describes a form: its id, short and long names, field count, width, height, and cxDPI and cyDPI
 * values. The values live in package-visible fields with read-only getters, so a new instance
 * holds null strings and zeros until code in this package assigns them; toString prints all eight.
 */
package com.zennenia.tc.platform.scapi;

public class ScFormInformation {
	String szId;
	String szShortName;
	String szLongName;

	long	nFieldsCount;
	long	nWidth;
	long	nHeight;
	long	cxDPI;
	long	cyDPI;

	public String getId() {
		return szId;
	}
	public String getShortName() {
		return szShortName;
	}
	public String getLongName() {
		return szLongName;
	}
	public long getFieldsCount() {
		return nFieldsCount;
	}
	public long getWidth() {
		return nWidth;
	}
	public long getHeight() {
		return nHeight;
	}
	public long getCxDPI() {
		return cxDPI;
	}
	public long getCyDPI() {
		return cyDPI;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(); 
		sb.append("ScFormInformation(");
		sb.append("szId=").append(szId);
		sb.append(",szShortName=").append(szShortName);
		sb.append(",szLongName=").append(szLongName);
		sb.append(",nFieldsCount=").append(nFieldsCount);
		sb.append(",nWidth=").append(nWidth);
		sb.append(",nHeight=").append(nHeight);
		sb.append(",cxDPI=").append(cxDPI);
		sb.append(",cyDPI=").append(cyDPI);
		sb.append(")");
		return sb.toString();
	}

}

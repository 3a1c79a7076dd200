/*
 * Describes one form field: its id, title, control type, data type, style flags and tab order. The
 * fields are package-visible and exposed read-only through getters, and toString lists all six for
 * logging.
 */
package com.zennenia.tc.platform.scapi;

public class ScFieldInformation {
	/**
	 * SCF_CT_EDIT and SCF_DT_STRING are both zero, but they are compared against different fields,
	 * so a field with zero in both is an edit control holding a string.
	 */
	public static final long SCF_CT_EDIT   = 0x00000000;
	public static final long SCF_DT_STRING = 0x00000000;
	public static final long SCF_DT_INT    = 0x00000001;
	public static final long SCF_DT_DATE   = 0x00000002;
	public static final long SCF_DT_DOUBLE = 0x00000003;

	/**
	 * Style values are distinct bits, so several can be combined in nCntrlStyle and tested with &;
	 * for example, 0x3 is INLINE | READONLY.
	 */
	public static final long SCF_CS_INLINE        = 0x00000001; /*Control placed in one line with its name */
	public static final long SCF_CS_READONLY      = 0x00000002; /*Control always read-only                */
	public static final long SCF_CS_DISABLED      = 0x00000004; /*Control always disabled                 */
	public static final long SCF_CS_INVISIBLE     = 0x00000008; /*Control always invisible                 */
	public static final long SCF_CS_ED_MULTILINE  = 0x00100000; /*Edit control may contain several lines  */

	String szId;
	String szTitle;
	long	nCntrlType;
	long	nDataType;
	long	nCntrlStyle;
	long	nTabOrder;

	public String getId() {
		return szId;
	}
	public String getTitle() {
		return szTitle;
	}
	public long getCntrlType() {
		return nCntrlType;
	}
	public long getDataType() {
		return nDataType;
	}
	public long getCntrlStyle() {
		return nCntrlStyle;
	}
	public long getTabOrder() {
		return nTabOrder;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(); 
		sb.append("ScFieldInformation(");
		sb.append("szId=").append(szId);
		sb.append(",szTitle=").append(szTitle);
		sb.append(",nCntrlType=").append(nCntrlType);
		sb.append(",nDataType=").append(nDataType);
		sb.append(",nCntrlStyle=").append(nCntrlStyle);
		sb.append(",nTabOrder=").append(nTabOrder);
		sb.append(")");
		return sb.toString();
	}

}

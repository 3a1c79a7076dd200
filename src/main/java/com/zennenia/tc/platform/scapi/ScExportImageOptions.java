/*
 * Holds an export format and a JPEG quality in package-visible fields, with SC_SAVE_JPG as one
 * format value; toString prints both.
 */
package com.zennenia.tc.platform.scapi;

public class ScExportImageOptions {
	long nSaveFormat;
	long nJpegQuality;

	public static final long SC_SAVE_JPG = 0x00000010;


	public String toString() {
		StringBuffer sb = new StringBuffer(); 
		sb.append("ScExportImageOptions(");
		sb.append("nSaveFormat=").append(nSaveFormat);
		sb.append(",nJpegQuality=").append(nJpegQuality);
		sb.append(")");
		return sb.toString();
	}


}

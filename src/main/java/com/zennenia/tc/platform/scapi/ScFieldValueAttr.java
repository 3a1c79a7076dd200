/*
 * Holds the attributes of a recognized field value: flag bits and up to two image handles, each
 * with a rectangle. getImage and getImage2 wrap a handle in an ScImage for the given instance, or
 * return null when that handle is zero.
 */
package com.zennenia.tc.platform.scapi;

import java.awt.Rectangle;

public class ScFieldValueAttr {
	/**
	 * Warning and error are distinct bits tested against nFlags, for example (getFlags() &
	 * SCF_VRS_ERROR) != 0.
	 */
	public static final long SCF_VRS_WARNING    = 0x00000004;
	public static final long SCF_VRS_ERROR      = 0x00000008;

	long	nFlags;
	long	hImage;			// handle to image
	Rectangle	rcValue;
	long	hImage2;		// handle to image
	Rectangle	rcValue2;

	public long getFlags() {
		return nFlags;
	}
	public ScImage getImage(ScInstance scInstance) {
		if (hImage == 0) {
			return null;
		}
		return new ScImage(scInstance, hImage);
	}
	public Rectangle getRcValue() {
		return rcValue;
	}
	public ScImage getImage2(ScInstance scInstance) {
		if (hImage2 == 0) {
			return null;
		}
		return new ScImage(scInstance, hImage2);
	}
	public Rectangle getRcValue2() {
		return rcValue2;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(); 
		sb.append("ScFieldValueAttr(");
		sb.append("nFlags=").append(nFlags);
		sb.append(",hImage=").append(hImage);
		sb.append(",rcValue=").append(rcValue);
		sb.append(",hImage2=").append(hImage2);
		sb.append(",rcValue2=").append(rcValue2);
		sb.append(")");
		return sb.toString();
	}

}

/*
 * Keeps one default font derived at the last requested size and rebuilds it only when a different
 * size is asked for.
 */
package com.zennenia.tc.plan.objects;

import com.zennenia.tc.Common;

import java.awt.Font;

public class FontCache {
	
	private Font data = null;
	private double fontSize = 0;

	public FontCache() {
	}	

	public Font getFont(double fontSize) {	
		if(data==null || this.fontSize!=fontSize) {
			data = Common.getDefaultFont().deriveFont((float)fontSize);
			this.fontSize = fontSize;
		}
		return data;
	}
	
}

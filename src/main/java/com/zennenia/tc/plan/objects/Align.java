package com.zennenia.tc.plan.objects;

import com.zennenia.tc.Common;

/**
 * Text alignment of a plan object, stored by name in PLANOBJECTS.TEXT_HALIGN/TEXT_VALIGN. For the
 * vertical alignment LEFT stands for top and RIGHT for bottom.
 */
public enum Align
{
	LEFT, CENTER, RIGHT;

	@Override
	public String toString()
	{
		// The shown text is the localized string whose key ends with the constant name.
		return Common.getStr("PlanObject.param.align." + name());
	}
}

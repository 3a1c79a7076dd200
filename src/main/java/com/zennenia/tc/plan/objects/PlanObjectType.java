/*
 * Kinds of plan object, shown as text from Common.getStr with key "PlanObjectType." plus the name.
 */
package com.zennenia.tc.plan.objects;

import com.zennenia.tc.Common;

public enum PlanObjectType {
	POLY,TEXT,IMAGE,ACCESS_POINT,CAMERA,ALARM_LINE;
	
	public String toString() {
		return Common.getStr("PlanObjectType."+this.name());
	}
}

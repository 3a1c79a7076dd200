/*
 * Holds the per-parameter editors of one object in insertion order. get throws for any index
 * outside 0 to getCount()-1.
 */
package com.zennenia.tc.plan.objparamui;

import java.util.Vector;

public class ObjPropEditors {
	private Vector<ObjPropEditor> data = new Vector<ObjPropEditor>();
	
	public ObjPropEditors() {
		
	}
	
	public void add(ObjPropEditor x) {
		data.add(x);
	}
	
	public int getCount() {
		return data.size();
	}
	
	public ObjPropEditor get(int idx) {
		return data.get(idx);
	}
	
}

/*
 * Provides an empty, zero-sized CCTV server parameter editor that copies no configuration and
 * always passes validation.
 */
package com.zennenia.tc.param.cctv;

import com.zennenia.tc.Integration.CCTVServer;

public class CCTVCascadeFlowEditor extends CCTVServerParamsEditor {
	public CCTVCascadeFlowEditor(CCTVServer xServer) {
		super(xServer);
		setLayout(null);		
		setSize(0, 0);
	}


	@Override
	public void panelToCfg() {
		
	}
	
	@Override
	public void cfgToPanel() {
	}
	

	@Override
	public boolean validateTab() {
		return true; 
	};

}

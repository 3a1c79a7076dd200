/*
 * Abstract ParamEditPanel subclass that adds only a constructor passing the layout on.
 */
package com.zennenia.tc.param.ind.ui;

import com.zennenia.tc.param.ParamEditPanel;

import java.awt.LayoutManager;

public abstract class IndicationTab extends ParamEditPanel {

	public IndicationTab(LayoutManager layout) {
		super(layout);
	}

}

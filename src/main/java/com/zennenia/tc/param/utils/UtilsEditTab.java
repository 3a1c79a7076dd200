/*
 * A parameter tab holding only the card-type rewrite panel; it maps nothing to the config, so both
 * sync methods are empty and validation always passes.
 */
package com.zennenia.tc.param.utils;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.ParamEditTab;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class UtilsEditTab extends ParamEditTab {
	
	public static String NAME = Common.getStr("UtilsEditTab.Title");
	
	// Does not have a mapping into config
	@Override
	public void cfgToPanel() {
	}
	@Override
	public void panelToCfg() {
	}
	
	@Override
	public boolean validateData() {
		return true;
	}
	
	public UtilsEditTab() {
		super();

		setLayout(new GridBagLayout());

		// The panel is anchored at the top and stretched only horizontally.
		add(
				new CardTypeReWriterPanel(),
				new GridBagConstraints(
						0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
						new Insets(5, 5, 5, 5), 0, 0
				)
		);
	}

}

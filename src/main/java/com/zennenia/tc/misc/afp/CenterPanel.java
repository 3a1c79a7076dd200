package com.zennenia.tc.misc.afp;

import java.awt.GridBagLayout;

import javax.swing.JPanel;

/**
 * Shows one content panel at its preferred size in the middle of the available space.
 */
@SuppressWarnings("serial")
class CenterPanel extends JPanel {
	/**
	 * This panel holds only the given child, so the centring applies to that child alone.
	 */
	CenterPanel(JPanel content) {
		// GridBagLayout with default constraints keeps a single child centred at its preferred size
		setLayout(new GridBagLayout());
		add(content);
	}
}

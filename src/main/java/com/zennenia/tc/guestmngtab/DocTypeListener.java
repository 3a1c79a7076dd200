package com.zennenia.tc.guestmngtab;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener on the document type combo of the guest management tab: while the record is editable
 * (selectable) a new selection is handed to the tab, otherwise it is ignored.
 */
class DocTypeListener implements ActionListener {
	private final GuestMngTab tab;
	/**
	 * Starts false, so action events fired before setSelectable(true) are dropped instead of
	 * reaching the tab.
	 */
	private boolean selectable = false;

	DocTypeListener(GuestMngTab tab) {
		this.tab = tab;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (selectable)
			tab.onDocTypeChanged();
	}
}

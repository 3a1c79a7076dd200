package com.zennenia.tc.misc.afp;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindowTab;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Main window tab hosting the card issue panel (the same panel the full-screen mode shows).
 */
@SuppressWarnings("serial")
public class AfpIssueTab extends MainWindowTab {
	public static String ICON_NAME = "icon-badge.png";
	public static String ICON_TEXT = Common.getStr("Misc.Afp.IssueTab.IconText");
	public static String TOOLTIP_TEXT = Common.getStr("Misc.Afp.IssueTab.Title");

	private final AfpIssuePanel panel;

	public AfpIssueTab() {
		setLayout(new BorderLayout());
		panel = new AfpIssuePanel();
		add(panel, BorderLayout.CENTER);
	}

	/**
	 * The tab is its own panel; the issue panel fills its centre.
	 */
	@Override
	public JPanel getTabPanel() {
		return this;
	}

	@Override
	public void onFocusGet() {
		panel.onFocusGet();
	}

	@Override
	public void onFocusLost() {
		panel.onFocusLost();
	}

	/**
	 * Nothing here is edited and saved, so there are never unsaved changes and discardChanges has
	 * nothing to undo.
	 */
	@Override
	public boolean isTabDataModified() {
		return false;
	}

	@Override
	public void discardChanges() {
	}
}

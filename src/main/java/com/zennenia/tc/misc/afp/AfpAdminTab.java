package com.zennenia.tc.misc.afp;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindowTab;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Main window tab hosting the ticket and card administration panel.
 */
@SuppressWarnings("serial")
public class AfpAdminTab extends MainWindowTab {
	public static String ICON_NAME = "icon-control.png";
	public static String ICON_TEXT = Common.getStr("Misc.Afp.AdminTab.IconText");
	public static String TOOLTIP_TEXT = Common.getStr("Misc.Afp.AdminTab.Title");

	private final AfpAdminPanel panel;

	public AfpAdminTab() {
		setLayout(new BorderLayout());
		panel = new AfpAdminPanel();
		add(panel, BorderLayout.CENTER);
	}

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

	@Override
	public boolean isTabDataModified() {
		return false;
	}

	@Override
	public void discardChanges() {
	}
}

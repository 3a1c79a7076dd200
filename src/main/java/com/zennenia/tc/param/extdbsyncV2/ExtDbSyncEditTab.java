/*
 * Parameter-editor tab that wraps an ExtDbSyncParamPanel, with a scrollable hint area underneath.
 * Loading, saving, validation and unsaved-change tracking are all passed through to the panel.
 * After saving, it sends an asynchronous request asking the server to check the sync parameters. A
 * failure to send is logged and does not undo the save.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JScrollPane;

public class ExtDbSyncEditTab extends ParamEditTab {
	/**
	 * Resolved from the localized strings once, when the class loads.
	 */
	public static String NAME = Common.getStr("DBSyncParamEditTab.Title");
	private final ExtDbSyncParamPanel paramPanel;

	public ExtDbSyncEditTab() {
		super();
		setLayout(new BorderLayout());
		paramPanel = new ExtDbSyncParamPanel();
		// Each change in the panel revalidates the content before the tab's own change listeners
		// are told about it.
		paramPanel.addNotifierListener(() -> {
			validateContent();
			notifyChangeListeners();
		});
		add(paramPanel, BorderLayout.CENTER);
		// One manager serves the whole panel tree. The panel hands it down, and its display panel
		// is shown in the scroll pane below.
		HintManager hintManager = new HintManager();
		paramPanel.setHintManager(hintManager);
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setViewportView(hintManager.getPanel());
		scrollPane.setPreferredSize(new Dimension(700, 100));
		// Scrolls vertically only, moving 16 pixels per wheel or arrow step.
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
		add(scrollPane, BorderLayout.SOUTH);
		validateContent();
	}

	@Override
	public boolean validateData() {
		if (validateContent()) {
			return true;
		} else {
			// On invalid content, shows a message and returns false, so the caller does not accept
			// the data.
			Common.info(this, Common.getStr("DBSyncParamEditTab.OkButtonMessage"));
			return false;
		}
	}

	@Override
	public void cfgToPanel() {
		paramPanel.cfgToPanel();
	}

	@Override
	public void panelToCfg() {
		paramPanel.panelToCfg();
		// Runs after the panel has written its config. An exception is logged and swallowed, so
		// the saved values stay in place.
		try {
			Message message = new Message();
			message.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHECKEXTDBSYNCPARAMS);
			Server.get().sendAsync(message);
		} catch (Exception ex) {
			Common.logException("ExtDbSyncEditTab.PanelToCfg()", ex);
		}
	}

	private boolean validateContent() {
		return paramPanel.validateContent();
	}

	@Override
	public boolean containsUnsavedChanges() {
		return paramPanel.containsUnsavedChanges();
	}

	@Override
	public void discardChanges() {
		paramPanel.discardChanges();
	}
	
	@Override
	public void applyChanges() {
		paramPanel.applyChanges();
	}
}

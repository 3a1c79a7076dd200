/*
 * A parameter tab that places the external database sync panel above a scrollable hint area, with
 * both using one HintManager. Each panel change revalidates the content and then notifies the
 * tab's own listeners. Saving writes the panel's values and then sends an asynchronous request to
 * the server. A failure to send is logged, not thrown, so the saved values stand. The tab is
 * enabled only when module 20 is activated.
 */
package com.zennenia.tc.param.extdbsync;

import com.zennenia.tc.Common;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public class ExtDbSyncEditTab extends ParamEditTab {
	private ExtDbSyncParamPanel paramPanel;
	private JScrollPane scrollPane;
	private HintManager hintManager;
	
	public ExtDbSyncEditTab() {
		super(Common.getStr("DBSyncParamEditTab.Title"));
		init();
	}
	
	private void init() {
		setLayout(new BorderLayout());
		
		paramPanel = new ExtDbSyncParamPanel();
		paramPanel.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				validateContent();
				notifyChangeListener();
			}
		});
		add(paramPanel, BorderLayout.CENTER);
		
		hintManager = new HintManager();
		// The panel gets the manager before the scroll pane shows the manager's own panel.
		paramPanel.setHintManager(hintManager);
		
		scrollPane = new JScrollPane();
		scrollPane.setViewportView(hintManager.getPanel());
		scrollPane.setPreferredSize(new Dimension(700, 100));
		// Hints are never scrolled sideways; only vertical scrolling is offered.
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
		add(scrollPane, BorderLayout.SOUTH);
		
		// Checks the content once at construction, before any change event; the result is not used
		// here.
		validateContent();
	}

	@Override
	public boolean validateTab() {
		if (validateContent()) {
			return true;
		}
		
		// Shows an info message and returns false when validation fails.
		Common.info(this, Common.getStr("DBSyncParamEditTab.OkButtonMessage"));
		return false;
	}

	@Override
	public void cfgToPanel() {
		paramPanel.cfgToPanel();
	}

	@Override
	public void panelToCfg() {
		// Values are written first, so the server request that follows goes out after they are
		// stored.
		paramPanel.panelToCfg();
		
		try {
			Message message = new Message();
			// asks the server to refresh the external DB sync
			message.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHECKEXTDBSYNCPARAMS);
			Server.get().sendAsync(message);
		} catch(Exception ex) {
			Common.logException("ExtDbSyncEditTab.PanelToCfg()", ex);
		}
	}

	public boolean isTabEnabled() {
		return ModuleManager.get().isModuleActivated(20);
	}
	
	private boolean validateContent() {
		return paramPanel.validateContent();
	}
}

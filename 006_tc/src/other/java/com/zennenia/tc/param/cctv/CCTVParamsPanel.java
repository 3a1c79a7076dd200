/*
 * Provides a settings tab with a list of CCTV servers taken from CCTVServersManager (skipping its
 * first two entries), add and remove buttons, and one shared CCTVServerEditor for the selected
 * server with Apply and Discard buttons. Selecting a server loads it into the editor. Editor
 * changes fire m_xEditorListener, which sets modified and enables the buttons. Apply copies the
 * editor into the in-memory server, and switching away with unapplied edits asks for confirmation.
 * cfgToPanel reloads the manager and the LPR delay from Globals. panelToCfg saves all servers to
 * SQL, stores the delay (0 meaning off) and sends an asynchronous message to the server.
 */
package com.zennenia.tc.param.cctv;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CCTVParamsPanel extends ParamEditTab {

	public static String NAME = Common.getStr("CCTVParamEditTab.Title");
	
	private JButton addCCTVServer;
	private JButton removeCCTVServer;
	private JList serversList;
	
	private JCheckBox m_xLprDelayTimeoutCheck;
	private JTextField m_xLprDelayTimeoutField;
	private IntValueTextFieldValidator m_xLprDelayTimeoutValidator;
	/**
	 * Shown in the field whenever the stored timeout is off, so re-enabling the checkbox starts
	 * from 30.
	 */
	private static final int DEFAULT_LPR_DELAY_TIMEOUT = 30;
	
	private CCTVServerEditor currentEditor;
	private JButton applyButton;
	private JButton cancelButton;

	/**
	 * Holds no data of its own and reads the manager's list on every call, offset by two. With
	 * five servers in the manager, getSize returns 3 and row 0 is manager entry 2.
	 */
	private class ServersListModel extends AbstractListModel {
		public ServersListModel() {
		}

		@Override
		public int getSize() {
			return CCTVServersManager.get().getServers().size() - 2;
		}

		@Override
		public Object getElementAt(int index) {
			return CCTVServersManager.get().getServers().get(index + 2);
		}

		/**
		 * Reports the whole range as changed, because adds and removes alter the size.
		 */
		public void fireGlobalUpdate() {
			fireContentsChanged(this, 0, getSize() - 1);
		}
	}
	
	private ChangeListener m_xEditorListener;
	/**
	 * modified is true while the editor holds edits not yet applied or discarded. currentServerIdx
	 * is the row whose server is loaded, used to restore the selection when the user refuses to
	 * switch.
	 */
	private boolean modified;
	private int currentServerIdx = 0;
	
	public CCTVParamsPanel() {
		setLayout(null);

		this.modified = false;
		
		int y = 5;
		int x = 10;
		addCCTVServer = new JButton();
		addCCTVServer.setBounds(x, y, 40, 40);
		addCCTVServer.setToolTipText(Common
				.getStr("CCTVParamsPanel.addCCTVServer"));
		addCCTVServer
				.setIcon(Common.createImageIcon("icon-common-add-doc.gif"));
		addCCTVServer.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onAddCCTVServerClicked();
			}
		});
		add(addCCTVServer);

		x += 45;
		removeCCTVServer = new JButton();
		removeCCTVServer.setEnabled(false);
		removeCCTVServer.setBounds(x, y, 40, 40);
		removeCCTVServer.setToolTipText(Common
				.getStr("CCTVParamsPanel.removeCCTVServer"));
		removeCCTVServer
				.setIcon(Common.createImageIcon("icon-common-del-doc.gif"));
		removeCCTVServer.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onRemoveCCTVServerClicked();
			}
		});
		add(removeCCTVServer);

		x += 45;

		y += 45;
		x = 5;
		serversList = new JList(new ServersListModel());
		serversList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		serversList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Ignores intermediate events during a mouse drag, so the handler runs once per
				// final selection.
				if (!e.getValueIsAdjusting()) {
					onCCTVServersListSelectionChanged();
				}
			}
		});
		JScrollPane scrollPane = new JScrollPane(serversList);
		scrollPane.setBounds(x, y, 200, 500);
		add(scrollPane);

		m_xLprDelayTimeoutCheck = new JCheckBox(Common.getStr("CCTVParamsPanel.lprDelayTimeout"));
		m_xLprDelayTimeoutCheck.setBounds(x, y + 505, 350, 20);
		add(m_xLprDelayTimeoutCheck);
		m_xLprDelayTimeoutCheck.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Notifies the enclosing change listener, then enables the field only while the
				// checkbox is checked.
				notifyChangeListener();
				m_xLprDelayTimeoutField.setEnabled(m_xLprDelayTimeoutCheck.isSelected());
			}
		});
		m_xLprDelayTimeoutField = new JTextField(String.valueOf(DEFAULT_LPR_DELAY_TIMEOUT));
		m_xLprDelayTimeoutField.setBounds(x + 350, y + 505, 30, 20);
		add(m_xLprDelayTimeoutField);
		m_xLprDelayTimeoutField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				notifyChangeListener();
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
				notifyChangeListener();
			}
			// Attribute changes do not alter the text, so only inserts and removes count as edits.
			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});
		m_xLprDelayTimeoutValidator = new IntValueTextFieldValidator();
		// Zero passes validation, but a saved 0 reads back as disabled. A checked box with 0
		// therefore reloads unchecked, with the field showing 30.
		m_xLprDelayTimeoutValidator.setMin(0);
		m_xLprDelayTimeoutValidator.bindTo(m_xLprDelayTimeoutField);
		JLabel lprDelayTimeoutSeconds = new JLabel(Common.getStr("CCTVParamsPanel.lprDelayTimeoutSeconds"));
		lprDelayTimeoutSeconds.setBounds(x + 382, y + 505, 60, 20);
		add(lprDelayTimeoutSeconds);
		
		x += 205;
		// One editor instance is reused for every server. It stays hidden until a row is selected.
		currentEditor = new CCTVServerEditor();
		currentEditor.setVisible(false);
		currentEditor.setBorder(new TitledBorder(Common
				.getStr("CCTVServerEditor.Title")));
		currentEditor.setBounds(x, y, 385, 370);
		add(currentEditor);

		y += 379;
		x += 62;
		applyButton = new JButton(Common.getStr("Common.apply"));
		applyButton.setVisible(false);
		applyButton.setIcon(Common.createImageIcon("icon-common-ok.gif"));
		applyButton.setBounds(x, y, 150, 30);
		applyButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onApplyButtonClicked();
			}
		});
		add(applyButton);

		x += 160;
		cancelButton = new JButton(Common.getStr("Common.discard"));
		cancelButton.setVisible(false);
		cancelButton.setIcon(Common.createImageIcon("icon-common-cancel.gif"));
		cancelButton.setBounds(x, y, 150, 30);
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCancelButtonClicked();
			}
		});
		add(cancelButton);
		
		// Every editor change marks the tab modified and enables Discard. Apply is enabled only
		// while the editor validates. Both buttons are kept 5 px below the editor's current bottom
		// edge.
		m_xEditorListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				modified = true;
				cancelButton.setEnabled(true);
				if (currentEditor != null && currentEditor.validateTab())
					applyButton.setEnabled(true);
				else
					applyButton.setEnabled(false);
				cancelButton.setLocation(cancelButton.getX(), currentEditor
						.getY()
						+ currentEditor.getHeight() + 5);
				applyButton.setLocation(applyButton.getX(), currentEditor
						.getY()
						+ currentEditor.getHeight() + 5);
			}
		};
		
	}
	
	/**
	 * The listener is detached while cfgToPanel refills the fields, so the programmatic text
	 * changes do not set modified again.
	 */
	private void onCancelButtonClicked() {
		currentEditor.removeChangeListener(m_xEditorListener);
		currentEditor.setServer((CCTVServer) serversList.getSelectedValue());
		currentEditor.cfgToPanel();
		cancelButton.setEnabled(false);
		applyButton.setEnabled(false);
		cancelButton.setLocation(cancelButton.getX(), currentEditor
				.getY()
				+ currentEditor.getHeight() + 5);
		applyButton.setLocation(applyButton.getX(), currentEditor.getY()
				+ currentEditor.getHeight() + 5);
		currentEditor.addChangeListener(m_xEditorListener);
		modified = false;
	}

	/**
	 * Applies the edits to the in-memory server object only. Database storage happens later, in
	 * this panel's panelToCfg.
	 */
	private void onApplyButtonClicked() {
		currentEditor.removeChangeListener(m_xEditorListener);
		currentEditor.panelToCfg();
		// Repaints the list so changed server values appear in their rows.
		refresh(null);
		cancelButton.setEnabled(false);
		applyButton.setEnabled(false);
		currentEditor.addChangeListener(m_xEditorListener);
		notifyChangeListener();
		modified = false;
	}
	
	/**
	 * Restoring the old index below re-enters this handler. Because modified is still true and the
	 * index matches currentServerIdx, the early return stops a second prompt.
	 */
	private void onCCTVServersListSelectionChanged() {
		if (modified) {
			if (currentServerIdx == serversList.getSelectedIndex())
				return;
			if (!Common.askConfirm(this, Common
					.getStr("CCTVServerEditor.DataChanged"))) {
				serversList.setSelectedIndex(currentServerIdx);
				refresh(null);
				return;
			}
		}
		if (serversList.getSelectedValue() == null)
			removeCCTVServer.setEnabled(false);
		else
			removeCCTVServer.setEnabled(true);
		// The listener is detached from here until the end, so loading the newly selected server
		// does not count as an edit.
		currentEditor.removeChangeListener(m_xEditorListener);
		currentServerIdx = serversList.getSelectedIndex();
		modified = false;
		currentEditor.setServer((CCTVServer) serversList.getSelectedValue());
		currentEditor.cfgToPanel();
		cancelButton.setEnabled(false);
		applyButton.setEnabled(false);
		// A null selection (cleared or removed) hides the editor and both buttons together.
		if ((CCTVServer) serversList.getSelectedValue() == null) {
			currentEditor.setVisible(false);
			cancelButton.setVisible(false);
			applyButton.setVisible(false);
		} else {
			currentEditor.setVisible(true);
			cancelButton.setVisible(true);
			cancelButton.setLocation(cancelButton.getX(), currentEditor
					.getY()
					+ currentEditor.getHeight() + 5);
			applyButton.setVisible(true);
			applyButton.setLocation(applyButton.getX(), currentEditor.getY()
					+ currentEditor.getHeight() + 5);
		}
		currentEditor.addChangeListener(m_xEditorListener);
	}
	
	private void onAddCCTVServerClicked() {
	
		if (modified)
			if (!Common.askConfirm(this, Common
					.getStr("CCTVServerEditor.DataChanged")))
				return;
		
		// The add dialog needs a JDialog owner. If the panel is not inside one, nothing happens.
		JDialog parent = (JDialog) SwingUtilities.getAncestorOfClass(
				JDialog.class, this);
		if (parent == null)
			return;
		// A null result is treated as no server added.
		CCTVServer newServer = CCTVAddEditServerDialog.execute(parent, null);
		if (newServer != null) {
			modified = false;
			// refresh selects the new server, and the handler is also called directly, with
			// modified already cleared, so the editor loads without a prompt.
			refresh(newServer);
			onCCTVServersListSelectionChanged();
			notifyChangeListener();
		}
	}
	
	private void onRemoveCCTVServerClicked() {
		CCTVServer remServer = (CCTVServer) serversList.getSelectedValue();
		if (remServer == null)
			return;
		if (Common.askConfirm(this, Common
				.getStr("CCTVServerEditor.SureToDelete"))) {
			modified = false;
			// Clearing the selection first runs the selection handler with no server, so the
			// editor is hidden before the entry leaves the manager's list.
			serversList.clearSelection();
			CCTVServersManager.get().removeServer(remServer);
			refresh(null);
			onCCTVServersListSelectionChanged();
			notifyChangeListener();
			if (serversList.getSelectedValue() == null)
				removeCCTVServer.setEnabled(false);
		}
	}
	
	public void refresh(Object selectedItem) {
		// setSelectedValue scrolls to the item and fires the selection listener. The model update
		// that follows repaints all rows.
		if(selectedItem != null)
			serversList.setSelectedValue(selectedItem, true);
		((ServersListModel) serversList.getModel()).fireGlobalUpdate();
	}

	@Override
	public void cfgToPanel() {
		// Reloading throws away in-memory changes before the list is redisplayed.
		CCTVServersManager.get().reload();
		refresh(null);
		int iLprDelay = Globals.get().getInt("LPR_DELAY_TIMEOUT");
		// Any positive stored value turns the option on. For example, 45 checks the box and shows
		// "45", while 0 or less unchecks it and shows 30 in a disabled field.
		if(iLprDelay > 0) {
			m_xLprDelayTimeoutCheck.setSelected(true);
			m_xLprDelayTimeoutField.setText(String.valueOf(iLprDelay));
			m_xLprDelayTimeoutField.setEnabled(true);
		} else {
			m_xLprDelayTimeoutCheck.setSelected(false);
			m_xLprDelayTimeoutField.setText(String.valueOf(DEFAULT_LPR_DELAY_TIMEOUT));
			m_xLprDelayTimeoutField.setEnabled(false);			
		}
	}

	@Override
	public void panelToCfg() {
		// Pending editor fields are written into the editor's server first, so unapplied edits are
		// saved too.
		if (currentEditor != null)
			currentEditor.panelToCfg();
		CCTVServersManager.get().saveToSql();
		// Reloading after the save makes the manager mirror what was stored.
		CCTVServersManager.get().reload();

		// set LPR delay value
		if(m_xLprDelayTimeoutCheck.isSelected())
			Globals.get().setInt("LPR_DELAY_TIMEOUT", Integer.valueOf(m_xLprDelayTimeoutField.getText()));
		else
			Globals.get().setInt("LPR_DELAY_TIMEOUT", 0);
		// notify the server about the changed settings
		try {
			Message xMessage = new Message();
			// A failure to build the message is only logged. The settings above are already
			// stored.
			xMessage.putAsyncHeader(161);
			Server.get().sendAsync(xMessage);
		} catch (Message.EndOfBufferException xEOBE) {
			Common.logException(xEOBE);
		}
	}

	@Override
	public boolean validateTab() {
		// The field is validated even when the checkbox is unchecked, because the bound validator
		// does not look at the checkbox.
		if(!m_xLprDelayTimeoutValidator.validate()) {
			Common.info(this, Common.getStr("CCTVParamsPanel.IncorrectLprDelay"));
			return false;
		}
		if (currentEditor != null)
			if (!currentEditor.validateTab()) {
				Common.info(this, Common
						.getStr("CCTVParamsPanel.IncorrectParameters"));
				return false;
			}
		return true;
	}

	@Override
	public void discardChanges() {
		// Reloading from storage drops every applied, added or removed server change that
		// panelToCfg has not saved.
		CCTVServersManager.get().reload();		
	}

}

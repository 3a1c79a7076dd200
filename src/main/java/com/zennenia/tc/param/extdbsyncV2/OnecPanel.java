/*
 * Settings panel for a 1C sync source: which 1C server to use, whether all organizations or a
 * single named one are synced, and whether photos are synced. cfgToPanel loads a source into the
 * controls and rebuilds the server list from OneC8ServersProvider, sorted by id. panelToCfg writes
 * the controls back into a source. Combo index 0 is a "not selected" placeholder, so combo index i
 * maps to oneCServers.get(i-1); panelToCfg, the combo listener and the "..." button all rely on
 * this offset. Each user edit calls notifyListeners, and the "..." button opens
 * OnecOrgSelectDialog for the chosen server.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.provider.OneC8Servers.OneC8ServersProvider;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class OnecPanel extends ExtDbSyncTypePanel {
	private JRadioButton orgsAll;
	private JRadioButton orgSpecified;
	private JTextField organizationField;
	private JButton organizationSelectButton;
	private boolean isNotifyBlocked=false;

	private JLabel onecServerIdLabel;
	private FilterableComboBox onecServerIdCombo;

	private JCheckBox syncPhotoCheck;

	/**
	 * One id/name pair per combo entry after the placeholder; the defaults are overwritten when
	 * cfgToPanel loads the servers.
	 */
	private class OneCServer {
		private int id=-1;
		private String Name= Common.getStr("OnecParams.DefaultName");
	}

	/**
	 * Its order matches the combo items from index 1 onward, which is what lets a combo index be
	 * mapped back to a server id.
	 */
	private ArrayList<OneCServer> oneCServers=new ArrayList<OneCServer>();

	public OnecPanel() {
		super();
		init();
	}

	@Override
	protected void init() {
		this.setLayout(null);

		onecServerIdLabel=new JLabel(com.zennenia.tc.Common.getStr("DBSyncParamEditTab.Onec.oneCServerLabelText"));
		this.onecServerIdLabel.setBounds(10,15,150,20);
		this.add(onecServerIdLabel);
		onecServerIdCombo=new FilterableComboBox();
		this.add(onecServerIdCombo);
		onecServerIdCombo.setBounds(170,15,250,20);
		// The same listener instance is detached and reattached by cfgToPanel while it refills the
		// combo.
		onecServerIdCombo.addActionListener(onecServerIdComboListener);

		JPanel xOrganizationsPanel=new JPanel();
		xOrganizationsPanel.setBounds(10,50,715,100);
		xOrganizationsPanel.setBorder(new TitledBorder(com.zennenia.tc.Common.getStr("DBSyncParamEditTab.Onec.OrganizationsTitle")));
		this.add(xOrganizationsPanel);
		xOrganizationsPanel.setLayout(null);

		orgsAll=new JRadioButton(Common.getStr("DBSyncParamEditTab.Onec.OrganizationsAll"));
		orgsAll.setBounds(5,15,150,20);
		xOrganizationsPanel.add(orgsAll);
		// Choosing "all" only locks the field and button; the typed text is kept, and panelToCfg
		// ignores it while this button is selected.
		orgsAll.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				notifyListeners();
				organizationField.setEditable(false);
				organizationSelectButton.setEnabled(false);
			}
		});
		orgSpecified=new JRadioButton(Common.getStr("DBSyncParamEditTab.Onec.OrganizationsSpecified"));
		orgSpecified.setBounds(5,40,150,20);
		xOrganizationsPanel.add(orgSpecified);
		orgSpecified.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				notifyListeners();
				organizationField.setEditable(true);
				organizationSelectButton.setEnabled(true);
			}
		});

		// The group makes the two radio buttons mutually exclusive.
		ButtonGroup xOrgGroup=new ButtonGroup();
		xOrgGroup.add(orgsAll);
		xOrgGroup.add(orgSpecified);

		organizationField=new TextFieldWithContextMenu();
		organizationField.setBounds(155,40,520,20);
		xOrganizationsPanel.add(organizationField);

		// Typing and deleting notify listeners; changedUpdate reports attribute changes only, so
		// it is ignored.
		organizationField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				notifyListeners();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				notifyListeners();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});

		organizationSelectButton=new JButton("...");
		organizationSelectButton.setBounds(675,40,30,20);
		xOrganizationsPanel.add(organizationSelectButton);
		organizationSelectButton.addActionListener(e -> onOrgSelectButtonClick());

		syncPhotoCheck = new JCheckBox(com.zennenia.tc.Common.getStr("DBSyncParamEditTab.Onec.SyncPhotos"));
		syncPhotoCheck.setBounds(5, 160, 400, 20);
		this.add(syncPhotoCheck);
		syncPhotoCheck.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				notifyListeners();
			}
		});
	}

	private void notifyListeners() {
		if (!isNotifyBlocked) notifyNotifierListeners();
	}

	@Override
	public void panelToCfg(ExtDbSyncSourcesSnapshot.ExtDbSyncSource source) {
		// "All" is stored as an empty string, while "specified" stores the field text as it
		// stands, which may itself be empty; when neither button is selected, ONEC_org keeps its
		// old value.
		if (orgsAll.isSelected()) {
			source.ONEC_org="";
		} else if (orgSpecified.isSelected()) {
			source.ONEC_org=organizationField.getText();
		}

		// The placeholder (index 0) or no selection (-1) gives 0; for example index 2 gives
		// oneCServers.get(1).id.
		source.ONEC_server_id=(onecServerIdCombo.getSelectedIndex()>0)?oneCServers.get(onecServerIdCombo.getSelectedIndex()-1).id:0;

		source.sync_photos=(syncPhotoCheck.isSelected())?1:0;
	}

	@Override
	public void cfgToPanel(ExtDbSyncSourcesSnapshot.ExtDbSyncSource source) {
		// A non-empty organization means "specified"; ONEC_org is expected to be non-null here.
		if (source.ONEC_org.length()>0) {
			orgSpecified.setSelected(true);
			organizationField.setEditable(true);
			organizationSelectButton.setEnabled(true);
			organizationField.setText(source.ONEC_org);
		} else {
			orgsAll.setSelected(true);
			organizationField.setEditable(false);
			organizationSelectButton.setEnabled(false);
			organizationField.setText("");
		}

		syncPhotoCheck.setSelected(source.sync_photos==1);

		// The list is rebuilt on every load, in ascending id order, so the combo order does not
		// depend on the provider's order.
		oneCServers.clear();
		OneC8ServersProvider.getInstance().getAll().stream().sorted(Comparator.comparingInt(e->e.id)).forEachOrdered(e-> {
			oneCServers.add(new OneCServer());
			oneCServers.get(oneCServers.size()-1).id=e.id;
			oneCServers.get(oneCServers.size()-1).Name=e.name;
		});

		// Detaching the listener stops removeAllItems, addItem and setSelectedIndex from firing
		// change notifications while the panel is being loaded.
		onecServerIdCombo.removeActionListener(onecServerIdComboListener);

		// For example, with server ids 3 and 7 and ONEC_server_id 7, the index becomes 2, counting
		// the placeholder at 0.
		int selectedServerIndex=-1;
		onecServerIdCombo.removeAllItems();
		onecServerIdCombo.addItem(com.zennenia.tc.Common.getStr("DBSyncParamEditTab.Onec.oneCServerNotSelected"));
		for (int i = 0; i < oneCServers.size(); i++) {
			OneCServer s=oneCServers.get(i);
			onecServerIdCombo.addItem(s.Name);
			if (s.id==source.ONEC_server_id) selectedServerIndex=i+1;
		}
		OneCServer oneCServer=null;
		// A stored id that matches no server leaves the index at -1, so the placeholder is
		// selected instead.
		if (selectedServerIndex>-1 && selectedServerIndex<onecServerIdCombo.getItemCount()) {
			onecServerIdCombo.setSelectedIndex(selectedServerIndex);
			oneCServer = oneCServers.get(selectedServerIndex - 1);
		} else if (selectedServerIndex==-1 && onecServerIdCombo.getItemCount()>0) onecServerIdCombo.setSelectedIndex(0);

		onecServerIdCombo.addActionListener(onecServerIdComboListener);
	}

	@Override
	public boolean validateContent() {
		// This type has no panel-level checks, so it always reports valid.
		return true;
	}

	@Override
	public ExtDbType getType() {
		return ExtDbType.ONEC;
	}

	@Override
	public void removeHints() {
	}

	/**
	 * Maps the combo index back to a list index; picking the placeholder gives -1 and sends no
	 * notification.
	 */
	private ActionListener onecServerIdComboListener=new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			int iSelectedIndex=onecServerIdCombo.getSelectedIndex()-1;
			if (iSelectedIndex>-1 && iSelectedIndex<onecServerIdCombo.getItemCount()) {
				OneCServer xOneCServer=oneCServers.get(iSelectedIndex);
				if (xOneCServer!=null) onOnecServerIdComboSelectionChanged(xOneCServer.id);
			}
		}
	};

	/**
	 * The argument is the selected server id; the handler only notifies listeners.
	 */
	private void onOnecServerIdComboSelectionChanged(int index) {
		notifyListeners();
	}

	private void onOrgSelectButtonClick() {
		// Uses the same index mapping as panelToCfg; with no server chosen, or an id below 1, no
		// dialog is opened.
		int serverId=(onecServerIdCombo.getSelectedIndex()>0)?oneCServers.get(onecServerIdCombo.getSelectedIndex()-1).id:0;
		if (serverId<1) return;

		String org=OnecOrgSelectDialog.execute(this, serverId, organizationField.getText());
		// null means the dialog was cancelled, so the panel is left unchanged; a value is applied
		// the same way cfgToPanel applies a stored organization.
		if (org==null) return;

		if (org.length()>0) {
			orgSpecified.setSelected(true);
			organizationField.setEditable(true);
			organizationSelectButton.setEnabled(true);
			organizationField.setText(org);
		} else {
			orgsAll.setSelected(true);
			organizationField.setEditable(false);
			organizationSelectButton.setEnabled(false);
			organizationField.setText("");
		}
	}
}

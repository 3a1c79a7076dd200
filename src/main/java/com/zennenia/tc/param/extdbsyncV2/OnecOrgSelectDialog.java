/*
 * Dialog that asks the server for the organization names of one 1C server and lets the user pick
 * one of them. The constructor builds three cards (waiting, failed, edit) above OK and Cancel
 * buttons, shows the waiting card with OK disabled, and sends the request with the dialog itself
 * as the reply listener. The reply and timeout callbacks hand their UI changes to the Swing event
 * thread with invokeLater: they show the failed card, or fill the combo and show the edit card.
 * execute reads result after setVisible returns; result is null unless OK was pressed.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.FilterableComboBox;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

class OnecOrgSelectDialog extends TCDialog implements ServerReplyListener {
	private JPanel centerPanel;
	private CardLayout cardLayout;

	private JPanel loadingPanel;
	private JLabel loadingLabel;

	private JPanel failedPanel;
	private JLabel failedLabel;

	private JPanel editPanel;
	private JLabel orgLabel;
	private FilterableComboBox orgCombo;

	private JPanel bottomPanel;
	private JButton okButton;
	private JButton cancelButton;

	/**
	 * Kept until the reply arrives so the matching organization can be preselected; result stays
	 * null on Cancel or when the window is closed.
	 */
	private String initialValue=null;
	private String result=null;

	private OnecOrgSelectDialog(JDialog parent, int serverId, String initialValue) {
		super(parent,Common.getStr("DBSyncParamEditTab.OnecOrgSelectDialog.Title"));
		this.initialValue=initialValue;

		this.setLayout(new BorderLayout());

		centerPanel=new JPanel();
		this.add(centerPanel,BorderLayout.CENTER);
		cardLayout=new CardLayout();
		centerPanel.setLayout(cardLayout);

		loadingPanel=new JPanel();
		loadingLabel=new JLabel(Common.getStr("DBSyncParamEditTab.OnecOrgSelectDialog.Waiting"));
		loadingPanel.add(loadingLabel);

		failedPanel=new JPanel();
		failedLabel=new JLabel(Common.getStr("DBSyncParamEditTab.OnecOrgSelectDialog.Failed"));
		failedPanel.add(failedLabel);

		editPanel=new JPanel();
		editPanel.setLayout(null);
		orgLabel=new JLabel(Common.getStr("DBSyncParamEditTab.OnecOrgSelectDialog.Org"));
		editPanel.add(orgLabel);
		orgLabel.setBounds(10,10,100,20);
		orgCombo=new FilterableComboBox();
		editPanel.add(orgCombo);
		orgCombo.setBounds(110,10,550,20);

		centerPanel.add(loadingPanel,"loading");
		centerPanel.add(failedPanel,"failed");
		centerPanel.add(editPanel,"edit");

		bottomPanel=new JPanel();
		this.add(bottomPanel,BorderLayout.SOUTH);
		bottomPanel.setPreferredSize(new Dimension(1000,50));
		bottomPanel.setLayout(null);
		okButton=new JButton(Common.getStr("Common.ok"));
		bottomPanel.add(okButton);
		okButton.setBounds(350,10,150,30);
		okButton.addActionListener(e -> onOkClick());
		cancelButton=new JButton(Common.getStr("Common.cancel"));
		bottomPanel.add(cancelButton);
		cancelButton.setBounds(510,10,150,30);
		cancelButton.addActionListener(e -> onCancelClick());

		setSize(680,130);
		center();

		// Starting on the waiting card with OK disabled keeps onOkClick from reading the combo
		// before any organization has been loaded.
		cardLayout.show(centerPanel,"loading");
		okButton.setEnabled(false);

		// The request is the organizations header followed by the server id; an exception while
		// sending is swallowed, so the dialog stays on the waiting card.
		try {
			Message message=new Message();
			// request the organization list of the selected 1C server
			message.putRequestHeader(ServerProtocol.GATE_ONECORGANIZATIONS_REQUEST);
			message.putInt(serverId);
			Server.get().sendRequest(message, 1200000,this);
		} catch (Exception e) {
		}
	}

	public static String execute(JComponent parent, int serverId, String initialValue) {
		// Walks up the component tree to the nearest enclosing JDialog, which becomes the owner of
		// this dialog.
		JDialog parentDialog=(JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, parent);
		OnecOrgSelectDialog x=new OnecOrgSelectDialog(parentDialog, serverId, initialValue);
		x.setVisible(true);

		return x.result;
	}

	private void onOkClick() {
		// Takes the text of the selected combo item, which comes from the organization list in the
		// reply.
		result=orgCombo.getSelectedItem().toString();
		this.dispose();
	}

	private void onCancelClick() {
		result=null;
		this.dispose();
	}

	@Override
	public void onReplyReceived(Message xMessage) {
		// The reply is read as a run of strings ended by null or an empty string; for example "A",
		// "B", "" gives the list [A, B].
		ArrayList<String> orgs=new ArrayList<String>();
		try {
			while (true) {
				String sOrgName=xMessage.extractStr();
				if (sOrgName==null || sOrgName.equals("")) break;
				orgs.add(sOrgName);
			}
		} catch (Exception e) {
			// If extraction fails, the exception is logged and the dialog stays on the waiting
			// card with OK disabled.
			Common.logException(e);
			return;
		}

		// A reply with no names shows the failed card, the same as a timeout.
		if (orgs.size()<1) {
			SwingUtilities.invokeLater(() -> cardLayout.show(centerPanel,"failed"));
		} else {
			SwingUtilities.invokeLater(() -> onOrgsReceivedImpl(orgs));
		}
	}

	@Override
	public void onReplyTimedout() {
		SwingUtilities.invokeLater(() -> cardLayout.show(centerPanel,"failed"));
	}

	private void onOrgsReceivedImpl(ArrayList<String> orgs) {
		for (String s : orgs) {
			orgCombo.addItem(s);
		}
		// Only an exact, case-sensitive match is preselected; when nothing matches, the combo
		// keeps its default selection.
		if (initialValue!=null && initialValue.length()>0) {
			for (String s : orgs) {
				if (s.equals(initialValue)) {
					orgCombo.setSelectedItem(s);
				}
			}
		}
		// OK is enabled only now, once the combo holds at least one item.
		cardLayout.show(centerPanel,"edit");
		okButton.setEnabled(true);
	}
}

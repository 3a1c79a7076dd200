/*
 * Sends a test pass request to the server from a small form that takes a name and a direction. On
 * OK, the name is looked up as an available EMP row in PERSONAL to get its ID. The ID, the
 * direction and the access point configured in globals are then sent as one asynchronous message.
 * The dialog stays open after sending, so several requests can be made in a row.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class MiscNpPassDialog extends TCDialog {
	private JLabel lpLabel;
	private JTextField lpField;
	private JLabel dirLabel;
	private FilterableComboBox dirCombo;
	private JButton ok;

	private MiscNpPassDialog() {
		super(MainWindow.get(), "");

		setMinimumSize(new Dimension(500, 100));
		setLayout(new GridBagLayout());
		// One constraints object is reused for every component, so each add sets all the fields it
		// depends on. GridBagLayout keeps its own copy per component.
		GridBagConstraints c = new GridBagConstraints();

		lpLabel = new JLabel(Common.getStr("Misc.Np.Lp"));
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.0;
		c.insets.left = 5;
		c.insets.top = 5;
		c.insets.bottom = 0;
		c.insets.right = 0;
		c.anchor = GridBagConstraints.WEST;
		add(lpLabel, c);

		lpField = new TextFieldWithContextMenu();
		c.gridx = 1;
		c.gridy = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.insets.left = 5;
		c.insets.top = 5;
		c.insets.bottom = 0;
		c.insets.right = 5;
		c.anchor = GridBagConstraints.WEST;
		add(lpField, c);

		dirLabel = new JLabel(Common.getStr("Misc.Np.Dir"));
		c.gridx = 0;
		c.gridy = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.0;
		c.insets.left = 5;
		c.insets.top = 5;
		c.insets.bottom = 0;
		c.insets.right = 0;
		c.anchor = GridBagConstraints.WEST;
		add(dirLabel, c);

		dirCombo = new FilterableComboBox();
		dirCombo.addItem(LogEventDispatcher.Direction2.IN);
		dirCombo.addItem(LogEventDispatcher.Direction2.OUT);
		c.gridx = 1;
		c.gridy = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.insets.left = 5;
		c.insets.top = 5;
		c.insets.bottom = 0;
		c.insets.right = 5;
		c.anchor = GridBagConstraints.WEST;
		add(dirCombo, c);

		ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// -1 marks "not found". It also stays -1 after a database error, so that case
				// shows the error and then the not-exists message.
				int id = -1;
				SqlConnection connection = SqlPool.alloc();
				String lp = lpField.getText().trim();
				try {
					String query = "SELECT ID FROM PERSONAL " +
						"WHERE TYPE = 'EMP' " +
						"AND STATUS = 'AVAILABLE' " +
						"AND NAME = ? LIMIT 1";
					ResultSet result = connection.query(query, lp);
					if(result.next()) {
						id = result.getInt("ID");
					}
				} catch (SQLException ex) {
					Common.logException(ex);
					Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
				} finally {
					// The pooled connection is returned whether the query succeeded or threw.
					SqlPool.release(connection);
					connection = null;
				}
				if (id < 0) {
					Common.infoNoOwner(Common.getStr("Misc.Np.Info.CarDoesNotExist", lp));
					return;
				}
				LogEventDispatcher.Direction2 dir = (LogEventDispatcher.Direction2) dirCombo.getSelectedItem();
				// With no direction selected, the click does nothing.
				if (dir == null) {
					return;
				}
				// Ask the server to register a pass for this object at the configured access point
				Message message = new Message();
				try {
					message.putAsyncHeader(ServerProtocol.GATE_ASYNC_MISCNP_TESTPASS);
					// Message fields in order: the access point ID from the MISC_NP_AP global, the
					// PERSONAL ID, and the direction.
					message.putInt(Globals.get().getInt("MISC_NP_AP"));
					message.putInt(id);
					// The direction is sent as its enum ordinal, so the order of Direction2
					// constants is part of the message format.
					message.putInt(dir.ordinal());
					Server.get().sendAsync(message);
				} catch(Message.EndOfBufferException ex) {
					Common.fatalErrorNoOwner(ex.getMessage());
				}
				
			}
		});
		c.gridx = 0;
		c.gridy = 2;
		// gridwidth is set only here, so the button spans both columns. Any component added after
		// it would inherit the span unless reset.
		c.gridwidth = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.insets.left = 5;
		c.insets.top = 5;
		c.insets.bottom = 5;
		c.insets.right = 5;
		c.anchor = GridBagConstraints.CENTER;
		add(ok, c);

		// Sizes the dialog to its contents, but no smaller than the 500 by 100 minimum set above.
		pack();
		setLocationRelativeTo(MainWindow.get());
		toFront();
	}

	public static void execute() {
		new MiscNpPassDialog().setVisible(true);
	}
}

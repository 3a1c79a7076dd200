/*
 * Shows a small form with subject, To, Cc and body fields. When its button is pressed, it sends
 * their trimmed contents to the server as one asynchronous test-email message. The constructor
 * builds a two-column grid of labels and fields and wires the button to test(). test() packs the
 * header and the four strings in a fixed order and hands the message to the shared server
 * connection.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.TCDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.UnsupportedEncodingException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class TestEmailDialog extends TCDialog
{

	private final JLabel subjectLabel = new JLabel("Subject:");
	private final JTextField subjectField = new TextFieldWithContextMenu();

	private final JLabel toLabel = new JLabel("To:");
	private final JTextField toField = new TextFieldWithContextMenu();

	private final JLabel ccLabel = new JLabel("Cc:");
	private final JTextField ccField = new TextFieldWithContextMenu();

	private final JLabel bodyLabel = new JLabel("Body:");
	private final JTextField bodyField = new TextFieldWithContextMenu();

	private JButton button = new JButton("test");


	/**
	 * Each row puts its label in column 0 with no horizontal weight and its field in column 1 with
	 * weight 1, so only the fields widen when the dialog is resized. The button spans both columns
	 * on row 4.
	 */
	protected TestEmailDialog(final JDialog xOwner)
	{
		super(xOwner, "TestEmail");
		button.setFocusPainted(false);
		button.addActionListener(action -> test());

		setLayout(new GridBagLayout());

		add(subjectLabel, new GridBagConstraints(
				0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(subjectField, new GridBagConstraints(
				1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

		add(toLabel, new GridBagConstraints(
				0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(toField, new GridBagConstraints(
				1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

		add(ccLabel, new GridBagConstraints(
				0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(ccField, new GridBagConstraints(
				1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

		add(bodyLabel, new GridBagConstraints(
				0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(bodyField, new GridBagConstraints(
				1, 3, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

		add(button, new GridBagConstraints(
				0, 4, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

		setSize(600, 200);
		center();
	}

	/**
	 * Builds the message as the async header followed by subject, To, Cc and body, in that order,
	 * so the receiving side must read them back in the same order. Text is trimmed first, so a
	 * blank field goes out as an empty string. If packing throws, the exception is printed to
	 * standard error and sendAsync is never reached.
	 */
	private void test()
	{
		try
		{
			Message xMsg = new Message();
			xMsg.putAsyncHeader(ServerProtocol.GATE_ASYNC_TEST_EMAIL);
			xMsg.putStr(new String(subjectField.getText().trim().getBytes("UTF-8"), "UTF-8"));
			xMsg.putStr(new String(toField.getText().trim().getBytes("UTF-8"), "UTF-8"));
			xMsg.putStr(new String(ccField.getText().trim().getBytes("UTF-8"), "UTF-8"));
			xMsg.putStr(new String(bodyField.getText().trim().getBytes("UTF-8"), "UTF-8"));
			Server.get().sendAsync(xMsg);

		}
		catch (UnsupportedEncodingException ex)
		{
			System.err.println(ex.toString());
		}
		catch (Message.EndOfBufferException ex)
		{
			System.err.println(ex.toString());
		}
	}
}

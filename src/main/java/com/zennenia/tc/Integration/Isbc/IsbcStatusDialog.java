/*
 * Shows how many ISBC_ID rows exist in total and how many have status ISSUED, counted once from
 * the database when the dialog is built. execute creates and shows the dialog. After setVisible
 * returns, it opens IsbcAddBatchDialog with the same parent, but only if the add-batch button
 * closed this dialog.
 */
package com.zennenia.tc.Integration.Isbc;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class IsbcStatusDialog extends TCDialog
{
	private JLabel totalLabel;
	private JLabel totalField;
	private JLabel issuedLabel;
	private JLabel issuedField;
	
	private JButton addBatchButton;
	private JButton okButton;
	
	/**
	 * Set only by the add-batch button just before it disposes the dialog; execute reads it
	 * afterwards.
	 */
	private boolean addBatchCmd = false;
	
	private IsbcStatusDialog(JDialog parent)
	{
		super(parent, Common.getStr("IsbcStatusDialog.Title"));
		setSize(390, 190);
		center();
		// With no layout manager, each component is placed by its own setBounds call.
		setLayout(null);
		
		totalLabel = new JLabel(Common.getStr("IsbcStatusDialog.TotalCount"));
		add(totalLabel);
		totalLabel.setBounds(20, 10, 100, 20);
		
		totalField = new JLabel();
		add(totalField);
		totalField.setBounds(120, 10, 80, 20);

		issuedLabel = new JLabel(Common.getStr("IsbcStatusDialog.IssuedCount"));
		add(issuedLabel);
		issuedLabel.setBounds(20, 40, 100, 20);
		
		issuedField = new JLabel();
		add(issuedField);
		issuedField.setBounds(120, 40, 80, 20);
		
		addBatchButton = new JButton(Common.getStr("IsbcStatusDialog.AddBatchButton"));
		add(addBatchButton);
		addBatchButton.setBounds(220, 70, 150, 30);
		addBatchButton.addActionListener(e -> {
			addBatchCmd = true;
			dispose();
		});
		
		okButton = new JButton(Common.getStr("IsbcStatusDialog.OkButton"));
		add(okButton);
		okButton.setBounds(220, 110, 150, 30);
		okButton.addActionListener(e -> { dispose(); });
		
		// Counts are read once here, so the shown figures stay as they were when the dialog
		// opened.
		updateValues();
	}
	
	private void updateValues()
	{
		int totalCount = 0;
		int issuedCount = 0;
		SqlConnection xSqlConnection = null;
		try
		{
			xSqlConnection = SqlPool.alloc();
			// Returns one row per status. For example, rows ISSUED=3 and FREE=7 give a total of 10
			// and an issued count of 3.
			ResultSet xSqlRes = xSqlConnection.query("SELECT STATUS,COUNT(*) AS R FROM ISBC_ID GROUP BY STATUS");
			while (xSqlRes.next())
			{
				String status = xSqlRes.getString("STATUS");
				int count = xSqlRes.getInt("R");
				totalCount += count;
				if ("ISSUED".equals(status))
					issuedCount += count;
			}
		}
		catch (Exception xE)
		{
			// The counts keep whatever was summed before the error, so the dialog can still open
			// showing 0 and 0.
			Common.logException(xE);
		}
		finally
		{
			// Runs even when the query throws. If alloc itself failed, release receives null.
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		totalField.setText(Integer.toString(totalCount));
		issuedField.setText(Integer.toString(issuedCount));
	}
	
	public static void execute(JDialog parent)
	{
		IsbcStatusDialog instance = new IsbcStatusDialog(parent);
		instance.setVisible(true);
		if (instance.addBatchCmd)
			IsbcAddBatchDialog.execute(parent);
	}
}

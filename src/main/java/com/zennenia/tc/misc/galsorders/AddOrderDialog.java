/*
 * Dialog that asks for a new order's number and inventory number and saves the order to SQL. Both
 * text fields report each insert or removal to onChangeNumberOrInvNumber, which enables the OK
 * button only while both validators pass. On OK, the number is checked against the orders again,
 * an Order is built and saved through a pooled connection, and only then does isOk become true and
 * the dialog close. A caller runs execute, reads its result and fetches the saved order with
 * getNewOrder.
 */
package com.zennenia.tc.misc.galsorders;

import com.zennenia.tc.Common;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AddOrderDialog extends TCDialog
{
	private JLabel   numberLabel;
	private RestrictedField numberField;
	private NumberFieldValidator numberValidator;

	private JLabel   invNumberLabel;
	private RestrictedField invNumberField;
	private InvNumberFieldValidator invNumberValidator;

	private JButton  applyButton;
	private JButton  cancelButton;

	/**
	 * Set only by onApplyButtonClick; reset to null when the save throws.
	 */
	private Order	 newOrder = null;
	private boolean  isOk     = false;

	/**
	 * Accepts a non-empty value that parses after trimming, is not negative and matches no order
	 * known to OrdersManager. For example, "12" fails if order 12 exists, and "-3" or "abc" always
	 * fail.
	 */
	private class NumberFieldValidator extends AbstractTextFieldValidator
	{
		@Override
		public boolean validate(String value)
		{
			if(value.equals("")) return false;
			try {
				int i = Integer.parseInt(value.trim());
				if (i < 0) return false;
				if (OrdersManager.get().getOrderByNumber(i) == null) return true;
			} catch (NumberFormatException xE) {
				return false;
			}
			return false;
		}
	}
	
	/**
	 * Accepts any non-empty text without a semicolon, so "A;1" fails and "A1" passes.
	 */
	private class InvNumberFieldValidator extends AbstractTextFieldValidator
	{
		@Override
		public boolean validate(String value)
		{
			if(value.equals("")) return false;
			if(value.lastIndexOf(";") != -1) return false;
			return true;
		}
	}

	public AddOrderDialog(JDialog xOwner,String sTitle)
	{
		super(xOwner, sTitle);
	}

	public AddOrderDialog(JFrame xOwner,String sTitle)
	{
		super(xOwner, sTitle);
	}

	/**
	 * Builds the controls at fixed pixel positions on a null layout. It runs on every execute and
	 * resets isOk first.
	 */
	private void initialize()
	{
		setLayout(null);
		isOk = false;

		//======================[numberLabel]====================	
		numberLabel = new JLabel(Common.getStr("Misc_Gals_Orders.DepartmentTab.NumberLabel")); 
		numberLabel.setBounds(10, 10, 100, 20);
		add(numberLabel);
		
		//======================[numberField]====================	
		numberField = new RestrictedField(9);				
		numberField.setBounds(120, 10, 170, 20);
		numberField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) 
			{
				onChangeNumberOrInvNumber();
			}

			@Override
			public void removeUpdate(DocumentEvent e) 
			{
				onChangeNumberOrInvNumber();
			}

			// Only attribute changes arrive here, and they do not change the text, so nothing is
			// revalidated.
			@Override
			public void changedUpdate(DocumentEvent e) 
			{
			}
		});
		add(numberField);
		
		numberValidator = new NumberFieldValidator();
		numberValidator.bindTo(numberField);
		
		//======================[invNumberLabel]====================	
		invNumberLabel = new JLabel(Common.getStr("Misc_Gals_Orders.DepartmentTab.InvNumberLabel"));
		invNumberLabel.setBounds(10, 35, 100, 20);
		add(invNumberLabel);
		
		//======================[invNumberField]====================
		invNumberField = new RestrictedField( 32);				
		invNumberField.setBounds(120, 35, 170, 20);
		invNumberField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) 
			{
				onChangeNumberOrInvNumber();
			}

			@Override
			public void removeUpdate(DocumentEvent e) 
			{
				onChangeNumberOrInvNumber();
			}
			
			@Override
			public void changedUpdate(DocumentEvent e) 
			{
			}
		});
		add(invNumberField);
		
		invNumberValidator = new InvNumberFieldValidator();
		invNumberValidator.bindTo(invNumberField);

		//======================[applyButton]======================	
		applyButton = new JButton(Common.getStr("Common.ok"));
		applyButton.setBounds(40, 70, 120, 30);
		applyButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onApplyButtonClick();
			}
		});
		// Starts disabled because both fields start empty, and the validators reject empty text.
		applyButton.setEnabled(false);
		add(applyButton);

		//======================[CancelButton]======================
		cancelButton = new JButton(Common.getStr("Common.cancel"));
		cancelButton.setBounds(170, 70, 120, 30);
		cancelButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onCancelButtonClick();
			}
		});		
		add(cancelButton);

		// Enter presses OK, but only while onChangeNumberOrInvNumber keeps it enabled.
		getRootPane().setDefaultButton(applyButton);

		setSize(330,150);
		center();
	}
	
	/**
	 * The result is read once setVisible returns, and it is true only after a successful save.
	 */
	public boolean execute()
	{
		initialize();
		setVisible(true);
		return isOk;
	}

	/**
	 * After OrdersManager reloads, the number is checked again, so an order with that number that
	 * appears after the field was validated still gets the info message. The dialog then stays
	 * open with isOk false.
	 */
	private void onApplyButtonClick()
	{
		int i = -1;
		try
		{
			i = Integer.parseInt(numberField.getText());
			OrdersManager.get().reload();
			if (OrdersManager.get().getOrderByNumber(i) != null)
			{
				Common.info(this, Common.getStr("Misc_Gals_Orders.DepartmentTab.ErrorNumber"));
				return;
			}
		} catch (NumberFormatException xE)
		{
			xE.printStackTrace();
			return;
		}

		// A failed save is only printed; the dialog stays open and getNewOrder returns no order.
		newOrder = new Order(i, invNumberField.getText());

		SqlConnection xSqlConnection = null;
		try
		{
			xSqlConnection = SqlPool.alloc();
			newOrder.saveToSql(xSqlConnection);
		} catch (Exception xE)
		{
			xE.printStackTrace();
			newOrder = null;
			return;
		} finally
		{
			// The connection goes back to the pool on success and on failure.
			SqlPool.release(xSqlConnection);
		}

		isOk = true;
		dispose();
	}

	private void onCancelButtonClick()
	{
		dispose();
	}

	/**
	 * Both validators are evaluated on every edit of either field, so a change to one field also
	 * rechecks the other.
	 */
	private void onChangeNumberOrInvNumber()
	{
		applyButton.setEnabled(numberValidator.validate() &&
							   invNumberValidator.validate());
	}

	public Order getNewOrder()
	{
		return newOrder;
	}
}

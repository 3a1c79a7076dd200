/*
 * Lets the user tick a set of account types by id. Building the dialog reloads the shared type
 * holder from the database and makes one checkbox per type. setData copies a caller's id set into
 * the boxes, and OK writes the ticks back into that same set, while Cancel leaves the set as it
 * was. setData has to be called before OK is pressed, since onOkClick writes into data.
 */
package com.zennenia.tc.pay;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class AccTypeSelectDialog extends TCDialog
{
	private HashSet<Integer> data;
	/**
	 * Keyed by type id, so ids from the caller's set find their box directly.
	 */
	private HashMap<Integer, JCheckBox> checkBoxes = new HashMap();
	private boolean okResult = false;

	public AccTypeSelectDialog(JFrame xOwner)
	{
		super(xOwner, Common.getStr("AccTypeSelectDialog.Title"));
		initComponents();
	}

	private void initComponents()
	{
		setSize(520, 405);
		center();
		// With no layout manager, every component is placed by the fixed bounds given below.
		setLayout(null);

		JPanel xDevPanel = new JPanel();
		xDevPanel.setBackground(ColorHandler.BackgroundColor.THEME_DESKTOP.getColor());
		xDevPanel.setLayout(new BoxLayout(xDevPanel, BoxLayout.Y_AXIS));
		JScrollPane xDevScroll = new JScrollPane(xDevPanel);
		xDevScroll.setBounds(8, 15, 495, 300);
		add(xDevScroll);

		Database.get();
		AccTypesDataHolder dh = Database.getAccTypesDataHolder();
		dh.updateFromDb();

		for (int i = 0; i < dh.getCount(); i++)
		{
			AccType accType = dh.getItem(i);
			JCheckBox cb = new JCheckBox(accType.toString());
			cb.setOpaque(false);
			xDevPanel.add(cb);
			checkBoxes.put(Integer.valueOf(accType.getId()), cb);
		}

		JButton xSelectNoneButton = new JButton(Common.getStr("ChooserCommon.SelectNone"));
		xSelectNoneButton.setBounds(10, 330, 120, 30);
		add(xSelectNoneButton);
		xSelectNoneButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onSelectNoneClick();
			}
		});
		JButton xSelectAllButton = new JButton(Common.getStr("ChooserCommon.SelectAll"));
		xSelectAllButton.setBounds(140, 330, 120, 30);
		add(xSelectAllButton);
		xSelectAllButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onSelectAllClick();
			}
		});
		JButton xOkButton = new JButton(Common.getStr("Common.ok"));
		xOkButton.setBounds(290, 330, 100, 30);
		add(xOkButton);
		xOkButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onOkClick();
			}
		});
		JButton xCancelButton = new JButton(Common.getStr("Common.cancel"));
		xCancelButton.setBounds(400, 330, 100, 30);
		add(xCancelButton);
		xCancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onCancelClick();
			}
		});

		getRootPane().setDefaultButton(xOkButton);
	}

	public void setData(HashSet<Integer> data)
	{
		this.data = data;
		// Ids in data that have no checkbox are ignored here, and boxes whose id is absent from
		// data are cleared.
		for (Integer id : checkBoxes.keySet())
		{
			checkBoxes.get(id).setSelected(data.contains(id));
		}
	}

	public boolean execute()
	{
		// Reset so that a dialog shown again does not report an earlier OK. The value is read as
		// soon as setVisible returns.
		okResult = false;
		setVisible(true);
		return okResult;
	}

	private void onSelectNoneClick()
	{
		for (Integer id : checkBoxes.keySet())
			checkBoxes.get(id).setSelected(false);
	}

	private void onSelectAllClick()
	{
		for (Integer id : checkBoxes.keySet())
			checkBoxes.get(id).setSelected(true);
	}

	private void onOkClick()
	{
		// Only ids that have a checkbox are added or removed. Other ids already in data stay, so a
		// set {3, 99} with no type 99 and box 3 unticked ends as {99}.
		for (Integer id : checkBoxes.keySet())
		{
			boolean b = checkBoxes.get(id).isSelected();
			if (b)
				data.add(id);
			else
				data.remove(id);
		}
		okResult = true;
		dispose();
	}

	private void onCancelClick()
	{
		dispose();
	}
}

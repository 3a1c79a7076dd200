/*
 * A dialog that lists every locker in the shared data holder as a checkbox, keyed by locker id, so
 * the user can pick a subset. The caller passes in an id set through setData, which ticks the
 * matching boxes. The caller then calls execute, which shows the dialog and returns the flag left
 * by the button handlers. Pressing OK edits the caller's set in place: checked ids are added and
 * unchecked ids are removed.
 */
package com.zennenia.tc.misc.molockers;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.util.HashMap;
import java.util.HashSet;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class MOLockersSelectDialog extends TCDialog
{
	/**
	 * The caller's set, kept by reference so onOkClick can change it directly; it stays null until
	 * setData runs, so setData must be called before OK is pressed.
	 */
	private HashSet<Integer>	data;
	/**
	 * Filled once in initComponents with one box per locker id; setData and the select/OK handlers
	 * work only through this map.
	 */
	private HashMap<Integer, JCheckBox>	checkBoxes = new HashMap<Integer, JCheckBox>();
	private boolean okResult = false;
	
	public MOLockersSelectDialog(JFrame owner)
	{
		super(owner, Common.getStr("MiscMOLockersSelectedDialog.Title"));
		initComponents();
	}
			
	private void initComponents()
	{
	    setSize(520,405);
	    center();
	    setLayout(null);
	    
	    JPanel devPanel = new JPanel();
	    devPanel.setBackground(ColorHandler.BackgroundColor.THEME_DESKTOP.getColor());
	    devPanel.setLayout(new BoxLayout(devPanel, BoxLayout.Y_AXIS));
	    JScrollPane devScroll = new JScrollPane(devPanel);
	    devScroll.setBounds(8, 15, 495, 300);
	    add(devScroll);
	    MOLockersDataHolder dh = MOLockersDataHolder.get();
	    // The holder is reloaded from the database before the boxes are built, so the list matches
	    // the stored rows at the moment the dialog opens.
	    dh.updateFromDb();
	    
	    for(int i=0; i < dh.getHolderSize(); i++)
	    {
	    	MOLockersDataHolder.MOLockersDataItem locker = dh.getItem(i);
	    		    	
		    JCheckBox cb = new JCheckBox(locker.toString());
		    cb.setOpaque(false);
		    devPanel.add(cb);
		    // If two lockers shared an id, both boxes would be shown but only the later one would
		    // be kept here and read on OK.
		    checkBoxes.put(locker.iID, cb);
	    }
	    
	    JButton selectNonButton = new JButton(Common.getStr("ChooserCommon.SelectNone"));
	    selectNonButton.setBounds(10,330,120,30);
	    add(selectNonButton);
	    selectNonButton.addActionListener(xEvent -> onSelectNoneClick());	    

	    JButton selectAllButton = new JButton(Common.getStr("ChooserCommon.SelectAll"));
	    selectAllButton.setBounds(140,330,120,30);
	    add(selectAllButton);
	    selectAllButton.addActionListener(xEvent -> onSelectAllClick());
	    
	    JButton okButton = new JButton(Common.getStr("Common.ok"));
	    okButton.setBounds(290,330,100,30);
	    add(okButton);
	    okButton.addActionListener(xEvent -> onOkClick());
	    
	    JButton cancelButton = new JButton(Common.getStr("Common.cancel"));
	    cancelButton.setBounds(400,330,100,30);
	    add(cancelButton);
	    cancelButton.addActionListener(xEvent -> onCancelClick());

	    // Pressing Enter in the dialog fires OK.
	    getRootPane().setDefaultButton(okButton);
	}

	public void setData(HashSet<Integer> data)
    {
		this.data = data;
		for(Integer id : checkBoxes.keySet())
		{
			// Boxes whose id is missing from the set are cleared; ids in the set that have no box
			// are ignored.
			checkBoxes.get(id).setSelected(data.contains(id));
		}
    }
		
	public boolean execute()
	{
		// Resetting first means a Cancel or window close after an earlier OK reports false.
		okResult = false;
		setVisible(true);
		return okResult;
	}
	
	private void onSelectNoneClick()
	{
		for(Integer id : checkBoxes.keySet())
		{
			checkBoxes.get(id).setSelected(false);
		}
	}
	
	private void onSelectAllClick()
	{
		for(Integer id : checkBoxes.keySet())
		{
			checkBoxes.get(id).setSelected(true);
		}
	}
	
	private void onOkClick()
	{
		// Only ids that have a box are touched, so ids outside the listed lockers stay in the
		// caller's set; for example, {1, 7} with boxes 1 (unchecked) and 2 (checked) becomes {2,
		// 7}.
		for(Integer id : checkBoxes.keySet())
		{
			if(checkBoxes.get(id).isSelected())
				data.add(id);
			else
			{
				data.remove(id);
			}
		}
		okResult = true;
		dispose();
	}

	private void onCancelClick()
	{
		// Leaves okResult false and does not touch the caller's set.
		dispose();
	}	
}

/*
 * Test dialog that loads the personal record with ID 13 into a PhotoEditPanel and offers Apply and
 * Discard buttons. Any change the panel reports sets the modified flag, which enables both
 * buttons. Apply saves the photo and reloads it, Discard only reloads it, and both clear the flag.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.tools.PhotoEditPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

public class PhotoPanelTestDialog extends TCDialog
{
	PhotoEditPanel photoEditPanel;
	JButton apply;
	JButton discard;
	private boolean modified = false;
	protected PersonalDataItem currentItem;

	public PhotoPanelTestDialog(JDialog xOwner)
	{
		super(xOwner, "PhotoEditPanelTestDialog");

		setSize(220, 300);
		setResizable(true);
		center();
		// With a null layout, each component is placed at fixed coordinates.
		setLayout(null);

		currentItem = Database.getPersonalDataHolder().getById(13);
		// If the record is absent, the dialog stays empty and the panel and buttons remain null.
		if(currentItem==null) return;

		photoEditPanel = new PhotoEditPanel();
		photoEditPanel.setLocation(5, 5);
		photoEditPanel.updatePhotoFromDb(currentItem, null, PhotoEditPanel.PhotoTarget.PERSONAL);
		photoEditPanel.addNotifierListener(()->{
			setModified(true);
			updateControlState();
		});
		add(photoEditPanel);

		apply = new JButton("Apply");
		apply.setBounds(5, 210, 80, 25);
		apply.setEnabled(false);
		apply.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onApplyClick();
			}
		});
		add(apply);

		discard = new JButton("Discard");
		discard.setBounds(95, 210, 80, 25);
		discard.setEnabled(false);
		discard.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onDiscardClick();
			}
		});
		add(discard);
	}

	public static void execute(JDialog xOwner)
	{
		PhotoPanelTestDialog xInstance = new PhotoPanelTestDialog(xOwner);
		xInstance.setVisible(true);
	}

	private void setModified(boolean modified)
	{
		this.modified = modified;
	}

	private boolean isModified()
	{
		return modified;
	}

	//NOTIFIER
	public void onPhotoChangeClick(PersonalDataItem xSelection)
	{
	}

	/**
	 * Marks the dialog as modified so both buttons become enabled.
	 */
	public void onPhotoDelClick(PersonalDataItem xSelection)
	{
		setModified(true);
		updateControlState();
	}

	//HELPERS
	private void updateControlState()
	{
		// Both buttons follow the modified flag, so they are enabled together and only while
		// changes are pending.
		apply.setEnabled(modified);
		discard.setEnabled(modified);
	}

	void onApplyClick()
	{
		// Reloading after the save shows the photo as stored in the database.
		photoEditPanel.savePhotoToDb();
		photoEditPanel.updatePhotoFromDb(currentItem, null, PhotoEditPanel.PhotoTarget.PERSONAL);
		setModified(false);
		updateControlState();
	}

	void onDiscardClick()
	{
		photoEditPanel.updatePhotoFromDb(currentItem, null, PhotoEditPanel.PhotoTarget.PERSONAL);
		setModified(false);
		updateControlState();
	}
}

/*
 * A dialog lets the user pick another frame from any view and replaces all items of a target frame
 * with copies of the picked frame's items. execute fills a filterable combo box with view and
 * frame pairs, calling readSubDataFromSql for any view that reports no frames, then shows the
 * dialog. After a confirmed OK it empties the target, copies each item without its link, and then
 * rebuilds the links by index.
 */
package com.zennenia.tc.monitoringV3.dialogs;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.monitoringV3.sqlobjects.MonFrame;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem;
import com.zennenia.tc.monitoringV3.sqlobjects.MonView;
import com.zennenia.tc.monitoringV3.sqlobjects.MonViewsManager;
import com.zennenia.tc.tools.FilterableComboBox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class CopyFrameDialog extends TCDialog {

	private JLabel framesString;
	private FilterableComboBox framesBox;

	private JButton okButton;
	private JButton cancelButton;

	private boolean result;

	/**
	 * Combo box entry that pairs a frame with its view; toString gives the "view : frame" text
	 * shown in the list.
	 */
	private class MonViewFrame {
		MonView _view;
		MonFrame _frame;

		public MonViewFrame(MonView xView, MonFrame xFrame) {
			_view = xView;
			_frame = xFrame;
		}

		public String toString() {
			return _view.toString() + " : " + _frame.toString();
		}

		public MonFrame getFrame() {
			return _frame;
		}
	}

	public CopyFrameDialog(JDialog xOwner, String title) {
		super(xOwner,title);
		initialize();
	}

	public CopyFrameDialog(JFrame xOwner, String title) {
		super(xOwner,title);
		initialize();
	}

	private void initialize() {

		// initialize form
		this.setLayout(null);
		this.setSize(600, 95);
		this.setResizable(false);
		this.center();

		framesString = new JLabel(Common.getStr("MonitoringV3.CopyFrameDialog.Frame"));
		framesString.setBounds(5, 5, 130, 20);
		framesString.setHorizontalAlignment(SwingConstants.RIGHT);
		this.add(framesString);
		framesBox = new FilterableComboBox();
		framesBox.setBounds(140, 5, 445, 20);
		this.add(framesBox);

		// ok/cancel buttons
		okButton = new JButton(Common.getStr("Common.ok"));
		okButton.setBounds(380, 30, 100, 23);
		okButton.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent xEvent) {onOkButtonClicked();}
				}
		);
		// OK stays disabled until execute finds at least one other frame.
		okButton.setEnabled(false);
		this.add(okButton);

		cancelButton = new JButton(Common.getStr("Common.cancel"));
		cancelButton.setBounds(485, 30, 100, 23);
		cancelButton.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent xEvent) {onCancelButtonClicked();}
				}
		);
		this.add(cancelButton);
	}

	private void onOkButtonClicked() {
		// Declining the confirmation keeps the dialog open and leaves result unchanged.
		if (!Common.askConfirm(this, Common.getStr("MonitoringV3.CopyFrameDialog.WarningMessage"))) {
			return;
		}
		result = true;
		this.dispose();
	}

	private void onCancelButtonClicked() {
		result = false;
		this.dispose();
	}

	public boolean execute(MonFrame thisFrame) {
		framesBox.removeAllItems();
		for (int i=0; i<MonViewsManager.get().getViewsCount(); i++) {

			int nFrames = MonViewsManager.get().getView(i).getFrameCount();
			// A zero frame count triggers readSubDataFromSql and a recount, so any frames that
			// call adds to the view are listed too.
			if (nFrames == 0) {
				MonViewsManager.get().getView(i).readSubDataFromSql();
				nFrames = MonViewsManager.get().getView(i).getFrameCount();
			}

			for (int j = 0; j<nFrames; j++) {
				if (MonViewsManager.get().getView(i).getFrame(j) != thisFrame)
					framesBox.addItem(new MonViewFrame(MonViewsManager.get().getView(i), MonViewsManager.get().getView(i).getFrame(j)));
			}
		}

		// if no other frames were found
		if (framesBox.getItemCount() == 0) {
			// The empty-string placeholder keeps the box non-empty, and the instanceof String
			// check after the dialog closes skips copying when it is selected.
			okButton.setEnabled(false);
			framesBox.addItem("");
		}
		else
			okButton.setEnabled(true);

		setVisible(true);

		// if user clicked ok -> replace items of this frame by items of the selected frame
		if (result && !(framesBox.getSelectedItem() instanceof String)) {
			MonFrame existFrame = ((MonViewFrame)framesBox.getSelectedItem()).getFrame();

			// remove all old items from this frame
			while (thisFrame.getItemCount() != 0)
				thisFrame.removeItem(0);

			// copy all items from the selected frame without links
			for (int i=0; i<existFrame.getItemCount(); i++) {
				// Items are added in source order, and the link pass below pairs thisFrame item i
				// with existFrame item i by index.
				MonItem newItem = thisFrame.addItem(existFrame.getItem(i).getItemType());
				newItem.copyFromItemExceptLink(existFrame.getItem(i));
			}

			// copy links between items
			for (int i=0; i<existFrame.getItemCount(); i++) {
				// Links are set in a second pass because an item's source may come later in the
				// list. The source is found by reference and its index j is reused in thisFrame;
				// for example, if item 2 links to item 0, the new item 2 links to the new item 0.
				// A source that is not among existFrame's items matches nothing, so the copy stays
				// unlinked.
				MonItem existSourceItem = existFrame.getItem(i).getEvSourceItem();
				// find source item for link
				for (int j = 0; j < existFrame.getItemCount(); j++) {
					if (existFrame.getItem(j) == existSourceItem)
						thisFrame.getItem(i).setEvSourceItem(thisFrame.getItem(j));
				}
			}
			return true;
		}
		return false;
	}
}

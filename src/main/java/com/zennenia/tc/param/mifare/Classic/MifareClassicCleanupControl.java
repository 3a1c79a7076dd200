/*
 * Offers a button that opens a small dialog for cleaning a MIFARE Classic sector. The user enters
 * a sector and a key, and the dialog's button builds a Cleanup.Task from the trimmed text and
 * hands it to the desktop MIFARE reader. A wait dialog is shown once the reader accepts the task,
 * and the task listener callbacks queue the disposal of that wait dialog, plus any message, on the
 * event dispatch thread. The control stores no configuration, so the load and save methods are
 * empty and validation always passes.
 */
package com.zennenia.tc.param.mifare.Classic;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.param.mifare.MifareCardReaderTaskWaitDialog;
import com.zennenia.tc.param.mifare.MifareEditorControl;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.reader.mifare.Classic.Cleanup;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.dralevel.reader.pcsc.DescribedPcscException;
import com.dralevel.reader.pcsc.PcscCardReaderTaskListener;
import com.dralevel.reader.pcsc.PcscException;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class MifareClassicCleanupControl extends MifareEditorControl
{
	private final JButton button;
	
	public MifareClassicCleanupControl()
	{
		button = new JButton(Common.getStr("MifareEditTab.Classic.Cleanup.Button"));
		button.addActionListener((ActionEvent event) -> onButtonClick());
		button.setFocusPainted(false);

		setLayout(new GridBagLayout());
		add(button, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));
	}

	@Override
	public boolean validateControl()
	{
		return true;
	}

	@Override
	public void cfgToControl()
	{}

	@Override
	public void controlToCfg()
	{}

	private void onButtonClick()
	{
		// The nearest JDialog ancestor becomes the owner of the input dialog, and every click
		// builds a new input dialog.
		JDialog owner = (JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this);
		Dialog dialog = new Dialog(owner, "");
		dialog.setVisible(true);
	}
	
	/**
	 * The class is inner rather than static, so error messages can be parented to the editor's
	 * dialog through MifareClassicCleanupControl.this.
	 */
	private class Dialog extends TCDialog implements PcscCardReaderTaskListener
	{
		private final JLabel sectorLabel;
		private final JTextField sectorField;
		private final JLabel keyLabel;
		private final JTextField keyField;
		private final JButton button;
		
		private Cleanup.Task task;
		private MifareCardReaderTaskWaitDialog dialog;

		protected Dialog(JDialog owner, String title)
		{
			super(owner, title);
			
			sectorLabel = new JLabel(Common.getStr("MifareEditTab.Classic.Cleanup.Dialog.Sector"));
			// The fields start as sector 00 and a key of twelve F characters, and they reach the
			// task as typed apart from trimming.
			sectorField = new TextFieldWithContextMenu("00");
			keyLabel = new JLabel(Common.getStr("MifareEditTab.Classic.Cleanup.Dialog.Key"));
			keyField = new TextFieldWithContextMenu("FFFFFFFFFFFF");
			button = new JButton(Common.getStr("MifareEditTab.Classic.Cleanup.Dialog.Button"));
			button.addActionListener((ActionEvent event) -> onButtonClick());
			button.setFocusPainted(false);
			
			setLayout(new GridBagLayout());
			add(sectorLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 0), 0, 0));
			add(sectorField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5), 0, 0));
			add(keyLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 0), 0, 0));
			add(keyField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5), 0, 0));
			add(button, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 5, 5), 0, 0));
			
			setResizable(false);
			// The 240 by 110 minimum is set before pack, so pack never shrinks the dialog below
			// it. center runs after pack so that it works with the final size.
			setMinimumSize(new Dimension(240, 110));
			pack();
			center();
		}
		
		@Override
		public void onMifareCardReaderTaskTimeout()
		{
			// The two invokeLater calls run in order on the event dispatch thread, so the wait
			// dialog is gone before the timeout message appears. This message is parented to the
			// input dialog.
			SwingUtilities.invokeLater(this::disposeDialog);
			
			SwingUtilities.invokeLater(() -> {
				Common.error(this, Common.getStr("MifareEditTab.TaskTimeout"));
			});
		}
		
		@Override
		public void onMifareCardReaderTaskException(PcscException ex)
		{
			SwingUtilities.invokeLater(this::disposeDialog);
			
			SwingUtilities.invokeLater(() -> {
				// Unlike the timeout case, the reader error appears over the editor's dialog and
				// uses the message key carried by the exception.
				Common.error(SwingUtilities.getAncestorOfClass(JDialog.class, MifareClassicCleanupControl.this),
					Common.getStr(((DescribedPcscException)ex).getErrorIdentifier()));
			});
		}
		
		@Override
		public void onMifareCardReaderTaskCanceled()
		{
			// Cancelling only closes the wait dialog and shows no message.
			SwingUtilities.invokeLater(this::disposeDialog);
		}
		
		@Override
		public void onMifareCardReaderTaskSucceed()
		{
			SwingUtilities.invokeLater(this::disposeDialog);
				
			SwingUtilities.invokeLater(() -> {
				Common.info(this, Common.getStr("MifareEditTab.TaskSuccess"));
			});
		}
		
		private void onButtonClick()
		{
			task = new Cleanup.Task(sectorField.getText().trim(), keyField.getText().trim());
			// The listener is registered before the task reaches the reader, so no callback can be
			// missed.
			task.addListener(this);
			
			try
			{
				DesktopReadersManager.get().getMifareCardReader().setMifareCardReaderTask(task);
			}
			catch(PcscException ex)
			{
				Common.error(SwingUtilities.getAncestorOfClass(JDialog.class, MifareClassicCleanupControl.this),
					Common.getStr(((DescribedPcscException)ex).getErrorIdentifier()));
				// A rejected task shows the error and never opens the wait dialog.
				return;
			}
			
			// The wait dialog is created only after the task has been handed over; the callbacks
			// above dispose it on the event dispatch thread, so they see it even if they fire first.
			dialog = new MifareCardReaderTaskWaitDialog(this, task);
			dialog.setVisible(true);
		}
		
		private void disposeDialog()
		{
			// The null check lets this run when no wait dialog exists or it has already been
			// disposed.
			if(dialog != null)
			{
				dialog.dispose();
				dialog = null;
			}
		}
	}
}

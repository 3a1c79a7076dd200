/*
 * Shows a master-card button that asks a registered listener for a Parsec emission, and runs the
 * emission when the request comes back through performEmissionAccordingToRequest. That method
 * starts a ParsecEmissionTask on the desktop MIFARE reader and shows a wait dialog once the reader
 * accepts it. The task callbacks clear the task and queue the dialog's disposal, plus a message,
 * on the event dispatch thread. No configuration is stored, so the load and save methods are
 * empty.
 */
package com.zennenia.tc.param.mifare.Classic;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.mifare.MifareCardReaderTaskWaitDialog;
import com.zennenia.tc.param.mifare.MifareEditorControl;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.reader.mifare.Classic.ParsecEmissionTask;
import com.dralevel.reader.pcsc.DescribedPcscException;
import com.dralevel.reader.pcsc.PcscCardReaderTaskListener;
import com.dralevel.reader.pcsc.PcscException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

class MifareClassicParsecEmissionControl extends MifareEditorControl implements PcscCardReaderTaskListener
{
	/**
	 * The task is held only while an emission runs, and each callback sets it back to null.
	 */
	private ParsecEmissionTask task;
	private MifareCardReaderTaskWaitDialog dialog;
	
	private MifareClassicEmissionRequestListener listener;
	
	void setEmissionRequestListener(MifareClassicEmissionRequestListener listener)
	{
		this.listener = listener;
	}
	
	private void fireEmissionIntent(MifareClassicEmissionRequest intent)
	{
		// Without a listener, a click has no effect.
		if(listener == null) return;
		listener.onClassicEmissionRequest(intent);
	}
	
	MifareClassicParsecEmissionControl()
	{
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createTitledBorder(Common.getStr("MifareEditTab.Classic.ParsecEmission")));
		
		JButton masterCardEmissionButton = new JButton(Common.getStr("MifareEditTab.Classic.ParsecEmission.MasterCard"));
		masterCardEmissionButton.setFocusPainted(false);
		masterCardEmissionButton.addActionListener(e ->
			fireEmissionIntent(new
				MifareClassicEmissionRequest("parsec_master_card_emission_request"))
		);
		add(masterCardEmissionButton, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
	}
	
	void performEmissionAccordingToRequest(MifareClassicEmissionRequest request)
	{
		String type = request.getType();
		// Only the master-card request type starts a task; any other type is ignored.
		if("parsec_master_card_emission_request".equals(type))
		{
			task = new ParsecEmissionTask();
			// The listener is registered before the reader receives the task, so no callback is
			// missed.
			task.addListener(this);

			try
			{
				DesktopReadersManager.get().getMifareCardReader().setMifareCardReaderTask(task);
			}
			catch(PcscException ex)
			{
				Common.error(SwingUtilities.getAncestorOfClass(JDialog.class, this),
					Common.getStr(((DescribedPcscException)ex).getErrorIdentifier()));
				return;
			}

			// The wait dialog appears only after the reader has accepted the task, and it is owned
			// by the nearest JDialog ancestor.
			dialog = new MifareCardReaderTaskWaitDialog((JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this), task);
			dialog.setVisible(true);
		}
	}

	@Override
	public void onMifareCardReaderTaskTimeout()
	{
		SwingUtilities.invokeLater(this::disposeDialog);
		
		// The task reference is cleared at once on the callback thread, while the disposal waits
		// for the event dispatch thread.
		task = null;
		
		// This is queued after the disposal, so the message appears once the wait dialog is
		// closed; its parent is looked up when it runs.
		SwingUtilities.invokeLater(() ->
			Common.error(SwingUtilities.getAncestorOfClass(JDialog.class, this), Common.getStr("MifareEditTab.TaskTimeout"))
		);
	}

	@Override
	public void onMifareCardReaderTaskException(PcscException ex)
	{
		SwingUtilities.invokeLater(this::disposeDialog);
		
		task = null;
		
		SwingUtilities.invokeLater(() ->
			Common.error(SwingUtilities.getAncestorOfClass(JDialog.class, this),
				Common.getStr(((DescribedPcscException)ex).getErrorIdentifier()))
		);
	}

	@Override
	public void onMifareCardReaderTaskSucceed()
	{
		SwingUtilities.invokeLater(this::disposeDialog);
		
		task = null;
		
		SwingUtilities.invokeLater(() ->
			Common.info(SwingUtilities.getAncestorOfClass(JDialog.class, this), Common.getStr("MifareEditTab.TaskSuccess"))
		);
	}

	@Override
	public void onMifareCardReaderTaskCanceled()
	{
		// Cancelling closes the wait dialog without showing a message.
		SwingUtilities.invokeLater(this::disposeDialog);
		
		task = null;
	}

	// Runs on the event dispatch thread, so it sees the dialog assigned before it is shown.
	private void disposeDialog()
	{
		if(dialog != null)
		{
			dialog.dispose();
			dialog = null;
		}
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
}

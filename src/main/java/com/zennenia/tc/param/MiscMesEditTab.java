/*
 * Edits three global MiscMes settings in a Swing tab: whether it is enabled, and its receive and
 * transmit port numbers. cfgToPanel copies the stored values into the widgets and clears the
 * modified flag. Any later edit sets that flag and calls notifyChangeListener. panelToCfg writes
 * back only when the flag is set and both port validators pass, so an unchanged tab writes
 * nothing. Whether the tab shows depends on the MiscMesEnable configuration value, not on the
 * setting it edits.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.validation.PortValueTextFieldValidator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

/**
 * MiscMes configuration window.
 *
 */
public class MiscMesEditTab extends ParamEditTab
{
	/**
	 * Its state is stored as 1 or 0 under MISC_MES_ENABLED.
	 */
	private JCheckBox m_xMiscMesEnabledCheck;

	private JLabel m_xReceivePortLabel;
	private JTextField m_xReceivePortField;
	/**
	 * Checked by validateTab; panelToCfg parses the field text only after this validator and the
	 * transmit one have accepted it.
	 */
	private PortValueTextFieldValidator m_xRxPortValidator;

	private JLabel m_xTransmitPortLabel;
	private JTextField m_xTransmitPortField;
	private PortValueTextFieldValidator m_xTxPortValidator;
	
	/**
	 * Flag for optimization: if no changes were made in the configuration then
	 * panelToCfg() does nothing.
	 */
	private boolean m_isModified = false;


	public MiscMesEditTab()
	{
		super(Common.getStr("MiscMesEditTab.Title"));

		// Absolute positioning: every component gets explicit bounds, and y moves down 25 pixels
		// per row.
		setLayout(null);

		int y = 10;

		/* "Enable MiscMes" checkbox */
		m_xMiscMesEnabledCheck = new JCheckBox(Common.getStr("MiscMesEditTab.Enabled"));
		m_xMiscMesEnabledCheck.setBounds(10, y, 300, 20);
		add(m_xMiscMesEnabledCheck);

		m_xMiscMesEnabledCheck.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				m_isModified = true;
				notifyChangeListener();
			}
		});
		y += 25;

		/* "Receive port" label & text field */
		m_xReceivePortLabel = new JLabel(Common.getStr("MiscMesEditTab.RxPort"));
		m_xReceivePortLabel.setBounds(20, y, 200, 20);
		add(m_xReceivePortLabel);
		m_xReceivePortField = new JTextField();
		m_xReceivePortField.setBounds(220, y, 200, 20);
		add(m_xReceivePortField);
		// A JTextField ActionListener fires only on Enter, so a DocumentListener also marks typed
		// port edits as modified.
		DocumentListener xPortDocListener = new Common.DocumentListenerAdapter(e ->
		{
			m_isModified = true;
			notifyChangeListener();
		});
		// The same listener instance is attached to the transmit field below, so both fields share
		// one change path.
		m_xReceivePortField.getDocument().addDocumentListener(xPortDocListener);
		m_xReceivePortField.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				m_isModified = true;
				notifyChangeListener();
			}
		});
		m_xRxPortValidator = new PortValueTextFieldValidator();
		m_xRxPortValidator.bindTo(m_xReceivePortField);
		y += 25;
		
		/* "Transmit port" label & text field */
		m_xTransmitPortLabel = new JLabel(Common.getStr("MiscMesEditTab.TxPort"));
		m_xTransmitPortLabel.setBounds(20, y, 200, 20);
		add(m_xTransmitPortLabel);
		m_xTransmitPortField = new JTextField();
		m_xTransmitPortField.setBounds(220, y, 200, 20);
		add(m_xTransmitPortField);
		m_xTransmitPortField.getDocument().addDocumentListener(xPortDocListener);
		m_xTransmitPortField.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				m_isModified = true;
				notifyChangeListener();
			}
		});
		m_xTxPortValidator = new PortValueTextFieldValidator();
		m_xTxPortValidator.bindTo(m_xTransmitPortField);
	}

	public void panelToCfg()
	{
		// When validation fails nothing is written and the flag stays set, so a later call tries
		// again.
		if (m_isModified)
		{
			if(validateTab())
			{
				Globals.get().setInt("MISC_MES_ENABLED",
						m_xMiscMesEnabledCheck.isSelected() ? 1 : 0);
				Globals.get().setInt("MISC_MES_RX_PORT",
						Integer.parseInt( m_xReceivePortField.getText() ));
				Globals.get().setInt("MISC_MES_TX_PORT",
						Integer.parseInt( m_xTransmitPortField.getText() ));
				// A buffer error while building the header is logged and printed; the three
				// settings above are already written by then.
				try
				{
					Message xMess = new Message();
					xMess.putAsyncHeader(ServerProtocol.GATE_ASYNC_MISCMES_PARAMSCHA);
				}
				catch (Message.EndOfBufferException xEOBE)
				{
					Common.logException(xEOBE);
					xEOBE.printStackTrace();
				}
			}
		}
	}

	public void cfgToPanel()
	{
		// Only the exact value 1 checks the box; 0 or any other number leaves it unchecked.
		m_xMiscMesEnabledCheck.setSelected(Globals.get().getInt("MISC_MES_ENABLED") == 1);
		m_xReceivePortField.setText( String.valueOf( Globals.get().getInt("MISC_MES_RX_PORT") ));
		m_xTransmitPortField.setText( String.valueOf( Globals.get().getInt("MISC_MES_TX_PORT") ));
		// The port fields' document listener fired on the setText calls above; loading is no edit.
		m_isModified = false;
	}

	public boolean validateTab()
	{
		// && short-circuits: if the receive port fails, the transmit validator is not run, and
		// either failure shows the same single message.
		boolean isValid =
				m_xRxPortValidator.validate() && m_xTxPortValidator.validate();

		if (!isValid)
		{
			Common.info(this, Common.getStr("MiscMesEditTab.PortNumberIncorrect"));
		}

		return isValid;
	}

	public boolean isTabEnabled()
	{
		// Visibility comes from the MiscMesEnable configuration entry, independent of the
		// MISC_MES_ENABLED value this tab edits.
		return Configuration.get().getValueBoolean("MiscMesEnable");
	}
}

/*
 * Edits the Salto ship link settings: an enable flag, server IP and port, event listener UDP port
 * and a client encoder name. cfgToPanel copies the stored globals and the encoder configuration
 * value into the controls, and any later edit sets m_isModified and notifies the change listener.
 * validateTab checks the three fields through their bound validators only while the link is
 * enabled. panelToCfg saves the values, sends an async parameter-changed message to the server and
 * stores the chosen encoder, and does nothing when no edit was recorded. The enable checkbox also
 * shows or hides every dependent control.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.validation.IPValueTextFieldValidator;
import com.zennenia.tc.tools.validation.PortValueTextFieldValidator;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SaltoShipEditTab extends ParamEditTab
{
	/**
	 * Gate for panelToCfg; set by the checkbox, by any text insert or removal and by a chosen
	 * encoder, and never cleared in this class.
	 */
	private boolean m_isModified = false;

	private JCheckBox m_xSaltoEnabledCheckBox;

	private JTextField m_xShipIpField;

	private JTextField m_xShipPortField;

	private JTextField m_xSaltoEventListenerPortField;

	/**
	 * Validators bound to the three fields; their validate() decides both what validateTab reports
	 * and which fields panelToCfg saves.
	 */
	private IPValueTextFieldValidator   m_xShipIpValidator;
	private PortValueTextFieldValidator m_xShipPortValidator;
	private PortValueTextFieldValidator m_xSaltoEventListenerPortValidator;

	private JLabel m_xShipIpLabel;

	private JLabel m_xShipPortLabel;

	private JLabel m_xEventListenerLabel;

	private ActionListener m_xActionListener;

	/**
	 * Shared by all three text fields so that any typing counts as an edit.
	 */
	private DocumentListener textFieldListener;

	private JLabel m_xClientEncoderNameLabel;

	private JLabel m_xClientEncoderNamePreviewLabel;

	private JButton m_xClientEncoderChooseButton;

	/**
	 * Encoder name to save; null means panelToCfg leaves the configuration value untouched.
	 */
	private String m_sClientEncoder = null;

	public SaltoShipEditTab()
	{
		super(Common.getStr("SaltoShipEditTab.Title"));

		setLayout(null);

		// Attached only to the checkbox: besides marking the edit it re-runs updateControlsState
		// so the dependent controls appear or hide with the tick.
		m_xActionListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				m_isModified = true;

				updateControlsState();

				notifyChangeListener();
			}
		};

		m_xSaltoEnabledCheckBox = new JCheckBox(Common.getStr("SaltoShipEditTab.Enabled"));
		m_xSaltoEnabledCheckBox.setBounds(10, 20, 200, 20);
		add(m_xSaltoEnabledCheckBox);
		m_xSaltoEnabledCheckBox.addActionListener(m_xActionListener);

		m_xShipIpLabel = new JLabel();
		m_xShipIpLabel.setText(Common.getStr("SaltoShipEditTab.SaltoServerIp"));
		m_xShipIpLabel.setBounds(30, 45, 250, 20);
		add(m_xShipIpLabel);

		m_xShipPortLabel = new JLabel();
		m_xShipPortLabel.setText(Common.getStr("SaltoShipEditTab.SaltoServerPort"));
		m_xShipPortLabel.setBounds(30, 70, 250, 20);
		add(m_xShipPortLabel);

		m_xEventListenerLabel = new JLabel();
		m_xEventListenerLabel.setText(Common.getStr("SaltoShipEditTab.EventListenerPort"));
		m_xEventListenerLabel.setBounds(30, 95, 250, 20);
		add(m_xEventListenerLabel);

		textFieldListener = new DocumentListener()
		{
			// Attribute changes do not alter the text, so only inserts and removals count as
			// edits.
			public void changedUpdate(DocumentEvent e)
			{
			}

			public void insertUpdate(DocumentEvent e)
			{
				m_isModified = true;
				notifyChangeListener();
			}

			public void removeUpdate(DocumentEvent e)
			{
				m_isModified = true;
				notifyChangeListener();
			}
		};

		m_xShipIpField = new JTextField();
		m_xShipIpField.setBounds(280, 45, 160, 20);
		add(m_xShipIpField);
		m_xShipIpField.getDocument().addDocumentListener(textFieldListener);

		m_xShipIpValidator = new IPValueTextFieldValidator();
		m_xShipIpValidator.bindTo(m_xShipIpField);

		m_xShipPortField = new JTextField();
		m_xShipPortField.setBounds(280, 70, 160, 20);
		add(m_xShipPortField);
		m_xShipPortField.getDocument().addDocumentListener(textFieldListener);

		m_xShipPortValidator = new PortValueTextFieldValidator();
		m_xShipPortValidator.bindTo(m_xShipPortField);

		m_xSaltoEventListenerPortField = new JTextField();
		m_xSaltoEventListenerPortField.setBounds(280, 95, 160, 20);
		add(m_xSaltoEventListenerPortField);
		m_xSaltoEventListenerPortField.getDocument().addDocumentListener(textFieldListener);

		m_xSaltoEventListenerPortValidator = new PortValueTextFieldValidator();
		m_xSaltoEventListenerPortValidator.bindTo(m_xSaltoEventListenerPortField);

		m_xClientEncoderNameLabel = new JLabel(Common.getStr("SaltoShipEditTab.ClientEncoderName"));
		m_xClientEncoderNameLabel.setBounds(30, 140, 260, 20);
		add(m_xClientEncoderNameLabel);

		m_xClientEncoderNamePreviewLabel = new JLabel();
		m_xClientEncoderNamePreviewLabel.setBorder(new LineBorder(Color.BLACK));
		m_xClientEncoderNamePreviewLabel.setBounds(290, 140, 160, 20);
		add(m_xClientEncoderNamePreviewLabel);

		m_xClientEncoderChooseButton = new JButton(Common.getStr("SaltoShipEditTab.ChangeClientEncoder"));
		m_xClientEncoderChooseButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				// A null result from execute leaves the label, the stored name and the modified
				// flag as they were.
				SaltoShipEncoderChooser chooser = new SaltoShipEncoderChooser(MainWindow.get());
				String res = chooser.execute();
				if (res != null)
				{
					m_xClientEncoderNamePreviewLabel.setText(res);
					m_sClientEncoder = res;
					m_isModified = true;
					notifyChangeListener();
				}
			}
		});
		m_xClientEncoderChooseButton.setBounds(450, 140, 100, 20);
		add(m_xClientEncoderChooseButton);
	}

	@Override
	public void panelToCfg()
	{
		if (m_isModified)
		{
			// Stored as 1 or 0; cfgToPanel treats only 1 as enabled.
			Globals.get().setInt("SALTO_SHIP_ENABLED", m_xSaltoEnabledCheckBox.isSelected() ? 1 : 0);

			if (m_xSaltoEnabledCheckBox.isSelected())
			{
				// Each field is saved only if its validator accepts it, so a bad value leaves the
				// previous global in place while the valid fields are still written.
				if (m_xShipIpValidator.validate())
				{
					Globals.get().setString("SALTO_SHIP_IP", m_xShipIpField.getText());
				}

				if (m_xShipPortValidator.validate())
				{
					// parseInt runs only after the port validator has accepted the text.
					Globals.get().setInt("SALTO_SHIP_PORT", Integer.parseInt(m_xShipPortField.getText()));
				}

				if (m_xSaltoEventListenerPortValidator.validate())
				{
					Globals.get().setInt("SALTO_EVENT_STREAM_UDP_PORT", Integer.parseInt(m_xSaltoEventListenerPortField.getText()));
				}
			}

			try
			{
				// Failures to send are logged and not rethrown, so the encoder name below is still
				// saved.
				Message xMessage = new Message();
				xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_SALTO_SHIP_PARAM_CHANGED);
				Server.get().sendAsync(xMessage);
			}
			catch (Exception x)
			{
				Common.logException(x);
			}

			// The encoder name is saved, never the "not set" placeholder shown by cfgToPanel.
			if (m_sClientEncoder != null)
			{
				Configuration.get().setValue("SaltoShipEncoder", m_sClientEncoder);
			}
		}
	}

	@Override
	public void cfgToPanel()
	{
		// Any stored value other than 1 leaves the box unticked.
		m_xSaltoEnabledCheckBox.setSelected(Globals.get().getInt("SALTO_SHIP_ENABLED") == 1);
		// Each setText fires the document listener for removed and inserted text; the port strings
		// are never empty, so loading the fields already sets m_isModified.
		m_xShipIpField.setText(Globals.get().getString("SALTO_SHIP_IP"));
		m_xShipPortField.setText(Integer.toString(Globals.get().getInt("SALTO_SHIP_PORT")));
		m_xSaltoEventListenerPortField.setText(Integer.toString(Globals.get().getInt("SALTO_EVENT_STREAM_UDP_PORT")));

		// setSelected above raises no action event, so visibility has to be refreshed here.
		updateControlsState();

		String encoderName = Configuration.get().getValue("SaltoShipEncoder");
		// Kept even when empty, so panelToCfg writes an empty name back rather than skipping it.
		m_sClientEncoder = encoderName;

		if (encoderName == null || encoderName.length() == 0)
		{
			m_xClientEncoderNamePreviewLabel.setText(Common.getStr("SaltoShipEditTab.ClientEncoderNameNotSet"));
		}
		else
		{
			m_xClientEncoderNamePreviewLabel.setText(Configuration.get().getValue("SaltoShipEncoder"));
		}
	}

	@Override
	public boolean validateTab()
	{
		// A disabled link needs no valid address or ports, so the hidden fields are not checked.
		if (!m_xSaltoEnabledCheckBox.isSelected())
		{
			return true;
		}

		// Each invalid field shows its own message, so up to three messages can appear before the
		// result is returned.
		if (!m_xShipIpValidator.validate())
		{
			Common.info(this, Common.getStr("SaltoShipEditTab.SaltoServerIp.illegalFormat"));
		}

		if (!m_xShipPortValidator.validate())
		{
			Common.info(this, Common.getStr("SaltoShipEditTab.SaltoServerPort.illegalFormat"));
		}

		if (!m_xSaltoEventListenerPortValidator.validate())
		{
			Common.info(this, Common.getStr("SaltoShipEditTab.EventListenerPort.illegalFormat"));
		}

		// The validators run again to build the result, which is true only when all three accept.
		return m_xShipIpValidator.validate() && m_xShipPortValidator.validate() && m_xSaltoEventListenerPortValidator.validate();
	}

	private void updateControlsState()
	{
		// Every dependent control follows the checkbox; hiding keeps the field text, which
		// panelToCfg then ignores while the box is unticked.
		m_xShipIpField.setVisible(m_xSaltoEnabledCheckBox.isSelected());
		m_xShipPortField.setVisible(m_xSaltoEnabledCheckBox.isSelected());
		m_xSaltoEventListenerPortField.setVisible(m_xSaltoEnabledCheckBox.isSelected());
		m_xShipIpLabel.setVisible(m_xSaltoEnabledCheckBox.isSelected());
		m_xShipPortLabel.setVisible(m_xSaltoEnabledCheckBox.isSelected());
		m_xEventListenerLabel.setVisible(m_xSaltoEnabledCheckBox.isSelected());
		m_xClientEncoderNameLabel.setVisible(m_xSaltoEnabledCheckBox.isSelected());
		m_xClientEncoderNamePreviewLabel.setVisible(m_xSaltoEnabledCheckBox.isSelected());
		m_xClientEncoderChooseButton.setVisible(m_xSaltoEnabledCheckBox.isSelected());
	}
}

/*
 * Settings tab for the Aperio locks: a checkbox turns the feature on or off, and a port field is
 * shown only while the box is checked. cfgToPanel loads both values from Globals and refreshes
 * which controls are visible. The checkbox listener and the port-field listener each set
 * m_isModified and call notifyChangeListener. panelToCfg writes the values back and sends an async
 * check message to the server, but only when m_isModified is set. validateTab checks the port only
 * while the feature is enabled.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.validation.PortValueTextFieldValidator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AperioEditTab extends ParamEditTab
{
	/**
	 * Set by either listener and never cleared in this class; while it is false, panelToCfg writes
	 * nothing and sends no message.
	 */
	private boolean m_isModified = false;
	
	private JCheckBox m_xAperioEnabledCheckBox;
	private JTextField m_xAperioPortField;
	private PortValueTextFieldValidator m_xAperioPortValidator;
	
	private JLabel m_xAperioPortLabel;
	
	private ActionListener m_xActionListener;
	private DocumentListener textFieldListener;
	
	public AperioEditTab()
	{
		super(Common.getStr("AperioEditTab.Title"));
		setLayout(null);
		
		// Create action listener
		m_xActionListener = new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				m_isModified = true;
				updateControlsState();
				notifyChangeListener();
			}
		};
		
		// Create enabled checkbox
		m_xAperioEnabledCheckBox = new JCheckBox(Common.getStr("AperioEditTab.Enabled"));
		m_xAperioEnabledCheckBox.setBounds(10, 20, 300, 20);
		add(m_xAperioEnabledCheckBox);
		m_xAperioEnabledCheckBox.addActionListener(m_xActionListener);
		
		// Create server port label
		m_xAperioPortLabel = new JLabel();
		m_xAperioPortLabel.setText(Common.getStr("AperioEditTab.ServerPort"));
		m_xAperioPortLabel.setBounds(30, 40, 250, 20);
		add(m_xAperioPortLabel);
		
		// Create text field listener
		textFieldListener = new DocumentListener(){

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

			public void changedUpdate(DocumentEvent e) 
			{
				//Plain text components don't fire these events.
			}
			
		};
		
		// Create server port text field
		m_xAperioPortField = new JTextField();
		m_xAperioPortField.setBounds(280, 40, 160, 20);
		add(m_xAperioPortField);
		m_xAperioPortField.getDocument().addDocumentListener(textFieldListener);

		m_xAperioPortValidator = new PortValueTextFieldValidator();
		// The validator watches this field; validateTab and panelToCfg later query it through
		// validate().
		m_xAperioPortValidator.bindTo(m_xAperioPortField);
	}
	
	@Override
	public void panelToCfg() 
	{
		if(m_isModified)
		{
			Globals.get().setInt("APERIO_LOCKS_ENABLED", m_xAperioEnabledCheckBox.isSelected() ? 1 : 0);
			// The port is stored only when the feature is enabled and the text validates,
			// otherwise the previously stored port is kept, so parseInt only sees validated text.
			if(m_xAperioEnabledCheckBox.isSelected() && m_xAperioPortValidator.validate())
				Globals.get().setInt("APERIO_LOCKS_PORT", Integer.parseInt(m_xAperioPortField.getText()));
			
			// notify server
	        try
			{
				Message xMessage = new Message();			
		        xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHECKAPERIOPARAMS);
		        Server.get().sendAsync(xMessage);
			}
			catch (Exception x)
			{
				Common.logException(x);
			}
		}
	}

	@Override
	public void cfgToPanel()
	{
		// Any stored value other than 1 loads as unchecked.
		m_xAperioEnabledCheckBox.setSelected(Globals.get().getInt("APERIO_LOCKS_ENABLED") == 1);
		m_xAperioPortField.setText(Integer.toString(Globals.get().getInt("APERIO_LOCKS_PORT")));
		// Called directly because setting the selection from code does not fire the checkbox's
		// action listener.
		updateControlsState();
	}

	@Override
	public boolean validateTab() 
	{
		// A disabled feature passes whatever the port text holds.
		if (!m_xAperioEnabledCheckBox.isSelected()) return true;
		
		// Shows the format message when the port is invalid, then returns the same validation
		// result.
		if(!m_xAperioPortValidator.validate())
			Common.info(this, Common.getStr("AperioEditTab.ServerPort.illegalFormat"));
		return m_xAperioPortValidator.validate();
	}

	private void updateControlsState()
	{
		m_xAperioPortField.setVisible(m_xAperioEnabledCheckBox.isSelected());
		m_xAperioPortLabel.setVisible(m_xAperioEnabledCheckBox.isSelected());
	}
}

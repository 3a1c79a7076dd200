/*
 * Parameter tab that edits three values kept in Configuration: Afp.ClientNumber, Afp.ComPort and
 * Afp.ComBaud. cfgToPanel copies the stored values into three text fields. panelToCfg parses the
 * fields, writes and flushes the configuration, then tells ComReader to reload its port settings.
 * Any text insertion or removal in a field calls notifyChangeListeners, which the tab inherits
 * from ParamEditTab.
 */
package com.zennenia.tc.misc.afp;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AfpParamEditTab extends ParamEditTab {
	public static String NAME = Common.getStr("Misc.Afp.ParamEditTab.Title");
	
	private JLabel numberLabel;
	private JTextField numberField;
	
	private JLabel comPortLabel;
	private JTextField comPortField;
	
	private JLabel comBaudLabel;
	private JTextField comBaudField;
	
	public AfpParamEditTab() {
		// Absolute layout: each row has a 200-pixel-wide label at x=10 and a 60-pixel-wide field
		// at x=210, with rows at y = 10, 40 and 70.
		setLayout(null);
		
		DocumentListener xDL = new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				notifyChangeListeners();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				notifyChangeListeners();
			}

			// Swing fires changedUpdate only for attribute changes, which don't alter the text, so
			// this method sends no notification.
			@Override
			public void changedUpdate(DocumentEvent e) {
			
			}
		};
		
		int y = 10;
		numberLabel = new JLabel(Common.getStr("Misc.Afp.ParamEditTab.ClientNumber"));
		add(numberLabel);
		numberLabel.setBounds(10,y,200,20);
		numberField = new TextFieldWithContextMenu();
		add(numberField);
		numberField.setBounds(210,y,60,20);		
		numberField.getDocument().addDocumentListener(xDL);
		
		y += 30;
		comPortLabel = new JLabel(Common.getStr("Misc.Afp.ParamEditTab.ComPort"));
		add(comPortLabel);
		comPortLabel.setBounds(10,y,200,20);
		comPortField = new TextFieldWithContextMenu();
		add(comPortField);
		comPortField.setBounds(210,y,60,20);		
		comPortField.getDocument().addDocumentListener(xDL);
		
		y += 30;
		comBaudLabel = new JLabel(Common.getStr("Misc.Afp.ParamEditTab.ComBaud"));
		add(comBaudLabel);
		comBaudLabel.setBounds(10,y,200,20);
		comBaudField = new TextFieldWithContextMenu();
		add(comBaudField);
		comBaudField.setBounds(210,y,60,20);		
		comBaudField.getDocument().addDocumentListener(xDL);
	}
	
	public void panelToCfg() {
		// These defaults are kept when a field fails to parse. For example, an empty or
		// non-numeric baud field stores 9600, and a bad client number stores 0.
		int clientNumber = 0;
		String comPort = "";
		int comBaud = 9600;
		
		try { clientNumber = Integer.parseInt(numberField.getText().trim()); } catch (Exception e) {}
		comPort = comPortField.getText().trim();
		try { comBaud = Integer.parseInt(comBaudField.getText().trim()); } catch (Exception e) {}
		
		Configuration.get().setValueInt("Afp.ClientNumber",clientNumber);
		Configuration.get().setValue("Afp.ComPort",comPort);
		Configuration.get().setValueInt("Afp.ComBaud",comBaud);
		// The flush comes before the ComReader call because the reader thread reads the port name
		// and baud rate back from Configuration, not from this panel.
		Configuration.get().flush();
		
		// Sets ComReader's reload flag; the new values are applied on the reader thread's next
		// loop pass. If ComReader has not been used yet, this also starts its thread.
		ComReader.get().updatePortParams();
	}
	
	public void cfgToPanel() {
		numberField.setText(Integer.toString(Configuration.get().getValueInt("Afp.ClientNumber")));
		comPortField.setText(Configuration.get().getValue("Afp.ComPort"));
		comBaudField.setText(Integer.toString(Configuration.get().getValueInt("Afp.ComBaud")));
	}	
	
	/**
	 * Accepts any input, since panelToCfg already falls back to defaults for malformed numbers.
	 */
	public boolean validateData() {
		return true;
	}
}

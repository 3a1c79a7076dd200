/*
 * Sends two binary requests about a reader through ServerRequestor: change its address and baud
 * rate, or change its encryption mode and key. Both requests start with a header, then the
 * controller number and the reader's current connection settings written by putApAndComParam, then
 * the fields specific to the action. The reply's first int is a result code, where 0 means
 * success. Every field is checked before anything is sent, and an error dialog replaces the
 * request when a value is out of range.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.server.ServerRequestor;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

class OsdpDialog extends TCDialog {
	/**
	 * The fields without the new prefix describe how the reader is reached now; the new-prefixed
	 * ones hold the values to apply.
	 */
	JTextField apField;
	JTextField addrField;
	JTextField brField;
	FilterableComboBox csCombo;
	FilterableComboBox encCombo;
	JTextField keyField;
	JTextField newAddrField;
	JTextField newBrField;
	FilterableComboBox newEncCombo;
	JTextField newKeyField;
	
	
	/**
	 * Private, so execute() is the only way to open the dialog.
	 */
	private OsdpDialog(JDialog parent) {
		super(parent, "OsdpDialog");
		setSize(900, 300);
		setResizable(false);
        setLayout(null);
        center();
		
        // Disposing on close means each execute() call starts with fresh default field values.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JLabel comParamLabel = new JLabel("How to connect to the reader:");
        add(comParamLabel);
        comParamLabel.setBounds(20, 20, 500, 20);
        
        JLabel apLabel = new JLabel("Contoller:");
        add(apLabel);
        apLabel.setBounds(20, 50, 200, 20);
        apField = new TextFieldWithContextMenu("1");
        add(apField);
        apField.setBounds(220, 50, 200, 20);
        
        JLabel addrLabel = new JLabel("Addr:");
        add(addrLabel);
        addrLabel.setBounds(20, 70, 200, 20);
        addrField = new TextFieldWithContextMenu("1");
        add(addrField);
        addrField.setBounds(220, 70, 200, 20);
        
        JLabel brLabel = new JLabel("Baud rate:");
        add(brLabel);
        brLabel.setBounds(20, 90, 200, 20);
        brField = new TextFieldWithContextMenu("9600");
        add(brField);
        brField.setBounds(220, 90, 200, 20);
        
        JLabel csLabel = new JLabel("Checksumm:");
        add(csLabel);
        csLabel.setBounds(20, 110, 200, 20);
        csCombo = new FilterableComboBox();
        csCombo.addItem("CRC16");
        csCombo.addItem("SINGLEBYTE");
        add(csCombo);
        csCombo.setBounds(220, 110, 200, 20);
        
        JLabel encLabel = new JLabel("Encryption:");
        add(encLabel);
        encLabel.setBounds(20, 130, 200, 20);
        encCombo = new FilterableComboBox();
        encCombo.addItem("OFF");
        encCombo.addItem("AES-128");
        add(encCombo);
        encCombo.setBounds(220, 130, 200, 20);
        
        JLabel keyLabel = new JLabel("Encryption key:");
        add(keyLabel);
        keyLabel.setBounds(20, 150, 200, 20);
        keyField = new TextFieldWithContextMenu("00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00");
        add(keyField);
        keyField.setBounds(220, 150, 200, 20);
        
        JLabel actionsTitleLabel = new JLabel("What to do with the reader:");
        add(actionsTitleLabel);
        actionsTitleLabel.setBounds(450, 20, 500, 20);

        JLabel setComParamLabel = new JLabel("Set com params");
        add(setComParamLabel);
        setComParamLabel.setBounds(450, 50, 500, 20);

        JLabel newAddrLabel = new JLabel("Addr:");
        add(newAddrLabel);
        newAddrLabel.setBounds(450, 70, 200, 20);
        newAddrField = new TextFieldWithContextMenu("1");
        add(newAddrField);
        newAddrField.setBounds(650, 70, 200, 20);
        
        JLabel newBrLabel = new JLabel("Baud rate:");
        add(newBrLabel);
        newBrLabel.setBounds(450, 90, 200, 20);
        newBrField = new TextFieldWithContextMenu("9600");
        add(newBrField);
        newBrField.setBounds(650, 90, 200, 20);
        
        JButton setComParamButton = new JButton("go!");
        add(setComParamButton);
        setComParamButton.setBounds(450, 110, 400, 20);
        setComParamButton.addActionListener((e)->onSetComParamClick());

        
        JLabel setEncParamLabel = new JLabel("Set encryption params");
        add(setEncParamLabel);
        setEncParamLabel.setBounds(450, 140, 500, 20);

        JLabel newEncLabel = new JLabel("Encryption:");
        add(newEncLabel);
        newEncLabel.setBounds(450, 160, 200, 20);
        newEncCombo = new FilterableComboBox();
        newEncCombo.addItem("OFF");
        newEncCombo.addItem("AES-128");
        add(newEncCombo);
        newEncCombo.setBounds(650, 160, 200, 20);
        
        JLabel newKeyLabel = new JLabel("Encryption key:");
        add(newKeyLabel);
        newKeyLabel.setBounds(450, 180, 200, 20);
        newKeyField = new TextFieldWithContextMenu("00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00");
        add(newKeyField);
        newKeyField.setBounds(650, 180, 200, 20);

        JButton setEncParamButton = new JButton("go!");
        add(setEncParamButton);
        setEncParamButton.setBounds(450, 200, 400, 20);
        setEncParamButton.addActionListener((e)->onSetEncParamClick());
	}

	public static void execute(JDialog parent) {
		OsdpDialog x = new OsdpDialog(parent);
		x.setVisible(true);
	}
	
	// Writes the controller and the current reader connection params; shows an error and returns false on bad input
	private boolean putApAndComParam(Message dst) throws Message.EndOfBufferException {
		
		// Text that does not parse leaves 0, which the range check below rejects for the
		// controller and the baud rate.
		int ap = 0;
		try {
			ap = Integer.parseInt(apField.getText().trim());
		}
		catch(Exception e){}
		
		if( ap < 1 || ap > 65535 ) {
			Common.error(this, "Incorrect 'Controller' field value");
			return false;
		}
		
		int br = 0;
		try {
			br = Integer.parseInt(brField.getText().trim());
		}
		catch(Exception e){}
		
		if( br < 1 || br > 1048576 ) {
			Common.error(this, "Incorrect 'Baud rate' field value");
			return false;
		}

		int addr = 0;
		try {
			addr = Integer.parseInt(addrField.getText().trim());
		}
		catch(Exception e){}
		
		if( addr < 0 || addr > 255 ) {
			Common.error(this, "Incorrect 'Addr' field value");
			return false;
		}
		
		// The indices follow the order the items were added: checksum 0 is CRC16 and 1 is
		// SINGLEBYTE; encryption 0 is OFF and 1 is AES-128.
		int csType = csCombo.getSelectedIndex();
		int encType = encCombo.getSelectedIndex();		
		byte[] encKey = null;
		// A key is needed only for AES-128. Spaces are removed first, so 32 hex digits typed in
		// pairs give the 16 bytes required.
		if(encType == 1) {
			encKey = Common.hexStringToBytes( keyField.getText().replace(" ", "") );
			if(encKey == null || encKey.length != 16) {
				Common.error(this, "Incorrect 'Encryption key' field value, it should contain 16 bytes in hex");
				return false;
			}
		}
		
		// This write order (controller, checksum, encryption, baud rate, address, optional key) is
		// the layout the server reads, so it must not be reordered.
		dst.putInt(ap);
		dst.putInt(csType);
		dst.putInt(encType);
		dst.putInt(br);
		dst.putInt(addr);
		if(encKey != null) dst.putBin(encKey);
		
		return true;
	}
	
	/**
	 * Checks the new values before building the message, so bad input never sends a request.
	 */
	private void onSetComParamClick() {
		
		int br = 0;
		try {
			br = Integer.parseInt(newBrField.getText().trim());
		}
		catch(Exception e){}
		if( br < 1 || br > 1048576 ) {
			Common.error(this, "Incorrect 'Baud rate' (new) field value");
			return;
		}

		int addr = 0;
		try {
			addr = Integer.parseInt(newAddrField.getText().trim());
		}
		catch(Exception e){}
		if( addr < 0 || addr > 255 ) {
			Common.error(this, "Incorrect 'Addr' (new) field value");
			return;
		}
		
		try {
			Message m = new Message();
			// The header has to come first, ahead of the shared connection block.
			m.putRequestHeader(ServerProtocol.GATE_OSDP_SETCOMPARAM_REQUEST);
			
			// The helper has already shown its own error dialog, so this simply stops.
			if( !putApAndComParam(m) ) return;

			m.putInt(br);
			m.putInt(addr);
			
			// Waits for the reply with a timeout argument of 10000; a null result means no reply
			// arrived in time.
			Message reply = ServerRequestor.request(m, 10000);
			if(reply == null) {
				Common.error(this, "Reply has timed out ");
				return;
			}
			
			// The applied baud rate and address follow only when the result is 0; on any other
			// code the reply holds nothing more that is read.
			int result = reply.extractInt();
			int factBr = 0;
			int factAddr = 0;
			if(result == 0) {
				factBr = reply.extractInt();
				factAddr = reply.extractInt();
			}
			
			if(result == 0) {
				Common.info(this, "OK\nNew BaudRate: "+factBr+"\nNew Addr: "+factAddr);
			}
			else {
				Common.info(this, "Error: "+result);
			}
			
		}
		catch(Message.EndOfBufferException e) {
			Common.logException(e);
			Common.error(this, "Failed to encode/decode message");
		}
	}

	/**
	 * Validates the new key first, in the same way putApAndComParam validates the current one.
	 */
	private void onSetEncParamClick() {

		int encType = newEncCombo.getSelectedIndex();		
		byte[] encKey = null;
		if(encType == 1) {
			encKey = Common.hexStringToBytes( newKeyField.getText().replace(" ", "") );
			if(encKey == null || encKey.length != 16) {
				Common.error(this, "Incorrect 'Encryption key' (new) field value, it should contain 16 bytes in hex");
				return;
			}
		}
		
		try {
			Message m = new Message();
			m.putRequestHeader(ServerProtocol.GATE_OSDP_SETENCPARAM_REQUEST);
			
			if( !putApAndComParam(m) ) return;
			
			// Written after the connection block; the key bytes follow only for AES-128, matching
			// the optional key in that block.
			m.putInt(encType);
			if(encKey != null) m.putBin(encKey);
			
			Message reply = ServerRequestor.request(m, 10000);
			if(reply == null) {
				Common.error(this, "Reply has timed out ");
				return;
			}
			
			// This reply has only the result code, with no fields after it.
			int result = reply.extractInt();
			
			if(result == 0) {
				Common.info(this, "OK");
			}
			else {
				Common.info(this, "Error: "+result);
			}
		}
		catch(Message.EndOfBufferException e) {
			Common.logException(e);
			Common.error(this, "Failed to encode/decode message");
		}
	}
}

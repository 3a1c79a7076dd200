/*
 * Edits an eight-byte key in one of three text forms chosen by a combo box. The three input fields
 * sit stacked at the same place, and only the selected one is visible. Typing in a field notifies
 * change listeners, recolors each field's border by whether its text parses, and drops any stored
 * Mifare UID; Enter notifies action listeners. getAsBytes parses the visible field into the key
 * layout (a type marker byte, then up to four data bytes), and switching type converts one field's
 * parsed value into the newly shown field.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.QuietMaskFieldListener;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.StdTextPopupMenu;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.MaskFormatter;

@SuppressWarnings("serial")
public class KeyEditor extends JPanel {

	private JComboBox<TypeOfCode> m_xTypeOfCode;
	private FlexibleTextField m_xFieldW26;
	private FlexibleTextField m_xFieldW34;
	private RestrictedField m_xFieldPin;
	private JButton m_xClearButton;
	/**
	 * Borders swapped by updateBorder: red where a field's text fails to parse, black otherwise.
	 */
	private LineBorder m_xBlackBorder;
	private LineBorder m_xRedBorder;
	
	public interface KeyResetListener {
		void onKeyReset();
	}
	public interface ChangeListener {
		void notifyKeyFieldChanged();
	}
	
    public static enum TypeOfCode
    {
    	W26, W34, PIN;
    	
    	/**
    	 * Matches names exactly and case-sensitively; null or any unrecognized name falls back to
    	 * W26.
    	 */
    	public static TypeOfCode getType(String sName) {
    		if(sName==null)
    			return W26;
    		if(sName.equals(W34.name()))
    			return W34;
    		if(sName.equals(PIN.name()))
    			return PIN;
    		return W26;
    	}
    }
	/**
	 * Listeners run in registration order, once per registration; duplicates are not filtered out.
	 */
	private Vector<ChangeListener> m_xChangeListeners = new Vector<ChangeListener>();
	private Vector<ActionListener> m_xActionListeners = new Vector<ActionListener>();
	private Vector<KeyResetListener> m_xKeyResetListeners = new Vector<KeyResetListener>();
	/**
	 * Optional card UID kept alongside the key; every field edit listener and the type combo clear
	 * it, so it survives only until the key text or type changes.
	 */
	private byte[] m_bMifareUid;
		
	public KeyEditor() {
		setBounds(0, 0, 170, 20);
		setLayout(null);

		m_xBlackBorder = new LineBorder(Color.BLACK);
		m_xRedBorder = new LineBorder(Color.RED);
		// Unentered mask positions show '0', so an untouched W26 field reads "000,00000" and W34
		// reads "00000000".
		MaskFormatter xKeyFormatterForW26 = null;
		try {
			xKeyFormatterForW26 = new MaskFormatter("###,#####");
			xKeyFormatterForW26.setPlaceholderCharacter('0');
		}
		catch(Exception xE) {
			Common.fatalError(MainWindow.get(),"During MaskFormatter creation: " + xE);
		}
		MaskFormatter xKeyFormatterForW34 = null;
		try {
			xKeyFormatterForW34 = new MaskFormatter("HHHHHHHH");
			xKeyFormatterForW34.setPlaceholderCharacter('0');
		}
		catch(Exception xE) {
			Common.fatalError(MainWindow.get(),"During MaskFormatter creation: " + xE);
		}
		m_xTypeOfCode = new JComboBox<>();
		m_xTypeOfCode.addItem(TypeOfCode.W26);
		m_xTypeOfCode.addItem(TypeOfCode.W34);
		m_xTypeOfCode.addItem(TypeOfCode.PIN);
		// A selection change first rebuilds the newly visible field from another field's parsed
		// value, then forgets the Mifare UID.
		m_xTypeOfCode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onChangeSelectionType();
				if (m_bMifareUid != null) {
					m_bMifareUid = null; //if the key was edited manually - forget the MifareUid
				}
			}
		});
		m_xTypeOfCode.setBounds(0, 0, 60, 20);
		add(m_xTypeOfCode);

		m_xFieldW26 = new FlexibleTextField(xKeyFormatterForW26);
		m_xFieldW26.addListener(new QuietMaskFieldListener() {
			public void onTextChanged() {
				notifyChangeListeners();
				updateBorder();
				if (m_bMifareUid != null) {
					m_bMifareUid = null; //if the key was edited manually - forget the MifareUid
				}
			}
		});
		m_xFieldW26.setFont(new Font("Monospaced", Font.PLAIN, 12));
		add(m_xFieldW26);
		// All three fields share these bounds; onChangeSelectionType keeps exactly one of them
		// visible.
		m_xFieldW26.setBounds(65, 0, 85, 20);

		
		m_xFieldW34 = new FlexibleTextField(xKeyFormatterForW34);
		m_xFieldW34.addListener(new QuietMaskFieldListener() {
			public void onTextChanged() {
				notifyChangeListeners();
				updateBorder();
				if (m_bMifareUid != null) {
					m_bMifareUid = null; //if the key was edited manually - forget the MifareUid
				}
			}
		});
		m_xFieldW34.setFont(new Font("Monospaced", Font.PLAIN, 12));
		add(m_xFieldW34);
		m_xFieldW34.setBounds(65, 0, 85, 20);

		
		m_xFieldPin = new RestrictedField(6);
		// The PIN field is watched through its document, so programmatic setText calls from set()
		// or a type switch fire these too, not only typing.
		m_xFieldPin.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void removeUpdate(DocumentEvent e) {
				notifyChangeListeners();
				updateBorder();
				if (m_bMifareUid != null) {
					m_bMifareUid = null;
				}
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				notifyChangeListeners();
				updateBorder();
				if (m_bMifareUid != null) {
					m_bMifareUid = null;
				}

			}

			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});
		m_xFieldPin.setFont(new Font("Monospaced", Font.PLAIN, 12));
		add(m_xFieldPin);
		m_xFieldPin.setBounds(65, 0, 85, 20);

		m_xFieldW26.addKeyListener(new KeyAdapter() {
		    public void keyPressed(KeyEvent e) {
		        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
		        	notifyActionListeners();
		        }
		    }			
		});
		m_xFieldW34.addKeyListener(new KeyAdapter() {
		    public void keyPressed(KeyEvent e) {
		        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
		        	notifyActionListeners();
		        }
		    }			
		});

		m_xFieldPin.addKeyListener(new KeyAdapter() {
		    public void keyPressed(KeyEvent e) {
		        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
		        	notifyActionListeners();
		        }
		    }			
		});

		
		m_xClearButton = new JButton("X");
		m_xClearButton.setToolTipText(Common.getStr("KeyEditor.ClearKey"));
		m_xClearButton.setFocusPainted(false);
		m_xClearButton.setBorder(null);
		m_xClearButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent xEvent) {
				onClearButtonClick();
			}
		});
		add(m_xClearButton);
		m_xClearButton.setBounds(150, 0, 20, 20);

		// Runs last because it reads and writes every field and refreshes all borders; with the
		// first added item selected, it shows the W26 field.
		onChangeSelectionType(); //must be after all fields are created
		m_bMifareUid = null;
	}

	//---- setting

	public void set(byte[] bKey) {
		// All three fields get the same key, so a later type switch starts from consistent text;
		// changing the PIN text here fires its listeners and clears the Mifare UID, so set the UID
		// afterwards.
		setW26Key(bKey);
		setW34Key(bKey);
		setPinKey(bKey);
		updateBorder();
	}
	
	public void set(String sKey) {
		set(Common.strToKey(sKey));
	}
	
	public void setMifareUid(byte[] bMifareUid ) {
		m_bMifareUid = bMifareUid;
	}
		
	public void setMifareUid(String sMifareUid) {
		m_bMifareUid = (sMifareUid == null) ? null : Common.hexStringToBytes(sMifareUid);
	}
	
	private void setW26Key(byte[] bKey) {
		m_xFieldW26.setText(Common.keyToStrW26(bKey));
	}
	
	private void setW34Key(byte[] bKey) {
		m_xFieldW34.setText(Common.keyToStrW34(bKey));
	}
	
	private void setPinKey(byte[] bKey) {
		m_xFieldPin.setText(Common.keyToPin(bKey));
	}
	
	
	//---- getting
	
	private byte[] getAsBytesImplForW26() {
		// Expects "ascii,serial": ascii 0..255 goes to byte 1 and serial 0..65535 big-endian to
		// bytes 2-3 after marker 0x18; e.g. "012,00345" gives 0x18,0x0C,0x01,0x59 then four zeros.
		// Any other shape or out-of-range number returns null.
		String[] sParts = m_xFieldW26.getText().split("," );
		if(sParts.length!=2)
			return null;
		
		int nAscii = 0, nSerial = 0;
		try {
			nAscii = Integer.parseInt(sParts[0]);
			nSerial = Integer.parseInt(sParts[1]);
		}
		catch(Exception xE) {
			return null;
		}
		
		if(nAscii<0 || nAscii>255 || nSerial<0 || nSerial>65535)
			return null;
		byte[] bResult = new byte[8];
		bResult[0] = 0x18;
		bResult[1] = (byte)nAscii;
		bResult[2] = (byte)(nSerial>>8);
		bResult[3] = (byte)(nSerial & 255);
		return bResult;
	}

	private byte[] getAsBytesImplForW34() {
		// Reads eight hex digits as bytes 1-4 after marker 0x20, e.g. "1A2B3C4D" gives
		// 0x20,0x1A,0x2B,0x3C,0x4D. It never returns null: all-zero text or a failed pair parse
		// yields eight zero bytes, so this field's border stays black.
		String st = m_xFieldW34.getText().trim();
		byte[] bResult = new byte[8];
		if (st.replace("0", "").length() == 0)
			return bResult; //just zeros - it's valid
		bResult[0] = 0x20;
		for (int i=0; i<4; ++i) {
			try {
				bResult[i+1] = (byte) Integer.parseInt(st.substring(2*i, 2*i+2), 16);
			}
			catch (Exception e) {
				return new byte[8]; //ok, just zeros 
			}
		}
		return bResult;
	}
	
	private byte[] getAsBytesImplForPin() {
		String st = m_xFieldPin.getText().trim();
		// Empty input is not flagged red; getAsBytes still turns the all-zero result into eight
		// zero bytes.
		if (st.equals("")) //empty - it's valid 
			return new byte[8];
		if (!st.matches("[0-9]*")) //only digits
			return null;
		// Each digit 0 becomes hex A before the string is parsed as hex, so every decimal digit
		// maps to one nibble; "1205" becomes 0x12A5, stored as 0x18,0x00,0x12,0xA5.
		st = st.replaceAll("0", "A");
		int pin = 0;
		try {
			pin = Integer.parseInt(st, 16);
		}
		catch (Exception e) {
			return null;
		}
		byte[] bResult = new byte[8];
		bResult[0] = 0x18;
		bResult[1] = (byte) (pin >> 16);
		bResult[2] = (byte) ((pin >> 8) & 255);
		bResult[3] = (byte) (pin & 255);
		return bResult;
	}
	
	public byte[] getAsBytes() {
		byte[] bResult = null;
		if (TypeOfCode.W26 == m_xTypeOfCode.getSelectedItem()) {
			bResult = getAsBytesImplForW26();
		}
		else if (TypeOfCode.W34 == m_xTypeOfCode.getSelectedItem()) {
			bResult = getAsBytesImplForW34();
		}
		else if (TypeOfCode.PIN == m_xTypeOfCode.getSelectedItem()) {
			bResult = getAsBytesImplForPin();
		}
		// A key whose data bytes are all zero counts as no key. W26 and PIN check bytes 1-3, while
		// W34 also checks byte 4, since "00000001" puts its value only there. Both null and
		// all-zero end as eight zero bytes, so callers never receive null.
		if (bResult != null && bResult[1] == 0 && bResult[2] == 0 && bResult[3] == 0) { 
			if (TypeOfCode.W34 == m_xTypeOfCode.getSelectedItem()) {
				if (bResult[4] == 0) //then we need to test also the last byte 
					bResult = null; //and if it's also zero then it must be error
			}
			else {
				bResult = null; //W26 or PIN must not be all zeros
			}
		}
		return (bResult!=null) ? bResult : new byte[8];
	}
	
	public String getAsString() {
		return Common.keyToStr(getAsBytes());
	}

	public byte[] getMifareUidAsBytes() {
		return m_bMifareUid;
	}

	public String getMifareUidAsString() {
		return (m_bMifareUid == null) ? null : Common.bytesToHexString(m_bMifareUid);
	}

	
	
	//---- listeners
	
	public void addChangeListener(ChangeListener xListener) {
		m_xChangeListeners.add(xListener);
	}	
	private void notifyChangeListeners() {
		for(ChangeListener xListener : m_xChangeListeners)
			xListener.notifyKeyFieldChanged();
	}

	public void addActionListener(ActionListener xListener) {
		m_xActionListeners.add(xListener);
	}
	private void notifyActionListeners() {
		// Every Enter press sends a fresh event with this panel as source, id 0 and an empty
		// command.
		ActionEvent event = new ActionEvent(this, 0, "");
		for(ActionListener xListener : m_xActionListeners)
			xListener.actionPerformed(event);
	}
	public void addKeyResetListener(KeyResetListener xListener) {
		m_xKeyResetListeners.add(xListener);
	}
	private void notifyKeyResetListeners() {
		for(KeyResetListener xListener : m_xKeyResetListeners)
			xListener.onKeyReset();
	}

	
	/**
	 * The clear button is not covered here; setResetEnabled controls it separately.
	 */
	public void setEditEnabled(boolean bValue) {
		m_xFieldW26.setEditable(bValue);
		m_xFieldW34.setEditable(bValue);
		m_xFieldPin.setEditable(bValue);
		m_xTypeOfCode.setEnabled(bValue);
		m_xFieldW26.setComponentPopupMenu(StdTextPopupMenu.get(bValue));
		m_xFieldW34.setComponentPopupMenu(StdTextPopupMenu.get(bValue));
		m_xFieldPin.setComponentPopupMenu(StdTextPopupMenu.get(bValue));
	}
	
	public void setResetEnabled(boolean bValue) {
		m_xClearButton.setEnabled(bValue);
	}
	
	//---- auxiliary
	
	private void onClearButtonClick() {
		// Resets to the masks' zero placeholders and an empty PIN, so getAsBytes then returns
		// eight zero bytes. Reset listeners are notified only after the borders are refreshed.
		m_xFieldW26.setText("000,00000");
		m_xFieldW34.setText("00000000");
		m_xFieldPin.setText("");
		updateBorder();
		notifyKeyResetListeners();
	}
	
	private void updateBorder() {
		m_xFieldW26.setBorder((getAsBytesImplForW26()==null) ? m_xRedBorder : m_xBlackBorder);
		m_xFieldW34.setBorder((getAsBytesImplForW34()==null) ? m_xRedBorder : m_xBlackBorder);
		m_xFieldPin.setBorder((getAsBytesImplForPin()==null) ? m_xRedBorder : m_xBlackBorder);
	}
	
	private void onChangeSelectionType() {
		// Carries the value over: W26 is filled from the PIN field's parse, while W34 and PIN are
		// filled from the W26 field's parse. That parse result is null when the source text is
		// invalid.
		if (TypeOfCode.W26 == m_xTypeOfCode.getSelectedItem()) {
			m_xFieldW26.setVisible(true);
			m_xFieldW34.setVisible(false);
			m_xFieldPin.setVisible(false);
		    setW26Key(getAsBytesImplForPin());
		}
		else if (TypeOfCode.W34 == m_xTypeOfCode.getSelectedItem()) {
			m_xFieldW26.setVisible(false);
			m_xFieldW34.setVisible(true);
			m_xFieldPin.setVisible(false);
		    setW34Key(getAsBytesImplForW26());
		}
		else if (TypeOfCode.PIN == m_xTypeOfCode.getSelectedItem()) {
			m_xFieldW26.setVisible(false);
			m_xFieldW34.setVisible(false);
			m_xFieldPin.setVisible(true);
			setPinKey(getAsBytesImplForW26());
		}
		// Listeners and borders are refreshed on every switch, even when the carried-over text is
		// unchanged.
		notifyChangeListeners();
		updateBorder();
	}
	
	public void setTypeOfCode(KeyEditor.TypeOfCode type) {
		m_xTypeOfCode.setSelectedItem(type);
	}

	public KeyEditor.TypeOfCode getTypeOfCode() {
		return (KeyEditor.TypeOfCode) m_xTypeOfCode.getSelectedItem();
	}
	
	public void setKeyAndType(String sKey) {
		byte[] key = Common.strToKey(sKey);
		// Marker 0x18 is shared by W26 and PIN, so such keys always open as W26; other markers or
		// a null key leave the type as it is. The type is set before set(key), so set overwrites
		// whatever text the type switch carried over.
		if (key != null && key.length == 8 && key[0] == 0x18) //W26 / PIN
			setTypeOfCode(KeyEditor.TypeOfCode.W26); 
		else if (key != null && key.length == 8 && key[0] == 0x20) //W34
			setTypeOfCode(KeyEditor.TypeOfCode.W34); 
		set(key);
	}
	
	
}

/*
 * Shows a chosen pay menu item as a read-only text field, with a "..." button that opens
 * PayMenuItemChooser and stores the id of the picked item. A menuItemId of 0 means no item:
 * setMenuItemId disables the panel for 0. setEnabled then shows the "none" caption, or, when
 * enabled, looks up the name of the stored id in PAYMENUITEMS. Listeners registered through
 * Notifier are told when the user picks an item.
 */
package com.zennenia.tc.pay;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.paymenutab.PayMenuItemChooser;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * @category GUI
 */
public class MenuItemSelectPanel extends JPanel implements Notifier {

	protected JTextField specPayItemTextField;
	protected JButton specPayItemButton;
	int menuItemId;
	
	public MenuItemSelectPanel(){
		// With a null layout, the field and the button are placed by fixed bounds side by side,
		// 385 pixels wide in total.
		setLayout(null);
		setOpaque(false);
		menuItemId = 0;

		specPayItemTextField = new JTextField(Common.getStr("RulesTab.affectedAccessPoints.none"));
		specPayItemTextField.setBounds(0, 0, 355, 20);
		specPayItemTextField.setHorizontalAlignment(JTextField.LEFT);
		specPayItemTextField.setEditable(false);
		this.add(specPayItemTextField);
		specPayItemButton = new JButton("...");
		specPayItemButton.setBounds(355, 0, 30, 20);
		specPayItemButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				PayMenuItemChooser xPayMenuItemChooser = new PayMenuItemChooser(MainWindow.get(), Common.getStr("PayMenuTab.PayMenuItemChooser.Title"));
				boolean result = xPayMenuItemChooser.execute();
				if(result && xPayMenuItemChooser.getMenuItem()!=null){
					// Listeners are notified before menuItemId and the shown name are updated.
					notifyNotifierListeners();
					menuItemId = xPayMenuItemChooser.getMenuItem().getId();
					specPayItemTextField.setText(xPayMenuItemChooser.getMenuItem().getName());
				}
			}
		});
		this.add(specPayItemButton);
	}
	
	@Override
	public void setEnabled(boolean state){
		specPayItemTextField.setEnabled(state);
		specPayItemButton.setEnabled(state);

		if(!state)
			specPayItemTextField.setText(Common.getStr("RulesTab.affectedAccessPoints.none"));
		else{
			if(menuItemId == 0)
				specPayItemTextField.setText(Common.getStr("RulesTab.affectedAccessPoints.none"));
			else{
				specPayItemTextField.setText(getPayMenuItemNameById(menuItemId));
				// An empty name means the lookup failed, so the id is shown instead, e.g. "???
				// (ID=12)".
				if(specPayItemTextField.getText().isEmpty())	// name lookup failed
					specPayItemTextField.setText("??? (ID=" + menuItemId + ")");
			}
		}
	}
	
	/**
	 * Returns the displayed text, which may be the "none" caption or the "???" placeholder rather
	 * than a real item name.
	 */
	public String getMenuItemName() {
		return specPayItemTextField.getText();
	}
	
	private String getPayMenuItemNameById(int id){
		String name = "";
		SqlConnection xSqlConnection = null;		
		try{
			// On any error a dialog is shown and "" is returned, which setEnabled turns into the
			// placeholder text.
			xSqlConnection = SqlPool.alloc();
			ResultSet sqlRes = xSqlConnection.query("SELECT * FROM PAYMENUITEMS WHERE ID=" + id);
			sqlRes.next();
			name = Common.bytesToStr(sqlRes.getBytes("NAME"));
		} catch (Exception e){
			Common.logException(e);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			xSqlConnection = null;
			return name;
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		return name;
	}

	public int getMenuItemId() {
		return menuItemId;
	}
	
	/**
	 * May be called to set null and
	 * automatically disable. Anyway enable
	 * panel to make menuItemId != 0
	 * @param id - set to 0 if none.
	 */
	public void setMenuItemId(int id){
		menuItemId = id;
		if(id == 0)
			setEnabled(false);
		else
			setEnabled(true);
	}

}

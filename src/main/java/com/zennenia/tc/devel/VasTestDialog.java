/*
 * A developer test dialog that drives the shared FastCond instance through four stacked buttons.
 * The buttons labelled "Init", "Synchronize", "Get info key" and "Debug window" are wired to
 * onAddKeyButtonPressed, onRemoveKeyButtonPressed, onGetInfoButtonPressed and
 * onStartTestButtonPressed. "Init" must run before the others if they are to see a controller
 * registered from here. The last button opens VasInfoTestDialog, which is owned by the main window
 * rather than by this dialog.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.devel.fastcond.FastCond;
import com.zennenia.tc.devel.fastcond.controllermemory.VirtualControllerMemory;
import com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.keyfile.KeyDesc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class VasTestDialog extends TCDialog {

	JButton addKeyButton;
	JButton removeKeyButton;
	JButton getInfoButton;
	JButton startTestButton;

	JLabel infoLabel1;
	JLabel infoLabel2;
	JLabel infoLabel3;
	JLabel infoLabel4;
	
	/**
	 * Holds only the controller from the most recent "Init" press.
	 */
	VirtualControllerMemory controller;
	Vector<KeyDesc> keys;
	
	Thread testThread;
	boolean testThreadStarted = false;
	
	private VasTestDialog(JDialog xOwner){
		super(xOwner ,"VasTestDialog");
		this.setSize(840,600);
		this.center();
		this.setResizable(true);
		// With a null layout, every component keeps exactly its setBounds rectangle. The buttons
		// form a column at x=10, 300 wide, at y=10, 40, 70 and 100. The four labels sit at x=400
		// on the same rows.
		this.setLayout(null);
		
		addKeyButton = new JButton("Init");
		addKeyButton.setBounds( 10, 10, 300, 20);
		addKeyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onAddKeyButtonPressed();
			}
		});
		this.add(addKeyButton);
		
		removeKeyButton = new JButton("Synchronize");
		removeKeyButton.setBounds( 10, 40, 300, 20);
		removeKeyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onRemoveKeyButtonPressed();
			}
		});
		this.add(removeKeyButton);
		
		getInfoButton = new JButton("Get info key");
		getInfoButton.setBounds( 10, 70, 300, 20);
		getInfoButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onGetInfoButtonPressed();
			}
		});
		this.add(getInfoButton);
		
		startTestButton = new JButton("Debug window");
		startTestButton.setBounds( 10, 100, 300, 20);
		startTestButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onStartTestButtonPressed();
			}
		});
		this.add(startTestButton);
		
		infoLabel1 = new JLabel("");
		infoLabel1.setBounds(400, 10, 2000, 20);
		this.add(infoLabel1);
		
		infoLabel2 = new JLabel("");
		infoLabel2.setBounds(400, 40, 2000, 20);
		this.add(infoLabel2);
		
		infoLabel3 = new JLabel("");
		infoLabel3.setBounds(400, 70, 2000, 20);
		this.add(infoLabel3);
		
		infoLabel4 = new JLabel("");
		infoLabel4.setBounds(400, 100, 2000, 20);
		this.add(infoLabel4);
		
		
		keys = new Vector<KeyDesc>();
	}
	
	public static void execute(JDialog xOwner){
		VasTestDialog dialog = new VasTestDialog(xOwner);
		dialog.setVisible(true);
	}
	
	/**
	 * Each press builds a new VirtualControllerMemory with argument 1 and passes it to FastCond,
	 * replacing the field's earlier reference.
	 */
	private void onAddKeyButtonPressed(){
		controller = new VirtualControllerMemory(1);
		FastCond.get().addController( controller );
	}
	
	private void onRemoveKeyButtonPressed(){
		FastCond.get().synchronize();
	}
	
	/**
	 * The debug text is shown through Common before the controllers are dumped.
	 */
	private void onGetInfoButtonPressed(){
		Common.infoNoOwner( FastCond.get().getDebugInfo() );
		FastCond.get().dumpVirtualControllers();
	}
	
	private void onStartTestButtonPressed(){
		// Opens the window without passing this dialog, so its owner is the main window.
		VasInfoTestDialog.execute();
	}
}

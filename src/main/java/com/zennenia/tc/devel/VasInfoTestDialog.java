/*
 * A developer window that, when its button is pressed, brings the shared FastCond instance up to
 * date, dumps its virtual controllers and shows FastCond's debug text in a scrollable text area.
 * The button sits in the north region and the text area in the centre of a BorderLayout.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.devel.fastcond.FastCond;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class VasInfoTestDialog extends TCDialog{
	
	JTextArea textArea;

	private VasInfoTestDialog(JFrame xOwner){
		super(xOwner , "");
		this.setLayout(new BorderLayout());
		this.setSize(400,600);
		
		JButton sincButton = new JButton("Synchronize");
		sincButton.setBounds(0, 0, 400, 20);
		sincButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onSyncButtonPressed();
			}
			
		});
		this.add(sincButton, BorderLayout.NORTH);
		
		// BorderLayout sizes the button and the scroll pane itself when laying out, so these
		// setBounds values do not decide the final size.
		textArea = new JTextArea();
		textArea.setBounds(0, 20, 400, 580);
		
		JScrollPane scroll = new JScrollPane(textArea);
		
		this.add(scroll, BorderLayout.CENTER);
	}
	
	public static void execute(){
		VasInfoTestDialog dialog = new VasInfoTestDialog(MainWindow.get());
		// Non-modal, so the main window stays usable and several of these windows can be open at
		// once.
		dialog.setModal(false);
		dialog.setVisible(true);
	}
	
	/**
	 * Synchronizing comes first so that the text read afterwards reflects the latest state rather
	 * than the previous one.
	 */
	private void onSyncButtonPressed(){
		FastCond.get().synchronize();
		FastCond.get().dumpVirtualControllers();
		
		textArea.setText(FastCond.get().getDebugInfo());
	}
	
	
}

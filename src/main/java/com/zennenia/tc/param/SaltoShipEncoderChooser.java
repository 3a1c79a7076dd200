/*
 * Shows a chooser listing the ID column of every SALTO_ENCODERS row and returns the chosen ID. The
 * constructor builds Ok and Cancel buttons and a single-selection list whose model reads the
 * shared aEncoders list directly. It then fills that list through a pooled SQL connection and
 * preselects the first entry. execute shows the dialog and returns retId, which Ok or a
 * double-click sets to the selected ID and Cancel sets to null.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class SaltoShipEncoderChooser extends TCDialog {

	
	//=================================================================================================================
	// Encoder list model
	//=================================================================================================================

	private class EncoderListModel extends AbstractListModel {
		
		public EncoderListModel() {		
		}

		public void updateContent() {
		}
			
		/**
		 * Reads the current size of aEncoders on each call, so the model keeps no copy of the IDs.
		 */
		public int getSize() {
			return aEncoders.size();
		}

		public Object getElementAt(int index) {
							
			// Indices outside 0..size-1 yield null instead of throwing; with 3 encoders, index 3
			// returns null.
			if (index>=0 && index<getSize()) {
				return aEncoders.get(index);			
			}
			return null;
		}

    }
	
	//=================================================================================================================
	// Data members
	//=================================================================================================================

	/**
	 * 
	 * Encoder list
	 */
	private JList m_xEncoderList;

	/**
	 * 
	 * Cancel button
	 */
	private JButton m_xCancelButton;

	/**
	 * 
	 * Ok button
	 */
	private JButton m_xOkButton;

	/**
	 *
	 * Encoders list
	 */
	private ArrayList<String> aEncoders = new ArrayList<String>();

	/**
	 *
	 * Chosen encoder id
	 */
	private String retId = null;
	/**
	 * Returns retId as it stands once setVisible returns: an encoder ID after Ok or a
	 * double-click, and null after Cancel or if nothing set it.
	 */
	public String execute() {
		setVisible(true);
		return retId;
	}

	//=================================================================================================================
	// Constructor
	//=================================================================================================================

	public SaltoShipEncoderChooser(JFrame xOwner) {
		super(xOwner, Common.getStr("SaltoShipEditTab.EncoderChooser.Title"));

		setSize(350, 500);
		setResizable(false);
		center();
		setLayout(new BorderLayout());
		
		// ==== Buttons ====
		JPanel xButtonPanel = new JPanel();
		{
			xButtonPanel = new JPanel();
			xButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
			add(xButtonPanel, BorderLayout.PAGE_END);
	
			{
				m_xOkButton = new JButton(Common.getStr("personal.Chooser.Ok"),
						Common.createImageIcon("icon-common-ok.gif"));
				m_xOkButton.setPreferredSize(new Dimension(120, 30));
				xButtonPanel.add(m_xOkButton);
				
				m_xOkButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent xEvent) {

						// This relies on a selection existing: the constructor preselects row 0
						// when any encoder loads and otherwise disables this button.
						retId = aEncoders.get(m_xEncoderList.getSelectedIndex());
						dispose();
					}
				});
				// Both buttons start disabled and are enabled once the list has been built below.
				m_xOkButton.setEnabled(false);				
			}
			
			{
				m_xCancelButton = new JButton(Common.getStr("personal.Chooser.Cancel"),
						Common.createImageIcon("icon-common-cancel.gif"));
				m_xCancelButton.setPreferredSize(new Dimension(120, 30));
				xButtonPanel.add(m_xCancelButton);
				
				m_xCancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent xEvent) {
						retId = null;
						dispose();
					}
				});
				m_xCancelButton.setEnabled(false);				
			}
		}
		
		// ==== Encoder list ====
		{
			AbstractListModel xEncoderListModel = new EncoderListModel();
			m_xEncoderList = new JList(xEncoderListModel);
			m_xEncoderList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			add(new JScrollPane(m_xEncoderList), BorderLayout.CENTER);
	
			m_xEncoderList.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					// Only a double or later click accepts, and a single click just moves the
					// selection; the index check ignores clicks when nothing is selected.
					if (evt.getClickCount() > 1) {
						if (m_xEncoderList.getSelectedIndex() >= 0) {
							
							retId = aEncoders.get(m_xEncoderList.getSelectedIndex());
							dispose();
						}
					}
				}
			});
			
			{
				// Adding the same buttons again still leaves one instance of each, in Ok then
				// Cancel order, since a Swing component has only one parent.
				xButtonPanel.add(m_xOkButton);
				xButtonPanel.add(m_xCancelButton);

				m_xOkButton.setEnabled(true);
				m_xCancelButton.setEnabled(true);
											
			}

		} // ==== Encoder list ====
		
		// ==== Reading encoders  ====
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
				// IDs are appended in result order, and a failure partway keeps the IDs already
				// read.
				ResultSet xSqlRes = xSqlConnection.query("SELECT ID FROM SALTO_ENCODERS");
				while (xSqlRes.next()) {
				
					aEncoders.add(xSqlRes.getString("ID"));					
				}		
		} catch (Exception xE) {
			// After any failure is logged and reported, the dialog still opens with whatever was
			// loaded.
			Common.logException(xE);
			xE.printStackTrace();
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		} finally {
			// This runs on both success and failure, so the pooled connection goes back to
			// SqlPool.
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;			
		}
		// ==== Choosing initial ====
		if (aEncoders.size()==0) {
			m_xOkButton.setEnabled(false);
		} else {
			m_xEncoderList.setSelectedIndex(0);
		}		
		
	}	
}

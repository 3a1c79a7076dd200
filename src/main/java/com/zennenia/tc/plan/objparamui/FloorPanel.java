/*
 * Shows a floor's display text beside a "..." button that chooses a floor and an "X" button that
 * clears it; a double click on the panel also opens the chooser. The current choice is held as a
 * FloorIdObjPropEditor.Value that starts at id -1, and setFloor replaces it and updates the label.
 * Choosing or clearing replaces the value and then calls every registered ActionListener with a
 * null event. That call is how an owning cell editor learns that editing is done.
 */
package com.zennenia.tc.plan.objparamui;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.plan.floorui.PlanFloorsChooserFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class FloorPanel extends JPanel {
	private JLabel m_xLabel;
	private JButton m_xFloorChooseButton;
	private JButton m_xResetButton;
	
	/**
	 * Id -1 with no name, which displays as the placeholder text.
	 */
	private FloorIdObjPropEditor.Value m_xFloorValue = new FloorIdObjPropEditor.Value(-1, null);
	
	private Vector<ActionListener> listeners = new Vector<ActionListener>();
	
	public FloorPanel() {
		setLayout(new BorderLayout());
		
		// 150 by 20 overall. The east strip is 40 wide and holds the two 20-wide buttons.
		setPreferredSize(new Dimension(150, 20));
		
		JPanel xEastPanel = new JPanel();
		xEastPanel.setPreferredSize(new Dimension(40, 20));
		xEastPanel.setLayout(new BorderLayout());
		
		add(xEastPanel, BorderLayout.EAST);
		
		m_xFloorChooseButton = new JButton("...");
		xEastPanel.add(m_xFloorChooseButton, BorderLayout.WEST);
		m_xFloorChooseButton.setPreferredSize(new Dimension(20, 20));
		m_xFloorChooseButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				onFloorChooseButtonClick();
				
			}
		});
		
		m_xResetButton = new JButton("X");
		xEastPanel.add(m_xResetButton, BorderLayout.EAST);
		m_xResetButton.setPreferredSize(new Dimension(20, 20));
		m_xResetButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				onResetButtonClick();
				
			}
		});
		m_xResetButton.setMargin(new Insets(0, 0, 0, 0)); 
		m_xResetButton.setForeground(Color.red);		
		
		m_xLabel = new JLabel();
		add(m_xLabel, BorderLayout.CENTER);
		
		addMouseListener(new MouseListener() {
			
			@Override
			public void mouseReleased(MouseEvent e) {
				
			}
			
			@Override
			public void mousePressed(MouseEvent e) {
				
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
				
			}
			
			@Override
			public void mouseEntered(MouseEvent e) {
				
			}
			
			@Override
			public void mouseClicked(MouseEvent e) {
				// Two or more clicks open the chooser; single clicks do nothing.
				if (e.getClickCount() >= 2) {
					onFloorChooseButtonClick();
				}				
			}
		});		
	}
	
	private void onFloorChooseButtonClick() {
		// The current id is passed as the chooser's initial selection.
		HashSet<Integer> xSelectedFloorIDs = new HashSet<Integer>();
		xSelectedFloorIDs.add(m_xFloorValue.getId());
		
		PlanFloorsChooserFrame dlg = new PlanFloorsChooserFrame(
				MainWindow.get(), Common.getStr("UserTab.selectPlanFloors"), true);
		if (dlg.execute(xSelectedFloorIDs)) {
			// If several floors are selected, the first one from the set's iterator is taken, and
			// HashSet order is not defined. An empty selection keeps the old value.
			if (dlg.getSelectedFloorsIdSet().size() > 0) {
				int iSelectedFloorID = dlg.getSelectedFloorsIdSet().iterator().next();
				m_xFloorValue = new FloorIdObjPropEditor.Value(
						iSelectedFloorID, 
						Database.getPlanDataHolder().findFloorById(iSelectedFloorID).getName());
			}
		}		
		// Runs even when the dialog returns false or nothing is picked, so listeners are still
		// told to finish editing, with the value unchanged.
		updateFloor();
	}
	
	private void onResetButtonClick() {
		// Resets to the same -1 placeholder as the initial value.
		m_xFloorValue = new FloorIdObjPropEditor.Value(-1, null);
		
		updateFloor();
	}
	
	
	

	public FloorIdObjPropEditor.Value getFloor() {
		return m_xFloorValue;
	}

	public void setFloor(FloorIdObjPropEditor.Value v) {
		// Null becomes the -1 placeholder, so getFloor never returns null.
		if (v != null) {
			m_xFloorValue = v;
		} else {
			m_xFloorValue = new FloorIdObjPropEditor.Value(-1, null);
		}
		
		m_xLabel.setText(m_xFloorValue.toString());
	}
	
	public void addListener(ActionListener l) {
		listeners.add(l);
	}
	
	public void removeListener(ActionListener l) {
		listeners.remove(l);
	}
	
	private void updateFloor() {
		for (ActionListener l : listeners) {
			// Listeners receive a null event, so they must not read it.
			l.actionPerformed(null);
		}
	}

	
}

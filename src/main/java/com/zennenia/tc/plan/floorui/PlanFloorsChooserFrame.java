/*
 * Shows a floor chooser for the plan held by Database, using check boxes plus an "All" box for
 * several floors, or radio buttons in one group for a single floor. The buttons are built once
 * from the floor list in index order, so a button's position in m_xFloorsSet is its floor index.
 * execute and getSelectedFloorsIdSet use that position to map between buttons and floor ids.
 * execute pre-selects buttons from an id set, shows the dialog, and then returns the confirmed
 * flag that the OK and Cancel buttons set before disposing.
 */
package com.zennenia.tc.plan.floorui;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Database;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

public class PlanFloorsChooserFrame
extends TCDialog {

	private JPanel m_xContentPanel;
	/**
	 * Insertion order is kept, so iterating yields buttons in floor-index order, which the index
	 * counters in execute and getSelectedFloorsIdSet depend on.
	 */
	private LinkedHashSet<JToggleButton> m_xFloorsSet = new LinkedHashSet<JToggleButton>();
	private boolean m_IsConfirmed = false;
	private JCheckBox m_xAllFloors;
	final private boolean m_isSingleSelectionMode;

	public PlanFloorsChooserFrame(JFrame xOwner, String sTitle) {
		super(xOwner, sTitle);
		m_isSingleSelectionMode = false;
		initComponents();
	}

	public PlanFloorsChooserFrame(JFrame xOwner, String sTitle, boolean isSingleSelectionMode) {
		super(xOwner, sTitle);
		m_isSingleSelectionMode = isSingleSelectionMode;
		initComponents();
	}

	@SuppressWarnings("serial")
	private void initComponents()
	{
		// Set size.
		setSize( 600, 625 );
		center();

		// Set layout.
		setLayout( new BorderLayout() );
		addWindowListener(new WindowAdapter() { 
			public void windowClosed(WindowEvent e) { 
				m_IsConfirmed = false;
			} 
		});

		//+ Widgets.
		// Panel - content.
		m_xContentPanel = new JPanel();
		// With no layout manager every child is placed by setBounds, and the scroll pane learns
		// the panel's height only from the preferred size set in updateFloorsContent.
		m_xContentPanel.setLayout( null );
		JScrollPane xScrollPane = new JScrollPane( m_xContentPanel );
		add( xScrollPane, BorderLayout.CENTER );
		xScrollPane.getVerticalScrollBar().setUnitIncrement(16);
		//+ Panel - bottom.
		JPanel xButtonPanel = new JPanel();
		add( xButtonPanel, BorderLayout.SOUTH );

		xButtonPanel.setPreferredSize( new Dimension( 0, 43 ) );
		xButtonPanel.setLayout( null );

		// Apply configuration.
		JButton xOkButton = new JButton( Common.getStr( "Common.ok" ) );
		xOkButton.setBounds( 332, 7, 120, 30 );
		xButtonPanel.add( xOkButton );
		xOkButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent xEvent ) {
				doOk();
			}
		});
		JButton xCancelButton = new JButton( Common.getStr( "Common.cancel" ) );
		xCancelButton.setBounds( 462, 7, 120, 30 );
		xButtonPanel.add( xCancelButton );
		xCancelButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent xEvent ) {
				doCancel();
			}
		});
		// The box is always created so execute can set it unconditionally, but it is only shown
		// and wired in multi-selection mode.
		m_xAllFloors = new JCheckBox(Common.getStr( "Common.All"));
		if (!m_isSingleSelectionMode) {
			m_xAllFloors.setBounds( 0, 0, 500, 20 );
			m_xContentPanel.add(m_xAllFloors);
			m_xAllFloors.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {
					selectAllToggle();
				}			
			});
		}
		updateFloorsContent();		
	}

	public boolean execute(HashSet<Integer> floorsIdSet) {
		int i;
		if(floorsIdSet == null)
			return false;
		i = 0;
		Iterator<JToggleButton> xIter = m_xFloorsSet.iterator();
		while(xIter.hasNext()){
			// If the plan has fewer floors than buttons, this returns false before showing the
			// dialog, leaving the earlier buttons already updated.
			if(Database.getPlanDataHolder().getFloor(i) == null)
				return false;
			xIter.next().setSelected(floorsIdSet.contains(Database.getPlanDataHolder().getFloor(i).getId()));
			i++;		
		}
		if(!m_isSingleSelectionMode) {
			// "All" starts ticked and is cleared by the first unselected floor, so with no floors
			// it stays ticked.
			m_xAllFloors.setSelected(true);
			for (JToggleButton flooreCheck : m_xFloorsSet) {
				if (!flooreCheck.isSelected()) {
		        	m_xAllFloors.setSelected(false);
					break;
				}
			}		
		}
		setVisible( true );
		return m_IsConfirmed;

	}

	private void updateFloorsContent() {
		m_xFloorsSet.clear();
		// Only radio buttons are added to the group, which makes them mutually exclusive, while
		// check boxes stay independent.
		ButtonGroup xBtnGroup = new ButtonGroup();
		for (int i = 0; i<Database.getPlanDataHolder().getFloorsCount(); i++) {
			JToggleButton xTempButton = null;
			if(!m_isSingleSelectionMode)
				xTempButton = new JCheckBox(Database.getPlanDataHolder().getFloor(i).getName());
			else  {
				xTempButton = new JRadioButton(Database.getPlanDataHolder().getFloor(i).getName());
				xBtnGroup.add(xTempButton);
			}
			m_xFloorsSet.add(xTempButton);				
			m_xContentPanel.add( xTempButton );
			// Row i sits at y = 20*(i+1), below the "All" box at y 0; three floors give rows at
			// 20, 40 and 60 and a preferred height of 80.
			xTempButton.setBounds( 10, 20*(i+1), 500, 20 );	
		}
		m_xContentPanel.setPreferredSize( new Dimension( 0, 20*(Database.getPlanDataHolder().getFloorsCount()+1) ) );	
	}

	private void doOk() {
		m_IsConfirmed = true;
		dispose();
	}

	private void doCancel() {
		m_IsConfirmed = false;
		dispose();
	}

	public LinkedHashSet<Integer> getSelectedFloorsIdSet() {
		LinkedHashSet<Integer> xFloorsIdSet = new LinkedHashSet<Integer>();
		// An unconfirmed dialog yields an empty set rather than the current button states.
		if(!m_IsConfirmed)
			return xFloorsIdSet;
		int i = 0;
		Iterator<JToggleButton> xIter = m_xFloorsSet.iterator();
		while(xIter.hasNext()){
			if(xIter.next().isSelected())			
				xFloorsIdSet.add(Database.getPlanDataHolder().getFloor(i).getId());
			i++;
		}
		return xFloorsIdSet;
	}
	private void selectAllToggle() {
		// Copies the state of the "All" box onto every floor button.
		for (JToggleButton floorCheck : m_xFloorsSet)
			floorCheck.setSelected(m_xAllFloors.isSelected());		
	}
}

/*
 * A one-row panel with absolute layout that lets the user pick employees and departments through
 * two chooser dialogs. It keeps the picked IDs in two separate sets and shows each set's size in a
 * bordered label. After a confirmed choice, either button tells the registered listeners.
 * setEmpsDepsIDs splits a mixed ID list into the two sets by item type, and getEmpsDepsIDs joins
 * them back, employees first.
 */
package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.personal.PersonalChooserDialogWithCheckboxes;
import com.zennenia.tc.personal.PersonalChooserFrame2;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

/*
 * Панель, на которой можно выбрать сотрудников и подразделения
 */
public class EmpsAndDepsChooser extends JPanel
{
	private JLabel m_xEmpsLabel;
	private JButton m_xEmpsButton;
	private JLabel m_xDepsLabel;
	private JButton m_xDepsButton;
	
	/**
	 * Listeners are always called with a null event, so they must not read the event argument.
	 */
	private Vector<ActionListener> m_xListeners = new Vector<ActionListener>();
	
	private Set<Integer> m_xSelectedEmpIdSet = new HashSet<Integer>();
	private Set<Integer> m_xSelectedDepIdSet = new HashSet<Integer>();
	
	public EmpsAndDepsChooser()
	{
		// With a null layout every child gets explicit bounds, and the panel's own size comes only
		// from the setSize call at the end.
		setLayout(null);
		
		int y = 0;
		
		JLabel xEmpsLabel = new JLabel(Common.getStr("EmpsAndDepsChooser.Employees") + " ");
		xEmpsLabel.setBounds(0, y, 100, 20);
		add(xEmpsLabel);
		xEmpsLabel.setHorizontalAlignment(JLabel.RIGHT); 
		
		m_xEmpsLabel = new JLabel();
		m_xEmpsLabel.setBounds(100, y, 160, 20);
		add(m_xEmpsLabel);
		m_xEmpsLabel.setBorder(new LineBorder(Color.BLACK));
		
		m_xEmpsButton = new JButton("...");
		m_xEmpsButton.setBounds(260, y, 20, 20);
		add(m_xEmpsButton);
		m_xEmpsButton.setFocusPainted(false);
		m_xEmpsButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent xE)
			{
				PersonalChooserFrame2 xPersonalChooser = new PersonalChooserFrame2(MainWindow.get());
				// The dialog gets a copy holding the selected employees plus the ids that
				// getTreePath returns for each one. For example, employee 7 with path items 2 and
				// 5 gives {7, 2, 5}. The stored set itself is not changed here.
				HashSet <Integer> xTempEmpsIDsSetWithParents = new HashSet <Integer> ();
				xTempEmpsIDsSetWithParents.addAll(m_xSelectedEmpIdSet);
				
				for (int id : m_xSelectedEmpIdSet)
				{
					PersonalDataItem[] xPers = null;
					if ((xPers = Database.getPersonalDataHolder().getTreePath(Database.getPersonalDataHolder().getById(id)))!=null)
					{
						for(int i=0; i<xPers.length;i++)
							xTempEmpsIDsSetWithParents.add(xPers[i].id);
					}
				}
				xPersonalChooser.setSet(xTempEmpsIDsSetWithParents);
				if (xPersonalChooser.execute())
				{
					// A fresh set is filled with only the returned ids whose item is an employee,
					// so path items sent to the dialog, and any other non-employee ids, are
					// dropped.
					m_xSelectedEmpIdSet = new HashSet<Integer>();
					Set<Integer> xSelectedIdSet = xPersonalChooser.getSet();
					for(int id : xSelectedIdSet)
					{
						if (Database.getPersonalDataHolder().getById(id).isEmp())
						{
							m_xSelectedEmpIdSet.add(id);
						}
					}
					
					m_xEmpsLabel.setText(Integer.toString(m_xSelectedEmpIdSet.size()));
					
					notifyListeners();
				}
				
			}
		});
		
		
		
		JLabel xDepsLabel = new JLabel(Common.getStr("EmpsAndDepsChooser.Departments") + " ");
		xDepsLabel.setBounds(290, y, 100, 20);
		add(xDepsLabel);
		xDepsLabel.setHorizontalAlignment(JLabel.RIGHT); 
		
		m_xDepsLabel = new JLabel();
		m_xDepsLabel.setBounds(390, y, 160, 20);
		add(m_xDepsLabel);
		m_xDepsLabel.setBorder(new LineBorder(Color.BLACK));
		
		m_xDepsButton = new JButton("...");
		m_xDepsButton.setBounds(550, y, 20, 20);
		add(m_xDepsButton);
		m_xDepsButton.setFocusPainted(false);
		m_xDepsButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent xE)
			{
				PersonalChooserDialogWithCheckboxes xDepartmentsChooser = new PersonalChooserDialogWithCheckboxes(MainWindow.get(), true);
				// The department set is passed as is and, on confirmation, replaced by the
				// dialog's result. If execute returns false, the old selection stays.
				xDepartmentsChooser.setSet(m_xSelectedDepIdSet);
				if (xDepartmentsChooser.execute())
				{
					m_xSelectedDepIdSet = xDepartmentsChooser.getResult();
					
					m_xDepsLabel.setText(Integer.toString(m_xSelectedDepIdSet.size()));
					
					notifyListeners();
				}
				
			}
		});
		
		// The panel is one 20-pixel row, 570 pixels wide, matching the right edge of the
		// department button.
		y += 20;
		setSize(570, y);
	}
	
	public void addListener(ActionListener xL) { if (xL != null) m_xListeners.add(xL); }
	public void removeListener(ActionListener xL) { if (xL != null) m_xListeners.remove(xL); }
	private void notifyListeners() { for(ActionListener xL : m_xListeners) xL.actionPerformed(null); }
	
	/**
	 * Ids are added to the current sets without clearing them first, so repeated calls accumulate
	 * and duplicates collapse. Every id that is not an employee is counted as a department.
	 */
	public void setEmpsDepsIDs(Vector<Integer> xEmpsDepsIDs)
	{
		for(int iID : xEmpsDepsIDs)
		{
			PersonalDataItem xPersItem = Database.getPersonalDataHolder().getById(iID);
			if (xPersItem.isEmp())
			{
				m_xSelectedEmpIdSet.add(iID);
			}
			else
			{
				m_xSelectedDepIdSet.add(iID);
			}
		}
		
		m_xEmpsLabel.setText(Integer.toString(m_xSelectedEmpIdSet.size()));
		m_xDepsLabel.setText(Integer.toString(m_xSelectedDepIdSet.size()));
	}
	
	/**
	 * Within each group the order follows HashSet iteration, not the order in which ids were
	 * added.
	 */
	public Vector<Integer> getEmpsDepsIDs()
	{
		Vector<Integer> xEmpsDepsIDs = new Vector<Integer> ();
		
		for (int iEmpID : m_xSelectedEmpIdSet)
		{
			xEmpsDepsIDs.add(iEmpID);
		}
		
		for (int iDepID : m_xSelectedDepIdSet)
		{
			xEmpsDepsIDs.add(iDepID);
		}
		
		return xEmpsDepsIDs;
	}
	
}

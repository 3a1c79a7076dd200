/*
 * Shows a dialog that lets the user pick personal items from a tree and returns their ids. The
 * constructor builds the holder, tree and buttons. The static execute methods show the dialog and
 * then read m_xSelection, which is set by the OK, Cancel and item-action handlers. A null
 * selection means the dialog was cancelled. A set, even an empty one, means OK or a single item
 * action.
 */
package com.zennenia.tc.personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.JFrame;

public class PersonalSelectionFrame extends TCDialog implements PersonalActionListener {

	PersonalDataHolder m_xHolder;	
	PersonalTree m_xTree;
	
	/**
	 * Stays null until OK or an item action assigns it. Cancel resets it to null.
	 */
	HashSet<Integer> m_xSelection = null;
	
	boolean m_bSelectMult, m_bShowDepsOnly, m_bNoDeps, m_bNoPreCreated;
	
	PersonalDataFilter m_xCustomFilter = null;
 
	/**
	 * Accepts an item only if it is not fired, is not an emp while m_bShowDepsOnly is set, and is
	 * not pre-created while m_bNoPreCreated is set. The custom filter, when one is given, must
	 * also return true.
	 */
	class ComplexFilter implements PersonalDataFilter {
		public boolean isFiltered(PersonalDataItem xItem) {
			if (xItem.isFired())
				return false;
			if (m_bShowDepsOnly && xItem.isEmp())
				return false;
			if (m_bNoPreCreated && xItem.isPreCreated())
				return false;
			if (null != m_xCustomFilter) {
				if (!m_xCustomFilter.isFiltered(xItem))
					return false;
			}
			return true;
		}
	}
	
	protected void onOkClick()
	{
		PersonalDataItem[] aSelected = m_xTree.getSelectionMultiply();
		HashSet<Integer> xResult = new HashSet<Integer>();
		
		// Keeps an id when deps are shown only, when deps are allowed, or when the item is an emp.
		// So with m_bNoDeps set and m_bShowDepsOnly clear, only emp items survive.
		if (null != aSelected) {
			for (PersonalDataItem xTmp : aSelected)			
				if (m_bShowDepsOnly || !m_bNoDeps || xTmp.isEmp())
					xResult.add( xTmp.getId() );
		}
		
		m_xSelection = xResult;
		
		dispose();
	}

	protected void onCancelClick()
	{
		m_xSelection = null;
		
		dispose();
	}

	protected final PersonalDataHolder getDataHolder()
	{
		return m_xHolder;
	}	
	
	protected PersonalSelectionFrame(JFrame xOwner, String sTitle, 
			boolean bSelectMult, boolean bShowDepsOnly, boolean bNoDeps, boolean bNoPreCreated, 
			int iRootId, PersonalDataFilter xCustomFilter, PersonalDataHolder xDataHolder ) {					
			
		super(xOwner, sTitle);
		
		m_bSelectMult = bSelectMult;
		m_bShowDepsOnly = bShowDepsOnly;
		m_bNoDeps = bNoDeps;
		m_bNoPreCreated = bNoPreCreated;
		m_xCustomFilter = xCustomFilter;
		
		setSize(420,510);
		center();
		setLayout(null);
		
		// Without a holder, a fresh one is loaded from the database. Otherwise the dialog works on
		// the holder's derive() result, which execute later passes to underive.
		if (null == xDataHolder) {
			m_xHolder = new PersonalDataHolder();
			m_xHolder.updateFromDb();
		} else {
			m_xHolder = xDataHolder.derive();
		}
		
		m_xHolder.setRootId( iRootId );
		// The root id and the ComplexFilter are set on the holder before the tree is built from
		// it.
		m_xHolder.setFilter( new ComplexFilter() );
		
		m_xTree = new PersonalTree(m_xHolder, false);
		m_xTree.setBounds(8,10,395,400);
		m_xTree.setMultiplySelectionAllowed( bSelectMult );
		
		add(m_xTree);
		
		// Single selection closes the dialog on item action
		if (!bSelectMult)
			m_xTree.addActionListener(this);
		
		JButton xOkButton = new JButton(Common.getStr("personal.Selector.Ok"), Common.createImageIcon("icon-common-ok.gif"));
		xOkButton.setBounds(80,430,120,30);
		add(xOkButton);
		xOkButton.addActionListener(new ActionListener() {	public void actionPerformed(ActionEvent xEvent) {	onOkClick();	}	});			
		
		JButton xCancelButton = new JButton(Common.getStr("personal.Selector.Cancel"), Common.createImageIcon("icon-common-cancel.gif"));
		xCancelButton.setBounds(220,430,120,30);
		add(xCancelButton);
		xCancelButton.addActionListener(new ActionListener() {	public void actionPerformed(ActionEvent xEvent) {	onCancelClick();	}	});			
	}
	
	public static HashSet<Integer> execute(JFrame xOwner, String sTitle, 
			boolean bSelectMult, boolean bShowDepsOnly, boolean bNoDeps, boolean bNoPreCreated,
			int iRootId, PersonalDataFilter xCustomFilter, PersonalDataHolder xDataHolder )
	{
		PersonalSelectionFrame xInstance = new PersonalSelectionFrame(xOwner, sTitle, bSelectMult, bShowDepsOnly, bNoDeps, bNoPreCreated, iRootId, xCustomFilter, xDataHolder);
		
		xInstance.setVisible(true);		
		
		// When the caller supplied a holder, the dialog's derived holder is handed back to it
		// through underive.
		if (null != xDataHolder) {
			xDataHolder.underive(xInstance.getDataHolder());
		}
		
		return xInstance.m_xSelection;
	}
	
	public static int execute(JFrame xOwner, String sTitle, 
			boolean bNoPreCreated,
			int iRootId, PersonalDataHolder xDataHolder )
	{
		PersonalSelectionFrame xInstance 
		= new PersonalSelectionFrame(xOwner, sTitle, false, true, false, bNoPreCreated, iRootId, null, xDataHolder);
		
		xInstance.setVisible(true);
		
		if (null != xDataHolder) {
			xDataHolder.underive(xInstance.getDataHolder());
		}
		
		// Returns -2 for cancel and -1 for an empty selection. With several ids, the result is
		// whichever one HashSet iteration visits last.
		int r = -1;
		if (null == xInstance.m_xSelection) {
			return -2;
		}
		
		for (Integer tmp : xInstance.m_xSelection ) {
			r = tmp;
		}
		
		return r;
	}

	@Override
	public void onPersonalAction(PersonalDataItem xItem) {
		// Actions on items that are not emps are ignored and leave the dialog open.
		if (!m_bSelectMult && xItem.isEmp()) {
			m_xSelection = new HashSet<Integer>();
			m_xSelection.add(xItem.getId());
			
			dispose();
		}
	}	
	
}

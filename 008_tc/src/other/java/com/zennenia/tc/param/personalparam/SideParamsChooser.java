/*
 * Shows a set of side parameters as a read-only, comma-separated list of names beside a "..."
 * button that opens a SpnxOptionsChooserDialog listing every side param known to
 * SideParamsManager. The panel keeps its selection as param indexes, while the dialog works in
 * order indexes, so onSelect maps between the two in both directions. setLimit caps how many
 * params a confirmed selection keeps. Registered listeners hear of each confirmed change and of a
 * selection cut short at the limit.
 */
package com.zennenia.tc.param.personalparam;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.SpnxOptionsChooserDialog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

@SuppressWarnings("serial")
public class SideParamsChooser extends JPanel
{
	JButton m_xSelectButton;
	
	private JTextField m_xSideParamsNamesField;
	/**
	 * Selected side params by param index; after setParamsIdxSet this is the caller's own set, so
	 * onSelect clears and refills that set in place.
	 */
	private HashSet<Integer> m_xParamsIdxSet = new HashSet<Integer>();
	/**
	 * Scratch set rebuilt on each onSelect, holding the order indexes the dialog should show as
	 * preselected.
	 */
	private HashSet<Integer> m_xParamsOrderIdxSet = new HashSet<Integer>();
	
	private Vector<SideParamsChooserListener> m_xListeners = 
		new Vector<SideParamsChooserListener>();
	
	private boolean m_isEditable = true;
	
	/**
	 * Most params a confirmed selection keeps; at the default 0 any non-empty confirmed selection
	 * ends empty and fires onLimitReached(0).
	 */
	private int m_iLimit = 0;
	
	public SideParamsChooser()
	{
		this.setLayout(new BorderLayout());
		
		m_xSelectButton = new JButton("...");
		m_xSelectButton.setSize(20, 20);
		add(m_xSelectButton, BorderLayout.EAST);
		m_xSelectButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onSelect();
			}});
		
		m_xSideParamsNamesField = new JTextField();
		add(m_xSideParamsNamesField, BorderLayout.CENTER);
		m_xSideParamsNamesField.setEditable(false);
		m_xSideParamsNamesField.setBorder(new 
					LineBorder(java.awt.Color.BLACK));
	}
	
	private void onSelect()
	{
		SideParamsManager xMng = new SideParamsManager();
		
		// Both arrays are filled in the manager's iteration order, so position i of the order
		// indexes pairs with position i of the names.
		int[] sideParamsOrderIdx = new int[xMng.getSideParamsCount()];
		String[] sideParamsNames = new String[xMng.getSideParamsCount()];
		int iPos = 0;
		for (SideParam xSP : xMng.getSideParams())
		{
			System.out.println("side param idx: " + xSP.getParamIdx()
							+ ", order idx: " + xSP.getOrderIdx()
							+ ", name: " + xSP.getName());
			sideParamsOrderIdx[iPos] = xSP.getOrderIdx();
			sideParamsNames[iPos++] = xSP.getName();
		}
		
		// The cast needs this panel to sit inside a JDialog; inside any other window type it
		// throws ClassCastException.
		javax.swing.JDialog xDialog =
			(javax.swing.JDialog)SwingUtilities.getWindowAncestor(
					this);
		
		SpnxOptionsChooserDialog xDlg = 
			new SpnxOptionsChooserDialog(
				xDialog,
				Common.getStr("SideParamsChooser.SelectionDialogTitle"),
				sideParamsOrderIdx,
				sideParamsNames);
		
		// Current param indexes become order indexes, the ids the dialog understands for
		// preselection.
		m_xParamsOrderIdxSet.clear();
		for (int iParamIdx : m_xParamsIdxSet)
			m_xParamsOrderIdxSet.add(xMng.getSideParam(iParamIdx).getOrderIdx());
		
		// Only a true result from execute replaces the selection; otherwise the old set and the
		// text are left as they were.
		if (xDlg.execute(
				m_xParamsOrderIdxSet.toArray(new Integer[m_xParamsOrderIdxSet.size()])))
		{
			m_xParamsIdxSet.clear();
			
			HashSet<SideParam> xParamsSet = new HashSet<SideParam>();
			
			for (int selectedOrderIdx : xDlg.getSelectedIdArray())
			{
				// Checked before adding, so at most m_iLimit params are kept: with a limit of 2
				// and three choices, two are added and the third fires onLimitReached(2), while
				// exactly two choices fire no limit event.
				if (m_xParamsIdxSet.size() >= m_iLimit)
				{
					notifyListenersLimitReached();
					break;
				}
				
				// Linear search maps the chosen order index back to its SideParam; an id with no
				// match adds nothing.
				for (SideParam xSP : xMng.getSideParams())
					if (xSP.getOrderIdx() == selectedOrderIdx)
					{
						m_xParamsIdxSet.add(xSP.getParamIdx());
						xParamsSet.add(xSP);
						System.out.println("param idx: " + xSP.getParamIdx());
						break;
					}
			}
			
			printSelectedSideParams(xParamsSet);
			
			// Fires even when the limit cut the selection short, after the limit event.
			notifyListenersSelectionChanged();
		}
	}
	
	private void printSelectedSideParams(HashSet<SideParam> xParamsSet)
	{
		StringBuilder sParams = new StringBuilder();
		
		for (SideParam xSP : xParamsSet)
		{
			// Names come out in HashSet iteration order, not in the order they were chosen.
			if (!sParams.toString().isEmpty())
				sParams.append(", ");
			sParams.append(xSP.getName());
		}
		m_xSideParamsNamesField.setText(sParams.toString());
		m_xSideParamsNamesField.setToolTipText(sParams.toString());
	}
	
	public void setParamsIdxSet(HashSet<Integer> xParamsIdxSet)
	{
		// Keeps the caller's set itself rather than a copy, and getParamsIdxSet hands back that
		// same object.
		m_xParamsIdxSet = xParamsIdxSet;
		
		SideParamsManager xMng = new SideParamsManager();
		
		HashSet<SideParam> xParamsSet = new HashSet<SideParam>();
		
		for (int iParamIdx : m_xParamsIdxSet)
			xParamsSet.add(xMng.getSideParam(iParamIdx));
		
		printSelectedSideParams(xParamsSet);
	}
	
	public HashSet<Integer> getParamsIdxSet()
	{
		return m_xParamsIdxSet;
	}
	
	public interface SideParamsChooserListener
	{
		public void onSelectionChanged();
		public void onLimitReached(int iLimit);
	}
	
	public void addListener(SideParamsChooserListener l)
	{
		m_xListeners.add(l);
	}
	
	public void removeListener(SideParamsChooserListener l)
	{
		m_xListeners.remove(l);
	}
	
	private void notifyListenersSelectionChanged()
	{
		for (SideParamsChooserListener l : m_xListeners)
			l.onSelectionChanged();
	}
	
	private void notifyListenersLimitReached()
	{
		for (SideParamsChooserListener l : m_xListeners)
			l.onLimitReached(m_iLimit);
	}
	
	public void setEditable(boolean isEditable)
	{
		m_isEditable = isEditable;
		// Only the button changes; the text field is never editable.
		m_xSelectButton.setEnabled(m_isEditable);
	}
	
	public void setLimit(int iLimit)
	{
		// Negative limits are clamped to 0.
		m_iLimit = iLimit >= 0 ? iLimit : 0;
	}
}

/*
 * Shows the names of a set of side parameters in a read-only field and lets the user change the
 * set through a dialog opened by the "..." button. The selection is stored as param_idx values,
 * while the dialog works with order_idx values, so onSelect converts between them using a new
 * SideParamsManager on each call. A confirmed choice rewrites the field and notifies
 * SideParamsChooserListener instances. setParamsIdxSet loads a selection without notifying them.
 * Parameters that the manager no longer returns are dropped when a selection is loaded or
 * converted.
 */
package com.zennenia.tc.param.personalparam;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.SpnxOptionsChooserDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

public class SideParamsChooser extends JPanel
{
	JButton m_xSelectButton;
	private JTextField m_xSideParamsNamesField;
	/**
	 * Selected parameters as param_idx values; this is the set getSideParamsIdx returns.
	 */
	private HashSet<Integer> m_xParamsIdxSet = new HashSet<Integer>();
	/**
	 * Scratch set of order_idx values, rebuilt each time the dialog opens so it can preselect
	 * items.
	 */
	private HashSet<Integer> m_xParamsOrderIdxSet = new HashSet<Integer>();
	private Vector<SideParamsChooserListener> m_xListeners = new Vector<SideParamsChooserListener>();
	private boolean m_isEditable = true;
	/**
	 * Maximum number of selected parameters. With the default 0, any confirmed non-empty choice
	 * keeps nothing and reports the limit at once.
	 */
	private int m_iLimit = 0;

	public SideParamsChooser()
	{
		setLayout(new BorderLayout());
		m_xSelectButton = new JButton("...");
		m_xSelectButton.setSize(20,20);
		add(m_xSelectButton, BorderLayout.EAST);
		m_xSelectButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onSelect();
			}
		});
		m_xSideParamsNamesField = new JTextField();
		add(m_xSideParamsNamesField, BorderLayout.CENTER);
		m_xSideParamsNamesField.setEditable(false);
		m_xSideParamsNamesField.setBorder(new LineBorder(Color.black));
	}

	private void onSelect()
	{
		SideParamsManager xMng = new SideParamsManager();

		int[] sideParamsOrderIdx = new int[xMng.getSideParamsCount()];
		String[] sideParamsNames = new String[xMng.getSideParamsCount()];

		int iPos = 0;
		for(SideParam xSP : xMng.getSideParams())
		{
			sideParamsOrderIdx[iPos] = xSP.getOrderIdx();
			sideParamsNames[iPos++] = xSP.getName();
		}

		// The chooser must sit inside a JDialog; any other window ancestor makes this cast throw.
		JDialog xDialog = (JDialog) SwingUtilities.getWindowAncestor(this);
		SpnxOptionsChooserDialog xDlg = new SpnxOptionsChooserDialog(xDialog,
				Common.getStr("SideParamsChooser.SelectionDialogTitle"),
				sideParamsOrderIdx, sideParamsNames);

		m_xParamsOrderIdxSet.clear();

		for(int iParamIdx : m_xParamsIdxSet)
		{
			// skip parameters that no longer exist
			SideParam xSP = xMng.getSideParam(iParamIdx);
			if(xSP != null)
				m_xParamsOrderIdxSet.add(xSP.getOrderIdx());
		}

		// The stored selection is replaced only when execute returns true.
		if(xDlg.execute(m_xParamsOrderIdxSet.toArray(new Integer[(m_xParamsOrderIdxSet.size())])))
		{
			m_xParamsIdxSet.clear();
			HashSet<SideParam> xParamsSet = new HashSet<SideParam>();
			for(int selectedOrderIdx : xDlg.getSelectedIdArray())
			{
				// Stops once m_iLimit entries are kept. For example, with a limit of 2 and 3
				// picks, two are added, then listeners get onLimitReached(2) and the loop ends.
				if (m_xParamsIdxSet.size() >= m_iLimit)
				{
					notifyListenersLimitReached();
					break;
				}
				// Linear search from order_idx back to the parameter; an order_idx with no match
				// is skipped.
				for(SideParam xSP : xMng.getSideParams())
				{
					if(xSP.getOrderIdx() == selectedOrderIdx)
					{
						m_xParamsIdxSet.add(xSP.getParamIdx());
						xParamsSet.add(xSP);
						break;
					}
				}
			}

			printSelectedSideParams(xParamsSet);
			notifyListenersSelectionChanged();
		}
	}

	private void printSelectedSideParams(HashSet<SideParam> xParamsSet)
	{
		StringBuilder sParams = new StringBuilder();
		for(SideParam xSP : xParamsSet)
		{
			// Adds a separator before every name but the first; the names follow HashSet iteration
			// order.
			if(!sParams.toString().isEmpty())sParams.append(", ");
			if(xSP!=null)sParams.append(xSP.getName());
		}
		m_xSideParamsNamesField.setText(sParams.toString());
		m_xSideParamsNamesField.setToolTipText(sParams.toString());
	}

	public void setParamsIdxSet(HashSet<Integer> xParamsIdxSet)
	{
		// The set is replaced rather than cleared, so a set returned earlier by getSideParamsIdx
		// no longer changes.
		m_xParamsIdxSet = new HashSet<Integer>();
		SideParamsManager xMng = new SideParamsManager();
		HashSet<SideParam> xParamsSet = new HashSet<SideParam>();
		for(int iParamIdx : xParamsIdxSet)
		{
			SideParam xSP = xMng.getSideParam(iParamIdx);
			if(xSP != null)
			{
				m_xParamsIdxSet.add(iParamIdx);
				xParamsSet.add(xSP);
			}
		}
		printSelectedSideParams(xParamsSet);
	}

	public HashSet<Integer> getSideParamsIdx()
	{
		// Returns the live set, not a copy.
		return m_xParamsIdxSet;
	}

	/**
	 * Counts only selected ids that a new manager still returns.
	 */
	public int getActualCountOfSelectedSideParams()
	{
		SideParamsManager xMng = new SideParamsManager();
		int iActualCountOfSelectedSideParams = 0;
		for(int iParamIdx : m_xParamsIdxSet)
		{
			if(xMng.getSideParam(iParamIdx) != null)
				iActualCountOfSelectedSideParams++;
		}
		return iActualCountOfSelectedSideParams;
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
		for(SideParamsChooserListener l : m_xListeners)
		{
			l.onSelectionChanged();
		}
	}

	private void notifyListenersLimitReached()
	{
		for (SideParamsChooserListener l : m_xListeners)
		{
			l.onLimitReached(m_iLimit);
		}
	}

	public void setEditable(boolean isEditable)
	{
		m_isEditable = isEditable;
		m_xSelectButton.setEnabled(m_isEditable);
	}

	public void setLimit(int iLimit)
	{
		// Negative limits become 0.
		m_iLimit = iLimit >= 0 ? iLimit : 0;
	}

	public static interface SideParamsChooserListener
    {
        void onSelectionChanged();

		void onLimitReached(int iLimit);
    }
}

/*
 * Lets the user pick hardware items in a two-tree dialog and hands the choice back as an ApMask.
 * Each tree draws from its own view derived from the shared hardware holder. The left view passes
 * items through Filter1, which applies the active user's AP mask and an optional caller prefilter.
 * The right view also keeps only ids found in m_xSet. The arrow buttons and double clicks add or
 * remove ids in m_xSet and refresh the right tree; setApMask seeds the set, getApMask reads it
 * back, and closing underives both views.
 */
package com.zennenia.tc.hw;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.users.ActiveUser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.tree.TreePath;

public class ApChooserFrame extends TCDialog
{
	private HwDataHolder m_xHolder1;
	private HwDataHolder m_xHolder2;
	
	/**
	 * Filter2 asks Filter1 first, so the right tree never shows an item the left tree hides.
	 */
	private HwDataFilter m_xFilter1 = new Filter1();
	private HwDataFilter m_xFilter2 = new Filter2();
	
	private HwTree m_xTree1;
	private HwTree m_xTree2;
	
	protected JButton m_xSelectButton;
	protected JButton m_xDeselectButton;
	protected JButton m_xSelectAllButton;
	protected JButton m_xCleanButton;
	
	/**
	 * Ids the right tree shows: the chosen items plus their ancestors, which the tree needs in
	 * order to reach them. setApMask and cancel replace the whole set.
	 */
	private Set<Integer> m_xSet = new HashSet<Integer>();
	/**
	 * Ids from the last setApMask call, without the added ancestors; cancel makes this the current
	 * set again.
	 */
	private Set<Integer> m_xSet0 = new HashSet<Integer>();
    private boolean m_bEnableApFilter = true;
    private HwDataFilter m_xUserPrefilter = null;
	
	/**
	 * Set only by the OK button and returned by execute and isOkResult.
	 */
	private boolean m_bOkResult = false;
	
	/**
	 * When true, getApMask keeps every positive id in m_xSet, group nodes included. When false, it
	 * keeps only ids that resolve to a device in the right view.
	 */
	private boolean m_bGroupSelection = false;
	
	private class Filter1 implements HwDataFilter
	{
		/**
		 * Returning true keeps the item visible. With the AP filter on and the user restricted, an
		 * item passes only if its id is set in the user's mask, and a null mask passes it at once.
		 * Otherwise the caller's prefilter, if any, can still hide it.
		 */
		public boolean isFiltered(HwDataItem xItem)
		{
            if(m_bEnableApFilter && ActiveUser.getUser().isApRestriction())
            {
                // контроль видимости
                ApMask mask = ActiveUser.getUser().getApMask(); // внимание! маска может быть и null
                if(mask == null)
                    return true;
                if(!mask.get(xItem.getId()))
                    return false;
            }
            
            if(m_xUserPrefilter != null)
            {
                if(!m_xUserPrefilter.isFiltered(xItem))
                    return false;
            }
			
			return true;
		}
	}
	
	private class Filter2 implements HwDataFilter
	{
		public boolean isFiltered(HwDataItem xItem)
		{
			if(!m_xFilter1.isFiltered(xItem))
				return false;
			
			// The check is by id only, so the ancestor ids added by setApMask and selectItem keep
			// their branches visible here.
			return m_xSet.contains(xItem.getId());
		}
	}
	
	private void initComponents()
	{
		setSize(770, 625);
		center();
		
		// With no layout manager every component is placed by absolute bounds, so the 770x625 size
		// and the rectangles below must change together.
		setLayout(null);

		// Two separate derived views let each tree carry its own filter; closeImpl underives both.
		m_xHolder1 = Database.getHwDataHolder().derive();
		m_xHolder2 = Database.getHwDataHolder().derive();
		
		m_xHolder1.setFilter(m_xFilter1);
		m_xHolder2.setFilter(m_xFilter2);
		
		// 1) левая часть
		JPanel xPanel1 = new JPanel();
		xPanel1.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("ApChooserFrame.LeftTreeTitle")));
		xPanel1.setBounds(10, 10, 335, 530);
		xPanel1.setLayout(null);

		add(xPanel1);
		
		// 1.1) tree 1
		m_xTree1 = new HwTree(m_xHolder1, true);
		m_xTree1.setBounds(10, 20, 315, 500);
		m_xTree1.setMultiplySelectionAllowed(true);

		xPanel1.add(m_xTree1);
		// A double click in the left tree moves a device to the right tree.
		m_xTree1.addActionListener(new HwActionListener()
		{
			public void onHwAction(HwDataItem xItem)
			{
				onTree1ItemDoubleClick(xItem);
			}
		});

		{
			// 2) правая часть
			JPanel xPanel2 = new JPanel();
			xPanel2.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("ApChooserFrame.RightTreeTitle")));
			xPanel2.setBounds(415, 10, 335, 530);
			xPanel2.setLayout(null);

			add(xPanel2);
			
			// 2.1) tree 2
			m_xTree2 = new HwTree(m_xHolder2, true);
			m_xTree2.setBounds(10, 20, 315, 500);
			m_xTree2.setMultiplySelectionAllowed(true);
			xPanel2.add(m_xTree2);
			m_xTree2.addActionListener(new HwActionListener()
			{
				public void onHwAction(HwDataItem xItem)
				{
					onTree2ItemDoubleClick(xItem);
				}
			});
		}
		
		// 4) кнопки
		m_xSelectButton = new JButton(Common.createImageIcon("icon-common-darrow-right.gif"));
		// The arrow buttons sit in the 70 pixel gap between the left panel, which ends at x 345,
		// and the right panel, which starts at x 415.
		m_xSelectButton.setBounds(355, 200, 50, 30);
		add(m_xSelectButton);
		m_xSelectButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onSelectClick();
			}
			
		});
		
		m_xDeselectButton = new JButton(Common.createImageIcon("icon-common-darrow-left.gif"));
		m_xDeselectButton.setBounds(355, 240, 50, 30);
		add(m_xDeselectButton);
		m_xDeselectButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onDeselectClick();
			}
		});
		
		// clean
		m_xCleanButton = new JButton(Common.getStr("DevChooser.SelectNone"));
		m_xCleanButton.setBounds(140, 550, 120, 30);
		add(m_xCleanButton);
		m_xCleanButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onCleanClick();
			}
		});
		
		// select all
		m_xSelectAllButton = new JButton(Common.getStr("DevChooser.SelectAll"));
		m_xSelectAllButton.setBounds(10, 550, 120, 30);
		add(m_xSelectAllButton);
		m_xSelectAllButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onSelectAllClick();
			}
		});
		
		// ok
		JButton xOkButton = new JButton(Common.getStr("Common.ok"));
		xOkButton.setBounds(490, 550, 120, 30);
		add(xOkButton);
		xOkButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onOkClick();
			}
		});

		// cancel
		JButton xCancelButton = new JButton(Common.getStr("Common.cancel"));
		xCancelButton.setBounds(620, 550, 120, 30);
		add(xCancelButton);
		xCancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onCancelClick();
			}
		});
	}
	
	public ApChooserFrame(JFrame xOwner)
	{
		super(xOwner, Common.getStr("ApChooserFrame.DefaultTitle"));
		initComponents();
	}
	
	public ApChooserFrame(JFrame xOwner, String title)
	{
		super(xOwner, title);
		initComponents();
	}
	
	public ApChooserFrame(final JDialog xOwner)
	{
		super(xOwner, Common.getStr("ApChooserFrame.DefaultTitle"));
		initComponents();
	}
    
    public ApChooserFrame(final JDialog xOwner, final String title)
    {
        super(xOwner, title);
        initComponents();
    }
	
	public void setApMask(ApMask mask)
	{
		if(mask == null)
			mask = new ApMask();
		
		// The ids are kept twice: m_xSet0 holds the plain set for cancel, and m_xSet also gets the
		// ancestors.
		int[] apMask = mask.toIntArray();
		
		HashSet<Integer> xSet = new HashSet<Integer>();
		
		for(int i : apMask)
		{
			Integer j = Integer.valueOf(i);
			xSet.add(j);
		}
		
		m_xSet0 = xSet;
		m_xSet = new HashSet<Integer>(xSet);
		// Example: for device 17 under group 5 under root 1, getPathToItem gives [1, 5, 17]. The
		// inner loop stops before the last element and adds 1 and 5. Ids the left view does not
		// know are kept but get no ancestors.
		for(int i : apMask)
		{
			Integer j = Integer.valueOf(i);
			HwDataItem xItem = m_xHolder1.getById(j);
			
			if(xItem != null)
			{
				HwDataItem[] xPath0 = m_xHolder1.getPathToItem(m_xHolder1.getIdxById(xItem.getId()));
				if(xPath0 != null)
				{
					for(int i1 = 0; i1 < xPath0.length - 1; i1++)
					{
						m_xSet.add(Integer.valueOf(xPath0[i1].getId()));
					}
				}
			}
		}
		
		// Filter2 reads m_xSet, so the right tree has to be refreshed after the set is replaced.
		m_xTree2.fireGlobalUpdate();
	}
	
	public ApMask getApMask()
	{
		ApMask mask = new ApMask();
		
		String s = "";
		for(Integer i : m_xSet)
		{
			// In group mode, ids above zero are kept whatever their kind, without checking the
			// right view.
			if(m_bGroupSelection)
			{
				if(i.intValue() > 0)
				{
					if(s.length() > 0)
						s += ", ";
					
					s += i;
					mask.set(i.intValue());
				}
			}
			else
			{
				HwDataItem xItem = m_xHolder2.getById(i);
				if(xItem != null && xItem.isDevice())
				{
					if(s.length() > 0)
						s += ", ";
					
					s += i;
					mask.set(i.intValue());
				}
			}
		}
		
		return mask;
	}
	
	public void setGroupSelection(boolean b)
	{
		m_bGroupSelection = b;
	}
    
    public void setEnableApFilter(boolean enableApFilter)
    {
        m_bEnableApFilter = enableApFilter;
    }
    
    public void setPrefilter(HwDataFilter prefilter)
    {
        m_xUserPrefilter = prefilter;
    }
	
	private void selectItem(HwDataItem xItem)
	{
		// Adds the id of every item that holder1's doActionForItem hands to the action for xItem.
		// This uses the left view, where the item came from.
		m_xHolder1.doActionForItem(xItem, new HwDataItemAction()
		{
			public void doAction(HwDataItem xTarget)
			{
				m_xSet.add(Integer.valueOf(xTarget.getId()));
			}
		});
		
		// Skips the last path element, the item itself, and adds only its ancestors so the right
		// tree can show the branch.
		HwDataItem[] xPath0 = m_xHolder1.getPathToItem(m_xHolder1.getIdxById(xItem.getId()));
		for(int i = 0; i < xPath0.length - 1; i++)
		{
			m_xSet.add(Integer.valueOf(xPath0[i].getId()));
		}
		
		// The refresh comes first because holder2's filter depends on m_xSet. The path looked up
		// next is then used to select, scroll to and expand the item in the right tree.
		m_xTree2.fireGlobalUpdate();
		
		HwDataItem[] xPath = m_xHolder2.getPathToItem(m_xHolder2.getIdxById(xItem.getId()));
		
		if(xPath != null && xPath.length > 0)
		{
			TreePath xTreePath = new TreePath(xPath);
			
			m_xTree2.getTree().setSelectionPath(xTreePath);
			int iRow = m_xTree2.getTree().getRowForPath(xTreePath);
			m_xTree2.getTree().scrollRowToVisible(iRow);
			m_xTree2.getTree().expandRow(iRow);
		}
	}
	
	private void onSelectClick()
	{
		HwDataItem[] items = m_xTree1.getSelectionMultiply();
		if(items == null)
			return;
		
		for(HwDataItem item : items)
		{
			selectItem(item);
		}
	}
	
	private void deselectItem(HwDataItem xItem)
	{
		// Removal goes through holder2, so it reaches only items the right view shows. Ancestor
		// ids added by selectItem stay in m_xSet.
		m_xHolder2.doActionForItem(xItem, new HwDataItemAction()
		{
			public void doAction(HwDataItem xTarget)
			{
				m_xSet.remove(Integer.valueOf(xTarget.getId()));
			}
		});
		
		m_xTree2.fireGlobalUpdate();
	}
	
	private void onDeselectClick()
	{
		HwDataItem[] items = m_xTree2.getSelectionMultiply();
		if(items == null)
			return;
		
		for(HwDataItem item : items)
		{
			deselectItem(item);
		}
	}
	
	private void onSelectAllClick()
	{
		// Select all passes the right view's root to selectItem, which then walks it in the left
		// view.
		HwDataItem item = m_xHolder2.getRoot();
		selectItem(item);
	}
	
	private void onCleanClick()
	{
		HwDataItem item = m_xHolder2.getRoot();
		// Clearing deselects from the right view's root, so it removes what doActionForItem visits
		// from there.
		deselectItem(item);
	}
	
	private void onOkClick()
	{
		m_bOkResult = true;
		
		closeImpl();
	}
	
	private void onCancelClick()
	{
		// A later getApMask then reads the ids given to the last setApMask call.
		m_xSet = m_xSet0;
		
		closeImpl();
	}
	
	private void closeImpl()
	{
		// Both derived views are handed back to the shared holder before the window is disposed,
		// whether the user pressed OK or cancel.
		Database.getHwDataHolder().underive(m_xHolder1);
		Database.getHwDataHolder().underive(m_xHolder2);
		
		dispose();
	}
	
	public boolean execute()
	{
		// Refreshes the left tree so that filter settings made through the setters after
		// construction take effect.
		m_xTree1.getTree().updateUI();
		
		setVisible(true);
		
		// Reads the flag as soon as setVisible returns; only the OK button sets it.
		return isOkResult();
	}
	
	public boolean isOkResult()
	{
		return m_bOkResult;
	}
	
	private void onTree1ItemDoubleClick(HwDataItem xItem)
	{
		if(xItem == null)
			return;
		
		// Only devices move on a double click; groups are moved with the arrow buttons.
		if(!xItem.isDevice())
			return;
		
		selectItem(xItem);
	}
	
	private void onTree2ItemDoubleClick(HwDataItem xItem)
	{
		if(xItem == null)
			return;
		
		// The same device-only rule as the left tree, here removing the item from the selection.
		if(!xItem.isDevice())
			return;
		
		deselectItem(xItem);
	}
}

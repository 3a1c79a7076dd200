/*
 * Shows a personal-data tree in which each row is drawn with a checkbox, and keeps the tick state
 * per item id in iDCheckedMap rather than in the tree model. The JTree wraps the holder model in a
 * FilterableTreeDecorator that asks the active user which entities may be shown. The renderer
 * reads the map to tick each box, a single click flips the clicked row's entry, and a double click
 * hands the item to fireAction. When PersonalDataHolder reports a change, the inherited refresh
 * runs first and then the map is synced with the model; removePersonalDataHolderListener undoes
 * the registration made in the constructor.
 */
package com.zennenia.tc.personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.RulebindingRepo;
import com.zennenia.tc.personal.lock.PersonalLockService;
import com.zennenia.tc.personal.lock.PersonalLockServiceImpl;
import com.zennenia.tc.rules.FilterableTreeDecorator;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.users.ActiveUser;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class PersonalTreeWithCheckboxes extends PersonalTree
{
	protected SpecPersonalCellRenderer renderer;

	public PersonalTreeWithCheckboxes(PersonalDataFiltered holder, boolean bAttachSearchPanel)
	{
		// The search panel is built before the tree exists and is only placed in the layout when
		// bAttachSearchPanel is set.
		searchPanel = new PersonalTreeSearchPanel(this, this);

		setLayout(new BorderLayout());
		// The map must exist before updateIDCheckedMap runs, because that method returns at once
		// while the map is null.
		iDCheckedMap = new HashMap<Integer, Boolean>();
		model = holder;
		// The method reference evaluates ActiveUser.getUser() once, here, so the visibility check
		// stays bound to the user active when the tree was built.
		tree = new JTree(new FilterableTreeDecorator(model, ActiveUser.getUser()::canSeeEntity));
		// Fills the map with false for every node reachable from the model root.
		updateIDCheckedMap();
		renderer = new SpecPersonalCellRenderer();
		tree.setCellRenderer(renderer);
		tree.setShowsRootHandles(true);
		TreeSelectionModel treeSM = tree.getSelectionModel();
		treeSM.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		treeSM.addTreeSelectionListener(new TreeSelectionListener()
		{
			@Override
			public void valueChanged(TreeSelectionEvent e)
			{
				onSelectionChange(e.getNewLeadSelectionPath());
			}
		});

		final MouseAdapter ml = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// Swing reports a double click as a press with count 1 and then a press with count
				// 2, so a double click toggles the checkbox once and then fires the action.
				if(e.getClickCount() == 2)
				{
					// getPathForLocation returns null for points outside any row, so clicks on
					// empty space do nothing.
					TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());

					if(selPath == null)
					{
						return;
					}

					if((selPath != null) && (selPath.getPathCount() >= 1))
					{
						fireAction((PersonalDataItem)(selPath.getPathComponent(selPath.getPathCount() - 1)));
					}
				}

				if(e.getClickCount() == 1)
				{
					TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());

					if(selPath == null)
					{
						return;
					}

					if((selPath != null) && (selPath.getPathCount() >= 1))
					{
						PersonalDataItem xPDIClicked = ((PersonalDataItem)(selPath.getPathComponent(selPath.getPathCount() - 1)));
						// The whole rendered row is one painted image, so a click on the label
						// toggles the box just as a click on the box does; for example, false
						// becomes true.
						iDCheckedMap.put(xPDIClicked.id, !iDCheckedMap.get(xPDIClicked.id));
						// The map lives outside the tree model, so no model event redraws the rows
						// and an explicit repaint is needed.
						tree.repaint();
					}
				}
			}
		};

		tree.addMouseListener(ml);

		JScrollPane xTreeScroll = new JScrollPane(tree);

		add(xTreeScroll, BorderLayout.CENTER);

		if(bAttachSearchPanel)
		{
			add(searchPanel, BorderLayout.SOUTH);
		}

		PersonalDataHolder.getInstance().addChangeListener(listener);
	}

	/**
	 * Returns only the ids mapped to true, in no defined order.
	 */
	public Set<Integer> getCheckedSet()
	{
		Set<Integer> xChecked = new HashSet<Integer>();

		for(int id: iDCheckedMap.keySet())
		{
			if(iDCheckedMap.get(id))
			{
				xChecked.add(id);
			}
		}
		return xChecked;
	}

	/**
	 * Only marks ids as checked; ids absent from xSet keep their current value, so this adds to
	 * the ticked set rather than replacing it.
	 */
	public void setCheckedSet(Set<Integer> xSet)
	{
		for(int id: xSet)
		{
			iDCheckedMap.put(id, true);
		}
	}

	/**
	 * Holds the same lock as updateIDCheckedMap, so expansion never reads the map halfway through
	 * a rebuild.
	 */
	public void expandSelectedByCheckboxesItems()
	{
		synchronized(this)
		{
			if(iDCheckedMap == null)
			{
				return;
			}
			expandDeps(getCheckedSet().stream().mapToInt(Number::intValue).toArray());
		}
	}

	/**
	 * Keys are item ids and values are tick states; it is null only until the constructor assigns
	 * it.
	 */
	Map<Integer, Boolean> iDCheckedMap = null;

	/**
	 * Removes stale ids, then adds missing ones as false. For example, {1:true, 2:false} with a
	 * model now holding ids 1 and 3 becomes {1:true, 3:false}.
	 */
	private void updateIDCheckedMap()
	{
		synchronized(this)
		{
			if(iDCheckedMap == null)
			{
				return;
			}

			// iterate over a copy of the keys so entries can be removed safely
			for(int id: iDCheckedMap.keySet().toArray(new Integer[0]))
			{
				// getById returning null means the item is no longer in the model.
				if(model.getById(id) == null)
				{
					iDCheckedMap.remove(id);
				}
			}
			recBuildIDCheckedMap((PersonalDataItem)model.getRoot());
		}
	}

	/**
	 * Walks the unwrapped model depth first, so items hidden from the user by the decorator also
	 * get entries.
	 */
	private void recBuildIDCheckedMap(PersonalDataItem xParent)
	{
		// Writes false only when an id has no entry, so existing ticks survive each rebuild.
		if(iDCheckedMap.get(xParent.id) == null)
		{
			iDCheckedMap.put(xParent.id, false);
		}

		for(int idx = 0; idx < model.getChildCount(xParent); ++idx)
		{
			recBuildIDCheckedMap((PersonalDataItem)model.getChild(xParent, idx));
		}
	}

	/**
	 * Wraps the standard tree label in a transparent panel with a checkbox on its left.
	 */
	protected class SpecPersonalCellRenderer extends DefaultTreeCellRenderer
	{
		private final Color foregroundColor = UIManager.getLookAndFeelDefaults().getColor("Tree.foreground");
		private final Color selectionForegroundColor = UIManager.getLookAndFeelDefaults().getColor("Tree.selectionForeground");

		/**
		 * Each painted row asks this lock service whether its person is locked.
		 */
		private final PersonalLockService personalLockService = new PersonalLockServiceImpl(Database.getPersonalLockHolder(), RepositoryProvider.getInstance().getRepository(RulebindingRepo.class), Globals.get());

		protected FlatSVGIcon icon0;
		protected FlatSVGIcon icon1;
		protected FlatSVGIcon iconDepAuto;
		protected FlatSVGIcon iconDepGuest;
		protected FlatSVGIcon iconDepNormal;
		protected FlatSVGIcon iconDepExpanded;
		protected FlatSVGIcon iconQrNormal;

		protected Font plainFont;
		protected Font boldFont;
		protected Font italicBoldFont;

		public SpecPersonalCellRenderer()
		{
			this.icon0 = Common.createFlatSVGIcon("personaltree-emp-nophoto.svg", Common.IconType.NORMAL);
			this.icon1 = Common.createFlatSVGIcon("personaltree-emp-withphoto.svg", Common.IconType.NORMAL);
			this.iconDepAuto = Common.createFlatSVGIcon("personaltree-car.svg", Common.IconType.NORMAL);
			this.iconDepGuest = Common.createFlatSVGIcon("personaltree-guest.svg", Common.IconType.NORMAL);
			this.iconDepNormal = Common.createFlatSVGIcon("tree-folder-closed.svg", Common.IconType.NORMAL);
			this.iconDepExpanded = Common.createFlatSVGIcon("tree-folder-open.svg", Common.IconType.NORMAL);
			this.iconQrNormal = Common.createFlatSVGIcon("toolicon-qr-hover-small.svg", Common.IconType.NORMAL);

			// Fonts are taken from the enclosing panel when the renderer is created; the bold and
			// italic-bold variants are derived from it.
			plainFont = PersonalTreeWithCheckboxes.this.getFont();
			boldFont = plainFont.deriveFont(Font.BOLD);
			italicBoldFont = plainFont.deriveFont(Font.BOLD | Font.ITALIC);
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			// DefaultTreeCellRenderer is itself a JLabel and returns itself, so the cast holds and
			// the text and selection background are already set.
			JLabel xComponent = (JLabel)super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			PersonalDataItem xItem = (PersonalDataItem)value;

			// The same label is reused for every row, so the colour is reset here; otherwise a
			// locked row's colour would carry over to the rows painted after it.
			xComponent.setForeground(foregroundColor);

			// The root is bold, leaves are plain and inner nodes are italic bold.
			if(xItem.isRoot())
			{
				xComponent.setFont(boldFont);
			}
			else
			{
				if(leaf)
				{
					xComponent.setFont(plainFont);
				}
				else
				{
					xComponent.setFont(italicBoldFont);
				}
			}

			// Later steps can override this colour: a fired person in the default branch turns
			// gray, and a selected row in a focused tree takes the selection colour.
			if(personalLockService.isPersonLocked(xItem))
			{
				xComponent.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
			}

			PersonalDataItem.EmpType xEmpType = xItem.getEmpType();

			switch(xEmpType)
			{
				case AUTO_PERSONAL:
					// fall through
				case AUTO_OFFICIAL:
					xComponent.setIcon(iconDepAuto);
					break;

				case GUEST:
					xComponent.setIcon(iconDepGuest);
					break;

				case QR_CODE:
					xComponent.setIcon(iconQrNormal);
					break;

				// Leaves get a photo or no-photo icon and inner nodes get an open or closed
				// folder. A locked and fired regular employee ends up gray, not in the error
				// colour.
				default:
					if(leaf)
					{
						if(xItem.isPhotoAvailable())
						{
							xComponent.setIcon(icon1);
						}
						else
						{
							xComponent.setIcon(icon0);
						}
					}
					else
					{
						xComponent.setIcon(expanded ? iconDepExpanded : iconDepNormal);
					}
					if(xItem.isFired())
					{
						xComponent.setForeground(ColorHandler.ForegroundColor.THEME_GRAY.getColor());
					}
					break;
			}

			// A fresh checkbox and panel are built for every call; an id with no map entry, such
			// as an item added since the last sync, shows unticked.
			JCheckBox xCheckBox = new JCheckBox();
			xCheckBox.setOpaque(false);
			xCheckBox.setSelected(iDCheckedMap.get(xItem.id) != null && iDCheckedMap.get(xItem.id));
			JPanel xPanelComponent = new JPanel(new BorderLayout());
			xPanelComponent.add(xCheckBox, BorderLayout.WEST);
			xPanelComponent.add(xComponent, BorderLayout.CENTER);
			xPanelComponent.setOpaque(false);

			// The selection colour applies only while the tree has focus; otherwise selected rows
			// keep the colour chosen above.
			if(sel && tree.hasFocus())
			{
				xComponent.setForeground(selectionForegroundColor);
			}

			// Recolours the row's icon to match the same selected-and-focused state.
			Common.changeColorOfFlatSVGIconInTree(xComponent.getIcon(), sel && tree.hasFocus());

			return xPanelComponent;
		}
	}

	/**
	 * Each data or item change first runs the inherited refresh and then syncs the tick map with
	 * the refreshed model.
	 */
	private final PersonalDataChangeListener listener = new PersonalDataChangeListener()
	{
		@Override
		public void onGlobalDataChange()
		{
			onPersonalModelChange();
			updateIDCheckedMap();
		}

		@Override
		public void onItemChange(PersonalDataItem xItem)
		{
			onPersonalModelItemChange(xItem);
			updateIDCheckedMap();
		}

		@Override
		public void onSortModeChanged()
		{

		}
	};

	public void removePersonalDataHolderListener()
	{
		PersonalDataHolder.getInstance().removeChangeListener(listener);
	}
}

/*
 * Wraps a JTree over PersonalFilterTreeModel in a panel, with a checkbox renderer and editor and
 * an optional search panel below it. It implements PersonalSearchTree so the search panel can
 * drive it: text queries go to the filtered data holder, and setSelection turns found items into
 * tree paths through the model. Tree highlight changes are passed to the registered
 * PersonalSelectionListeners. Check states go in through setSelectionData and come out through
 * fillSelectionData on the model.
 */
package com.zennenia.tc.personal.filtertree;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.personal.PersonalDataFilterId;
import com.zennenia.tc.personal.PersonalDataFiltered;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.personal.PersonalSearchHow;
import com.zennenia.tc.personal.PersonalSearchTree;
import com.zennenia.tc.personal.PersonalSelectionListener;
import com.zennenia.tc.personal.PersonalTreeSearchPanel;
import com.zennenia.tc.tree.LinkedTreeNode;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class PersonalFilterTree extends JPanel implements PersonalSearchTree
{
	private final PersonalDataFiltered personalDataHolder;
	private final JTree jTree;
	private final PersonalFilterTreeModel filterTreeModel;
	private final PersonalTreeSearchPanel searchPanel;

	private final List<PersonalSelectionListener> selectionListeners = new ArrayList<>();

	public PersonalFilterTree(PersonalDataFiltered personalDataHolder, boolean attachSearchPanel)
	{
		super(new GridBagLayout());

		this.personalDataHolder = personalDataHolder;
		filterTreeModel = new PersonalFilterTreeModel(this.personalDataHolder);
		jTree = new JTree(filterTreeModel);
		// The renderer and editor share one selection-data model instance, so a state changed
		// while editing shows in the rendered rows.
		PersonalFilterTreeSelectionDataModel filterTreeSelectionDataModel = new PersonalFilterTreeSelectionDataModelImpl();
		TreeCellRenderer treeCellRenderer = new PersonalFilterTreeCellRenderer(filterTreeSelectionDataModel, jTree.getFont());
		TreeCellEditor treeCellEditor = new PersonalFilterTreeCellEditor(filterTreeSelectionDataModel);

		jTree.setCellRenderer(treeCellRenderer);
		jTree.setCellEditor(treeCellEditor);
		jTree.setShowsRootHandles(true);
		// Editing must be enabled, or the checkbox editor never receives clicks.
		jTree.setEditable(true);
		TreeSelectionModel selectionModel = jTree.getSelectionModel();
		// Single selection, so listeners are handed one item or null.
		selectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		selectionModel.addTreeSelectionListener(this::onSelectionChange);

		JScrollPane treeScrollPane = new JScrollPane(jTree);
		this.add(treeScrollPane, new GridBagConstraints(0, 0, //GridBag components
				1, 1, //GridBag size
				1.0, 1.0, //Weight
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, //how it looks
				new Insets(0, 0, 0, 0), 0, 0));

		// The search panel is built even when it is not attached, so searchForKey works without a
		// visible panel.
		searchPanel = new PersonalTreeSearchPanel(this, this);
		if (attachSearchPanel)
		{
			add(searchPanel, new GridBagConstraints(0, 1, 1, 1,
					1.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
					new Insets(0, 0, 0, 0), 0, 0)
			);
		}
	}

	public void addSelectionListener(PersonalSelectionListener listener)
	{
		// The listener list is guarded by its own lock. onSelectionChange copies it under that
		// lock, so a listener can add or remove listeners during a callback.
		synchronized (selectionListeners)
		{
			this.selectionListeners.add(listener);
		}
	}

	public void setRootVisible(boolean visible)
	{
		this.jTree.setRootVisible(visible);
	}

	public void removeSelectionListener(PersonalSelectionListener listener)
	{
		synchronized (selectionListeners)
		{
			selectionListeners.remove(listener);
		}
	}

	public void setSelectionData(PersonalFilterTreeSelectionData selectionData)
	{
		this.filterTreeModel.setSelectionData(selectionData);
	}

	public PersonalFilterTreeSelectionData getSelectionData()
	{
		// Builds the result from the model's current check states each time it is called.
		return this.filterTreeModel.fillSelectionData();
	}

	@Override
	public PersonalDataItem getSelection()
	{
		PersonalDataItem selected = null;
		TreePath selectionPath = jTree.getSelectionModel().getSelectionPath();
		// A path of count 1 is only the root, which yields null. Longer paths are read from the
		// last node's descriptor.
		if( selectionPath != null && selectionPath.getPathCount() > 1 )
		{
			selected = ((PersonalTreeItemDescriptor ) ((LinkedTreeNode) selectionPath.getPathComponent(selectionPath.getPathCount() - 1)).getData()).getDataItem();
		}

		return selected;
	}

	@Override
	public void setSelection(PersonalDataItem... found)
	{
		if (found == null || found.length == 0)
		{
			jTree.clearSelection();
			return;
		}

		// Each non-null item is looked up by id, and items the model cannot reach (null or empty
		// path) are dropped. For example, three found items with one unknown give two paths.
		List<TreePath> treePaths = Arrays.stream(found)
				.filter(Objects::nonNull)
				.map(item -> filterTreeModel.getTreePathToItem(item.id))
				.filter(path -> path != null && path.length >= 1)
				.map(TreePath::new)
				.collect(Collectors.toList());

		if (treePaths.isEmpty())
		{
			jTree.clearSelection();
			return;
		}

		jTree.setSelectionPaths(treePaths.toArray(new TreePath[0]));
		// The row of the last resolved path is scrolled into view and expanded.
		int iRow = jTree.getRowForPath(treePaths.get(treePaths.size() - 1));
		jTree.scrollRowToVisible(iRow);
		jTree.expandRow(iRow);
	}

	@Override
	public void reset()
	{
		personalDataHolder.getPersonalSearchData().reset();
	}

	@Override
	public int findNext(PersonalSearchHow how, String str, int iPrevSel)
	{
		return personalDataHolder.findNext(how, str, iPrevSel);
	}

	@Override
	public PersonalDataItem getById(int id)
	{
		// Lookup by id goes to the shared PersonalDataHolder instance, not to the filtered holder
		// this tree uses for searching.
		return PersonalDataHolder.getInstance().getById(id);
	}

	@Override
	public List<Integer> findAll(PersonalSearchHow how, String txt, PersonalDataFilterId filter)
	{
		return personalDataHolder.findAll(how, txt, filter);
	}

	@Override
	public boolean searchForKey(String key)
	{
		return searchPanel.searchForKey(key);
	}

	private void onSelectionChange(TreeSelectionEvent event)
	{
		// The new lead path is null when the selection is cleared, and listeners then receive
		// null.
		TreePath path = event.getNewLeadSelectionPath();
		Object lastPathComponent = path == null ? null : path.getLastPathComponent();

		PersonalDataItem item = null;
		if (lastPathComponent != null)
		{
			item = ((PersonalTreeItemDescriptor) ((LinkedTreeNode) lastPathComponent).getData()).getDataItem();
		}

		List<PersonalSelectionListener> listeners;
		synchronized (selectionListeners)
		{
			// Listeners are called on a copy, outside the lock.
			listeners = new ArrayList<>(selectionListeners);
		}
		PersonalDataItem finalItem = item;
		listeners.forEach(l -> l.selectionChanged(finalItem));
	}

	@Override
	public void cancel()
	{
		personalDataHolder.getPersonalSearchData().cancel();
	}

}

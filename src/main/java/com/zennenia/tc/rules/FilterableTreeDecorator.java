package com.zennenia.tc.rules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A view of a tree model that shows only the nodes the predicate accepts and the nodes on the path
 * to them (the root is always shown). The visible children are worked out when first asked for
 * (the constructor walks the tree once) and again after any change of the underlying model.
 */
public class FilterableTreeDecorator implements TreeModel {
	private final TreeModel model;
	private final Predicate<Object> filter;
	/**
	 * Keyed by parent node, and each value holds that parent's accepted children in model order.
	 * Lookups use the nodes' equals and hashCode.
	 */
	private final Map<Object, List<Object>> visibleChildren = Collections.synchronizedMap(new HashMap<>());
	private final Map<TreeModelListener, TreeModelListener> listeners = new HashMap<>();

	public FilterableTreeDecorator(TreeModel model, Predicate<Object> filter) {
		this.model = model;
		this.filter = filter;
		// Any change drops the whole cache rather than the affected subtree; the lists are rebuilt
		// as they are asked for.
		model.addTreeModelListener(new TreeModelListener() {
			@Override
			public void treeNodesChanged(TreeModelEvent e) {
				visibleChildren.clear();
			}

			@Override
			public void treeNodesInserted(TreeModelEvent e) {
				visibleChildren.clear();
			}

			@Override
			public void treeNodesRemoved(TreeModelEvent e) {
				visibleChildren.clear();
			}

			@Override
			public void treeStructureChanged(TreeModelEvent e) {
				visibleChildren.clear();
			}
		});
		Object root = model.getRoot();
		if (root != null)
			children(root);
	}

	private List<Object> children(Object parent) {
		List<Object> cached = visibleChildren.get(parent);
		if (cached != null)
			return cached;
		List<Object> result = new ArrayList<>();
		int count = model.getChildCount(parent);
		for (int i = 0; i < count; i++) {
			Object child = model.getChild(parent, i);
			// The recursive call also caches the child's own list, so one query fills the cache
			// for the whole subtree below it.
			if (filter.test(child) || !children(child).isEmpty())
				result.add(child);
		}
		visibleChildren.put(parent, result);
		return result;
	}

	@Override
	public Object getRoot() {
		return model.getRoot();
	}

	@Override
	public Object getChild(Object parent, int index) {
		// index counts visible children only, so an index taken from the underlying model may
		// point to another node.
		return children(parent).get(index);
	}

	@Override
	public int getChildCount(Object parent) {
		return children(parent).size();
	}

	@Override
	public boolean isLeaf(Object node) {
		// Leaf status is taken from the underlying model, so a shown node whose children all fail
		// the filter is not a leaf but has no children.
		return model.isLeaf(node);
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		model.valueForPathChanged(path, newValue);
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if (parent == null || child == null)
			return -1;
		return children(parent).indexOf(child);
	}

	/**
	 * Changes of the underlying model reach the listener as a structure change of the changed
	 * subtree (or of its deepest shown ancestor), since the indices of the underlying model do not
	 * apply to this view. The visible children are cleared first here too, as the model may tell
	 * this listener before the one registered by the constructor.
	 */
	@Override
	public void addTreeModelListener(TreeModelListener l) {
		TreeModelListener wrapper = new TreeModelListener() {
			@Override
			public void treeNodesChanged(TreeModelEvent e) {
				forward(e);
			}

			@Override
			public void treeNodesInserted(TreeModelEvent e) {
				forward(e);
			}

			@Override
			public void treeNodesRemoved(TreeModelEvent e) {
				forward(e);
			}

			@Override
			public void treeStructureChanged(TreeModelEvent e) {
				forward(e);
			}

			private void forward(TreeModelEvent e) {
				visibleChildren.clear();
				TreePath path = e.getTreePath();
				if (path == null && getRoot() != null)
					path = new TreePath(getRoot());
				if (path != null) {
					Object[] nodes = path.getPath();
					TreePath shown = new TreePath(nodes[0]);
					// The path is cut at the first node this view hides, e.g. root/a/b/c with b
					// hidden becomes root/a.
					for (int i = 1; i < nodes.length && getIndexOfChild(shown.getLastPathComponent(), nodes[i]) >= 0; i++)
						shown = shown.pathByAddingChild(nodes[i]);
					path = shown;
				}
				l.treeStructureChanged(new TreeModelEvent(FilterableTreeDecorator.this, path));
			}
		};
		synchronized (listeners) {
			// Keyed by the caller's listener so removeTreeModelListener finds the wrapper that was
			// registered with the model.
			listeners.put(l, wrapper);
		}
		model.addTreeModelListener(wrapper);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		TreeModelListener wrapper;
		synchronized (listeners) {
			wrapper = listeners.remove(l);
		}
		if (wrapper != null)
			model.removeTreeModelListener(wrapper);
	}
}

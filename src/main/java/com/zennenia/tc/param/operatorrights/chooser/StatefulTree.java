/*
 * Shows a tree in which each node carries a user object and a state taken from a StateModel.
 * Clicking the icon area to the left of a node's text, or pressing Enter on the selected node,
 * moves it to its next available state. Without Ctrl the new state also goes to the node's whole
 * subtree; with Ctrl only that node changes. The tree is built once into an unfiltered model.
 * setFilter builds a filtered view off the event thread and swaps it in, and dropFilter restores
 * the full model. getData reads every state from the unfiltered model, and separate listener lists
 * report loading, selection and state changes.
 */
package com.zennenia.tc.param.operatorrights.chooser;

import com.zennenia.tc.Common;
import com.zennenia.tc.rules.FilterableTreeDecorator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public final class StatefulTree<T, S> extends JPanel {

	/**
	 * Hand cursor shown while the pointer is over the icon zone, where a click changes state
	 * instead of selecting.
	 */
	private static final Cursor selectedCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	private static final Cursor deselectedCursor = Cursor.getDefaultCursor();

	private final JTree tree;
	private final StateModel<T, S> stateModel;
	/**
	 * Unfiltered model built in the constructor; filtered models wrap it, and getData and
	 * dropFilter use it directly.
	 */
	private final TreeModel treeModel;

	private final List<LoadingListener> loadingListeners = new LinkedList<>();
	private final List<SelectionChangedListener> selectionChangedListeners = new LinkedList<>();
	private final List<StateChangeListener> stateChangeListeners = new LinkedList<>();

	/**
	 * Set by a Ctrl key press or a Ctrl-click and cleared on Ctrl release; it decides between a
	 * single-node change and a recursive one.
	 */
	private boolean isCtrlPressed = false;
	/**
	 * Incremented by every setFilter and dropFilter call; a finished filter task applies its model
	 * only if its captured number still matches.
	 */
	private int filterGeneration = 0;
	/**
	 * Number of filter tasks not yet finished; listeners get loading=false only when it falls back
	 * to 0.
	 */
	private int pendingFilterTasks = 0;

	public interface LoadingListener {
		void notifyLoading(boolean isLoading);
	}

	public interface SelectionChangedListener {
		void notifySelectionChangedListener();
	}

	public interface StateChangeListener {
		void notifyStateChangeListener();
	}

	/**
	 * Lets StateView draw each node's label from its user object and state, then applies selection
	 * colouring on top.
	 */
	private static class StatefulTreeCellRenderer<T, S> extends DefaultTreeCellRenderer {
		private final StateView<T, S> stateView;

		private StatefulTreeCellRenderer(StateView<T, S> stateView) {
			this.stateView = stateView;
		}

		@Override
		public Component getTreeCellRendererComponent(
				JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			// Nodes of the model built by getTree are all StatefulTreeNode instances, which this
			// cast relies on.
			StatefulTreeNode<T, S> treeNode = (StatefulTreeNode<T, S>) value;
			stateView.draw(label, treeNode.getUserObject(), treeNode.getState());

			// Runs after stateView.draw so the selection colour overrides the colours draw set,
			// for both the text and the SVG icon.
			if (selected && hasFocus) {
				label.setForeground(getTextSelectionColor());
				Common.setCustomColorFilterForFlatSVGIcon(label.getIcon(), label.getForeground());
			}
			return label;
		}
	}

	public StatefulTree(TreeBuilder<T> builder, StateModel<T, S> stateModel, StateView<T, S> stateView) {
		super(new BorderLayout());

		this.stateModel = stateModel;
		// The node tree is built first, then the model is created from it, and the JTree is
		// created from the model.
		StatefulTreeNode<T, S> rootNode = getTree(builder, stateModel);
		treeModel = getTreeModel(rootNode);
		TreeCellRenderer cellRenderer = getCellRenderer(stateView);

		tree = new JTree(treeModel);
		tree.setRootVisible(true);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setShowsRootHandles(true);
		// A toggle click count of 0 turns off expand-on-click, so presses are left to
		// onMousePressed.
		tree.setToggleClickCount(0);
		tree.setCellRenderer(cellRenderer);
		tree.setCursor(deselectedCursor);
		tree.putClientProperty("JTree.wideCellRenderer", true);
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				onMousePressed(e);
			}
		});
		tree.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				onMouseMoved(e);
			}
		});
		tree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				onKeyPressed(e);
			}

			@Override
			public void keyReleased(KeyEvent e) {
				onKeyReleased(e);
			}
		});
		// Every selection change, from mouse or keyboard, is forwarded to the selection listeners.
		tree.addTreeSelectionListener(e -> notifySelectionChangedListener());

		add(tree, BorderLayout.CENTER);
	}

	/**
	 * Reads the unfiltered root, so filtering never drops entries from the result; nodes sharing a
	 * user object collapse into one key.
	 */
	public Map<T, S> getData() {
		var root = (StatefulTreeNode<T, S>) treeModel.getRoot();
		return TreeUtils.collectToMap(root, StatefulTreeNode::getUserObject, StatefulTreeNode::getState);
	}

	public void setRootVisible(boolean isRootVisible) {
		tree.setRootVisible(isRootVisible);
	}

	public void setFilter(String filter) {
		Objects.requireNonNull(filter);

		notifyLoadingListeners(true);
		// Each request captures its own generation. For example, setFilter("a") gets 1 and
		// setFilter("ab") gets 2; if task 1 finishes last, its model is discarded. The pending
		// count goes 2, 1, 0, so loading=false is sent once, after both tasks end.
		int generation = ++filterGeneration;
		pendingFilterTasks++;
		// Filtering runs off the event thread; the model swap and listener notification are posted
		// back to it with invokeLater. Only the latest request may replace the model.
		CompletableFuture.<TreeModel>supplyAsync(() -> {
				// Case-insensitive substring match on each node's toString.
				Predicate<Object> filterPredicate = x -> x.toString().toLowerCase().contains(filter.toLowerCase());
				return new FilterableTreeDecorator(treeModel, filterPredicate);
			})
			.exceptionally(ex -> {
				// On failure the unfiltered model is used, so the callback still runs and the
				// pending count still goes down.
				return treeModel;
			})
			.thenAccept(model -> SwingUtilities.invokeLater(() -> {
				pendingFilterTasks--;
				if (generation == filterGeneration) {
					tree.setModel(model);
					tree.revalidate();
					tree.repaint();
					// Expands every row so matches inside collapsed branches become visible.
					expandTree();
				}
				if (pendingFilterTasks == 0) {
					notifyLoadingListeners(false);
				}
			}));
	}

	public void dropFilter() {
		// Bumping the generation makes any filter still running discard its result. The pending
		// count is left as is, so loading=false still arrives when those tasks end.
		filterGeneration++;
		tree.setModel(treeModel);
		tree.revalidate();
		tree.repaint();
	}

	public void addLoadingListener(LoadingListener loadingListener) {
		Objects.requireNonNull(loadingListener);
		loadingListeners.add(loadingListener);
	}

	private void notifyLoadingListeners(boolean isLoading) {
		loadingListeners.forEach(ll -> ll.notifyLoading(isLoading));
	}

	public void addSelectionChangedListener(SelectionChangedListener selectionChangedListener) {
		Objects.requireNonNull(selectionChangedListener);
		selectionChangedListeners.add(selectionChangedListener);
	}

	private void notifySelectionChangedListener() {
		selectionChangedListeners.forEach(SelectionChangedListener::notifySelectionChangedListener);
	}

	public void addStateChangeListener(StateChangeListener stateChangeListener) {
		// Unlike the other add methods, this one does not reject null.
		stateChangeListeners.add(stateChangeListener);
	}

	private void notifyStateChangeListeners() {
		stateChangeListeners.forEach(StateChangeListener::notifyStateChangeListener);
	}

	/**
	 * Wraps the root with its current state, then TreeUtils.buildTree asks the builder for
	 * children level by level, and each child gets stateModel.getCurrent as its initial state.
	 */
	private static <T, S> StatefulTreeNode<T, S> getTree(TreeBuilder<T> treeBuilder, StateModel<T, S> stateModel) {
		T root = treeBuilder.getRoot();
		var rootNode = new StatefulTreeNode<>(root, stateModel.getCurrent(root));

		Function<StatefulTreeNode<T, S>, Collection<StatefulTreeNode<T, S>>> childrenProvider = (node) -> {
			T userObject = node.getUserObject();
			return treeBuilder.getChildren(userObject)
					.stream()
					.map(o -> new StatefulTreeNode<>(o, stateModel.getCurrent(o)))
					.toList();
		};
		return TreeUtils.buildTree(rootNode, childrenProvider);
	}

	private static DefaultTreeModel getTreeModel(TreeNode root) {
		return new DefaultTreeModel(root);
	}

	private static <T, S> StatefulTreeCellRenderer<T, S> getCellRenderer(StateView<T, S> stateView) {
		return new StatefulTreeCellRenderer<>(stateView);
	}

	private void onMousePressed(MouseEvent event) {
		TreePath treePath = tree.getPathForLocation(event.getX(), event.getY());
		if (treePath == null) {
			return;
		}

		Rectangle bounds = tree.getRowBounds(tree.getRowForLocation(event.getX(), event.getY()));
		if (bounds != null) {
			// The icon zone is 16 + 4 = 20 px from the row's left edge. For a row at x=40, a press
			// at x=55 (below 60) changes state, while a press at x=70 only selects.
			int iconWidth = 16;
			int tabWidth = 4;
			int textStartX = bounds.x + iconWidth + tabWidth;

			if (event.getX() < textStartX) {

				// A Ctrl-click limits the change to this node and also selects it.
				if (event.isControlDown()) {
					isCtrlPressed = true;
				}

				// получаем нажатую ноду
				var selected = (StatefulTreeNode<T, S>) treePath.getLastPathComponent();
				// изменяем её состояние на следующее доступное
				setNextAvailableState(selected);
				// если нажат CTRL - выбираем ноду
				if (isCtrlPressed) {
					tree.setSelectionPath(treePath);
				}
			} else {
				// выбираем ноду
				tree.setSelectionPath(treePath);
			}
		}
	}

	/**
	 * Uses the same 20 px icon zone as onMousePressed; the cursor is reset only when it differs,
	 * so repeated moves do not reassign it.
	 */
	private void onMouseMoved(MouseEvent event) {
		TreePath path = tree.getPathForLocation(event.getX(), event.getY());
		Rectangle bounds = tree.getRowBounds(tree.getRowForLocation(event.getX(), event.getY()));
		if (path != null && bounds != null) {
			int iconWidth = 16;
			int tabWidth = 4;
			int textStartX = bounds.x + iconWidth + tabWidth;

			if (event.getX() < textStartX) {
				if (tree.getCursor() != selectedCursor) {
					tree.setCursor(selectedCursor);
				}
				return;
			}
		}
		if (tree.getCursor() != deselectedCursor) {
			tree.setCursor(deselectedCursor);
		}
	}

	private void onKeyPressed(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.VK_CONTROL) {
			isCtrlPressed = true;
		} else if (event.getKeyCode() == KeyEvent.VK_ENTER) {
			TreePath selectionPath = tree.getSelectionPath();
			if (selectionPath == null) {
				return;
			}
			var selected = (StatefulTreeNode<T, S>) selectionPath.getLastPathComponent();
			setNextAvailableState(selected);
		}
	}

	private void onKeyReleased(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.VK_CONTROL) {
			isCtrlPressed = false;
		}
	}

	private void setNextAvailableState(StatefulTreeNode<T, S> target) {
		S currentState = target.getState();
		// Starts one step past the current state and keeps stepping until the state is available
		// for this node. For example, with A→B→C→A and B unavailable, A moves to C.
		S nextState = stateModel.getNext(currentState);

		while (!stateModel.isStateAvailable(target.getUserObject(), nextState)) {
			nextState = stateModel.getNext(nextState);
		}

		if (isCtrlPressed) {
			setState(target, nextState);
		} else {
			setStateRecursive(target, nextState);
		}
	}

	private void setState(StatefulTreeNode<T, S> target, S state) {
		// изменяем состояние ноды
		target.setState(state);

		revalidate();
		repaint();

		notifyStateChangeListeners();
	}

	/**
	 * Every visited node starts from the same state but advances to its own first available one.
	 * For example, target set to B while a child cannot take B: the child gets the next state
	 * after B that it can take.
	 */
	private void setStateRecursive(StatefulTreeNode<T, S> target, S state) {
		// изменяем состояние ноды и всех её потомков
		TreeUtils.forEachIterator(target, this::getIterator, (node) -> {
			S newState = state;
			while (!stateModel.isStateAvailable(node.getUserObject(), newState)) {
				newState = stateModel.getNext(newState);
			}
			node.setState(newState);
		});

		revalidate();
		repaint();

		notifyStateChangeListeners();
	}

	private Iterator<StatefulTreeNode<T, S>> getIterator(StatefulTreeNode<T, S> root) {
		// Uses the model on screen, so while a filter is active only visible descendants are
		// changed. The child count is fixed when the iterator is created.
		TreeModel currentModel = tree.getModel();
		return new Iterator<>() {
			final int size = currentModel.getChildCount(root);
			int index = 0;

			@Override
			public boolean hasNext() {
				return index < size;
			}

			@Override
			public StatefulTreeNode<T, S> next() {
				//noinspection unchecked
				return (StatefulTreeNode<T, S>) currentModel.getChild(root, index++);
			}
		};
	}

	private void expandTree() {
		// getRowCount is re-read on each pass, so rows revealed by an expansion are expanded in
		// later passes.
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
	}

	/**
	 * Returns null when nothing is selected.
	 */
	public T getSelectedObject() {
		if (tree.getSelectionPath() == null) {
			return null;
		}
		var selected = (StatefulTreeNode<T, S>) tree.getSelectionPath().getLastPathComponent();
		return selected.getUserObject();
	}
}

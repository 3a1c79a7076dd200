/*
 * Generic helpers for building, walking, searching and filtering trees, given either as Swing
 * TreeNodes or as any objects plus a function that returns their children. The builders, walkers,
 * collectors and find methods use a FIFO queue, so nodes are visited level by level. filterTree
 * and filterTreeToMap instead recurse depth-first and keep a node when it matches or has a
 * matching descendant.
 */
package com.zennenia.tc.param.operatorrights.chooser;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jspecify.annotations.NonNull;

public final class TreeUtils {
	/**
	 * Fills the tree breadth-first, inserting each node's children at indices 0, 1, 2… in
	 * iteration order. It returns the same root, and ends only once the builder returns no
	 * children for the deepest nodes.
	 */
	public static <T extends MutableTreeNode>
	T buildTree(T node, Function<? super T, ? extends Iterable<? extends T>> builder) {
		Objects.requireNonNull(node);
		Objects.requireNonNull(builder);

		Queue<T> queue = new LinkedList<>();
		queue.add(node);
		while (!queue.isEmpty()) {
			T current = queue.remove();

			Iterable<? extends T> children = builder.apply(current);

			int index = 0;
			for (T child : children) {
				current.insert(child, index);
				queue.add(child);
				index++;
			}
		}
		return node;
	}

	/**
	 * Wraps each object in a DefaultMutableTreeNode whose allowsChildren flag is the predicate
	 * result; children are fetched only for nodes that pass, so failing nodes become leaves.
	 */
	public static <T>
	MutableTreeNode buildTree(T node,
	                          Function<? super T, ? extends Iterable<? extends T>> builder,
	                          Predicate<T> predicate) {
		Objects.requireNonNull(node);
		Objects.requireNonNull(builder);

		Queue<DefaultMutableTreeNode> queue = new LinkedList<>();
		DefaultMutableTreeNode startNode = new DefaultMutableTreeNode(node, predicate.test(node));
		queue.add(startNode);
		while (!queue.isEmpty()) {
			DefaultMutableTreeNode current = queue.remove();
			if (predicate.test((T) current.getUserObject())) {
				Iterable<? extends T> children = builder.apply((T) current.getUserObject());

				int index = 0;
				for (T child : children) {
					DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child, predicate.test(child));
					current.insert(childNode, index);
					queue.add(childNode);
					index++;
				}
			}
		}
		return startNode;
	}

	/**
	 * Visits breadth-first; when two nodes map to the same key, the one visited later overwrites
	 * the earlier value.
	 */
	public static <T extends TreeNode, K, V>
	Map<K, V> collectToMap(T root,
	                       Function<? super T, ? extends K> keyMapper,
	                       Function<? super T, ? extends V> valueMapper) {
		Objects.requireNonNull(root);
		Objects.requireNonNull(keyMapper);
		Objects.requireNonNull(valueMapper);

		Map<K, V> result = new HashMap<>();
		Queue<T> queue = new LinkedList<>();
		queue.add(root);
		while (!queue.isEmpty()) {
			T current = queue.remove();

			K key = keyMapper.apply(current);
			V val = valueMapper.apply(current);
			result.put(key, val);

			for (int i = 0, n = current.getChildCount(); i < n; i++) {
				T child = (T) current.getChildAt(i);
				queue.add(child);
			}
		}
		return result;
	}

	/**
	 * The list is in breadth-first order, root first.
	 */
	public static <T>
	List<T> collectToList(T root, Function<? super T, ? extends Iterable<? extends T>> childrenProvider) {
		List<T> result = new ArrayList<>();

		forEach(root, childrenProvider, result::add);

		return result;
	}

	public static <T extends TreeNode>
	void forEach(T root, Consumer<? super T> consumer) {
		Objects.requireNonNull(root);
		Objects.requireNonNull(consumer);

		Queue<T> queue = new LinkedList<>();
		queue.add(root);
		while (!queue.isEmpty()) {
			T current = queue.remove();
			consumer.accept(current);

			for (int i = 0, n = current.getChildCount(); i < n; i++) {
				T child = (T) current.getChildAt(i);
				queue.add(child);
			}
		}
	}

	/**
	 * Like the TreeNode overload, but children come from childrenProvider.
	 */
	public static <T>
	void forEach(T root,
	             Function<? super T, ? extends Iterable<? extends T>> childrenProvider,
	             Consumer<? super T> consumer) {
		Objects.requireNonNull(root);
		Objects.requireNonNull(childrenProvider);
		Objects.requireNonNull(consumer);

		Queue<T> queue = new LinkedList<>();
		queue.add(root);
		while (!queue.isEmpty()) {
			T current = queue.remove();
			consumer.accept(current);

			for (T child : childrenProvider.apply(current)) {
				queue.add(child);
			}
		}
	}

	/**
	 * Same walk, with children supplied as an Iterator; StatefulTree passes its model-backed
	 * iterator here.
	 */
	public static <T>
	void forEachIterator(T root,
	                     Function<? super T, ? extends Iterator<? extends T>> childrenProvider,
	                     Consumer<? super T> consumer) {
		Objects.requireNonNull(root);
		Objects.requireNonNull(childrenProvider);
		Objects.requireNonNull(consumer);

		Queue<T> queue = new LinkedList<>();
		queue.add(root);
		while (!queue.isEmpty()) {
			T current = queue.remove();
			consumer.accept(current);

			Iterator<? extends T> it = childrenProvider.apply(current);
			while (it.hasNext()) {
				queue.add(it.next());
			}
		}
	}

	/**
	 * Returns every node that matches or has a matching descendant. For example, root R with a
	 * child A whose child B matches gives {R, A, B}, while a non-matching sibling leaf is left
	 * out.
	 */
	public static <T>
	Set<T> filterTree(T root,
	                  Function<? super T, ? extends Iterable<? extends T>> childrenProvider,
	                  Predicate<? super T> isMarkedPredicate) {
		Objects.requireNonNull(root);
		Objects.requireNonNull(childrenProvider);
		Objects.requireNonNull(isMarkedPredicate);

		Set<T> result = new HashSet<>();

		filterTree(root, childrenProvider, isMarkedPredicate, result);

		return result;
	}

	private static <T>
	boolean filterTree(T root,
	                   Function<? super T, ? extends Iterable<? extends T>> childrenProvider,
	                   Predicate<? super T> isMarkedPredicate,
	                   Set<T> context) {

		// The recursive call sits on the right of |=, so every child is visited even after a match
		// has been found.
		boolean result = isMarkedPredicate.test(root);
		for (T child : childrenProvider.apply(root)) {
			result |= filterTree(child, childrenProvider, isMarkedPredicate, context);
		}
		if (result) {
			context.add(root);
		}
		return result;
	}

	/**
	 * Returns the first match in breadth-first order, so a shallower match wins over a deeper one;
	 * returns null when none matches.
	 */
	public static <T extends TreeNode>
	T find(T root, Predicate<? super T> predicate) {
		Objects.requireNonNull(root);
		Objects.requireNonNull(predicate);

		Queue<T> queue = new LinkedList<>();
		queue.add(root);
		while (!queue.isEmpty()) {
			T current = queue.remove();
			if (predicate.test(current)) {
				return current;
			}
			for (int i = 0, n = current.getChildCount(); i < n; i++) {
				T child = (T) current.getChildAt(i);
				queue.add(child);
			}
		}
		return null;
	}

	/**
	 * Same breadth-first search over a children function, with an empty Optional when nothing
	 * matches.
	 */
	public static <T>
	Optional<T> find(T root,
	                 Function<? super T, ? extends Iterable<? extends T>> childrenProvider,
	                 Predicate<? super T> predicate) {

		Objects.requireNonNull(root);
		Objects.requireNonNull(predicate);

		Queue<T> queue = new LinkedList<>();
		queue.add(root);

		while (!queue.isEmpty()) {
			T current = queue.remove();
			if (predicate.test(current)) {
				return Optional.of(current);
			}
			for (T child : childrenProvider.apply(current)) {
				queue.add(child);
			}
		}
		return Optional.empty();
	}

	/**
	 * Maps the key of each kept node, one that matches or has a matching descendant, to the list
	 * of its kept children. For example, R with children A (matching leaf) and B (non-matching
	 * leaf) gives R→[A] and A→[], with B absent.
	 */
	public static <T, K>
	@NonNull Map<K, List<T>> filterTreeToMap(T node,
	                                 Function<? super T, ? extends Iterable<? extends T>> childrenProvider,
	                                 Predicate<? super T> predicate,
	                                 Function<? super T, ? extends K> keyMappingFunction) {

		Objects.requireNonNull(node);
		Objects.requireNonNull(childrenProvider);
		Objects.requireNonNull(predicate);
		Objects.requireNonNull(keyMappingFunction);

		Map<K, List<T>> result = new HashMap<>();
		filterTreeToMap(node, childrenProvider, predicate, result, keyMappingFunction);
		return result;
	}

	private static <T, K>
	boolean filterTreeToMap(T node,
	                        Function<? super T, ? extends Iterable<? extends T>> childrenProvider,
	                        Predicate<? super T> predicate,
	                        Map<K, List<T>> result,
	                        Function<? super T, ? extends K> keyMappingFunction) {

		boolean saveNode = predicate.test(node);
		List<T> children = null;
		for (T child : childrenProvider.apply(node)) {
			boolean saveChild = filterTreeToMap(child, childrenProvider, predicate, result, keyMappingFunction);
			if (saveChild) {
				if (children == null){
					children = new ArrayList<>();
					children.add(child);
				} else {
					children.add(child);
				}
			}
			saveNode |= saveChild;
		}
		if (saveNode) {
			if (children == null){
				// A kept node with no kept children gets an empty list rather than no entry.
				result.put(keyMappingFunction.apply(node), new ArrayList<>());
			} else {
				result.put(keyMappingFunction.apply(node), children);
			}
		}
		return saveNode;
	}


	/**
	 * Unless the JTree.wideSelection client property is explicitly FALSE, any x inside a row's
	 * vertical span hits that row. For a row with bounds y=20 and height 18, y=25 returns its path
	 * and y=40 returns null.
	 */
	public static TreePath getPathForLocation(JTree tree, int x, int y) {
		Objects.requireNonNull(tree);

		if (tree.getClientProperty("JTree.wideSelection") == Boolean.FALSE) {
			return tree.getPathForLocation(x, y);
		}

		TreePath closestPath = tree.getClosestPathForLocation(x, y);
		Rectangle pathBounds = tree.getPathBounds(closestPath);
		return pathBounds != null && y >= pathBounds.y
				&& y < pathBounds.y + pathBounds.height ? closestPath : null;
	}
}

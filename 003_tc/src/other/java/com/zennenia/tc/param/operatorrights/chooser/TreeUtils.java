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

/**
 * Определяет полезные статические функции для выполнения различных операций над деревьями
 * @see DefaultMutableTreeNode
 */

public final class TreeUtils {

    /**
     * Постройка дерева
     * @param root корень дерева (для дальнейших действий)
     * @param childrenProvider функция, отвечающая за генерацию дочерних узлов узла
     * @return построенное дерево (или поддерево), начинающееся с root
     */
    public static <T extends MutableTreeNode> T buildTree(T root, Function<? super T, ? extends Iterable<? extends T>> childrenProvider) {
        Objects.requireNonNull(root);
        Objects.requireNonNull(childrenProvider);

        Queue<T> queue = new LinkedList<>();
        queue.add(root);

        while (!queue.isEmpty()) {
            T value = queue.remove();
            Iterable<? extends T> children = childrenProvider.apply(value);
            int i = 0;
            for (T child : children) {
                value.insert(child, i);
                queue.add(child);

                i++;
            }
        }

        return root;
    }

    /**
     * Постройка дерева
     * @param root корень дерева (для дальнейших действий)
     * @param childrenProvider функция, отвечающая за генерацию дочерних узлов узла
     * @param predicate предикат, возвращающий <code>true</code>, если узел может иметь дочерние узлы и <code>false</code> в противном случае
     * @return построенное дерево (или поддерево), начинающееся с root
     */
    public static <T> MutableTreeNode buildTree(T root, Function<? super T, ? extends Iterable<? extends T>> childrenProvider, Predicate<T> predicate) {
        Objects.requireNonNull(root);
        Objects.requireNonNull(childrenProvider);

        Queue<DefaultMutableTreeNode> queue = new LinkedList<>();
        DefaultMutableTreeNode result = new DefaultMutableTreeNode(root, predicate.test(root));
        queue.add(result);

        while (!queue.isEmpty()) {
            DefaultMutableTreeNode node = queue.remove();
            // The cast is unchecked; userObject is always a T here, because every node is made
            // from root or a child.
            if (predicate.test((T) node.getUserObject())) {
                Iterable<? extends T> children = childrenProvider.apply((T) node.getUserObject());
                int i = 0;
                for (T child : children) {
                    DefaultMutableTreeNode temp = new DefaultMutableTreeNode(child, predicate.test(child));
                    node.insert(temp, i);
                    queue.add(temp);

                    i++;
                }
            }
        }

        return result;
    }

    /**
     * Создает отображение, используя заданную функцию генератора ключей и заданную функцию
     * значения отображения для каждого узла в дереве.
     * @param root корень дерева
     * @param keyMapper функция генерации ключей
     * @param valueMapper функция генерации значений
     * @return Преобразование дерева в {@link Map}
     */
    public static <T extends TreeNode, K, V> Map<K, V> collectToMap(
            T root,
            Function<? super T, ? extends K> keyMapper,
            Function<? super T, ? extends V> valueMapper
    ) {
        Objects.requireNonNull(root);
        Objects.requireNonNull(keyMapper);
        Objects.requireNonNull(valueMapper);

        Map<K, V> result = new HashMap<>();
        Queue<T> queue = new LinkedList<>();
        queue.add(root);

        while (!queue.isEmpty()) {
            T node = queue.remove();
            K key = keyMapper.apply(node);
            V val = valueMapper.apply(node);

            result.put(key, val);

            for (int i = 0; i < node.getChildCount(); i++) {
                // Unchecked cast: all nodes in the subtree are assumed to be of the root's type T.
                var t = (T) node.getChildAt(i);
                queue.add(t);
            }
        }

        return result;
    }

    /**
     * Создание списка по элементам дерева
     * @param root корень дерева
     * @param childrenProvider функция, отвечающая за генерацию дочерних узлов
     * @return список по элементам списка, начиная с root
     */
    public static <T> List<T> collectToList(
            T root,
            Function<? super T, ? extends Iterable<? extends T>> childrenProvider
    ) {
        List<T> result = new ArrayList<>();
        forEach(root, childrenProvider, result::add);
        return result;
    }

    /**
     * Выполняет указанное действие для каждого узла в дереве.
     * @param root корень дерева
     * @param consumer функция, выполняемая на узле дерева
     * @see TreeNode
     */
    public static <T extends TreeNode> void forEach(T root, Consumer<? super T> consumer) {
        Objects.requireNonNull(root);
        Objects.requireNonNull(consumer);

        Queue<T> queue = new LinkedList<>();
        queue.add(root);

        while (!queue.isEmpty()) {
            T node = queue.remove();
            consumer.accept(node);

            for (int i = 0; i < node.getChildCount(); i++) {
                var t = (T) node.getChildAt(i);
                queue.add(t);
            }
        }
    }

    /**
     * Выполняет указанное действие для каждого узла в дереве.
     * @param root корень дерева
     * @param childrenProvider функция, отвечающая за генерацию дочерних узлов
     * @param consumer функция, выполняемая на узле дерева
     */
    public static <T> void forEach(
            T root,
            Function<? super T, ? extends Iterable<? extends T>> childrenProvider,
            Consumer<? super T> consumer
    ) {
        Objects.requireNonNull(root);
        Objects.requireNonNull(childrenProvider);
        Objects.requireNonNull(consumer);

        // Visits nodes level by level, so the root is seen first and each level comes before the
        // next.
        Queue<T> queue = new LinkedList<>();
        queue.add(root);

        while (!queue.isEmpty()) {
            T node = queue.remove();
            consumer.accept(node);

            Iterable<? extends T> children = childrenProvider.apply(node);
            for (T child : children) {
                queue.add(child);
            }
        }
    }

    /**
     * Выполняет указанное действие для каждого узла в дереве.
     * @param root корень дерева
     * @param childrenProvider функция, отвечающая за генерацию дочерних узлов
     * @param consumer функция, выполняемая на узле дерева
     */
    public static <T> void forEachIterator(
            T root,
            Function<? super T, ? extends Iterator<? extends T>> childrenProvider,
            Consumer<? super T> consumer
    ) {
        Objects.requireNonNull(root);
        Objects.requireNonNull(childrenProvider);
        Objects.requireNonNull(consumer);

        Queue<T> queue = new LinkedList<>();
        queue.add(root);

        while (!queue.isEmpty()) {
            T node = queue.remove();
            consumer.accept(node);

            Iterator<? extends T> it = childrenProvider.apply(node);
            while (it.hasNext()) {
                queue.add(it.next());
            }
        }
    }

    /**
     * Фильтрация дерева (остаются только отмеченные элементы и узлы с ними)
     * @param root корень дерева
     * @param childrenProvider функция, отвечающая за генерацию дочерних узлов
     * @param isMarkedPredicate предикат, возвращающий <code>true</code>, если данный узел находится в множестве отмеченных узлов и <code>false</code> в противном случае
     * @return множество узлов
     */
    public static <T> Set<T> filterTree(
            T root,
            Function<? super T, ? extends Iterable<? extends T>> childrenProvider,
            Predicate<? super T> isMarkedPredicate
    ) {
        Objects.requireNonNull(root);
        Objects.requireNonNull(childrenProvider);
        Objects.requireNonNull(isMarkedPredicate);

        Set<T> result = new HashSet<>();
        filterTree(root, childrenProvider, isMarkedPredicate, result);
        return result;
    }

    //вспомогательный метод для TreeUtils.filterTree(T, Function<? super T, ? extends Iterable<? extends T>>, Predicate<? super T>)
    private static <T> boolean filterTree(
            T root,
            Function<? super T, ? extends Iterable<? extends T>> childrenProvider,
            Predicate<? super T> isMarkedPredicate,
            Set<T> context
    ) {
        boolean result = isMarkedPredicate.test(root);

        Iterable<? extends T> children = childrenProvider.apply(root);
        for (T child : children) {
            // The non-short-circuit |= makes sure every child subtree is visited.
            result |= filterTree(child, childrenProvider, isMarkedPredicate, context);
        }

        if (result) context.add(root);

        return result;
    }

    /**
     * Поиск первого соответствия данному предикату
     * @param root корень дерева
     * @param predicate предикат
     * @return (1) Первый узел, соответствующий предикату или (2) <code>null</code>, если такое совпадение не будет найдено
     */
    public static <T extends  TreeNode> T find(
            T root,
            Predicate<? super T> predicate
    ) {
        Objects.requireNonNull(root);
        Objects.requireNonNull(predicate);

        Queue<T> queue = new LinkedList<>();
        queue.add(root);

        while (!queue.isEmpty()) {
            T node = queue.remove();

            if (predicate.test(node)) {
                return node;
            } else {
                for (int i = 0; i < node.getChildCount(); i++) {
                    var t = (T) node.getChildAt(i);
                    queue.add(t);
                }
            }
        }

        return null;
    }

    /**
     * Поиск первого совпадения с данным предикатом
     * @param root корень дерева
     * @param childrenProvider функция, отвечающая за генерацию дочерних узлов
     * @param predicate предикат
     * @return (1) Первый узел, соответствующий предикату или (2) пустой {@link Optional}, если такое совпадение не будет найдено
     */
    public static <T> Optional<T> find(
            T root,
            Function<? super T, ? extends Iterable<? extends T>> childrenProvider,
            Predicate<? super T> predicate
    ) {
        Objects.requireNonNull(root);
        Objects.requireNonNull(predicate);

        Queue<T> queue = new LinkedList<>();
        queue.add(root);

        while (!queue.isEmpty()) {
            T node = queue.remove();

            if (predicate.test(node)) {
                return Optional.of(node);
            } else {
                Iterable<? extends T> children = childrenProvider.apply(node);
                for (T child : children) {
                    queue.add(child);
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Определяет путь к листу, удобному для позиции мыши
     * @param tree дерево
     * @param x X
     * @param y Y
     * @return путь к листу, удобному для позиции мыши
     */
    public static TreePath getPathForLocation(JTree tree, int x, int y) {
        Objects.requireNonNull(tree);

        // Without wide selection only the row's label area is hit-tested. With it, any x on the
        // row counts, so only y is checked against the nearest row's bounds.
        if (tree.getClientProperty("JTree.wideSelection") == Boolean.FALSE) return tree.getPathForLocation(x, y);

        TreePath closestPath = tree.getClosestPathForLocation(x, y);
        Rectangle pathBounds = tree.getPathBounds(closestPath);
        if (pathBounds != null && y >= pathBounds.y && y < (pathBounds.y + pathBounds.height)) {
            return closestPath;
        }
        return null;
    }
}

package com.zennenia.tc.param.operatorrights.chooser;

import java.util.Collection;

/**
 * Интерфейс, отвечающий за постройку дерева
 * @param <T> Тип элементов дерева
 */
public interface TreeBuilder<T> {
    /**
     * Метод возвращает корень дерева
     * @return корень дерева
     */
    T getRoot();
    /**
     * Метод возвращает список дочерних узлов
     * @param node родительский узел
     * @return список элементов дочерних узлов дерева
     */
    Collection<? extends T> getChildren(T node);
}

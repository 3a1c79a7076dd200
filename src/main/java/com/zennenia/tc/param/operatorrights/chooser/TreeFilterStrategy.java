package com.zennenia.tc.param.operatorrights.chooser;

/**
 * Интерфейс стратегии фильтрации
 * @param <T> Тип элементов дерева
 */
public interface TreeFilterStrategy<T> {
    /**
     * Является ли элемент узлом, в том числе вложенным, соответствующий фильтру
     * @param node узел
     * @return true, если элемент соответствует фильтру
     */
    boolean isFiltered(T node);
}

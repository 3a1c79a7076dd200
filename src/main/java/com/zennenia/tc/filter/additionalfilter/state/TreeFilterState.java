package com.zennenia.tc.filter.additionalfilter.state;

import com.zennenia.tc.param.operatorrights.chooser.TreeBuilder;

import java.util.List;

/**
 * Снимок древовидного фильтра.
 */
public record TreeFilterState<T>(String name, TreeBuilder<T> treeBuilder, List<T> select) {}

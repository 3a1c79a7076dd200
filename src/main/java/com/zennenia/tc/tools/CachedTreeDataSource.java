/*
 * Supplies a tree builder for items of type T.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.param.operatorrights.chooser.TreeBuilder;

public interface CachedTreeDataSource<T> {

    TreeBuilder<T> getTreeBuilder();
}

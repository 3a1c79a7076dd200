package com.zennenia.tc.tools.lazytabbedpane;

import java.awt.Component;

/**
 * the creator of the tab which will be invoked by the first activation of some tab
 * of the {@link LazyTabbedPane}
 *
 * @param <T> the type of tab component
 */
public interface TabLoader<T extends Component>
{
  /**
   * start reading data, initializing GUI element and return corresponding GUI component
   *
   * @return the GUI component
   */
  T loadTab();
}

package com.zennenia.tc.tools.lazytabbedpane;

import java.awt.Component;

/**
 * Placeholder component for not-yet-initialized tab of the {@link LazyTabbedPane}
 */
public class NotYetLoadedTab<T extends Component> extends Component
{
  /**
   * Read by the pane when the tab is first selected.
   */
  public final TabLoader<T> loader;

  public NotYetLoadedTab(TabLoader<T> loader)
  {
    this.loader = loader;
  }
}

package com.zennenia.tc.tools.lazytabbedpane;

import java.awt.Component;

import javax.swing.JTabbedPane;

/**
 * customized JTabbedPane which do lazy initialization of its children,
 * i.e. just-in-time as they become visible.
 */
public class LazyTabbedPane extends JTabbedPane
{

    public LazyTabbedPane()
    {
        super();
        init();
    }

    public LazyTabbedPane(int tabPlacement)
    {
        super(tabPlacement);
        init();
    }

    public LazyTabbedPane(int tabPlacement, int tabLayoutPolicy)
    {
        super(tabPlacement, tabLayoutPolicy);
        init();
    }

    private void init()
    {
        addChangeListener(e->onStateChanged());
    }

    /**
     * adds a lazily-initialized tab
     *
     * @param title  the tab title
     * @param loader the creator of the tab that will be invoked by first activating it
     */
    public void add(String title, TabLoader<? extends Component> loader)
    {
        add(title, new NotYetLoadedTab(loader));
    }

    @SuppressWarnings("java:S3011")
    private void onStateChanged()
    {
        var index = this.getSelectedIndex();
        if (index < 0)
            return;
        var component = this.getSelectedComponent();
        if (component == null)
            return;

        // Only the placeholder is swapped out, so a tab's loader runs on its first selection and
        // never again for that tab.
        if (component instanceof NotYetLoadedTab<?> notYetLoadedTab)
        {
            component = notYetLoadedTab.loader.loadTab();
            // Replacing the component at the same index keeps the tab's title and position.
            setComponentAt(index, component);
        }
    }

}

/*
 * Swing panel that stacks a header, an optional search panel and a scrollable StatefulTree.
 * initTree can be called again: each call swaps in a new scroll pane for the given tree and hooks
 * that tree's loading and state-change events. State changes are forwarded to one optional
 * callback. Every method except the private notifier requires the AWT event thread.
 */
package com.zennenia.tc.filter.additionalfilter.presentation;

import static com.zennenia.tc.ThreadAssertions.requireAWTThread;

import com.zennenia.tc.filter.FilterPanel;
import com.zennenia.tc.param.operatorrights.chooser.StatefulTree;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

final class TreeFilterView<T> extends JPanel {
    private final JLabel header;
    private @Nullable JScrollPane scrollPane;
    private @Nullable Runnable changeListener;

    TreeFilterView() {
        requireAWTThread();
        setLayout(new MigLayout("fill"));
        header = new JLabel();
        header.setFont(header.getFont().deriveFont(14f));
        add(header, "dock north, gap 8 8 0 8, wmin 0");
    }

    void initFilterPanel(FilterPanel panel) {
        requireAWTThread();
        add(panel, "dock north, gap 8 8 0 8");
    }

    void initTree(StatefulTree<T, FilterState> statefulTree, boolean rootVisible, StatefulTree.LoadingListener loadingListener) {
        requireAWTThread();
        statefulTree.setRootVisible(rootVisible);
        statefulTree.addLoadingListener(loadingListener);
        // The hooks are added to each new tree. A replaced tree keeps its listeners but is no
        // longer shown.
        statefulTree.addStateChangeListener(this::notifyChangeListener);
        // Removes the previous scroll pane so that repeated rebuilds do not stack several trees in
        // the center.
        if (scrollPane != null) {
            remove(scrollPane);
        }
        scrollPane = new JScrollPane(statefulTree);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        // Scrolls 16 pixels per unit step in both directions.
        scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        add(scrollPane, "dock center, gap 8 8 0 8");
        // Needed after adding or removing children so that the layout and painting reflect the new
        // tree.
        revalidate();
        repaint();
    }

    void setChangeListener(Runnable listener) {
        requireAWTThread();
        changeListener = listener;
    }

    void setHeaderText(String text) {
        requireAWTThread();
        header.setText(text);
    }

    private void notifyChangeListener() {
        if (changeListener != null) {
            changeListener.run();
        }
    }
}

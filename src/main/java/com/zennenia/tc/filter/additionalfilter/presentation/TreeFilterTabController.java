/*
 * Adapts a tree-based PersonalDataItem selection to the additional-filter tab contract. The
 * selected items live in a list until the view is built. After that, the StatefulTree's node
 * states are the source, read back by collecting the items marked FULL. The view is built lazily
 * on the first getView call, with a search FilterPanel wired to a PersonalTreeModel that wraps the
 * current tree. reset empties the selection, clears the search text, rebuilds the tree if a view
 * exists, and notifies listeners. While the tree loads, the root pane's glass pane shows a loading
 * cursor.
 */
package com.zennenia.tc.filter.additionalfilter.presentation;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.filter.FilterPanel;
import com.zennenia.tc.filter.FilterPanelPresenter;
import com.zennenia.tc.filter.FilterPanelState;
import com.zennenia.tc.filter.additionalfilter.state.TreeFilterState;
import com.zennenia.tc.filter.filtermodel.PersonalTreeModel;
import com.zennenia.tc.param.operatorrights.chooser.StatefulTree;
import com.zennenia.tc.ui.Consts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.jspecify.annotations.Nullable;

final class TreeFilterTabController implements AdditionalFilterTabController<TreeFilterState<PersonalDataItem>> {
    private static final String SEARCH_KEY = "Filter.AdditionalFilter.Search.PlaceHolder";
    private final String name;
    private final TreeFilterState<PersonalDataItem> initialState;
    private final boolean rootVisible;
    private final List<Runnable> stateChangeListeners = new ArrayList<>();
    private List<PersonalDataItem> selectedItems;
    private @Nullable TreeFilterView<PersonalDataItem> view;
    private @Nullable PersonalTreeModel filterModel;
    private @Nullable StatefulTree<PersonalDataItem, FilterState> tree;
    private @Nullable Runnable resetFilterTextProvider;

    TreeFilterTabController(TreeFilterState<PersonalDataItem> state, boolean rootVisible) {
        initialState = Objects.requireNonNull(state);
        name = state.name();
        this.rootVisible = rootVisible;
        // Copies the initial selection into a mutable list of its own.
        selectedItems = new ArrayList<>(state.select());
    }

    @Override
    public String getTabTitle() {
        return name;
    }

    @Override
    public JComponent getView() {
        ensureView();
        return Objects.requireNonNull(view);
    }

    @Override
    public TreeFilterState<PersonalDataItem> getState() {
        // The tree builder always comes from the initial state; only the selection reflects the
        // user's edits.
        return new TreeFilterState<>(name, initialState.treeBuilder(), currentSelectedItems());
    }

    @Override
    public void reset() {
        // Assigns a fresh list instead of clearing the old one, because selectedItems may hold the
        // unmodifiable list returned by currentSelectedItems.
        selectedItems = new ArrayList<>();
        if (resetFilterTextProvider != null) {
            resetFilterTextProvider.run();
        }
        // Rebuilds the whole tree: with an empty list, the new state model maps every item to NO.
        if (view != null) {
            rebuildTree(selectedItems);
        }
        notifyStateChanged();
    }

    private void notifyLoading(boolean isLoading) {
        // While the view is not yet in a window there is no root pane, so the call does nothing.
        var rootPane = view != null ? SwingUtilities.getRootPane(view) : null;
        if (rootPane == null) {
            return;
        }
        // Shows the glass pane with the loading cursor while loading, and hides it with the
        // default cursor afterwards.
        rootPane.getGlassPane().setCursor(isLoading ? Consts.LOADING_CURSOR : Consts.DEFAULT_CURSOR);
        rootPane.getGlassPane().setVisible(isLoading);
    }

    @Override
    public boolean isActive() {
        return !currentSelectedItems().isEmpty();
    }

    @Override
    public void addStateChangeListener(Runnable listener) {
        stateChangeListeners.add(listener);
    }

    private void notifyStateChanged() {
        stateChangeListeners.forEach(Runnable::run);
    }

    private void ensureView() {
        if (view != null) {
            return;
        }

        view = new TreeFilterView<>();
        var filterPanel = new FilterPanel();
        filterModel = new PersonalTreeModel();
        view.setHeaderText(name);
        // Both the header and the filter panel dock north, so the filter panel sits directly below
        // the header.
        view.initFilterPanel(Objects.requireNonNull(filterPanel));
        view.setChangeListener(() -> {
            selectedItems = currentSelectedItems();
            notifyStateChanged();
        });

        // The tree is built before the presenter is created, so filterModel already wraps a tree
        // when it is passed in.
        rebuildTree(selectedItems);

        var filterState = new FilterPanelState(
                Common.getStr(SEARCH_KEY), false, false, false,
                false, false, false, true
        );
        var filterPanelPresenter = FilterPanelPresenter.of(
                Objects.requireNonNull(filterPanel),
                filterState,
                Objects.requireNonNull(filterModel),
                null, null, null, null, null, null
        );
        // Kept so that reset can clear the search text. It stays null until the view is first
        // built, so a reset before then skips it.
        resetFilterTextProvider = filterPanelPresenter::clearFilterText;
    }

    private void rebuildTree(List<PersonalDataItem> selected) {
        if (view == null) {
            return;
        }

        // The state function captures the given list and looks items up with contains, which uses
        // equals and is a linear scan for each item.
        var stateModel = new TreeFilterStateModel<>((PersonalDataItem item) -> selected.contains(item) ? FilterState.FULL : FilterState.NO);
        tree = new StatefulTree<>(initialState.treeBuilder(), stateModel, new FilterStateView<>());
        Objects.requireNonNull(filterModel).setTree(tree);
        // Each rebuild passes a new tree to the view, which swaps out the previous scroll pane.
        Objects.requireNonNull(view).initTree(tree, rootVisible, this::notifyLoading);
    }

    private List<PersonalDataItem> currentSelectedItems() {
        if (tree == null) {
            // Returns a copy, so callers cannot change the stored selection.
            return new ArrayList<>(selectedItems);
        }
        // For example, tree data {A=FULL, B=NO, C=FULL} yields [A, C] in the map's iteration
        // order. The result is unmodifiable.
        return tree.getData().entrySet().stream()
                .filter(entry -> entry.getValue() == FilterState.FULL)
                .map(Map.Entry::getKey)
                .toList();
    }
}

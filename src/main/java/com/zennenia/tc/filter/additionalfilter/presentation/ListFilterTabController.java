/*
 * Drives a tab that filters by checking values from a fixed list, with an optional search field;
 * its state carries only a name, the full value list and the selection. Until getView lazily
 * builds a ListFilterView, the selection lives in selectedValues. Afterwards the view's checkboxes
 * are read directly by getState and isActive. Search callbacks update filterText on the Swing
 * event thread and rebuild the checkbox list through render. reset empties the selection, the
 * search text and the search field, then notifies state-change listeners.
 */
package com.zennenia.tc.filter.additionalfilter.presentation;

import com.zennenia.tc.Common;
import com.zennenia.tc.filter.FilterPanel;
import com.zennenia.tc.filter.FilterPanelPresenter;
import com.zennenia.tc.filter.FilterPanelState;
import com.zennenia.tc.filter.additionalfilter.state.ListFilterState;
import com.zennenia.tc.filter.filtermodel.FilterModelAdapter;
import com.zennenia.tc.ui.Consts;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import org.jspecify.annotations.Nullable;

final class ListFilterTabController implements AdditionalFilterTabController<ListFilterState> {

    private static final String SEARCH_KEY = "Filter.AdditionalFilter.Search.PlaceHolder";

    /**
     * Used as the tab title and header text, and copied into every state built by getState.
     */
    private final String name;
    private final List<String> allValues;
    private final boolean searchable;

    /**
     * The initial selection until the view exists; after that, a copy refreshed on each checkbox
     * change.
     */
    private List<String> selectedValues;
    private String filterText = "";

    private @Nullable ListFilterView view;
    @SuppressWarnings("ModelRef")
    private final List<Runnable> stateChangeListeners = new ArrayList<>();
    private @Nullable Runnable resetFilterTextProvider;

    ListFilterTabController(ListFilterState state, boolean searchable) {
        this.name = state.name();
        this.allValues = state.allValues();
        this.selectedValues = new ArrayList<>(state.selected());
        this.searchable = searchable;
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
    public ListFilterState getState() {
        // Builds a fresh ListFilterState from the unchanged name and full value list plus the live
        // selection.
        return new ListFilterState(name, allValues, currentSelectedValues());
    }

    @Override
    public void reset() {
        // Clearing the text and the selection before rendering makes the rebuilt list show all
        // values with none checked.
        filterText = "";
        selectedValues = new ArrayList<>();
        if (resetFilterTextProvider != null) {
            resetFilterTextProvider.run();
        }
        if (view != null) {
            render(selectedValues);
        }
        notifyStateChanged();
    }

    /** Notifies loading state change */
    private void notifyLoading(boolean isLoading) {
        // Guards against a callback arriving before the view exists, when there is no root pane
        // and nothing to show.
        JRootPane rootPane = view != null ? SwingUtilities.getRootPane(view) : null;
        if (rootPane == null) {
            return;
        }
        rootPane.getGlassPane().setCursor(isLoading ? Consts.LOADING_CURSOR : Consts.DEFAULT_CURSOR);
        rootPane.getGlassPane().setVisible(isLoading);
    }

    /** Handles filter drop */
    private void onDropFilter() {
        // Deferred to the event thread. The view check inside skips rendering if no view exists
        // when the task runs.
        SwingUtilities.invokeLater(() -> {
            filterText = "";
            if (view != null) {
                render(currentSelectedValues());
            }
        });
    }

    /** Applies filter text */
    private void onSetFilter(String text) {
        // Stores the new search text on the event thread, then rebuilds the list, keeping the
        // values checked at that moment.
        SwingUtilities.invokeLater(() -> {
            filterText = text;
            if (view != null) {
                render(currentSelectedValues());
            }
        });
    }

    @Override
    public boolean isActive() {
        // True only while at least one value is checked.
        return !currentSelectedValues().isEmpty();
    }

    @Override
    public void addStateChangeListener(Runnable listener) {
        stateChangeListeners.add(listener);
    }

    /** Notifies listeners about state change */
    private void notifyStateChanged() {
        stateChangeListeners.forEach(Runnable::run);
    }

    private void ensureView() {
        if (view != null) return;
        view = new ListFilterView();
        view.setHeaderText(name);
        view.initInnerPanel();
        // Each checkbox edit copies the view's selection into selectedValues and notifies
        // listeners.
        view.setChangeListener(() -> {
            selectedValues = new ArrayList<>(view.getSelectedValues());
            notifyStateChanged();
        });
        // Draws the checkboxes with the stored selection and empty search text before any search
        // field is attached.
        render(selectedValues);

        if (searchable) {
            // The search panel is created only for searchable tabs and wired to this controller's
            // loading, drop and set-filter callbacks.
            FilterPanel filterPanel = new FilterPanel();
            view.initFilterPanel(Objects.requireNonNull(filterPanel));

            FilterModelAdapter filterModel = new FilterModelAdapter(
                    this::notifyLoading,
                    this::onDropFilter,
                    this::onSetFilter
            );
            FilterPanelState filterState = new FilterPanelState(
                    Common.getStr(SEARCH_KEY),
                    false, false, false, false, false, false, true
            );

            FilterPanelPresenter filterPanelPresenter = FilterPanelPresenter.of(
                    Objects.requireNonNull(filterPanel), filterState,
                    filterModel, null, null,
                    null, null, null, null
            );
            // Lets reset empty the search field once it exists.
            resetFilterTextProvider = filterPanelPresenter::clearFilterText;
        }
    }

    /**
     * @param selected selected values to set
     */
    private void render(List<String> selected) {
        if (view == null) {
            return;
        }
        // Rebuild the checkbox list from the full values with filter applied
        view.removeAllFromInnerPanel();
        // Case-insensitive substring test: "ab" keeps "Cab" and "ABC" and hides "xyz", and blank
        // text keeps everything.
        view.initCheckBoxesPanel(allValues, item -> filterText.isBlank() || item.toLowerCase().contains(filterText.toLowerCase()));
        view.selectCheckBoxes(selected);
        view.revalidate();
        view.repaint();
    }

    private List<String> currentSelectedValues() {
        // Each call returns a new list, so callers never hold the view's or the field's own list.
        return view != null ? new ArrayList<>(view.getSelectedValues()) : new ArrayList<>(selectedValues);
    }
}

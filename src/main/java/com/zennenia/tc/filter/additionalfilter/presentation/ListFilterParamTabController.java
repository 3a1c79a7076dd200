/*
 * Drives a side-parameter tab that filters a parameter by checking values from a fixed list, with
 * an optional search field that narrows which checkboxes are shown. Selection is held in
 * selectedValues until getView lazily builds a ListFilterView. After that the view's checkboxes
 * are the source of truth, and getState and isActive read them through currentSelectedValues.
 * Search text arrives through a FilterModelAdapter and is stored in filterText, and each change
 * triggers render, which rebuilds the checkbox list from allValues. reset clears the selection,
 * the search text and the search field, then notifies state-change listeners.
 */
package com.zennenia.tc.filter.additionalfilter.presentation;

import com.zennenia.tc.Common;
import com.zennenia.tc.filter.FilterPanel;
import com.zennenia.tc.filter.FilterPanelPresenter;
import com.zennenia.tc.filter.FilterPanelState;
import com.zennenia.tc.filter.additionalfilter.state.ListFilterStateParam;
import com.zennenia.tc.filter.filtermodel.FilterModelAdapter;
import com.zennenia.tc.ui.Consts;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import org.jspecify.annotations.Nullable;

public class ListFilterParamTabController implements AdditionalFilterTabController<ListFilterStateParam> {

    private static final String SEARCH_KEY = "Filter.AdditionalFilter.Search.PlaceHolder";

    private @Nullable ListFilterView view;
    private final ListFilterStateParam stateParam;
    private final List<String> allValues;
    private final boolean searchable;
    /**
     * The selection to show when the view is first built. It is replaced by a copy of the view's
     * selection on every checkbox change.
     */
    private List<String> selectedValues;
    /**
     * Search text used by render; a blank value means every item is shown.
     */
    private String filterText = "";
    @SuppressWarnings("ModelRef")
    private final List<Runnable> stateChangeListeners = new ArrayList<>();
    /**
     * Assigned only when a searchable view has been built, and lets reset empty the search field.
     */
    private @Nullable Runnable resetFilterTextProvider;

    /**
     * Creates a tab controller for side list filters.
     *
     * @param state side list state prepared for the dialog
     * @param searchable whether search panel must be attached
     */
    ListFilterParamTabController(ListFilterStateParam state, boolean searchable) {
        this.stateParam = state;
        this.allValues = state.allValues();
        this.searchable = searchable;
        // Copied, so this controller does not share the incoming state's list.
        this.selectedValues = new ArrayList<>(state.selected());
    }

    @Override
    public String getTabTitle() {
        return stateParam.name();
    }

    @Override
    public JComponent getView() {
        ensureView();
        return Objects.requireNonNull(view);
    }

    private void ensureView() {
        if (view != null) return;
        view = new ListFilterView();
        view.setHeaderText(stateParam.name());
        view.initInnerPanel();
        // Checkbox edits copy the view's selection back into selectedValues and then notify
        // listeners.
        view.setChangeListener(() -> {
            selectedValues = new ArrayList<>(view.getSelectedValues());
            notifyStateChanged();
        });
        // Initialize the checkbox list
        render(selectedValues);

        // The search panel exists only for searchable tabs. Otherwise filterPanel stays null and
        // the block below is skipped.
        FilterPanel filterPanel = searchable ? new FilterPanel() : null;

        if (searchable) {
            view.initFilterPanel(Objects.requireNonNull(filterPanel));

            // The adapter routes loading, filter-drop and filter-text events from the search field
            // into this controller's three private callbacks.
            FilterModelAdapter filterModel = new FilterModelAdapter(
                    this::notifyLoading,
                    this::onDropFilter,
                    this::onSetFilter
            );
            FilterPanelState filterState = new FilterPanelState(
                    Common.getStr(SEARCH_KEY),
                    false, false, false, false, false, false, true
            );

            // Setup search/filter field
            FilterPanelPresenter filterPanelPresenter = FilterPanelPresenter.of(
                    Objects.requireNonNull(filterPanel), filterState,
                    filterModel, null, null,
                    null, null, null, null
            );
            // Kept so that reset can empty the search field's text later.
            resetFilterTextProvider = filterPanelPresenter::clearFilterText;
        }
    }

    @Override
    public ListFilterStateParam getState() {
        return new ListFilterStateParam(
                stateParam.tableId(), stateParam.paramIdx(), stateParam.name(),
                allValues, currentSelectedValues());
    }

    @Override
    public void reset() {
        // filterText and the selection are cleared first, so the render below shows every value
        // with nothing checked.
        filterText = "";
        selectedValues = new ArrayList<>();
        // Null before getView on a searchable tab and always null on a non-searchable one; in both
        // cases there is no field to clear.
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
        JRootPane rootPane = SwingUtilities.getRootPane(view);
        if (rootPane == null) {
            return;
        }
        rootPane.getGlassPane().setCursor(isLoading ? Consts.LOADING_CURSOR : Consts.DEFAULT_CURSOR);
        rootPane.getGlassPane().setVisible(isLoading);
    }

    /** Handles filter drop */
    private void onDropFilter() {
        // Deferred with invokeLater so the text change and the rebuild happen on the Swing event
        // thread. The checked values are read just before the rebuild so they are re-applied.
        SwingUtilities.invokeLater(() -> {
            filterText = "";
            render(currentSelectedValues());
        });
    }

    /** Applies filter text */
    private void onSetFilter(String text) {
        // Same path as onDropFilter, but it stores the new search text before rebuilding.
        SwingUtilities.invokeLater(() -> {
            filterText = text;
            render(currentSelectedValues());
        });
    }

    @Override
    public boolean isActive() {
        // Active as soon as at least one value is checked; search text on its own does not count.
        return !currentSelectedValues().isEmpty();
    }

    @Override
    public void addStateChangeListener(Runnable listener) {
        stateChangeListeners.add(listener);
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
        // Case-insensitive substring match: with filterText "ab", "Cab" and "ABC" stay visible and
        // "xyz" is hidden, and blank text keeps every value.
        view.initCheckBoxesPanel(allValues, item -> filterText.isBlank() || item.toLowerCase().contains(filterText.toLowerCase()));
        // Re-checks the given values after the rebuild, because the old checkboxes were removed.
        view.selectCheckBoxes(selected);
        view.revalidate();
        view.repaint();
    }

    private List<String> currentSelectedValues() {
        // Returns a fresh list on each call, so callers cannot alter the view's list or the stored
        // field.
        return view != null ? new ArrayList<>(view.getSelectedValues()) : new ArrayList<>(selectedValues);
    }

    /** Notifies listeners about state change */
    private void notifyStateChanged() {
        stateChangeListeners.forEach(Runnable::run);
    }

    @Override
    public boolean isSideParam() {
        return true;
    }

    /**
     * @return index among side params
     */
    @Override
    public int paramIdx() {
        return stateParam.paramIdx();
    }
}

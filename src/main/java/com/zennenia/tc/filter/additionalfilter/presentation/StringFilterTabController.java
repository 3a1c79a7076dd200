/*
 * Backs a fixed string filter tab. It keeps the tab name and text and builds its StringFilterView
 * lazily on the first getView call; from then on, the view's text is the current value. getState
 * and isActive read that current value. Listeners added through addStateChangeListener run in
 * registration order on each view edit and on reset.
 */
package com.zennenia.tc.filter.additionalfilter.presentation;

import com.zennenia.tc.filter.additionalfilter.state.StringFilterState;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;

import org.jspecify.annotations.Nullable;

final class StringFilterTabController implements AdditionalFilterTabController<StringFilterState> {

    private final String name;
    private String value;

    @Nullable
    private StringFilterView view;

    private final List<Runnable> stateChangeListeners;

    StringFilterTabController(StringFilterState state) {
        this.name = state.name();
        this.value = state.value();
        this.stateChangeListeners = new ArrayList<>();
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
    public StringFilterState getState() {
        return new StringFilterState(name, currentValue());
    }

    @Override
    public void reset() {
        // Clearing value as well as the view keeps getState empty whether or not the view was ever
        // built.
        this.value = "";

        if (this.view != null) {
            this.view.clear();
        }

        notifyStateChanged();
    }

    @Override
    public boolean isActive() {
        // Blank text, including text of spaces only, makes the tab inactive.
        return !currentValue().isBlank();
    }

    @Override
    public void addStateChangeListener(Runnable listener) {
        this.stateChangeListeners.add(listener);
    }

    private void notifyStateChanged() {
        this.stateChangeListeners.forEach(Runnable::run);
    }

    private String currentValue() {
        return this.view != null ? this.view.getTextValue() : this.value;
    }

    private void ensureView() {
        if (this.view != null) {
            return;
        }

        this.view = new StringFilterView();
        this.view.setHeaderText(name);
        // The view starts with the text from the initial state, or an empty string if reset ran
        // first.
        this.view.setTextValue(this.value);
        this.view.setChangeListener(() -> {
            this.value = this.view.getTextValue();
            notifyStateChanged();
        });
    }
}

/*
 * Backs one string side-parameter tab. The text lives in value until getView first builds a
 * StringFilterView; after that the view's text is read directly. getState rebuilds a
 * StringFilterStateParam from the original table id, index and name plus the current text.
 * Registered listeners run on every view edit and on reset, and isSideParam and paramIdx let the
 * presenter preload data for this parameter.
 */
package com.zennenia.tc.filter.additionalfilter.presentation;

import com.zennenia.tc.filter.additionalfilter.state.StringFilterStateParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;

import org.jspecify.annotations.Nullable;

/**
 * Controller that represents one string side-parameter tab.
 */
public class StringFilterParamTabController implements AdditionalFilterTabController<StringFilterStateParam> {

    private final StringFilterStateParam stateParam;
    private String value;

    @Nullable
    private StringFilterView view;

    private final List<Runnable> stateChangeListeners;

    StringFilterParamTabController(StringFilterStateParam state) {
        this.stateParam = state;
        this.value = state.value();
        this.stateChangeListeners = new ArrayList<>();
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

    @Override
    public StringFilterStateParam getState() {
        // Only the text can differ from the state that was passed to the constructor.
        return new StringFilterStateParam(stateParam.tableId(), stateParam.paramIdx(),
                                          stateParam.name(), currentValue());
    }

    @Override
    public void reset() {
        this.value = "";

        if (this.view != null) {
            this.view.clear();
        }

        // Listeners run even if the view has not been built yet.
        notifyStateChanged();
    }

    @Override
    public boolean isActive() {
        // Whitespace-only text counts as inactive; for example, "  " gives false.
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
        this.view.setHeaderText(stateParam.name());
        this.view.setTextValue(this.value);
        // Copies the edited text into value before notifying, so listeners already see the new
        // text.
        this.view.setChangeListener(() -> {
            this.value = this.view.getTextValue();
            notifyStateChanged();
        });
    }

    @Override
    public boolean isSideParam() {
        return true;
    }

    @Override
    public int paramIdx() {
        return stateParam.paramIdx();
    }
}

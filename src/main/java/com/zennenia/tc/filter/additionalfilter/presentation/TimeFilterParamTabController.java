/*
 * Adapts a time-range filter parameter to the additional-filter tab contract, using a pair of
 * optional from/to LocalTime values. Until getView is first called, the values come from the
 * fields seeded by the constructor. Once the view exists, its pickers become the source of truth,
 * and the view's change callback mirrors them back into the fields. Each edit notifies the state
 * listeners and recolors the picker borders by validity. Invalid input also runs the
 * validation-failed listeners. reset clears both sources and notifies the state listeners.
 */
package com.zennenia.tc.filter.additionalfilter.presentation;

import com.zennenia.tc.filter.additionalfilter.state.TimeFilterStateParam;
import com.zennenia.tc.filter.utils.DateTimeValidatorUtil;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;

import org.jspecify.annotations.Nullable;

final class TimeFilterParamTabController implements AdditionalFilterTabController<TimeFilterStateParam> {
    private final TimeFilterStateParam stateParam;
    private final String timeFromText;
    private final String timeToText;
    private @Nullable LocalTime timeFrom;
    private @Nullable LocalTime timeTo;
    private @Nullable TimeFilterView view;
    private final List<Runnable> stateChangeListeners = new ArrayList<>();
    private final List<Runnable> validationFailedListeners = new ArrayList<>();

    TimeFilterParamTabController(TimeFilterStateParam state, String timeFromText, String timeToText) {
        stateParam = state;
        this.timeFromText = timeFromText;
        this.timeToText = timeToText;
        this.timeFrom = state.timeFrom();
        this.timeTo = state.timeTo();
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
    public TimeFilterStateParam getState() {
        // Keeps the table id, index and name of the original parameter and substitutes the current
        // times. For example, pickers holding 08:00 and empty give from=08:00, to=null.
        return new TimeFilterStateParam(stateParam.tableId(), stateParam.paramIdx(), stateParam.name(),
                currentTimeFrom(), currentTimeTo());
    }

    @Override
    public void reset() {
        timeFrom = null;
        timeTo = null;
        if (view != null) {
            view.clear();
            view.setNormalBorder();
        }
        notifyStateChanged();
    }

    @Override
    public boolean isActive() {
        // A one-sided range counts as active: either bound being non-null is enough.
        return currentTimeFrom() != null || currentTimeTo() != null;
    }

    @Override
    public void addStateChangeListener(Runnable listener) {
        stateChangeListeners.add(listener);
    }

    private void notifyStateChanged() {
        stateChangeListeners.forEach(Runnable::run);
    }

    private void notifyValidationFailed() {
        validationFailedListeners.forEach(Runnable::run);
    }

    @Override
    public boolean isValid() {
        return DateTimeValidatorUtil.isLocalTimeValid(currentTimeFrom(), currentTimeTo());
    }

    @Override
    public boolean isSideParam() {
        return true;
    }

    @Override
    public int paramIdx() {
        return stateParam.paramIdx();
    }

    private @Nullable LocalTime currentTimeFrom() {
        // After the view is built, the picker values are read directly, so the cached fields are
        // only the fallback while no view exists.
        return view != null ? view.getStartTime() : timeFrom;
    }

    private @Nullable LocalTime currentTimeTo() {
        return view != null ? view.getEndTime() : timeTo;
    }

    private void ensureView() {
        if (view != null) {
            return;
        }

        view = new TimeFilterView();
        view.setHeaderText(stateParam.name());
        view.setStartText(timeFromText);
        view.setStartTime(timeFrom);
        view.setEndText(timeToText);
        view.setEndTime(timeTo);
        // The border and callback are set only after the pickers are filled. While the times are
        // being seeded, changeListener is still null, so those updates trigger no state
        // notifications.
        if (isValid()) {
            view.setNormalBorder();
        } else {
            view.setErrorBorder();
        }
        view.setChangeListener(() -> {
            // Mirrors the picker values into the fields so that the cached state matches the view.
            timeFrom = view.getStartTime();
            timeTo = view.getEndTime();
            notifyStateChanged();
            // State listeners hear every change, valid or not. Only an invalid range also runs the
            // validation-failed listeners.
            if (isValid()) {
                view.setNormalBorder();
            } else {
                view.setErrorBorder();
                notifyValidationFailed();
            }
        });
    }
}

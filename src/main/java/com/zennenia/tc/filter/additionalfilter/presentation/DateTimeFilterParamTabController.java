/*
 * Backs one side-parameter tab that filters by a start date and an end date, each with an optional
 * time. The four values are held in fields seeded from the given state until getView first builds
 * a DateTimeFilterView. From then on the view's pickers are the source of truth, and every
 * current* accessor reads them instead. getState, isActive and isValid all go through those
 * accessors, so they reflect live edits. An edit in the view copies the values back into the
 * fields, notifies state-change listeners, then recolors the borders by validity.
 */
package com.zennenia.tc.filter.additionalfilter.presentation;

import com.zennenia.tc.filter.additionalfilter.state.DateTimeFilterStateParam;
import com.zennenia.tc.filter.utils.DateTimeValidatorUtil;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;

import org.jspecify.annotations.Nullable;

final class DateTimeFilterParamTabController implements AdditionalFilterTabController<DateTimeFilterStateParam> {

    private final DateTimeFilterStateParam stateParam;
    private final String dateFromText;
    private final String dateToText;
    /**
     * Working copies of the range. They are read only while no view exists, and afterwards the
     * view's change listener keeps them updated.
     */
    private @Nullable Date startDate;
    private @Nullable LocalTime startTime;
    private @Nullable Date endDate;
    private @Nullable LocalTime endTime;
    private @Nullable DateTimeFilterView view;

    private final List<Runnable> stateChangeListeners = new ArrayList<>();
    private final List<Runnable> validationFailedListeners = new ArrayList<>();

    /**
     * Creates a date-time filter tab in side mode.
     *
     * @param state side parameter state
     * @param dateFromText start date/time label text
     * @param dateToText end date/time label text
     */
    DateTimeFilterParamTabController(DateTimeFilterStateParam state,
                                     String dateFromText, String dateToText) {
        this.stateParam = state;
        this.dateFromText = dateFromText;
        this.dateToText = dateToText;
        this.startDate = state.dateFrom();
        this.startTime = state.timeFrom();
        this.endDate = state.dateTo();
        this.endTime = state.timeTo();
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
    public DateTimeFilterStateParam getState() {
        // Builds a fresh state on each call, keeping table id, index and name from the original
        // state and taking the four values as they are currently shown.
        return new DateTimeFilterStateParam(
                stateParam.tableId(), stateParam.paramIdx(), stateParam.name(),
                currentStartDate(), currentStartTime(), currentEndDate(), currentEndTime());
    }

    @Override
    public void reset() {
        // Nulling the fields is enough before getView has been called, because the accessors then
        // fall back to these fields and report an empty range.
        startDate = null;
        startTime = null;
        endDate = null;
        endTime = null;
        // With a view present, the pickers must be emptied too, since the accessors read the
        // pickers and not the fields.
        if (view != null) {
            view.clear();
            view.setNormalBorder();
        }
        notifyStateChanged();
    }

    @Override
    public boolean isActive() {
        // True when any one of the four parts is set; for example, only an end time makes the tab
        // active.
        return currentStartDate() != null || currentStartTime() != null
                || currentEndDate() != null || currentEndTime() != null;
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
        return DateTimeValidatorUtil.isDateTimeValid(currentStartDate(), currentStartTime(), currentEndDate(), currentEndTime());
    }

    @Override
    public boolean isSideParam() {
        return true;
    }

    @Override
    public int paramIdx() {
        return stateParam.paramIdx();
    }

    /**
     * Prefers the view so that edits made in the pickers count, and falls back to the stored field
     * when no view was built.
     */
    private @Nullable Date currentStartDate() {
        return view != null ? view.getStartDate() : startDate;
    }

    private @Nullable LocalTime currentStartTime() {
        return view != null ? view.getStartTime() : startTime;
    }

    private @Nullable Date currentEndDate() {
        return view != null ? view.getEndDate() : endDate;
    }

    private @Nullable LocalTime currentEndTime() {
        return view != null ? view.getEndTime() : endTime;
    }

    private void ensureView() {
        if (view != null) return;
        view = new DateTimeFilterView();
        view.setHeaderText(stateParam.name());
        view.setStartText(dateFromText);
        // Pickers are filled before setChangeListener. Any value events fired while loading
        // therefore reach a null listener in the view and do not loop back into this controller.
        view.setStartDate(startDate);
        view.setStartTime(startTime);
        view.setEndText(dateToText);
        view.setEndDate(endDate);
        view.setEndTime(endTime);

        // The initial border shows whether the loaded range already passes validation.
        if (isValid()) {
            view.setNormalBorder();
        } else {
            view.setErrorBorder();
        }
        // Listeners hear about every edit before the border is updated, and validation-failed
        // listeners run only when the new range is invalid.
        view.setChangeListener(() -> {
            startDate = view.getStartDate();
            startTime = view.getStartTime();
            endDate = view.getEndDate();
            endTime = view.getEndTime();
            notifyStateChanged();
            if (isValid()) {
                view.setNormalBorder();
            } else {
                view.setErrorBorder();
                notifyValidationFailed();
            }
        });
    }
}

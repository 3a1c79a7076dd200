/*
 * Holds one date-range parameter as a tab. It starts from the dates in the given state, builds its
 * date view lazily on the first getView(), and from then on reads the dates straight from the
 * view's pickers. Picker edits copy the dates into the fields, notify the state listeners and
 * switch the pickers between normal and error borders by validity. reset() clears both dates and
 * notifies as well.
 */
package com.zennenia.tc.filter.additionalfilter.presentation;

import com.zennenia.tc.filter.additionalfilter.state.DateFilterStateParam;
import com.zennenia.tc.filter.utils.DateTimeValidatorUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;

import org.jspecify.annotations.Nullable;

/**
 * Controller for a single date filter additional param.
 * <p>
 * Owns its view and state; notifies a listener when state changes.
 */
final class DateFilterParamTabController implements AdditionalFilterTabController<DateFilterStateParam> {
    private final DateFilterStateParam stateParam;
    private final String dateFromText;
    private final String dateToText;

    /**
     * Used until the view exists; afterwards the view's change listener keeps them in step with
     * the pickers.
     */
    private @Nullable Date dateFrom;
    private @Nullable Date dateTo;
    private @Nullable DateFilterView view;
    private final List<Runnable> stateChangeListeners = new ArrayList<>();
    private final List<Runnable> validationFailedListeners = new ArrayList<>();

    DateFilterParamTabController(DateFilterStateParam state, String dateFromText, String dateToText) {
        this.stateParam = state;
        this.dateFromText = dateFromText;
        this.dateToText = dateToText;
        this.dateFrom = state.dateFrom();
        this.dateTo = state.dateTo();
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
    public DateFilterStateParam getState() {
        // A fresh record is built on each call; only the two dates can differ from the record
        // passed to the constructor.
        return new DateFilterStateParam(stateParam.tableId(),
                stateParam.paramIdx(),
                stateParam.name(),
                currentDateFrom(),
                currentDateTo());
    }

    @Override
    public void reset() {
        dateFrom = null;
        dateTo = null;
        if (view != null) {
            view.clear();
            // The border is set directly rather than from isValid(), since both pickers are now
            // empty.
            view.setNormalBorder();
        }
        // Listeners are notified even when no view exists yet, so headers still update when an
        // unopened tab is reset from its header button.
        notifyStateChanged();
    }

    @Override
    public boolean isActive() {
        // For example, a start date set with the end empty counts as active, so the header shows
        // its reset button.
        return currentDateFrom() != null || currentDateTo() != null;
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
        return DateTimeValidatorUtil.isDateValid(currentDateFrom(), currentDateTo());
    }

    @Override
    public boolean isSideParam() {
        return true;
    }

    @Override
    public int paramIdx() {
        return stateParam.paramIdx();
    }

    private @Nullable Date currentDateFrom() {
        // Once the view exists the pickers are read directly, so getState, isActive and isValid
        // see edits at once.
        return view != null ? view.getDateFrom() : dateFrom;
    }

    private @Nullable Date currentDateTo() {
        return view != null ? view.getDateTo() : dateTo;
    }

    private void ensureView() {
        if (view != null) {
            return;
        }
        view = new DateFilterView();
        view.setHeaderText(stateParam.name());
        view.setStartText(dateFromText);
        // The dates are placed before the change listener is installed below, so filling the
        // pickers sends no state change.
        view.setDateFrom(dateFrom);
        view.setEndText(dateToText);
        view.setDateTo(dateTo);
        // The view is already assigned here, so this checks the dates now in the pickers.
        if (isValid()) {
            view.setNormalBorder();
        } else {
            view.setErrorBorder();
        }
        view.setChangeListener(() -> {
            dateFrom = view.getDateFrom();
            dateTo = view.getDateTo();
            notifyStateChanged();
            // Validity is checked after the listeners run, so the border follows the newest dates.
            if (isValid()) {
                view.setNormalBorder();
            } else {
                view.setErrorBorder();
                notifyValidationFailed();
            }
        });
    }
}

/*
 * Drives the personal additional filter dialog. The factory of builds the view inside the given
 * window, creates a tab controller for each fixed filter and each side parameter, and registers
 * them with AdditionalFilterTabsCoordinator, which calls back updateApplyButtonState and
 * handleControllerStateChanged. Apply copies every controller into a new
 * PersonalAdditionalFilterState and waits for personalFilterCoordinator to preload the active side
 * parameters. Then, on the UI executor, it commits the cache, hands the state to applyConsumer,
 * saves it, prunes the cache and closes the window. Cancel discards the pending cache and closes;
 * errors are logged and shown as a warning while the dialog stays open.
 */
package com.zennenia.tc.filter.additionalfilter.presentation;

import com.zennenia.tc.Common;
import com.zennenia.tc.ThreadAssertions;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.filter.additionalfilter.state.DateFilterStateParam;
import com.zennenia.tc.filter.additionalfilter.state.DateTimeFilterStateParam;
import com.zennenia.tc.filter.additionalfilter.state.ListFilterState;
import com.zennenia.tc.filter.additionalfilter.state.ListFilterStateParam;
import com.zennenia.tc.filter.additionalfilter.state.StringFilterState;
import com.zennenia.tc.filter.additionalfilter.state.StringFilterStateParam;
import com.zennenia.tc.filter.additionalfilter.state.TimeFilterStateParam;
import com.zennenia.tc.filter.additionalfilter.state.TreeFilterState;
import com.zennenia.tc.filter.additionalfilter.state.personal.PersonalAdditionalFilterState;
import com.zennenia.tc.filter.coordinator.PersonalFilterCoordinator;
import com.zennenia.tc.filter.utils.PersonalAdditionalFilterUtil;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.tools.execution.ExecutorProvider;

import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/**
 * Presenter-controller for the personal additional filter dialog.
 *
 * <p>It builds the tab controllers, listens to their state changes,
 * updates the apply button availability and triggers async preloading for sideparams.</p>
 *
 * <p>Thread rule for presentation classes in this package:
 * AWT/Swing access must stay on the EDT.</p>
 */
public class PersonalAdditionalFilterPresenter {

    /**
     * Resource key resolved through Common.getStr; it supplies the warning text for both apply
     * failures and preload failures.
     */
    private static final String ACCESS_DB_ERROR_KEY = "Common.errorAccessingDb";

    private static final String FILTER_KEY = "Filter.AdditionalFilter.Title";
    private static final String RESET_ONE_FILTER = "Filter.ResetFilter.Text";
    private static final String APPLY_KEY = "Filter.AdditionalFilter.ApplyButton.Text";
    private static final String CANCEL_KEY = "Filter.AdditionalFilter.CancelButton.Text";
    private static final String RESET_KEY = "Filter.ResetButoon.Text";

    private static final String DATE_FROM_KEY = "PersonalTab.AdditionalFilter.DateFrom";
    private static final String DATE_TO_KEY = "PersonalTab.AdditionalFilter.DateTo";

    private final AdditionalFilterView additionalFilterView;
    private final Consumer<PersonalAdditionalFilterState> applyConsumer;
    private final PersonalFilterCoordinator personalFilterCoordinator;
    private final AdditionalFilterTabsCoordinator tabsCoordinator;

    /**
     * Seeds every tab controller during setup and is replaced only after a successful apply.
     */
    @SuppressWarnings("NullAway.Init")
    private PersonalAdditionalFilterState additionalFilterState;

    /**
     * These NullAway.Init controllers are assigned by the fillIn methods that of calls right after
     * construction, so collectState relies on of having completed.
     */
    @SuppressWarnings("NullAway.Init")
    private TreeFilterTabController departmentController;

    @SuppressWarnings("NullAway.Init")
    private ListFilterTabController positionController;

    @SuppressWarnings("NullAway.Init")
    private StringFilterTabController carModelController;

    @SuppressWarnings("NullAway.Init")
    private StringFilterTabController noteController;

    @SuppressWarnings("NullAway.Init")
    private ListFilterTabController photoAvailController;

    @SuppressWarnings("NullAway.Init")
    private ListFilterTabController operatorController;

    /**
     * Each list keeps its side-parameter controllers in the order fillInSideParamPanels created
     * them, and collectState maps them back to state lists in that same order.
     */
    private final List<StringFilterParamTabController> stringSideParamControllers = new ArrayList<>();
    private final List<ListFilterParamTabController> boolSideParamControllers = new ArrayList<>();
    private final List<ListFilterParamTabController> listSideParamControllers = new ArrayList<>();
    private final List<DateFilterParamTabController> dateSideParamControllers = new ArrayList<>();
    private final List<TimeFilterParamTabController> timeSideParamControllers = new ArrayList<>();
    private final List<DateTimeFilterParamTabController> dateTimeSideParamControllers = new ArrayList<>();

    /**
     * True from an apply click until that apply fails. While it is set, updateApplyButtonState
     * keeps apply disabled, so a second apply cannot start during the preload.
     */
    private boolean loading;

    /**
     * Private, so construction goes through of, which runs the tab, listener and loading steps
     * this constructor leaves undone.
     */
    private PersonalAdditionalFilterPresenter(Window parentContainer,
                                              PersonalAdditionalFilterState additionalFilterState,
                                              Consumer<PersonalAdditionalFilterState> applyConsumer,
                                              PersonalFilterCoordinator personalFilterCoordinator) {
        ThreadAssertions.requireAWTThread();

        Objects.requireNonNull(parentContainer);
        Objects.requireNonNull(additionalFilterState);
        Objects.requireNonNull(applyConsumer);
        Objects.requireNonNull(personalFilterCoordinator);
        this.additionalFilterState = additionalFilterState;
        this.applyConsumer = applyConsumer;

        this.additionalFilterView = new AdditionalFilterView();
        // The view joins the window before any tab exists; closeWindow later finds that window
        // again as the view's ancestor.
        parentContainer.add(this.additionalFilterView);

        this.personalFilterCoordinator = personalFilterCoordinator;
        // The coordinator receives the resolved RESET_ONE_FILTER text and the two callbacks it
        // runs when tabs change.
        this.tabsCoordinator = new AdditionalFilterTabsCoordinator(
                additionalFilterView,
                Common.getStr(RESET_ONE_FILTER),
                this::updateApplyButtonState,
                this::handleControllerStateChanged
        );
    }

    private void fillInAdditionalFilter() {
        additionalFilterView.setHeaderText(Common.getStr(FILTER_KEY));
        additionalFilterView.setApplyButtonText(Common.getStr(APPLY_KEY));
        additionalFilterView.setCancelButtonText(Common.getStr(CANCEL_KEY));
        additionalFilterView.setResetButtonText(Common.getStr(RESET_KEY));
    }

    private void fillInDepartmentPanel() {
        this.departmentController = new TreeFilterTabController(
                additionalFilterState.department(),
                false
        );
        tabsCoordinator.addTab(departmentController);
    }

    private void fillInPositionPanel() {
        this.positionController = new ListFilterTabController(
                additionalFilterState.positions(),
                true
        );
        tabsCoordinator.addTab(positionController);
    }

    private void fillInCarModelPanel() {
        this.carModelController = new StringFilterTabController(additionalFilterState.carModels());
        tabsCoordinator.addTab(carModelController);
    }

    private void fillInNotePanel() {
        this.noteController = new StringFilterTabController(additionalFilterState.note());
        tabsCoordinator.addTab(noteController);
    }

    private void fillInPhotoAvailPanel() {
        this.photoAvailController = new ListFilterTabController(
                additionalFilterState.photoAvail(),
                false
        );
        tabsCoordinator.addTab(photoAvailController);
    }

    private void fillInOperatorPanel() {
        this.operatorController = new ListFilterTabController(
                additionalFilterState.isOperator(),
                false
        );
        tabsCoordinator.addTab(operatorController);
    }

    /**
     * Walks the side-parameter types in the cache's sequence and, for each one, takes the next
     * unused entry from the state list of that type, so each counter is an independent cursor.
     * Example: the sequence STRING, DATE, STRING uses string entry 0, date entry 0, then string
     * entry 1. If the sequence names a type more often than its state list has entries, get throws
     * IndexOutOfBoundsException.
     */
    private void fillInSideParamPanels() {
        List<StringFilterStateParam> stringSideParams = additionalFilterState.sideParamString();
        List<ListFilterStateParam> boolSideParams = additionalFilterState.sideParamBool();
        List<ListFilterStateParam> listSideParams = additionalFilterState.sideParamList();
        List<DateFilterStateParam> dateSideParams = additionalFilterState.sideParamDate();
        List<TimeFilterStateParam> timeSideParams = additionalFilterState.sideParamTime();
        List<DateTimeFilterStateParam> dateTimeSideParams = additionalFilterState.sideParamDateTime();

        int countIndexString = 0;
        int countIndexBool = 0;
        int countIndexList = 0;
        int countIndexDate = 0;
        int countIndexTime = 0;
        int countIndexDateTime = 0;

        for (SideParamType.Type type : personalFilterCoordinator.getCache().getSequenceSideParamTypes()) {
            switch (type) {
                case STRING -> {
                    StringFilterStateParam state = stringSideParams.get(countIndexString);
                    StringFilterParamTabController controller = new StringFilterParamTabController(state);
                    this.stringSideParamControllers.add(controller);
                    tabsCoordinator.addTab(controller);
                    countIndexString++;
                }
                case BOOL -> {
                    ListFilterStateParam state = boolSideParams.get(countIndexBool);
                    // BOOL and ENUM both use ListFilterParamTabController and differ only in the
                    // flag passed here.
                    ListFilterParamTabController controller = new ListFilterParamTabController(state, false);
                    this.boolSideParamControllers.add(controller);
                    tabsCoordinator.addTab(controller);
                    countIndexBool++;
                }
                case ENUM -> {
                    ListFilterStateParam state = listSideParams.get(countIndexList);
                    ListFilterParamTabController controller = new ListFilterParamTabController(state, true);
                    this.listSideParamControllers.add(controller);
                    tabsCoordinator.addTab(controller);
                    countIndexList++;
                }
                case DATE -> {
                    DateFilterStateParam state = dateSideParams.get(countIndexDate);
                    DateFilterParamTabController controller = new DateFilterParamTabController(
                        state,
                        Common.getStr(DATE_FROM_KEY),
                        Common.getStr(DATE_TO_KEY)
                    );
                    this.dateSideParamControllers.add(controller);
                    tabsCoordinator.addTab(controller);
                    countIndexDate++;
                }
                case TIME_HHMM -> {
                    TimeFilterStateParam state = timeSideParams.get(countIndexTime);
                    // Time and date-time tabs reuse the same from and to labels as date tabs.
                    TimeFilterParamTabController controller = new TimeFilterParamTabController(
                        state,
                        Common.getStr(DATE_FROM_KEY),
                        Common.getStr(DATE_TO_KEY)
                    );
                    this.timeSideParamControllers.add(controller);
                    tabsCoordinator.addTab(controller);
                    countIndexTime++;
                }
                case DATETIME -> {
                    DateTimeFilterStateParam state = dateTimeSideParams.get(countIndexDateTime);
                    DateTimeFilterParamTabController controller = new DateTimeFilterParamTabController(
                        state,
                        Common.getStr(DATE_FROM_KEY),
                        Common.getStr(DATE_TO_KEY)
                    );
                    this.dateTimeSideParamControllers.add(controller);
                    tabsCoordinator.addTab(controller);
                    countIndexDateTime++;
                }
                // Any type not handled above aborts building the dialog.
                default -> throw new IllegalStateException(
                        "Unsupported side param type");
            }
        }
    }

    private void addListeners() {
        additionalFilterView.addActionListenerToApplyButton(this.applyButtonListener());
        additionalFilterView.addActionListenerToCancelButton(this.cancelButtonListener());
        additionalFilterView.addActionListenerToResetButton(this.resetButtonListener());
    }

    private ActionListener applyButtonListener() {
        return e -> {
            // The state is copied before loading starts, so tab edits made while the preload runs
            // are not part of what gets applied.
            PersonalAdditionalFilterState stateToApply = collectState();
            setLoading(true);

            // The follow-up steps run on the UI executor only after the preload succeeds. Because
            // exceptionally is chained after them, a failure in the preload or in any follow-up
            // step reaches handleApplyError, and the window stays open.
            personalFilterCoordinator.preloadActiveSideParamsAsync(stateToApply)
                    .thenRunAsync(() -> {
                        // The pending side-param cache is committed before applyConsumer sees the
                        // state. Pruning against the applied state comes only after the state is
                        // saved.
                        this.additionalFilterState = stateToApply;
                        personalFilterCoordinator.commitPendingSideParamCache(stateToApply);
                        applyConsumer.accept(stateToApply);
                        personalFilterCoordinator.saveAdditionalFilterState(stateToApply);
                        personalFilterCoordinator.pruneInactiveSideParamCache(stateToApply);
                        closeWindow();
                    }, ExecutorProvider.uiAsync())
                    .exceptionally(throwable -> {
                        handleApplyError(throwable);
                        return null;
                    });
        };
    }

    private ActionListener cancelButtonListener() {
        return e -> {
            // Closes without calling applyConsumer or saving, after dropping the pending
            // side-param cache.
            personalFilterCoordinator.discardPendingSideParamCache();
            closeWindow();
        };
    }

    private ActionListener resetButtonListener() {
        return e -> resetAll();
    }

    private void loadTabs() {
        // Runs only after of has registered every tab.
        this.tabsCoordinator.initLoadTabs();
    }

    /**
     * Runs setup in a fixed order: header and button texts, the six fixed tabs, the side-parameter
     * tabs, button listeners, tab loading, and finally an apply button check. That last check
     * makes the button reflect the starting validity before any user change. The constructor
     * asserts the AWT thread, so this must be called there.
     */
    public static PersonalAdditionalFilterPresenter of(Window parentContainer,
                                                       PersonalAdditionalFilterState additionalFilterState,
                                                       Consumer<PersonalAdditionalFilterState> applyConsumer,
                                                       PersonalFilterCoordinator personalFilterCoordinator) {
        PersonalAdditionalFilterPresenter presenter = new PersonalAdditionalFilterPresenter(
                parentContainer,
                additionalFilterState,
                applyConsumer,
                personalFilterCoordinator
        );

        presenter.fillInAdditionalFilter();
        presenter.fillInDepartmentPanel();
        presenter.fillInPositionPanel();
        presenter.fillInCarModelPanel();
        presenter.fillInNotePanel();
        presenter.fillInPhotoAvailPanel();
        presenter.fillInOperatorPanel();

        presenter.fillInSideParamPanels();
        presenter.addListeners();
        presenter.loadTabs();
        presenter.updateApplyButtonState();

        return presenter;
    }

    /**
     * Apply is enabled only when no apply is in flight and every tab reports itself valid.
     */
    private void updateApplyButtonState() {
        boolean isAllTabsValid = tabsCoordinator.areAllTabsValid();

        additionalFilterView.setEnabledApplyButton(!loading && isAllTabsValid);
    }

    /**
     * Turning loading on does not recompute the button here; the flag makes any later
     * updateApplyButtonState call keep apply disabled. Turning loading off recomputes the button
     * from tab validity.
     */
    private void setLoading(boolean loading) {
        this.loading = loading;
        additionalFilterView.setLoading(loading);

        if (!loading) {
            updateApplyButtonState();
        }
    }

    private void handleControllerStateChanged(AdditionalFilterTabController<?> controller) {
        // Only an active side-parameter tab starts a preload, keyed by its paramIdx. Fixed-filter
        // tabs and side-parameter tabs that became inactive do nothing here.
        if (controller.isSideParam() && controller.isActive()) {
            personalFilterCoordinator.preloadSideParamAsync(controller.paramIdx())
                .exceptionally(throwable -> {
                    handlePreloadError(throwable);
                    return null;
                });
        }
    }

    /**
     * Reads each controller's current state and counts the active filters with
     * PersonalAdditionalFilterUtil; the side-parameter lists keep controller creation order.
     */
    private PersonalAdditionalFilterState collectState() {
        TreeFilterState<PersonalDataItem> department = departmentController.getState();
        ListFilterState positions = positionController.getState();
        StringFilterState carModels = carModelController.getState();
        StringFilterState note = noteController.getState();
        ListFilterState photoAvail = photoAvailController.getState();
        ListFilterState isOperator = operatorController.getState();
        List<StringFilterStateParam> sideParamString = stringSideParamControllers.stream()
                .map(StringFilterParamTabController::getState)
                .toList();
        List<ListFilterStateParam> sideParamBool = boolSideParamControllers.stream()
                .map(ListFilterParamTabController::getState)
                .toList();
        List<ListFilterStateParam> sideParamList = listSideParamControllers.stream()
                .map(ListFilterParamTabController::getState)
                .toList();
        List<DateFilterStateParam> sideParamDate = dateSideParamControllers.stream()
                .map(DateFilterParamTabController::getState)
                .toList();
        List<TimeFilterStateParam> sideParamTime = timeSideParamControllers.stream()
                .map(TimeFilterParamTabController::getState)
                .toList();
        List<DateTimeFilterStateParam> sideParamDateTime = dateTimeSideParamControllers.stream()
                .map(DateTimeFilterParamTabController::getState)
                .toList();
        int filtersCount = PersonalAdditionalFilterUtil.countActiveFilters(
                department,
                positions,
                carModels,
                note,
                photoAvail,
                isOperator,
                sideParamString,
                sideParamBool,
                sideParamList,
                sideParamDate,
                sideParamTime,
                sideParamDateTime
        );

        return new PersonalAdditionalFilterState(
                department,
                positions,
                carModels,
                note,
                photoAvail,
                isOperator,
                sideParamString,
                sideParamBool,
                sideParamList,
                sideParamDate,
                sideParamTime,
                sideParamDateTime,
                filtersCount
        );
    }

    private void resetAll() {
        tabsCoordinator.resetAllTabs();
    }

    private void closeWindow() {
        Window window = SwingUtilities.getWindowAncestor(additionalFilterView);

        // getWindowAncestor returns null when the view is not inside a window, and then nothing is
        // disposed.
        if (window != null) {
            window.dispose();
        }
    }

    private void handleApplyError(Throwable throwable) {
        // Futures wrap failures in CompletionException. Unwrapping gives the log the underlying
        // cause, and the throwable itself is used when it has no cause.
        Throwable cause = throwable instanceof CompletionException && throwable.getCause() != null
                ? throwable.getCause()
                : throwable;

        // Switches to the UI executor because the exceptionally stage may run on a background
        // thread. Clearing loading re-enables apply if the tabs are valid.
        ExecutorProvider.uiAsync().execute(() -> {
            setLoading(false);
            Common.logException(cause);
            Common.warning(additionalFilterView, Common.getStr(ACCESS_DB_ERROR_KEY));
        });
    }

    private void handlePreloadError(Throwable throwable) {
        Throwable cause = throwable instanceof CompletionException && throwable.getCause() != null
                ? throwable.getCause()
                : throwable;

        // Unlike the apply path, this leaves loading untouched, because a preload triggered by a
        // tab change never set it.
        ExecutorProvider.uiAsync().execute(() -> {
            Common.logException(cause);
            Common.warning(additionalFilterView, Common.getStr(ACCESS_DB_ERROR_KEY));
        });
    }
}

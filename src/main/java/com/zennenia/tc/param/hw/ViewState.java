package com.zennenia.tc.param.hw;

import java.util.Collection;

import static java.util.Objects.requireNonNull;

/**
 * Represents full state of {@link HwParamTab}
 */
record ViewState(
        ActiveCard activeCard,
        boolean isError,
        Collection<ViewData> viewDataList,
        Collection<ViewData> selectedData
) {
    ViewState {
        // isError is a primitive, so it needs no null check; the two collections may be empty but
        // not null.
        requireNonNull(activeCard); requireNonNull(viewDataList); requireNonNull(selectedData);
    }

    public ViewState withViewDataList(Collection<ViewData> viewDataList) {
        return new ViewState(activeCard, isError, viewDataList, selectedData);
    }

    public ViewState withSelectedData(Collection<ViewData> selectedData) {
        return new ViewState(activeCard, isError, viewDataList, selectedData);
    }

    /**
     * Tab contains two cards: progress indicator and data grid. To prevent unwanted user actions progress card is set
     * by default and the data card is set once loading has finished.
     * When an error occurred in update or commit method 'isError' is set, which disables the tab's buttons
     */
    enum ActiveCard { PROGRESS, DATA }
}

package com.zennenia.tc.filter.additionalfilter.presentation;

import javax.swing.JComponent;

/**
 * Contract for Additional Filter tab controllers.
 * <p>
 * Implementations should provide a view, state, side-parameter metadata, and validation.
 * <p>
 * Implementations are expected to be AWT-thread-bound.
 */
interface AdditionalFilterTabController<S> {
    String getTabTitle();

    JComponent getView();

    S getState();

    void reset();

    boolean isActive();

    void addStateChangeListener(Runnable listener);

    default boolean isValid() {
        return true;
    }

    default boolean isSideParam() {
        return false;
    }

    /**
     * Side-parameter tabs must override this; the default throws UnsupportedOperationException, so
     * call it only when isSideParam() returns true.
     */
    default int paramIdx() {
        throw new UnsupportedOperationException("This method must be override");
    }
}

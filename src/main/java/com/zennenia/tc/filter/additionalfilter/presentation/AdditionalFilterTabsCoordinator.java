/*
 * Wires tab controllers into the tabbed view. Each added controller gets an empty placeholder tab,
 * a custom header and a state listener. Its real view is built only when its tab is selected,
 * starting once initLoadTabs() is called. Three lists are kept parallel by tab index. A
 * controller's state change refreshes every header, then runs the tabs-changed callback, then the
 * per-controller callback.
 */
package com.zennenia.tc.filter.additionalfilter.presentation;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JPanel;

final class AdditionalFilterTabsCoordinator {
    private final AdditionalFilterView additionalFilterView;
    private final String resetTooltip;
    private final Runnable onTabsChanged;
    private final Consumer<AdditionalFilterTabController<?>> onControllerStateChanged;

    private final List<AdditionalFilterTabController<?>> tabControllers = new ArrayList<>();
    /**
     * One flag per controller, true once its view has been placed in its tab; it shares its index
     * with tabControllers and tabHeaders.
     */
    private final List<Boolean> tabLoaded = new ArrayList<>();
    private final List<AdditionalFilterTabHeader> tabHeaders = new ArrayList<>();

    AdditionalFilterTabsCoordinator(AdditionalFilterView additionalFilterView,
                                    String resetTooltip,
                                    Runnable onTabsChanged,
                                    Consumer<AdditionalFilterTabController<?>> onControllerStateChanged) {
        this.additionalFilterView = additionalFilterView;
        this.resetTooltip = resetTooltip;
        this.onTabsChanged = onTabsChanged;
        this.onControllerStateChanged = onControllerStateChanged;
    }

    void addTab(AdditionalFilterTabController<?> controller) {
        // The index comes from the view's tab count, so it matches the new list position only
        // while every tab in the pane is added through this method.
        int tabIndex = additionalFilterView.addTabToAdditionalFilterPanel(controller.getTabTitle(),
                new JPanel(new BorderLayout()));
        tabControllers.add(controller);
        tabLoaded.add(Boolean.FALSE);

        AdditionalFilterTabHeader header = new AdditionalFilterTabHeader(
                controller,
                () -> resetTab(tabIndex),
                resetTooltip);
        tabHeaders.add(header);
        controller.addStateChangeListener(() -> {
            refreshTabHeaders();
            onTabsChanged.run();
            onControllerStateChanged.accept(controller);
        });
        additionalFilterView.setTabComponent(tabIndex, header);
        // Refreshes all headers, not just the new one, and signals the change so callers can
        // recompute values such as whether all tabs are valid.
        refreshTabHeaders();
        onTabsChanged.run();
    }

    void initLoadTabs() {
        // The tab that is already selected raises no later selection event, so it is loaded
        // directly after the listener is registered.
        additionalFilterView.addTabSelectionListener(e -> loadSelectedTabIfNeeded());
        loadSelectedTabIfNeeded();
    }

    boolean areAllTabsValid() {
        return tabControllers.stream().allMatch(AdditionalFilterTabController::isValid);
    }

    void resetAllTabs() {
        // Headers refresh here only through whatever state notifications each controller's reset
        // emits.
        tabControllers.forEach(AdditionalFilterTabController::reset);
    }

    private void loadSelectedTabIfNeeded() {
        loadTab(additionalFilterView.getSelectedTabIndex());
    }

    private void loadTab(int tabIndex) {
        if (tabIndex < 0 || tabIndex >= tabControllers.size()) {
            return;
        }
        // Each view is requested from its controller and installed once; later selections of the
        // same tab return here.
        if (tabLoaded.get(tabIndex)) {
            return;
        }
        AdditionalFilterTabController<?> controller = tabControllers.get(tabIndex);
        JComponent view = controller.getView();
        // The flag is set before the content is swapped, so a selection event raised while the
        // content is replaced finds the tab loaded and does not install it twice.
        tabLoaded.set(tabIndex, true);
        additionalFilterView.setTabContent(tabIndex, view);
    }

    private void resetTab(int tabIndex) {
        if (tabIndex < 0 || tabIndex >= tabControllers.size()) {
            return;
        }
        tabControllers.get(tabIndex).reset();
    }

    private void refreshTabHeaders() {
        for (AdditionalFilterTabHeader header : tabHeaders) {
            header.refresh();
        }
    }
}

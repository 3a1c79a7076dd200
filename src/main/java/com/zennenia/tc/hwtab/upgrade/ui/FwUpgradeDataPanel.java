/*
 * Builds a panel that asks the upgrade service for the firmware versions of a set of devices and
 * shows one card per result group. The constructor starts the request at once and hands the future
 * to FutureBuilder with a progress card, a result card and an error card. The result and error
 * callbacks run on the UI executor. onResult turns each result item into a ResultCard,
 * EmptyDataCard or ErrorCard and stores them in dataCards. Both onResult and onError then tell the
 * loading listeners that loading is over. getResult reads the version currently picked on every
 * card that offers one, so it reflects the user's combo box choices at the moment it is called.
 */
package com.zennenia.tc.hwtab.upgrade.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hwtab.upgrade.UpgradeService;
import com.zennenia.tc.hwtab.upgrade.UpgradeServiceImpl;
import com.zennenia.tc.hwtab.upgrade.model.DebugOptions;
import com.zennenia.tc.hwtab.upgrade.model.FwVersion;
import com.zennenia.tc.hwtab.upgrade.model.request.GetVersionsRequest;
import com.zennenia.tc.hwtab.upgrade.model.response.GetVersionsResponse;
import com.zennenia.tc.hwtab.upgrade.model.response.GetVersionsResultItem;
import com.zennenia.tc.tools.execution.ExecutorProvider;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.ui_tools.FutureBuilder;
import com.formdev.flatlaf.ui.FlatRoundBorder;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

class FwUpgradeDataPanel extends JPanel {

    private static final Color ERROR_COLOR = ColorHandler.ForegroundColor.ERROR.getColor();
    private static final int SCROLL_SPEED = 16;

    private JScrollPane scrollPane;
    private JPanel dataPanel;
    private JPanel progressPanel;
    private JPanel errorPanel;
    private JLabel errorLabel;
    /**
     * Starts as an empty list so getResult returns an empty list before the result arrives or
     * after an error; onResult replaces it with the built cards.
     */
    private List<DataCard> dataCards;
    private List<LoadingStateListener> loadingStateListeners;
    private final UpgradeService upgradeService;

    FwUpgradeDataPanel(Set<Integer> devices) {
        setLayout(new MigLayout("fill"));
        dataPanel = new JPanel(new MigLayout("fillx, flowy"));
        progressPanel = new JPanel(new MigLayout("fill"));
        scrollPane = new JScrollPane(dataPanel,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        errorPanel = new JPanel(new MigLayout("fill"));
        errorLabel = new JLabel();
        dataCards = Collections.emptyList();
        loadingStateListeners = new ArrayList<>();
        upgradeService = new UpgradeServiceImpl();

        progressPanel.add(FutureBuilder.CIRCLE_PROGRESS_BAR, "center");
        scrollPane.getVerticalScrollBar().setUnitIncrement(SCROLL_SPEED);
        errorLabel.setForeground(ERROR_COLOR);
        errorPanel.add(errorLabel, "top left");

        // The request is sent during construction, so every new panel issues its own getVersions
        // call.
        CompletableFuture<GetVersionsResponse> future = getDataFuture(devices);
        JPanel centerPanel = FutureBuilder.of(future)
                .onProgressCard(progressPanel)
                .onResultCall(this::onResult, ExecutorProvider.uiAsync())
                .onResultCard(scrollPane)
                .onErrorCall(this::onError, ExecutorProvider.uiAsync())
                .onErrorCard(errorPanel)
                .build();
        add(centerPanel, "grow");
    }

    /**
     * Only ResultCards with a selected version contribute. Error and empty cards return no version
     * and are filtered out, so orElseThrow in the mapper cannot fire for them. With three cards of
     * which one is an error card, the list has two groups.
     */
    List<DevicesFwVersionGroup> getResult() {
        Function<DataCard, DevicesFwVersionGroup> resultMapper = card -> {
            Set<Integer> devices = card.devices;
            FwVersion version = card.getVersion().orElseThrow();
            return new DevicesFwVersionGroup(devices, version);
        };
        return dataCards.stream()
                .filter(dataCard -> dataCard.getVersion().isPresent())
                .map(resultMapper)
                .toList();
    }

    /**
     * Listeners must be added before the asynchronous callbacks fire to hear the loaded
     * notification; a null listener is rejected here rather than failing later inside the notify
     * loop.
     */
    void addLoadingStateListener(LoadingStateListener listener) {
        Objects.requireNonNull(listener);
        loadingStateListeners.add(listener);
    }

    private void notifyLoadingStateListeners(boolean isLoaded) {
        loadingStateListeners.forEach(listener -> listener.onLoadingStateChange(isLoaded));
    }

    private void onResult(GetVersionsResponse response) {
        // An OK item with no versions becomes an EmptyDataCard. An OK item with versions becomes a
        // ResultCard, with duplicates dropped by the LinkedHashSet while keeping the service's
        // order. Any other result code becomes an ErrorCard showing the code's text.
        Function<GetVersionsResultItem, DataCard> cardMapper = item -> {
            if (item.resultCode().isOk()) {
                if (item.versions().isEmpty()) {
                    return new EmptyDataCard(item.deviceIds());
                }
                return new ResultCard(item.deviceIds(), new LinkedHashSet<>(item.versions()));
            } else {
                String errorString = Common.getStr("UpgradeService.FwUpgradeDialog.Error",
                        item.resultCode().toResultCodeString());
                return new ErrorCard(item.deviceIds(), errorString);
            }
        };
        // peek adds each card to the scrolling panel as a side effect; toList forces the stream to
        // run, so cards are added in result order. A zero width with grow lets each card stretch
        // to the panel width rather than its preferred width, fitting the scroll pane that never
        // scrolls horizontally.
        dataCards = response.resultItems().stream()
                .map(cardMapper)
                .peek(card -> dataPanel.add(card, "width 0, grow"))
                .toList();
        notifyLoadingStateListeners(true);
    }

    /**
     * dataCards is left empty here, so after an error getResult yields nothing even though
     * listeners are told loading has finished.
     */
    private void onError(Throwable exception) {
        String errorString = Common.getStr("UpgradeService.FwUpgradeDialog.Error", exception.getMessage());
        errorLabel.setText(errorString);
        notifyLoadingStateListeners(true);
    }

    private CompletableFuture<GetVersionsResponse> getDataFuture(Set<Integer> devices) {
        GetVersionsRequest request = new GetVersionsRequest(devices);
        return upgradeService.getVersions(request);
    }

    interface LoadingStateListener {

        void onLoadingStateChange(boolean isLoaded);

    }

    /**
     * Common base for the three card kinds: it lists the covered devices in a short scrollable
     * list, and subclasses add their own controls below and say whether a version can be applied.
     */
    private abstract static class DataCard extends JPanel {

        static final int VISIBLE_ROW_COUNT = 5;

        /**
         * Ignoring setSelectionInterval means plain selection requests leave the list unselected,
         * so together with hover painting turned off the device list only displays.
         */
        static final class EmptyListSelectionModel extends DefaultListSelectionModel {

            @Override
            public void setSelectionInterval(int index0, int index1) {
            }

        }

        static final Border BORDER = new FlatRoundBorder();

        /**
         * The device ids this card's result applies to; getResult passes this same set into each
         * DevicesFwVersionGroup.
         */
        final Set<Integer> devices;

        DataCard(Set<Integer> devices) {
            this.devices = devices;
            MigLayout layout = new MigLayout("fill, flowy");
            setLayout(layout);
            setBorder(BORDER);

            DefaultListModel<String> listModel = new DefaultListModel<>();
            // Each id is looked up in the hardware data holder and rendered with its parent path,
            // one row per device in the set's iteration order.
            devices.stream()
                    .map(Database.getHwDataHolder()::getById)
                    .map(DataCard::itemToString)
                    .forEach(listModel::addElement);
            JList<String> list = new JList<>(listModel);
            list.setVisibleRowCount(VISIBLE_ROW_COUNT);
            list.putClientProperty("JList.paintHover", false);
            list.setSelectionModel(new EmptyListSelectionModel());
            JScrollPane scrollPane = new JScrollPane(list,
                    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setBorder(BORDER);

            add(scrollPane, "growx");
        }

        abstract Optional<FwVersion> getVersion();

        /**
         * A parent id of 0 means no path prefix, so such an item shows only its own text. A nested
         * item shows its path joined with " / ", then another " / ", then the item text.
         */
        private static String itemToString(HwDataItem item) {
            String pathStr = item.getParentId() != 0
                    ? Database.getHwDataHolder().getPathStr(item, false, " / ") + " / "
                    : "";
            return pathStr + item;
        }

    }

    /**
     * Card for devices that reported versions: a combo box picks the version to apply, and a
     * button toggles a hidden panel with that version's details.
     */
    private static final class ResultCard extends DataCard {

        final JComboBox<FwVersionElement> comboBox;
        final JPanel dataPanel;

        private record FwVersionElement(FwVersion fwVersion) {

            @Override
            public String toString() {
                return fwVersion.display();
            }

        }

        /**
         * The model selects its first added element automatically, so the details panel is first
         * filled for the first version in the set. The item listener rebuilds it only on SELECTED
         * events; this skips the DESELECTED event that comes with each change, so one change
         * rebuilds the panel only once.
         */
        ResultCard(Set<Integer> devices, Set<FwVersion> versions) {
            super(devices);

            DefaultComboBoxModel<FwVersionElement> comboModel = new DefaultComboBoxModel<>();
            versions.stream()
                    .map(FwVersionElement::new)
                    .forEach(comboModel::addElement);
            comboBox = new JComboBox<>(comboModel);

            dataPanel = new JPanel();
            dataPanel.setVisible(false);
            dataPanel.setLayout(new MigLayout("wrap 1, gapy 1.5", "[align left]"));

            JButton expandButton = new JButton();
            expandButton.setText(Common.getStr("UpgradeService.FwUpgradeDialog.AdditionalButton"));

            FwVersionElement defaultSelectedFwVersion = (FwVersionElement) comboModel.getSelectedItem();
            expandButton.addActionListener(e -> dataPanel.setVisible(!dataPanel.isVisible()));
            fillInDataPanel(defaultSelectedFwVersion);
            comboBox.addItemListener(item -> {
                if (item.getStateChange() == ItemEvent.SELECTED) {
                    dataPanel.removeAll();
                    FwVersionElement selectedFwVersion = (FwVersionElement) item.getItem();
                    fillInDataPanel(selectedFwVersion);
                    // revalidate and repaint are needed because labels were removed and added
                    // after the panel was already laid out.
                    dataPanel.revalidate();
                    dataPanel.repaint();
                }
            });

            add(comboBox, "left, width pref * 2, split 2, flowx");
            add(expandButton, "left");
            // hidemode 3 makes the hidden details panel take no space, so the card shrinks when
            // the details are collapsed.
            add(dataPanel, "left, width pref * 2, hidemode 3");
        }

        /**
         * Shows version, build hash and build number, then one label per parsed debug option
         * entry; a null debugOptions adds no extra labels. A null element or version leaves the
         * panel empty.
         */
        private void fillInDataPanel(FwVersionElement selectedFwVersion) {
            if (selectedFwVersion == null || selectedFwVersion.fwVersion == null) {
                return;
            }
            FwVersion fwVersion = selectedFwVersion.fwVersion;
            dataPanel.add(new JLabel(Common.getStr("UpgradeService.DebugOptions.Version.Key")
                    + ": " + fwVersion.version()));
            dataPanel.add(new JLabel(Common.getStr("UpgradeService.DebugOptions.BuildHash.Key")
                    + ": " + fwVersion.buildHash()));
            dataPanel.add(new JLabel(Common.getStr("UpgradeService.DebugOptions.BuildNumber.Key")
                    + ": " + fwVersion.buildNumber()));
            Optional.ofNullable(fwVersion.debugOptions())
                    .map(DebugOptions::parse).stream()
                    .flatMap(map -> map.entrySet().stream())
                    .map(entry -> entry.getKey() + ": " + entry.getValue())
                    .map(JLabel::new)
                    .forEach(dataPanel::add);
        }

        @Override
        Optional<FwVersion> getVersion() {
            // Returns the combo box's current choice, so the result follows what the user picked,
            // not the default.
            FwVersionElement selectedVersion = (FwVersionElement) comboBox.getSelectedItem();
            return Optional.ofNullable(selectedVersion).map(FwVersionElement::fwVersion);
        }

    }

    /**
     * Card for a device group whose result code was not OK; it never supplies a version, so its
     * devices are left out of the result.
     */
    private static final class ErrorCard extends DataCard {

        ErrorCard(Set<Integer> devices, String error) {
            super(devices);

            JLabel errorLabel = new JLabel(error);
            errorLabel.setForeground(ERROR_COLOR);
            add(errorLabel, "left");
        }

        @Override
        Optional<FwVersion> getVersion() {
            return Optional.empty();
        }

    }

    /**
     * Card for a group that answered OK but listed no versions; like the error card it adds
     * nothing to the result.
     */
    private static final class EmptyDataCard extends DataCard {

        EmptyDataCard(Set<Integer> devices) {
            super(devices);

            JLabel noVersionsLabel = new JLabel(Common.getStr("UpgradeService.FwUpgradeDialog.NoVersions"));
            add(noVersionsLabel, "left");
        }

        @Override
        Optional<FwVersion> getVersion() {
            return Optional.empty();
        }

    }

}

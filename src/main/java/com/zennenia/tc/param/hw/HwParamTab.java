/*
 * Shows the firmware archives held by the upgrade service in a sortable, read-only table and lets
 * the user queue archives to add or remove, then save, discard or inspect them. User actions go to
 * HwParamTabViewModel, which keeps the current ViewState and calls back into updateView after
 * every state change. updateView then enables buttons, reloads rows and switches between the table
 * card and a progress card. Uploads and removals report per-file progress through the inner
 * ProgressListener. That listener must receive onCreate before any other call, because onCreate
 * builds the tracker and the per-file controllers.
 */
package com.zennenia.tc.param.hw;

import com.zennenia.tc.Common;
import com.zennenia.tc.ExtFileFilter;
import com.zennenia.tc.hwtab.upgrade.UpgradeServiceImpl;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.tools.KeepPathFileChooser;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.ui.progresstracker.ProgressController;
import com.zennenia.tc.ui.progresstracker.ProgressTracker;
import com.zennenia.tc.ui_tools.FutureBuilder;
import com.zennenia.tc.ui_tools.RowTableModel;
import com.zennenia.tc.ui_tools.RowTableModelBuilder;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

import net.miginfocom.swing.MigLayout;

import static com.zennenia.tc.Common.error;
import static com.zennenia.tc.Common.getOrDefaultSafe;
import static com.zennenia.tc.Common.getStr;
import static com.zennenia.tc.Common.info;
import static com.zennenia.tc.Common.logMethod;

/**
 * Tab to manage firmware archives
 */
public final class HwParamTab extends ParamEditTab {

    /**
     * Tab title, also exposed for code that registers this tab.
     */
    public static final String NAME = Common.getStr("HwParamTab.Title");

    private static final Dimension BUTTONS_SIZE = new Dimension(40, 40);
    private static final String COLUMN_NAME = Common.getStr("HwParamTab.TableColumn.FileName");
    private static final String COLUMN_VERSION = Common.getStr("HwParamTab.TableColumn.Version");
    private static final String COLUMN_HASH = Common.getStr("HwParamTab.TableColumn.BuildHash");
    private static final String COLUMN_BUILD_NUMBER = Common.getStr("HwParamTab.TableColumn.BuildNumber");


    /**
     * Holds the four tool buttons; they are enabled or disabled only in updateView.
     */
    private final JPanel buttonsPanel = new JPanel(new MigLayout("flowx"));
    private final ToolButton addButton = new ToolButton("add-item");
    private final ToolButton removeButton = new ToolButton("del-item");
    private final ToolButton saveButton = new ToolButton("save");
    private final ToolButton extraButton = new ToolButton("send-ntfy");

    /**
     * Switches between tableCard and progressCard; cards are registered under the
     * ViewState.ActiveCard names so updateView can show one by name.
     */
    private final CardLayout cardLayout = new CardLayout();
    private final JPanel cardPanel = new JPanel(cardLayout);
    /**
     * Overrides the tooltip so hovering a cell shows its full text, useful when long file names or
     * hashes are cut off by the column width.
     */
    private final JTable table = new JTable() {
        @Override
        public String getToolTipText(MouseEvent e) {
            Point p = e.getPoint();
            int rowIndex = rowAtPoint(p);
            int colIndex = columnAtPoint(p);
            // rowAtPoint and columnAtPoint give -1 outside any cell; getOrDefaultSafe is given
            // null as its fallback for when reading the cell value fails.
            return getOrDefaultSafe(() -> getValueAt(rowIndex, colIndex).toString(), null);
        }
    };
    private final JScrollPane tableCard = new JScrollPane(table);
    private final JPanel progressCard = new JPanel(new MigLayout("fill"));

    /**
     * Columns map one-to-one onto ViewData accessors; rows are ViewData records, so a table row
     * can be turned back into the exact record the view model holds.
     */
    private final RowTableModel<ViewData> tableModel = new RowTableModelBuilder<ViewData>()
            .addColumn(COLUMN_NAME, ViewData::fileName)
            .addColumn(COLUMN_VERSION, ViewData::version)
            .addColumn(COLUMN_HASH, ViewData::buildHash)
            .addColumn(COLUMN_BUILD_NUMBER, ViewData::buildNumber)
            .build();

    /**
     * Wires the view model to this tab's callbacks; its constructor rejects any null collaborator,
     * and it starts in the progress state until update() is called.
     */
    private final HwParamTabViewModel viewModel = new HwParamTabViewModel(
            new UpgradeServiceImpl(),
            this::updateView,
            this::chooseFiles,
            new ProgressListener(),
            this::showExtraInfo,
            this::showError
    );


    public HwParamTab() {
        setLayout(new MigLayout("fill"));

        addButton.setPreferredSize(BUTTONS_SIZE);
        addButton.addActionListener(e -> viewModel.addData());
        addButton.setToolTipText(getStr("HwParamTab.AddButton.Tooltip"));
        buttonsPanel.add(addButton);

        removeButton.setPreferredSize(BUTTONS_SIZE);
        removeButton.addActionListener(e -> viewModel.removeData());
        removeButton.setToolTipText(getStr("HwParamTab.RemoveButton.Tooltip"));
        buttonsPanel.add(removeButton);

        saveButton.setPreferredSize(BUTTONS_SIZE);
        // Save goes through applyChanges, so the list is reloaded from the service after the
        // commit is started.
        saveButton.addActionListener(e -> applyChanges());
        saveButton.setToolTipText(getStr("HwParamTab.SaveButton.Tooltip"));
        buttonsPanel.add(saveButton);

        extraButton.setPreferredSize(BUTTONS_SIZE);
        extraButton.addActionListener(e -> viewModel.getExtraInfo());
        extraButton.setToolTipText(getStr("HwParamTab.ExtraButton.Tooltip"));
        buttonsPanel.add(extraButton);

        // table
        tableModel.setModelEditable(false);
        table.setModel(tableModel);
        // A row sorter is installed, so view row indices differ from model indices once the user
        // sorts; onSelectionChange converts between them.
        table.setAutoCreateRowSorter(true);
        table.getSelectionModel().addListSelectionListener(this::onSelectionChange);

        // The progress card is shown while the list is loading, which keeps the table and its
        // buttons out of reach until data arrives.
        progressCard.add(FutureBuilder.CIRCLE_PROGRESS_BAR, "center");
        cardPanel.add(tableCard, ViewState.ActiveCard.DATA.name());
        cardPanel.add(progressCard, ViewState.ActiveCard.PROGRESS.name());

        add(buttonsPanel, "north");
        add(cardPanel, "center, grow");
    }

    @Override
    public void cfgToPanel() {
        // Loading the configuration into the panel means fetching the archive list from the
        // upgrade service.
        viewModel.update();
    }

    @Override
    public void panelToCfg() {
        viewModel.commit();
    }

    @Override
    public boolean validateData() {
        // No user-entered values exist here, so there is nothing to validate.
        return true;
    }

    @Override
    public boolean containsUnsavedChanges() {
        // Any row marked PERSIST or REMOVE counts as unsaved; rows hidden from the table because
        // they are marked REMOVE still count.
        return viewModel.getState()
                .viewDataList()
                .stream()
                .map(ViewData::persistingState)
                .anyMatch(s -> s != ViewData.PersistingState.NOT_CHANGE);
    }

    @Override
    public void discardChanges() {
        // Restores the state saved by the last successful load, dropping queued additions and
        // removals.
        viewModel.rollback();
    }

    @Override
    public void applyChanges() {
        viewModel.commit();
        viewModel.update();
    }

    private void onSelectionChange(ListSelectionEvent e) {
        // Ignores intermediate events while a drag-selection is still in progress, so the view
        // model sees only the final selection.
        if (e.getValueIsAdjusting()) {
            return;
        }

        ListSelectionModel selectionModel = (ListSelectionModel) e.getSource();
        if (selectionModel.isSelectionEmpty()) {
            Set<ViewData> selectedData = Collections.emptySet();
            viewModel.selectData(selectedData);
        } else {
            // Selected indices are view indices and must be converted to model indices before
            // looking up rows; otherwise a sorted table would select the wrong ViewData.
            Set<ViewData> selected = Arrays.stream(table.getSelectionModel().getSelectedIndices())
                    .map(table::convertRowIndexToModel)
                    .mapToObj(tableModel::getRow)
                    .collect(Collectors.toSet());
            viewModel.selectData(selected);
        }
    }

    /**
     * Called back synchronously by the view model after each setState, so getState() here already
     * returns the new state.
     */
    private void updateView(ActionType actionType) {
        ViewState viewState = viewModel.getState();
        boolean isError = viewState.isError();
        boolean hasData = viewState.activeCard() == ViewState.ActiveCard.DATA;
        // In the error state or while loading, every button is disabled, including Add.
        boolean buttonsEnabled = !isError && hasData;

        boolean hasSelectedData = !viewState.selectedData().isEmpty();
        boolean selectedOne = viewState.selectedData().size() == 1;
        boolean hasUnsavedData = containsUnsavedChanges();
        // Extra info needs exactly one selected row with non-null options; the view model's
        // getExtraInfo throws for any other selection size.
        boolean hasExtraData = selectedOne && viewState.selectedData().iterator().next().options() != null;

        // ui specific logic
        addButton.setEnabled(buttonsEnabled);
        removeButton.setEnabled(buttonsEnabled && hasSelectedData);
        saveButton.setEnabled(buttonsEnabled && hasUnsavedData);
        extraButton.setEnabled(buttonsEnabled && hasExtraData);
        if (buttonsEnabled && hasUnsavedData) {
            // Listeners are told about changes only when there is something to save.
            notifyChangeListeners();
        }

        // table is reloaded only when rows were anyhow changed
        boolean suppressReloadTable = actionType == ActionType.SELECT;
        if (!suppressReloadTable && hasData) {
            reloadTable(viewState.viewDataList());
        }
        // The card switch comes last, so the table is already filled when the data card becomes
        // visible.
        cardLayout.show(cardPanel, viewState.activeCard().name());
    }

    private void reloadTable(Collection<ViewData> viewData) {
        // removeRowRange takes an inclusive end index, so an empty model is skipped; with 3 rows
        // it removes rows 0 to 2.
        if (tableModel.getRowCount() > 0) {
            tableModel.removeRowRange(0, tableModel.getRowCount() - 1);
        }
        // Rows marked REMOVE stay in the view model's list until commit but are hidden from the
        // table.
        viewData.stream()
                .filter(data -> data.persistingState() != ViewData.PersistingState.REMOVE)
                .forEach(tableModel::addRow);
    }

    private void showExtraInfo(Map<String, String> info) {
        // Builds one "key: value" line per option under a header, e.g. two options give header,
        // newline, then two lines.
        String header = getStr("HwParamTab.ExtraInfoDialog.Header") + "\n";
        String infoString = info.entrySet().stream()
                .map(entry -> entry.getKey() + ": " + entry.getValue())
                .collect(Collectors.joining("\n"));
        info(SwingUtilities.getWindowAncestor(this), header + infoString);
    }

    private void showError(String error) {
        String errorMessage = getStr("HwParamTab.Error", error);
        error(SwingUtilities.getWindowAncestor(this), errorMessage);
    }

    /**
     * Returns the approved files, or an empty list if the dialog is cancelled, so the view model
     * adds nothing in that case.
     */
    private List<File> chooseFiles(String extension) {
        // The key names where the chooser remembers the last used directory between dialogs.
        KeepPathFileChooser fileChooser = new KeepPathFileChooser("HwParamTab.SelectFileDialog.LastDir");
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setDialogTitle(getStr("HwParamTab.SelectFileDialog.Title"));
        // Only the given extension is offered; the all-files filter is removed.
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setApproveButtonText(getStr("Common.Select"));
        fileChooser.setMultiSelectionEnabled(true);
        ExtFileFilter filter = new ExtFileFilter(getStr("HwParamTab.SelectFileDialog.Desc"));
        filter.addExtension(extension);
        fileChooser.setFileFilter(filter);

        int option = fileChooser.showOpenDialog(SwingUtilities.getWindowAncestor(this));
        return option == JFileChooser.APPROVE_OPTION
                ? Arrays.stream(fileChooser.getSelectedFiles()).toList()
                : Collections.emptyList();
    }

    /**
     * Each commit gets a fresh tracker window owned by this tab's window.
     */
    private ProgressTracker createProgressTracker() {
        Window parentFrame = SwingUtilities.getWindowAncestor(this);
        String title = getStr("HwParamTab.UploadFileDialog.Title");
        return new ProgressTracker(parentFrame, title);
    }


    /**
     * Listener of {@link HwParamTabViewModel} should display active upload files
     */
    private class ProgressListener implements HwParamTabViewModel.ProgressListener {
        ProgressTracker tracker;
        /**
         * Keyed by ViewData record equality, so callbacks must pass the same field values that
         * were given to onCreate.
         */
        Map<ViewData, ProgressController> controllerMap;

        @Override
        public void onCreate(Collection<ViewData> dataList) {
            // Builds a new tracker and a new map on each commit, replacing the ones from any
            // earlier commit.
            tracker = createProgressTracker();
            controllerMap = new HashMap<>();
            dataList.forEach(data -> {
                ProgressController controller = tracker.addTrack(data.fileName());
                controllerMap.put(data, controller);
            });
        }

        @Override
        public void onStart() {
            if (tracker == null) {
                logMethod("there is no active tracker");
                return;
            }
            // Shows the tracker window; this is called after the commit work has been scheduled.
            tracker.setVisible(true);
        }

        @Override
        public void onProgress(ViewData viewData, int progress) {
            if (controllerMap == null) {
                logMethod("there is no active tracker");
                return;
            }
            controllerMap.get(viewData).onProgress(progress);
        }

        @Override
        public void onComplete(ViewData viewData, String message) {
            if (controllerMap == null) {
                logMethod("there is no active tracker");
                return;
            }
            controllerMap.get(viewData).onComplete(message);
        }

        @Override
        public void onError(ViewData viewData, String error) {
            if (controllerMap == null) {
                logMethod("there is no active tracker");
                return;
            }
            controllerMap.get(viewData).onError(error);
        }
    }
}

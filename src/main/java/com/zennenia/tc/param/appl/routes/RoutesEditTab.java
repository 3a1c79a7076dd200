/*
 * Runs a Swing tab for editing routes and their ordered stages. It shows a routes table, a stages
 * table for the selected route, an editor panel under each table, and apply and discard buttons.
 * All edits go into a working copy made by derive() from Database.getGuestApplDataHolder(). Change
 * detection compares that copy with a fresh derive of the shared holder. Applying saves the copy
 * with saveToDb, reloads the shared holder and derives a new copy. The isUpdateIgnore and
 * isSelectChangeAskConfirm flags stop programmatic field, table and selection updates from firing
 * change handling or confirmation prompts again. The table models and handlers read dataHolder,
 * which stays null until cfgToPanel assigns it.
 */
package com.zennenia.tc.param.appl.routes;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.VisitPlace;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.VisitPlaceRepo;
import com.zennenia.tc.guestappl.GuestApplDataHolder;
import com.zennenia.tc.param.appl.ApplicationTab;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.ObjectsChooser;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.ui.ToolButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * Hooks into ApplicationTab by overriding its validate, config-transfer, apply, discard and
 * unsaved-change methods.
 */
public class RoutesEditTab extends ApplicationTab {

    /**
     * Working copy that the table models, editors and saveToDb all act on. It is replaced with a
     * new derive on load, after apply and on discard, so no object reference into it outlives
     * those calls.
     */
    private GuestApplDataHolder dataHolder = null;

    /**
     * Route whose stages the stage table lists and whose name the route editor shows.
     */
    private GuestApplDataHolder.Route selectedRoute = null;
    /**
     * Stage shown in the stage editor, or null when no stage row is selected.
     */
    private GuestApplDataHolder.RouteStage selectedRouteStage = null;

    /**
     * While true, onParamsChanged and checkRouteState return at once. It is set around
     * programmatic text, selection and table refreshes so that the field listeners do not write
     * half-loaded values back into the working copy.
     */
    private boolean isUpdateIgnore = false;
    /**
     * Route that onParamsChanged writes the name field into. It is set from selectedRoute by the
     * selection handler, apply and discard.
     */
    private GuestApplDataHolder.Route activeRoute;
    /**
     * Stage that onParamsChanged and applyChange write the stage editor fields into. It follows
     * selectedRouteStage after stage selection, apply and discard.
     */
    private GuestApplDataHolder.RouteStage activeRouteStage;
    /**
     * Set to false only inside changeTableSelectionWithoutConfirm. The selection listeners then
     * refresh without prompting to save.
     */
    private boolean isSelectChangeAskConfirm = true;
    /**
     * Copy of the selected route's stage list, taken each time the route selection changes.
     * onRemoveRouteStageClicked checks the stages that are left against it to clear isModified.
     */
    private List<GuestApplDataHolder.RouteStage> activeRouteStageList = new ArrayList<>();
    /**
     * Visit places detached from removed routes, written to the database together with the routes.
     */
    private final List<VisitPlace> pendingPlaceUpdates = new ArrayList<>();

    /**
     * Both data models read dataHolder and selectedRoute on every call, so any change to those
     * must be followed by fireTableDataChanged before the tables are repainted.
     */
    private final RoutesDataModel routesDataModel;
    private final JTable routesTable;
    private final RouteStagesDataModel routeStagesDataModel;
    private final JTable routeStagesTable;

    private final ToolButton addRouteButton;
    private final ToolButton removeRouteButton;

    private final ToolButton addRouteStageButton;
    private final ToolButton removeRouteStageButton;
    private final ToolButton routeStageUpButton;
    private final ToolButton routeStageDownButton;

    /**
     * Editor panels are hidden while nothing is selected. Both updateControlsState and
     * uploadEditorsState apply that rule.
     */
    private final JPanel editRoutePanel;
    private final JTextField routeNameField;
    private final JPanel editRouteStagePanel;
    private final JTextField routeStageNameField;
    private final JCheckBox routeStageNotifyCreatorCheck;
    private final JCheckBox routeStageNotifyRolesCheck;
    private final JTextField routeStageRolesField;

    public RoutesEditTab() {
        // Two-column grid. Row 0 holds the tool buttons, row 1 the two tables, which take all
        // extra space through weight 1, row 2 the editor panels, and row 3 the apply and discard
        // buttons at bottom right.
        setLayout(new GridBagLayout());

        { // top routes panel
            JPanel topRoutesPanel = new JPanel(new GridBagLayout());

            addRouteButton = new ToolButton("add-item");
            addRouteButton.setPreferredSize(new Dimension(40, 40));
            addRouteButton.setMinimumSize(new Dimension(40, 40));
            addRouteButton.addActionListener((ae) -> onAddRouteClicked());
            removeRouteButton = new ToolButton("del-item");
            removeRouteButton.setPreferredSize(new Dimension(40, 40));
            removeRouteButton.setMinimumSize(new Dimension(40, 40));
            removeRouteButton.addActionListener((ae) -> onRemoveRouteClicked());

            topRoutesPanel.add(addRouteButton, new GridBagConstraints(0, 0, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            topRoutesPanel.add(removeRouteButton, new GridBagConstraints(1, 0, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

            add(topRoutesPanel, new GridBagConstraints(0, 0, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        }

        { // top route stages panel
            JPanel topRouteStagesPanel = new JPanel(new GridBagLayout());

            addRouteStageButton = new ToolButton("add-item");
            addRouteStageButton.setPreferredSize(new Dimension(40, 40));
            addRouteStageButton.setMinimumSize(new Dimension(40, 40));
            addRouteStageButton.addActionListener((ae) -> onAddRouteStageClicked());
            removeRouteStageButton = new ToolButton("del-item");
            removeRouteStageButton.setPreferredSize(new Dimension(40, 40));
            removeRouteStageButton.setMinimumSize(new Dimension(40, 40));
            removeRouteStageButton.addActionListener((ae) -> onRemoveRouteStageClicked());

            topRouteStagesPanel.add(addRouteStageButton, new GridBagConstraints(0, 0, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            topRouteStagesPanel.add(removeRouteStageButton, new GridBagConstraints(1, 0, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

            routeStageUpButton = new ToolButton("up");
            routeStageUpButton.setPreferredSize(new Dimension(40, 40));
            routeStageUpButton.setMinimumSize(new Dimension(40, 40));
            // Up and down start disabled. updateControlsState enables them once a stage row is
            // selected that has a neighbour in that direction.
            routeStageUpButton.setEnabled(false);
            routeStageUpButton.addActionListener((ae) -> onRouteStageUpClicked());
            routeStageDownButton = new ToolButton("down");
            routeStageDownButton.setPreferredSize(new Dimension(40, 40));
            routeStageDownButton.setMinimumSize(new Dimension(40, 40));
            routeStageDownButton.setEnabled(false);
            routeStageDownButton.addActionListener((ae) -> onRouteStageDownClicked());

            topRouteStagesPanel.add(routeStageUpButton, new GridBagConstraints(2, 0, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
            topRouteStagesPanel.add(routeStageDownButton, new GridBagConstraints(3, 0, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

            add(topRouteStagesPanel, new GridBagConstraints(1, 0, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        }

        // routes table
        routesDataModel = new RoutesDataModel();
        RoutesColumnModel routesColumnModel = new RoutesColumnModel();

        routesTable = new JTable(routesDataModel, routesColumnModel);
        routesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Single selection, so getSelectedRow is the one row the handlers use as an index into the
        // routes key set.
        routesTable.getSelectionModel().addListSelectionListener(e -> onRoutesTableSelectionChanged());

        JScrollPane routesScroll = new JScrollPane(routesTable);

        JPanel routesScrollPanel = new JPanel(new BorderLayout());
        routesScrollPanel.add(routesScroll, BorderLayout.CENTER);
        // Both table panels have the same preferred width of 300 and equal grid weights, so the
        // two tables share the width evenly. The small height lets the weights decide the vertical
        // size.
        routesScrollPanel.setPreferredSize(new Dimension(300, 10));

        add(routesScrollPanel, new GridBagConstraints(0, 1, 1, 1, 1d, 1d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        // route stages table
        routeStagesDataModel = new RouteStagesDataModel();
        RouteStagesColumnModel routeStagesColumnModel = new RouteStagesColumnModel();

        routeStagesTable = new JTable(routeStagesDataModel, routeStagesColumnModel);
        routeStagesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        routeStagesTable.getSelectionModel().addListSelectionListener(e -> onRouteStagesTableSelectionChanged());

        JScrollPane routeStagesScroll = new JScrollPane(routeStagesTable);

        JPanel routeStagesPanel = new JPanel(new BorderLayout());
        routeStagesPanel.add(routeStagesScroll, BorderLayout.CENTER);
        routeStagesPanel.setPreferredSize(new Dimension(300, 10));

        add(routeStagesPanel, new GridBagConstraints(1, 1, 1, 1, 1d, 1d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        { // edit route panel
            editRoutePanel = new JPanel(new GridBagLayout());
            JLabel routeNameLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Acs.Name"));
            routeNameField = new TextFieldWithContextMenu();
            // Each edit of the name text reaches onParamsChanged, which copies it into activeRoute
            // unless isUpdateIgnore is set.
            routeNameField.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(e -> onParamsChanged()));

            editRoutePanel.add(routeNameLabel, new GridBagConstraints(0, 0, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            editRoutePanel.add(routeNameField, new GridBagConstraints(1, 0, 1, 1, 1d, 0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

            add(editRoutePanel, new GridBagConstraints(0, 2, 1, 1, 1d, 0d, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        }

        { // edit route stage panel
            editRouteStagePanel = new JPanel(new GridBagLayout());
            JLabel routeStageNameLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Acs.Name"));
            routeStageNameField = new TextFieldWithContextMenu();
            routeStageNameField.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(e -> onParamsChanged()));

            editRouteStagePanel.add(routeStageNameLabel, new GridBagConstraints(0, 0, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
            editRouteStagePanel.add(routeStageNameField, new GridBagConstraints(1, 0, 1, 1, 1d, 0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

            JLabel approvingLabel = new JLabel(Common.getStr("ApplEditTab.RouteStage.Approving"));

            editRouteStagePanel.add(approvingLabel, new GridBagConstraints(0, 1, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

            JPanel routeStageRolesPanel = new JPanel(new GridBagLayout());
            // Typed text in this field is never read back. showSelectedRoles fills it, and only
            // the "..." chooser changes the stage's roles.
            routeStageRolesField = new TextFieldWithContextMenu();
            JButton routeStageChooseRolesButton = new JButton("...");
            routeStageChooseRolesButton.addActionListener(e -> onChooseRolesClicked());

            routeStageRolesPanel.add(routeStageRolesField, new GridBagConstraints(0, 0, 1, 1, 1d, 0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
            routeStageRolesPanel.add(routeStageChooseRolesButton, new GridBagConstraints(1, 0, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

            editRouteStagePanel.add(routeStageRolesPanel, new GridBagConstraints(1, 1, 1, 1, 1d, 0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

            routeStageNotifyCreatorCheck = new JCheckBox(Common.getStr("ApplEditTab.RouteStage.NotifyCreator"));
            // Checkbox clicks go through onParamsChanged like the text edits, so the stage's
            // notify flags and modified state update at once.
            routeStageNotifyCreatorCheck.addActionListener((ae) -> onParamsChanged());
            routeStageNotifyRolesCheck = new JCheckBox(Common.getStr("ApplEditTab.RouteStage.NotifyRoles"));
            routeStageNotifyRolesCheck.addActionListener((ae) -> onParamsChanged());

            editRouteStagePanel.add(routeStageNotifyCreatorCheck, new GridBagConstraints(0, 2, 2, 1, 1d, 0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
            editRouteStagePanel.add(routeStageNotifyRolesCheck, new GridBagConstraints(0, 3, 2, 1, 1d, 0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

            add(editRouteStagePanel, new GridBagConstraints(1, 2, 1, 1, 1d, 0d, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        }

        { // apply / discard buttons
            JPanel bottomButtonPanel = new JPanel(new GridBagLayout());
            applyButton = new JButton(Common.getStr("Common.apply"));
            // Both buttons start disabled. onParamsChanged and uploadEditorsState enable them when
            // a modification is detected, and applyChanges and discardChanges disable them first
            // thing.
            applyButton.setEnabled(false);
            applyButton.setPreferredSize(new Dimension(150, 30));
            applyButton.setMinimumSize(new Dimension(150, 30));
            applyButton.setMaximumSize(new Dimension(150, 30));
            applyButton.addActionListener(e -> applyChanges());
            cancelButton = new JButton(Common.getStr("Common.discard"));
            cancelButton.setEnabled(false);
            cancelButton.setPreferredSize(new Dimension(150, 30));
            cancelButton.setMinimumSize(new Dimension(150, 30));
            cancelButton.setMaximumSize(new Dimension(150, 30));
            cancelButton.addActionListener(e -> discardChanges());
            bottomButtonPanel.add(applyButton, new GridBagConstraints(0, 0, 1, 1, 1d, 0d, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            bottomButtonPanel.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 0d, 0d, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

            add(bottomButtonPanel, new GridBagConstraints(1, 3, 1, 1, 0d, 0d, GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        }
    }

    /**
     * Single slot: each addDiscardCallback call replaces the previous callback.
     */
    private Notifier.Callback discardCallback = null;

    public void addDiscardCallback(Notifier.Callback discardCallback) {
        this.discardCallback = discardCallback;
    }

    /**
     * discardChange calls this on every discard, so a callback must have been registered with
     * addDiscardCallback beforehand.
     */
    public void notifyDiscard() {
        discardCallback.call();
    }

    public GuestApplDataHolder getDataHolder() {
        return dataHolder;
    }

    /**
     * Refreshes the copy's roles from the given list, then asks the holder for data errors. With
     * none it returns true. Otherwise it shows the localized header followed by one error per line
     * under the enclosing JDialog and returns false. For example, two errors give header, newline,
     * first, newline, second.
     */
    public boolean validateTab(List<GuestApplDataHolder.Role> roles) {
        dataHolder.updateAllRoles(roles);
        List<GuestApplDataHolder.DataError> dataErrors = dataHolder.getDataErrors();

        if (dataErrors.isEmpty()) { return true; }

        StringBuilder dataErrorsSB = new StringBuilder();
        dataErrorsSB.append(Common.getStr("ApplEditTab.DataErrors"));
        for (GuestApplDataHolder.DataError dataError : dataErrors) {
            dataErrorsSB.append("\n").append(dataError);
        }
        Common.error(SwingUtilities.getAncestorOfClass(JDialog.class, this), dataErrorsSB.toString());
        return false;
    }

    @Override
    public boolean validateData() {
        return true;
    }

    @Override
    public void cfgToPanel() {
        isUpdateIgnore = true;
        dataHolder = Database.getGuestApplDataHolder().derive();
        pendingPlaceUpdates.clear();
        selectedRoute = null;
        selectedRouteStage = null;
        routesDataModel.fireTableDataChanged();
        routeStagesDataModel.fireTableDataChanged();
        updateUI();
        updateControlsState();
        isModifyRouteOrRouteStage = false;
        isUpdateIgnore = false;
    }

    @Override
    public void panelToCfg() {
        flushPendingPlaceUpdates();
        dataHolder.saveToDb();
        Database.getGuestApplDataHolder().commitFrom(dataHolder);
        isModifyRouteOrRouteStage = false;
    }

    /**
     * Tab-wide unsaved flag. checkRouteState and uploadEditorsState set it, discard and load clear
     * it, and containsUnsavedChanges reports it.
     */
    private boolean isModifyRouteOrRouteStage = false;
    private final JButton applyButton;
    private final JButton cancelButton;

    /**
     * Copies the stage editor values into activeRouteStage and decides the stage's isModified by
     * comparing it with the same-id stage in a fresh baseline. The route is marked modified when
     * its name changed or its active stage is modified. checkRouteState then recomputes the tab
     * flag, which drives the two buttons. This path reads selectedRoute.id, so a stage is only
     * active while a route is selected.
     */
    private void onParamsChanged() {
        if (isUpdateIgnore) { return; }
        if (activeRouteStage != null) {
            if (!activeRouteStage.name.equals(routeStageNameField.getText())) {
                activeRouteStage.name = routeStageNameField.getText();
            }
            if (activeRouteStage.isNotifyRoles != routeStageNotifyRolesCheck.isSelected()) {
                activeRouteStage.isNotifyRoles = routeStageNotifyRolesCheck.isSelected();
            }
            if (activeRouteStage.isNotifyCreator != routeStageNotifyCreatorCheck.isSelected()) {
                activeRouteStage.isNotifyCreator = routeStageNotifyCreatorCheck.isSelected();
            }
            // The baseline is derived fresh on each call, so it reflects the last load or save. A
            // newly created stage has no same-id match and keeps the isModified it was given at
            // creation.
            GuestApplDataHolder base = Database.getGuestApplDataHolder().derive();
            GuestApplDataHolder.Route route = base.getRoutesStagesMap().keySet().stream()
                    .filter(e -> e.id == selectedRoute.id)
                    .findFirst()
                    .orElse(null);
            if (route != null) {
                List<GuestApplDataHolder.RouteStage> routeStages = base.getRoutesStagesMap().get(route);
                for (GuestApplDataHolder.RouteStage routeStage : routeStages) {
                    if (routeStage.id == activeRouteStage.id) {
                        activeRouteStage.isModified = !routeStage.equals(activeRouteStage);
                    }
                }
            }
        }
        if (activeRoute != null) {
            // This only sets the flag to true. checkRouteState, called below, recomputes it from
            // the baseline, so typing the original name back clears it.
            if (!activeRoute.name.equals(routeNameField.getText())) {
                activeRoute.name = routeNameField.getText();
                activeRoute.isModified = true;
            }
            if (activeRouteStage != null && activeRouteStage.isModified) {
                activeRoute.isModified = true;
            }
        }

        checkRouteState();

        applyButton.setEnabled(isModifyRouteOrRouteStage);
        cancelButton.setEnabled(isModifyRouteOrRouteStage);
    }

    private void onAddRouteClicked() {
        // When the current route has unsaved or new state, askConfirmForChangeRouteRow is run with
        // the last row index. Adding goes on only when that call took its save-or-discard branch
        // and returned true.
        checkRouteState();
        if (activeRoute != null && (activeRoute.isModified || activeRoute.isNewlyCreated)) {
            if (!askConfirmForChangeRouteRow(routesTable.getRowCount() - 1)) { return; }
        }
        GuestApplDataHolder.Route route = new GuestApplDataHolder.Route();
        route.isNewlyCreated = true;
        route.isModified = true;
        // Default name is the localized route label plus the route count plus one. With 3 routes
        // it is the label followed by " 4".
        route.name = Common.getStr("ApplEditTab.Route") + " " + (dataHolder.getRoutesStagesMap().keySet().size() + 1);
        // An empty stage list is stored so that the stage table and stage count column have
        // something to read for the new route.
        dataHolder.getRoutesStagesMap().put(route, new ArrayList<>());
        routesDataModel.fireTableDataChanged();
        selectedRoute = route;
        selectedRouteStage = null;
        // Selecting programmatically skips the save prompt and refreshes the stage table for the
        // route chosen above.
        changeTableSelectionWithoutConfirm(routesTable, dataHolder.getRoutesStagesMap().keySet().size() - 1);
        changeTableSelectionWithoutConfirm(routeStagesTable, -1);
        uploadEditorsState();
        updateControlsState();
    }

    private void onRemoveRouteClicked() {
        // Removing a route looks up the visit places that reference its id. If any exist, the user
        // must confirm with their list. The route is then dropped from the working copy and every
        // selection reference is cleared.
        if (selectedRoute != null) {
            List<VisitPlace> places = RepositoryProvider.getInstance().getRepository(VisitPlaceRepo.class).getByRouteId(selectedRoute.id);

            if (!places.isEmpty()) {
                String placesString = places.stream().map(String::valueOf).collect(Collectors.joining(", "));
                if (!Common.askConfirm(this, Common.getStr("ApplEditTab.RouteTiedToVisitPlaces", placesString))) { return; }
            }

            dataHolder.removeRoute(selectedRoute);

            // visit places tied to the removed route are detached from it when changes are saved
            for (VisitPlace vp : places) {
                // Builds a detached copy of each place and queues it rather than writing it now.
                // flushPendingPlaceUpdates writes the queue on apply or panelToCfg, and discard or
                // cfgToPanel drops it.
                VisitPlace detachedPlace = new VisitPlace(vp.id, vp.name, vp.description, -1, vp.affectedRules, vp.qrAfterApproval, vp.addAutoInWebForm);
                pendingPlaceUpdates.add(detachedPlace);
            }

            selectedRoute = null;
            activeRoute = null;
            selectedRouteStage = null;
            activeRouteStage = null;
            // Both selections are cleared programmatically. The route listener then sees row -1
            // and does not look up a route by index.
            changeTableSelectionWithoutConfirm(routeStagesTable, -1);
            changeTableSelectionWithoutConfirm(routesTable, -1);
            routesDataModel.fireTableDataChanged();
            routeStagesDataModel.fireTableDataChanged();
            // With no route selected, checkRouteState marks the tab dirty because the route count
            // now differs from the baseline. This enables apply and discard.
            onParamsChanged();
            uploadEditorsState();
            updateControlsState();
        }
    }

    private void onRoutesTableSelectionChanged() {
        // On a user selection, askConfirmForChangeRouteRow resolves the new route and prompts if
        // the previous one is modified. On a programmatic selection only the stage table is
        // refreshed, and selectedRoute stays as the caller set it.
        checkRouteState();

        isUpdateIgnore = true;
        int currentRouteIndex = routesTable.getSelectedRow();
        if (currentRouteIndex != -1) {
            if (isSelectChangeAskConfirm) {
                askConfirmForChangeRouteRow(currentRouteIndex);
            } else {
                routeStagesDataModel.fireTableDataChanged();
            }
        }
        activeRoute = selectedRoute;
        // A new list is built each time so the copy of stage references is not the map's live
        // list, which later edits change.
        activeRouteStageList = new ArrayList<>();
        if (selectedRoute != null) {
            activeRouteStageList.addAll(dataHolder.getRoutesStagesMap().get(selectedRoute));
        }

        checkRouteState();

        // uploadEditorsState resets isUpdateIgnore to false itself, so only the steps before it
        // run with listeners ignored.
        uploadEditorsState();
        updateControlsState();

        isUpdateIgnore = false;
    }

    private boolean askConfirmForChangeRouteRow(int currentRouteIndex) {
        // Maps the table row to a route through the key set's iteration order, the same order
        // RoutesDataModel uses. It then fetches the route by id. For example, row 2 is the third
        // key.
        Set<GuestApplDataHolder.Route> routes = dataHolder.getRoutesStagesMap().keySet();
        GuestApplDataHolder.Route[] routesArray = new GuestApplDataHolder.Route[routes.size()];
        routesArray = routes.toArray(routesArray);
        if (activeRoute != null) {
            // With a modified active route the user chooses save or discard. doClick runs the
            // chosen button's listener synchronously. Afterwards the stage selection is cleared,
            // the new route is picked, and discardChanges rebuilds the copy and button state. Only
            // this branch returns true.
            if (activeRoute.isModified) {
                if (Common.askConfirm(this, Common.getStr("Common.askToSaveModifications.Text"))) {
                    applyButton.doClick();
                } else {
                    cancelButton.doClick();
                }
                selectedRouteStage = null;
                changeTableSelectionWithoutConfirm(routeStagesTable, -1);
                selectedRoute = dataHolder.getRouteByID(routesArray[currentRouteIndex].id);
                routeStagesDataModel.fireTableDataChanged();
                discardChanges();
                return true;
            } else {
                selectedRoute = dataHolder.getRouteByID(routesArray[currentRouteIndex].id);
                routeStagesDataModel.fireTableDataChanged();
            }
        } else {
            selectedRoute = dataHolder.getRouteByID(routesArray[currentRouteIndex].id);
            routeStagesDataModel.fireTableDataChanged();
        }
        return false;
    }

    private void onAddRouteStageClicked() {
        // A stage can only be added under a selected route. If the active stage is modified, the
        // user must go through the save-or-discard prompt first. The route is checked again
        // because that path replaces dataHolder and re-resolves selectedRoute.
        if (selectedRoute == null) { return; }
        if (activeRouteStage != null) {
            if (activeRouteStage.isModified) {
                if (!askConfirmForChangeRouteStageRow(routeStagesTable.getSelectedRow())) { return; }
            }

            if (selectedRoute == null) { return; }
        }

        GuestApplDataHolder.RouteStage routeStage = new GuestApplDataHolder.RouteStage();
        routeStage.isNewlyCreated = true;
        routeStage.isModified = true;
        routeStage.routeId = selectedRoute.id;
        List<GuestApplDataHolder.RouteStage> routeStages = dataHolder.getRoutesStagesMap().get(selectedRoute);
        routeStage.name = Common.getStr("ApplEditTab.RouteStage") + " " + (routeStages.size() + 1);
        // The new stage is appended with idx equal to the old size. With 2 stages it gets idx 2
        // and the localized stage label followed by " 3".
        routeStage.idx = routeStages.size();
        routeStages.add(routeStage);
        isUpdateIgnore = true;
        int iSelectedRoute = routesTable.getSelectedRow();
        // Read from the holder after the append so it is the object now stored in the route's
        // list.
        selectedRouteStage = dataHolder.getLastRouteStageByRoute(selectedRoute);

        // fireTableDataChanged makes JTable drop its selection, so the route row captured above is
        // reselected. The stage count column picks up the new count.
        routesDataModel.fireTableDataChanged();
        changeTableSelectionWithoutConfirm(routesTable, iSelectedRoute);
        routeStagesDataModel.fireTableDataChanged();
        changeTableSelectionWithoutConfirm(routeStagesTable, routeStages.size() - 1);

        checkRouteState();

        isUpdateIgnore = false;
        uploadEditorsState();
        updateControlsState();
    }

    private void checkRouteState() {
        // Recomputes modified flags for the selected route against a fresh baseline. Stages found
        // by id in both lists get isModified from equals, and new stages keep their flag. With no
        // route selected, the tab counts as dirty only when the copy and the baseline hold
        // different numbers of routes.
        if (isUpdateIgnore) { return; }

        GuestApplDataHolder baseHolder = Database.getGuestApplDataHolder().derive();

        if (selectedRoute != null) {
            GuestApplDataHolder.Route currentRoute = selectedRoute;
            GuestApplDataHolder.Route baseRoute = baseHolder.getRoutesStagesMap().keySet()
                    .stream()
                    .filter(e -> e.id == selectedRoute.id)
                    .findFirst().orElse(null);

            List<GuestApplDataHolder.RouteStage> currentRouteStages = dataHolder.getRoutesStagesMap().get(currentRoute);
            List<GuestApplDataHolder.RouteStage> baseRouteStages = baseHolder.getRoutesStagesMap().get(baseRoute);

            // Stage flags are only recomputed when both sides have a non-empty list.
            if (currentRouteStages != null && baseRouteStages != null && !currentRouteStages.isEmpty() && !baseRouteStages.isEmpty()) {
                for (GuestApplDataHolder.RouteStage currentRouteStage : currentRouteStages) {
                    if (baseRouteStages.stream().anyMatch(a -> currentRouteStage.id == a.id)) {
                        GuestApplDataHolder.RouteStage baseRouteStage = baseRouteStages
                                .stream()
                                .filter(a -> currentRouteStage.id == a.id)
                                .findFirst().orElse(null);
                        currentRouteStage.isModified = !currentRouteStage.equals(baseRouteStage);
                    }
                }
            }

            // The route counts as modified if it differs from the baseline, if either stage list
            // is null, if the counts differ, or if any stage is modified. For example, 2 stages in
            // the copy against 3 in the baseline is modified.
            selectedRoute.isModified = !currentRoute.equals(baseRoute) || currentRouteStages == null || baseRouteStages == null ||
                                       currentRouteStages.size() != baseRouteStages.size() ||
                                       (currentRouteStages.stream().anyMatch(rs -> rs.isModified));

            isModifyRouteOrRouteStage = selectedRoute.isModified;
        } else {
            isModifyRouteOrRouteStage = dataHolder.getRoutesStagesMap().size() != baseHolder.getRoutesStagesMap().size();
        }
    }

    private void onRemoveRouteStageClicked() {
        // Requires a selected route, which the remove button's enable rule ensures. The remaining
        // stages get idx renumbered from 0 in list order, so removing the middle of idx 0,1,2
        // leaves 0,1.
        dataHolder.removeRouteStage(selectedRoute, selectedRouteStage);
        int routeStageIdx = 0;
        boolean isModifiedRoute = selectedRoute.isNewlyCreated;
        for (GuestApplDataHolder.RouteStage routeStage : dataHolder.getRoutesStagesMap().get(selectedRoute)) {
            routeStage.idx = routeStageIdx;
            routeStageIdx++;
            // A surviving stage that is not new and equals an entry in the route's selection-time
            // list gets its modified flag cleared. This way only the renumbering of unchanged
            // stages does not count as a change.
            if (activeRouteStageList.contains(routeStage)) {
                for (GuestApplDataHolder.RouteStage r : activeRouteStageList) {
                    if (routeStage.equals(r) && !routeStage.isNewlyCreated) { routeStage.isModified = false; }
                }
            }
            isModifiedRoute = isModifiedRoute || routeStage.isModified;
        }
        // A route is also modified when it is new, when any stage is still modified, or when the
        // baseline holds no route equal to it.
        isModifiedRoute = isModifiedRoute || Database.getGuestApplDataHolder().derive().getRoutesStagesMap().keySet().stream().noneMatch(e -> e.equals(selectedRoute));
        int selectedRouteStageRow = routeStagesTable.getSelectedRow();
        selectedRouteStage = null;
        activeRouteStage = null;
        selectedRoute.isModified = isModifiedRoute;
        isUpdateIgnore = true;
        int selectedRouteRow = routesTable.getSelectedRow();
        routesDataModel.fireTableDataChanged();
        changeTableSelectionWithoutConfirm(routesTable, selectedRouteRow);
        isUpdateIgnore = false;
        routeStagesDataModel.fireTableDataChanged();
        // Keeps the same row if it still exists, otherwise moves to the row before. Removing row 2
        // of 3 leaves 2 rows, the test 2 > 2 fails, and row 1 is selected. Removing row 0 of 3
        // keeps row 0. The stage selection listener then replaces the first-stage preset with the
        // stage at that row.
        if (routeStagesTable.getRowCount() != 0) {
            selectedRouteStage = dataHolder.getFirstRouteStageByRoute(selectedRoute);
            activeRouteStage = dataHolder.getFirstRouteStageByRoute(selectedRoute);
            if (routeStagesTable.getRowCount() > selectedRouteStageRow) { selectedRouteStageRow++; }
            changeTableSelectionWithoutConfirm(routeStagesTable, --selectedRouteStageRow);
        }
        uploadEditorsState();
        updateControlsState();
    }

    private void onRouteStageUpClicked() {
        // Swaps the selected stage with the one above it, both in list position and in their idx
        // values, and marks both modified. For example, A(idx 0), B(idx 1) with B at row 1 becomes
        // B(idx 0), A(idx 1) with row 0 selected.
        if (selectedRoute == null || selectedRouteStage == null) { return; }
        int currentRouteStageIndex = routeStagesTable.getSelectedRow();
        if (currentRouteStageIndex == -1) { return; }
        if (currentRouteStageIndex == 0) { return; }
        List<GuestApplDataHolder.RouteStage> routeStagesList = dataHolder.getRoutesStagesMap().get(selectedRoute);
        GuestApplDataHolder.RouteStage[] routeStagesArray = new GuestApplDataHolder.RouteStage[routeStagesList.size()];
        routeStagesArray = routeStagesList.toArray(routeStagesArray);
        GuestApplDataHolder.RouteStage routeStageTmp = routeStagesArray[currentRouteStageIndex - 1];
        int routeStageIdxTmp = selectedRouteStage.idx;
        selectedRouteStage.idx = routeStageTmp.idx;
        selectedRouteStage.isModified = true;
        routeStagesArray[currentRouteStageIndex - 1] = selectedRouteStage;
        routeStageTmp.idx = routeStageIdxTmp;
        routeStageTmp.isModified = true;
        routeStagesArray[currentRouteStageIndex] = routeStageTmp;
        // The list's contents are replaced in place so the map keeps the same list object for this
        // route.
        routeStagesList.clear();
        routeStagesList.addAll(Arrays.asList(routeStagesArray));
        isUpdateIgnore = true;
        routeStagesDataModel.fireTableDataChanged();
        changeTableSelectionWithoutConfirm(routeStagesTable, currentRouteStageIndex - 1);
        isUpdateIgnore = false;
        uploadEditorsState();
        // Runs after the editors are reloaded so that checkRouteState and the apply and discard
        // buttons reflect the swap.
        onParamsChanged();
    }

    private void onRouteStageDownClicked() {
        // Mirror of the up move. The last row cannot move down, and the stage below swaps idx and
        // position with the selected one.
        if (selectedRoute == null || selectedRouteStage == null) { return; }
        int currentRouteStageIndex = routeStagesTable.getSelectedRow();
        if (currentRouteStageIndex == -1) { return; }
        if (currentRouteStageIndex == dataHolder.getRoutesStagesMap().get(selectedRoute).size() - 1) { return; }
        List<GuestApplDataHolder.RouteStage> routeStagesList = dataHolder.getRoutesStagesMap().get(selectedRoute);
        GuestApplDataHolder.RouteStage[] routeStagesArray = new GuestApplDataHolder.RouteStage[routeStagesList.size()];
        routeStagesArray = routeStagesList.toArray(routeStagesArray);
        GuestApplDataHolder.RouteStage routeStageTmp = routeStagesArray[currentRouteStageIndex + 1];
        int routeStageIdxTmp = selectedRouteStage.idx;
        selectedRouteStage.idx = routeStageTmp.idx;
        selectedRouteStage.isModified = true;
        routeStagesArray[currentRouteStageIndex + 1] = selectedRouteStage;
        routeStageTmp.idx = routeStageIdxTmp;
        routeStageTmp.isModified = true;
        routeStagesArray[currentRouteStageIndex] = routeStageTmp;
        routeStagesList.clear();
        routeStagesList.addAll(Arrays.asList(routeStagesArray));
        isUpdateIgnore = true;
        routeStagesDataModel.fireTableDataChanged();
        changeTableSelectionWithoutConfirm(routeStagesTable, currentRouteStageIndex + 1);
        isUpdateIgnore = false;
        uploadEditorsState();
        onParamsChanged();
    }

    private boolean askConfirmForChangeRouteStageRow(int iCurrentRouteStageIndex) {
        // Stage counterpart of askConfirmForChangeRouteRow. After apply or discard the copy is
        // reloaded and the route's list may be shorter, so the index is bounds-checked there.
        // Other branches index directly and just switch the selected stage.
        if (activeRouteStage != null) {
            if (activeRouteStage.isModified) {
                if (Common.askConfirm(this, Common.getStr("Common.askToSaveModifications.Text"))) {
                    applyButton.doClick();
                } else {
                    cancelButton.doClick();
                }

                List<GuestApplDataHolder.RouteStage> stages = selectedRoute != null ? dataHolder.getRoutesStagesMap().get(selectedRoute) : null;
                selectedRouteStage = stages != null && iCurrentRouteStageIndex >= 0 && iCurrentRouteStageIndex < stages.size() ? stages.get(iCurrentRouteStageIndex) : null;
                discardChanges();
                return true;
            } else {
                selectedRouteStage = dataHolder.getRoutesStagesMap().get(selectedRoute).get(iCurrentRouteStageIndex);
            }
        } else {
            selectedRouteStage = dataHolder.getRoutesStagesMap().get(selectedRoute).get(iCurrentRouteStageIndex);
        }
        return false;
    }

    private void onRouteStagesTableSelectionChanged() {
        // No-op without a route. A user selection prompts only while the tab holds unsaved
        // changes. Programmatic selections just set the stage from the row.
        if (selectedRoute == null) { return; }

        isUpdateIgnore = true;
        int currentRouteStageIndex = routeStagesTable.getSelectedRow();
        selectedRouteStage = null;
        if (currentRouteStageIndex != -1) {
            selectedRouteStage = dataHolder.getRoutesStagesMap().get(selectedRoute).get(currentRouteStageIndex);
            if (isSelectChangeAskConfirm && isModifyRouteOrRouteStage) {
                askConfirmForChangeRouteStageRow(currentRouteStageIndex);
            }
        }
        activeRouteStage = selectedRouteStage;

        if (currentRouteStageIndex >= 0) {
            routeStagesTable.getSelectedRow();
        }

        uploadEditorsState();
        updateControlsState();

        isUpdateIgnore = false;
    }

    private void applyChange() {
        // Copies the route name and the active stage's editor values into the working copy and
        // marks both modified. A single leading '$' is stripped, so "$Main" becomes "Main". The
        // row selections are then restored, but only where the row still exists.
        isUpdateIgnore = true;
        int selectedRouteRow = routesTable.getSelectedRow();
        if (selectedRoute != null) {
            selectedRoute.isModified = true;
            // The setText here fires the document listener, but isUpdateIgnore is true, so
            // onParamsChanged returns at once.
            if (!routeNameField.getText().isEmpty() && routeNameField.getText().charAt(0) == '$') { routeNameField.setText(routeNameField.getText().substring(1)); }
            selectedRoute.name = routeNameField.getText();
        }
        int selectedRouteStageRow = routeStagesTable.getSelectedRow();
        if (activeRouteStage != null) {
            if (!routeStageNameField.getText().isEmpty() && routeStageNameField.getText().charAt(0) == '$') { routeStageNameField.setText(routeStageNameField.getText().substring(1)); }
            activeRouteStage.isModified = true;
            activeRouteStage.name = routeStageNameField.getText();
            activeRouteStage.isNotifyCreator = routeStageNotifyCreatorCheck.isSelected();
            activeRouteStage.isNotifyRoles = routeStageNotifyRolesCheck.isSelected();
        }

        routesDataModel.fireTableDataChanged();
        if (selectedRouteRow != -1 && selectedRouteRow < dataHolder.getRoutesStagesMap().keySet().size()) {
            changeTableSelectionWithoutConfirm(routesTable, selectedRouteRow);
        }
        routeStagesDataModel.fireTableDataChanged();
        if (selectedRoute != null && (selectedRouteStageRow != -1 && selectedRouteStageRow < dataHolder.getRoutesStagesMap().get(selectedRoute).size())) {
            changeTableSelectionWithoutConfirm(routeStagesTable, selectedRouteStageRow);
        }

        // Saving notifies listeners, writes queued places and the routes, reloads the shared
        // holder from the database and derives a new copy. The selected route and stage are then
        // found again by id, with 0 when none was selected.
        if (validateData()) {
            notifyNotifierListeners();
            flushPendingPlaceUpdates();
            dataHolder.saveToDb();
            isUpdateIgnore = false;
            // Ids and rows are captured before dataHolder is replaced, since the old objects are
            // not in the new copy.
            int selectedRouteId = selectedRoute != null ? selectedRoute.id : 0;
            int selectedRouteStageId = selectedRouteStage != null ? selectedRouteStage.id : 0;
            int rr = routesTable.getSelectedRow();
            int rsr = routeStagesTable.getSelectedRow();
            Database.getGuestApplDataHolder().updateFromDb();
            dataHolder = Database.getGuestApplDataHolder().derive();
            selectedRoute = dataHolder.getRouteByID(selectedRouteId);
            selectedRouteStage = dataHolder.getRouteStageByRouteAndRSId(selectedRoute, selectedRouteStageId);
            activeRoute = selectedRoute;
            activeRouteStage = selectedRouteStage;
            isUpdateIgnore = true;
            changeTableSelectionWithoutConfirm(routesTable, rr);
            changeTableSelectionWithoutConfirm(routeStagesTable, rsr);
            isUpdateIgnore = false;
        }
        uploadEditorsState();
        updateControlsState();
    }

    @Override
    public void discardChanges() {
        applyButton.setEnabled(false);
        cancelButton.setEnabled(false);
        discardChange();
    }

    @Override
    public void applyChanges() {
        applyButton.setEnabled(false);
        cancelButton.setEnabled(false);
        applyChange();
    }

    public void discardChange() {
        // Captures the selected ids and rows, reloads the shared holder, re-derives the copy and
        // drops queued place detachments, then restores the selection by id. For a newly created
        // route the rows are -1, since it does not survive the reload.
        isUpdateIgnore = true;
        int tempRouteId = selectedRoute != null ? selectedRoute.id : -1;
        int tempRouteStageId = selectedRouteStage != null ? selectedRouteStage.id : -1;
        int activeRouteRow = selectedRoute != null && !selectedRoute.isNewlyCreated ? routesTable.getSelectedRow() : -1;
        int activeRouteStageRow = selectedRoute != null && !selectedRoute.isNewlyCreated ? routeStagesTable.getSelectedRow() : -1;
        if (activeRouteStage != null) { activeRouteStage.isModified = false; }
        if (activeRoute != null) { activeRoute.isModified = false; }
        routesDataModel.fireTableDataChanged();
        routeStagesDataModel.fireTableDataChanged();
        Database.getGuestApplDataHolder().updateFromDb();
        dataHolder = Database.getGuestApplDataHolder().derive();
        pendingPlaceUpdates.clear();
        notifyDiscard();
        selectedRoute = tempRouteId >= 0 ? dataHolder.getRouteByID(tempRouteId) : null;
        selectedRouteStage = selectedRoute != null && tempRouteStageId >= 0 ? dataHolder.getRouteStageByRouteAndRSId(selectedRoute, tempRouteStageId) : null;
        // Clamps the old rows to the new row counts. Row 4 with 3 rows left steps to 3 and then 2.
        // With no rows left it reaches -1, which clears the selection.
        while (activeRouteRow >= routesTable.getRowCount()) { activeRouteRow--; }
        while (activeRouteStageRow >= routeStagesTable.getRowCount()) { activeRouteStageRow--; }
        changeTableSelectionWithoutConfirm(routesTable, activeRouteRow);
        changeTableSelectionWithoutConfirm(routeStagesTable, activeRouteStageRow);
        activeRoute = selectedRoute;
        activeRouteStage = selectedRouteStage;
        isUpdateIgnore = false;
        uploadEditorsState();
        updateControlsState();
        isModifyRouteOrRouteStage = false;
    }

    private void updateControlsState() {
        // Derives button enable states from the current selection. For example, with 3 stages and
        // row 2 selected, up is enabled (2 > 0) and down is disabled (2 is not below 2).
        int currentRouteStageIndex = routeStagesTable.getSelectedRow();
        addRouteStageButton.setEnabled(selectedRoute != null);
        removeRouteStageButton.setEnabled(selectedRoute != null && selectedRouteStage != null && currentRouteStageIndex != -1);

        routeStageUpButton.setEnabled(selectedRoute != null && currentRouteStageIndex > 0);
        routeStageDownButton.setEnabled(selectedRoute != null && currentRouteStageIndex != -1 && currentRouteStageIndex < dataHolder.getRoutesStagesMap().get(selectedRoute).size() - 1);

        addRouteButton.setEnabled(true);
        removeRouteButton.setEnabled(selectedRoute != null);

        editRoutePanel.setVisible(selectedRoute != null);
        editRouteStagePanel.setVisible(selectedRouteStage != null);
    }

    private void uploadEditorsState() {
        // Fills the editors from selectedRoute and selectedRouteStage, or blanks them, under
        // isUpdateIgnore so the listeners skip the writes. The flag is released before
        // checkRouteState so that the check actually runs. The combined route and stage flags then
        // decide the unsaved state and the buttons.
        isUpdateIgnore = true;
        if (selectedRoute != null) {
            routeNameField.setText(selectedRoute.name);
        } else {
            routeNameField.setText("");
        }

        if (selectedRouteStage == null) {
            routeStageNameField.setText("");
            routeStageRolesField.setText("");
            routeStageNotifyCreatorCheck.setSelected(false);
            routeStageNotifyRolesCheck.setSelected(false);
        } else {
            routeStageNameField.setText(selectedRouteStage.name);
            showSelectedRoles();

            routeStageNotifyCreatorCheck.setSelected(selectedRouteStage.isNotifyCreator);
            routeStageNotifyRolesCheck.setSelected(selectedRouteStage.isNotifyRoles);
        }

        isUpdateIgnore = false;

        editRoutePanel.setVisible(selectedRoute != null);
        editRouteStagePanel.setVisible(selectedRouteStage != null);

        checkRouteState();

        boolean routesWasChanged = isRoutesWasChanged();

        isModifyRouteOrRouteStage = routesWasChanged;
        applyButton.setEnabled(routesWasChanged);
        cancelButton.setEnabled(routesWasChanged);
    }

    private void onChooseRolesClicked() {
        // Opens the chooser with all roles and the stage's current ones, and replaces the stage's
        // roles with the result. The stage is marked modified, and onParamsChanged refreshes the
        // button state.
        if (selectedRouteStage == null || isUpdateIgnore) { return; }
        Set<GuestApplDataHolder.Role> result = ObjectsChooser.execute(SwingUtilities.getWindowAncestor(this), dataHolder.getRoles(), selectedRouteStage.rolesList);
        selectedRouteStage.rolesList.clear();
        selectedRouteStage.rolesList.addAll(result);
        selectedRouteStage.isModified = true;
        showSelectedRoles();
        onParamsChanged();
    }

    private void showSelectedRoles() {
        // Joins the stage's role names with ", ", so roles A and B give "A, B". The tooltip shows
        // the same text and is null when the list is empty.
        if (selectedRouteStage == null) {
            routeStageRolesField.setText(null);
            routeStageRolesField.setToolTipText(null);
            return;
        }
        StringBuilder rolesSelectedSB = new StringBuilder();
        for (GuestApplDataHolder.Role role : selectedRouteStage.rolesList) {
            if (!rolesSelectedSB.toString().isEmpty()) {
                rolesSelectedSB.append(", ");
            }
            rolesSelectedSB.append(role.name);
        }
        String rolesSelected = rolesSelectedSB.toString();
        routeStageRolesField.setText(rolesSelected);
        routeStageRolesField.setToolTipText(rolesSelected.isEmpty() ? null : rolesSelected);
    }

    public void onRolesUpdate(List<GuestApplDataHolder.Role> roles) {
        // Pushes the new role list into the copy, saves everything through panelToCfg, and reloads
        // with cfgToPanel. Pending edits are saved too and the selection is cleared.
        dataHolder.updateAllRoles(roles);
        panelToCfg();
        cfgToPanel();
    }

    /**
     * Rows are the routes in key-set iteration order. Column 1 returns the Route object, shown
     * through its toString by the default renderer, and column 2 its stage count. Only the columns
     * bound in RoutesColumnModel are displayed, whatever count is reported here.
     */
    private class RoutesDataModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return dataHolder.getRoutesStagesMap().keySet().size();
        }

        @Override
        public int getColumnCount() {
            return 100;
        }

        @Override
        public String getColumnName(int columnIndex) {
            return "";
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (rowIndex < dataHolder.getRoutesStagesMap().keySet().size()) {
                // The array is rebuilt on each cell read so that row indexes always follow the
                // map's current iteration order.
                Set<GuestApplDataHolder.Route> routes = dataHolder.getRoutesStagesMap().keySet();
                GuestApplDataHolder.Route[] routesArray = new GuestApplDataHolder.Route[routes.size()];
                routesArray = routes.toArray(routesArray);
                if (columnIndex == 1) {
                    return routesArray[rowIndex];
                } else if (columnIndex == 2) {
                    return dataHolder.getRoutesStagesMap().get(routesArray[rowIndex]).size();
                }
            }
            return "";
        }
    }

    private static class RoutesColumnModel extends DefaultTableColumnModel {

        public RoutesColumnModel() {
            // Binds model columns 1 and 2. The preferred widths of 2000 and 1000 divide the table
            // width roughly 2:1 between name and stage count.
            TableColumn column = new TableColumn(1, 200, new DefaultTableCellRenderer(), new DefaultCellEditor(new TextFieldWithContextMenu()));
            column.setHeaderValue(Common.getStr("ApplEditTab.Route"));
            column.setPreferredWidth(2000);
            addColumn(column);

            column = new TableColumn(2, 200, new DefaultTableCellRenderer(), new DefaultCellEditor(new TextFieldWithContextMenu()));
            column.setHeaderValue(Common.getStr("ApplEditTab.Route.StagesCount"));
            column.setPreferredWidth(1000);
            addColumn(column);
        }
    }

    private class RouteStagesDataModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            if (selectedRoute != null) {
                List<GuestApplDataHolder.RouteStage> routeStages = dataHolder.getRoutesStagesMap().get(selectedRoute);
                if (routeStages == null) { return 0; } else
                return routeStages.size();
            } else
                return 0;
        }

        @Override
        public int getColumnCount() {
            return 100;
        }

        @Override
        public String getColumnName(int columnIndex) {
            return "";
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex == 1 && selectedRoute != null) {
                ArrayList<GuestApplDataHolder.RouteStage> xRouteStages = dataHolder.getRoutesStagesMap().get(selectedRoute);
                if (xRouteStages == null) { return null; } else
                return xRouteStages.get(rowIndex);
            }
            return null;
        }
    }

    private static class RouteStagesColumnModel extends DefaultTableColumnModel {

        public RouteStagesColumnModel() {
            // Single visible column bound to model index 1, the stage object.
            TableColumn column = new TableColumn(1, 200, new DefaultTableCellRenderer(), new DefaultCellEditor(new TextFieldWithContextMenu()));
            column.setHeaderValue(Common.getStr("ApplEditTab.RouteStage"));
            column.setPreferredWidth(2000);
            addColumn(column);
        }
    }

    private void flushPendingPlaceUpdates() {
        // Writes each queued place through the repository, then empties the queue so a later apply
        // does not write them again.
        for (VisitPlace vp : pendingPlaceUpdates) {
            RepositoryProvider.getInstance().getRepository(VisitPlaceRepo.class).updatePlace(vp);
        }
        pendingPlaceUpdates.clear();
    }

    private boolean isRoutesWasChanged() {
        // True when any route or stage in the copy is flagged modified. Otherwise it returns the
        // current tab flag, so a dirty state from checkRouteState, such as a changed route count
        // after a removal, is kept.
        for (GuestApplDataHolder.Route route : dataHolder.getRoutesStagesMap().keySet()) {
            if (route.isModified) { return true; }
            for (GuestApplDataHolder.RouteStage routeStage : dataHolder.getRoutesStagesMap().get(route)) {
                if (routeStage.isModified) { return true; }
            }
        }
        return isModifyRouteOrRouteStage;
    }

    @Override
    public boolean containsUnsavedChanges() {
        return isModifyRouteOrRouteStage;
    }

    private void changeTableSelectionWithoutConfirm(JTable table, int selection) {
        // Selection listeners run synchronously inside clearSelection and setRowSelectionInterval,
        // so they see isSelectChangeAskConfirm as false and skip prompts. A negative row clears
        // the selection. A non-negative row must be below the row count, or JTable throws
        // IllegalArgumentException.
        isSelectChangeAskConfirm = false;
        if (selection < 0) {
            table.clearSelection();
        } else {
            table.setRowSelectionInterval(selection, selection);
        }
        isSelectChangeAskConfirm = true;
    }

}

/*
 * Edits one visit place in a form: a name, a description, an approval route picked from a combo
 * box, a set of rule ids chosen in a separate dialog, and two flags. setDataImplementation copies
 * an entity into the controls, and getData builds a new VisitPlace from them while keeping the
 * loaded entity's id. Every control change calls notifyNotifierListeners, so an enclosing editor
 * can track unsaved edits. The route list is read from the shared guest-application data holder
 * and rebuilt whenever that holder notifies or new data is loaded.
 */
package com.zennenia.tc.param.appl.visitplaces;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.VisitPlace;
import com.zennenia.tc.guestappl.GuestApplDataHolder;
import com.zennenia.tc.rules.RulesDialogEx;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.LimitedTextField;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;
import com.zennenia.tc.ui_tools.AutoResizingTextGridArea;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class VisitPlaceEditor extends SwingPanelDataEditor<VisitPlace> {
    /**
     * Shared holder of route data loaded from the database; the constructor subscribes to it, and
     * updateRoutes reads its route keys.
     */
    private final GuestApplDataHolder routeData = Database.getGuestApplDataHolder();

    private final LimitedTextField nameTextField;
    private final AutoResizingTextGridArea descriptionField;
    /**
     * Placeholder entry for "no route" with id -1. updateRoutes always adds it as the first combo
     * item, so getData yields -1 when it is selected.
     */
    private final GuestApplDataHolder.Route defaultRouteComboItem;
    private final FilterableComboBox routeCombo;

    private final JCheckBox qrAfterApprovalCheckBox;
    private final JCheckBox addCarInWebFormCheckBox;
    /**
     * Rule ids chosen for this place. This class only ever replaces the set, with the entity's
     * set, an empty set or the dialog's result, and never adds to it. That is why the immutable
     * empty set is enough when no place is loaded.
     */
    private Set<Integer> rulesIds = new HashSet<>();


    /**
     * Lays out labels in column 0 and controls in column 1, one row per field from row 0 to row 5,
     * then wires the change listeners.
     */
    public VisitPlaceEditor() {
        setLayout(new GridBagLayout());

        JLabel nameLabel = new JLabel(Common.getStr("Common.Name"));
        nameTextField = new LimitedTextField(255);
        add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        add(nameTextField, new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        JLabel descriptionLabel = new JLabel(Common.getStr("Common.Description"));
        descriptionField = new AutoResizingTextGridArea(2_000, true);
        // Gives the description area the same font as the name field so that both inputs look
        // alike.
        descriptionField.setFont(nameTextField.getFont());

        add(descriptionLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        add(descriptionField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));


        // Must exist before updateRoutes runs below, because that method adds it to the combo
        // first.
        defaultRouteComboItem = new GuestApplDataHolder.Route();
        defaultRouteComboItem.id = -1;
        defaultRouteComboItem.name = Common.getStr("VisitPlaceEditor.EmptyRoute");

        JLabel routeLabel = new JLabel(Common.getStr("VisitPlaceEditor.Route"));
        routeCombo = new FilterableComboBox();
        // Rebuilds the combo whenever the route data changes elsewhere, then fills it once now.
        routeData.addNotifierListener(this::updateRoutes);
        updateRoutes();
        add(routeLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        add(routeCombo, new GridBagConstraints(1, 2, 2, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));


        JLabel affectedRulesLabel = new JLabel(Common.getStr("VisitPlaceEditor.Rules"));
        JButton affectedRulesSelectionButton = new JButton(Common.getStr("VisitPlaceEditor.SetRules"));
        add(affectedRulesLabel, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        add(affectedRulesSelectionButton, new GridBagConstraints(1, 3, 2, 1, 1.0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));


        JLabel qrAfterApprovalLabel = new JLabel(Common.getStr("VisitPlaceEditor.QrAfterApproval"));
        qrAfterApprovalCheckBox = new JCheckBox();
        add(qrAfterApprovalLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        add(qrAfterApprovalCheckBox, new GridBagConstraints(1, 4, 2, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        JLabel addCarInWebFormLabel = new JLabel(Common.getStr("VisitPlaceEditor.AddAutoInWebForm"));
        addCarInWebFormCheckBox = new JCheckBox();
        add(addCarInWebFormLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        add(addCarInWebFormCheckBox, new GridBagConstraints(1, 5, 2, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        // An edit in any control is forwarded as a change notification. The rules button instead
        // opens the dialog, which notifies only when the user confirms.
        nameTextField.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(e -> notifyNotifierListeners()));
        descriptionField.addNotifierListener(this::notifyNotifierListeners);
        routeCombo.addItemListener(e -> notifyNotifierListeners());
        affectedRulesSelectionButton.addActionListener(e -> onAffectedRulesClick());
        qrAfterApprovalCheckBox.addChangeListener(e -> notifyNotifierListeners());
        addCarInWebFormCheckBox.addChangeListener(e -> notifyNotifierListeners());

    }


    @Override
    public void setDataImplementation(VisitPlace data) {
        // With null input, every control is reset: empty text, no rules, both flags off and the
        // route combo on the placeholder.
        if (data != null) {
            nameTextField.setText(data.name);
            descriptionField.setData(data.description);
            // Rebuilding the routes also reselects the route that matches the loaded place's
            // approvalRouteId.
            updateRoutes();
            rulesIds = data.affectedRules;
            qrAfterApprovalCheckBox.setSelected(data.qrAfterApproval);
            addCarInWebFormCheckBox.setSelected(data.addAutoInWebForm);
        } else {
            nameTextField.setText("");
            descriptionField.setData("");
            updateRoutes();
            rulesIds = Collections.emptySet();
            qrAfterApprovalCheckBox.setSelected(false);
            addCarInWebFormCheckBox.setSelected(false);
        }
    }

    @Override
    public VisitPlace getData() throws IncompleteEntityException {
        // A name made only of spaces counts as empty and is rejected; an accepted name is stored
        // untrimmed.
        if (nameTextField.getText().trim().isEmpty())
            throw new IncompleteEntityException(Common.getStr("VisitPlace.EmptyName"));

        // Keeps the id of the place being edited, or null for a new one. The route id is -1 when
        // nothing or the placeholder is selected; selecting a route with id 7 stores 7.
        return new VisitPlace(data != null ? data.id : null,
                nameTextField.getText(),
                descriptionField.getData(),
                routeCombo.getSelectedItem() != null ? ((GuestApplDataHolder.Route) routeCombo.getSelectedItem()).id : -1,
                rulesIds,
                qrAfterApprovalCheckBox.isSelected(),
                addCarInWebFormCheckBox.isSelected());
    }


    /**
     * Clears the combo, adds the placeholder, reloads route data from the database and adds each
     * route key. It then selects the route whose id equals the loaded place's approvalRouteId and
     * falls back to the placeholder otherwise. For example, approvalRouteId 12 with only routes 3
     * and 5 selects the placeholder.
     */
    private void updateRoutes() {
        routeCombo.removeAllItems();
        routeCombo.addItem(defaultRouteComboItem);
        routeData.updateFromDb();
        routeData.getRoutesStagesMap().keySet().forEach(routeCombo::addItem);
        if (data != null) {
            Optional<GuestApplDataHolder.Route> selectedRoute = routeData.getRoutesStagesMap().keySet().stream().filter(route -> route.id == data.approvalRouteId).findFirst();
            if (selectedRoute.isPresent())
                routeCombo.setSelectedItem(selectedRoute.get());
            else
                routeCombo.setSelectedItem(defaultRouteComboItem);
        } else
            routeCombo.setSelectedItem(defaultRouteComboItem);
    }

    /**
     * Opens the rules dialog preloaded with the current ids. Only when execute returns true are
     * the chosen ids taken and listeners notified, so cancelling leaves rulesIds unchanged.
     */
    private void onAffectedRulesClick() {
        RulesDialogEx rulesSelectionDialog = RulesDialogEx.forVisitPlaceEditor(MainWindow.get(), Common.getStr("VisitPlaceEditor.SetRules.Title"), rulesIds);
        if (rulesSelectionDialog.execute()) {
            rulesIds = rulesSelectionDialog.getSelectedRulesIDs();
            notifyNotifierListeners();
        }
    }
}

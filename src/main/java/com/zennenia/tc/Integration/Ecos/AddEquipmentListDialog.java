/*
 * Dialog that creates a named equipment list for one device and lets the user pick that device's
 * equipment for it. The constructor lays out a required name field and an EquipmentsSetEditor
 * typed by the device's equipment type. It then calls loadAllItems, which fills the editor with
 * every item the data holder returns for the device id. execute shows the dialog. If OK closed it,
 * execute returns a pair of the new list (id -1, stripped name, device id) and the editor's second
 * list; otherwise it returns null.
 */
package com.zennenia.tc.Integration.Ecos;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Ecos.tools.database.EcosEquipmentDataHolderOperatorRightsAware;
import com.zennenia.tc.Integration.Ecos.tools.editor.EquipmentsSetEditor;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.tools.validation.EmptyValidator;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.bridj.util.Pair;

public class AddEquipmentListDialog extends TCDialog {
    private static final Dimension confirmButtonSize = new Dimension(120, 25);
    /**
     * The holder that loadAllItems queries for the device's equipment.
     */
    private final EcosEquipmentDataHolderOperatorRightsAware ecosEquipmentDataHolder = EcosEquipmentDataHolderOperatorRightsAware.getInstance();
    private final RestrictedField nameField;
    private final EquipmentsSetEditor equipmentsSetEditor;
    /**
     * Kept for loadAllItems and for the device id stored in the returned list.
     */
    private final EcosDeviceOverviewData ecosDevice;
    private boolean okResult = false;

    private AddEquipmentListDialog(EcosDeviceOverviewData ecosDevice) {
        // The title key depends on the equipment type: the type's enum constant name is
        // lowercased, passed through Common.capitalize and appended to the base key, so each
        // equipment type needs its own title string.
        super(Common.getStr("Ecos.StorageSystemsTab.EquipmentLists.AddDialog.Title." + Common.capitalize(EquipmentType.mapDeviceTypeToEquipmentType(ecosDevice.getDeviceType()).name().toLowerCase())));
        this.ecosDevice = ecosDevice;
        setSize(770, 625);
        center();
        setLayout(new GridBagLayout());

        final JLabel nameLabel = new JLabel(Common.getStr("Ecos.StorageSystemsTab.EquipmentLists.AddDialog.ListName") + ":");
        nameField = new RestrictedField(EquipmentList.NAME_MAX_LENGTH);
        nameField.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(e -> {
            if (nameField.getText().isEmpty()) {
                nameField.setBorder(BorderFactory.createLineBorder(ColorHandler.BorderColor.ERROR.getColor()));
            } else {
                nameField.setBorder(BorderFactory.createLineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
            }
        }));
        final EmptyValidator nameValidator = new EmptyValidator(EquipmentList.NAME_MAX_LENGTH);
        nameValidator.bindTo(nameField);
        final JPanel namePanel = new JPanel(new GridBagLayout());
        namePanel.add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        namePanel.add(nameField, new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        // The editor is typed with the same device-type mapping as the title, so the title and the
        // editor agree on the equipment type.
        equipmentsSetEditor = new EquipmentsSetEditor(EquipmentType.mapDeviceTypeToEquipmentType(ecosDevice.getDeviceType()));
        final JPanel setEditorPanel = new JPanel(new GridBagLayout());
        setEditorPanel.add(equipmentsSetEditor, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        final JButton okButton = new JButton(Common.getStr("Common.ok"));
        okButton.setMinimumSize(confirmButtonSize);
        okButton.setPreferredSize(confirmButtonSize);
        okButton.addActionListener(e -> {
            // An empty name keeps the dialog open with an error, and okResult stays false.
            if (nameField.getText().isEmpty()) {
                Common.error(this, Common.getStr("Ecos.StorageSystemsTab.EquipmentLists.AddDialog.ListName.Prompt"));
                return;
            }
            okResult = true;
            dispose();
        });
        final JButton cancelButton = new JButton(Common.getStr("Common.cancel"));
        cancelButton.setMinimumSize(confirmButtonSize);
        cancelButton.setPreferredSize(confirmButtonSize);
        cancelButton.addActionListener(e -> {
            okResult = false;
            dispose();
        });
        final JPanel confirmButtonsPanel = new JPanel(new GridBagLayout());
        confirmButtonsPanel.add(okButton, new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        confirmButtonsPanel.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));

        add(namePanel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Only the editor row has weighty 1, so it takes all the extra height of the 770 by 625
        // window.
        add(setEditorPanel, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        add(confirmButtonsPanel, new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.NORTHEAST,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        // Runs last, after equipmentsSetEditor exists, because it writes straight into that
        // editor.
        loadAllItems();
    }

    public static Pair<EquipmentList, List<Equipment>> execute(EcosDeviceOverviewData ecosDevice) {
        final AddEquipmentListDialog dialog = new AddEquipmentListDialog(ecosDevice);
        dialog.setVisible(true);
        if (dialog.okResult) {
            // Returns the second element of the editor's data pair, which loadAllItems starts as
            // an empty list, so it holds what the user chose. The name is stripped after the
            // emptiness check has already passed.
            return new Pair<>(new EquipmentList(-1, dialog.nameField.getText().strip(), dialog.ecosDevice.getId()), dialog.equipmentsSetEditor.getData().getSecond());
        } else {
            return null;
        }
    }

    private void loadAllItems() {
        // Items must be Comparable for naturalOrder. toList yields an unmodifiable list, so the
        // editor receives the items sorted, and any attempt to modify that list in place throws.
        final List<Equipment> items = ecosEquipmentDataHolder.findAllByDeviceId(ecosDevice.getId()).stream().sorted(Comparator.naturalOrder()).toList();
        // The first element is the full candidate list; the second is the initially empty chosen
        // list that execute returns.
        equipmentsSetEditor.setData(new Pair<>(items, new LinkedList<>()));
    }
}

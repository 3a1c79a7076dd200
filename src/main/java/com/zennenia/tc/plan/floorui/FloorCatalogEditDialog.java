/*
 * Shows a dialog for renaming a plan catalog and moving it under another catalog, and hands the
 * edited object back to the caller. A static execute fills the fields from the catalog through
 * floorToPanel, shows the dialog, and then returns editingCatalog: the same object changed in
 * place after OK, or null after Cancel or closing the window. The parent button opens a tree
 * chooser that lists catalogs only. checkMove vets each pick, and a pick is held in chosenParent
 * until OK writes it onto the catalog. Nothing in this dialog saves to the database.
 */
package com.zennenia.tc.plan.floorui;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.param.operatorrights.chooser.TreeUtils;
import com.zennenia.tc.plan.objects.PlanDataHolder;
import com.zennenia.tc.plan.objects.PlanFloor;
import com.zennenia.tc.tools.editor.choosers.SimpleObjectChooser;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;
import com.zennenia.tc.users.ActiveUser;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class FloorCatalogEditDialog extends TCDialog {
    private final JTextField nameField;
    private final AbstractTextFieldValidator validator;
    private final JTextField parentCatalogTextField;
    private final JButton changeDirButton;
    private final JButton okButton;
    /**
     * Holds the object being edited and doubles as the result. It is set to null on Cancel or
     * window close, which execute reports as "no change".
     */
    private PlanFloor editingCatalog;
    /**
     * Stays null until checkMove accepts a pick, so pressing OK without a pick keeps the parent id
     * loaded from the catalog.
     */
    private PlanFloor chosenParent;

    public FloorCatalogEditDialog(String title) {
        super(MainWindow.get(), title);
        setLayout(new GridBagLayout());
        addWindowListener(new WindowAdapter() {
                              @Override
                              public void windowClosing(WindowEvent e) {
                                  // Closing the window counts as Cancel, so execute returns null
                                  // rather than the untouched object.
                                  editingCatalog = null;
                              }
                          }

        );

        JLabel nameLabel = new JLabel(Common.getStr("FloorCatalogEditDialog.Name"));
        this.add(
                nameLabel,
                new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(15, 5, 5, 0), 0, 0)
        );

        nameField = new RestrictedField(200);
        this.add(
                nameField,
                new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(15, 5, 5, 5), 0, 0)
        );
        // Only blank names are rejected: "   " fails and "A" passes. OK stays inert while
        // validation fails.
        validator = new AbstractTextFieldValidator() {
            @Override
            public boolean validate(String value) {
                return !value.isBlank();
            }
        };
        validator.bindTo(nameField);

        JPanel parentPanel = new JPanel(new GridBagLayout());
        JLabel catalogLabel = new JLabel(Common.getStr("FloorCatalogEditDialog.Catalog"));
        parentCatalogTextField = new RestrictedField(200);
        parentCatalogTextField.setEditable(false);
        changeDirButton = new JButton("...");
        changeDirButton.addActionListener(e -> onChangeDir());

        this.add(
                catalogLabel,
                new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0)
        );
        parentPanel.add(
                parentCatalogTextField,
                new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0)
        );
        parentPanel.add(
                changeDirButton,
                new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 0, 0), 0, 0)
        );
        this.add(
                parentPanel,
                new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0)
        );

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        okButton = new JButton(Common.getStr("Common.ok"));
        okButton.addActionListener(e -> onOkClick());
        getRootPane().setDefaultButton(okButton);
        buttonPanel.add(
                okButton,
                new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0)
        );
        JButton cancelButton = new JButton(Common.getStr("Common.cancel"));
        cancelButton.addActionListener(e -> onCancelClick());
        buttonPanel.add(
                cancelButton,
                new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0)
        );
        // Only this row has weighty 1, so it takes any extra height and the buttons keep to the
        // top-right corner of their cell.
        this.add(
                buttonPanel,
                new GridBagConstraints(1, 2, 1, 1, 0, 1, GridBagConstraints.FIRST_LINE_END, GridBagConstraints.HORIZONTAL, new Insets(20, 5, 5, 5), 0, 0)
        );
        setSize(350, 155);
        center();
    }

    /**
     * Has no rights check, unlike the one-argument overload, so every control stays enabled. The
     * result is read once setVisible returns.
     */
    public static PlanFloor execute(PlanFloor value, String title) {
        Objects.requireNonNull(value);
        FloorCatalogEditDialog instance = new FloorCatalogEditDialog(title);
        instance.editingCatalog = value;
        instance.floorToPanel();
        instance.setVisible(true);
        return instance.editingCatalog;
    }

    public static PlanFloor execute(PlanFloor value) {
        Objects.requireNonNull(value);
        // Editing needs both the global plan-edit flag and rights on this particular floor.
        // Otherwise the dialog opens read-only, with the name locked and both the parent button
        // and OK disabled.
        final boolean canEditPlans = ActiveUser.getUser().getFlag("USER_T_EDITPLANS");
        final boolean canEditSelected = ActiveUser.getUser().canEditPlanFloor(value.getId());
        FloorCatalogEditDialog instance = new FloorCatalogEditDialog(Common.getStr("FloorCatalogEditDialog.Title"));
        instance.editingCatalog = value;
        instance.floorToPanel();
        instance.setEditable(canEditPlans && canEditSelected);
        instance.setVisible(true);
        return instance.editingCatalog;
    }

    private void setEditable(boolean isEditable) {
        nameField.setEditable(isEditable);
        changeDirButton.setEnabled(isEditable);
        okButton.setEnabled(isEditable);
    }

    private void onCancelClick() {
        editingCatalog = null;
        dispose();
    }

    private void onOkClick() {
        // Returning here leaves the dialog open and editingCatalog unchanged, so the user can
        // correct the name.
        if (!validator.validate()) return;

        // The name and the parent picked in onChangeDir, if any, are copied back here.
        editingCatalog.setName(nameField.getText());
        // The parent id is taken from the chosen catalog's getCatalogId(), not its getId().
        if (chosenParent != null) editingCatalog.setParentId(chosenParent.getCatalogId());
        this.dispose();
    }

    private void floorToPanel() {
        // A null or blank name is shown as the localized default for a new item, so a fresh
        // catalog never opens with an empty, invalid field.
        if (editingCatalog.getName() == null || editingCatalog.getName().isBlank()) {
            nameField.setText(Common.getStr("FloorCatalogEditDialog.Name.New"));
        } else {
            nameField.setText(editingCatalog.getName());
        }
        // The parent must exist in the plan data holder under getParentId(), because its name is
        // read directly from the lookup result.
        String parentName = Database.getPlanDataHolder().getFloorById(editingCatalog.getParentId()).getName();
        parentCatalogTextField.setText(parentName);
    }

    private void onChangeDir() {
        PlanDataHolder holder = Database.getPlanDataHolder();
        // Both the child function and the node filter keep only catalogs, so plain plans never
        // appear as targets. The tree is built from the holder's root.
        MutableTreeNode root = TreeUtils.buildTree(
                holder.getRoot(),
                node -> holder.getChildren(node).stream().filter(PlanFloor::isCatalog).collect(Collectors.toList()),
                PlanFloor::isCatalog
        );
        DefaultMutableTreeNode newParent;
        try {
            newParent = SimpleObjectChooser.chooseSingle(Common.getStr("Common.Select"), root);
        } catch (NoSuchElementException e) {
            // The chooser ends with NoSuchElementException when nothing is picked, so this is a
            // silent cancel that keeps the previous choice.
            return;
        }
        try {
            if (!checkMove(newParent)) return;
        } catch (SQLException e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return;
        }
        PlanFloor parentCatalog = (PlanFloor) newParent.getUserObject();
        // The chosen parent is kept until OK is pressed.
        chosenParent = parentCatalog;
        parentCatalogTextField.setText(parentCatalog.getName());
    }

    /**
     * Returns true only when the target passes every rule in turn, and shows one error message for
     * the first rule that fails. The rules are: the target must be a catalog, the user must be
     * allowed to edit it, it must not be the edited catalog itself, and it must not be one of its
     * descendants. The descendant test prevents cycles: moving A into its grandchild C fails
     * because C is in getAllChildCatalogs(A).
     */
    private boolean checkMove(DefaultMutableTreeNode newParent) throws SQLException {
        final PlanFloor catalog = (PlanFloor) newParent.getUserObject();
        if (!catalog.isCatalog()) {
            Common.error(this, Common.getStr("FloorEditDialog.Errors.SelectedPlan"));
            return false;
        }
        if (!ActiveUser.getUser().canEditPlanFloor(catalog.getId())) {
            Common.error(this, Common.getStr("FloorEditDialog.Errors.MoveUnavailableNoRights"));
            return false;
        }
        if (catalog.getId() == editingCatalog.getId()) {
            Common.error(this, Common.getStr("FloorEditDialog.Errors.MoveUnavailableToItself"));
            return false;
        }
        List<PlanFloor> allChildren = Database.getPlanDataHolder().getAllChildCatalogs(editingCatalog);
        for (PlanFloor child : allChildren) {
            if (child.getId() == catalog.getId()) {
                Common.error(this, Common.getStr("FloorEditDialog.Errors.MoveUnavailableToChild"));
                return false;
            }
            // Each descendant visited must also be editable, because the move carries the whole
            // subtree along with it.
            if (!ActiveUser.getUser().canEditPlanFloor(child.getId())) {
                Common.error(this, Common.getStr("FloorEditDialog.Errors.MoveUnavailableNoRightsToSelected"));
                return false;
            }
        }
        return true;
    }
}

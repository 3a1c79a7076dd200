/*
 * A Swing dialog where the user picks users from a tree on the left and sets per-entity
 * restriction options on the right. The caller fills the options through the set methods and
 * registers detail-button handlers through the add…SelectionListener methods. It then supplies the
 * user tree through setUsers, which swaps the progress spinner card for the tree card. One
 * handler, onActionEvent, makes each detail button follow its checkbox, or the combo box for
 * monitoring views. The OK button turns on once any tree path is selected. After confirmation, the
 * selected paths go to applyListener and the dialog is disposed.
 */
package com.zennenia.tc.personal.userentityrights;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.personal.PersonalCellRenderer;
import com.zennenia.tc.personal.Profile;
import com.zennenia.tc.ui_tools.CircularProgressBar;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import lombok.Setter;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

/** Диалог с настройками назначения ограничений на пользователей. */
public final class UserEntityRightsCopyDialog extends TCDialog {
    /**
     * Used only as the dialog's minimum size in pixels, not as a preferred size.
     */
    private static final int WIDTH = 1000;
    private static final int HEIGHT = 600;
    private final JTree tree;
    private final JPanel treePanel;
    /**
     * Holds the spinner shown in treePanel from construction until setUsers is called.
     */
    private final JPanel progressPanel;
    private final CircularProgressBar circularProgressBar;
    private final DefaultTreeModel treeModel;
    private final JScrollPane treeScroll;
    private final JPanel restrictionPanel;
    private final JCheckBox rolesRestrictionCheckBox;
    private final JButton rolesRestrictionButton;
    private final JCheckBox devicesRestrictionCheckBox;
    private final JButton devicesRestrictionButton;
    private final JCheckBox departmentsRestrictionCheckBox;
    private final JButton departmentsRestrictionButton;
    private final JCheckBox rulesRestrictionCheckBox;
    private final JButton rulesRestrictionButton;
    private final JCheckBox alarmGroupsRestrictionCheckBox;
    private final JButton alarmGroupsRestrictionButton;
    private final JCheckBox ecosRestrictionCheckBox;
    private final JButton ecosRestrictionButton;
    private final JLabel monViewsRestrictionLabel;
    private final JComboBox<Profile.MonViewAccessRules> monViewsRestrictionComboBox;
    /**
     * Holds both the choices and the current selection; the getter and the RESTRICTED_ACCESS
     * checks read the model, not the combo box.
     */
    private final DefaultComboBoxModel<Profile.MonViewAccessRules> monViewAccessRulesComboBoxModel;
    private final JButton monViewsRestrictionButton;
    private final JCheckBox planFloorsRestrictionCheckBox;
    private final JButton planFloorsRestrictionButton;
    private final JCheckBox reportsRestrictionCheckBox;
    private final JTextField reportsRestrictionTextField;
    private final JButton reportsRestrictionButton;
    private final JSplitPane splitPane;
    private final JPanel buttonPanel;
    private final JButton applyButton;
    private final JButton cancelButton;
    /**
     * Receives the selected tree paths after the user confirms. While it is null, pressing OK does
     * nothing and the dialog stays open.
     */
    @Setter
    private @Nullable Consumer<List<TreePath>> applyListener;

    public UserEntityRightsCopyDialog(@Nullable Window owner, String title) {
        super(owner, title);
        this.tree = new JTree();
        this.treePanel = new JPanel(new CardLayout());
        this.progressPanel = new JPanel(new MigLayout("fill"));
        this.circularProgressBar = new CircularProgressBar();
        // The root starts null, so the tree is empty until setUsers provides one.
        this.treeModel = new DefaultTreeModel(null);
        // The scroll pane wraps the whole card panel, so the tree and the spinner scroll together.
        this.treeScroll = new JScrollPane(treePanel);
        // The layout has three columns: the first grows and the other two fill. Hidemode 3 makes
        // hidden components take no space, so setEcosVisible(false) collapses the whole ecos row.
        this.restrictionPanel = new JPanel(new MigLayout("wrap 3, hidemode 3", "[grow][fill][fill]"));
        this.rolesRestrictionCheckBox = new JCheckBox(Common.getStr("UserEntityRightsCopyDialog.RolesRestrictionCheckBox"));
        this.rolesRestrictionButton = new JButton(Common.getStr("UserEntityRightsCopyDialog.RolesRestrictionButton"));
        this.devicesRestrictionCheckBox = new JCheckBox(Common.getStr("UserEntityRightsCopyDialog.DevicesRestrictionCheckBox"));
        this.devicesRestrictionButton = new JButton(Common.getStr("UserEntityRightsCopyDialog.DevicesRestrictionButton"));
        this.departmentsRestrictionCheckBox = new JCheckBox(Common.getStr("UserEntityRightsCopyDialog.DepartmentsRestrictionCheckBox"));
        this.departmentsRestrictionButton = new JButton(Common.getStr("UserEntityRightsCopyDialog.DepartmentsRestrictionButton"));
        this.rulesRestrictionCheckBox = new JCheckBox(Common.getStr("UserEntityRightsCopyDialog.RulesRestrictionCheckBox"));
        this.rulesRestrictionButton = new JButton(Common.getStr("UserEntityRightsCopyDialog.RulesRestrictionButton"));
        this.alarmGroupsRestrictionCheckBox = new JCheckBox(Common.getStr("UserEntityRightsCopyDialog.AlarmGroupsRestrictionCheckBox"));
        this.alarmGroupsRestrictionButton = new JButton(Common.getStr("UserEntityRightsCopyDialog.AlarmGroupsRestrictionButton"));
        this.ecosRestrictionCheckBox = new JCheckBox(Common.getStr("UserEntityRightsCopyDialog.EcosRestrictionCheckBox"));
        this.ecosRestrictionButton = new JButton(Common.getStr("UserEntityRightsCopyDialog.EcosRestrictionButton"));
        this.monViewsRestrictionLabel = new JLabel(Common.getStr("UserEntityRightsCopyDialog.MonViewsRestrictionLabel"));
        this.monViewsRestrictionComboBox = new JComboBox<>();
        this.monViewAccessRulesComboBoxModel = new DefaultComboBoxModel<>();
        this.monViewsRestrictionButton = new JButton(Common.getStr("UserEntityRightsCopyDialog.MonViewsRestrictionButton"));
        this.planFloorsRestrictionCheckBox = new JCheckBox(Common.getStr("UserEntityRightsCopyDialog.PlanFloorsRestrictionCheckBox"));
        this.planFloorsRestrictionButton = new JButton(Common.getStr("UserEntityRightsCopyDialog.PlanFloorsRestrictionButton"));
        this.reportsRestrictionCheckBox = new JCheckBox(Common.getStr("UserEntityRightsCopyDialog.ReportsRestrictionCheckBox"));
        this.reportsRestrictionTextField = new JTextField();
        this.reportsRestrictionButton = new JButton(Common.getStr("UserEntityRightsCopyDialog.ReportsRestrictionButton"));
        this.splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll, restrictionPanel);
        this.buttonPanel = new JPanel(new MigLayout("fillx, nogrid"));
        this.applyButton = new JButton(Common.getStr("Common.ok"));
        this.cancelButton = new JButton(Common.getStr("Common.cancel"));

        setLayout(new MigLayout("fill"));

        // OK starts disabled because the apply branch requires a non-null selection from the tree.
        applyButton.setEnabled(false);
        applyButton.addActionListener(this::onActionEvent);

        cancelButton.addActionListener(this::onActionEvent);

        tree.setModel(treeModel);
        // The root node is hidden but root handles are shown, so the top-level children can still
        // be expanded and collapsed.
        tree.setRootVisible(false);
        tree.setCellRenderer(new PersonalCellRenderer(null));
        tree.setShowsRootHandles(true);
        tree.addTreeSelectionListener(this::onTreeSelectionChange);

        progressPanel.add(circularProgressBar, "center");

        // The cards are keyed by TreeCard names, and the progress card is shown first.
        treePanel.add(tree, TreeCard.DATA.name());
        treePanel.add(progressPanel, TreeCard.PROGRESS.name());

        ((CardLayout) treePanel.getLayout()).show(treePanel, TreeCard.PROGRESS.name());

        // These three choices are the default; setMonViewsRestrictionAvailable replaces them.
        monViewAccessRulesComboBoxModel.addElement(Profile.MonViewAccessRules.FULL_ACCESS);
        monViewAccessRulesComboBoxModel.addElement(Profile.MonViewAccessRules.RO_ACCESS);
        monViewAccessRulesComboBoxModel.addElement(Profile.MonViewAccessRules.RESTRICTED_ACCESS);

        monViewsRestrictionComboBox.setModel(monViewAccessRulesComboBoxModel);

        // The field is read-only and shows "no" until setReportsRestriction supplies report names.
        reportsRestrictionTextField.setText(Common.getStr("common.no"));
        reportsRestrictionTextField.setEditable(false);

        rolesRestrictionCheckBox.addActionListener(this::onActionEvent);
        devicesRestrictionCheckBox.addActionListener(this::onActionEvent);
        departmentsRestrictionCheckBox.addActionListener(this::onActionEvent);
        rulesRestrictionCheckBox.addActionListener(this::onActionEvent);
        alarmGroupsRestrictionCheckBox.addActionListener(this::onActionEvent);
        ecosRestrictionCheckBox.addActionListener(this::onActionEvent);
        // The combo box fires an ActionEvent when its selection changes, which re-evaluates
        // whether the monitoring-views button is enabled.
        monViewsRestrictionComboBox.addActionListener(this::onActionEvent);
        planFloorsRestrictionCheckBox.addActionListener(this::onActionEvent);
        reportsRestrictionCheckBox.addActionListener(this::onActionEvent);

        // Each row places a checkbox across the first two columns and its detail button in the
        // third. The monitoring-views row uses a label and the combo box instead, and the reports
        // row uses a checkbox, a text field and a button.
        restrictionPanel.add(rolesRestrictionCheckBox, "spanx 2");
        restrictionPanel.add(rolesRestrictionButton);
        restrictionPanel.add(devicesRestrictionCheckBox, "spanx 2");
        restrictionPanel.add(devicesRestrictionButton);
        restrictionPanel.add(departmentsRestrictionCheckBox, "spanx 2");
        restrictionPanel.add(departmentsRestrictionButton);
        restrictionPanel.add(rulesRestrictionCheckBox, "spanx 2");
        restrictionPanel.add(rulesRestrictionButton);
        restrictionPanel.add(alarmGroupsRestrictionCheckBox, "spanx 2");
        // Fixes this button's width at its preferred width plus 20 pixels.
        restrictionPanel.add(alarmGroupsRestrictionButton, "w pref+20!");
        restrictionPanel.add(ecosRestrictionCheckBox, "spanx 2");
        restrictionPanel.add(ecosRestrictionButton);
        restrictionPanel.add(monViewsRestrictionLabel);
        restrictionPanel.add(monViewsRestrictionComboBox);
        restrictionPanel.add(monViewsRestrictionButton);
        restrictionPanel.add(planFloorsRestrictionCheckBox, "spanx 2");
        restrictionPanel.add(planFloorsRestrictionButton);
        restrictionPanel.add(reportsRestrictionCheckBox);
        // A minimum and preferred width of 0 keeps a long report list from widening the column;
        // the text is clipped, and the tooltip carries the full list.
        restrictionPanel.add(reportsRestrictionTextField, "w 0:0");
        restrictionPanel.add(reportsRestrictionButton);

        // Places the divider 333 pixels from the left edge, giving the tree about a third of the
        // minimum width.
        splitPane.setDividerLocation(333);

        add(splitPane, "grow, center, gap rel");

        // A null background makes the panel take its parent's background.
        buttonPanel.setBackground(null);
        // The ok and cancel tags let MigLayout order the two buttons by the platform's
        // button-order convention.
        buttonPanel.add(applyButton, "tag ok, spanx 1, ax right");
        buttonPanel.add(cancelButton, "tag cancel");

        add(buttonPanel, "south");

        setResizable(true);
        setMinimumSize(new Dimension(WIDTH, HEIGHT));

        center();
    }

    /**
     * This sets the button together with the checkbox because setSelected fires no ActionEvent, so
     * onActionEvent would not re-sync the button. The same pattern holds for every
     * set…Restriction(boolean) method below.
     */
    void setRolesRestriction(boolean value) {
        rolesRestrictionCheckBox.setSelected(value);
        rolesRestrictionButton.setEnabled(value);
    }

    /**
     * This only enables or disables the checkbox; the detail button keeps whatever state it had.
     */
    void setRolesRestrictionAvailable(boolean value) {
        rolesRestrictionCheckBox.setEnabled(value);
    }

    boolean isRolesRestriction() {
        return rolesRestrictionCheckBox.isSelected();
    }

    /**
     * Each call adds another listener, so registering the same Runnable twice runs it twice per
     * click.
     */
    void addRolesSelectionListener(Runnable listener) {
        rolesRestrictionButton.addActionListener(e -> listener.run());
    }

    void setDevicesRestriction(boolean value) {
        devicesRestrictionCheckBox.setSelected(value);
        devicesRestrictionButton.setEnabled(value);
    }

    void setDevicesRestrictionAvailable(boolean value) {
        devicesRestrictionCheckBox.setEnabled(value);
    }

    boolean isDevicesRestriction() {
        return devicesRestrictionCheckBox.isSelected();
    }

    void addDevicesSelectionListener(Runnable listener) {
        devicesRestrictionButton.addActionListener(e -> listener.run());
    }

    void setDepartmentsRestriction(boolean value) {
        departmentsRestrictionCheckBox.setSelected(value);
        departmentsRestrictionButton.setEnabled(value);
    }

    void setDepartmentsRestrictionAvailable(boolean value) {
        departmentsRestrictionCheckBox.setEnabled(value);
    }

    boolean isDepartmentsRestriction() {
        return departmentsRestrictionCheckBox.isSelected();
    }

    void addDepartmentsSelectionListener(Runnable listener) {
        departmentsRestrictionButton.addActionListener(e -> listener.run());
    }

    void setRulesRestriction(boolean value) {
        rulesRestrictionCheckBox.setSelected(value);
        rulesRestrictionButton.setEnabled(value);
    }

    void setRulesRestrictionAvailable(boolean value) {
        rulesRestrictionCheckBox.setEnabled(value);
    }

    boolean isRulesRestriction() {
        return rulesRestrictionCheckBox.isSelected();
    }

    void addRulesSelectionListener(Runnable listener) {
        rulesRestrictionButton.addActionListener(e -> listener.run());
    }

    void setAlarmGroupsRestriction(boolean value) {
        alarmGroupsRestrictionCheckBox.setSelected(value);
        alarmGroupsRestrictionButton.setEnabled(value);
    }

    void setAlarmGroupsRestrictionAvailable(boolean value) {
        alarmGroupsRestrictionCheckBox.setEnabled(value);
    }

    boolean isAlarmGroupsRestriction() {
        return alarmGroupsRestrictionCheckBox.isSelected();
    }

    void addAlarmGroupsSelectionListener(Runnable listener) {
        alarmGroupsRestrictionButton.addActionListener(e -> listener.run());
    }

    void setEcosRestriction(boolean value) {
        ecosRestrictionCheckBox.setSelected(value);
        ecosRestrictionButton.setEnabled(value);
    }

    void setEcosRestrictionAvailable(boolean value) {
        ecosRestrictionCheckBox.setEnabled(value);
    }

    boolean isEcosRestriction() {
        return ecosRestrictionCheckBox.isSelected();
    }

    void addEcosSelectionListener(Runnable listener) {
        ecosRestrictionButton.addActionListener(e -> listener.run());
    }

    /**
     * Hides both the checkbox and the button. With hidemode 3 the row takes no space.
     */
    void setEcosVisible(boolean value) {
        ecosRestrictionCheckBox.setVisible(value);
        ecosRestrictionButton.setVisible(value);
    }

    /**
     * The button is enabled only for RESTRICTED_ACCESS. For example, RO_ACCESS selects that item
     * and disables the button.
     */
    void setMonViewsRestriction(Profile.MonViewAccessRules value) {
        monViewAccessRulesComboBoxModel.setSelectedItem(value);
        monViewsRestrictionButton.setEnabled(value == Profile.MonViewAccessRules.RESTRICTED_ACCESS);
    }

    /**
     * removeAllElements clears the current selection, so call setMonViewsRestriction after this.
     * The button state is not touched here.
     */
    void setMonViewsRestrictionAvailable(Collection<Profile.MonViewAccessRules> values) {
        monViewAccessRulesComboBoxModel.removeAllElements();
        monViewAccessRulesComboBoxModel.addAll(values);
    }

    /**
     * The model stores Object, hence the cast. The result is null when nothing is selected, for
     * example right after the choices are replaced.
     */
    Profile.@Nullable MonViewAccessRules getMonViewsRestriction() {
        return (Profile.MonViewAccessRules) monViewAccessRulesComboBoxModel.getSelectedItem();
    }

    void addMonViewsSelectionListener(Runnable listener) {
        monViewsRestrictionButton.addActionListener(e -> listener.run());
    }

    void setPlanFloorsRestriction(boolean value) {
        planFloorsRestrictionCheckBox.setSelected(value);
        planFloorsRestrictionButton.setEnabled(value);
    }

    void setPlanFloorsRestrictionAvailable(boolean value) {
        planFloorsRestrictionCheckBox.setEnabled(value);
    }

    boolean isPlanFloorsRestriction() {
        return planFloorsRestrictionCheckBox.isSelected();
    }

    void addPlanFloorsSelectionListener(Runnable listener) {
        planFloorsRestrictionButton.addActionListener(e -> listener.run());
    }

    /**
     * Names are joined with a comma and no space, so ["A","B"] shows as "A,B" and the same text
     * becomes the tooltip. An empty list restores the "no" text and clears the tooltip.
     */
    void setReportsRestriction(boolean value, List<String> reportNames) {
        reportsRestrictionCheckBox.setSelected(value);
        reportsRestrictionButton.setEnabled(value);
        if (!reportNames.isEmpty()) {
            String text = String.join(",", reportNames);
            reportsRestrictionTextField.setText(text);
            reportsRestrictionTextField.setToolTipText(text);
        }
        else {
            reportsRestrictionTextField.setText(Common.getStr("common.no"));
            reportsRestrictionTextField.setToolTipText(null);
        }
        // Moves the caret to the start so the beginning of a long, clipped list is what stays
        // visible.
        reportsRestrictionTextField.setCaretPosition(0);
    }

    void setReportsRestrictionAvailable(boolean value) {
        reportsRestrictionCheckBox.setEnabled(value);
    }

    boolean isReportsRestriction() {
        return reportsRestrictionCheckBox.isSelected();
    }

    void addReportsSelectionListener(Runnable listener) {
        reportsRestrictionButton.addActionListener(e -> listener.run());
    }

    /**
     * Switches to the tree card even when root is null, which leaves an empty tree instead of the
     * spinner.
     */
    void setUsers(@Nullable TreeNode root) {
        ((CardLayout) treePanel.getLayout()).show(treePanel, TreeCard.DATA.name());
        treeModel.setRoot(root);
        if (root != null) {
            // With the root hidden, row 0 is the root's first child, so that child is expanded.
            tree.expandRow(0);
        }
    }

    /**
     * Dispatches on the identity of the event source. One handler serves every checkbox, the combo
     * box and both dialog buttons.
     */
    private void onActionEvent(ActionEvent e) {
        Object source = e.getSource();

        if (source == rolesRestrictionCheckBox) {
            rolesRestrictionButton.setEnabled(rolesRestrictionCheckBox.isSelected());
        }
        else if (source == devicesRestrictionCheckBox) {
            devicesRestrictionButton.setEnabled(devicesRestrictionCheckBox.isSelected());
        }
        else if (source == departmentsRestrictionCheckBox) {
            departmentsRestrictionButton.setEnabled(departmentsRestrictionCheckBox.isSelected());
        }
        else if (source == rulesRestrictionCheckBox) {
            rulesRestrictionButton.setEnabled(rulesRestrictionCheckBox.isSelected());
        }
        else if (source == alarmGroupsRestrictionCheckBox) {
            alarmGroupsRestrictionButton.setEnabled(alarmGroupsRestrictionCheckBox.isSelected());
        }
        else if (source == ecosRestrictionCheckBox) {
            ecosRestrictionButton.setEnabled(ecosRestrictionCheckBox.isSelected());
        }
        else if (source == monViewsRestrictionComboBox) {
            // Only RESTRICTED_ACCESS enables the button; FULL_ACCESS, RO_ACCESS or no selection
            // disable it.
            monViewsRestrictionButton
                    .setEnabled(monViewAccessRulesComboBoxModel.getSelectedItem() == Profile.MonViewAccessRules.RESTRICTED_ACCESS);
        }
        else if (source == planFloorsRestrictionCheckBox) {
            planFloorsRestrictionButton.setEnabled(planFloorsRestrictionCheckBox.isSelected());
        }
        else if (source == reportsRestrictionCheckBox) {
            reportsRestrictionButton.setEnabled(reportsRestrictionCheckBox.isSelected());
        }
        else if (source == cancelButton) {
            // Cancel closes the dialog without calling applyListener.
            dispose();
        }
        else if (source == applyButton) {
            // Because of short-circuit evaluation, the confirmation is asked only when a listener
            // is set. If the user declines, the dialog stays open with the selection unchanged.
            if (applyListener != null && Common.askConfirm(
                    this, Common.getStr("UserEntityRightsCopyDialog.Confirmation.Content"),
                    Common.getStr("UserEntityRightsCopyDialog.Confirmation.Title")
            )) {
                // getSelectionPaths is non-null here because OK is enabled only while a selection
                // exists. List.of copies the array into an unmodifiable list.
                applyListener.accept(List.of(Objects.requireNonNull(tree.getSelectionPaths())));
                dispose();
            }
        }
    }

    private void onTreeSelectionChange(TreeSelectionEvent e) {
        // getSelectionPaths returns null for an empty selection, so clearing the selection
        // disables OK again.
        applyButton.setEnabled(tree.getSelectionPaths() != null);
    }

    public static void main(String[] args) {
        // Builds the dialog on the event dispatch thread with no owner, for running it on its own.
        SwingUtilities.invokeLater(() -> new UserEntityRightsCopyDialog(null, "test"));
    }

    /**
     * Names of the two cards in treePanel; their name() values are the CardLayout keys.
     */
    private enum TreeCard {
        PROGRESS,
        DATA
    }
}

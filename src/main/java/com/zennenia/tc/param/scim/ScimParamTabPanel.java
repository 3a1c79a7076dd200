/*
 * Builds the SCIM parameter tab as a vertical stack: a department row with a read-only field and a
 * change button, a scrollable two-column grid of attribute rows, and an apply and discard bar.
 * Callers append grid rows in order: a spanning scheme name, then for each attribute a name field
 * followed by exactly one combo box or disabled text field, so the pairs stay aligned. Combo boxes
 * are kept by attribute name, and every selection, validity and listener call on them goes through
 * that lookup. Most methods assert the AWT thread and reject null arguments.
 */
package com.zennenia.tc.param.scim;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.ThreadAssertions;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.Window;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

class ScimParamTabPanel extends JPanel {

    private final JScrollPane scrollPane = new JScrollPane();
    private final JPanel panel = new JPanel();
    private final JLabel departmentLabel = new JLabel();
    private final JTextField departmentPlaceholderField = new TextFieldWithContextMenu();
    private final JButton changeDepartmentButton = new JButton();
    private final JLabel attributeLabel = new JLabel();
    private final JLabel fieldLabel = new JLabel();
    /**
     * Only attributes added through addEnabledComboBox appear here; a repeated name replaces the
     * earlier entry, while the earlier box stays in the grid.
     */
    private final Map<String, JComboBox<String>> enabledComboBoxMap = new HashMap<>();
    private final JButton applyButton = new JButton();
    private final JButton discardButton = new JButton();

    ScimParamTabPanel() {
        ThreadAssertions.requireAWTThread();
        initLayout();
        initLocale();
    }

    private void initLayout() {
        // flowy stacks children top to bottom, and the single grow, fill column makes each child
        // span the full width.
        setLayout(new MigLayout("insets 0, flowy, gap 0 0", "grow, fill"));
        {
            // The middle column grows, so the department field takes whatever width the label and
            // button leave.
            var departmentPanel = new JPanel(new MigLayout("", "[][fill, grow][]", null));
            departmentPanel.add(departmentLabel);
            // Display only; its text arrives through setDepartmentPlaceholderFieldValue.
            departmentPlaceholderField.setEditable(false);
            departmentPanel.add(departmentPlaceholderField);
            departmentPanel.add(changeDepartmentButton);
            add(departmentPanel);
            add(new JSeparator());
        }
        // Scrolls 16 pixels per unit step of the wheel or arrows.
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        {
            scrollPane.setViewportView(panel);
            scrollPane.setBorder(null);
            // Docked to the center so the scroll pane takes the remaining height of the tab.
            add(scrollPane, "dock center");
        }
        // wrap 2 starts a new row after every second cell; the two header labels fill the first
        // row, and each later row holds an attribute name plus its value component.
        panel.setLayout(new MigLayout("fillx, wrap 2", "[fill][fill]", null));
        panel.add(attributeLabel);
        panel.add(fieldLabel);
        {
            var buttonPanel = new JPanel(new MigLayout("alignx right"));
            buttonPanel.add(applyButton);
            buttonPanel.add(discardButton);
            add(new JSeparator());
            add(buttonPanel);
            add(new JSeparator());
        }
    }

    private void initLocale() {
        departmentLabel.setText(Common.getStr("ScimParamTab.departmentLabel"));
        changeDepartmentButton.setText(Common.getStr("ScimParamTab.changeDepartmentButton"));
        attributeLabel.setText(Common.getStr("ScimParamTab.attributeLabel"));
        fieldLabel.setText(Common.getStr("ScimParamTab.fieldLabel"));
        applyButton.setText(Common.getStr("Common.apply"));
        discardButton.setText(Common.getStr("Common.discard"));
    }

    /**
     * Localized text for the not-selected entry, which the presenter hands to the model before
     * reload.
     */
    String getDefaultComboBoxFieldName() {
        return Common.getStr("ScimParamTab.ComboBoxField.NOT_SELECTED");
    }

    String getDepartmentNotFoundPlaceholder() {
        return Common.getStr("ScimParamTab.DepartmentNotFoundPlaceholder");
    }

    /**
     * 
     * @throws NullPointerException
     */
    void addSchemeName(String schemeName) {
        ThreadAssertions.requireAWTThread();
        Objects.requireNonNull(schemeName);
        // Spans both columns so a scheme heading never shifts the name/value pairing; gapy adds 5
        // pixels above it.
        panel.add(new JLabel(schemeName), "spanx 2, gapy 5 0");
    }

    /**
     * 
     * @throws NullPointerException
     */
    void addAttributeName(String attributeName) {
        ThreadAssertions.requireAWTThread();
        Objects.requireNonNull(attributeName);
        var attributeNameField = new TextFieldWithContextMenu();
        attributeNameField.setText(attributeName);
        attributeNameField.setEditable(false);
        // Non-focusable and read-only, so keyboard focus skips the name and lands on the value
        // component.
        attributeNameField.setFocusable(false);
        panel.add(attributeNameField);
    }

    /**
     * 
     * @throws NullPointerException
     */
    void addEnabledComboBox(String attributeName, List<String> comboBoxValueList) {
        ThreadAssertions.requireAWTThread();
        Objects.requireNonNull(attributeName);
        Objects.requireNonNull(comboBoxValueList);
        DefaultComboBoxModel<String> comboBoxModel = new DefaultComboBoxModel<>();
        // Each combo gets its own model filled from the list, so selecting in one attribute does
        // not move the others.
        comboBoxModel.addAll(comboBoxValueList);
        JComboBox<String> comboBox = new FilterableComboBox(comboBoxModel);
        panel.add(comboBox);
        // Registered by name so later selection, validity and listener calls can find this box.
        enabledComboBoxMap.put(attributeName, comboBox);
    }

    void addDisabledTextField(String attributeName, String comboBoxValue) {
        ThreadAssertions.requireAWTThread();
        Objects.requireNonNull(attributeName);
        Objects.requireNonNull(comboBoxValue);
        JTextField textField = new JTextField();
        textField.setText(comboBoxValue);
        // Disabled plain field for a fixed value; it is not registered, so lookups under its
        // attribute name throw IllegalStateException.
        textField.setEnabled(false);
        panel.add(textField);
    }

    void disableAll() {
        ThreadAssertions.requireAWTThread();
        // Passes the whole tab to Common.enableComponents with false.
        Common.enableComponents(this, false);
    }

    /**
     * 
     * @throws NullPointerException
     */
    void addChangeDepartmentButtonClickListener(Runnable r) {
        ThreadAssertions.requireAWTThread();
        Objects.requireNonNull(r);
        // Wraps the Runnable and drops the ActionEvent; each call adds another listener, so
        // registering twice runs r twice.
        changeDepartmentButton.addActionListener(e -> r.run());
    }

    /**
     * 
     * @throws NullPointerException
     */
    void addComboBoxSelectionChangeListener(String attributeName,
            Consumer<String> consumer) {
        ThreadAssertions.requireAWTThread();
        Objects.requireNonNull(attributeName);
        Objects.requireNonNull(consumer);
        JComboBox<String> comboBox = getComboBox(attributeName);
        // The consumer gets only the attribute name, not the value; setSelectedIndex also fires
        // this listener, so programmatic changes reach it too.
        comboBox.addActionListener(e -> consumer.accept(attributeName));
    }

    /**
     * 
     * @throws NullPointerException
     */
    void addApplyButtonClickListener(Runnable r) {
        ThreadAssertions.requireAWTThread();
        Objects.requireNonNull(r);
        applyButton.addActionListener(e -> r.run());
    }

    /**
     * 
     * @throws NullPointerException
     */
    void addDiscardButtonClickListener(Runnable r) {
        ThreadAssertions.requireAWTThread();
        Objects.requireNonNull(r);
        discardButton.addActionListener(e -> r.run());
    }

    /**
     * 
     * @throws NullPointerException
     */
    void setDepartmentPlaceholderFieldValue(String value) {
        ThreadAssertions.requireAWTThread();
        Objects.requireNonNull(value);
        departmentPlaceholderField.setText(value);
    }

    void setDepartmentPlaceholderFieldValid(boolean valid) {
        ThreadAssertions.requireAWTThread();
        // null removes the outline property and restores the default border, while error requests
        // the error outline.
        var validationProperty = valid ? null : "error";
        departmentPlaceholderField.putClientProperty("JComponent.outline", validationProperty);
    }

    /**
     * 
     * @throws NullPointerException
     */
    int getComboBoxSelectedIndex(String attributeName) {
        Objects.requireNonNull(attributeName);
        JComboBox<String> comboBox = getComboBox(attributeName);
        // Returns -1 when nothing is selected; a name without a combo throws
        // IllegalStateException.
        return comboBox.getSelectedIndex();
    }

    /**
     * 
     * @throws NullPointerException
     * @throws IllegalStateException if given scim attribute is unknown
     */
    void setComboBoxSelectedIndex(String attributeName, int selectedIndex) {
        ThreadAssertions.requireAWTThread();
        Objects.requireNonNull(attributeName);
        JComboBox<String> comboBox = getComboBox(attributeName);
        // selectedIndex must be -1 or below the item count, otherwise JComboBox throws
        // IllegalArgumentException.
        comboBox.setSelectedIndex(selectedIndex);
    }

    void setComboBoxValid(String attributeName, boolean valid) {
        ThreadAssertions.requireAWTThread();
        Objects.requireNonNull(attributeName);
        JComboBox<String> comboBox = getComboBox(attributeName);
        var validationProperty = valid ? null : "error";
        comboBox.putClientProperty("JComponent.outline", validationProperty);
    }

    /**
     * The presenter enables apply and discard together, only while the model reports unsaved
     * changes.
     */
    void setApplyButtonEnabled(boolean enabled) {
        ThreadAssertions.requireAWTThread();
        applyButton.setEnabled(enabled);
    }

    void setDiscardButtonEnabled(boolean enabled) {
        ThreadAssertions.requireAWTThread();
        discardButton.setEnabled(enabled);
    }

    void showWarnings(List<ValidationErrorDto> validationErrors) {
        Objects.requireNonNull(validationErrors);
        // Each error becomes the localized template filled with its field name and its attribute
        // names one per line; errors are separated by a blank line, so two errors give block one,
        // an empty line, then block two.
        String warningMessage = validationErrors.stream().map(validationError -> {
            return Common.getStr("ScimParamTab.validationError").formatted(
                    validationError.fieldName(),
                    String.join("\n", validationError.attributeNames()));
        }).collect(Collectors.joining("\n\n"));
        // The parent is the nearest window ancestor, which is null while the tab is not inside a
        // window.
        Window window = SwingUtilities.getWindowAncestor(this);
        Common.warning(window, warningMessage);
    }

    void showWarning(String warningMessage) {
        Window window = SwingUtilities.getWindowAncestor(this);
        Common.warning(window, warningMessage);
    }

    /**
     * Unlike the warnings, parents the error dialog on MainWindow.get() rather than this tab's own
     * window.
     */
    void showCommonError() {
        // TODO: Parent
        Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
    }

    /**
     * 
     * @throws NullPointerException
     * @throws IllegalStateException if given scim attribute is unknown
     */
    private JComboBox<String> getComboBox(String attributeName) {
        // Single lookup point for combo boxes; names added through addDisabledTextField or never
        // added throw here instead of returning null.
        JComboBox<String> comboBox = enabledComboBoxMap.get(attributeName);
        if (comboBox == null) {
            throw new IllegalStateException("Unknown scim attribute: " + attributeName);
        }
        return comboBox;
    }
}

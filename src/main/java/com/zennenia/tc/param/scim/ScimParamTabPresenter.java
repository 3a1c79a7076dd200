/*
 * Connects the SCIM tab model to its panel. initialize runs first: it hands localized defaults to
 * the model and reloads it, builds the rows from the scheme list, copies the stored selections and
 * department into the view, then refreshes validity and button state. After that, each user action
 * updates the model and calls updateView, which snapshots model state and applies it to the view
 * on the UI thread. A flag mutes combo listeners while the presenter sets selections itself, and
 * runtime failures are logged and shown as a generic error.
 */
package com.zennenia.tc.param.scim;

import com.zennenia.tc.Common;
import com.zennenia.tc.ThreadAssertions;
import com.zennenia.tc.tools.execution.ExecutorProvider;

import java.util.List;
import java.util.Map;
import java.util.Objects;

class ScimParamTabPresenter {

    private final ScimParamTabModel model;
    private final ScimParamTabPanel view;
    private final DepartmentChooserPresenter departmentChooserPresenter;
    /**
     * True only inside modelToView, where setSelectedIndex would otherwise fire
     * onComboBoxSelectionChange and write the same values back into the model.
     */
    private boolean suppressComboBoxChangeListener = false;

    /**
     * 
     * @throws NullPointerException
     */
    ScimParamTabPresenter(ScimParamTabModel model, ScimParamTabPanel view,
            DepartmentChooserPresenter departmentChooserPresenter) {
        this.model = Objects.requireNonNull(model);
        this.view = Objects.requireNonNull(view);
        this.departmentChooserPresenter = Objects.requireNonNull(departmentChooserPresenter);
    }

    void initialize() {
        try {
            setupModel();
            setupView();
            modelToView();
            updateView();
        } catch (RuntimeException e) {
            handleException(e);
        }
    }

    private void setupModel() {
        String defaultComboBoxFieldName = view.getDefaultComboBoxFieldName();
        String departmentNotFoundPlaceholder = view.getDepartmentNotFoundPlaceholder();
        // The model receives both localized texts before reload loads its data.
        model.initialize(defaultComboBoxFieldName, departmentNotFoundPlaceholder);
        model.reload();
    }

    private void setupView() {
        // TODO: No error handling
        List<String> comboBoxValueList = model.getComboBoxValueList();
        List<ScimScheme> schemeList = model.getSchemeList();
        boolean tabDisabled = model.isTabDisabled();
        ExecutorProvider.uiSync().invoke(() -> {
            view.addChangeDepartmentButtonClickListener(this::onChangeDepartmentButtonClick);
            schemeList.forEach(scheme -> {
                view.addSchemeName(scheme.name());
                scheme.mappingList().forEach(mapping -> {
                    String attributeName = mapping.attributeName();
                    view.addAttributeName(attributeName);
                    String defaultValue = mapping.defaultValue();
                    // A null default makes the attribute selectable through a registered combo; a
                    // non-null default is shown fixed, so only null-default attributes can be
                    // looked up by name later.
                    if (defaultValue == null) {
                        view.addEnabledComboBox(attributeName, comboBoxValueList);
                        view.addComboBoxSelectionChangeListener(attributeName,
                                this::onComboBoxSelectionChange);
                    } else {
                        view.addDisabledTextField(attributeName, defaultValue);
                    }
                });
            });
            view.addApplyButtonClickListener(this::onApplyButtonClick);
            view.addDiscardButtonClickListener(this::onDiscardButtonClick);
            // Runs last, after every row and listener has been added.
            if (tabDisabled) {
                view.disableAll();
            }
        });
    }

    private void modelToView() {
        suppressComboBoxChangeListener = true;
        view.setDepartmentPlaceholderFieldValid(model.isDepartmentValid());
        view.setDepartmentPlaceholderFieldValue(model.getDepartmentPlaceholder());
        // Each map entry selects its index in the matching combo; a key without a combo throws
        // IllegalStateException, which initialize and discard report as the common error.
        model.getAttributeNameValueIdxMap().forEach(view::setComboBoxSelectedIndex);
        suppressComboBoxChangeListener = false;
    }

    private void onChangeDepartmentButtonClick() {
        ThreadAssertions.requireAWTThread();
        try {
            // A null id leaves both model and view unchanged.
            Integer id = departmentChooserPresenter.execute();
            if (id != null) {
                model.setDepartmentId(id);
                String departmentPlaceholder = model.getDepartmentPlaceholder();
                view.setDepartmentPlaceholderFieldValid(model.isDepartmentValid());
                view.setDepartmentPlaceholderFieldValue(departmentPlaceholder);
                updateView();
            }
        } catch (RuntimeException e) {
            handleException(e);
        }
    }

    /**
     * 
     * @throws NullPointerException
     */
    private void onComboBoxSelectionChange(String attributeName) {
        ThreadAssertions.requireAWTThread();
        try {
            if (!suppressComboBoxChangeListener) {
                int paramIdx = view.getComboBoxSelectedIndex(attributeName);
                model.setAttributeNameValueIdx(attributeName, paramIdx);
                updateView();
            }
        } catch (RuntimeException e) {
            handleException(e);
        }
    }

    void onApplyButtonClick() {
        ThreadAssertions.requireAWTThread();
        try {
            // Attribute errors are reported before the department check, and save runs only when
            // both pass.
            List<ValidationErrorDto> errors = model.getValidationErrorDtoList();
            if (errors.isEmpty()) {
                if (model.isDepartmentValid()) {
                    model.save();
                    updateView();
                } else {
                    // TODO: Fix text
                    view.showWarning(Common.getStr("ScimParamTab.IncorrectDepSelected"));
                }
            } else {
                view.showWarnings(errors);
            }
        } catch (ScimParamServerException e) {
            Common.logException(e);
            view.showWarning(Common.getStr("ScimParamTab.SaveError.Text"));
        } catch (RuntimeException e) {
            handleException(e);
        }
    }

    void onDiscardButtonClick() {
        ThreadAssertions.requireAWTThread();
        try {
            model.reload();
            // Restores the reloaded selections while the listener is muted, so they are not
            // written back as user changes.
            modelToView();
            updateView();
        } catch (RuntimeException e) {
            handleException(e);
        }
    }

    private void updateView() {
        Map<String, Boolean> attributeNameValidMap = model.getAttributeNameValidMap();
        boolean containsUnsavedChanges = model.isDirty();
        // Values are captured above, so the deferred task shows the state at call time even if the
        // model changes before it runs.
        ExecutorProvider.uiAsync().execute(() -> {
            attributeNameValidMap.forEach(view::setComboBoxValid);
            view.setApplyButtonEnabled(containsUnsavedChanges);
            view.setDiscardButtonEnabled(containsUnsavedChanges);
        });
    }

    private void handleException(RuntimeException e) {
        Common.logException(e);
        // TODO: Rename show*
        view.showCommonError();
    }
}

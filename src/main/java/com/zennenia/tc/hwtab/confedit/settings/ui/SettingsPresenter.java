/*
 * Drives the settings view: it loads the current modes, keeps the OK button in step with the
 * selection and saves the new modes. loadData and saveSettings each switch the view to its
 * progress card and call the service; their future callbacks then show either the result card or
 * the error card, and a successful save writes a user log entry and closes the window.
 * initSelectionState holds the modes last loaded, and the combo listeners compare against it, so
 * OK is enabled only for a valid, changed selection.
 */
package com.zennenia.tc.hwtab.confedit.settings.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.ThreadAssertions;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.hwtab.confedit.settings.model.SettingsService;
import com.zennenia.tc.hwtab.confedit.settings.model.exception.SettingsException;
import com.zennenia.tc.hwtab.confedit.settings.model.request.GetSettingsRequest;
import com.zennenia.tc.hwtab.confedit.settings.model.request.SaveSettingsRequest;
import com.zennenia.tc.hwtab.confedit.settings.model.responce.GetSettingsResponse;
import com.zennenia.tc.hwtab.confedit.settings.model.responce.SaveSettingsResponse;

import java.awt.Window;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

import org.jspecify.annotations.Nullable;

final class SettingsPresenter {

    private final Window parentContainer;
    private final SettingsView view;
    private final SettingsService service;
    private final int deviceId;
    private final int portId;
    /**
     * Null until a load succeeds; while it is null no selection equals it, so any pair of distinct
     * modes enables OK.
     */
    private @Nullable SelectionState initSelectionState;

    SettingsPresenter(final Window parentContainer,
                      final SettingsService service,
                      final int deviceId,
                      final int portId) {

        ThreadAssertions.requireAWTThread();

        Objects.requireNonNull(parentContainer);

        this.service = service;
        this.parentContainer = parentContainer;
        // createView and createViewState are static, so calling them before deviceId and portId
        // are assigned reads no unset field.
        this.view = createView(createViewState());
        this.deviceId = deviceId;
        this.portId = portId;

        parentContainer.add(view);

        setupListeners();
    }

    private void setupListeners() {
        view.addPrimaryModeComboListener(_ -> validateComboModels());
        view.addSecondaryModeComboListener(_ -> validateComboModels());
        view.addOkButtonListener(_ -> onOkButtonClicked());
        view.addCancelButtonListener(_ -> onCancelButtonClicked());
    }

    private void onOkButtonClicked() {
        saveSettings();
    }

    private void onCancelButtonClicked() {
        parentContainer.dispose();
    }

    /**
     * For example, primary ALARM with secondary ALARM outlines both combos as errors and disables
     * OK. ALARM with NOT_SELECTED, after exactly that pair was loaded, keeps OK disabled. Any
     * other distinct pair clears the outline and enables OK.
     */
    private void validateComboModels() {
        ThreadAssertions.requireAWTThread();

        final Feature primaryFeature = Objects.requireNonNull(view.getSelectedPrimaryModeFeature());

        final Feature secondaryFeature = Objects.requireNonNull(view.getSelectedSecondaryModeFeature());

        if (primaryFeature == secondaryFeature) {

            view.invalidateComboBoxes();
            view.disableOkButton();
        } else {
            if (new SelectionState(primaryFeature, secondaryFeature).equals(initSelectionState)) {
                view.disableOkButton();

            } else {

                view.validateComboBoxes();
                view.enableOkButton();
            }
        }
    }

    static SettingsViewState createViewState() {
        final ComboBoxModel<Feature> primaryModeComboModel = createPrimaryComboModel();
        final ComboBoxModel<Feature> secondaryModeComboModel = createSecondaryComboModel();

        return new SettingsViewState(primaryModeComboModel, secondaryModeComboModel);
    }

    /**
     * The primary list omits NOT_SELECTED and the secondary list omits PIN, so NOT_SELECTED is
     * offered only as the secondary mode and PIN only as the primary mode.
     */
    private static ComboBoxModel<Feature> createPrimaryComboModel() {
        final DefaultComboBoxModel<Feature> model = new DefaultComboBoxModel<>();
        model.addElement(Feature.PIN);
        model.addElement(Feature.ALARM);
        model.addElement(Feature.DEVICE_MODE);
        model.setSelectedItem(Feature.PIN);

        return model;
    }

    private static ComboBoxModel<Feature> createSecondaryComboModel() {
        final DefaultComboBoxModel<Feature> model = new DefaultComboBoxModel<>();
        model.addElement(Feature.NOT_SELECTED);
        model.addElement(Feature.ALARM);
        model.addElement(Feature.DEVICE_MODE);
        model.setSelectedItem(Feature.NOT_SELECTED);

        return model;
    }

    private static SettingsView createView(final SettingsViewState viewState) {

        return new SettingsView(viewState);
    }

    void loadData() {
        view.onProgress();

        // Building the request checks the port range here on the calling thread, before any future
        // exists.
        final CompletableFuture<GetSettingsResponse> future = service.getCurrentSettings(new GetSettingsRequest(deviceId, portId));

        // Runs on whichever thread completes the future; the view methods it reaches post their
        // work to the event thread. The failure arrives wrapped, so its cause is what gets logged
        // and shown.
        future.whenComplete((result, ex) -> {
            if (ex != null) {

                Common.logException(ex.getCause());

                onError(ex.getCause());

            } else {
                onGetSettingsResponse(result);
            }
        });
    }

    private void onGetSettingsResponse(final GetSettingsResponse response) {
        // Any non-zero code fails. For example, code 1, whose modes the decoder set to -1, is
        // stopped here before fromCode could reject -1.
        if (response.resultCode() != 0) {

            onError(new SettingsException(Common.getStr("MK100.SettingsException.GetSettingsException")));

            return;
        }

        final int mainMode = response.mainMode();
        final int additionalMode = response.additionalMode();

        // Codes outside the enum throw SettingsException here; it is shown on the error card.
        final Feature main;
        final Feature additional;
        try {
            main = Feature.fromCode(mainMode);
            additional = Feature.fromCode(additionalMode);
        } catch (final SettingsException e) {
            Common.logException(e);
            onError(e);
            return;
        }

        // Stored before the view is updated, so the listeners fired when onResult sets the combos
        // compare against this loaded pair.
        initSelectionState = new SelectionState(main, additional);

        view.onResult(initSelectionState);
    }

    private void saveSettings() {
        view.onProgress();

        // Read once and captured by the callback, so the same features that were sent are the ones
        // written to the user log on success.
        final Feature mainMode = view.getSelectedPrimaryModeFeature();
        final Feature additionalMode = view.getSelectedSecondaryModeFeature();

        if (mainMode == null || additionalMode == null) {
            return;
        }

        // Sends wire codes; for example, ALARM and NOT_SELECTED go as 0x01 and 0xFF.
        final CompletableFuture<SaveSettingsResponse> future = service.saveSettings(new SaveSettingsRequest(deviceId, portId, mainMode.getCode(), additionalMode.getCode()));

        future.whenComplete((result, ex) -> {

            if (ex != null) {

                Common.logException(ex.getCause());

                onError(ex.getCause());

            } else {
                onSaveSettingsResponse(result, mainMode, additionalMode);
            }
        });
    }

    private void onSaveSettingsResponse(final SaveSettingsResponse response, final Feature mainMode, final Feature additionalMode) {

        if (response.resultCode() != 0) {

            onError(new SettingsException(Common.getStr("MK100.SettingsException.SaveSettingsException")));

            return;
        }

        // The format receives the Feature objects, so their localized toString names appear in the
        // log.
        UserLog.logAp(deviceId, String.format(Common.getStr("MK100.UserLog.SaveSettingsLog"), mainMode, additionalMode));

        parentContainer.dispose();
    }

    private void onError(final Throwable exception) {
        view.onError(exception);
    }
}

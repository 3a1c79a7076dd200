/*
 * Connects an editor view to its model for managing access point modes and PINs. View events
 * become model calls: table edits, PIN typing, adding and removing access points, PIN generation,
 * apply and load. Model change notifications then redraw the view. The constructor registers view
 * listeners, then model listeners, then pushes the model into the view, all through the
 * ExecutorProvider UI executors. Two flags are shared state: one stops onDataChanged from
 * re-entering itself, and one keeps programmatic PIN fills from being validated.
 */
package com.zennenia.tc.apmodemanagement;

import com.zennenia.tc.Common;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.PinUtils;
import com.zennenia.tc.tools.editor.ObjectsChooser;
import com.zennenia.tc.tools.execution.ExecutorProvider;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public class APModeManagementPresenter {

	private final APModeManagementModel model;
	private final APModeManagementEditor view;

	/**
	 * True only while onDataChanged runs, so a model change raised during that call returns early
	 * instead of recursing.
	 */
	private boolean updatingViewFromModel = false;
	/**
	 * True only while updateViewFromModel writes the stored PIN into the field; the PIN listener
	 * reads it to skip validating that value.
	 */
	private boolean isSettingPinInitialValue = false;

	public APModeManagementPresenter(APModeManagementEditor view, APModeManagementModel model) {
		this.view = Objects.requireNonNull(view);
		this.model = Objects.requireNonNull(model);
		initialize();
	}

	/**
	 * Listeners are wired in both directions before the first refresh, so the view shows the model
	 * state only once changes can flow back.
	 */
	void initialize() {
		setupView();
		setupModel();
		updateViewFromModel();
	}

	private void setupView() {
		ExecutorProvider.uiSync().invoke(() -> {
			// Takes the point at the table row index and changes only MODE or METHOD, ignoring
			// other fields. It then hands the point back to the model at that same index, so the
			// index must be valid in the model's list.
			view.addAccessPointChangeListener((index, field, newValue) -> {
				var point = model.getAccessPoints().get(index);
				switch(field) {
				case MODE:
					point.setApModeManagement((APModeManagement)newValue);
					break;
				case METHOD:
					point.setApModeManagementMethod((APModeManagementMethod)newValue);
					break;
				default:
					break;
				}
				model.updateAccessPoint(index, point);
			});
		    view.addPinChangeListener(newPin -> {
		        // Only typed input in single selection mode is validated; fills made by
		        // updateViewFromModel are skipped by the flag.
		        if (model.isSingleSelectionMode() && !isSettingPinInitialValue) {
		            model.validatePinValue(newPin);
		        }
		    });
			view.addButtonsActionListener(new APModeManagementEditor.ButtonsActionListener() {
				@Override
				public void onAddAccessPointSingleRequested() {
					// The current access point ids preselect the dialog; a null result means the
					// selection is unchanged, and the model is left alone.
					Set<Integer> currentAPSelection = model.getAccessPoints().stream().map(AccessPoint::getApId).collect(Collectors.toSet());
					Set<HwDataItem> selectedAPs = showAPSelectionDialogSingle(currentAPSelection);
					if (selectedAPs == null) {
						return;
					}
					compareSelectionAndModelSingle(selectedAPs);
				}
				@Override
				public void onAddAccessPointMultipleRequested() {
					// This dialog starts with nothing preselected, so an empty result means
					// nothing was chosen.
					Set<HwDataItem> selectedAPs = showAPSelectionDialogMultiple();
					if (selectedAPs.isEmpty()) {
						return;
					}
					compareSelectionAndModelMultiple(selectedAPs);
				}
				@Override
				public void onRemoveAccessPointsRequested(int[] positions) {
					APModeManagementPresenter.this.removeAccessPoints(positions);
				}
				@Override
				public void onGenerateSinglePinRequested() {
					generateSinglePin();
				}
				@Override
				public void onGenerateMultiplePinsRequested() {
					generateMultiplePins();
				}
			});
			// Apply copies the typed PIN into the model in single mode and then writes to the
			// database; load replaces the model from the database.
			view.addApplyClickedListener(this::saveModelData);
			view.addDataLoadingCalledListener(this::loadModelData);
		});
	}

	private void setupModel() {
		ExecutorProvider.uiSync().invoke(() -> {
			model.addModelChangeListener(new APModeManagementModel.ModelChangeListener() {
				@Override
				public void onModelChanged() {
					onDataChanged();
				}
				@Override
				public void onSinglePinUpdated(APModeManagementValidator.ValidationResult validationResult) {
					updatePinFieldState(validationResult);
				}
			});
		});
	}

	void loadModelData() throws SQLException {
		model.dbToModel();
	}

	void saveModelData() throws SQLException {
		if (model.isSingleSelectionMode()) {
			// The text field is read here, so a PIN that was typed or generated but not yet
			// applied is what gets saved.
			model.updateFirstPinValue(view.getPinTextFieldData());
		}
		model.modelToDb();
	}

	/**
	 * Exactly one of the two top panels is visible, depending on the selection mode.
	 */
	void setSelectionMode() {
        if (model.isSingleSelectionMode()) {
        	view.setTopPanelSingleVisible(true);
        	view.setTopPanelMultipleVisible(false);
        } else {
        	view.setTopPanelSingleVisible(false);
        	view.setTopPanelMultipleVisible(true);
        }
	}

	/**
	 * The editable flag goes only to the panel for the current mode, while the table always
	 * follows the same flag.
	 */
	void setEditable() {
		boolean isEditable = model.isEditable();
        if (model.isSingleSelectionMode()) {
        	view.setTopPanelSingleEditable(isEditable);
        } else {
        	view.setTopPanelMultipleEditable(isEditable);
        }
        view.setTableEnabled(isEditable);
	}

	void updatePinFieldState(APModeManagementValidator.ValidationResult validationResult) {
		view.setPinTextFieldValidationResult(validationResult);
		view.notifyNotifierListeners();
	}

	void onDataChanged() {
        if (updatingViewFromModel) {
        	return;
        }
        updatingViewFromModel = true;
        updateViewFromModel();
        view.notifyNotifierListeners();
        updatingViewFromModel = false;
	}

	private void updateViewFromModel() {
		// Runs later on the UI executor rather than inline. The PIN field is touched only when the
		// selected Emps set is non-empty. Single mode shows the first Emp's stored PIN, or an
		// empty string if none is stored; multiple mode clears the field.
		ExecutorProvider.uiAsync().execute(() -> {
			view.setTableData(model.getAccessPoints());
			if (!model.getSelectedEmpsSet().isEmpty()) {
		        if (model.isSingleSelectionMode()) {
		        	int selectedEmpId = model.getFirstEmpId();
		        	String pin = model.getEmpPins().get(selectedEmpId);
		        	// Guards the setter so the PIN listener does not validate the stored value.
		        	isSettingPinInitialValue = true;
		        	view.setPinTextFieldData(pin == null ? "" : pin);
		        	isSettingPinInitialValue = false;
		        } else {
		        	view.setPinTextFieldData("");
		        }
			}
        	view.updateRemoveButtonState();
        	// The add button is refreshed only in multiple mode, enabled while some available
        	// access point ids remain.
        	if (model.isMultipleSelectionMode()) {
        		view.updateAddButtonState(!model.getAvailableAPIdsSet().isEmpty());
        	}
			setSelectionMode();
			setEditable();
		});
	}

	/**
	 * Syncs the model to the dialog selection by id. For example, model {1,2,3} and selection
	 * {2,3,4} remove 1 and add only the item with id 4. Points 2 and 3 keep their current mode and
	 * method.
	 */
	private void compareSelectionAndModelSingle(Set<HwDataItem> selectedAPs) {
		Set<Integer> selectedAPIds = selectedAPs.stream().map(HwDataItem::getId).collect(Collectors.toSet());
		Set<Integer> modelAPIds = model.getAccessPoints().stream().map(AccessPoint::getApId).collect(Collectors.toSet());
		Set<Integer> setOfIdsForDeletion = new HashSet<>(modelAPIds);
		setOfIdsForDeletion.removeAll(selectedAPIds);
		model.removeAccessPoints(setOfIdsForDeletion);
		Set<Integer> setOfIdsForAddition = new HashSet<>(selectedAPIds);
		setOfIdsForAddition.removeAll(modelAPIds);
		Set<HwDataItem> apsForAddition = selectedAPs.stream().filter(item -> setOfIdsForAddition.contains(item.getId())).collect(Collectors.toSet());
		model.addAccessPoints(apsForAddition);
	}

	private void compareSelectionAndModelMultiple(Set<HwDataItem> selectedAPs) {
		// For example, model {1,2} and selection {2,5} remove 2, then add both 2 and 5, so 2 comes
		// back with fresh values.
		Set<Integer> setOfIdsForReplacement = selectedAPs.stream().map(HwDataItem::getId).collect(Collectors.toCollection(HashSet::new));
		Set<Integer> modelAPIds = model.getAccessPoints().stream().map(AccessPoint::getApId).collect(Collectors.toSet());
		setOfIdsForReplacement.retainAll(modelAPIds);
		model.removeAccessPoints(setOfIdsForReplacement);					// already present entries are replaced by the selected ones
		model.addAccessPoints(selectedAPs);
	}

	private void removeAccessPoints(int[] positions) {
		// An empty position array leaves the model untouched.
		if (positions.length > 0) {
			model.removeAccessPoints(positions);
		}
	}

	private @Nullable Set<HwDataItem> showAPSelectionDialogSingle(Set<Integer> currentAPSelection) {
    	var xMask = new ApMask(currentAPSelection);
		String title = Common.getStr("APModeManagementEditor.APSelectionDialog.Title.Single");
		Set<HwDataItem> set = ObjectsChooser.execute(title, model.getCommonAvailableAPsMap(), xMask.toHwDataSet());
		// Group entries are dropped, so only individual access points are compared and returned.
		set.removeIf(HwDataItem::isGroup);
		var newApMask = new ApMask(set);
		// Returns null when the ungrouped choice equals the starting mask under ApMask equality.
		if (newApMask.equals(xMask)) {
			return null;
		}
		return set;
	}

	private Set<HwDataItem> showAPSelectionDialogMultiple() {
		String title = Common.getStr("APModeManagementEditor.APSelectionDialog.Title.Multiple");
		// Nothing is preselected, and the info text joins two messages with a blank line.
		Set<HwDataItem> set = ObjectsChooser.execute(
		    	title,
		    	model.getCommonAvailableAPsMap(),
		        Collections.emptySet(),
		        Common.getStr("APModeManagementEditor.APSelectionDialog.Info.OnlyCommonAvailable") + "\n\n" + Common.getStr("APModeManagementEditor.APSelectionDialog.Info.PinsWillBeChanged"));
		set.removeIf(HwDataItem::isGroup);
		return set;
	}

    private void generateSinglePin() {
        if (model.isSingleSelectionMode()) {
            // Requests one PIN and treats an empty list as a uniqueness failure. A successful PIN
            // goes only into the text field and reaches the model on apply.
            List<char[]> generatedPins = PinUtils.generateApManagementPinBatch(1);
            if (generatedPins.isEmpty()) {
            	Common.error(view, Common.getStr("APModeManagementEditor.GeneratedPinValueIsNotUnique.Single"));
            } else {
                view.setPinTextFieldData(new String(generatedPins.get(0)));
            }
        }
    }

    private void generateMultiplePins() {
        if (model.isMultipleSelectionMode()) {
        	// Requests one PIN per selected Emp; if fewer come back, an error is shown and nothing
        	// is stored.
        	List<char[]> generatedPins = PinUtils.generateApManagementPinBatch(model.getSelectedEmpsSet().size());
            if (model.getSelectedEmpsSet().size() != generatedPins.size()) {
            	Common.error(view, Common.getStr("APModeManagementEditor.GeneratedPinValueIsNotUnique.Multiple"));
            } else {
            	try {
					// Pins are set and written to the database at once, without waiting for apply;
					// a database failure is logged and reported.
					model.setNewPins(generatedPins.stream().map(String::new).collect(Collectors.toList()));
	            	model.pinsToDb();
				} catch (SQLException e) {
					Common.logException(e);
					Common.error(view, Common.getStr("Common.errorAccessingDb"));
				}
            }
        }
    }

}

/*
 * Connects AlarmLineTabModel and AlarmLineTabPanel. init() builds the presenter, subscribes
 * handleSelectionChange to model data changes and wires the view's listeners to the handle...
 * methods. On each selection change it refreshes the PIN length, then rebuilds the form for a
 * single line or for several lines. During that rebuild, ignoreFormChange keeps formChangeCallback
 * from firing. User edits reach the callback through handleFormChange. save() turns the form into
 * a single or multiple update request for the model and reports the outcome in dialogs.
 */
package com.zennenia.tc.hwtab.alarmline;

import com.zennenia.tc.Common;
import com.zennenia.tc.ThreadAssertions;
import com.zennenia.tc.hwtab.alarmline.dto.AlarmLine;
import com.zennenia.tc.hwtab.alarmline.dto.AlarmLineComboMode;
import com.zennenia.tc.hwtab.alarmline.dto.AlarmLineDisarm;
import com.zennenia.tc.hwtab.alarmline.dto.AlarmLineMode;
import com.zennenia.tc.hwtab.alarmline.dto.update.MultipleAlarmLineUpdateRequest;
import com.zennenia.tc.hwtab.alarmline.dto.update.SingleAlarmLineUpdateRequest;
import com.zennenia.tc.personaltab.PinDocumentFilter;
import com.zennenia.tc.tools.PinUtils;
import com.zennenia.tc.tools.execution.ExecutorProvider;
import com.zennenia.tc.tools.validation.FunctionalTextFieldValidator;
import com.zennenia.tc.tools.validation.ValidationTools;

import java.awt.Window;
import java.sql.SQLException;
import java.util.Objects;
import java.util.function.Function;

import javax.swing.SwingUtilities;
import javax.swing.text.DocumentFilter;

import lombok.AccessLevel;
import lombok.Getter;

public class AlarmLineTabPresenter {

	private final AlarmLineTabModel model;
	private final AlarmLineTabPanel view;
	private final FunctionalTextFieldValidator pinValidator;
	private final PinDocumentFilter pinFilter;
	/**
	 * Run on user edits of the form, but never while the presenter itself fills the form.
	 */
	private final Runnable formChangeCallback;

	/**
	 * True while the presenter changes the view itself; it is cleared only after the uiSync block
	 * has applied those changes.
	 */
	private boolean ignoreFormChange = false;
	/**
	 * pinLength is read again in updatePinLength; the private getter lets the validator read the
	 * current value through this::getPinLength instead of the value it had at construction.
	 */
	@Getter(AccessLevel.PRIVATE)
	private int pinLength = PinUtils.getArmingPinLength();
	
	private AlarmLineTabPresenter(AlarmLineTabModel model, AlarmLineTabPanel view, Runnable formChangeCallback) {
		this.model = Objects.requireNonNull(model);
		this.view = Objects.requireNonNull(view);
		this.formChangeCallback = Objects.requireNonNull(formChangeCallback);
		
		Function<String, Boolean> pinValidationFunction = value -> ValidationTools.validateArmingPin(value, this::getPinLength).isValid();
		pinValidator = new FunctionalTextFieldValidator(pinValidationFunction);
		// Starts with the construction-time length; updatePinLength later changes the limit in
		// place through setMaxLength.
		pinFilter = new PinDocumentFilter(getPinLength());
	}
	
	/**
	 * Set around setup so any view events fired while wiring do not reach formChangeCallback.
	 */
	void initialize() {
		ignoreFormChange = true;
		setupModel();
		setupView();
		ignoreFormChange = false;
	}
	
	private void setupModel() {
		model.addDataChangeListener(this::handleSelectionChange);
	}

	private void setupView() {
		// The placeholder is a generated sample PIN of the current length, so the hint shows how
		// long a PIN must be.
		String pinPlaceholder = String.valueOf(PinUtils.generatePin(pinLength));
		// Listener registration and field setup run on the UI thread because every view method
		// used here asserts it.
		ExecutorProvider.uiSync().invoke(() -> {
			view.addChooserChangeListener(this::handleChooserChange);
			view.addPinCheckCLickListener(this::handlePinCheckClick);
			view.addSharedRadioChangeListener(this::handleSharedRadioChange);
			view.addGeneratePinClickListener(this::handleGeneratePinClick);
			view.addFormChangeListener(this::handleFormChange);
			
			view.setPinValidator(pinValidator);
			view.setPinFilter(pinFilter);
			view.setPinPlaceholder(pinPlaceholder);
		});
	}


	
	/**
	 * Runs on model data changes and from refresh(). It re-reads the PIN length first, so the
	 * loaded form already uses the current limit.
	 */
	private void handleSelectionChange() {
		ignoreFormChange = true;
		updatePinLength();
		if (!model.isMultipleSelection()) {
			handleSingleSelectionChange();
		} else {
			handleMultipleSelectionChange();
		}
		ignoreFormChange = false;
	}

	/**
	 * For example, if the arming PIN length becomes 6, the filter caps input at 6 characters and
	 * the placeholder becomes a new 6-character sample.
	 */
	private void updatePinLength() {
		pinLength = PinUtils.getArmingPinLength();
		pinFilter.setMaxLength(pinLength);
		String pinPlaceholder = String.valueOf(PinUtils.generatePin(pinLength));
		ExecutorProvider.uiSync().invoke(() -> view.setPinPlaceholder(pinPlaceholder));
	}
	
	private void handleSingleSelectionChange() {
		AlarmLine alarmLine = model.getSelectedAlarmLine();
		AlarmLineComboMode alarmLineComboMode = AlarmLineComboMode.of(alarmLine.mode());
		
		// update pin validator state
		if (alarmLine.pin().isEmpty()) {
			// An empty stored PIN is given to the validator as null rather than as an empty
			// string.
			pinValidator.setInitialState(null);
		} else {
			pinValidator.setInitialState(alarmLine.pin());
		}

		// update view
		ExecutorProvider.uiSync().invoke(() -> {
			view.setLineLabelVisible(true);
			// The "change PIN" checkbox is forced on and its container hidden, so a single line
			// always shows the PIN field when the PIN section is visible.
			view.setPinCheckSelected(true);
			view.setMultipleContainerVisible(false);
			view.setPinHelpVisible(true);
			
			// Rebuilding the items fires chooser item events, which run handleChooserChange and
			// handleFormChange; the latter is ignored because of the flag.
			view.removeChooserItems();
			view.addChooserItem(AlarmLineComboMode.OFF);
			view.addChooserItem(AlarmLineComboMode.CARD_HOLDING);
			view.addChooserItem(AlarmLineComboMode.PIN);
			view.addChooserItem(AlarmLineComboMode.PIN_AND_CARD);
			view.setDisarmCheckThirdStateEnabled(false);

			view.setLineLabelText(alarmLine.type().toString());
			view.setChooserItem(alarmLineComboMode);
			view.setDisarmCheckSelected(alarmLine.disarm() != AlarmLineDisarm.OFF);
			// The filter is removed while the stored PIN is loaded, so a PIN longer than the
			// current limit (say, 6 characters while the limit is 4) is shown in full; the filter
			// is put back right after.
			DocumentFilter filter = view.getPinFilter();
			view.setPinFilter(null);
			view.setPin(alarmLine.pin());
			view.setPinFilter(filter);
			
			// Called directly because setPinCheckSelected does not fire pinCheck's action
			// listener, so the section visibility must be derived from the loaded values here.
			handleChooserChange();
			handlePinCheckClick();
		});
		
	}
	
	/**
	 * Every field starts at its "leave unchanged" value: DO_NOT_CHANGE, "change PIN" off, an empty
	 * PIN and an indeterminate disarm state.
	 */
	private void handleMultipleSelectionChange() {
		// reset the pin validator state
		pinValidator.setInitialState(null);

		ExecutorProvider.uiSync().invoke(() -> {
			view.setLineLabelVisible(false);
			view.setPinCheckSelected(false);
			view.setMultipleContainerVisible(true);
			view.setPinHelpVisible(false);
			
			view.removeChooserItems();
			view.addChooserItem(AlarmLineComboMode.DO_NOT_CHANGE);
			view.addChooserItem(AlarmLineComboMode.OFF);
			view.addChooserItem(AlarmLineComboMode.CARD_HOLDING);
			view.addChooserItem(AlarmLineComboMode.PIN);
			view.addChooserItem(AlarmLineComboMode.PIN_AND_CARD);
			view.setDisarmCheckThirdStateEnabled(true);
			view.setChooserItem(AlarmLineComboMode.DO_NOT_CHANGE);
			view.setSharedRadioSelected();
			view.setPin("");
			view.setDisarmCheckThirdState();
			

			handleChooserChange();
			// Order matters: handleSharedRadioChange shows the PIN container because shared is
			// selected, then handlePinCheckClick hides it again because "change PIN" is off.
			handleSharedRadioChange();
			handlePinCheckClick();
		});
		
	}
	
	/**
	 * PIN modes always show the PIN form. DO_NOT_CHANGE shows it only if some selected line
	 * already uses a PIN mode. Other modes hide it. A null item occurs while the items are being
	 * replaced, so the method returns without changing anything.
	 */
	void handleChooserChange() {
		ThreadAssertions.requireAWTThread();
		AlarmLineComboMode mode = (AlarmLineComboMode) view.getChooserItem();
		if (mode == null) {
			return;
		}
		
		if (mode == AlarmLineComboMode.PIN || mode == AlarmLineComboMode.PIN_AND_CARD) {
			view.setPinFormContainerVisible(true);
		} else {
			view.setPinFormContainerVisible(
				mode == AlarmLineComboMode.DO_NOT_CHANGE
				&& model.isAlarmLinesSelectionContainsPinMode());
		}
	}
	
	/**
	 * The radios and the PIN field follow the checkbox, so the PIN can be entered only while
	 * "change PIN" is ticked.
	 */
	void handlePinCheckClick() {
		ThreadAssertions.requireAWTThread();
		boolean pinCheckSelected = view.isPinCheckSelected();
		
		view.setSharedRadioVisible(pinCheckSelected);
		view.setIndividualRadioVisible(pinCheckSelected);
		view.setPinContainerVisible(pinCheckSelected);
	}
	
	/**
	 * Selecting individual hides the PIN field, so no shared PIN is entered.
	 */
	void handleSharedRadioChange() {
		ThreadAssertions.requireAWTThread();
		boolean sharedRadioSelected = view.isSharedRadioSelected();
		view.setPinContainerVisible(sharedRadioSelected);
	}

	/**
	 * The PIN is generated off the UI thread and written back on it. setPin then fires the
	 * document listener, so the form is marked changed once more, in addition to the button's own
	 * form-change listener.
	 */
	void handleGeneratePinClick() {
		ThreadAssertions.requireAWTThread();
		ExecutorProvider.cpuBound().execute(() -> {
			String pin = model.getGeneratedPin();
			ExecutorProvider.uiAsync().execute(() -> view.setPin(pin));
		});
	}
	
	void handleFormChange() {
		ThreadAssertions.requireAWTThread();
		if (ignoreFormChange) {
			return;
		}
		formChangeCallback.run();
	}

	/**
	 * Dispatches on the model's selection state at save time; the request contents are read from
	 * the current view state.
	 */
	public void save() {
		if (model.isMultipleSelection()) {
			saveMultiple();
		} else {
			saveSingle();
		}
	}

	/**
	 * Reloads the form from the model, discarding any unsaved edits in the view.
	 */
	public void refresh() {
		handleSelectionChange();
	}

	private void saveSingle() {
		AlarmLineComboMode comboMode = (AlarmLineComboMode) view.getChooserItem();
		// Nothing is saved when no mode is selected; DO_NOT_CHANGE is never offered for a single
		// line, but it is guarded anyway.
		if (comboMode == null || comboMode == AlarmLineComboMode.DO_NOT_CHANGE) {
			return;
		}

		AlarmLineMode mode = AlarmLineMode.of(comboMode);
		String pin = view.getPin();
		AlarmLineDisarm disarm;
		if (view.isDisarmCheckSelected()) {
			disarm = AlarmLineDisarm.CARD_ALLOWED;
		} else {
			disarm = AlarmLineDisarm.OFF;
		}

		try {
			model.save(new SingleAlarmLineUpdateRequest(mode, pin, disarm), this::showInfo);
		} catch (SQLException e) {
			showError(Common.getStr("Common.errorAccessingDb"));
			return;
		}
	}

	private void saveMultiple() {
		AlarmLineComboMode comboMode = (AlarmLineComboMode) view.getChooserItem();
		if (comboMode == null) {
			return;
		}

		// A null mode stands for DO_NOT_CHANGE, and disarm stays null while the checkbox is
		// indeterminate.
		AlarmLineMode mode = null;
		if (comboMode != AlarmLineComboMode.DO_NOT_CHANGE) {
			mode = AlarmLineMode.of(comboMode);
		}
		boolean changePin = view.isPinCheckSelected();
		boolean sharedPin = view.isSharedRadioSelected();
		String pin = view.getPin();
		AlarmLineDisarm disarm = null; 
		if (!view.isDisarmCheckThirdStateSelected()) {
			if (view.isDisarmCheckSelected()) {
				disarm = AlarmLineDisarm.CARD_ALLOWED;
			} else {
				disarm = AlarmLineDisarm.OFF;
			}
		}

		
		// Asks for confirmation only when switching to a PIN mode without changing PINs while some
		// selected lines have no PIN; the dialog appears only when all three earlier conditions
		// hold, and declining cancels the save.
		if (
			(mode == AlarmLineMode.PIN || mode == AlarmLineMode.PIN_AND_CARD)
			&& !changePin
			&& model.isAlarmLinesSelectionContainWithoutPin()
			&& !view.askSelectionContainWithoutPin()
		) {
			return;
		}
		
		try {
			model.save(new MultipleAlarmLineUpdateRequest(mode, changePin, sharedPin, pin, disarm), this::showInfo);
		} catch (Exception e) {
			showError(Common.getStr("Common.errorAccessingDb"));
			return;
		}
	}
	
	/**
	 * @param error error message
	 */
	private void showError(String error) {
		// The dialog is parented to the window that holds the view.
		Window window = SwingUtilities.getWindowAncestor(view);
		Common.error(window, error);
	}

	/**
	 * @param info info message
	 */
	private void showInfo(String info) {
		Window window = SwingUtilities.getWindowAncestor(view);
		Common.info(window, info);
	}
	
	/**
	 * The constructor is private, so this factory is the only way to create a presenter, and
	 * initialize always runs before the presenter is returned.
	 */
	public static AlarmLineTabPresenter init(AlarmLineTabModel model, AlarmLineTabPanel view, Runnable formChangeCallback) {
		AlarmLineTabPresenter presenter = new AlarmLineTabPresenter(model, view, formChangeCallback);
		presenter.initialize();
		return presenter;
	}
	
}

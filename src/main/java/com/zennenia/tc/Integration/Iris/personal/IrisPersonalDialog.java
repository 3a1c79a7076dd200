/*
 * Shows a dialog that records one iris template from a network iris device and gives it to the
 * caller of execute, which shows the dialog and returns whatever template holds once setVisible
 * returns. The chosen device id and direction are kept in Session parameters, so a still-valid
 * earlier choice is restored and enrollment starts as soon as the dialog is built. Each enrollment
 * creates a new IrisEthernetEnroller, and its state callbacks run on the Swing event thread.
 * There, callbacks from any enroller but the current one, or arriving after the dialog is closed,
 * are ignored. A received template is parsed and validated, and only a successful validation sets
 * template.
 */
package com.zennenia.tc.Integration.Iris.personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Iris.personal.parsing.IrisDuplicateDTO;
import com.zennenia.tc.Integration.Iris.personal.parsing.IrisTemplateDTO;
import com.zennenia.tc.Integration.Iris.personal.parsing.IrisTemplateParser;
import com.zennenia.tc.Integration.Iris.personal.validation.IrisTemplatesValidator;
import com.zennenia.tc.Session;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.DeviceRepository;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hw.HwSelectionFrame;
import com.zennenia.tc.personaltab.BiometricPersonalDialog;
import com.zennenia.tc.tools.BiometricEnroller;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import org.jspecify.annotations.Nullable;

public class IrisPersonalDialog extends BiometricPersonalDialog<IrisTemplateDTO> {
	private static final String TITLE_IRIS_LOCALE = "BiometricsDialog.TitleIris";
	private static final String DEVICE_IP_LOCALE = "BiometricsEnrollDialog.DeviceIP";
	private static final String IRIS_TEMPLATE_ALREADY_EXISTS_ID_LOCALE = "EnrollingState.IRIS_TEMPLATE_ALREADY_EXISTS.Id";
	/**
	 * These Session keys outlive the dialog: restoreSavedDeviceSelection reads them, while
	 * onSelectDevice and clearSelectedDeviceAndSession write them.
	 */
	private static final String SESSION_DEVICE_ID = "BiometricsDevice.IRIS_ETHERNET.id";
	private static final String SESSION_DEVICE_DIRECTION = "BiometricsDevice.IRIS_ETHERNET.direction";
	private static final String SELECT_DEVICE_BUTTON_TEXT = "...";
	private static final Color THEME_FONT_COLOR = ColorHandler.ForegroundColor.THEME_FONT.getColor();
	private static final Color ERROR_FONT_COLOR = ColorHandler.ForegroundColor.ERROR.getColor();

	private final DeviceRepository deviceRepository = RepositoryProvider.getInstance()
			.getRepository(DeviceRepository.class);
	private final IrisTemplateParser irisTemplateParser = new IrisTemplateParser();
	private final IrisTemplatesValidator irisTemplatesValidator = new IrisTemplatesValidator();
	/**
	 * The latest enroller; the state listener compares against it to drop events from enrollers
	 * that were replaced by a later enrollStart.
	 */
	private @Nullable IrisEthernetEnroller biometricsEnroller;
	/**
	 * Decides what the OK button does; it starts at SELECT_IP_DEVICE and is overwritten by each
	 * accepted callback, then by the validator result.
	 */
	private BiometricEnroller.EnrollingState currentEnrollerState;

	/**
	 * A value of -1 together with an empty deviceDirection means no device, and enrollStart does
	 * nothing in that case.
	 */
	private int deviceID;
	private String deviceDirection;

	private final JLabel selectedDeviceLabel;
	private final JTextArea enrollerStateInfoText;
	/**
	 * Set by enrollingFinishing; once true, every later state callback is dropped.
	 */
	private boolean isClosed;

	public IrisPersonalDialog(JFrame ownerFrame) {
		super(ownerFrame, Common.getStr(TITLE_IRIS_LOCALE));
		currentEnrollerState = BiometricEnroller.EnrollingState.SELECT_IP_DEVICE;
		deviceID = -1;
		deviceDirection = "";
		isClosed = false;

		// Drops every listener already attached to the inherited okButton, so a click runs only
		// the iris handler added below.
		for(ActionListener listener : okButton.getActionListeners()) {
			okButton.removeActionListener(listener);
		}
		okButton.addActionListener(actionListenerIris());

		JLabel deviceInfoLabel = new JLabel(Common.getStr(DEVICE_IP_LOCALE));
		deviceInfoLabel.setBounds(10, 5, 100, 20);
		add(deviceInfoLabel);

		selectedDeviceLabel = new JLabel();
		selectedDeviceLabel.setBounds(110, 5, 200, 20);
		selectedDeviceLabel.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
		add(selectedDeviceLabel);

		enrollerStateInfoText = new JTextArea();
		enrollerStateInfoText.setEditable(false);
		enrollerStateInfoText.setLineWrap(true);
		enrollerStateInfoText.setWrapStyleWord(true);
		enrollerStateInfoText.setBounds(10, 50, 320, 50);
		add(enrollerStateInfoText);

		JButton selectDeviceButton = new JButton(SELECT_DEVICE_BUTTON_TEXT);
		// The button's x of 310 equals 110 + 200, so it sits right after selectedDeviceLabel.
		selectDeviceButton.setBounds(160 + 150, 5, 30, 20);
		selectDeviceButton.addActionListener(e -> onSelectDevice());
		add(selectDeviceButton);

		// Runs last because it writes to selectedDeviceLabel and enrollerStateInfoText, which must
		// exist by then.
		restoreSavedDeviceSelection();
	}

	private ActionListener actionListenerIris() {
		return e -> {
			// After a failed recording, OK acts as retry: it starts a new enrollment and stays
			// disabled until a later state enables it. In every other state it hides the dialog so
			// execute can return.
			if(currentEnrollerState == BiometricEnroller.EnrollingState.IRIS_RECORDING_IS_NOT_SUCCESS) {
				enrollStart();
				okButton.setEnabled(false);
			} else setVisible(false);
		};
	}

	private void onSelectDevice() {
		HwSelectionFrame hwSelectionFrame = new HwSelectionFrame(this);
		hwSelectionFrame.setIrisMode();

		if(hwSelectionFrame.execute()) {
			deviceID = hwSelectionFrame.getSingleResult();
			deviceDirection = hwSelectionFrame.getSelectedDeviceDirection();
			// Stored in Session so the next dialog restores this device.
			Session.setParam(SESSION_DEVICE_ID, deviceID);
			Session.setParam(SESSION_DEVICE_DIRECTION, deviceDirection);
			updateSelectedDeviceLabel();
			// Replaces biometricsEnroller, so callbacks from the previous enroller are ignored
			// from now on.
			enrollStart();
		}
	}

	private void restoreSavedDeviceSelection() {
		int savedDeviceId = Session.getParamI(SESSION_DEVICE_ID);
		String savedDeviceDirection = Session.getParam(SESSION_DEVICE_DIRECTION);
		// An invalid saved choice is wiped from Session so it is not tried again, and the user is
		// prompted to select a device.
		if(!isDeviceSelectionValid(savedDeviceId, savedDeviceDirection)) {
			clearSelectedDeviceAndSession();
			enrollerStateInfoText.setText(BiometricEnroller.EnrollingState.SELECT_IP_DEVICE.toString());
			return;
		}

		deviceID = savedDeviceId;
		deviceDirection = savedDeviceDirection;
		updateSelectedDeviceLabel();
		enrollStart();
	}

	private boolean isDeviceSelectionValid(int savedDeviceId, @Nullable String savedDeviceDirection) {
		try {
			// A negative id or a null or blank direction fails without a database query, e.g. the
			// -1 and "" written by clearSelectedDeviceAndSession. Otherwise the repository must
			// confirm an iris binding for that id and direction.
			if(savedDeviceId < 0 || savedDeviceDirection == null || savedDeviceDirection.isBlank()) return false;
			return deviceRepository.hasIrisBinding(savedDeviceId, savedDeviceDirection);
		} catch(SQLException e) {
			Common.logException(e);
			return false;
		}
	}

	private void clearSelectedDeviceAndSession() {
		deviceID = -1;
		deviceDirection = "";
		selectedDeviceLabel.setText("");
		Session.setParam(SESSION_DEVICE_ID, deviceID);
		Session.setParam(SESSION_DEVICE_DIRECTION, deviceDirection);
	}

	private void updateSelectedDeviceLabel() {
		// If the id is no longer in the hardware data, the selection is cleared; a following
		// enrollStart then returns early because deviceID is -1.
		HwDataItem device = Database.getHwDataHolder().getById(deviceID);
		if(device == null) {
			clearSelectedDeviceAndSession();
			return;
		}

		// Shows the device id, a colon and the direction.
		selectedDeviceLabel.setText(device.getId() + ": " + deviceDirection);
	}

	@Override
	protected void enrollingFinishing() {
		// Once set, queued state callbacks stop changing the UI or template.
		isClosed = true;
	}

	@Override
	public @Nullable IrisTemplateDTO execute() {
		setVisible(true);
		// Null unless a validated template was recorded and not cleared by a later error or
		// restart.
		return template;
	}

	@Override
	public void run() {
		//EMPTY
	}

	/**
	 * The callback is bound to one enroller and posts its work with invokeLater, so every UI
	 * change happens on the Swing event thread.
	 */
	private EntityNotifier.Callback<BiometricEnroller.EnrollingState> enrollingStateListener(IrisEthernetEnroller enroller) {
		return enrollingState -> SwingUtilities.invokeLater(() -> {
			// Drops events once closed or if a newer enroller has replaced this one.
			if(isClosed || enroller != biometricsEnroller) return;
			currentEnrollerState = enrollingState;

			// The validator result overwrites currentEnrollerState, so the OK handler reacts to
			// the validation outcome rather than to IRIS_TEMPLATE_RECEIVED.
			if(enrollingState == BiometricEnroller.EnrollingState.IRIS_TEMPLATE_RECEIVED && biometricsEnroller.getTemplate() != null) {
				IrisTemplateDTO templateDTO;
				try {
					templateDTO = irisTemplateParser.parseBytesToDTO(biometricsEnroller.getTemplate());
				} catch(JsonProcessingException e) {
					// A parse failure is rethrown unchecked from the event-thread task.
					throw new RuntimeException(e);
				}

				currentEnrollerState = irisTemplatesValidator.validateTemplate(templateDTO);
				// A device error disables OK, a failed recording enables OK as a retry, and
				// success stores the template and enables OK to close. Any other validator result
				// throws.
				switch(currentEnrollerState) {
					case IRIS_DEVICE_ERROR -> {
						okButton.setEnabled(false);
						enrollerStateInfoText.setText(BiometricEnroller.EnrollingState.IRIS_DEVICE_ERROR.toString());
						enrollerStateInfoText.setForeground(ERROR_FONT_COLOR);
					}
					case IRIS_RECORDING_IS_NOT_SUCCESS -> {
						okButton.setEnabled(true);
						enrollerStateInfoText.setText(BiometricEnroller.EnrollingState.IRIS_RECORDING_IS_NOT_SUCCESS.toString());
						enrollerStateInfoText.setForeground(ERROR_FONT_COLOR);
					}
					case IRIS_SUCCESS_RECORD_TEMPLATE -> {
						template = templateDTO;
						enrollerStateInfoText.setText(BiometricEnroller.EnrollingState.IRIS_SUCCESS_RECORD_TEMPLATE.toString());
						okButton.setEnabled(true);
						enrollerStateInfoText.setForeground(THEME_FONT_COLOR);
					}
					default -> throw new IllegalStateException("Unsupported enrolling state iris");
				}
			} else if(enrollingState == BiometricEnroller.EnrollingState.IRIS_START_RECORDING_TEMPLATE) {
				okButton.setEnabled(false);
				enrollerStateInfoText.setText(BiometricEnroller.EnrollingState.IRIS_START_RECORDING_TEMPLATE.toString());
				enrollerStateInfoText.setForeground(THEME_FONT_COLOR);
			} else if(enrollingState == BiometricEnroller.EnrollingState.IRIS_DEVICE_ERROR) {
				// Clearing template means execute returns null after a device error.
				template = null;
				okButton.setEnabled(false);
				enrollerStateInfoText.setText(BiometricEnroller.EnrollingState.IRIS_DEVICE_ERROR.toString());
				enrollerStateInfoText.setForeground(ERROR_FONT_COLOR);
			} else if(enrollingState == BiometricEnroller.EnrollingState.IRIS_TEMPLATE_ALREADY_EXISTS) {
				template = null;
				okButton.setEnabled(false);
				// Names the employee who already holds this template when the duplicate data
				// allows it; otherwise the generic message is shown.
				String empName = getEmpName();
				enrollerStateInfoText.setText(empName == null ? BiometricEnroller.EnrollingState.IRIS_TEMPLATE_ALREADY_EXISTS.toString() :
						Common.getStr(IRIS_TEMPLATE_ALREADY_EXISTS_ID_LOCALE, empName));
				enrollerStateInfoText.setForeground(ERROR_FONT_COLOR);
			}

		});
	}

	private @Nullable String getEmpName() {
		// Duplicate details are read from the same bytes the enroller returned as its template.
		if(biometricsEnroller == null || biometricsEnroller.getTemplate() == null) return null;
		try {
			IrisDuplicateDTO duplicateDTO = irisTemplateParser.parseBytesToDuplicateDTO(biometricsEnroller.getTemplate());
			if(duplicateDTO == null || duplicateDTO.userID() == null || duplicateDTO.userID().isBlank()) return null;
			// userID is parsed as a decimal int, e.g. "42" looks up employee 42; a non-numeric id
			// raises NumberFormatException here.
			PersonalDataItem emp = Database.getPersonalDataHolder().getById(Integer.parseInt(duplicateDTO.userID()));
			return emp == null ? null : emp.name;
		} catch(JsonProcessingException e) {
			throw new RuntimeException(e);
		}
	}

	private void enrollStart() {
		// Cleared first, so even a skipped start leaves no earlier template for execute to return.
		template = null;

		if(deviceID < 0 || deviceDirection.isEmpty()) return;

		IrisEthernetEnroller enroller = new IrisEthernetEnroller(deviceID, deviceDirection);
		// Assigned before the listener is registered, so the identity check in the callback
		// accepts this enroller's events.
		biometricsEnroller = enroller;
		enroller.addEntityListener(enrollingStateListener(enroller));
		enroller.enrollBiometricsTemplate();
	}
}

/*
 * Edits the face recognition settings held in Globals through a Swing form: cfgToPanel copies the
 * stored values into the check box, nine text fields and three algorithm combos, validateData
 * checks the entered numbers, and panelToCfg writes them back. The constructor starts a server
 * request on a background executor. Its JSON reply lists the supported and default algorithms, and
 * a follow-up step on the UI executor rebuilds the combo models from it and restores earlier
 * selections. algLoadingState is shared by these two threads and decides whether the combos, the
 * progress spinner or the error label are shown. The suppress flag stops loads from the
 * configuration from being reported to change listeners as edits.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.ServerRequestor;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.execution.ExecutorProvider;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.ui_tools.CircularProgressBar;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jspecify.annotations.Nullable;

/**
 * Each setting sits in one row of three grid columns: label, stretching field and "(*)" marker.
 * Everything below the check box is hidden while the box is cleared.
 */
public class FaceRecognitionEditTab extends ParamEditTab {
	/**
	 * Algorithm identifiers. name() is the form stored in Globals and matched in the server JSON,
	 * while toString supplies the localized text the combos display.
	 */
	private enum Alg {
		ALG1,
		ALG2,
		ALG3,
		ALG4,
		ALG5;
		
		@Override
		public String toString() {
			return Common.getStr("FaceRecognitionEditTab.Alg." + name());
		}

		/**
		 * Matches the exact constant name in a linear scan. It returns null for an unknown,
		 * differently cased or null name, which updateAlgComboSelectedItems treats as "use the
		 * server default".
		 */
		public static @Nullable Alg fromName(String name) {
			for (Alg alg : Alg.values()) {
				if (alg.name().equals(name)) return alg;
			}

			return null;
		}
	}
	/**
	 * Localized tab title, read once when the class loads.
	 */
	public static String NAME = Common.getStr("FaceRecognitionEditTab.Name");
	
	private final JCheckBox enabledCheckBox;
	private final JLabel widthLabel;
	private final JTextField widthField;
	private final JLabel widthAsteriskLabel;
	private final JLabel heightLabel;
	private final JTextField heightField;
	private final JLabel heightAsteriskLabel;
	private final JLabel minAreaLabel;
	private final JTextField minAreaField;
	private final JLabel minAreaAsteriskLabel;
	private final JLabel maxAreaLabel;
	private final JTextField maxAreaField;
	private final JLabel maxAreaAsteriskLabel;
	private final JLabel detectionThresholdLabel;
	private final JTextField detectionThresholdField;
	private final JLabel detectionThresholdAsteriskLabel;
	private final JLabel recognitionThresholdLabel;
	private final JTextField recognitionThresholdField;
	private final JLabel n1Label;
	private final JTextField n1Field;
	private final JLabel n1AsteriskLabel;
	private final JLabel n2Label;
	private final JTextField n2Field;
	private final JLabel n2AsteriskLabel;
	private final JLabel t1Label;
	private final JTextField t1Field;
	private final JLabel t1AsteriskLabel;
	private final JLabel detAlgLabel;
	private final FilterableComboBox detAlgCombo;
	private final JLabel detAlgAsteriskLabel;
	private final JLabel pdAlgLabel;
	private final FilterableComboBox pdAlgCombo;
	private final JLabel pdAlgAsteriskLabel;
	private final JLabel recAlgLabel;
	private final FilterableComboBox recAlgCombo;
	/**
	 * Shows the localized loading error under the combos. Its text is set only when loading fails.
	 */
	private final JLabel algErrorLabel = new JLabel();
	private final JLabel recAlgAsteriskLabel;
	/**
	 * Spinner that takes the place of the three algorithm combos while the list is loading.
	 */
	private final CircularProgressBar circularProgressBar;
	private final JLabel asteriskLabel;

	/**
	 * True while cfgToPanel fills the controls, so the listeners skip notifyChangeListeners for
	 * values that came from the configuration rather than from the user.
	 */
	private boolean suppress;
	/**
	 * Starts as the empty record from setEmptyAlgs and is replaced by the parsed reply on the
	 * background thread. It is volatile so the UI thread sees the new record.
	 */
	private volatile SupportedAlgorithms supportedAlgorithms;
	/**
	 * Starts as LOADING and is set once by the background task to OK or an error state. panelToCfg
	 * and updateVisibility branch on it.
	 */
	private FaceRecognitionEditTab.AlgLoadingState algLoadingState;

	public FaceRecognitionEditTab() {
		detAlgCombo = new FilterableComboBox();
		pdAlgCombo = new FilterableComboBox();
		recAlgCombo = new FilterableComboBox();
		circularProgressBar = new CircularProgressBar();
		circularProgressBar.setPreferredSize(new Dimension(60, 60));
		// The combos need a record to read from before the reply arrives, so an empty one with
		// null defaults is installed first.
		algLoadingState = AlgLoadingState.LOADING;
		setEmptyAlgs();

		// Runs loadDefaultAlgs on the I/O executor so the server wait stays off the UI thread. The
		// follow-up stage runs on the UI executor, and only after the load stage completes
		// normally.
		CompletableFuture.runAsync(() -> {
			algLoadingState = loadDefaultAlgs();
		}, ExecutorProvider.ioBound()).thenRunAsync(() -> {
			// OK and LOADING map to no message; each error state maps to its own localized text.
			String message = switch (algLoadingState) {
				case OK, LOADING -> null;
				case ERROR_TIMEOUT -> Common.getStr("FaceRecognitionEditTab.AlgLoadingError.Timeout");
				case ERROR_NOT_SUPPORTED -> Common.getStr("FaceRecognitionEditTab.AlgLoadingError.NotSupported");
				case ERROR_PARSE_REPLY -> Common.getStr("FaceRecognitionEditTab.AlgLoadingError.ReplyParsing");
			};

			if (message != null) {
				algErrorLabel.setText(message);
				// On failure the combos keep whatever items they already had, such as a stored
				// algorithm added by updateAlgComboSelectedItems, but they can no longer be
				// changed.
				disableAlgComboBoxes();
			}
			else {
				// The selections are read before the models are replaced, because a new
				// DefaultComboBoxModel built from a list starts with its first element selected.
				// cfgToPanel may already have chosen the stored algorithms;
				// updateAlgComboSelectedItems puts those back, or applies the server defaults
				// where nothing was chosen.
				Alg detAlg = (Alg) detAlgCombo.getSelectedItem();
				Alg pdAlg = (Alg) pdAlgCombo.getSelectedItem();
				Alg recAlg = (Alg) recAlgCombo.getSelectedItem();

				updateAlgComboModels();
				updateAlgComboSelectedItems(detAlg, pdAlg, recAlg);
			}
			// The state is no longer LOADING, so this swaps the spinner for the combos, or for the
			// combos plus the error label.
			updateVisibility();
		}, ExecutorProvider.uiAsync());

		enabledCheckBox = new JCheckBox(Common.getStr("FaceRecognitionEditTab.EnabledCheckBox"));
		// Visibility follows the check box even during cfgToPanel; only the change notification is
		// suppressed.
		enabledCheckBox.addItemListener(e -> {
			updateVisibility();

			if (!suppress) notifyChangeListeners();
		});
		
		// Shared by all nine text fields. changedUpdate reports attribute changes, which do not
		// alter the text, so only inserts and removals count as edits. A setText that replaces
		// existing text fires both, which gives two notifications.
		DocumentListener documentListener = new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				if (!suppress) notifyChangeListeners();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				if (!suppress) notifyChangeListeners();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {}
		};
		
		// A selection change fires DESELECTED for the old item and SELECTED for the new one.
		// Reacting only to SELECTED gives one notification per change.
		ItemListener itemListener = e -> {
			if (e.getStateChange() == ItemEvent.SELECTED && !suppress) notifyChangeListeners();
		};
		
		widthLabel = new JLabel(Common.getStr("FaceRecognitionEditTab.WidthLabel"));
		widthField = new TextFieldWithContextMenu();
		widthAsteriskLabel = new JLabel("(*)");
		heightLabel = new JLabel(Common.getStr("FaceRecognitionEditTab.HeightLabel"));
		heightField = new TextFieldWithContextMenu();
		heightAsteriskLabel = new JLabel("(*)");
		minAreaLabel = new JLabel(Common.getStr("FaceRecognitionEditTab.MinAreaLabel"));
		minAreaField = new TextFieldWithContextMenu();
		minAreaAsteriskLabel = new JLabel("(*)");
		maxAreaLabel = new JLabel(Common.getStr("FaceRecognitionEditTab.MaxAreaLabel"));
		maxAreaField = new TextFieldWithContextMenu();
		maxAreaAsteriskLabel = new JLabel("(*)");
		detectionThresholdLabel = new JLabel(Common.getStr("FaceRecognitionEditTab.DetectionThresholdLabel"));
		detectionThresholdField = new TextFieldWithContextMenu();
		detectionThresholdAsteriskLabel = new JLabel("(*)");
		// Unlike the other rows, the recognition threshold row gets no "(*)" marker.
		recognitionThresholdLabel = new JLabel(Common.getStr("FaceRecognitionEditTab.RecognitionThresholdLabel"));
		recognitionThresholdField = new TextFieldWithContextMenu();
		n1Label = new JLabel(Common.getStr("FaceRecognitionEditTab.N1Label"));
		n1Field = new TextFieldWithContextMenu();
		n1AsteriskLabel = new JLabel("(*)");
		n2Label = new JLabel(Common.getStr("FaceRecognitionEditTab.N2Label"));
		n2Field = new TextFieldWithContextMenu();
		n2AsteriskLabel = new JLabel("(*)");
		t1Label = new JLabel(Common.getStr("FaceRecognitionEditTab.T1Label"));
		t1Field = new TextFieldWithContextMenu();
		t1AsteriskLabel = new JLabel("(*)");
		detAlgLabel = new JLabel(Common.getStr("FaceRecognitionEditTab.DetAlgLabel"));
		detAlgAsteriskLabel = new JLabel("(*)");
		pdAlgLabel = new JLabel(Common.getStr("FaceRecognitionEditTab.PdAlgLabel"));
		pdAlgAsteriskLabel = new JLabel("(*)");
		recAlgLabel = new JLabel(Common.getStr("FaceRecognitionEditTab.RecAlgLabel"));
		recAlgAsteriskLabel = new JLabel("(*)"); 
		// Installs models from whatever supportedAlgorithms holds at this point. That is the empty
		// lists from setEmptyAlgs, unless the background load has already replaced them.
		updateAlgComboModels();
		algErrorLabel.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
		asteriskLabel = new JLabel(Common.getStr("FaceRecognitionEditTab.AsteriskLabel"));

		widthField.getDocument().addDocumentListener(documentListener);
		heightField.getDocument().addDocumentListener(documentListener);
		minAreaField.getDocument().addDocumentListener(documentListener);
		maxAreaField.getDocument().addDocumentListener(documentListener);
		detectionThresholdField.getDocument().addDocumentListener(documentListener);
		recognitionThresholdField.getDocument().addDocumentListener(documentListener);
		n1Field.getDocument().addDocumentListener(documentListener);
		n2Field.getDocument().addDocumentListener(documentListener);
		t1Field.getDocument().addDocumentListener(documentListener);
		detAlgCombo.addItemListener(itemListener);
		pdAlgCombo.addItemListener(itemListener);
		recAlgCombo.addItemListener(itemListener);

		// Rows are numbered from 0 down. The field column carries the horizontal weight, and each
		// row begins with a top gap of 5.
		setLayout(new GridBagLayout());
		// The check box spans all three columns in row 0.
		add(enabledCheckBox, new GridBagConstraints(0, 0, 3, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		add(widthLabel, new GridBagConstraints(0, 1, 1, 1, 0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(widthField, new GridBagConstraints(1, 1, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(widthAsteriskLabel, new GridBagConstraints(2, 1, 1, 1, 0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		add(heightLabel, new GridBagConstraints(0, 2, 1, 1, 0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(heightField, new GridBagConstraints(1, 2, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(heightAsteriskLabel, new GridBagConstraints(2, 2, 1, 1, 0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		add(minAreaLabel, new GridBagConstraints(0, 3, 1, 1, 0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(minAreaField, new GridBagConstraints(1, 3, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(minAreaAsteriskLabel, new GridBagConstraints(2, 3, 1, 1, 0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		add(maxAreaLabel, new GridBagConstraints(0, 4, 1, 1, 0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(maxAreaField, new GridBagConstraints(1, 4, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(maxAreaAsteriskLabel, new GridBagConstraints(2, 4, 1, 1, 0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		add(detectionThresholdLabel, new GridBagConstraints(0, 5, 1, 1, 0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(detectionThresholdField, new GridBagConstraints(1, 5, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(detectionThresholdAsteriskLabel, new GridBagConstraints(2, 5, 1, 1, 0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		add(recognitionThresholdLabel, new GridBagConstraints(0, 6, 1, 1, 0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(recognitionThresholdField, new GridBagConstraints(1, 6, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(n1Label, new GridBagConstraints(0, 7, 1, 1, 0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(n1Field, new GridBagConstraints(1, 7, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(n1AsteriskLabel, new GridBagConstraints(2, 7, 1, 1, 0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		add(n2Label, new GridBagConstraints(0, 8, 1, 1, 0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(n2Field, new GridBagConstraints(1, 8, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(n2AsteriskLabel, new GridBagConstraints(2, 8, 1, 1, 0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		add(t1Label, new GridBagConstraints(0, 9, 1, 1, 0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(t1Field, new GridBagConstraints(1, 9, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(t1AsteriskLabel, new GridBagConstraints(2, 9, 1, 1, 0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		add(detAlgLabel, new GridBagConstraints(0, 10, 1, 1, 0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(detAlgCombo, new GridBagConstraints(1, 10, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(detAlgAsteriskLabel, new GridBagConstraints(2, 10, 1, 1, 0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		add(pdAlgLabel, new GridBagConstraints(0, 11, 1, 1, 0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(pdAlgCombo, new GridBagConstraints(1, 11, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(pdAlgAsteriskLabel, new GridBagConstraints(2, 11, 1, 1, 0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		add(recAlgLabel, new GridBagConstraints(0, 12, 1, 1, 0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(recAlgCombo, new GridBagConstraints(1, 12, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(recAlgAsteriskLabel, new GridBagConstraints(2, 12, 1, 1, 0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		add(algErrorLabel, new GridBagConstraints(0, 13, 3, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		// Placed in column 1 across rows 10 to 12, the same cells as the three algorithm combos.
		// updateVisibility shows either the spinner or the combos, never both. Fill NONE keeps the
		// spinner at its preferred 60 by 60 size.
		add(circularProgressBar, new GridBagConstraints(1, 10, 1, 3, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		// An extra top inset of 15 separates this label from the field rows above it.
		add(asteriskLabel, new GridBagConstraints(0, 14, 3, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(15, 5, 0, 5), 0, 0));
		// Empty panel that has the only vertical weight, so it absorbs spare height and keeps the
		// rows packed at the top.
		add(new JPanel(), new GridBagConstraints(0, 15, 3, 1, 1d, 1d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
	}

	/**
	 * Nothing is checked while the feature is off, matching panelToCfg, which then writes only the
	 * flag. Fields are checked top to bottom, and the first invalid one shows its message and
	 * stops the check. Width, height, N1, N2 and T1 need a positive integer; the area and
	 * threshold fields need a value from 1 to 99.
	 */
	@Override
	public boolean validateData() {
		if (!enabledCheckBox.isSelected()) return true;

		if (!validateField(widthField, false)) {
			Common.info(this, Common.getStr("FaceRecognitionEditTab.InvalidWidth"));
			return false;
		}
		if (!validateField(heightField, false)) {
			Common.info(this, Common.getStr("FaceRecognitionEditTab.InvalidHeight"));
			return false;
		}
		if (!validateField(minAreaField, true)) {
			Common.info(this, Common.getStr("FaceRecognitionEditTab.InvalidMinArea"));
			return false;
		}
		if (!validateField(maxAreaField, true)) {
			Common.info(this, Common.getStr("FaceRecognitionEditTab.InvalidMaxArea"));
			return false;
		}
		if (!validateField(detectionThresholdField, true)) {
			Common.info(this, Common.getStr("FaceRecognitionEditTab.InvalidDetectionThreshold"));
			return false;
		}
		if (!validateField(recognitionThresholdField, true)) {
			Common.info(this, Common.getStr("FaceRecognitionEditTab.InvalidRecognitionThreshold"));
			return false;
		}
		if (!validateField(n1Field, false)) {
			Common.info(this, Common.getStr("FaceRecognitionEditTab.InvalidN1"));
			return false;
		}
		if (!validateField(n2Field, false)) {
			Common.info(this, Common.getStr("FaceRecognitionEditTab.InvalidN2"));
			return false;
		}
		if (!validateField(t1Field, false)) {
			Common.info(this, Common.getStr("FaceRecognitionEditTab.InvalidT1"));
			return false;
		}
		
		return true;
	}
	
	/**
	 * Out-of-range stored values are replaced by fixed defaults: negative sizes, counts and T1,
	 * and percentages outside 1 to 99. For example, FACE_RECT_MIN of 0 shows as 5 and FACE_DET_THR
	 * of 120 shows as 80.
	 */
	@Override
	public void cfgToPanel() {
		// Set before any setText or setSelected so the listeners do not report these loads as user
		// edits.
		suppress = true;
		
		enabledCheckBox.setSelected(Globals.get().getInt("FACE_TVA_ON") > 0);
		int paramInt = Globals.get().getInt("FACE_INPUT_W");
		if (paramInt < 0) paramInt = 800;
		widthField.setText(Integer.toString(paramInt));
		paramInt = Globals.get().getInt("FACE_INPUT_H");
		if (paramInt < 0) paramInt = 600;
		heightField.setText(Integer.toString(paramInt));
		paramInt = Globals.get().getInt("FACE_RECT_MIN");
		if (paramInt < 1 || paramInt > 99) paramInt = 5;
		minAreaField.setText(Integer.toString(paramInt));
		paramInt = Globals.get().getInt("FACE_RECT_MAX");
		if (paramInt < 1 || paramInt > 99) paramInt = 95;
		maxAreaField.setText(Integer.toString(paramInt));
		paramInt = Globals.get().getInt("FACE_DET_THR");
		if (paramInt < 1 || paramInt > 99) paramInt = 80;
		detectionThresholdField.setText(Integer.toString(paramInt));
		paramInt = Globals.get().getInt("FACE_REC_THR");
		if (paramInt < 1 || paramInt > 99) paramInt = 80;
		recognitionThresholdField.setText(Integer.toString(paramInt));
		paramInt = Globals.get().getInt("FACE_ID_N1");
		if (paramInt < 0) paramInt = 5;
		n1Field.setText(Integer.toString(paramInt));
		paramInt = Globals.get().getInt("FACE_ID_N2");
		if (paramInt < 0) paramInt = 5;
		n2Field.setText(Integer.toString(paramInt));
		paramInt = Globals.get().getInt("FACE_ID_T1");
		if (paramInt < 0) paramInt = 5000;
		t1Field.setText(Integer.toString(paramInt));

		// An unknown or empty stored name gives null, which updateAlgComboSelectedItems replaces
		// with the server default. Before the reply arrives that default is null too, so the combo
		// has no selection until the follow-up stage applies the loaded default.
		Alg detAlg = Alg.fromName(Globals.get().getString("FACE_TVA_DETALG"));
		Alg pdAlg = Alg.fromName(Globals.get().getString("FACE_TVA_PDALG"));
		Alg recAlg = Alg.fromName(Globals.get().getString("FACE_TVA_RECALG"));
		updateAlgComboSelectedItems(detAlg, pdAlg, recAlg);

		// Reset before returning so later user edits notify listeners again.
		suppress = false;
		
		updateVisibility();
	}

	/**
	 * Expects validateData to have passed, since Integer.parseInt throws NumberFormatException on
	 * any field left non-numeric. The enabled flag is always written. Every other key is written
	 * only when the feature is enabled, so switching it off leaves the stored numbers and
	 * algorithm names as they were.
	 */
	@Override
	public void panelToCfg() {
		Globals.get().setInt("FACE_TVA_ON", enabledCheckBox.isSelected() ? 1 : 0);

		if (enabledCheckBox.isSelected()) {
			// Once the list has loaded, each combo must have a selection. These checks run after
			// FACE_TVA_ON has been written but before any other key.
			if (algLoadingState == AlgLoadingState.OK) {
				if (detAlgCombo.getSelectedItem() == null) throw new IllegalStateException();
				if (pdAlgCombo.getSelectedItem() == null) throw new IllegalStateException();
				if (recAlgCombo.getSelectedItem() == null) throw new IllegalStateException();
			}

			Globals.get().setInt("FACE_INPUT_W", Integer.parseInt(widthField.getText().trim()));
			Globals.get().setInt("FACE_INPUT_H", Integer.parseInt(heightField.getText().trim()));
			Globals.get().setInt("FACE_RECT_MIN", Integer.parseInt(minAreaField.getText().trim()));
			Globals.get().setInt("FACE_RECT_MAX", Integer.parseInt(maxAreaField.getText().trim()));
			Globals.get().setInt("FACE_DET_THR", Integer.parseInt(detectionThresholdField.getText().trim()));
			Globals.get().setInt("FACE_REC_THR", Integer.parseInt(recognitionThresholdField.getText().trim()));
			Globals.get().setInt("FACE_ID_N1", Integer.parseInt(n1Field.getText().trim()));
			Globals.get().setInt("FACE_ID_N2", Integer.parseInt(n2Field.getText().trim()));
			Globals.get().setInt("FACE_ID_T1", Integer.parseInt(t1Field.getText().trim()));
			// The stored algorithm names change only after a successful load. While loading, or
			// after an error, the previous names stay in Globals.
			if (algLoadingState == AlgLoadingState.OK) {
				Globals.get().setString("FACE_TVA_DETALG", ((Alg) detAlgCombo.getSelectedItem()).name());
				Globals.get().setString("FACE_TVA_PDALG", ((Alg) pdAlgCombo.getSelectedItem()).name());
				Globals.get().setString("FACE_TVA_RECALG", ((Alg) recAlgCombo.getSelectedItem()).name());
			}
		}
	}

	/**
	 * The check box governs the whole form. Within it, algLoadingState picks the rest: LOADING
	 * shows only the spinner, OK shows the combos, and an error state shows the disabled combos
	 * plus the error label.
	 */
	private void updateVisibility() {
		boolean visible = enabledCheckBox.isSelected();
		widthLabel.setVisible(visible);
		widthField.setVisible(visible);
		widthAsteriskLabel.setVisible(visible);
		heightLabel.setVisible(visible);
		heightField.setVisible(visible);
		heightAsteriskLabel.setVisible(visible);
		minAreaLabel.setVisible(visible);
		minAreaField.setVisible(visible);
		minAreaAsteriskLabel.setVisible(visible);
		maxAreaLabel.setVisible(visible);
		maxAreaField.setVisible(visible);
		maxAreaAsteriskLabel.setVisible(visible);
		detectionThresholdLabel.setVisible(visible);
		detectionThresholdField.setVisible(visible);
		detectionThresholdAsteriskLabel.setVisible(visible);
		recognitionThresholdLabel.setVisible(visible);
		recognitionThresholdField.setVisible(visible);
		n1Label.setVisible(visible);
		n1Field.setVisible(visible);
		n1AsteriskLabel.setVisible(visible);
		n2Label.setVisible(visible);
		n2Field.setVisible(visible);
		n2AsteriskLabel.setVisible(visible);
		t1Label.setVisible(visible);
		t1Field.setVisible(visible);
		t1AsteriskLabel.setVisible(visible);
		detAlgLabel.setVisible(visible);
		detAlgCombo.setVisible(visible && algLoadingState != AlgLoadingState.LOADING);
		detAlgAsteriskLabel.setVisible(visible);
		pdAlgLabel.setVisible(visible);
		pdAlgCombo.setVisible(visible && algLoadingState != AlgLoadingState.LOADING);
		pdAlgAsteriskLabel.setVisible(visible);
		recAlgLabel.setVisible(visible);
		recAlgCombo.setVisible(visible && algLoadingState != AlgLoadingState.LOADING);
		recAlgAsteriskLabel.setVisible(visible);
		asteriskLabel.setVisible(visible);
		algErrorLabel.setVisible(visible && Set.of(AlgLoadingState.ERROR_TIMEOUT, AlgLoadingState.ERROR_NOT_SUPPORTED, AlgLoadingState.ERROR_PARSE_REPLY).contains(algLoadingState));

		circularProgressBar.setVisible(visible && algLoadingState == AlgLoadingState.LOADING);
	}

	/**
	 * Parses the trimmed text, so empty or non-numeric text fails. With percents false any
	 * positive int passes; with percents true the value must lie from 1 to 99. For example, " 42 "
	 * passes both, 100 fails only the percent check and 0 fails both.
	 */
	private boolean validateField(JTextField field, boolean percents) {
		int i;
		try {
			i = Integer.parseInt(field.getText().trim());
			if (!percents) return i > 0;
		}
		catch (NumberFormatException ex) {
			return false;
		}

		return i > 0 && i < 100;
	}

	/**
	 * Runs on the I/O executor. A null reply to a request with a limit of 20000 gives
	 * ERROR_TIMEOUT, and a blank string gives ERROR_NOT_SUPPORTED. Unreadable JSON or a short
	 * message buffer is logged and gives ERROR_PARSE_REPLY; since enum values are matched by
	 * constant name, an unknown algorithm name fails the same way.
	 */
	private AlgLoadingState loadDefaultAlgs() {
		try {
			// asks the server for the supported face recognition algorithms
			Message request = new Message();
			request.putRequestHeader(441);
			Message reply = ServerRequestor.request(request, 20000);
			if (reply == null) return AlgLoadingState.ERROR_TIMEOUT;

			String replyString = reply.extractStr();
			if (replyString.isBlank()) return AlgLoadingState.ERROR_NOT_SUPPORTED;

			ObjectMapper mapper = new ObjectMapper();
			// Only a successful parse replaces supportedAlgorithms; after any error the empty
			// record from setEmptyAlgs stays.
			supportedAlgorithms = mapper.readValue(replyString, SupportedAlgorithms.class);

			return AlgLoadingState.OK;
		}
		catch (JsonProcessingException | Message.EndOfBufferException ex) {
			Common.logException(ex);
			return AlgLoadingState.ERROR_PARSE_REPLY;
		}
	}

	/**
	 * Null defaults and empty lists let updateAlgComboModels and updateAlgComboSelectedItems run
	 * before a server reply arrives, or without one.
	 */
	private void setEmptyAlgs() {
		supportedAlgorithms = new SupportedAlgorithms(null, null, null, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
	}

	private void disableAlgComboBoxes() {
		detAlgCombo.setEnabled(false);
		pdAlgCombo.setEnabled(false);
		recAlgCombo.setEnabled(false);
	}
	/**
	 * Copies each list into a fresh Vector-backed model, which replaces the current items and
	 * selection. Callers that need the old selection must read it first, as the constructor's
	 * follow-up stage does.
	 */
	private void updateAlgComboModels() {
		detAlgCombo.setModel(new DefaultComboBoxModel<>(new Vector<>(supportedAlgorithms.detAlgs)));
		pdAlgCombo.setModel(new DefaultComboBoxModel<>(new Vector<>(supportedAlgorithms.pdAlgs)));
		recAlgCombo.setModel(new DefaultComboBoxModel<>(new Vector<>(supportedAlgorithms.recAlgs)));
	}

	/**
	 * A null argument means no stored choice and is replaced by the server default. A non-null
	 * choice is added to the combo while its model is still empty, so a stored algorithm can be
	 * shown before the list loads or after loading fails. For example, a stored ALG2 with no reply
	 * yet gives a one-item combo holding ALG2, selected.
	 */
	private void updateAlgComboSelectedItems(@Nullable Alg detAlg, @Nullable Alg pdAlg, @Nullable Alg recAlg) {
		if (detAlg == null) detAlg = supportedAlgorithms.defaultDetAlg;
		else if (detAlgCombo.getModel().getSize() == 0) detAlgCombo.addItem(detAlg);
		detAlgCombo.setSelectedItem(detAlg);

		if (pdAlg == null) pdAlg = supportedAlgorithms.defaultPdAlg;
		else if (pdAlgCombo.getModel().getSize() == 0) pdAlgCombo.addItem(pdAlg);
		pdAlgCombo.setSelectedItem(pdAlg);

		if (recAlg == null) recAlg = supportedAlgorithms.defaultRecAlg;
		else if (recAlgCombo.getModel().getSize() == 0) recAlgCombo.addItem(recAlg);
		recAlgCombo.setSelectedItem(recAlg);
	}

	/**
	 * Shape of the server's JSON reply, with snake_case keys such as default_det_alg and det_algs.
	 */
	@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
	private record SupportedAlgorithms(
		FaceRecognitionEditTab.Alg defaultDetAlg,
		FaceRecognitionEditTab.Alg defaultPdAlg,
		FaceRecognitionEditTab.Alg defaultRecAlg,
		List<FaceRecognitionEditTab.Alg> detAlgs,
		List<FaceRecognitionEditTab.Alg> pdAlgs,
		List<FaceRecognitionEditTab.Alg> recAlgs
	){}

	/**
	 * LOADING until the background request finishes, then OK or one of the three error states.
	 */
	private enum AlgLoadingState {OK, LOADING, ERROR_TIMEOUT, ERROR_NOT_SUPPORTED, ERROR_PARSE_REPLY}
}

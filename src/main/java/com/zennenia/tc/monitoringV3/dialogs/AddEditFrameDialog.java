/*
 * A dialog adds a frame to a view or edits an existing one, collecting its name, whether it is the
 * main frame, and its x, y, width and height bounds. Every text field feeds one shared document
 * listener that reruns onFieldsEdit, which checks all validators, mirrors valid bounds into the
 * monitor selector as a rectangle, and enables OK only when the bounds and the name pass. Clicking
 * in the selector writes the picked rectangle back into the four fields, with a flag set so those
 * edits skip the bound checks. Each execute overload seeds the fields and radio buttons, shows the
 * dialog, and after setVisible returns writes the values into the view or frame only if OK set
 * result.
 */
package com.zennenia.tc.monitoringV3.dialogs;

import com.zennenia.tc.Common;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.monitoringV3.sqlobjects.MonFrame;
import com.zennenia.tc.monitoringV3.sqlobjects.MonView;
import com.zennenia.tc.platform.win32.NativeWin32Exception;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Registered as its own ComponentListener so that resizes can move the selector and buttons,
 * because the layout is null.
 */
public class AddEditFrameDialog extends TCDialog
		implements ComponentListener {

	// elements
	// common
	private JLabel nameString;
	private JTextField nameField;
	private AbstractTextFieldValidator nameValidator;

	// frame type select
	private ButtonGroup radioButtonGroup;
	private JRadioButton mainFrameButton;
	private JRadioButton advancedSettingsButton;

	private JLabel locationString;
	// borders
	// x
	private JLabel xString;
	private JTextField xField;
	private FrameBoundsValidator xValidator;
	// y
	private JLabel yString;
	private JTextField yField;
	private FrameBoundsValidator yValidator;
	// width
	private JLabel widthString;
	private JTextField widthField;
	private FrameBoundsValidator widthValidator;
	// height
	private JLabel heightString;
	private JTextField heightField;
	private FrameBoundsValidator heightValidator;

	/**
	 * In main-frame mode this accepts any text, because execute then ignores the fields and uses
	 * fixed bounds; otherwise it applies the integer range set by setMin and setMax.
	 */
	private class FrameBoundsValidator extends IntValueTextFieldValidator {
		@Override
		public boolean validate(String xValue) {
			if (mainFrameButton.isSelected()) {
				return true;
			}
			else
				return super.validate(xValue);
		}

		/**
		 * Calls the inherited updateTargetBorder so the field state refreshes after the radio
		 * choice changes what validate accepts, even though the text itself did not change.
		 */
		public void revalidate() {
			updateTargetBorder();
		}
	}

	// monitor selecter
	private boolean monSelecterDisable = false;
	private MonitorSelector monSelecter;

	// buttons
	private JButton okButton;
	private JButton cancelButton;

	/**
	 * Set by the OK and Cancel handlers before dispose, and read by execute after setVisible
	 * returns; it stays false until OK is clicked.
	 */
	private boolean result;

	/**
	 * Context for the name validator: the view whose frame names must stay unique, and the frame
	 * being edited, which is null when adding.
	 */
	private MonView currentView;
	private MonFrame currentFrame;

	public AddEditFrameDialog(JDialog xOwner, String windowName) {
		super(xOwner,windowName);
		initialize();
	}

	public AddEditFrameDialog(JFrame xOwner, String windowName) {
		super(xOwner,windowName);
		initialize();
	}

	private void initialize() {

		// initialize form
		this.setLayout(null);
		this.setResizable(true);
		// At the 345x360 minimum the width and height fields, which end at x=345, stay visible,
		// and the selector keeps a positive size of 305x148.
		this.setMinimumSize(new Dimension(345, 360));
		this.setSize(640, 500);
		this.center();

		currentView = null;
		currentFrame = null;

		addComponentListener(this);

		// One listener is shared by the name field and the four bound fields; inserts and removes
		// rerun onFieldsEdit, and attribute changes are ignored.
		fieldsChanged = new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				onFieldsEdit();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				onFieldsEdit();
			}
		};

		nameString = new JLabel(Common.getStr("MonitoringV3.AddEditFrameDialog.Name"));
		nameString.setBounds(5, 5, 70, 20);
		nameString.setHorizontalAlignment(SwingConstants.RIGHT);
		add(nameString);

		nameField = new RestrictedField(200);
		nameField.setBounds(80, 5, 225, 20);
		nameField.getDocument().addDocumentListener(fieldsChanged);

		// Rejects an empty name, a name starting with "$", or a name used by another frame of
		// currentView. The edited frame is skipped by reference, so keeping its own name passes.
		// currentView must already be set by execute, because the loop dereferences it.
		nameValidator = new AbstractTextFieldValidator() {
			@Override
			public boolean validate(String xValue) {
				if (xValue.equals("") || xValue.startsWith("$"))
					return false;
				for (int i = 0; i < currentView.getFrameCount(); i++) {
					MonFrame nextFrame = currentView.getFrame(i);
					if (nextFrame != currentFrame && xValue.equals(nextFrame.getName()))
						return false;
				}
				return true;
			}
		};

		nameValidator.bindTo(nameField);
		add(nameField);

		// Grouping makes the two buttons exclusive, and both call onRadioButtonChanged.
		radioButtonGroup = new ButtonGroup();
		mainFrameButton = new JRadioButton(Common.getStr("MonitoringV3.ViewEditor.MainFrame"));
		mainFrameButton.setBounds(5, 25, 200, 20);
		mainFrameButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onRadioButtonChanged();
			}
		});
		add(mainFrameButton);
		radioButtonGroup.add(mainFrameButton);

		advancedSettingsButton = new JRadioButton(Common.getStr("MonitoringV3.ViewEditor.AdvancedSettings"));
		advancedSettingsButton.setBounds(5, 50, 200, 20);
		advancedSettingsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onRadioButtonChanged();
			}
		});
		add(advancedSettingsButton);
		radioButtonGroup.add(advancedSettingsButton);

		locationString = new JLabel(Common.getStr("MonitoringV3.AddEditFrameDialog.location"));
		locationString.setBounds(25, 75, 600, 20);
		add(locationString);

		// x
		xString = new JLabel(Common.getStr("MonitoringV3.AddEditFrameDialog.x"));
		xString.setBounds(25, 95, 30, 20);
		xString.setHorizontalAlignment(SwingConstants.RIGHT);
		add(xString);

		xField = new TextFieldWithContextMenu();
		xValidator = new FrameBoundsValidator();
		// x and y accept -10000 to 10000, negatives included, while width and height below must be
		// at least 100.
		xValidator.setMin(-10000);
		xValidator.setMax(10000);
		xValidator.bindTo(xField);
		xField.setBounds(60, 95, 100, 20);
		xField.getDocument().addDocumentListener(fieldsChanged);
		add(xField);

		// y
		yString = new JLabel(Common.getStr("MonitoringV3.AddEditFrameDialog.y"));
		yString.setHorizontalAlignment(SwingConstants.RIGHT);
		yString.setBounds(25, 120, 30, 20);
		add(yString);

		yField = new TextFieldWithContextMenu();
		yValidator = new FrameBoundsValidator();
		yValidator.setMin(-10000);
		yValidator.setMax(10000);
		yValidator.bindTo(yField);
		yField.setBounds(60, 120, 100, 20);
		yField.getDocument().addDocumentListener(fieldsChanged);
		add(yField);

		// width
		widthString = new JLabel(Common.getStr("MonitoringV3.AddEditFrameDialog.width"));
		widthString.setBounds(170, 95, 70, 20);
		widthString.setHorizontalAlignment(SwingConstants.RIGHT);
		add(widthString);

		widthField = new TextFieldWithContextMenu();
		widthValidator = new FrameBoundsValidator();
		widthValidator.setMin(100);
		widthValidator.setMax(10000);
		widthValidator.bindTo(widthField);
		widthField.setBounds(245, 95, 100, 20);
		widthField.getDocument().addDocumentListener(fieldsChanged);
		add(widthField);

		// height
		heightString = new JLabel(Common.getStr("MonitoringV3.AddEditFrameDialog.height"));
		heightString.setBounds(170, 120, 70, 20);
		heightString.setHorizontalAlignment(SwingConstants.RIGHT);
		add(heightString);

		heightField = new TextFieldWithContextMenu();
		heightValidator = new FrameBoundsValidator();
		heightValidator.setMin(100);
		heightValidator.setMax(10000);
		heightValidator.bindTo(heightField);
		heightField.setBounds(245, 120, 100, 20);
		heightField.getDocument().addDocumentListener(fieldsChanged);
		add(heightField);

		// monitor selecter
		try {
			monSelecter = new MonitorSelector();
			monSelecter.setBounds(25, 145, 300, 300);
			// A click in the selector calls onMonSelecterClicked, which copies the picked
			// rectangle into the bound fields.
			monSelecter.addNotifierListener(this::onMonSelecterClicked);
			add(monSelecter);

		} catch (NativeWin32Exception xE) {
			// If MonitorSelector cannot be built, the error is logged, a localized message is
			// shown and the dialog is disposed.
			Common.logException(xE);
			Common.error(this, Common.getStr("MonitoringV3.AddEditFrameDialog.MonitorsNotFoundError"));
			dispose();
		}

		okButton = new JButton(Common.getStr("Common.ok"));
		this.getRootPane().setDefaultButton(okButton);
		okButton.setBounds(5, 0, 100, 23);
		okButton.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent xEvent) {
						onOkButtonClicked();
					}
				}
		);
		add(okButton);

		cancelButton = new JButton(Common.getStr("Common.cancel"));
		cancelButton.setBounds(110, 0, 100, 23);
		cancelButton.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent xEvent) {
						onCancelButtonClicked();
					}
				}
		);
		add(cancelButton);

		// calculate sizes for monitor selector after components creating
		Rectangle rect = this.getBounds();
		// Sizes are derived from the dialog bounds: at the initial 640x500 the selector becomes
		// 600x288, OK sits at (420, 438) and Cancel at (525, 438); componentResized repeats this.
		monSelecter.setSize(rect.width - 40, rect.height - 212);
		cancelButton.setLocation(rect.width - 115, rect.height - 62);
		okButton.setLocation(rect.width - 220, rect.height - 62);

		result = false;
	}

	/**
	 * Main-frame mode locks the bounds fields and the selector and enables OK directly, without
	 * running onFieldsEdit. Advanced mode unlocks them and reruns onFieldsEdit to derive OK from
	 * the current text. In both cases the validators are refreshed, because what they accept
	 * depends on this choice.
	 */
	private void onRadioButtonChanged() {
		if (mainFrameButton.isSelected()) {
			yField.setEditable(false);
			xField.setEditable(false);
			widthField.setEditable(false);
			heightField.setEditable(false);
			monSelecter.setEnabled(false);
			okButton.setEnabled(true);
		}
		else {
			yField.setEditable(true);
			xField.setEditable(true);
			widthField.setEditable(true);
			heightField.setEditable(true);
			monSelecter.setEnabled(true);
			onFieldsEdit();
		}

		xValidator.revalidate();
		yValidator.revalidate();
		widthValidator.revalidate();
		heightValidator.revalidate();
	}

	/**
	 * Returns without change when the selector has no selection.
	 */
	private void onMonSelecterClicked() {
		Rectangle xSelection = monSelecter.getSelection();
		if (xSelection == null)
			return;

		// block onFieldsEdit while the fields are filled with values
		monSelecterDisable = true;
		xField.setText("" + xSelection.x);
		yField.setText("" + xSelection.y);
		widthField.setText("" + xSelection.width);
		heightField.setText("" + xSelection.height);
		// The flag is cleared only after all four setText calls, so every edit event raised by
		// them still sees it set.
		monSelecterDisable = false;
	}

	DocumentListener fieldsChanged;

	/**
	 * When all four bounds pass, they are parsed into the selector's selection and OK follows the
	 * name check; any failing bound clears the selection and disables OK. Example: width=50 fails
	 * the minimum of 100, so the selection is cleared and OK is disabled.
	 */
	private void onFieldsEdit() {
		// While the selector is filling the fields, OK follows the name check only, without
		// checking the bounds.
		if (monSelecterDisable) {
			okButton.setEnabled(nameValidator.validate());
			return;
		}

		if (xValidator.validate() && yValidator.validate() && widthValidator.validate() && heightValidator.validate()) {
			try {
				int localXField = Integer.parseInt(xField.getText());
				int localYField = Integer.parseInt(yField.getText());
				int localWidthField = Integer.parseInt(widthField.getText());
				int localHeightField = Integer.parseInt(heightField.getText());
				monSelecter.setSelection(new Rectangle(localXField, localYField, localWidthField, localHeightField));
			} catch (NumberFormatException xE) {
				// Reached when the validators accept non-numeric text, as in main-frame mode where
				// they accept anything, for example an empty x field; the selection is then
				// cleared.
				Common.logException(xE);
				monSelecter.setSelection(null);
			}

			if (nameValidator.validate()) {
				okButton.setEnabled(true);
			}
			else {
				okButton.setEnabled(false);
			}
		}
		else {
			monSelecter.setSelection(null);
			okButton.setEnabled(false);
		}
	}

	@Override
	public void componentHidden(ComponentEvent e) {

	}

	@Override
	public void componentShown(ComponentEvent e) {

	}

	@Override
	public void componentMoved(ComponentEvent e) {

	}

	/**
	 * Keeps the selector and buttons in step with the dialog size, using the same offsets as
	 * initialize.
	 */
	@Override
	public void componentResized(ComponentEvent e) {
		Rectangle rect = this.getBounds();
		monSelecter.setSize(rect.width - 40, rect.height - 212);
		cancelButton.setLocation(rect.width - 115, rect.height - 62);
		okButton.setLocation(rect.width - 220, rect.height - 62);
	}

	private void onOkButtonClicked() {
		result = true;
		this.dispose();
	}

	private void onCancelButtonClicked() {
		result = false;
		this.dispose();
	}

	/**
	 * Adds a frame: it clears currentFrame, starts with OK disabled, and preselects main frame
	 * only when the view has none yet. On OK, a frame added to the view gets the typed name and
	 * either the parsed bounds or a fixed 0,0,1024x768; on cancel it returns null.
	 */
	public MonFrame execute(MonView view) {
		currentFrame = null;
		currentView = view;
		okButton.setEnabled(false);
		monSelecter.setViewFrame(view, null);

		boolean mainFrameExist = false;
		for (int i=0; i<view.getFrameCount(); i++) {
			if (view.getFrame(i).isMainFrame()) {
				mainFrameExist = true;
				break;
			}
		}

		if (mainFrameExist)
			advancedSettingsButton.setSelected(true);
		else
			mainFrameButton.setSelected(true);
		onRadioButtonChanged();

		setVisible(true);
		if (result) {
			MonFrame newFrame = view.addFrame();
			newFrame.setName(nameField.getText());

			Rectangle borders = new Rectangle();
			if (advancedSettingsButton.isSelected()) {
				try {
					borders.x = Integer.parseInt(xField.getText());
					borders.y = Integer.parseInt(yField.getText());
					borders.width = Integer.parseInt(widthField.getText());
					borders.height = Integer.parseInt(heightField.getText());
				} catch (NumberFormatException xE) {
					// A parse failure is only logged; borders keeps the values parsed before it
					// and 0 for the rest.
					Common.logException(xE);
				}
			}
			else {
				borders.x = 0;
				borders.y = 0;
				borders.width = 1024;
				borders.height = 768;
			}
			newFrame.setBorders(borders);

			newFrame.setMainFrame(mainFrameButton.isSelected());

			return newFrame;
		}
		return null;
	}

	/**
	 * Edits frame in place: the fields and radio buttons are filled from its current values, and
	 * currentFrame lets its unchanged name pass validation. Changes are written back only on OK,
	 * and the method returns whether OK was clicked.
	 */
	public boolean execute(MonView view, MonFrame frame) {
		currentFrame = frame;
		currentView = view;

		monSelecter.setViewFrame(view, frame);

		nameField.setText(frame.getName());

		Rectangle oldBorders = frame.getBorders();
		xField.setText("" + oldBorders.x);
		yField.setText("" + oldBorders.y);
		widthField.setText("" + oldBorders.width);
		heightField.setText("" + oldBorders.height);

		if (frame.isMainFrame()) {
			mainFrameButton.setSelected(true);
		}
		else {
			advancedSettingsButton.setSelected(true);
		}
		onRadioButtonChanged();

		setVisible(true);
		if (result) {
			frame.setName(nameField.getText());

			Rectangle borders = new Rectangle();
			if (advancedSettingsButton.isSelected()) {
				try {
					borders.x = Integer.parseInt(xField.getText());
					borders.y = Integer.parseInt(yField.getText());
					borders.width = Integer.parseInt(widthField.getText());
					borders.height = Integer.parseInt(heightField.getText());
				} catch (NumberFormatException xE) {
					Common.logException(xE);
				}
			}
			else {
				borders.x = 0;
				borders.y = 0;
				borders.width = 1024;
				borders.height = 768;
			}
			frame.setBorders(borders);

			frame.setMainFrame(mainFrameButton.isSelected());
		}
		return result;
	}
}

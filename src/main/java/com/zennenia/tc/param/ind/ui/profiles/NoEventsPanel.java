/*
 * Edits the LED part of the indication action that IndContext returns for event code 0x8000 of a
 * profile, offering two styles: FLASH, which maps to LedType.CONTINUOUS with one color, and BLINK,
 * which maps to LedType.MULTIPLE_CONTINUOUS with two colors and two durations. fromProfile loads
 * the action into the combo box and the matching sub-panel. toProfile builds a replacement action
 * from the controls and passes it to IndContext.updateAction, copying everything else from the old
 * action. Every user edit is forwarded to the single ChangeListener given to the constructor, and
 * updateView shows only the sub-panel that matches the combo selection.
 */
package com.zennenia.tc.param.ind.ui.profiles;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.param.ind.repos.IndContext;
import com.zennenia.tc.param.ind.repos.rows.IndicationProfile;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationAction;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationActionLed;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationActionSound;
import com.zennenia.tc.param.ind.ui.ColorPickerButton;
import com.zennenia.tc.tools.FilterableComboBox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeListener;

public class NoEventsPanel extends JPanel {

	/**
	 * Shared by every GridBag cell in this panel and in both nested panels, which is why it is
	 * static.
	 */
	private static final Insets insets = new Insets(2, 2, 2, 2);

	private final FilterableComboBox typeComboBox;
	private final FlashControl flashControl;
	private final BlinkControl blinkControl;


	public NoEventsPanel(ChangeListener listener) {
		super(new GridBagLayout());

			JLabel typeLabel = new JLabel(Common.getStr("NoEventsPanel.typeLabel"));
			typeComboBox = new FilterableComboBox(Type.values());
			// Only SELECTED events are handled, so a deselect event does not cause a second
			// refresh and notification for the same change.
			typeComboBox.addItemListener(e -> {
				if (e.getStateChange() != ItemEvent.SELECTED)
					return;

				updateView();
				// The listener receives null instead of a ChangeEvent, here and from every color
				// picker, so any listener passed in must not read the event.
				listener.stateChanged(null);
			});

			flashControl = new FlashControl(listener);

			blinkControl = new BlinkControl(listener);



		add(typeLabel,
			new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		add(typeComboBox,
			new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		add(flashControl,
			new GridBagConstraints(0, 1, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0));

		add(blinkControl,
			new GridBagConstraints(0, 2, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0));

		// Hides whichever sub-panel does not match the combo box's initial selection before the
		// panel is first shown.
		updateView();
	}



	public final void fromProfile(IndicationProfile p) {
		// The profile must already have an action for event 0x8000, or requireNonNull throws.
		IndicationAction action = Objects.requireNonNull(IndContext.getActionForEvent(p, 0x8000));

		// Any LED type other than these two is rejected with IllegalStateException. For FLASH only
		// the first color is loaded; the old times and second color stay in the action and are
		// reused by toProfile.
		if (action.getLedType() == IndicationActionLed.LedType.CONTINUOUS) {
			typeComboBox.setSelectedItem(Type.FLASH);
			// new Color(int) reads only the low 24 bits and makes the color opaque, so 0x00FF8000
			// becomes red 255, green 128, blue 0.
			flashControl.setColor(new Color(action.getLedColor1()));
		} else if (action.getLedType() == IndicationActionLed.LedType.MULTIPLE_CONTINUOUS) {
			typeComboBox.setSelectedItem(Type.BLINK);
			blinkControl.setColor1(new Color(action.getLedColor1()));
			// Times are in milliseconds and the spinner shows seconds, so a stored 500 appears as
			// 0.5.
			blinkControl.setDuration1Ms(action.getLedTime1());
			blinkControl.setColor2(new Color(action.getLedColor2()));
			blinkControl.setDuration2Ms(action.getLedTime2());
		} else
			throw new IllegalStateException();

		// Read-only profiles are shown with every control disabled. Disabling also copies the
		// current colors into the disabled style, so this must run after the colors are set above.
		setControlsEnabled(!p.isIsReadOnly());

		// Called explicitly so that visibility does not depend on whether setting the item fired
		// the item listener.
		updateView();
	}

	public final void toProfile(IndicationProfile p) {
		// Identity fields (memory id, id, name, read-only flag, type) and the LED repeat count are
		// copied from the old action, so only the LED colors and times change.
		IndicationAction oldA = Objects.requireNonNull(IndContext.getActionForEvent(p, 0x8000));
		IndicationAction newAction;

		// A null selection matches neither branch and ends in IllegalStateException.
		Type type = (Type)typeComboBox.getSelectedItem();

		if (type == Type.FLASH) {
			// FLASH takes only its first color from the picker; the first time and the whole
			// second entry are copied unchanged from the old action.
			newAction = new IndicationAction(oldA.memoryId(), oldA.getId(), oldA.getName(),
				List.of(new IndicationActionLed(1, IndicationActionLed.LedType.CONTINUOUS,
					Arrays.asList(new IndicationActionLed.LedColor(flashControl.getColor().getRGB(), oldA.getLedTime1()),
						new IndicationActionLed.LedColor(oldA.getLedColor2(), oldA.getLedTime2())),
					oldA.getLedRepCount())),
				new IndicationActionSound(oldA.getSndType(), oldA.getSndDigTime1(),
					oldA.getSndType() == IndicationActionSound.SndType.DIGITAL ? oldA.getSndDigTime2() : oldA.getSndWavDelta(),
					oldA.getSndType() == IndicationActionSound.SndType.DIGITAL ? oldA.getSndDigRepCount() : oldA.getSndWavRepCount(),
					(int)oldA.getSndWavMemId()),
				oldA.isReadOnly(), oldA.getType());
		} else if (type == Type.BLINK) {
			// BLINK takes both colors and both durations from the controls, with durations
			// converted back to milliseconds by the getters.
			newAction = new IndicationAction(oldA.memoryId(), oldA.getId(), oldA.getName(),
				List.of(new IndicationActionLed(1, IndicationActionLed.LedType.MULTIPLE_CONTINUOUS,
					Arrays.asList(new IndicationActionLed.LedColor(blinkControl.getColor1().getRGB(), blinkControl.getDuration1Ms()),
						new IndicationActionLed.LedColor(blinkControl.getColor2().getRGB(), blinkControl.getDuration2Ms())),
					oldA.getLedRepCount())),
				new IndicationActionSound(oldA.getSndType(), oldA.getSndDigTime1(),
					oldA.getSndType() == IndicationActionSound.SndType.DIGITAL ? oldA.getSndDigTime2() : oldA.getSndWavDelta(),
					oldA.getSndType() == IndicationActionSound.SndType.DIGITAL ? oldA.getSndDigRepCount() : oldA.getSndWavRepCount(),
					(int)oldA.getSndWavMemId()),
				oldA.isReadOnly(), oldA.getType());
		} else
			throw new IllegalStateException();

		// Only this call changes stored data; before it, toProfile only reads the old action and
		// the controls.
		IndContext.updateAction(oldA, newAction);
	}


	private void updateView() {
		Type t = (Type)typeComboBox.getSelectedItem();

		flashControl.setVisible(t == Type.FLASH);
		blinkControl.setVisible(t == Type.BLINK);
	}

	/**
	 * Order of the constants sets the order in the combo box.
	 */
	private enum Type {
		FLASH,BLINK;

		@Override
		public String toString() {
			// The label comes from the resource key "NoEventsPanel.Type." plus the constant name,
			// so any new constant needs a matching key.
			return Common.getStr("NoEventsPanel.Type." + name());
		}
	}


	private static class FlashControl extends JPanel {

		private final ColorPickerButton colorButton;

		public FlashControl(ChangeListener listener) {
			super(new GridBagLayout());

			JLabel colorLabel = new JLabel(Common.getStr("NoEventsPanel.FlashControl.colorLabel"));
			// MainWindow.get() must already return a window when this panel is built, otherwise
			// requireNonNull throws.
			colorButton = new ColorPickerButton(Objects.requireNonNull(MainWindow.get()).getParamEditDialog(), Color.WHITE);
			colorButton.setPreferredSize(new Dimension(20,20));
			colorButton.addEntityListener(c -> listener.stateChanged(null));


			add(colorLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
			add(colorButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
			// An empty filler with weightx 1 takes all extra width, which keeps the label and
			// button packed at the left.
			add(new JPanel(), new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		}


		public final void setColor(Color c) {
			colorButton.setColor(c);
		}

		public final Color getColor() {
			return colorButton.getColor();
		}


		/**
		 * When disabling, the button's FlatLaf disabled background is set to its current color, so
		 * a read-only color still shows. Alpha is dropped: Color(255,128,0) gives "#ff8000".
		 */
		public void setControlsEnabled(boolean enabled) {
			colorButton.setEnabled(enabled);


			if (!enabled) {
				String c = String.format("#%02x%02x%02x", getColor().getRed(), getColor().getGreen(), getColor().getBlue());
				colorButton.putClientProperty("FlatLaf.style", "disabledBackground: " + c);
			}
		}
	}

	/**
	 * Two rows, each a color picker followed by a duration spinner, in the same layout style as
	 * FlashControl.
	 */
	private static class BlinkControl extends JPanel {

		private final ColorPickerButton color1Button;
		private final JSpinner duration1Spinner;
		private final ColorPickerButton color2Button;
		private final JSpinner duration2Spinner;

		public BlinkControl(ChangeListener listener) {
			super(new GridBagLayout());

			JLabel color1Label = new JLabel(Common.getStr("BlinkControl.color1Label"));
			color1Button = new ColorPickerButton(Objects.requireNonNull(MainWindow.get()).getParamEditDialog(), Color.WHITE);
			color1Button.setPreferredSize(new Dimension(20,20));
			color1Button.addEntityListener(c -> listener.stateChanged(null));

			JLabel duration1Label = new JLabel(Common.getStr("NoEventsPanel.BlinkControl.duration1Label"));
			// The value is in seconds: starts at 0.5, ranges from 0.1 to 15, and moves in steps of
			// 0.1.
			duration1Spinner = new JSpinner(new SpinnerNumberModel(0.5, 0.1, 15, 0.1));
			duration1Spinner.addChangeListener(listener);


			JLabel color2Label = new JLabel(Common.getStr("BlinkControl.color2Label"));
			color2Button = new ColorPickerButton(Objects.requireNonNull(MainWindow.get()).getParamEditDialog(), Color.BLACK);
			color2Button.setPreferredSize(new Dimension(20,20));
			color2Button.addEntityListener(c -> listener.stateChanged(null));

			JLabel duration2Label = new JLabel(Common.getStr("NoEventsPanel.BlinkControl.duration1Label"));
			duration2Spinner = new JSpinner(new SpinnerNumberModel(0.5, 0.1, 15, 0.1));
			duration2Spinner.addChangeListener(listener);


			add(color1Label, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
			add(color1Button, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
			add(duration1Label, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
			add(duration1Spinner, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
			add(new JPanel(), new GridBagConstraints(4, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));

			add(color2Label, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
			add(color2Button, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
			add(duration2Label, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
			add(duration2Spinner, new GridBagConstraints(3, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
			add(new JPanel(), new GridBagConstraints(4, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		}


		public final void setColor1(Color c) {
			color1Button.setColor(c);
		}

		public final void setDuration1Ms(int ms) {
			// The value is divided by 1000.0 as a double, so 1500 ms becomes 1.5. Boxing a double
			// gives a Double, which the getters' cast needs.
			duration1Spinner.setValue(ms / (double)TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS));
		}

		public final void setColor2(Color c) {
			color2Button.setColor(c);
		}

		public final void setDuration2Ms(int ms) {
			duration2Spinner.setValue(ms / (double)TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS));
		}


		public final Color getColor1() {
			return color1Button.getColor();
		}

		public final int getDuration1Ms() {
			// The value is cast to a double, so the model must hold a Double, as it does with the
			// double bounds and setter above. The result is truncated toward zero, so 1.5 gives
			// 1500.
			double v = (double)duration1Spinner.getValue();
			return v < 0 ? -1 : (int)(v * TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS));
		}

		public final Color getColor2() {
			return color2Button.getColor();
		}

		public final int getDuration2Ms() {
			double v = (double)duration2Spinner.getValue();
			return v < 0 ? -1 : (int)(v * TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS));
		}


		public void setControlsEnabled(boolean enabled) {
			color1Button.setEnabled(enabled);
			duration1Spinner.setEnabled(enabled);

			color2Button.setEnabled(enabled);
			duration2Spinner.setEnabled(enabled);


			// Each button's disabled background is set to its own color so both colors stay
			// visible while the controls are disabled.
			if (!enabled) {
				String c = String.format("#%02x%02x%02x", getColor1().getRed(), getColor1().getGreen(), getColor1().getBlue());
				color1Button.putClientProperty("FlatLaf.style", "disabledBackground: " + c);
				c = String.format("#%02x%02x%02x", getColor2().getRed(), getColor2().getGreen(), getColor2().getBlue());
				color2Button.putClientProperty("FlatLaf.style", "disabledBackground: " + c);
			}
		}
	}


	/**
	 * Both sub-panels are updated, the hidden one too, so switching type later still shows the
	 * right enabled state.
	 */
	public void setControlsEnabled(boolean enabled) {
		typeComboBox.setEnabled(enabled);

		flashControl.setControlsEnabled(enabled);
		blinkControl.setControlsEnabled(enabled);
	}
}

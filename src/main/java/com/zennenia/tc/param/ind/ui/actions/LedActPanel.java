/*
 * Edits the LED part of an indication action through a type combo box, two color/time pairs and a
 * repetition count, laid out in a four-row grid. setContent writes an action's values into the
 * widgets with change handling suppressed. It then runs onDataChange once, which enables only the
 * fields the selected LED type uses and notifies content-change listeners. Every widget listener
 * funnels into onDataChange, so a user edit both refreshes enabling and notifies listeners.
 * Spinners show times in seconds, while the getters and setContent exchange them in milliseconds.
 */
package com.zennenia.tc.param.ind.ui.actions;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.ind.repos.rows.IndicationAction;
import com.zennenia.tc.param.ind.ui.ColorPickerButton;
import com.zennenia.tc.param.ind.ui.ContentChangeListener;
import com.zennenia.tc.param.ind.utils.Utils;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LedActPanel extends JPanel
{
	private JComboBox<IndicationAction.LedType>	mLedTypeComboBox;

	private JLabel								mLedColor1Label;
	private ColorPickerButton					mLedColor1Button;
	private JLabel								mLedTime1Label;
	private JLabel								mLedTime1MsLabel;
	private JSpinner							mLedTime1Spinner;

	private JLabel								mLedColor2Label;
	private ColorPickerButton					mLedColor2Button;
	private JLabel								mLedTime2Label;
	private JLabel								mLedTime2MsLabel;
	private JSpinner							mLedTime2Spinner;

	private JLabel								mLedRepCountLabel;
	private JSpinner							mLedRepCountSpinner;

	/**
	 * True while setContent writes the widgets, so the change events those writes fire neither
	 * recompute enabling nor notify listeners once per field.
	 */
	private boolean								mIsInContentChange;

	private Set<ContentChangeListener>			mListeners;

	private final ItemListener mLedTypeItemListener = new ItemListener()
	{
		@Override
		public void itemStateChanged(ItemEvent e)
		{
			// Switching items fires a DESELECTED event for the old item as well; reacting only to
			// SELECTED handles each switch once.
			if(e.getStateChange() == ItemEvent.SELECTED)
			{
				onDataChange();
			}
		}
	};

	private final ChangeListener mChangeListener = new ChangeListener()
	{
		@Override
		public void stateChanged(ChangeEvent e)
		{
			onDataChange();
		}
	};

	private final ColorPickerButton.ColorChangeListener mColorChangeListener = new ColorPickerButton.ColorChangeListener()
	{
		@Override
		public void onColorChanged(Color color)
		{
			onDataChange();
		}
	};

	public LedActPanel()
	{
		super(new GridBagLayout());

		mIsInContentChange = false;

		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Common.getStr("IndEditTab.ActionsTab.Led.Border")),
				new EmptyBorder(5, 5, 5, 5)));

		mListeners = new HashSet<>();

		/*
		 * create widgets
		 */
		JLabel ledTypeLabel = new JLabel(Common.getStr("IndEditTab.ActionsTab.Led.TypeLabel"));
		mLedTypeComboBox = new JComboBox<IndicationAction.LedType>(IndicationAction.LedType.values());
		// The prototype value fixes the combo box's preferred width to that of CONTINUOUS rather
		// than measuring every item.
		mLedTypeComboBox.setPrototypeDisplayValue(IndicationAction.LedType.CONTINUOUS);
		mLedTypeComboBox.addItemListener(mLedTypeItemListener);

		mLedColor1Label = new JLabel(Common.getStr("IndEditTab.ActionsTab.Led.Color1Label"));
		// Dependent widgets start disabled, and onDataChange enables them according to the LED
		// type.
		mLedColor1Label.setEnabled(false);
		mLedColor1Button = new ColorPickerButton(Color.WHITE);
		mLedColor1Button.setEnabled(false);
		mLedColor1Button.addColorChangeListener(mColorChangeListener);

		mLedTime1Label = new JLabel(Common.getStr("IndEditTab.ActionsTab.Led.TimeLabel"));
		mLedTime1Label.setEnabled(false);
		// The spinner runs in seconds from 0.1 to 15.0 in steps of 0.1, starting at 0.5; its
		// Double values are what getLedTime1 casts.
		mLedTime1Spinner = new JSpinner(new SpinnerNumberModel(0.5, 0.1, 15.0, 0.1));
		mLedTime1Spinner.setEnabled(false);
		mLedTime1Spinner.addChangeListener(mChangeListener);
		mLedTime1MsLabel = new JLabel(Common.getStr("Common.time.sec"));
		mLedTime1MsLabel.setEnabled(false);

		mLedColor2Label = new JLabel(Common.getStr("IndEditTab.ActionsTab.Led.Color2Label"));
		mLedColor2Label.setEnabled(false);
		mLedColor2Button = new ColorPickerButton(Color.WHITE);
		mLedColor2Button.setEnabled(false);
		mLedColor2Button.addColorChangeListener(mColorChangeListener);

		mLedTime2Label = new JLabel(Common.getStr("IndEditTab.ActionsTab.Led.TimeLabel"));
		mLedTime2Label.setEnabled(false);
		mLedTime2Spinner = new JSpinner(new SpinnerNumberModel(0.5, 0.1, 15.0, 0.1));
		mLedTime2Spinner.setEnabled(false);
		mLedTime2Spinner.addChangeListener(mChangeListener);
		mLedTime2MsLabel = new JLabel(Common.getStr("Common.time.sec"));
		mLedTime2MsLabel.setEnabled(false);

		mLedRepCountLabel = new JLabel(Common.getStr("IndEditTab.ActionsTab.Led.RepetitionsLabel"));
		mLedRepCountLabel.setEnabled(false);
		// The count runs from 1 to 25, and its Integer model is what getLedRepCount casts.
		mLedRepCountSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 25, 1));
		mLedRepCountSpinner.setEnabled(false);
		mLedRepCountSpinner.addChangeListener(e -> LedActPanel.this.onDataChange());

		/*
		 * add them to panel
		 */
		Insets insets = new Insets(2, 2, 2, 2);
		// Column 0 holds the labels on rows 0 to 3, and the combo box spans columns 1 to 5 on row
		// 0. Rows 1 and 2 hold color button, time label, spinner and unit label in columns 1 to 4,
		// and the count spinner spans row 3.
		GridBagConstraints gbc = new GridBagConstraints(
				0,
				0,
				1,
				1,
				0.0d,
				0.0d,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				insets,
				0,
				0);

		add(ledTypeLabel, gbc);
		gbc.gridy = 1;
		add(mLedColor1Label, gbc);
		gbc.gridy = 2;
		add(mLedColor2Label, gbc);
		gbc.gridy = 3;
		add(mLedRepCountLabel, gbc);

		gbc.gridy = 0;
		gbc.gridx = 1;
		gbc.gridwidth = 5;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0d;
		add(mLedTypeComboBox, gbc);

		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 0.0d;
		add(mLedColor1Button, gbc);
		// The time label gets a 10-pixel left gap after the color button; because the same gbc is
		// reused, the inset is set back to 2 right after.
		gbc.insets.left = 10;
		gbc.gridx = 2;
		gbc.weightx = 0.0d;
		add(mLedTime1Label, gbc);
		gbc.insets.left = 2;
		gbc.gridx = 3;
		// A weight of 2 hands the row's spare width to the spinner, while the other cells stay at
		// their preferred size.
		gbc.weightx = 2.0d;
		add(mLedTime1Spinner, gbc);
		gbc.gridx = 4;
		gbc.weightx = 0.0d;
		add(mLedTime1MsLabel, gbc);

		gbc.gridy = 2;
		gbc.gridx = 1;
		add(mLedColor2Button, gbc);
		gbc.insets.left = 10;
		gbc.gridx = 2;
		gbc.weightx = 0.0d;
		add(mLedTime2Label, gbc);
		gbc.insets.left = 2;
		gbc.gridx = 3;
		gbc.weightx = 2.0d;
		add(mLedTime2Spinner, gbc);
		gbc.gridx = 4;
		gbc.weightx = 0.0d;
		add(mLedTime2MsLabel, gbc);

		gbc.gridy = 3;
		gbc.gridx = 1;
		gbc.gridwidth = 5;
		gbc.weightx = 1.0d;
		add(mLedRepCountSpinner, gbc);
	}

	public void addContentChangeListener(ContentChangeListener listener)
	{
		mListeners.add(listener);
	}

	public void removeContentChangeListener(ContentChangeListener listener)
	{
		mListeners.remove(listener);
	}

	public void setContent(IndicationAction action)
	{
		mIsInContentChange = true;

		setLedType(action.getLedType());
		// Color(int) reads the stored value as RGB, and the resulting color is opaque.
		setLedColor1(new Color(action.getLedColor1()));
		setLedTime1(action.getLedTime1());
		setLedColor2(new Color(action.getLedColor2()));
		setLedTime2(action.getLedTime2());
		setLedRepCount(action.getLedRepCount());
		mIsInContentChange = false;
		onDataChange();
	}

	private void setLedType(IndicationAction.LedType type)
	{
		mLedTypeComboBox.setSelectedItem(type);
	}

	private void setLedTime1(int time1)
	{
		// Milliseconds become seconds by dividing by 1000, so 1500 shows as 1.5.
		double value = (double)time1 / TimeUnit.SECONDS.toMillis(1);
		mLedTime1Spinner.setValue(value);
	}

	private void setLedColor1(Color color1)
	{
		mLedColor1Button.setColor(color1);
	}

	private void setLedTime2(int time2)
	{
		double value = (double)time2 / TimeUnit.SECONDS.toMillis(1);
		mLedTime2Spinner.setValue(value);
	}

	private void setLedColor2(Color color2)
	{
		mLedColor2Button.setColor(color2);
	}

	private void setLedRepCount(int count)
	{
		mLedRepCountSpinner.setValue(count);
	}

	public IndicationAction.LedType getLedType()
	{
		return (IndicationAction.LedType)mLedTypeComboBox.getSelectedItem();
	}

	public int getLedTime1()
	{
		// The cast holds because the spinner model produces Double values.
		double value = (double)mLedTime1Spinner.getValue();
		return Utils.secondsToMs(value);
	}

	public Color getLedColor1()
	{
		return mLedColor1Button.getColor();
	}

	public int getLedTime2()
	{
		double value = (double)mLedTime2Spinner.getValue();
		return Utils.secondsToMs(value);
	}

	public Color getLedColor2()
	{
		return mLedColor2Button.getColor();
	}

	public int getLedRepCount()
	{
		return (int)mLedRepCountSpinner.getValue();
	}

	public boolean checkValid()
	{
		// Reports valid unconditionally; the spinner models already bound every numeric field.
		return true;
	}

	private void onDataChange()
	{
		if(mIsInContentChange)
		{
			return;
		}

		IndicationAction.LedType selected = (IndicationAction.LedType)mLedTypeComboBox.getSelectedItem();

		// NONE disables every field and CONTINUOUS enables only color 1. Both MULTIPLE_FIXED and
		// MULTIPLE_CONTINUOUS enable the second pair, and only MULTIPLE_FIXED enables repetitions.
		// For example, MULTIPLE_CONTINUOUS enables both color/time pairs but leaves the count
		// disabled.
		mLedColor1Label.setEnabled(!IndicationAction.LedType.NONE.equals(selected));
		mLedColor1Button.setEnabled(!IndicationAction.LedType.NONE.equals(selected));
		mLedTime1Label.setEnabled(!IndicationAction.LedType.NONE.equals(selected)
				&& !IndicationAction.LedType.CONTINUOUS.equals(selected));
		mLedTime1Spinner.setEnabled(!IndicationAction.LedType.NONE.equals(selected)
				&& !IndicationAction.LedType.CONTINUOUS.equals(selected));
		mLedTime1MsLabel.setEnabled(!IndicationAction.LedType.NONE.equals(selected)
				&& !IndicationAction.LedType.CONTINUOUS.equals(selected));

		mLedColor2Label.setEnabled(IndicationAction.LedType.MULTIPLE_FIXED.equals(selected)
				|| IndicationAction.LedType.MULTIPLE_CONTINUOUS.equals(selected));
		mLedColor2Button.setEnabled(IndicationAction.LedType.MULTIPLE_FIXED.equals(selected)
				|| IndicationAction.LedType.MULTIPLE_CONTINUOUS.equals(selected));
		mLedTime2Label.setEnabled(IndicationAction.LedType.MULTIPLE_FIXED.equals(selected)
				|| IndicationAction.LedType.MULTIPLE_CONTINUOUS.equals(selected));
		mLedTime2Spinner.setEnabled(IndicationAction.LedType.MULTIPLE_FIXED.equals(selected)
				|| IndicationAction.LedType.MULTIPLE_CONTINUOUS.equals(selected));
		mLedTime2MsLabel.setEnabled(IndicationAction.LedType.MULTIPLE_FIXED.equals(selected)
				|| IndicationAction.LedType.MULTIPLE_CONTINUOUS.equals(selected));

		mLedRepCountLabel.setEnabled(IndicationAction.LedType.MULTIPLE_FIXED.equals(selected));
		mLedRepCountSpinner.setEnabled(IndicationAction.LedType.MULTIPLE_FIXED.equals(selected));

		// Listeners are notified even when only enabling changed, including once at the end of
		// each setContent.
		notifyChange();
	}

	private void notifyChange()
	{
		for(ContentChangeListener listener : mListeners)
		{
			listener.onContentChanged();
		}
	}
}

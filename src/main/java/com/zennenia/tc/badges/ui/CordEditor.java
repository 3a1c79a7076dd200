/*
 * Edits one badge coordinate held as an integer count of pixels at 254 per inch, shown in a text
 * field in centimetres or inches picked from a combo box. Typing reaches value through
 * onFieldTextChanged and updateValue. These parse the text in the current unit, clamp it at zero,
 * round it to pixels and notify listeners only when the pixel count changes. setValue and unit
 * switches go the other way, through updateField. getValue re-parses the text first, so reading
 * the value may fire listeners as a side effect.
 */
package com.zennenia.tc.badges.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Formatter;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class CordEditor extends JPanel {
	
	//
	// Public constants
	//
	
	/**
	 * Resolution of badge coordinates, in pixels per inch
	 */
	public final static int DPI = 254;
	
	//
	// Enums
	//
	
	protected enum Unit {
		PIXEL {
			@Override
			public String toString() {
				return Common.getStr("Common.unit.Pixel");
			}
			
			@Override
			public double fromPixels(int value) {
				return value;
			}

			@Override
			public int toPixels(double value) {
				// Adding 0.5 before truncating rounds to the nearest pixel for the non-negative
				// values updateValue passes in; for example, 99.6 becomes 100.
				return (int)(value + 0.5);
			}			
		},
		CM {
			@Override
			public String toString() {
				return Common.getStr("Common.unit.Cm");
			}
			
			@Override
			public double fromPixels(int value) {
				// At 254 pixels per inch one pixel is 0.01 cm, so 100 pixels gives 100/254*2.54 =
				// 1.0 cm.
				return (double)value / getPixPerInch() * cmPerInch;
			}

			@Override
			public int toPixels(double value) {
				// Uses the same rounding as PIXEL: 2.54 cm gives 2.54/2.54*254 + 0.5 = 254.5,
				// which truncates to 254 pixels.
				return (int)(value / cmPerInch * getPixPerInch() + 0.5);
			}
		},
		INCH {
			@Override
			public String toString() {
				return Common.getStr("Common.unit.Inch");
			}
			
			@Override
			public double fromPixels(int value) {
				return (double)value / getPixPerInch();
			}
			
			@Override
			public int toPixels(double value) {
				return (int)(value * getPixPerInch() + 0.5);
			}
		};
		
		@Override
		public abstract String toString();
		public abstract double fromPixels(int value);
		public abstract int toPixels(double value);
	}
	
	//
	// Public methods
	//
	
	public int getValue() {
		// Syncs value from the current text first, so a pending edit is counted and listeners may
		// be notified during this call.
		updateValue();
		return value;
	}
	
	public void setValue(int value) {
		this.value = value;
		updateField();
	}
	
	public static int getPixPerInch() {
		return DPI;
	}
	
	/**
	 * Pixel text does not depend on the resolution, so only inch and centimetre text is redrawn.
	 */
	public void notifyPixPerInchUpdated() {
		if (unit == Unit.INCH || unit == Unit.CM) {
			updateField();
		}
	}
	
	public void setEditable(boolean value) {
		field.setEditable(value);
	}
	
	@Override
	public void setEnabled(boolean value) {
		setEditable(value);
		unitSelector.setEnabled(value);
	}
	
	public void addChangeListener(CordValueChangeListener listener) {
		changeListeners.add(listener);
	}
	
	protected void fireChanged(int value) {
		for (CordValueChangeListener x : changeListeners) {
			x.onValueChange(this, value);
		}
	}
	
	protected void updateField() {
		if (unit == Unit.PIXEL) {
			field.setText(Integer.toString(value));
		} else {
			// "%3.2f" shows two decimals, which in centimetres is exactly one pixel (0.01 cm). The
			// locale may print a comma as the decimal mark, so it is swapped for a dot that
			// Double.valueOf can read back.
			Formatter formatter = new Formatter();
			String s = formatter.format("%3.2f", unit.fromPixels(value)).toString();
			s = s.replace(',', '.');
			field.setText(s);
		}
	}
	
	protected void updateValue() {
		// Text that cannot be parsed, including an empty field, counts as 0.
		double v = 0;
		try {
			v = Double.valueOf(field.getText());
		} catch (NumberFormatException e) { }
		
		if (v < 0) {
			v = 0;
		}
		
		int newValue = unit.toPixels(v);
		// Comparing first keeps listeners quiet when the text rounds to the same pixel count, as
		// happens when text written by updateField is parsed back.
		if (value != newValue) {
			value = newValue;
			fireChanged(newValue);
		}
	}
	
	//
	// Event handlers
	//
	
	protected void onUnitChanged() {
		// The old text must be parsed in the old unit before switching; otherwise 2.54 cm would be
		// read as 2.54 inches. After the switch, those 254 pixels are shown as 1.00 inch.
		updateValue();
		unit = (Unit)unitSelector.getSelectedItem();
		updateField();
	}
	
	protected void onFieldTextChanged() {
		// Read-only or disabled fields are neither parsed nor marked.
		if (!field.isEditable() || !field.isEnabled()) {
			return;
		}
		
		try {
			double v = 0;
			// In pixel mode only whole numbers pass, although the selector offers only CM and
			// INCH.
			if (unit == Unit.PIXEL) {
				v = Integer.valueOf(field.getText());
			} else {
				v = Double.valueOf(field.getText());
			}
			
			// Valid non-negative input clears the error outline and commits the value. Negative or
			// unparsable input only marks the field and leaves value unchanged.
			if (v >= 0) {
				field.putClientProperty("JComponent.outline", null);
				updateValue();
			} else {
				field.putClientProperty("JComponent.outline", "error");
			}
		} catch (NumberFormatException xE) {
			field.putClientProperty("JComponent.outline", "error");
		}
	}
	
	//
	// Construction
	//
	
	public CordEditor() {
		super();
		setLayout(new BorderLayout());
		
		field = new TextFieldWithContextMenu();
		add(field, BorderLayout.CENTER);
		field.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				onFieldTextChanged();
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {
				onFieldTextChanged();
			}
			
			// changedUpdate reports attribute changes, not text changes, so it needs no handling.
			@Override
			public void changedUpdate(DocumentEvent e) {
				// Do nothing
			}
		});
		
		unitSelector = new FilterableComboBox();
		unitSelector.addItem(Unit.CM);
		unitSelector.addItem(Unit.INCH);
		unitSelector.setSelectedItem(Unit.CM);
		// unit must be set to match the selector's initial item, because the action listener is
		// added afterwards and sees no event for this selection.
		unit = Unit.CM;
		unitSelector.setPreferredSize(new Dimension(80, 100));
		add(unitSelector, BorderLayout.EAST);
		unitSelector.addActionListener(event -> onUnitChanged());
		
		// Shows the initial 0 pixels as 0.00.
		updateField();
	}
	
	//
	// Fields
	//
	
	protected int value = 0;
	/**
	 * The unit the text is currently written in; updateValue and updateField both convert through
	 * it.
	 */
	protected Unit unit;
	protected static final double cmPerInch = 2.54;
	
	protected Vector<CordValueChangeListener> changeListeners = new Vector<>();
	
	protected JTextField field;
	protected FilterableComboBox unitSelector;
}

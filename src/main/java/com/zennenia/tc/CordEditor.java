/*
 * A Swing panel for editing one length, held as a whole number of pixels and shown in a text field
 * beside a pixel/centimetre/inch selector. Typing is checked as it happens: the border turns red
 * for bad or negative input. Valid text is converted back to pixels, and registered listeners are
 * told only when that pixel count actually changes. Centimetre and inch conversions read the
 * pixels-per-inch setting on every call, so a changed setting takes effect on the next redraw.
 */
package com.zennenia.tc;

import com.zennenia.tc.db.Globals;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Formatter;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class CordEditor extends JPanel
{
	/**
	 * The pixel count is the stored value; the text field only shows it in the current unit.
	 */
	protected int m_iValue = 0;
	protected Unit m_eUnit;
	protected static final double m_dCmPerInch = 2.54;
	protected Vector<CordValueChangeListener> m_xChangeListeners = new Vector<CordValueChangeListener>();
	protected JTextField m_xField;
	protected JComboBox<Unit> m_xUnitSelector;

	/**
	 * toPixels adds 0.5 before truncating, so it rounds to the nearest pixel; e.g. 1 cm at 96 per
	 * inch gives 1/2.54*96 = 37.8, which becomes 38.
	 */
	protected enum Unit
	{
		// stored in PIXELS!!!

		PIXEL
		{
			public String toString()
			{
				return Common.getStr("Common.unit.Pixel");
			}


			public double fromPixels(int value)
			{
				return value;
			}

			public int toPixels(double value)
			{
				return (int)(value + 0.5);
			}
		},

		CM
		{
			public String toString()
			{
				return Common.getStr("Common.unit.Cm");
			}


			public double fromPixels(int value)
			{
				return value / (double)CordEditor.getPixPerInch() * m_dCmPerInch;
			}

			public int toPixels(double value)
			{
				return (int)(value / m_dCmPerInch * CordEditor.getPixPerInch() + 0.5);
			}

		},

		INCH
		{
			public String toString()
			{
				return Common.getStr("Common.unit.Inch");
			}

			public double fromPixels(int value)
			{
				return value / (double)CordEditor.getPixPerInch();
			}

			public int toPixels(double value)
			{
				return (int)(value * CordEditor.getPixPerInch() + 0.5);
			}

		};

		abstract public String toString();

		public abstract double fromPixels(int value);

		public abstract int toPixels(double value);
	}

	/**
	 * Re-reads the field first, so typed text is included; this may fire listeners.
	 */
	public int getValue()
	{
		updateValue();
		return m_iValue;
	}

	public void setValue(int value)
	{
		m_iValue = value;
		updateField();
	}

	public static int getPixPerInch()
	{
		// Clamped to 1..1000 so conversions never divide by zero or use a negative density.
		int dpi = Globals.get().getInt("PIX_PER_INCH");
		if (dpi < 1)
		{
			dpi = 1;
		}
		if (dpi > 1000)
		{
			dpi = 1000;
		}
		return dpi;
	}

	/**
	 * Pixel display does not depend on the density, so only inch and centimetre views are redrawn.
	 */
	public void notifyPixPerInchUpdated()
	{
		if (m_eUnit == Unit.INCH || m_eUnit == Unit.CM)
		{
			updateField();
		}
	}

	public void setEditable(boolean value)
	{
		m_xField.setEditable(value);
	}

	public void setEnabled(boolean value)
	{
		m_xField.setEnabled(value);
		m_xUnitSelector.setEnabled(value);
	}

	public void addChangeListener(CordValueChangeListener xListener)
	{
		m_xChangeListeners.add(xListener);
	}

	protected void fireChanged(int value)
	{
		for (CordValueChangeListener x : m_xChangeListeners)
			x.onValueChange(this, value);
	}

	protected void updateField()
	{
		if (m_eUnit == Unit.PIXEL)
		{
			m_xField.setText(Integer.toString(m_iValue));
		}
		else
		{

			// Shows four decimals; e.g. 38 pixels at 96 per inch in centimetres is 38/96*2.54,
			// shown as "1.0054".
			Formatter xFormatter = new Formatter();
			String s = xFormatter.format("%3.4f", m_eUnit.fromPixels(m_iValue)).toString();
			// The default locale may write a comma, which Double.valueOf in updateValue would not
			// parse.
			s = s.replace(',', '.');
			m_xField.setText(s);
		}
	}

	/**
	 * Unparsable text counts as 0 and negatives are raised to 0, so the stored value is never
	 * negative.
	 */
	protected void updateValue()
	{
		double v = 0;

		try
		{
			v = Double.valueOf(m_xField.getText());
		}
		catch (NumberFormatException xE)
		{

		}

		if (v < 0)
		{
			v = 0;
		}

		int newValue = m_eUnit.toPixels(v);

		if (m_iValue != newValue)
		{
			m_iValue = newValue;
			fireChanged(newValue);
		}
	}

	/**
	 * The text is read in the old unit before m_eUnit switches, then redrawn in the new unit, so
	 * the pixel value carries over.
	 */
	protected void onUnitChanged()
	{
		updateValue();
		m_eUnit = (Unit)m_xUnitSelector.getSelectedItem();
		updateField();
	}

	protected void onFieldTextChanged()
	{
		if (!m_xField.isEditable() || !m_xField.isEnabled())
		{
			return;
		}

		try
		{
			double v = 0;

			// Pixel mode accepts only whole numbers, so "1.5" gets a red border there.
			if (m_eUnit == Unit.PIXEL)
			{
				v = Integer.valueOf(m_xField.getText());
			}
			else
			{
				v = Double.valueOf(m_xField.getText());
			}

			if (v >= 0)
			{
				m_xField.setBorder(new LineBorder(Color.BLACK));

				updateValue();
			}
			else
			{
				// Negative input is only flagged; the stored value keeps its last value.
				m_xField.setBorder(new LineBorder(Color.RED));
			}
		}
		catch (NumberFormatException xE)
		{
			m_xField.setBorder(new LineBorder(Color.RED));
		}
	}

	public CordEditor()
	{
		setLayout(new BorderLayout());

		m_xField = new JTextField();
		m_xField.setComponentPopupMenu(StdTextPopupMenu.get());
		add(m_xField, BorderLayout.CENTER);
		m_xField.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				onFieldTextChanged();
			}

			public void removeUpdate(DocumentEvent e)
			{
				onFieldTextChanged();
			}

			public void changedUpdate(DocumentEvent e)
			{
			}
		});

		m_xUnitSelector = new JComboBox<Unit>();
		m_xUnitSelector.setBorder(new LineBorder(Color.BLACK));
		for (Unit eUnit : Unit.values())
			m_xUnitSelector.addItem(eUnit);
		// The listener is not yet attached, so this selection fires no event; m_eUnit is set by
		// hand to match.
		m_xUnitSelector.setSelectedItem(Unit.CM);
		m_eUnit = Unit.CM;
		m_xUnitSelector.setPreferredSize(new Dimension(80, 100));
		add(m_xUnitSelector, BorderLayout.EAST);

		m_xUnitSelector.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent xEvent)
			{
				onUnitChanged();
			}
		});

		updateField();
	}
}

/*
 * Shows a date either as an editable date chooser or as a read-only, right-aligned text field laid
 * over the same area, with only one of the two visible at a time. Spinner changes write the
 * formatted date into the text field and are then passed on to this panel's own change listeners,
 * so the field shows the chooser's date whenever it is made visible.
 */
package com.zennenia.tc.tools;

import com.toedter.calendar.JDateChooser;

import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FlexDateChooser extends JPanel {
	
	private JDateChooser m_xDateChooser;
	private JTextField m_xDateField;
	private SimpleDateFormat m_xDateFormat;
	private ArrayList<ChangeListener> m_xListeners = new ArrayList<ChangeListener>();
	
	public FlexDateChooser() {
		// There is no layout manager, so the two children get their size only from the setBounds
		// override below.
		setLayout(null);
		
		m_xDateChooser = SpnxDateChooser.create();
		m_xDateChooser.getSpinner().addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent e) {
				m_xDateField.setText(m_xDateFormat.format(m_xDateChooser.getDate()));
				fireChanged();
			}
		});
		add(m_xDateChooser);
		
		// The chooser's own pattern is used so the read-only field shows the date exactly as the
		// chooser does.
		m_xDateFormat = new SimpleDateFormat(m_xDateChooser.getDateFormatString());
		
		m_xDateField = new JTextField();
		m_xDateField.setEditable(false);
		m_xDateField.setHorizontalAlignment(SwingConstants.RIGHT);
		add(m_xDateField);
		
		// The panel starts in editable mode: the chooser is shown and the text field is hidden.
		setEditable(true);
	}
	
	public void setDate(final Date date) {
		m_xDateChooser.setDate(date);
	}
	
	public Date getDate() {
		return m_xDateChooser.getDate();
	}
	
	public void setEditable(final boolean bEditable) {
		m_xDateField.setVisible(!bEditable);
		m_xDateChooser.setVisible(bEditable);
	}
	
	public boolean isEditable() {
		// This works because setEditable always gives the two children opposite visibility.
		return m_xDateChooser.isVisible();
	}
	
	public void addChangeListener(final ChangeListener l) {
		m_xListeners.add(l);
	}
	
	public void removeChangeListener(final ChangeListener l) {
		m_xListeners.remove(l);
	}
	
	private void fireChanged() {
		final ChangeEvent e = new ChangeEvent(this);
		// Every listener receives the same event, and its source is this panel rather than the
		// spinner.
		for (final ChangeListener l : m_xListeners) {
			l.stateChanged(e);
		}
	}
	
	@Override
	public void setBounds(final int x, final int y, final int width, final int height) {
		super.setBounds(x, y, width, height);
		m_xDateChooser.setBounds(0, 0, width, height);
		m_xDateField.setBounds(0, 0, width, height);
	}
	
	public void setFontSize(final float fontSize) {
		m_xDateChooser.getSpinner().setFont(new Font("Dialog", Font.PLAIN, (int) fontSize));
		// The float size is truncated by the cast, so 12.7 becomes a 12-point font on both
		// children.
		m_xDateField.setFont(new Font("Dialog", Font.PLAIN, (int) fontSize));
	}
}

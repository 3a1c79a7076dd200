/*
 * Edits the high byte of device parameter 38 as an optional limit, where 0 means off (checkbox
 * clear) and 1 to 250 is the number typed in the field. updateValueByData loads the checkbox and
 * field before any listener is attached. After that, the checkbox and every text insert or removal
 * call onValueChangeListener. onValueChange rebuilds the byte from the controls while keeping the
 * parameter's low byte.
 */
package com.zennenia.tc.hwtab.confedit.paramtypes;

import com.zennenia.tc.Common;
import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Класс для редактирования групповых настроек количества мест в зонах.
 */
public class ZoneLimitParamPanel extends ParamPanel {

	JCheckBox checkBox;

	JTextField field;
	
	IntValueTextFieldValidator fieldValidator;

	public ZoneLimitParamPanel(final DeviceConf xDeviceConf) {
		
		super(xDeviceConf);

		setBounds(0, 0, 550, 30);
		setLayout(null);

		checkBox = new JCheckBox(Common.getStr("DeviceConfEditor.Param.ZoneLimit"));
		add(checkBox);
		checkBox.setBounds(5, 5, 300, 20);

		field = new TextFieldWithContextMenu();
		add(field);
		field.setBounds(305, 5, 50, 20);
		// The validator accepts 1 to 250, and onValueChange clamps to 0..250 by itself, so the
		// stored value stays in range whatever the field holds.
		fieldValidator = new IntValueTextFieldValidator();
		fieldValidator.setMin(1L);
		fieldValidator.setMax(250L);
		fieldValidator.bindTo(field);

		updateValueByData();

		checkBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent xEvent) {
				// The field is editable only while the limit is on, and notifying after the toggle
				// lets the write see the new checkbox state.
				field.setEditable(checkBox.isSelected());
				onValueChangeListener.actionPerformed(null);
			}

		});

		field.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void changedUpdate(DocumentEvent e) {
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				onValueChangeListener.actionPerformed(null);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				onValueChangeListener.actionPerformed(null);
			}

		});

	}

	@Override
	public void updateValueByData() {
		final int value = (deviceConf.getParam(38) >> 8) & 0xff;
		// The byte is masked to 0..255, so only 0 reaches this branch; the field is given 1 as a
		// starting value for when the box is checked.
		if (value < 1) {
			checkBox.setSelected(false);
			field.setText("1");
			field.setEditable(false);
		} else {
			checkBox.setSelected(true);
			field.setText(Integer.toString(value));
			field.setEditable(true);
		}
	}

	@Override
	public void onValueChange() {
		
		// A cleared checkbox or text that fails to parse leaves 0, which stores the limit as off;
		// typing 0 while checked does the same, and the next load shows the box clear.
		int value = 0;
		if (checkBox.isSelected()) {
			try {
				value = Integer.parseInt(field.getText().trim());
				if (value < 0) {
					value = 0;
				}
				if (value > 250) {
					value = 250;
				}
			} catch (Exception e) {
			}
		}

		// Example: parameter 0x0A05 with 25 entered becomes 0x05 | (25 << 8) = 0x1905; bits above
		// 15 are also cleared.
		int x = deviceConf.getParam(38);
		x &= 0xff;
		x |= value << 8;
		deviceConf.setParam(38, x);

	}

	@Override
	public void exportToExcel(final XlReportWriter xWriter) throws ReportingException {
	}

}

/*
 * Edits an unsigned bit field of one device parameter with a numeric spinner whose range the
 * caller sets. The constructor stores the parameter number, starting bit and bit length, loads the
 * spinner through updateValueByData, and only then adds the change listener, so the first load
 * reports no change. Each later spinner change is forwarded to onValueChangeListener, and
 * onValueChange writes the masked value back into the same bits.
 */
package com.zennenia.tc.hwtab.confedit.paramtypes;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Класс, предназначенный для редактирования значения параметра с помощью JSpinner
 */
public class SpinnerParamPanel extends ParamPanel {

	private JLabel label;

	private JSpinner spinner;

	private int paramNumber;

	private int startingBit;

	private int bitLength;

	public SpinnerParamPanel(final DeviceConf xDeviceConf, final String sCaption, final int iParamNumber,
			final int iStartingBit, final int iBitLength, final int iMin, final int iMax) {

		super(xDeviceConf);

		setBounds(0, 0, 550, 30);
		setLayout(null);

		paramNumber = iParamNumber;
		startingBit = iStartingBit;
		bitLength = iBitLength;

		label = new JLabel(sCaption);
		add(label);
		label.setBounds(5, 5, 200, 20);

		// Starts at iMin only until updateValueByData replaces it with the stored field.
		final SpinnerNumberModel xSpinnerNumberModel = new SpinnerNumberModel(iMin, iMin, iMax, 1);
		spinner = new JSpinner(xSpinnerNumberModel);
		add(spinner);
		spinner.setBounds(205, 5, 50, 20);

		updateValueByData();

		spinner.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(final ChangeEvent xEvent) {
				onValueChangeListener.actionPerformed(null);
			}

		});

	}

	@Override
	public void updateValueByData() {

		// Example: bitLength 3 and startingBit 4 give mask 7, and parameter 0xF5 yields (0xF5 >>
		// 4) & 7 = 7.
		final int bitMask = (1 << bitLength) - 1;

		final int value = (deviceConf.getParam(paramNumber) >> startingBit) & bitMask;

		spinner.setValue(value);

	}

	@Override
	public void onValueChange() {

		int value = (Integer) spinner.getValue();

		final int bitMask = (1 << bitLength) - 1;

		value &= bitMask; // защита на случай некорректной установки минимальных и максимальных допустимых значений

		// Writing 2 into that field of 0xF5 clears bits 4-6 to give 0x85, then sets 0x20 to give
		// 0xA5; the XOR with 0xffff also drops any bits above 15.
		int param = deviceConf.getParam(paramNumber);

		param &= 0xffff ^ (bitMask << startingBit); // сброс соответствующих бит
		param |= (value << startingBit); // установка соответствующих бит
		deviceConf.setParam(paramNumber, param);

	}

	@Override
	public void exportToExcel(final XlReportWriter xWriter) throws ReportingException {
	}

}

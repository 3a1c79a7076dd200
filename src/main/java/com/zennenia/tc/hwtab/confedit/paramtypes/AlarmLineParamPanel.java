package com.zennenia.tc.hwtab.confedit.paramtypes;

import com.zennenia.tc.Common;
import com.zennenia.tc.RangeValueEditor;
import com.zennenia.tc.hwtab.alarmline.dto.AlarmLineType;
import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.confedit.dto.AlarmLineDeviceConf;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;

import javax.swing.JComboBox;
import javax.swing.JLabel;

public class AlarmLineParamPanel extends ParamPanel {


    private final JComboBox<AlarmLineType> alarmLineSelector;
    private final RangeValueEditor armingDelayRange;
    private final int linesCount;




	/**
	 * Values for the JComponent.outline client property. Null removes the outline, and
	 * validateValue reads that back as the valid state.
	 */
	private static final Object borderWhenValid;
	private static final Object borderWhenInvalid;

	static {
		borderWhenValid = null;
		borderWhenInvalid = "error";
	}




    public AlarmLineParamPanel(DeviceConf deviceConf, int linesCount) {
        super(deviceConf);


        if (linesCount != 1 && linesCount != 2) {
            throw new IllegalArgumentException("AlarmLineParamPanel.linesCount must be 1 or 2");
        }


        setLayout(null);

		int y = 5;
		JLabel label = new JLabel(Common.getStr("DeviceConfEditor.Param.AlarmLine") + ":");
		add(label);
		label.setBounds(5, y, 350, 20);

		alarmLineSelector = new JComboBox<>();
		add(alarmLineSelector);
		alarmLineSelector.setBounds(355, y, 190, 20);

        alarmLineSelector.addItem(AlarmLineType.OFF);
        alarmLineSelector.addItem(AlarmLineType.LINE_1);

        if (linesCount > 1) {
            alarmLineSelector.addItem(AlarmLineType.LINE_2);
        }

		this.linesCount = linesCount;

        y += 25;

		armingDelayRange = new RangeValueEditor(546,
			Common.getStr("DeviceConfEditor.Param.ArmingDelay") + ":", Common.getStr("DeviceConfEditor.ms"),
			0, 60000, 0d, 60000d, null, null);
			armingDelayRange.setUnitIncrement(100);
			armingDelayRange.setViewValueFormat("%.0f");
			armingDelayRange.setSnapToTicks(true);
		add(armingDelayRange);
		armingDelayRange.setBounds(2, y, 550, 44);

		y += 49;


		setBounds(0,0,550,y);

		// Listeners are attached last, so the selection made when the first item was added does
		// not run the handlers before armingDelayRange exists.
		alarmLineSelector.addActionListener(evt -> {
			onAlarmLineChange();
			onValueChangeListener.actionPerformed(null);
		});

		armingDelayRange.addEntityListener(evt ->	 {
			onArmingDelayChange();
			onValueChangeListener.actionPerformed(null);
		});
	}


    private AlarmLineType getSelectedAlarmLine() {
        return (AlarmLineType) alarmLineSelector.getSelectedItem();
    }

    private void updateArmingDelayVisibility() {
		boolean isAlarmLineParamsVisible = isAlarmLineSelected();
		armingDelayRange.setVisible(isAlarmLineParamsVisible);
    }



    private boolean validateValue() {

        int alarmLine1AccessPoint = deviceConf.getAlarmLine1().accessPoint();
        int alarmLine2AccessPoint = deviceConf.getAlarmLine2().accessPoint();

		alarmLineSelector.putClientProperty("JComponent.outline", borderWhenValid);

		if (getSelectedAlarmLine() == AlarmLineType.LINE_1) {
			if (alarmLine1AccessPoint != -1
					&& alarmLine1AccessPoint != getAccessPoint()) {
				alarmLineSelector.putClientProperty("JComponent.outline", borderWhenInvalid);
			}
		} else if (getSelectedAlarmLine() == AlarmLineType.LINE_2
                && alarmLine2AccessPoint != -1
                && alarmLine2AccessPoint != getAccessPoint()) {
			alarmLineSelector.putClientProperty("JComponent.outline", borderWhenInvalid);
		}

		if (alarmLineSelector.getClientProperty("JComponent.outline") == borderWhenValid)
			return true;
		else
			return false;
    }

    public boolean isAlarmLineSelected() {
        return getSelectedAlarmLine() != AlarmLineType.OFF;
    }

    @Override
    public AlarmLineParamPanel setAPFilter(int APFilter) {
        // Accepts only a non-zero filter that equals its own getAP/getAPFilter round trip, then
        // reloads the view for that access point.
        if (APFilter == 0 || APFilter != AccessPointsFilter.getAPFilter(AccessPointsFilter.getAP(APFilter)))
            throw new IllegalArgumentException("AlarmLineParamPanel must be bound to one access point");

        this.apFilter = APFilter;
		updateValueByData();
        return this;
    }

	private void updateViewFromDeviceConf() {
		int currentAccessPoint = getAccessPoint();
        AlarmLineDeviceConf alarmLine1 = deviceConf.getAlarmLine1();
        AlarmLineDeviceConf alarmLine2 = deviceConf.getAlarmLine2();

        if (alarmLine1.accessPoint() == currentAccessPoint) {
			alarmLineSelector.setSelectedIndex(1);

			int armingDelay = alarmLine1.delay();
			armingDelayRange.setValue(armingDelay);
        } else if (linesCount > 1 && alarmLine2.accessPoint() == currentAccessPoint) {
			alarmLineSelector.setSelectedIndex(2);

			int armingDelay = alarmLine2.delay();
			armingDelayRange.setValue(armingDelay);
        } else {
			alarmLineSelector.setSelectedIndex(0);
        }
	}

	@Override
	public void updateValueByData() {
		updateViewFromDeviceConf();

		// If the loaded selection conflicts, both lines are reset to the default and the view is
		// loaded again from them.
		if (!validateValue()) {
			deviceConf.setAlarmLine1(AlarmLineDeviceConf.getDefault());
			deviceConf.setAlarmLine2(AlarmLineDeviceConf.getDefault());

			updateViewFromDeviceConf();

			/* validateValue() must return true now. */
			validateValue();
		}

		updateArmingDelayVisibility();
    }

	private void onAlarmLineChange() {
        AlarmLineDeviceConf alarmLine1 = deviceConf.getAlarmLine1();
        AlarmLineDeviceConf alarmLine2 = deviceConf.getAlarmLine2();

		if (getSelectedAlarmLine() == AlarmLineType.LINE_1) {
			int armingDelay = alarmLine1.delay();
			armingDelayRange.setValue(armingDelay);
		} else if (getSelectedAlarmLine() == AlarmLineType.LINE_2) {
			int armingDelay = alarmLine2.delay();
			armingDelayRange.setValue(armingDelay);
		}

		// The newly selected line's delay is shown even when that line belongs to another access
		// point, but DeviceConf is left untouched in that case.
		if (!validateValue()) {
			updateArmingDelayVisibility();
			return;
		}

		int alarmLine1AccessPoint = alarmLine1.accessPoint();
		int alarmLine2AccessPoint = alarmLine2.accessPoint();

		if (getSelectedAlarmLine() == AlarmLineType.LINE_1) {
			if (alarmLine2.accessPoint() == getAccessPoint())
				alarmLine2AccessPoint = -1;

			alarmLine1AccessPoint = getAccessPoint();
		} else if (getSelectedAlarmLine() == AlarmLineType.LINE_2) {
			if (alarmLine1.accessPoint() == getAccessPoint())
				alarmLine1AccessPoint = -1;

			alarmLine2AccessPoint = getAccessPoint();
		} else {
			if (alarmLine1AccessPoint == getAccessPoint())
				alarmLine1AccessPoint = -1;

			if (alarmLine2AccessPoint == getAccessPoint())
				alarmLine2AccessPoint = -1;
		}

        deviceConf.setAlarmLine1(new AlarmLineDeviceConf(alarmLine1AccessPoint, alarmLine1.delay()));
        deviceConf.setAlarmLine2(new AlarmLineDeviceConf(alarmLine2AccessPoint, alarmLine2.delay()));

		updateArmingDelayVisibility();
	}

	private void onArmingDelayChange() {
		// Stores the new delay only in the selected line, keeping its access point. Nothing is
		// stored when OFF is selected or when that line belongs to another access point.
		if (!validateValue()) {
			return;
		}

		AlarmLineDeviceConf alarmLine1 =  deviceConf.getAlarmLine1();
		AlarmLineDeviceConf alarmLine2 =  deviceConf.getAlarmLine2();

		int delay = armingDelayRange.getValue();

		if (getSelectedAlarmLine() == AlarmLineType.LINE_1) {
            deviceConf.setAlarmLine1(new AlarmLineDeviceConf(alarmLine1.accessPoint(), delay));
		} else if (getSelectedAlarmLine() == AlarmLineType.LINE_2) {
            deviceConf.setAlarmLine2(new AlarmLineDeviceConf(alarmLine2.accessPoint(), delay));
		}
	}


	@Override
	public void onValueChange() {}

	@Override
	public void exportToExcel(XlReportWriter writer) throws ReportingException, XlReportWriter.EndRequest {
    	// Reloads from DeviceConf first so the exported rows reflect the stored configuration. The
    	// delay row is written only while a line is selected.
    	updateValueByData();

    	writer.beginRow("ROW-PARAMVALUE");
		writer.setValue("PARAM", Common.getStr("DeviceConfEditor.Param.AlarmLine"));
		writer.setValue("VALUE", alarmLineSelector.getSelectedItem().toString());
		writer.endRow();

		if(armingDelayRange.isVisible()) {
			writer.beginRow("ROW-PARAMVALUE");
			writer.setValue("PARAM", Common.getStr("DeviceConfEditor.Param.ArmingDelay"));
			writer.setValue("VALUE", armingDelayRange.getStringValue());
			writer.endRow();
		}
	}
}

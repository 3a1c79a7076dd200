/*
 * Edits three lines of packed bit settings held in device parameters 45, 46 and 47, with one tab
 * per line. Each LineEditor owns one 8-bit field (the low or high byte of parameter 45, or the low
 * byte of 46) and one 2-bit field in parameter 47. It loads its controls from these fields in
 * updateValueByData and writes them back in updateDataByValue whenever any of its controls fires
 * an action. The outer constructor loads all three editors before it attaches the shared
 * onValueChangeListener. The security-state rows appear only when the panel is built for an alarm
 * line.
 */
package com.zennenia.tc.hwtab.confedit.paramtypes;

import com.zennenia.tc.Common;
import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.unit1.fw.ControllerInfo;

import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class ReaderLedParamPanelU extends ParamPanel {

	private final LineEditor editor1;
	private final LineEditor editor2;
	private final LineEditor editor3;
	/**
	 * Read by each LineEditor constructor, so it must be assigned before the editors are created,
	 * as the constructor does.
	 */
	private final boolean isAlarmLine;

	/**
	 * Locates a bit field by its device parameter number and the shift of its lowest bit.
	 */
	private record ConfParam(int param, int bit) {
	}

	/**
	 * Holds one tab's controls; as a non-static inner class it reads deviceConf and isAlarmLine
	 * from the enclosing panel.
	 */
	private class LineEditor extends JPanel {

		private enum AllowAccess {

			/**
			 * The stored 2-bit codes 1 to 3 are mapped by explicit switches in the load and save
			 * methods, not read from id, which only picks the display string.
			 */
			SHORT_SIGNAL(1), CONSTANT_SIGNAL(2), BLINKING_SIGNAL(3);

			private final int id;

			AllowAccess(final int xId) {
				id = xId;
			}

			@Override
			public String toString() {
				return Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanel.Allow." + id);
			}

		}

		private enum MngState {

			NORMAL(1), LOCKED(2), UNLOCKED(3);

			private final int id;

			MngState(final int xId) {
				id = xId;
			}

			@Override
			public String toString() {
				return Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanel.MngState." + id);
			}

		}

		private final ConfParam param45;
		private final ConfParam param47;

		private final JCheckBox allowCheck;
		private final FilterableComboBox allowCombo;
		private final JCheckBox denyCheck;
		private final JCheckBox mngStateCheck;
		private final FilterableComboBox mngStateCombo;
		private final JCheckBox otherCheck;
		private final JCheckBox invertCheck;
		private final JCheckBox pinCheck;


		/**
		 * Set while updateValueByData fills the controls, because selecting combo items fires
		 * action events that would otherwise write a half-loaded state back into deviceConf.
		 */
		private boolean supressChaNotifications = false;

		private final JCheckBox securityStateAPCheckBox;
		private final FilterableComboBox securityStateCombo;

		public LineEditor(final ConfParam param45, final ConfParam param47) {

			this.param45 = param45;
			this.param47 = param47;

			setLayout(null);

			int y = 5;

			allowCheck = new JCheckBox(Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanel.Allow"));
			add(allowCheck);
			allowCheck.setBounds(5, y, 520, 20);
			y += 20;

			allowCombo = new FilterableComboBox(AllowAccess.values());
			add(allowCombo);
			allowCombo.setBounds(30, y, 495, 20);
			y += 20;

			// Added before the full-width deny checkbox on the same row, so in the null layout it
			// sits above that checkbox in z-order and stays clickable.
			HelpButton infoDeny = new HelpButton(
					Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanelU.Deny.Info"));
			infoDeny.setBounds(360, y, 20, 20);
			add(infoDeny);

			denyCheck = new JCheckBox(Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanel.Deny"));
			add(denyCheck);
			denyCheck.setBounds(5, y, 520, 20);
			y += 20;

			mngStateCheck = new JCheckBox(Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanelU.MngState"));
			add(mngStateCheck);
			mngStateCheck.setBounds(5, y, 520, 20);
			y += 20;

			mngStateCombo = new FilterableComboBox(MngState.values());
			add(mngStateCombo);
			mngStateCombo.setBounds(30, y, 495, 20);
			y += 20;

			HelpButton infoOther = new HelpButton(
					Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanelU.Other.Info"));
			infoOther.setBounds(220, y, 20, 20);
			add(infoOther);

			otherCheck = new JCheckBox(Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanelU.Other"));
			add(otherCheck);
			otherCheck.setBounds(5, y, 520, 20);
			y += 20;

			securityStateAPCheckBox = new JCheckBox(Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanelU.SecState"));
			securityStateCombo = new FilterableComboBox(SecurityState.values());
			// On other lines the security controls are still created and loaded but not added, so
			// updateDataByValue writes back the same 2-bit value they were loaded with.
			if(isAlarmLine) {
				add(securityStateAPCheckBox); securityStateAPCheckBox.setBounds(5, y, 500, 20); y += 20;
				add(securityStateCombo); securityStateCombo.setBounds(30, y, 495, 20); y += 20;
			}

			pinCheck = new JCheckBox(Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanelU.PIN"));
			add(pinCheck);
			pinCheck.setBounds(5, y, 520, 20);
			y += 20;

			invertCheck = new JCheckBox(Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanel.Invert"));
			add(invertCheck);
			invertCheck.setBounds(5, y, 520, 20);
			y += 20;

			// Height follows the rows placed: eight rows give y = 165 and a height of 190, and
			// with the two security rows y = 205 and the height is 230.
			setBounds(0, 0, 390, y + 25);

			// Each edit first re-enables the combos, then writes both fields of the line back at
			// once.
			addActionListener((xEvent) -> {
				updateControlsState();
				updateDataByValue();
			});

		}

		private void updateControlsState() {
			allowCombo.setEnabled(allowCheck.isSelected());
			mngStateCombo.setEnabled(mngStateCheck.isSelected());
			securityStateCombo.setEnabled(securityStateAPCheckBox.isSelected());
		}

		public void addActionListener(final ActionListener xListener) {
			allowCheck.addActionListener(xListener);
			allowCombo.addActionListener(xListener);
			denyCheck.addActionListener(xListener);
			mngStateCheck.addActionListener(xListener);
			mngStateCombo.addActionListener(xListener);
			otherCheck.addActionListener(xListener);
			invertCheck.addActionListener(xListener);
			pinCheck.addActionListener(xListener);
			securityStateAPCheckBox.addActionListener(xListener);
			securityStateCombo.addActionListener(xListener);
		}

		public void updateValueByData() {

			supressChaNotifications = true;

			// биты: 0 - инверсия, 1-2 - разрешение, 3 - запрет, 4-5 - режим управления, 6 - прочее, 7 - PIN
			final int value = (deviceConf.getParam(param45.param) >> param45.bit) & 0xff;

			// Example: a byte of 0xB5 gives allow code 2 (constant), management code 3 (unlocked),
			// deny and other off, and invert and PIN on.
			final int allowValue = (value >> 1) & 0x03;
			final int mngStateValue = (value >> 4) & 0x03;

			allowCheck.setSelected(allowValue != 0);
			// Code 0 leaves the checkbox clear but still selects SHORT_SIGNAL, so the combo has a
			// choice once it is enabled.
			switch (allowValue) {
				case 0:
				case 1:
					allowCombo.setSelectedItem(AllowAccess.SHORT_SIGNAL);
					break;
				case 2:
					allowCombo.setSelectedItem(AllowAccess.CONSTANT_SIGNAL);
					break;
				case 3:
					allowCombo.setSelectedItem(AllowAccess.BLINKING_SIGNAL);
					break;
			}

			denyCheck.setSelected((value & 0x08) != 0);

			mngStateCheck.setSelected(mngStateValue != 0);
			switch (mngStateValue) {
				case 0:
				case 1:
					mngStateCombo.setSelectedItem(MngState.NORMAL);
					break;
				case 2:
					mngStateCombo.setSelectedItem(MngState.LOCKED);
					break;
				case 3:
					mngStateCombo.setSelectedItem(MngState.UNLOCKED);
					break;
			}

			otherCheck.setSelected((value & 0x40) != 0);
			invertCheck.setSelected((value & 0x01) != 0);
			pinCheck.setSelected((value & 0x80) != 0);

			// Two bits per line; the cases are explicit because SecurityState declares ARMED
			// before DISARMED while their codes are 2 and 1.
			final int secValue = (deviceConf.getParam(param47.param) >> param47.bit) & 3;
			securityStateAPCheckBox.setSelected(secValue != 0);
			switch (secValue) {
				case 0 -> securityStateCombo.setSelectedItem(SecurityState.DISABLED);
				case 1 -> securityStateCombo.setSelectedItem(SecurityState.DISARMED);
				case 2 -> securityStateCombo.setSelectedItem(SecurityState.ARMED);
				case 3 -> securityStateCombo.setSelectedItem(SecurityState.FIRED);
			}

			// Enables each combo only when its checkbox was loaded as selected.
			updateControlsState();

			supressChaNotifications = false;

		}

		/**
		 * Rebuilds the byte from zero, so the controls decide every bit of the field, and a
		 * cleared checkbox or empty combo yields code 0 for its group.
		 */
		public void updateDataByValue() {
			if (supressChaNotifications) {
				return;
			}

			int value = 0;

			if (allowCheck.isSelected()) {
				AllowAccess selectedAllow = (AllowAccess) allowCombo.getSelectedItem();
				if (selectedAllow != null) {
					switch (selectedAllow) {
						case SHORT_SIGNAL:
							value |= 0x02;
							break;
						case CONSTANT_SIGNAL:
							value |= 0x04;
							break;
						case BLINKING_SIGNAL:
							value |= 0x06;
							break;
					}
				}
			}

			if (denyCheck.isSelected()) {
				value |= 0x08;
			}

			if (mngStateCheck.isSelected()) {
				MngState selectedMngState = (MngState) mngStateCombo.getSelectedItem();
				if (selectedMngState != null) {
					switch (selectedMngState) {
						case NORMAL:
							value |= 0x10;
							break;
						case LOCKED:
							value |= 0x20;
							break;
						case UNLOCKED:
							value |= 0x30;
							break;
					}
				}
			}

			if (otherCheck.isSelected()) {
				value |= 0x40;
			}

			if (invertCheck.isSelected()) {
				value |= 0x01;
			}

			if (pinCheck.isSelected()) {
				value |= 0x80;
			}

			// Clears the 8-bit field and inserts the new byte, and the XOR with 0xffff also drops
			// any bits above 15. For example, at bit 8 the mask is 0xff00, and an old value 0x12AB
			// with byte 0x35 gives 0x35AB.
			final int mask = 0xff << param45.bit;

			final int paramValue = (deviceConf.getParam(param45.param) & (mask ^ 0xffff)) | (value << param45.bit);

			deviceConf.setParam(param45.param, paramValue);

			// Does the same read-modify-write on the 2-bit security field in parameter 47; at bit
			// 2, for example, the mask is 0x0C.
			int securityValue = this.getSecurityValue();
			int maskSec = 3 << param47.bit;
			int paramValueSecurity = (deviceConf.getParam(param47.param) & (maskSec ^ 0xffff)) | (securityValue << param47.bit);
			deviceConf.setParam(param47.param, paramValueSecurity);

		}

		/**
		 * Returns 0 when the checkbox is clear or nothing is selected, and otherwise the code 0 to
		 * 3 that matches the decoding in updateValueByData.
		 */
		private int getSecurityValue() {
			int securityValue = 0;
			if (securityStateAPCheckBox.isSelected()) {
				SecurityState selectedSec = (SecurityState) securityStateCombo.getSelectedItem();
				if (selectedSec != null) {
					 securityValue = switch (selectedSec) {
						case DISABLED -> 0;
						case DISARMED -> 1;
						case ARMED -> 2;
						case FIRED -> 3;
					};
				}
			}
			return securityValue;
		}

	}

	private enum SecurityState {

		/**
		 * Declaration order sets only the combo's display order; ordinal() is not the stored code,
		 * since ARMED is stored as 2 and DISARMED as 1.
		 */
		DISABLED, ARMED, DISARMED, FIRED;

		@Override
		public String toString() {
			return Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanelU.SecState." + name());
		}

	}

	public ReaderLedParamPanelU(final DeviceConf xDeviceConf, boolean isAlarmLine) {
		super(xDeviceConf);

		this.isAlarmLine = isAlarmLine;

		setLayout(null);

		JLabel titleLabel = new JLabel(Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanel.Title"));
		add(titleLabel);
		titleLabel.setBounds(5, 5, 400, 20);

		JTabbedPane tabbedPane = new JTabbedPane();

		final int branchId = xDeviceConf.getStyle().getBranchId();

		// Branches matched by ControllerInfo.isE2 or isE4 get the LineG and LineR titles for the
		// first two tabs, and the third title is the same for all.
		final boolean isE2OrE4 = ControllerInfo.isE2(branchId) || ControllerInfo.isE4(branchId);

		// The first editor uses the low byte of 45 and bits 0-1 of 47, the second the high byte of
		// 45 and bits 2-3, and the third the low byte of 46 and bits 4-5.
		editor1 = new LineEditor(new ConfParam(45, 0), new ConfParam(47, 0));
		if (isE2OrE4) {
			tabbedPane.addTab(Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanel.LineG"), editor1);
		} else {
			tabbedPane.addTab(Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanel.Line1"), editor1);
		}

		editor2 = new LineEditor(new ConfParam(45, 8), new ConfParam(47, 2));
		if (isE2OrE4) {
			tabbedPane.addTab(Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanel.LineR"), editor2);
		} else {
			tabbedPane.addTab(Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanel.Line2"), editor2);
		}

		editor3 = new LineEditor(new ConfParam(46, 0), new ConfParam(47, 4));
		tabbedPane.addTab(Common.getStr("DeviceConfEditor.Param.ReaderLedParamPanel.Line3"), editor3);

		add(tabbedPane);
		// The first editor's height sizes the tab pane and the panel, which holds only while all
		// three editors are built with the same rows.
		tabbedPane.setBounds(0, 25, 550, editor1.getHeight() + 20);

		setBounds(0, 0, 550, editor1.getHeight() + 25 + 20);

		// Loads before the shared listener is attached, so filling the controls does not report a
		// change.
		updateValueByData();
		editor1.addActionListener(onValueChangeListener);
		editor2.addActionListener(onValueChangeListener);
		editor3.addActionListener(onValueChangeListener);

	}

	@Override
	public void updateValueByData() {
		editor1.updateValueByData();
		editor2.updateValueByData();
		editor3.updateValueByData();
	}

	/**
	 * Left empty because each LineEditor writes its own fields into deviceConf from its own action
	 * listener.
	 */
	@Override
	public void onValueChange() {
	}

	@Override
	public void exportToExcel(final XlReportWriter xWriter) throws ReportingException {
	}

}

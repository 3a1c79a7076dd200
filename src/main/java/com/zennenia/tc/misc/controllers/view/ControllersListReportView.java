/*
 * Builds the parameter form for the controllers list report and exposes its current choices
 * through plain getters. The constructor lays out one left-aligned column holding five chooser
 * filter panels, the IP, MAC and serial-number text fields, and a block of column checkboxes, then
 * fills in the localized texts. Callers read each filter's on/off state through its chooser panel
 * and read the text and checkbox values through the is/get methods. The panels are also exposed
 * through getters so that outside code can wire their buttons and listeners.
 */
package com.zennenia.tc.misc.controllers.view;

import com.zennenia.tc.Common;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.ThreadAssertions;
import com.zennenia.tc.misc.controllers.view.chooserfilter.ChooserFilterPanelView;
import com.zennenia.tc.tools.editor.IpV4TextField;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lombok.Getter;

import net.miginfocom.swing.MigLayout;

public class ControllersListReportView extends JPanel {
	/**
	 * Each chooser panel gets its localized title in its constructor, so unlike the plain labels
	 * below it needs no text from initLocale.
	 */
	@Getter private ChooserFilterPanelView timeZoneFilterPanel;
	@Getter private ChooserFilterPanelView accessPointsFilterPanel;
	@Getter private ChooserFilterPanelView modelsFilterPanel;
	@Getter private ChooserFilterPanelView securityProfilesFilterPanel;
	@Getter private ChooserFilterPanelView swVerFilterPanel;

	private JLabel filterLabelIP;
	private IpV4TextField filterFieldIP;

	private JLabel filterLabelMAC;
	private JTextField filterFieldMAC;

	private JLabel filterLabelSN;
	private JTextField filterFieldSN;

	private JLabel includeColumnsLabel;
	private JCheckBox apNameCheckBox;
	private JCheckBox hostNameCheckBox;
	private JCheckBox vendorClassIdentifierCheckBox;
	private JCheckBox userInformationAboutClassCheckBox;
	private JCheckBox timeZoneCheckBox;
	private JCheckBox currentSecurityProfileCheckBox;
	private JCheckBox certificateSerialNumberCheckBox;
	private JCheckBox certificateValidityPeriodCheckBox;
	private JCheckBox certificateIssuerCheckBox;

	/**
	 * initLayout must run first, because initLocale sets text on the labels and checkboxes that
	 * initLayout creates and would hit null fields otherwise.
	 */
	public ControllersListReportView() {
		initLayout();
		initLocale();
	}

	private void initLayout() {
		// The layout has one left-aligned column, and wrap 1 puts every added component on its own
		// row, so the order of the add calls below is the top-to-bottom order on screen.
		setLayout(new MigLayout("fill, wrap 1", "[left]", ""));

		timeZoneFilterPanel = new ChooserFilterPanelView(Common.getStr("ControllersListReportParamPanel.Filter.Timezones"));
		add(timeZoneFilterPanel, "gapbottom 10");

		accessPointsFilterPanel = new ChooserFilterPanelView(Common.getStr("ReportParamPanel.ApIdFilter.Title"));
		add(accessPointsFilterPanel, "gapbottom 10");

		filterLabelIP = new JLabel();
		add(filterLabelIP);
		filterFieldIP = new IpV4TextField();
		filterFieldIP.setMaskIncluded(true);
		// w 200lp! fixes the width at 200 logical pixels, the same for all three text fields, and
		// gapbottom 10 separates each field from the next label.
		add(filterFieldIP, "gapbottom 10, w 200lp!");

		filterLabelMAC = new JLabel();
		add(filterLabelMAC);
		filterFieldMAC = new RestrictedField(17);
		add(filterFieldMAC, "gapbottom 10, w 200lp!");

		filterLabelSN = new JLabel();
		add(filterLabelSN);
		filterFieldSN = new RestrictedField(8);
		add(filterFieldSN, "gapbottom 10, w 200lp!");

		modelsFilterPanel = new ChooserFilterPanelView(Common.getStr("ControllersListReportParamPanel.Filter.Model"));
		add(modelsFilterPanel, "gapbottom 10");

		securityProfilesFilterPanel = new ChooserFilterPanelView(Common.getStr("ControllersListReportParamPanel.Filter.SecurityProfiles"));
		add(securityProfilesFilterPanel, "gapbottom 10");

		swVerFilterPanel = new ChooserFilterPanelView(Common.getStr("ControllersListReportParamPanel.Filter.SwVer"));
		add(swVerFilterPanel, "gapbottom 10");

		// Checkboxes start unselected, so each optional column stays off until the user ticks it.
		includeColumnsLabel = new JLabel();
		add(includeColumnsLabel);
		apNameCheckBox = new JCheckBox();
		add(apNameCheckBox);
		hostNameCheckBox = new JCheckBox();
		add(hostNameCheckBox);
		vendorClassIdentifierCheckBox = new JCheckBox();
		add(vendorClassIdentifierCheckBox);
		userInformationAboutClassCheckBox = new JCheckBox();
		add(userInformationAboutClassCheckBox);
		timeZoneCheckBox = new JCheckBox();
		add(timeZoneCheckBox);
		currentSecurityProfileCheckBox = new JCheckBox();
		add(currentSecurityProfileCheckBox);
		certificateSerialNumberCheckBox = new JCheckBox();
		add(certificateSerialNumberCheckBox);
		certificateValidityPeriodCheckBox = new JCheckBox();
		add(certificateValidityPeriodCheckBox);
		certificateIssuerCheckBox = new JCheckBox();
		add(certificateIssuerCheckBox);
	}

	private void initLocale() {
		filterLabelIP.setText(Common.getStr("ControllersListReportParamPanel.Filter.IP"));
		filterLabelMAC.setText(Common.getStr("ControllersListReportParamPanel.Filter.MAC"));
		filterLabelSN.setText(Common.getStr("ControllersListReportParamPanel.Filter.SN"));
		includeColumnsLabel.setText(Common.getStr("ControllersListReportParamPanel.Columns.Title"));
		apNameCheckBox.setText(Common.getStr("ControllersListReportParamPanel.Columns.ApName"));
		hostNameCheckBox.setText(Common.getStr("ControllersListReportParamPanel.Columns.HostName"));
		vendorClassIdentifierCheckBox.setText(Common.getStr("ControllersListReportParamPanel.Columns.VendorClassIdentifier"));
		userInformationAboutClassCheckBox.setText(Common.getStr("ControllersListReportParamPanel.Columns.UserInformationAboutClass"));
		timeZoneCheckBox.setText(Common.getStr("ControllersListReportParamPanel.Columns.Timezone"));
		currentSecurityProfileCheckBox.setText(Common.getStr("ControllersListReportParamPanel.Columns.CurrentSecurityProfile"));
		certificateSerialNumberCheckBox.setText(Common.getStr("ControllersListReportParamPanel.Columns.CertificateSerialNumber"));
		certificateValidityPeriodCheckBox.setText(Common.getStr("ControllersListReportParamPanel.Columns.CertificateValidityPeriod"));
		certificateIssuerCheckBox.setText(Common.getStr("ControllersListReportParamPanel.Columns.CertificateIssuer"));
	}

	/**
	 * Each isFilter...On method reports whether the On radio button of its chooser panel is
	 * selected, which is false while neither option has been picked.
	 */
	public boolean isFilterTimeZonesOn() {
		return timeZoneFilterPanel.isOnButtonSelected();
	}

	public boolean isFilterAccessPointsOn() {
		return accessPointsFilterPanel.isOnButtonSelected();
	}

	public boolean isFilterModelsOn() {
		return modelsFilterPanel.isOnButtonSelected();
	}

	public boolean isFilterSecurityProfilesOn() {
		return securityProfilesFilterPanel.isOnButtonSelected();
	}

	public boolean isFilterSwVerFilterOn() {
		return swVerFilterPanel.isOnButtonSelected();
	}

	/**
	 * The value is trimmed so that spaces typed before or after the address do not become part of
	 * the filter, and an all-blank field yields an empty string.
	 */
	public String getFilterFieldMACValue() {
		ThreadAssertions.requireAWTThread();
		return filterFieldMAC.getText().trim();
	}

	public String getFilterFieldSNValue() {
		return filterFieldSN.getText().trim();
	}

	/**
	 * The value is returned exactly as the field gives it, without the trimming applied to the MAC
	 * and serial-number values.
	 */
	public String getFilterFieldIPValue() {
		return filterFieldIP.getText();
	}

	/**
	 * Each column checkbox getter reads the live selection state at call time, so nothing is
	 * cached between calls.
	 */
	public boolean isApNameCheckBoxSelected() {
		return this.apNameCheckBox.isSelected();
	}

	public boolean isHostNameCheckBoxSelected() {
		return this.hostNameCheckBox.isSelected();
	}

	public boolean isVendorClassIdentifierCheckBoxSelected() {
		return this.vendorClassIdentifierCheckBox.isSelected();
	}

	public boolean isUserInformationAboutClassCheckBoxSelected() {
		return this.userInformationAboutClassCheckBox.isSelected();
	}

	public boolean isTimeZoneCheckBoxSelected() {
		return this.timeZoneCheckBox.isSelected();
	}

	public boolean isCurrentSecurityProfileCheckBoxSelected() {
		return this.currentSecurityProfileCheckBox.isSelected();
	}

	public boolean isCertificateSerialNumberCheckBoxSelected() {
		return this.certificateSerialNumberCheckBox.isSelected();
	}

	public boolean isCertificateValidityPeriodCheckBoxSelected() {
		return this.certificateValidityPeriodCheckBox.isSelected();
	}

	public boolean isCertificateIssuerCheckBoxSelected() {
		return this.certificateIssuerCheckBox.isSelected();
	}
}

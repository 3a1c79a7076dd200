/*
 * A panel with one button that opens IrisPersonalDialog and adds the returned iris template to the
 * inherited data list, then notifies listeners. The button is enabled only while the editor is
 * enabled and the template count is below IRIS_MAX. That count comes from templateDTO, which
 * setDataImplementation parses from the first stored template's bytes. isActivated requires the
 * iris reader setting and a positive licence count.
 */
package com.zennenia.tc.Integration.Iris.personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Iris.personal.parsing.IrisTemplateDTO;
import com.zennenia.tc.Integration.Iris.personal.parsing.IrisTemplateParser;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.personaltab.BiometricPersonalEditor;
import com.zennenia.tc.personaltab.BiometricTemplate;
import com.zennenia.tc.reader.biometrics.BiometricsType;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jspecify.annotations.Nullable;

public class IrisPersonalEditor extends BiometricPersonalEditor {
	private static final String ADD_BIOMETRICS_TEMPLATE_LOCALE = "BiometricsEditor.AddBiometricsTemplateIp";
	/**
	 * With a count of 0 the add button is enabled; a count of 1 or more disables it.
	 */
	private static final int IRIS_MAX = 1;

	private final IrisTemplateParser irisTemplateParser = new IrisTemplateParser();
	private final JButton addTemplateIpButton;
	private boolean isEnabled;

	private @Nullable IrisTemplateDTO templateDTO;

	public IrisPersonalEditor() {
		setLayout(null);

		FlatSVGIcon ipIcon = Common.createFlatSVGIcon("icon-tab-personal-ip.svg", Common.IconType.ORIGINAL);
		Common.setCustomColorFilterForFlatSVGIcon(ipIcon, ColorHandler.ForegroundColor.THEME_FONT.getColor());

		addTemplateIpButton = new JButton("+", ipIcon);
		addTemplateIpButton.setToolTipText(Common.getStr(ADD_BIOMETRICS_TEMPLATE_LOCALE));
		addTemplateIpButton.setFocusPainted(false);
		addTemplateIpButton.setBounds(0, 0, 50, 20);
		addTemplateIpButton.addActionListener(event -> onAddTemplateIpButtonClick());
		add(addTemplateIpButton);
	}

	private void updateControlsState() {
		addTemplateIpButton.setEnabled(isEnabled && getTemplatesCount() < IRIS_MAX);
	}

	private void onAddTemplateIpButtonClick() {
		// Any exception while building or showing the dialog is ignored.
		try {
			templateDTO = new IrisPersonalDialog((JFrame) SwingUtilities.getWindowAncestor(this)).execute();
		} catch(Exception e) {
			//NOP
		}

		if(templateDTO != null) {
			try {
				// The DTO is converted back into a BiometricTemplate; it is added only when
				// conversion yields one and a data list exists.
				BiometricTemplate template = irisTemplateParser.parseDTOToBiometricTemplate(templateDTO);
				if(template != null && data != null) {
					data.add(template);
					notifyNotifierListeners();
					updateControlsState();
				}
			} catch(JsonProcessingException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	protected void setDataImplementation(List<BiometricTemplate> data) {
		// Null or empty data resets templateDTO, so getTemplatesCount reports 0.
		if(data == null || data.isEmpty()) templateDTO = null;
		else {
			try {
				// Only the first template is parsed, and its DTO supplies the count.
				templateDTO = irisTemplateParser.parseBytesToDTO(data.get(0).data);
			} catch(JsonProcessingException e) {
				throw new RuntimeException(e);
			}
			updateControlsState();
		}
	}

	@Override
	public List<BiometricTemplate> getData() {
		// Never returns null: an empty new list stands in when no data was set.
		return Optional.ofNullable(this.data).orElseGet(LinkedList::new);
	}

	@Override
	public String getBiometricType() {
		return BiometricsType.IRIS.name();
	}

	@Override
	public void removeData() {
		templateDTO = null;
		data.clear();
	}

	@Override
	public int getTemplatesCount() {
		// The count is what the DTO reports, not the size of the data list.
		return templateDTO == null ? 0 : templateDTO.getTemplatesCount();
	}

	@Override
	public void setEnabled(boolean isEnabled) {
		// Stored so updateControlsState can combine it with the template count.
		this.isEnabled = isEnabled;
		updateControlsState();
	}

	@Override
	public boolean isActivated() {
		// Requires the global READERS_IRIS_ENABLED to equal 1 and the licensed iris count to be
		// positive.
		return Globals.get().getInt("READERS_IRIS_ENABLED") == 1 && ModuleManager.get().getInt(LicenceField.INTEGRATION_IRIS_ID_COUNT, LicenceField.INTEGRATION_IRIS_ID_EXPTIME) > 0;
	}

}

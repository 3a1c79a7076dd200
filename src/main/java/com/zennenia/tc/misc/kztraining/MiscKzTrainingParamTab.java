/*
 * Settings tab that edits two global values: a notification day count and a set of access points.
 * The spinner's listener and the chooser button both set isModified and notify change listeners.
 * cfgToPanel loads both values from Globals and clears the flag. panelToCfg writes them back only
 * while the flag is set, so loading alone causes no write.
 */
package com.zennenia.tc.misc.kztraining;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.editor.ObjectsChooser;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MiscKzTrainingParamTab extends ParamEditTab {
	public static String NAME = Common.getStr("MiscKzTrainingParamTab.Title");
	private boolean isModified = false;

	private JSpinner daysSpinner;
	private JLabel apLabel;
	private ApMask apMask = new ApMask();

	public MiscKzTrainingParamTab() {

		setLayout(null);

		JLabel xExpireDaysLabel = new JLabel(Common.getStr("MiscKzTrainingParamTab.ExpireDays"));
		xExpireDaysLabel.setBounds(10, 0, 330, 20);
		add(xExpireDaysLabel);

		// The model starts at 1 and has a floor of 1, so the spinner can never hold zero or a
		// negative day count.
		daysSpinner = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
		daysSpinner.setBounds(340, 0, 200, 20);
		add(daysSpinner);
		daysSpinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				notifyChangeListeners();
				isModified = true;
			}
		});

		JLabel xApSelectLabel = new JLabel(Common.getStr("MiscKzTrainingParamTab.APs"));
		xApSelectLabel.setBounds(10, 30, 330, 20);
		add(xApSelectLabel);

		apLabel = new JLabel();
		add(apLabel);
		apLabel.setBounds(340, 30, 200, 20);
		apLabel.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));

		JButton xSelectAPsButton = new JButton("...");
		xSelectAPsButton.setToolTipText(Common.getStr("UserTab.chaAp"));
		xSelectAPsButton.setBounds(540, 30, 50, 20);
		xSelectAPsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onHWSelection();
			}
		});
		add(xSelectAPsButton);
	}

	private void onHWSelection() {
		Set<HwDataItem> set = ObjectsChooser.execute(Common.getStr("Common.Select"),
				Database.getHwDataHolder().getTreeData(), apMask.toHwDataSet());
		// Group nodes are dropped so that only individual items end up in the mask.
		set.removeIf(HwDataItem::isGroup);

		ApMask newApmMask = new ApMask((Collection) set);
		// Picking the same selection again changes nothing and does not mark the tab modified.
		if (newApmMask.equals(apMask)) {
			return;
		}

		apMask = newApmMask;
		apLabel.setText(Common.getApList(apMask, true));
		notifyChangeListeners();
		isModified = true;
	}

	@Override
	public boolean validateData() {
		return true;
	}

	@Override
	public void panelToCfg() {
		// Both keys are written together, even when only one of the two controls was touched.
		if (isModified) {
			Globals.get().setString("MISC_KZTRAINING_APS", apMask.getString());
			Globals.get().setInt("MISC_KZTRAINING_NTFYDAYS", (Integer) daysSpinner.getValue());
		}
	}

	@Override
	public void cfgToPanel() {
		apMask.parseString(Globals.get().getString("MISC_KZTRAINING_APS"));
		apLabel.setText(Common.getApList(apMask, true));

		// A stored value of zero or below, such as an unset key, is shown as the spinner's minimum
		// of 1.
		daysSpinner.setValue(Globals.get().getInt("MISC_KZTRAINING_NTFYDAYS") > 0
						? Globals.get().getInt("MISC_KZTRAINING_NTFYDAYS")
						: 1);

		// Cleared last because setValue above can fire the spinner's listener, which would
		// otherwise leave a freshly loaded tab marked as modified.
		isModified = false;
	}
}

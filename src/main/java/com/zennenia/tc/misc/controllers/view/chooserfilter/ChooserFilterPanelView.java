/*
 * Provides a reusable filter block made of a title label, an Off and an On radio button in one
 * ButtonGroup, and a Select button placed beside the On option. The title comes from the
 * constructor and the button texts from localized strings. Owners read or set the choice and
 * attach listeners through the public methods, each of which asserts that it runs on the AWT
 * thread.
 */
package com.zennenia.tc.misc.controllers.view.chooserfilter;

import com.zennenia.tc.Common;
import com.zennenia.tc.ThreadAssertions;

import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class ChooserFilterPanelView extends JPanel {
	private JLabel filterLabel;
	private final String filterLabelText;
	private JRadioButton onButton;
	private JRadioButton offButton;
	private JButton selectButton;

	public ChooserFilterPanelView(String filterLabelName) {
		this.filterLabelText = filterLabelName;
		initialize();
	}

    /**
     * Layout comes before locale because initLocale writes text into the components that
     * initLayout creates.
     */
    private void initialize() {
        initLayout();
        initLocale();
    }

    private void initLayout() {
        // There are no insets and two columns, and the first column grows to fill. The label and
        // the Off button span both columns, while On and Select share the last row.
        setLayout(new MigLayout("ins 0, wrap 2", "[fill, grow][]"));
        filterLabel = new JLabel();
        add(filterLabel, "span 2, wrap");

        offButton = new JRadioButton();
        onButton = new JRadioButton();

        selectButton = new JButton();

        // The group makes the two options exclusive. Neither starts selected, so
        // isOnButtonSelected returns false until one of them is chosen.
        ButtonGroup group = new ButtonGroup();
        group.add(onButton);
        group.add(offButton);

        add(offButton, "span 2, wrap");
        add(onButton);
        add(selectButton, "align right, gapleft 75, w 100!, h 20!");
    }

    private void initLocale() {
        filterLabel.setText(filterLabelText);
        onButton.setText(Common.getStr("ReportParamPanel.EmpIdFilter.On"));
        offButton.setText(Common.getStr("ReportParamPanel.EmpIdFilter.Off"));
        selectButton.setText(Common.getStr("IdFilterParamPanel.On.Select"));
    }

	public boolean isOnButtonSelected() {
		ThreadAssertions.requireAWTThread();
		return onButton.isSelected();
	}

	public void setOffButtonSelected(boolean selected) {
		ThreadAssertions.requireAWTThread();
		offButton.setSelected(selected);
	}

	/**
	 * Each call adds a listener rather than replacing one, so calling twice leaves both listeners
	 * registered and both fire.
	 */
	public void setOffButtonItemListener(ActionListener listener) {
		ThreadAssertions.requireAWTThread();
		offButton.addActionListener(listener);
	}

	public void setOnButtonItemListener(ActionListener listener) {
		ThreadAssertions.requireAWTThread();
		onButton.addActionListener(listener);
	}

	public void setSelectButtonEnabled(boolean enabled) {
		ThreadAssertions.requireAWTThread();
		selectButton.setEnabled(enabled);
	}

	public void setSelectButtonActionListener(ActionListener actionListener) {
		ThreadAssertions.requireAWTThread();
		selectButton.addActionListener(actionListener);
	}
}

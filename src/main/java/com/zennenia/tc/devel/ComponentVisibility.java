package com.zennenia.tc.devel;

import com.zennenia.tc.TCDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Developer dialog to watch how a layout reacts when a component is hidden and shown again: the
 * check box toggles the visibility of the middle row.
 */
public class ComponentVisibility extends TCDialog {
    public ComponentVisibility(Window owner) {
        super(owner, "Component visibility");
        setSize(400, 200);
        setResizable(true);
        setLayout(new BorderLayout());
        JPanel togglePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        togglePanel.add(new JLabel("Hideable row:"));
        togglePanel.add(new JTextField(20));
        JCheckBox visibleCheckBox = new JCheckBox("Visible", true);
        visibleCheckBox.addActionListener(e -> {
            // The listener runs after the click has toggled the box, so isSelected already holds
            // the new state.
            togglePanel.setVisible(visibleCheckBox.isSelected());
            // Without a fresh layout pass the rows around the hidden panel could keep their old
            // positions.
            revalidate();
        });
        add(visibleCheckBox, BorderLayout.NORTH);
        add(togglePanel, BorderLayout.CENTER);
        add(new JLabel("Row below"), BorderLayout.SOUTH);
        center();
    }
}

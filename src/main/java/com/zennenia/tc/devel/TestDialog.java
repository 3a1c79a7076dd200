package com.zennenia.tc.devel;

import com.zennenia.tc.TCDialog;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Developer scratch dialog: an empty resizable modal dialog to try layouts and look-and-feel
 * settings on.
 */
public class TestDialog extends TCDialog {
    private TestDialog(Window owner) {
        super(owner, "TestDialog");
        setSize(600, 400);
        setResizable(true);
        setLayout(new BorderLayout());
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(e -> dispose());
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(closeButton);
        add(buttonPanel, BorderLayout.SOUTH);
        center();
    }

    /**
     * Each call builds a new dialog. Only the Close button disposes it; closing it any other way
     * leaves that to TCDialog.
     */
    public static void execute(Window owner) {
        new TestDialog(owner).setVisible(true);
    }
}

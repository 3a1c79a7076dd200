package com.zennenia.tc.dialogs;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.SpnxDialog;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * Dialog used to edit a text.
 * It displays a simple text input area with a message and 2 buttons.
 * The methods setVisible(true) and execute() are blocking.
 */
public class TextInputDialog extends SpnxDialog {

    private String labelString;
    private JLabel label;
    private JTextArea textArea;
    /**
     * Read after the modal setVisible returns, and changed by the OK/Cancel buttons and by closing
     * the window.
     */
    private boolean isConfirmed = false;

    /**
     * Creates a new instance of TextInputDialog
     */
    public TextInputDialog(JFrame owner, String title, String label) {
        super(owner, title);
        labelString = label;
        initComponents();
    }

    /**
     * Creates a new instance of TextInputDialog
     */
    public TextInputDialog(JDialog owner, String title, String label) {
        super(owner, title);
        labelString = label;
        initComponents();
    }

    private void initComponents() {
        setResizable(true);

        setLayout(new BorderLayout());
        /*
         * Closing the window counts as not confirmed
         */
        addWindowListener(new WindowAdapter() {
            // windowClosing fires only when the user closes the window, not after dispose() from OK.
            public void windowClosing(WindowEvent e) {
                isConfirmed = false;
            }
        });

        // Dialog label
        label = new JLabel(labelString);
        // The width of 10 is only a hint; BorderLayout.NORTH stretches the label across the
        // dialog, so only the height of 30 matters.
        label.setPreferredSize(new Dimension(10, 30));
        add(label, BorderLayout.NORTH);
        label.setBorder(new EmptyBorder(0, 10, 0, 10));

        // Text area panel
        textArea = new TextAreaWithContextMenu();
        JScrollPane scrollPane = new JScrollPane(textArea);
        add(scrollPane, BorderLayout.CENTER);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);

        // Bottom panel
        JPanel buttomPanel = new JPanel();
        buttomPanel.setPreferredSize(new Dimension(0, 44));
        buttomPanel.setLayout(new BorderLayout());
        add(buttomPanel, BorderLayout.SOUTH);

        // Right bottom
        JPanel rightPanel = new JPanel();
        rightPanel.setPreferredSize(new Dimension(260, 0));
        // Absolute positioning: the two 120-pixel buttons at x 0 and 130 fit inside the 260-pixel
        // panel.
        rightPanel.setLayout(null);
        buttomPanel.add(rightPanel, BorderLayout.EAST);

        // OK button
        JButton okButton = new JButton(Common.getStr("Common.ok"));
        okButton.setBounds(0, 7, 120, 30);
        rightPanel.add(okButton);
        okButton.addActionListener(xEvent -> doOk());

        // Cancel button
        JButton cancelButton = new JButton(Common.getStr("Common.cancel"));
        cancelButton.setBounds(130, 7, 120, 30);
        rightPanel.add(cancelButton);
        cancelButton.addActionListener(xEvent -> doCancel());

        // Dialog size
        setSize(getPreferredSize().width, 400);
        setMinimumSize(new Dimension(450, 400));

        // Dialog position
        center();
    }

    /**
     * Edit a message (synchronous and modal).
     */
    public boolean execute(String sInitialContent) {
        // Blocks until the dialog is disposed, because the dialog is modal, as the class comment
        // states.
        textArea.setText(sInitialContent);
        setVisible(true);
        return isConfirmed;
    }

    private void doOk() {
        isConfirmed = true;
        dispose();
    }

    private void doCancel() {
        isConfirmed = false;
        dispose();
    }

    /**
     * Returns the entered text if the user clicked the OK button, null
     * otherwise.
     */
    public String getTextContent() {
        // Returns null on cancel or close, so callers need not check execute's result separately.
        if (isConfirmed == false) return null;
        return textArea.getText();
    }
}

/*
 * Shows a dialog in which the user types free text while badges are printed, and hands that text
 * back to the caller. execute builds the dialog on the main window, shows it, and then reads
 * reasonStr. The OK button stores the text area's content in reasonStr and the Cancel button
 * resets it to null, and each then disposes the dialog. execute reads the field straight after
 * setVisible, so its result reflects a button press only when showing the dialog blocks until it
 * is disposed.
 */
package com.zennenia.tc.misc.cerberbadges;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class CerberBadgePrintLogDialog extends TCDialog
{
    JLabel label;
    JTextArea textArea;

    JButton okButton;
    JButton cancelButton;

    /**
     * Result read by execute. It starts as null, so any way of closing the dialog other than OK
     * yields null.
     */
    String reasonStr=null;

    /**
     * The float overload of deriveFont changes only the size, so every component keeps its own
     * font face at 20 points.
     */
    private static float FONT_SIZE= 20;

    public CerberBadgePrintLogDialog(JFrame xOwner, String sTitle)
    {
        super(xOwner, sTitle);
        setSize(500,600);
        center();

        setLayout(new BorderLayout(10, 10));

        label = new JLabel(Common.getStr("Misc.CerberBadges.Printing.LogDialog.Text"), JLabel.CENTER);
        label.setFont(label.getFont().deriveFont(FONT_SIZE));

        okButton = new JButton(Common.getStr("personal.Selector.Ok"));
        okButton.setFont(okButton.getFont().deriveFont(FONT_SIZE));
        okButton.setPreferredSize(new Dimension(120, 40));
        okButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent xEvent)
            {
                // The text is taken as typed. An empty area returns "" rather than null, so
                // callers can tell an empty OK from a cancel.
                reasonStr = textArea.getText();
                dispose();
            }
        });

        cancelButton = new JButton(Common.getStr("personal.Selector.Cancel"));
        cancelButton.setFont(cancelButton.getFont().deriveFont(FONT_SIZE));
        cancelButton.setPreferredSize(new Dimension(120, 40));
        cancelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent xEvent)
            {
                reasonStr = null;
                dispose();
            }
        });

        textArea = new TextAreaWithContextMenu();
        textArea.setFont(textArea.getFont().deriveFont(FONT_SIZE));
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);

        // With BorderLayout the text area takes all the space left between the caption at the top
        // and the button row at the bottom.
        add(label, BorderLayout.PAGE_START);
        add(textArea, BorderLayout.CENTER);

        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

        add(bottomPanel, BorderLayout.PAGE_END);

        bottomPanel.add(okButton);
        bottomPanel.add(cancelButton);
    }

    public static String execute()
    {
        CerberBadgePrintLogDialog dialog = new CerberBadgePrintLogDialog(MainWindow.get(), Common.getStr("Misc.CerberBadges.Printing.LogDialog.Title"));
        dialog.setVisible(true);

        // Null means the dialog was cancelled or closed without OK.
        return dialog.reasonStr;
    }
}

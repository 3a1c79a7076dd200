/*
 * Lays out a resizable developer dialog with a null layout, placing a wrapped text area, a
 * bordered image panel and three buttons at fixed positions. The image panel paints the bitmap
 * field at its top-left corner whenever one is set. execute creates the dialog and shows it.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.LineBorder;

public class WacomDialog extends TCDialog {
    /**
     * Static slot used only by execute.
     */
    private static WacomDialog instance = null;

    private JTextArea textArea;

    private JPanel imagePanel;

    private Graphics2D gphx = null;

    private boolean isUseColor = false;

    private BufferedImage bitmap = null;

    private byte[] bitmapData = null;

    private JButton initButton;

    private int drawStartX = -1;

    private int drawStartY = -1;

    public WacomDialog() {
        super(MainWindow.get(), "Wacom tablet");

        setSize(950, 700);
        setResizable(true);
        // With a null layout, the panels and buttons keep their fixed bounds when the dialog is
        // resized.
        setLayout(null);

        JPanel xTextAreaPanel = new JPanel();
        xTextAreaPanel.setBounds(10, 30, 450, 100);
        add(xTextAreaPanel);
        xTextAreaPanel.setLayout(new BorderLayout());

        textArea = new TextAreaWithContextMenu();
        textArea.setLineWrap(true);
        JScrollPane xSP = new JScrollPane(textArea);
        // Each scroll-bar arrow step moves the text by 16 pixels in either direction.
        xSP.getVerticalScrollBar().setUnitIncrement(16);
        xSP.getHorizontalScrollBar().setUnitIncrement(16);
        xTextAreaPanel.add(xSP, BorderLayout.CENTER);

        // Overrides paint itself rather than paintComponent. With a bitmap, only the image is
        // drawn at 0,0, and with none nothing is drawn; this override does not paint the
        // background or the border.
        imagePanel = new JPanel(null) {
            @Override
            public void paint(Graphics g) {
                if (bitmap != null && g != null) {
                    g.drawImage(bitmap, 0, 0, null);
                }
            }
        };
        
        imagePanel.setBounds(470, 30, 450, 300);
        imagePanel.setBorder(new LineBorder(Color.BLACK));
        add(imagePanel);

        initButton = new JButton("Init");
        initButton.setBounds(10, 135, 120, 30);
        add(initButton);

        JButton xButton2Clear = new JButton("Clear");
        xButton2Clear.setBounds(10, 170, 120, 30);
        add(xButton2Clear);

        JButton xRequest02Button = new JButton("save");
        xRequest02Button.setBounds(10, 205, 120, 30);
        add(xRequest02Button);

    }

    /**
     * After the first check the slot is always non-null, so the dialog is shown and the slot is
     * then cleared. As a result, every call creates a new dialog.
     */
    public static void execute() {
        if (instance == null) {
            instance = new WacomDialog();
        }
        if (instance != null) {
            instance.setVisible(true);
            instance = null;
        }
    }

}

/*
 * A fixed 600 by 100 dialog showing centred text, or a localized default when no text was set.
 * showDialog makes the dialog visible and starts a background thread that repaints it until
 * hideDialog sets isClosed and disposes the window. setText stores new text and calls showDialog
 * again, which starts another such thread.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.SwingConstants;

public class WaitDialogBlank extends JDialog {
    private JLabel textLabel;
    private String text = null;

    public WaitDialogBlank(final Window owner) {
        super(owner, Common.getStr("WaitDialog.Title"));
        initComponents();
    }

    private void initComponents() {
        setSize(600, 100);
        setLocationRelativeTo(getOwner());
        textLabel = new JLabel();
        textLabel.setHorizontalAlignment(SwingConstants.CENTER);
        add(textLabel);

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setResizable(false);
    }

    public void setText(final String xText) {
        text = xText;
        showDialog();
    }

    boolean isClosed = false;

    public void showDialog() {
        textLabel.setText(text != null ? text : Common.getStr("WaitDialog.DefaultText"));
        setVisible(true);
        update(getGraphics());

        isClosed = false;
        // keep repainting the dialog until it is hidden
        final Thread xT = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each thread rechecks the flag every 100 ms, so it stops within one pause
                    // after hideDialog. An interrupt is logged and also ends the thread.
                    while (!isClosed) {
                        Thread.sleep(100);
                        update(getGraphics());
                    }
                } catch (final InterruptedException xIE) {
                    Common.logException(xIE);
                }
            }
        });
        xT.start();
    }

    public void hideDialog() {
        isClosed = true;
        dispose();
    }

    /**
     * Removes all window decorations.
     */
    public void setNoBordersStyle() {
        getRootPane().setWindowDecorationStyle(JRootPane.NONE);
    }
}

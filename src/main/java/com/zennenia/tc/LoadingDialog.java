/*
 * Shows a modal loading dialog that blocks input to the application's windows, with a circular
 * spinner and an optional centered message under it. The first two constructors pass defaults to
 * the last one. That constructor builds the spinner, lays it out with MigLayout, sizes the window
 * and centers it on the owner.
 */
package com.zennenia.tc;

import com.zennenia.tc.ui_tools.CircularProgressBar;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public class LoadingDialog extends JDialog {
    private static final int DEFAULT_DIALOG_WIDTH = 360;
    private static final int DEFAULT_DIALOG_HEIGHT = 360;
    private static final int DEFAULT_SPINNER_SIZE = 200;

    public LoadingDialog(final Window owner) {
        this(owner, Common.getStr("LoadingDialog.DefaultHeader"), null);
    }

    public LoadingDialog(final Window owner, final String header, final @Nullable String message) {
        this(owner, header, message, DEFAULT_DIALOG_WIDTH, DEFAULT_DIALOG_HEIGHT, DEFAULT_SPINNER_SIZE, false);
    }

    public LoadingDialog(final Window owner,
                         final String header,
                         final @Nullable String message,
                         final int width,
                         final int height,
                         final int spinnerSize,
                         final boolean isCloseEnabled) {
        super(owner, header, Dialog.ModalityType.APPLICATION_MODAL);
        CircularProgressBar progressBar = CircularProgressBar.builder()
                .size(spinnerSize)
                .strokeWidth(Math.max(6, spinnerSize / 25))
                .build();

        setLayout(new MigLayout("fill"));

        JPanel content = new JPanel(new MigLayout("insets 0", "[center]", "[]10[]"));
        content.add(progressBar, "wrap");

        if (message != null && !message.isBlank()) {
            // Newlines become HTML line breaks so a multi-line message stays centered line by line
            // inside one label.
            JLabel msgLabel = new JLabel("<html><div style='text-align:center;'>" + message.replace("\n", "<br>") + "</div></html>");
            msgLabel.setHorizontalAlignment(SwingConstants.CENTER);
            content.add(msgLabel, "center");
        }

        add(content, "center");

        // The window manager's close is ignored here so the listener below decides: it disposes
        // only when closing is enabled, otherwise it shows an info message and the dialog stays
        // open.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                if (isCloseEnabled) {
                    dispose();
                } else {
                    Common.info(getParent(), Common.getStr("LoadingDialog.CloseMessage"));
                }
            }
        });

        if (message == null || message.isBlank()) {
            // With no message, each side is at least the spinner plus 40 pixels; with the
            // defaults, max(360, 240) keeps 360.
            setSize(Math.max(width, spinnerSize + 40), Math.max(height, spinnerSize + 40));
        } else {
            setSize(width, height);
        }
        // Pinning the minimum to the chosen size, together with disabling resizing, keeps the
        // spinner from being clipped.
        setMinimumSize(getSize());
        setResizable(false);
        setLocationRelativeTo(owner);
    }
}

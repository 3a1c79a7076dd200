/*
 * Shows a fixed-size, screen-centred window from which the user finishes a sign-in in a web
 * browser. It shows a verification link, opens that link with the user code appended as a query
 * parameter when clicked, and copies either the link or the code to the clipboard. Closing the
 * window exits the JVM directly. Cancel first asks the server to end the OAuth session when one
 * can be ended, then stops the gate and calls Common.exit.
 */
package com.zennenia.tc.login;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.textgate.TextGate;
import com.zennenia.tc.adminui.SystemExitCode;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;

/**
 * The login frame
 */
public class AuthFrame extends JFrame {
    private final JTextArea uriDescriptionArea;
    private final JTextArea uriArea;
    private final JButton copyUriButton;
    private final JButton copyUserCodeButton;
    private final JButton cancelButton;


    public AuthFrame(String uri, String userCode) {
        // Setting up frame
        setTitle(Common.getStr("AuthFrame.Title"));
        setSize(480, 165);
        setResizable(false);
        // Centres the frame by halving the spare screen space on each axis. On a 1920x1080 screen
        // the 480x165 frame lands at x = 720 and y = 457, since the int cast truncates 457.5.
        Dimension xScreenDim = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension xThisDim = this.getSize();
        setBounds(new Rectangle((int) ((xScreenDim.getWidth() - xThisDim.getWidth()) / 2), (int) ((xScreenDim.getHeight() - xThisDim.getHeight()) / 2),
                                (int) xThisDim.getWidth(), (int) xThisDim.getHeight()));
        // With no layout manager, every component below is placed by explicit setBounds, so any
        // size change here must be matched in those coordinates.
        setLayout(null);
        setIconImage(Common.createImageIcon("icon-main.gif").getImage());

        // Closing the window exits without the server request, gate stop and exit code that the
        // Cancel path uses.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        /// Creating text area components
        uriDescriptionArea = new TextAreaWithContextMenu();
        uriDescriptionArea.setLineWrap(true);
        uriDescriptionArea.setWrapStyleWord(true);
        uriDescriptionArea.setEditable(false);
        uriDescriptionArea.setFont(uriDescriptionArea.getFont().deriveFont(16f));
        uriDescriptionArea.setText(Common.getStr("AuthFrame.UriDescriptionArea"));

        uriArea = new TextAreaWithContextMenu();
        uriArea.setLineWrap(true);
        uriArea.setWrapStyleWord(true);
        uriArea.setEditable(false);
        uriArea.setFont(uriArea.getFont().deriveFont(Font.ITALIC, 16f));
        uriArea.setText(Common.getStr("AuthFrame.UriArea"));
        uriArea.setForeground(ColorHandler.ForegroundColor.THEME_BLUE.getColor());

        // The link opened in the browser carries the user code as a query parameter, while the
        // copy button below copies only the bare uri.
        String verificationUri = uri + "?user_code=" + userCode;
        uriArea.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (Desktop.isDesktopSupported()) {

                    Desktop desktop = Desktop.getDesktop();

                    // Browsing is tried only when the platform supports both the desktop API and
                    // its BROWSE action; otherwise a click does nothing.
                    if (desktop.isSupported(Desktop.Action.BROWSE)) {
                        try {
                            URI uri = new URI(verificationUri);
                            desktop.browse(uri);
                        } catch (URISyntaxException | IOException ex) {
                            // Failures to build or open the URI are only printed, so the window
                            // stays open and the user can still copy the values by hand.
                            ex.printStackTrace();
                        }
                    }
                }
            }
        });
        uriArea.setToolTipText(verificationUri);

        int y = 15;
        // The description area is sized from its text at 8.5 pixels per character, so a
        // 40-character string gets a width of 340 pixels.
        uriDescriptionArea.setBounds(20, y,
                (int)(uriDescriptionArea.getText().length() * 8.5), 20);

        // The link area starts right where the description ends; with that 340-pixel width it sits
        // at x = 360 and is 80 pixels wide.
        uriArea.setBounds(
                uriDescriptionArea.getBounds().x + uriDescriptionArea.getBounds().width,
                y,
                80,
                20);

        // Moves the button row 55 pixels below the text row, to y = 70.
        y += 55;

        setIconImage(Common.createImageIcon("icon-main.gif").getImage());

        // Creating buttons

        Dimension mainButtonDimension = new Dimension(140, 30);

        copyUriButton = new JButton(Common.getStr("AuthFrame.CopyUri"));
        copyUriButton.setMinimumSize(mainButtonDimension);
        copyUriButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Copies the uri parameter as given, without the user code, which has its own
                // button.
                StringSelection stringSelection = new StringSelection(uri);
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, null);
            }
        });
        copyUriButton.setToolTipText(uri);
        copyUriButton.setBounds(10, y, 140, 30);

        copyUserCodeButton = new JButton(Common.getStr("AuthFrame.CopyUserCode"));
        copyUserCodeButton.setMinimumSize(mainButtonDimension);
        copyUserCodeButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                StringSelection stringSelection = new StringSelection(userCode);
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, null);
            }
        });
        copyUserCodeButton.setToolTipText(userCode);
        copyUserCodeButton.setBounds(160, y, 140, 30);

        cancelButton = new JButton(Common.getStr("Common.cancel"));
        cancelButton.addActionListener(e -> onCancelButtonClick());
        cancelButton.setMinimumSize(mainButtonDimension);
        cancelButton.setBounds(310, y, 140, 30);

        // Set components
        add(uriDescriptionArea);
        add(uriArea);

        add(copyUriButton);
        add(copyUserCodeButton);

        add(cancelButton);

        setVisible(true);

        // Makes Enter trigger Cancel, which ends the session and exits the application.
        getRootPane().setDefaultButton(cancelButton);
    }

    /**
     * Ends the sign-in flow for good: whatever happens with the server request, it always stops
     * the gate and exits.
     */
    private void onCancelButtonClick() {

        if(Server.get().canEndSession())
        {
            // A null UUID means there is no server session to end, so no request is sent.
            if (Server.get().getUuid() != null) {
                try {
                    Server.get().endOauthSessionRequest();
                } catch (Exception ex) {
                    // A failed end-of-session request is reported to the user but does not stop
                    // the shutdown below.
                    Common.info(this, "EndOfSession request failed: " + ex.getMessage());
                }
            }
        }

        TextGate.get().stopGate();
        Common.exit(SystemExitCode.DEFAULT.getExitCode());
    }
}

/*
 * Shows a short notice after a request file is saved, with a clickable link whose text and target
 * both come from the PartnerPortal OEM string, and an OK button that closes the notice; execute
 * only makes it visible.
 */
package com.zennenia.tc.modules.ui2;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class FileSavedDialog extends TCDialog {

    private JTextArea textLabel;
    private JLabel portalLabel;
    private JButton okButton;
    
    public FileSavedDialog(JDialog parent) {
        super(parent, Common.getStr("FileSavedDialog.Title"));
        setLayout(null);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        
        // Rows sit at y 5, 70 and 95, and the final y of 135 gives a size of 480 by 165.
        int y = 5;
        
        textLabel = new JTextArea(Common.getStr("FileSavedDialog.Text"));
        textLabel.setLineWrap(true);
        textLabel.setWrapStyleWord(true);
        textLabel.setEditable(false);
        textLabel.setBorder(null);
        textLabel.setFont(UIManager.getFont("TextArea.font"));
        add(textLabel); textLabel.setBounds(5, 5, 450, 60);
        
        y += 65;

        final String portal = Common.getOEMString("PartnerPortal");
        portalLabel = new JLabel("<html><a href=#>" + portal + "</a></html>");
        add(portalLabel); portalLabel.setBounds(150, y, 250, 20);
        portalLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        portalLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    // Any exception from building the URI or opening the browser is swallowed, so
                    // a failed click does nothing.
                    java.awt.Desktop.getDesktop().browse(new URI(portal));
                } catch (Exception ex) {}
            }
        });
        
        y += 25;
        
        okButton = new JButton(Common.getStr("Common.ok"));
        add(okButton); okButton.setBounds(350, y, 100, 30);
        okButton.addActionListener(e -> dispose());
        
        y += 40;
        setSize(480, y + 30);
        
        center();
    }

    public void execute() {
        setVisible(true);
    }    
}

/*
 * Swing panel with a label showing the chosen access point and a button that opens an
 * HwSelectionFrame to pick one. The constructor used decides whether the selector window is owned
 * by a frame or by a dialog. After a confirmed selection, the panel stores the chosen id, shows
 * the hardware name in the label and notifies Notifier listeners. setApID sets the value from code
 * without notifying anyone, and getApID returns 0 until something is chosen.
 */
package com.zennenia.tc.hw;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

/*
  Allows to select AP. 
*/

public class ApSelectorPanel extends JPanel implements Notifier {

    /**
     * Records which constructor ran, so the button knows whether to parent the selector on a frame
     * or on a dialog.
     */
    private static enum Mode {
        FRAME_MODE,
        DIALOG_MODE,
    }

    public ApSelectorPanel(JFrame xOwner, String sChooseCustomString, boolean isDepartmentsAllowed) {
        mode = Mode.FRAME_MODE;
        ownerFrame = xOwner;
        this.isDepartmentsAllowed = isDepartmentsAllowed;
        init(sChooseCustomString);
    }

    public ApSelectorPanel(JDialog xOwner, String sChooseCustomString, boolean isDepartmentsAllowed) {
        mode = Mode.DIALOG_MODE;
        ownerDialog = xOwner;
        this.isDepartmentsAllowed = isDepartmentsAllowed;
        init(sChooseCustomString);
    }

    private void init(String sChooseCustomString) {
        // Absolute layout: the label spans x 0 to 180 and the button 180 to 270, which matches the
        // 270 by 20 size set at the end.
        setLayout(null);

        selectedApLabel = new JLabel();
        selectedApLabel.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        add(selectedApLabel);
        selectedApLabel.setBounds(0, 0, 180, 20);

        // A null custom caption falls back to the localized default select text.
        apChooseButton = new JButton((sChooseCustomString == null) ? Common.getStr("Common.select") : sChooseCustomString);
        apChooseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                HwSelectionFrame selector = null;
                if (mode == Mode.FRAME_MODE) {
                    // A null owner is resolved at click time from the nearest enclosing window of
                    // the matching type, so the lookup works only once the panel sits inside one.
                    if(ownerFrame == null) {
                        ownerFrame = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, ApSelectorPanel.this);
                    }
                    selector = new HwSelectionFrame(ownerFrame);
                } else if (mode == Mode.DIALOG_MODE) {
                    if(ownerDialog == null) {
                        ownerDialog = (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, ApSelectorPanel.this);
                    }
                    selector = new HwSelectionFrame(ownerDialog);
                }

                if (selector != null) {
                    // The departments flag given to the constructor decides whether groups may be
                    // picked.
                    selector.setAllowGroups(isDepartmentsAllowed);
                    if (selector.execute()) {
                        Set<Integer> xSelectedHw = selector.getResult();
                        // An empty result leaves the previous id unchanged. Otherwise, only the
                        // first id the set's iterator yields is kept.
                        if (xSelectedHw.iterator().hasNext()) {
                            apID = xSelectedHw.iterator().next();
                            selectedApLabel.setText(getApName(apID));
                            notifyNotifierListeners();
                        }
                    }
                }
            }
        });
        add(apChooseButton);
        apChooseButton.setBounds(180, 0, 90, 20);

        setSize(270, 20); 
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);
        selectedApLabel.setEnabled(isEnabled);
        apChooseButton.setEnabled(isEnabled);
    }

    /**
     * Ids unknown to the hardware holder are shown in parentheses, so 42 becomes "(42)".
     */
    private String getApName(int iApID) {
        HwDataItem item = Database.getHwDataHolder().getById(iApID);
        if (item == null) {
            return "("+ iApID +")";
        }
        return item.toString();
    }

    /**
     * A zero or negative id shows the "not selected" text, and listeners are not notified.
     */
    public void setApID( int iApID) {
        apID = iApID;
        selectedApLabel.setText((iApID > 0) ? getApName(apID) : Common.getStr("ZonesParamTab.ZoneNotSelected"));
    }

    public int getApID(){
        return this.apID;
    }

    

    private Mode mode = Mode.FRAME_MODE;
    private JFrame ownerFrame = null;
    private JDialog ownerDialog = null;
    private boolean isDepartmentsAllowed = false;



    private JLabel selectedApLabel;
    private JButton apChooseButton;
    /**
     * 0 means nothing has been selected yet.
     */
    private int apID = 0;
}

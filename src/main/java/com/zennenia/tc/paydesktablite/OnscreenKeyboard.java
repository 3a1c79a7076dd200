/*
 * Draws a Swing on-screen keyboard and reports each key press to registered listeners as a string.
 * A key sends its own character, and the fixed keys send "BACKSPACE", "BACK", "APPLY" or a single
 * space. The constructor builds nested BorderLayout panels and the fixed buttons. updateSize must
 * then set the key width and row heights, and it calls setLanguage, which rebuilds the character
 * keys from localized strings at absolute positions. The language button flips currentLanguage and
 * calls setLanguage again, so the keys are rebuilt in place. A shared mouse listener tints a
 * button's text and icon while it is held down.
 */
package com.zennenia.tc.paydesktablite;

import com.zennenia.tc.Common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * keyWidth is 0 until updateSize runs, so the character keys are only placed correctly after that
 * call.
 */
public class OnscreenKeyboard extends JPanel {
    public interface OnscreenKeyListener {
        public void onscreenKeyPressed(String sKey);
    }

    /**
     * Each row is measured in key units of width / 12. The bottom row uses 2 + 8 + 2 = 12 units,
     * so it spans the full width.
     */
    private static final int LONGEST_KEY_LINE = 12; // longest line of keys (keyboard)
    private enum Language {RU, EN};
    /**
     * A locale code of 0 selects English; any other code selects Russian.
     */
    private Language currentLanguage = (Common.getLocaleCode() == 0) ? Language.EN : Language.RU;
    private int keyWidth; // dynamically calculated key width
    private JPanel topPanel;
    private JPanel keysLineNumPanel;
    private JPanel keysLine1Panel;
    private JPanel keysLine3Panel;
    private JPanel keysLineSpacePanel;
    private JPanel keysLine2Panel;
    private JPanel bottomPanel;
    private JButton bBkSpc;
    private JButton bChL;
    private JButton bBack;
    private JButton bSpace;
    private JButton bApply;
    /**
     * Only an initial value; setLanguage replaces it with a size scaled to the current key size.
     */
    private Font fBigger = getFont().deriveFont(44f);
    private Font fBack = getFont().deriveFont(18f);
    /**
     * Listeners are called in the order they were added. Adding the same listener twice makes it
     * fire twice, and remove drops only the first occurrence.
     */
    private Vector<OnscreenKeyListener> listeners = new Vector<>();

    public void addOnscreenKeyListener(OnscreenKeyListener l) {listeners.add(l);}
    public void removeOnscreenKeyListener(OnscreenKeyListener l) {listeners.remove(l);}

    /**
     * Each character key gets its own instance, which carries that key's character to fireAction.
     */
    private class OnscrKeybrdActionListener implements ActionListener {
        private String letter = "";

        public OnscrKeybrdActionListener(String s) {letter = s;}

        public void actionPerformed(ActionEvent e) {fireAction(letter);}
    }

    /**
     * Runs synchronously on the thread that handled the button action, one listener after another.
     */
    private void fireAction(String sCmd) {
        for (OnscreenKeyListener l : listeners) {
            l.onscreenKeyPressed(sCmd);
        }
    }

    /**
     * On press it saves the current foreground and switches to the look-and-feel "armed" color. On
     * release it restores the saved color and resets the icon filter to normal.
     */
    private class OnscrKeybrdMouseListener implements MouseListener {
        private JButton button = null;
        private Color cNormal = null;

        public OnscrKeybrdMouseListener(JButton xB) {button = xB;} 

        public void mousePressed(MouseEvent e) {
            if (button != null) {
                cNormal = button.getForeground();
                button.setForeground(UIManager.getLookAndFeelDefaults().getColor("FlatSVGIcon.color.armed"));
                if (button.getIcon() != null) Common.setCustomColorFilterForFlatSVGIcon(button.getIcon(), Common.IconType.ARMED.getColor());
            }
        }
        public void mouseReleased(MouseEvent e) {
            // cNormal is set only by mousePressed, so a release with no recorded press leaves the
            // button unchanged.
            if ((button != null) && (cNormal != null)) {
                button.setForeground(cNormal);
                if (button.getIcon() != null) {
                    Common.setCustomColorFilterForFlatSVGIcon(button.getIcon(), Common.IconType.NORMAL.getColor());
                }
            }
        }
        public void mouseClicked(MouseEvent e) {}
        public void mouseEntered(MouseEvent e) {}
        public void mouseExited(MouseEvent e) {}
    }
    /**
     * The top panel holds the number row and row 1, the centre holds row 2, and the bottom panel
     * holds row 3 and the space row. Every key row uses a null layout, so setBounds in setLanguage
     * fully decides where keys go.
     */
    public OnscreenKeyboard() {
        super();
        setLayout(new BorderLayout());
        topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        add(topPanel, BorderLayout.NORTH);
        keysLineNumPanel = new JPanel(); keysLineNumPanel.setLayout(null); topPanel.add(keysLineNumPanel, BorderLayout.NORTH);
        keysLine1Panel = new JPanel(); keysLine1Panel.setLayout(null); topPanel.add(keysLine1Panel, BorderLayout.CENTER);
        keysLine2Panel = new JPanel(); keysLine2Panel.setLayout(null); add(keysLine2Panel, BorderLayout.CENTER);
        bottomPanel = new JPanel(); bottomPanel.setLayout(new BorderLayout()); add(bottomPanel, BorderLayout.SOUTH);
        keysLine3Panel = new JPanel(); keysLine3Panel.setLayout(null); bottomPanel.add(keysLine3Panel, BorderLayout.NORTH);
        keysLineSpacePanel = new JPanel(); keysLineSpacePanel.setLayout(null); bottomPanel.add(keysLineSpacePanel, BorderLayout.CENTER);
        // Backspace is placed after the number keys in setLanguage.
        bBkSpc = new JButton(Common.getStr("PersonalSelectionOnscrKeybrd.Backspace"), Common.createFlatSVGIcon("icon-backspace.svg", Common.IconType.NORMAL)); bBkSpc.setFont(fBack);
        bBkSpc.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {fireAction("BACKSPACE");}
        });
        bBkSpc.addMouseListener(new OnscrKeybrdMouseListener(bBkSpc));
        bBkSpc.setFocusPainted(false); bBkSpc.setHorizontalTextPosition(SwingConstants.CENTER); bBkSpc.setVerticalTextPosition(SwingConstants.BOTTOM);
        // The label names the language the button switches to, not the one currently shown.
        bChL = new JButton(currentLanguage == Language.EN ? Common.getStr("PersonalSelectionOnscrKeybrd.LanguageRus") : Common.getStr("PersonalSelectionOnscrKeybrd.LanguageEng"), Common.createFlatSVGIcon("icon-change.svg", Common.IconType.NORMAL)); bChL.setFont(fBack);
        bChL.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                switch(currentLanguage) {
                    case RU: {currentLanguage = Language.EN; break;}
                    case EN: {currentLanguage = Language.RU; break;}
                    // Unreachable with a two-value enum; it only completes the switch.
                    default: break;
                }
                setLanguage();
            }
        });
        bChL.addMouseListener(new OnscrKeybrdMouseListener(bChL));
        bChL.setFocusPainted(false); bChL.setHorizontalTextPosition(SwingConstants.CENTER); bChL.setVerticalTextPosition(SwingConstants.BOTTOM);
        bBack = new JButton(Common.getStr("PersonalSelectionOnscrKeybrd.Back"), Common.createFlatSVGIcon("toolicon-move-left.svg", Common.IconType.NORMAL));
        bBack.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {fireAction("BACK");}
        });
        bBack.setFont(fBack); bBack.setFocusPainted(false); bBack.setHorizontalTextPosition(SwingConstants.CENTER); bBack.setVerticalTextPosition(SwingConstants.BOTTOM);
        bBack.addMouseListener(new OnscrKeybrdMouseListener(bBack));
        // Has no text or icon; it sends a single space through the shared action listener class.
        bSpace = new JButton();
        bSpace.addActionListener(new OnscrKeybrdActionListener(" "));
        bSpace.addMouseListener(new OnscrKeybrdMouseListener(bSpace));
        bSpace.setFocusPainted(false);
        // Apply starts disabled and uses the disabled icon color. setApplyButtonEnabled changes
        // both together.
        bApply = new JButton(Common.getStr("PersonalSelectionOnscrKeybrd.Apply"), Common.createFlatSVGIcon("toolicon-move-right.svg", Common.IconType.DISABLED));
        bApply.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {fireAction("APPLY");}
        });
        bApply.setFont(fBack); bApply.setFocusPainted(false); bApply.setHorizontalTextPosition(SwingConstants.CENTER); bApply.setVerticalTextPosition(SwingConstants.BOTTOM);
        bApply.setEnabled(false);
        bApply.addMouseListener(new OnscrKeybrdMouseListener(bApply));
    }
    /**
     * Integer division fixes the key sizes. With xW=1200 and xH=500, keyWidth is 100, each row is
     * 100 high and the top and bottom panels are 200 each. With xH=503, the rows stay at 100 and
     * the 3 extra pixels are not used by any row.
     */
    public void updateSize(int xW, int xH) {
        keyWidth = xW / LONGEST_KEY_LINE;
        setPreferredSize(new Dimension(xW, xH));
        topPanel.setPreferredSize(new Dimension(xW, xH / 5 * 2));keysLineNumPanel.setPreferredSize(new Dimension(xW, xH / 5));
        keysLine1Panel.setPreferredSize(new Dimension(xW, xH / 5));keysLine2Panel.setPreferredSize(new Dimension(xW, xH / 5));
        keysLine3Panel.setPreferredSize(new Dimension(xW, xH / 5));keysLineSpacePanel.setPreferredSize(new Dimension(xW, xH / 5));
        bottomPanel.setPreferredSize(new Dimension(xW, xH / 5 * 2));
        setLanguage();
    }
    private void setLanguage() {
        // Takes the smaller of the inner key width (keyWidth - 4) and the inner row height (row -
        // 2), so glyphs fit in both directions. With keyWidth 100 and a row height of 100 this is
        // min(96, 98) = 96, giving a font of about 53.5.
        int iMinKeyDim = (keyWidth - 4 < keysLineNumPanel.getPreferredSize().height - 2) ? keyWidth - 4 : keysLineNumPanel.getPreferredSize().height - 2;
        fBigger = getFont().deriveFont((float)(iMinKeyDim * 0.5569)); // font size scaled to the smaller key dimension
        // The rows are cleared so repeated calls do not stack new buttons on old ones. The space
        // row is not cleared, but it always receives the same three instances, and Container.add
        // first detaches a component from its previous parent, so they are never duplicated.
        keysLineNumPanel.removeAll();keysLine1Panel.removeAll();keysLine2Panel.removeAll();keysLine3Panel.removeAll();
        String sLineNum = "", sLine1 = "", sLine2 = "", sLine3 = "";
        sLineNum = Common.getStr("PersonalSelectionOnscrKeybrd.KeyLineNum");
        if (currentLanguage == Language.EN) {
            sLine1 = Common.getStr("PersonalSelectionOnscrKeybrd.KeyLine1En");
            sLine2 = Common.getStr("PersonalSelectionOnscrKeybrd.KeyLine2En");
            sLine3 = Common.getStr("PersonalSelectionOnscrKeybrd.KeyLine3En");
        }
        else if (currentLanguage == Language.RU) {
            sLine1 = Common.getStr("PersonalSelectionOnscrKeybrd.KeyLine1Ru");
            sLine2 = Common.getStr("PersonalSelectionOnscrKeybrd.KeyLine2Ru");
            sLine3 = Common.getStr("PersonalSelectionOnscrKeybrd.KeyLine3Ru");
        }
        // Key i starts at keyWidth * i + 2 and is keyWidth - 4 wide, which leaves a 2-pixel margin
        // on each side of every key.
        for (int i=0; i < sLineNum.length(); i++) {
            JButton xB = new JButton(String.valueOf(sLineNum.charAt(i)));
            xB.setBounds(keyWidth * i + 2, 0, keyWidth - 4, keysLineNumPanel.getPreferredSize().height - 2);
            xB.setFont(fBigger); xB.setFocusPainted(false);
            keysLineNumPanel.add(xB);
            xB.addActionListener(new OnscrKeybrdActionListener(String.valueOf(sLineNum.charAt(i))));
            xB.addMouseListener(new OnscrKeybrdMouseListener(xB));
        }
        // Backspace takes two key units right after the last digit. For example, 10 digits with
        // keyWidth 100 put it at x=1002 with width 196.
        bBkSpc.setBounds(keyWidth * sLineNum.length() + 2, 0, keyWidth * 2 - 4, keysLineNumPanel.getPreferredSize().height - 2); keysLineNumPanel.add(bBkSpc);
        for (int i=0; i < sLine1.length(); i++) {
            JButton xB = new JButton(String.valueOf(sLine1.charAt(i)));
            xB.setBounds(keyWidth * i + 2, 0, keyWidth - 4, keysLine1Panel.getPreferredSize().height - 2);
            xB.setFont(fBigger); xB.setFocusPainted(false);
            keysLine1Panel.add(xB);
            xB.addActionListener(new OnscrKeybrdActionListener(String.valueOf(sLine1.charAt(i))));
            xB.addMouseListener(new OnscrKeybrdMouseListener(xB));
        }
        for (int i=0; i < sLine2.length(); i++) {
            JButton xB = new JButton(String.valueOf(sLine2.charAt(i)));
            xB.setBounds(keyWidth * i + 2, 0, keyWidth - 4, keysLine2Panel.getPreferredSize().height - 2);
            xB.setFont(fBigger); xB.setFocusPainted(false);
            keysLine2Panel.add(xB);
            xB.addActionListener(new OnscrKeybrdActionListener(String.valueOf(sLine2.charAt(i))));
            xB.addMouseListener(new OnscrKeybrdMouseListener(xB));
        }

        // Refreshed on every rebuild so the label matches the language that was just switched away
        // from.
        bChL.setText(currentLanguage == Language.EN ? Common.getStr("PersonalSelectionOnscrKeybrd.LanguageRus") : Common.getStr("PersonalSelectionOnscrKeybrd.LanguageEng"));
        bChL.setBounds(2, 0, keyWidth * 2 - 4, keysLine3Panel.getPreferredSize().height - 2); keysLine3Panel.add(bChL);
        // Row 3 starts two units to the right, leaving room for the two-unit language button at
        // x=2.
        for (int i=0; i < sLine3.length(); i++) {
            JButton xB = new JButton(String.valueOf(sLine3.charAt(i)));
            xB.setBounds(keyWidth * 2 + keyWidth * i + 2, 0, keyWidth - 4, keysLine3Panel.getPreferredSize().height - 2);
            xB.setFont(fBigger); xB.setFocusPainted(false);
            keysLine3Panel.add(xB);
            xB.addActionListener(new OnscrKeybrdActionListener(String.valueOf(sLine3.charAt(i))));
            xB.addMouseListener(new OnscrKeybrdMouseListener(xB));
        }
        // With keyWidth 100, Back spans 2..198, Space spans 202..998 and Apply spans 1002..1198,
        // filling the 12 units.
        bBack.setBounds(2, 0, keyWidth * 2 - 4, keysLineSpacePanel.getPreferredSize().height - 2);
        keysLineSpacePanel.add(bBack);
        bSpace.setBounds(keyWidth * 2 + 2, 0, keyWidth * 8 - 4, keysLineSpacePanel.getPreferredSize().height - 2);
        keysLineSpacePanel.add(bSpace);
        bApply.setBounds(keyWidth * 10 + 2, 0, keyWidth * 2 - 4, keysLineSpacePanel.getPreferredSize().height - 2);
        keysLineSpacePanel.add(bApply);
        // Refreshes the rebuilt rows so the new buttons pick up the look and feel and are redrawn;
        // the space row keeps its existing buttons.
        keysLineNumPanel.updateUI(); keysLine1Panel.updateUI(); keysLine2Panel.updateUI(); keysLine3Panel.updateUI();
    }
    /**
     * The icon filter is set here as well as the enabled flag, so the icon color always matches
     * the button's state.
     */
    public void setApplyButtonEnabled(boolean bEnabled) {
        bApply.setEnabled(bEnabled);
        Common.setCustomColorFilterForFlatSVGIcon(bApply.getIcon(), bEnabled ? Common.IconType.NORMAL.getColor() : Common.IconType.DISABLED.getColor());
    }
    /**
     * Because the row uses a null layout, hiding Apply or Back leaves an empty gap and does not
     * move the other keys.
     */
    public void setApplyButtonVisible(boolean bVisible) {bApply.setVisible(bVisible);}
    public void setBackButtonEnabled(boolean bEnabled) {bBack.setEnabled(bEnabled);}
    public void setBackButtonVisible(boolean bVisible) {bBack.setVisible(bVisible);}
}

/*
 * Shows information about the current WB and two large status lines about an operation. setWb and
 * clearWb fill or empty the WB number and description, and isWbDataAvail reports whether either is
 * set. beginOpr and endOpr store the active and policy state and then call updateOpr, which
 * rewrites both status lines and the background of the first one. All parts are placed with fixed
 * pixel bounds inside a 745 by 130 panel.
 */
package com.zennenia.tc.monitoring.templateblocks;

import com.zennenia.tc.Common;
import com.zennenia.tc.RestrictedArea;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;

public class FixedWbOprPanel extends JPanel {

    // информация о WB
    private JLabel commentWbNumberField;
    private JScrollPane commentWbDescScroll;
    private JTextArea commentWbDescArea;

    // первая и вторая строки комментариев
    private JLabel commentNote1Field;
    private JLabel commentNote2Field;


    /**
     * Read only by updateOpr; changing these directly does not refresh the labels until updateOpr
     * runs again.
     */
    boolean active = false;
    boolean policyAllows = false;
    /**
     * Captured from the first status label before any colour is applied, so the inactive state can
     * restore its original background.
     */
    Color notActiveColor;
    Color activeAllowColor = ColorHandler.ForegroundColor.SUCCESS.getColor();
    Color activeDenyColor = ColorHandler.ForegroundColor.ERROR.getColor();


    public FixedWbOprPanel() {

        setBorder(new EtchedBorder());
        // A null layout means every child needs explicit bounds. The left column is 215 pixels
        // wide at x 10, and the status lines are 505 pixels wide at x 230.
        setLayout(null);
        setSize(745, 130);

        //Настраиваем элементы панели информации о WB

        commentWbNumberField = new JLabel();
        commentWbNumberField.setToolTipText(Common.getStr("Monitoring.FixedWbOprPanel.WbNumber.Tooltip"));
        commentWbNumberField.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        commentWbNumberField.setBounds(10, 25, 215, 20);
        add(commentWbNumberField);

        commentWbDescArea = new RestrictedArea(0,0,127);
        commentWbDescArea.setToolTipText(Common.getStr("Monitoring.FixedWbOprPanel.WbDesc.Tooltip"));
        commentWbDescArea.setFont(commentWbNumberField.getFont());
        commentWbDescArea.setEditable(false);
        commentWbDescArea.setBackground( getBackground() );

        commentWbDescScroll = new JScrollPane( commentWbDescArea );
        commentWbDescScroll.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));

        commentWbDescScroll.setBounds(10, 50, 215, 70);
        add(commentWbDescScroll);

        Font noteFont = getFont().deriveFont(22.0f);
        commentNote1Field = new JLabel("");
        commentNote1Field.setFont(noteFont);
        commentNote1Field.setHorizontalAlignment(SwingConstants.CENTER);
        commentNote1Field.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        // Without setOpaque(true) a JLabel does not paint its background, and the allow or deny
        // colour would not show.
        commentNote1Field.setOpaque(true);
        commentNote1Field.setBounds( 230, 25, 505, 45);
        add( commentNote1Field );

        commentNote2Field = new JLabel("");
        commentNote2Field.setFont(noteFont);
        commentNote2Field.setHorizontalAlignment(SwingConstants.CENTER);
        commentNote2Field.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        commentNote2Field.setOpaque(true);
        commentNote2Field.setBounds( 230, 75, 505, 45);

        add( commentNote2Field );



        notActiveColor = commentNote1Field.getBackground();

        // Draws the inactive state right away, so both status lines start empty.
        updateOpr();

    }

    public void setWb(String number, String desc) {
        commentWbNumberField.setText(number);
        commentWbDescArea.setText(desc);
    }

    public void clearWb() {
        setWb("","");
    }

    public boolean isWbDataAvail() {
        // True when either the number or the description holds any text.
        return !"".equals(commentWbNumberField.getText()) || !"".equals(commentWbDescArea.getText());
    }


    //Уведомление панели о том, что началась операция
    public void beginOpr(boolean allows) {
        active = true;
        // The policy flag is stored before updateOpr reads it, so the first status line shows
        // allow or deny at once.
        policyAllows = allows;
        updateOpr();
    }


    //Уведомление панели о том, что операция завершилась
    public void endOpr() {
        active = false;
        policyAllows = false;
        updateOpr();
    }


    //Изменение настроек элементов панели при начале и завершении операции
    private void updateOpr() {
        // Active with an allowing policy shows the success colour, active without it shows the
        // error colour; in both cases the second line asks for the action button. The second
        // line's background is never changed.
        if (active) {
            if (policyAllows) {
                commentNote1Field.setText( Common.getStr("Monitoring.OprPanel.ActiveAllow"));
                commentNote1Field.setBackground(activeAllowColor);
            } else {
                commentNote1Field.setText( Common.getStr("Monitoring.OprPanel.ActiveDeny"));
                commentNote1Field.setBackground(activeDenyColor);
            }
            commentNote2Field.setText(Common.getStr("Monitoring.FixedWbOprPanel.PressActionButton"));
        } else {
            // Inactive clears both lines and restores the original background of the first one.
            commentNote1Field.setText("");
            commentNote1Field.setBackground(notActiveColor);
            commentNote2Field.setText("");
        }
    }


}

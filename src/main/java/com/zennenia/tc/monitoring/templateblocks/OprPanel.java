/*
 * Shows an operator request for a pending event: a label states whether policy allows the event,
 * and two buttons let the operator allow or deny it. beginOpr stores the event, makes the panel
 * visible and plays a sound; endOpr clears it and hides the panel. Both buttons, and a card read
 * that the panel accepts, send an async message carrying the event's access point and an action
 * code, then write a user log entry. The click handlers read eventItem, so they apply only between
 * beginOpr and endOpr.
 */
package com.zennenia.tc.monitoring.templateblocks;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.monitoringV3.frame.MonitoringFrame;
import com.zennenia.tc.personal.EmpTools;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.sound.SoundCondition;
import com.zennenia.tc.sound.SoundEffectManager;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.users.ActiveUser;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

public class OprPanel extends JPanel
{
    /**
     * Set together with eventItem by beginOpr and endOpr; update shows the panel only while this
     * is true.
     */
    private boolean active = false;
    private EventItem eventItem = null;

    JLabel field;
    JButton allowButton;
    JButton denyButton;

    /**
     * The same colors paint the buttons and the status label, so an "allow" label matches the
     * allow button and a "deny" label matches the deny button.
     */
    static final Color activeAllowBackgroundColor = ColorHandler.BackgroundColor.SUCCESS.getColor();
    static final Color activeDenyBackgroundColor = ColorHandler.BackgroundColor.ERROR.getColor();
    static final Color activeAllowForegroundColor = ColorHandler.ForegroundColor.SUCCESS.getColor();
    static final Color activeDenyForegroundColor = ColorHandler.ForegroundColor.ERROR.getColor();

    public OprPanel()
    {
        GridBagLayout gridBagLayout = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        setLayout(gridBagLayout);

        // The one constraints object is reused for all three components, so fill and weightx carry
        // over to each later add.
        c.fill = GridBagConstraints.BOTH;

        field = new JLabel();
        field.setHorizontalAlignment(SwingConstants.CENTER);
        field.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        field.setOpaque(true);
        // REMAINDER ends the row, so the label sits alone on top across the full width and the
        // buttons go on a second row.
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBagLayout.setConstraints(field, c);
        add(field);

        allowButton = new JButton();
        allowButton.setHorizontalAlignment(SwingConstants.CENTER);
        // weightx stays 1 for the deny button as well, so the two buttons split the second row's
        // width equally.
        c.weightx = 1;
        c.gridwidth = 1;
        gridBagLayout.setConstraints(allowButton, c);
        add(allowButton);
        allowButton.setText(Common.getStr("Monitoring.OprPanel.AllowBtn"));
        allowButton.setForeground(activeAllowForegroundColor);
        allowButton.setBackground(activeAllowBackgroundColor);

        allowButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent xEvent)
            {
                onAllowClick();
            }
        });

        denyButton = new JButton();
        denyButton.setHorizontalAlignment(SwingConstants.CENTER);
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBagLayout.setConstraints(denyButton, c);
        add(denyButton);
        denyButton.setText(Common.getStr("Monitoring.OprPanel.DenyBtn"));
        denyButton.setForeground(activeDenyForegroundColor);
        denyButton.setBackground(activeDenyBackgroundColor);

        denyButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent xEvent)
            {
                onDenyClick();
            }
        });

        // Runs with active false, so it only hides the panel and never reads the still-null
        // eventItem.
        update();
    }

    public void setFontSize(float iValue)
    {
        // Derived from the panel's own font so that only the size changes; one Font instance is
        // shared by the label and both buttons.
        Font xFont = getFont().deriveFont(iValue);
        allowButton.setFont(xFont);
        denyButton.setFont(xFont);
        field.setFont(xFont);
    }

    public void beginOpr(EventItem xEvent)
    {
        // State is set before update so the label text and colors come from the new event.
        active = true;
        eventItem = xEvent;
        update();

        SoundEffectManager.onConditionTriggered(SoundCondition.OPR_PANEL_REQUEST);
    }

    public void endOpr()
    {
        active = false;
        eventItem = null;
        update();
    }

    private void update()
    {
        if (active)
        {
            // Both buttons follow the same permission flag, so a user without it sees the request
            // but cannot answer it.
            allowButton.setEnabled(ActiveUser.getFlag("USER_T_MON_ALLOWAUTHPASS"));
            denyButton.setEnabled(ActiveUser.getFlag("USER_T_MON_ALLOWAUTHPASS"));

            // Text and colors come from the event's policy, not from the user's rights.
            if (eventItem.isOprPolicyAllows())
            {
                field.setText(Common.getStr("Monitoring.OprPanel.ActiveAllow"));
                field.setBackground(activeAllowBackgroundColor);
                field.setForeground(activeAllowForegroundColor);
            }
            else
            {
                field.setText(Common.getStr("Monitoring.OprPanel.ActiveDeny"));
                field.setBackground(activeDenyBackgroundColor);
                field.setForeground(activeDenyForegroundColor);
            }

            setVisible(true);
        }
        else
        {
            setVisible(false);
        }
    }

    void onAllowClick()
    {
        // Action code 1 means allow and 0 means deny. The log entry below is written even when the
        // server is not connected and nothing was sent.
        sendMsgToServer(1);

        String buttonText = Common.getStr("Monitoring.OprPanel.AllowBtn");
        UserLog.log(eventItem.getAp(), eventItem.getEmp(), buttonText);
    }

    void onDenyClick()
    {
        sendMsgToServer(0);

        String buttonText = Common.getStr("Monitoring.OprPanel.DenyBtn");
        UserLog.log(eventItem.getAp(), eventItem.getEmp(), buttonText);
    }

    /**
     * @return True, if panel is ready to listen card codes
     */
    private boolean isReadyProcessingCard()
    {
        // Walks up the component tree; the panel is outside any MonitoringFrame, or the frame is
        // not showing, counts as not ready.
        MonitoringFrame mon = (MonitoringFrame)SwingUtilities.getAncestorOfClass(MonitoringFrame.class, this);
        if (mon != null)
            return mon.isVisibleNow();
        else
            return false;
    }

    private void sendMsgToServer(int actionCode)
    {
        if (Server.get().isConnected())
        {
            try
            {
                Message xMessage = new Message();
                // Field order is async header, access point id, action code; the receiver reads
                // them in that order.
                xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_OPRACTION);
                xMessage.putInt(eventItem.getAp());
                xMessage.putInt(actionCode);
                Server.get().sendAsync(xMessage);
            }
            catch(Message.EndOfBufferException xE)
            {
                Common.logException(xE);
                // A buffer overrun while building this message is treated as fatal, not just
                // logged.
                Common.fatalError(MainWindow.get(), "Message.EndOfBufferException");
            }
        }
        else
        {
            Common.infoNoOwner(Common.getStr("Common.noSphinxd"));
        }
    }

    /**
     * Processing card code in order to allow eventItem if the active user put his card on the reader.
     * @return True, if card code processed. False otherwise.
     */
    public boolean onCardRead(String key)
    {
        // Returns true whenever the frame is showing and a user with a nonzero id is logged in,
        // even if no allow follows; false means the panel did not take the card.
        if (isReadyProcessingCard() && ActiveUser.getUser().getId() != 0)
        {
            // Allows only for an active request, a user with the permission flag, and a key that
            // resolves to the logged-in user's own id: with user 17, a key mapping to 17 allows,
            // one mapping to 23 does nothing but still returns true.
            if (active && eventItem != null && ActiveUser.getFlag("USER_T_MON_ALLOWAUTHPASS")
                && ActiveUser.getUser().getId() == EmpTools.getEmpIdByKey(key))
            {
                onAllowClick();
            }
            return true;
        }
        else
            return false;
    }
}

/*
 * Dialog for editing the stored APB_TIME setting and the set of personal records whose APB_ON flag
 * is set. The constructor reads APB_TIME from Globals, selects the matching radio buttons, and
 * loads the personal set through StoredEmpSet. updateControls keeps panel visibility in step with
 * the On/Off and time choices. On OK, getPanelDefinedValue turns the selections back into seconds,
 * and the set is saved if the chooser changed it, followed by an async sync message to the server.
 * The static execute opens the dialog and reports whether APB_TIME changed.
 */
package com.zennenia.tc.statustab;

import com.zennenia.tc.Common;
import com.zennenia.tc.StdTextPopupMenu;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.personal.EmpSetTools;
import com.zennenia.tc.personal.PersonalChooserFrame2;
import com.zennenia.tc.personal.StoredEmpSet;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class ApbFrame extends TCDialog
{
    /**
     * Sentinel stored in APB_TIME for the unlimited option, so it must never be typed as a custom
     * value expecting a finite time.
     */
    private static final int UNLIM_TIME = Integer.MAX_VALUE;
    
    /**
     * Set only by onOkClick, and only when APB_TIME actually changes; a personal-set change alone
     * leaves it false.
     */
    protected boolean m_bModified = false;

    JRadioButton m_xOnButton;
    JRadioButton m_xOffButton;

    JPanel m_xTimePanel;
    JRadioButton m_xTime30secButton;
    JRadioButton m_xTime5minButton;
    JRadioButton m_xTime1dayButton;
    JRadioButton m_xTimeCustomButton;
    JTextField m_xCustomTimeField;
    JRadioButton m_xTimeUnlimButton;

    JPanel m_xPersonalPanel;
    JButton m_xPersonalButton;

    Set<Integer> m_xPersonalSet;
    StoredEmpSet m_xPersonalStoredEmpSet;

    /**
     * Becomes true once the chooser is confirmed and never resets, so OK saves the set even if the
     * user picked the same entries again.
     */
    boolean m_bPersonalChanged = false;
    
    protected ApbFrame(JFrame xOwner)
    {
        super(xOwner, Common.getStr("Apb.Title"));
        setSize(330, 355);
        center();

        setLayout(null);

        // Status panel
        JPanel xStatusPanel = new JPanel();
        xStatusPanel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("Apb.State.Title")));
        xStatusPanel.setBounds(10, 10, 300, 50);
        xStatusPanel.setLayout(null);
        add(xStatusPanel);

        m_xOffButton = new JRadioButton(Common.getStr("Apb.State.Off"));
        m_xOffButton.setBounds(10, 20, 140, 20);
        xStatusPanel.add(m_xOffButton);

        m_xOnButton = new JRadioButton(Common.getStr("Apb.State.On"));
        m_xOnButton.setBounds(150, 20, 140, 20);
        xStatusPanel.add(m_xOnButton);

        ButtonGroup xStatusButtonGroup = new ButtonGroup();
        xStatusButtonGroup.add(m_xOffButton);
        xStatusButtonGroup.add(m_xOnButton);

        // Time panel
        m_xTimePanel = new JPanel();
        m_xTimePanel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("Apb.Time.Title")));
        m_xTimePanel.setBounds(10, 70, 300, 130);
        m_xTimePanel.setLayout(null);
        add(m_xTimePanel);

        m_xTime30secButton = new JRadioButton(Common.getStr("Apb.Time.30sec"));
        m_xTime30secButton.setBounds(10, 20, 160, 20);
        m_xTimePanel.add(m_xTime30secButton);

        m_xTime5minButton = new JRadioButton(Common.getStr("Apb.Time.5min"));
        m_xTime5minButton.setBounds(10, 40, 160, 20);
        m_xTimePanel.add(m_xTime5minButton);

        m_xTime1dayButton = new JRadioButton(Common.getStr("Apb.Time.1day"));
        m_xTime1dayButton.setBounds(10, 60, 160, 20);
        m_xTimePanel.add(m_xTime1dayButton);

        m_xTimeCustomButton = new JRadioButton(Common.getStr("Apb.Time.custom"));
        m_xTimeCustomButton.setBounds(10, 80, 160, 20);
        m_xTimePanel.add(m_xTimeCustomButton);

        m_xTimeUnlimButton = new JRadioButton(Common.getStr("Apb.Time.unlim"));
        m_xTimeUnlimButton.setBounds(10, 100, 160, 20);
        m_xTimePanel.add(m_xTimeUnlimButton);

        ButtonGroup xTimeButtonGroup = new ButtonGroup();
        xTimeButtonGroup.add(m_xTime30secButton);
        xTimeButtonGroup.add(m_xTime5minButton);
        xTimeButtonGroup.add(m_xTime1dayButton);
        xTimeButtonGroup.add(m_xTimeCustomButton);
        xTimeButtonGroup.add(m_xTimeUnlimButton);

        m_xCustomTimeField = new JTextField();

        m_xCustomTimeField.setComponentPopupMenu(StdTextPopupMenu.get());
        m_xCustomTimeField.setBounds(170, 80, 80, 20);
        m_xTimePanel.add(m_xCustomTimeField);

        // Personal panel
        m_xPersonalPanel = new JPanel();
        m_xPersonalPanel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("Apb.Personal.Title")));
        m_xPersonalPanel.setBounds(10, 210, 300, 60);
        m_xPersonalPanel.setLayout(null);
        add(m_xPersonalPanel);

        m_xPersonalButton = new JButton(Common.getStr("Apb.Personal.Button"));
        m_xPersonalPanel.add(m_xPersonalButton);
        m_xPersonalButton.setBounds(10, 20, 280, 30);
        m_xPersonalButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent xEvent)
            {
                onPersonalClick();
            }
        });

        JButton xOkButton = new JButton(Common.getStr("Apb.Ok"), Common.createImageIcon("icon-common-ok.gif"));
        xOkButton.setBounds(10, 280, 145, 30);

        add(xOkButton);
        xOkButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent xEvent)
            {
                onOkClick();
            }
        });

        JButton xCancelButton = new JButton(Common.getStr("Apb.Cancel"), Common.createImageIcon("icon-common-cancel.gif"));
        xCancelButton.setBounds(165, 280, 145, 30);

        add(xCancelButton);
        xCancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent xEvent)
            {
                onCancelClick();
            }
        });

        int apbTime = Globals.get().getInt("APB_TIME");
        // Zero or negative means off; 30 sec is preselected so switching On already has a time
        // chosen.
        if( apbTime <= 0 )
        {
            m_xOffButton.setSelected(true);
            m_xTime30secButton.setSelected(true);
        }
        else
        {
            m_xOnButton.setSelected(true);
            // Known values map to their fixed buttons: 86400 selects 1 day, and MAX_VALUE selects
            // unlimited. Anything else, such as 120, selects custom and fills the field with
            // "120".
            if( apbTime == 30 )
                m_xTime30secButton.setSelected(true);
            else if( apbTime == 300 )
                m_xTime5minButton.setSelected(true);
            else if( apbTime == 3600*24 )
                m_xTime1dayButton.setSelected(true);
            else if( apbTime == UNLIM_TIME )
                m_xTimeUnlimButton.setSelected(true);
            else
            {
                m_xTimeCustomButton.setSelected(true);
                m_xCustomTimeField.setText(Integer.toString(apbTime));
            }
        }

        // Runs after the initial selection so panel visibility and the custom field's enabled
        // state match the stored value before any listener exists.
        updateControls();

        // Load personal
        m_xPersonalStoredEmpSet = new StoredEmpSet();
        // The set holds the ID values of PERSONAL rows where APB_ON is set, and save later writes
        // that flag back from the edited set.
        m_xPersonalStoredEmpSet.setTableBoolField("PERSONAL","ID","APB_ON");
        m_xPersonalSet = m_xPersonalStoredEmpSet.load();

        // Parent entries are added to the loaded set before it is handed to the chooser, so the
        // chooser starts with them included.
        EmpSetTools.addParents(m_xPersonalSet);


        // One shared listener reruns updateControls for every radio button, since any choice can
        // change which panels are visible or whether the custom field is enabled.
        ActionListener OptActionListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent xEvent)
            {
                updateControls();
            }
        };

        m_xOnButton.addActionListener(OptActionListener);
        m_xOffButton.addActionListener(OptActionListener);

        m_xTime30secButton.addActionListener(OptActionListener);
        m_xTime5minButton.addActionListener(OptActionListener);
        m_xTime1dayButton.addActionListener(OptActionListener);
        m_xTimeCustomButton.addActionListener(OptActionListener);
        m_xTimeUnlimButton.addActionListener(OptActionListener);
    }
    
    protected void updateControls()
    {
        // When Off is chosen, both the time and personal panels are hidden, but their selections
        // are kept and ignored by getPanelDefinedValue.
        m_xTimePanel.setVisible(m_xOnButton.isSelected());
        m_xPersonalPanel.setVisible(m_xOnButton.isSelected());
        m_xCustomTimeField.setEnabled(m_xTimeCustomButton.isSelected());
    }

    /**
     * Reads m_bModified right after setVisible, so the result reflects the OK handler only when
     * setVisible blocks until the dialog closes, as a modal dialog does.
     */
    public static boolean execute(JFrame xOwner)
    {
        ApbFrame instance = new ApbFrame(xOwner);
        instance.setVisible(true);
        return instance.m_bModified;
    }

    /**
     * Produces the same labels as the dialog's buttons. Values that match no preset are shown in
     * seconds, so 120 gives "120" plus the seconds label, and zero or less gives an empty string.
     */
    public static String apbTimeToStr( int apbTime )
    {
        if( apbTime <= 0 )
            return "";
        if( apbTime == 30 )
            return Common.getStr("Apb.Time.30sec");
        if( apbTime == 300 )
            return Common.getStr("Apb.Time.5min");
        if( apbTime == 3600*24 )
            return Common.getStr("Apb.Time.1day");
        if( apbTime == UNLIM_TIME )
            return Common.getStr("Apb.Time.unlim");

        return Integer.toString(apbTime) + " " + Common.getStr("Apb.Time.sec");
    }
    
    protected void onCancelClick()
    {
        dispose();
    }

    /**
     * Returns seconds, with 0 meaning off. The preset buttons are checked first, and only when
     * none is selected is the custom field read.
     */
    protected int getPanelDefinedValue()
    {
        if( m_xOnButton.isSelected() )
        {
            if( m_xTime30secButton.isSelected() )
                return 30;
            if( m_xTime5minButton.isSelected() )
                return 300;
            if( m_xTime1dayButton.isSelected() )
                return 3600*24;
            if( m_xTimeUnlimButton.isSelected() )
                return UNLIM_TIME;

            // Any text that fails to parse leaves r at 0. For example, "abc" or an empty field
            // gives 0, which the constructor later shows as Off.
            int r = 0;
            try
            {
                r = Integer.parseInt(m_xCustomTimeField.getText());
            }
            catch( Exception xE )
            {}
            
            // Negative input is clamped, so "-5" also becomes 0. A custom "30" returns 30 and
            // reopens as the 30 sec button.
            if( r < 0 )
                r = 0;
            
            return r;
        }
        else
        {
            return 0;
        }
    }
    
    protected void onOkClick()
    {
        // With no server connection, nothing is saved and the dialog stays open so the user can
        // retry or cancel.
        if( !Server.get().isConnected() )
        {
            Common.info(this, Common.getStr("Common.noSphinxd"));
            return;
        }
        
        int oldValue = Globals.get().getInt("APB_TIME");
        int newValue = getPanelDefinedValue();

        // The write is skipped when the value is unchanged, so m_bModified reports only real
        // changes.
        if( oldValue != newValue )
        {
            Globals.get().setInt("APB_TIME", newValue);
            m_bModified = true;
        }

        if( m_bPersonalChanged )
        {
            // The save happens before the notification, so the server is told only after the new
            // set has been stored.
            m_xPersonalStoredEmpSet.save(m_xPersonalSet);        
            
            try
            {        
                // Notify the server that the APB personal list was modified
                Message xMessage = new Message();
                        xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_SYNCEMP);
                Server.get().sendAsync(xMessage);
            }
            catch( Exception e )
            {            
                // A failed send is only logged. The saved set stays saved, and the dialog still
                // closes.
                Common.logException(e);
            }
        }
        
        dispose();
    }

    protected void onPersonalClick()
    {
        // The chooser edits the current set, and the field is replaced only when execute reports
        // confirmation; otherwise the previous set and flag stay as they were.
        PersonalChooserFrame2 editor = new PersonalChooserFrame2(this);
        editor.setSet(m_xPersonalSet);
        if( editor.execute() )
        {
            m_xPersonalSet = editor.getSet();
            m_bPersonalChanged = true;
        }
    }
}

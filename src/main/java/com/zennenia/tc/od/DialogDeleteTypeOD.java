/*
 * A dialog that asks what to do with a type being removed: nothing, replace it with another type
 * picked from a combo, or delete it. The constructors store the type and build a fixed-position
 * layout. After construction the caller calls execute, which centers and shows the dialog and
 * returns the OK flag once setVisible returns. The caller then reads getAction and, for a
 * replacement, getReplacmentType.
 */
package com.zennenia.tc.od;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRadioButton;

public class DialogDeleteTypeOD extends TCDialog
{
    /**
     * Choices reported by getAction, one for each radio button.
     */
    public enum EnumAction
    {
        DO_NOTHING, REPLACE_ON, DELETE
    };

    private JRadioButton m_xNotActionButton;
    private JRadioButton m_xReplaceTypeButton;
    private JRadioButton m_xDeleteTypeButton;
    private ODTypesCombo m_xODTypesCombo;
    /**
     * Type being dealt with; taken out of the combo so it cannot be chosen as its own replacement.
     */
    private ODType       m_xReplaceableType;

    /**
     * Set only by a validated OK click; stays false after Cancel or closing the window.
     */
    private boolean      m_bIsOk = false;

    public DialogDeleteTypeOD(JFrame xOwner, String sTitle, ODType xType)
    {
        super(xOwner, sTitle);
        this.m_xReplaceableType = xType;
        initialise();
    }

    public DialogDeleteTypeOD(JDialog xOwner, String sTitle, ODType xType)
    {
        super(xOwner, sTitle);
        this.m_xReplaceableType = xType;
        initialise();
    }

    private void initialise()
    {
        // With no layout manager every component is placed by setBounds, so setSize must enclose
        // them; the combo spans x 410 to 560, inside the width of 580.
        setLayout(null);

        // Shared by all three radio buttons so the combo's enabled state follows any change of
        // choice.
        ActionListener xActionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onSelectionChangeAction();
            }
        };

        m_xNotActionButton = new JRadioButton(Common.getStr("DialogDeleteTypeOD.NotActionButton"));
        m_xNotActionButton.setBounds(10, 10, 200, 20);
        m_xNotActionButton.setSelected(true);
        m_xNotActionButton.addActionListener(xActionListener);
        add(m_xNotActionButton);

        m_xReplaceTypeButton = new JRadioButton(
                Common.getStr("DialogDeleteTypeOD.ReplaceTypeButton"));
        m_xReplaceTypeButton.setBounds(10, 35, 400, 20);
        m_xReplaceTypeButton.addActionListener(xActionListener);
        add(m_xReplaceTypeButton);

        m_xODTypesCombo = new ODTypesCombo();
        m_xODTypesCombo.removeItem(m_xReplaceableType);
        m_xODTypesCombo.setBounds(410, 35, 150, 20);
        add(m_xODTypesCombo);

        m_xDeleteTypeButton = new JRadioButton(Common.getStr("DialogDeleteTypeOD.DeleteTypeButton"));
        m_xDeleteTypeButton.setBounds(10, 60, 400, 20);
        m_xDeleteTypeButton.addActionListener(xActionListener);
        add(m_xDeleteTypeButton);

        // Grouping makes the buttons exclusive, so selecting one clears the other two.
        ButtonGroup xGroup = new ButtonGroup();
        xGroup.add(m_xNotActionButton);
        xGroup.add(m_xReplaceTypeButton);
        xGroup.add(m_xDeleteTypeButton);

        JButton xOkButton = new JButton(Common.getStr("DialogDeleteTypeOD.OkButton"));
        xOkButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onOkButtonClick();
            }
        });
        xOkButton.setBounds(260, 85, 120, 30);
        add(xOkButton);

        JButton xCancelButton = new JButton(Common.getStr("DialogDeleteTypeOD.CancelButton"));
        xCancelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onCancelButtonClick();
            }
        });
        xCancelButton.setBounds(390, 85, 120, 30);
        add(xCancelButton);

        setSize(580, 150);
    }

    public boolean execute()
    {
        center();
        setVisible(true);
        // Read only after setVisible returns, so it reflects how the dialog was closed.
        return m_bIsOk;
    }

    private void onSelectionChangeAction()
    {
        m_xODTypesCombo.setEnabled(m_xReplaceTypeButton.isSelected());
    }

    private void onOkButtonClick()
    {
        // Replacing needs a chosen type; otherwise a message is shown and the dialog stays open
        // with the flag unchanged.
        if (m_xReplaceTypeButton.isSelected() && m_xODTypesCombo.getSelection() == null)
        {
            Common.info(this, Common.getStr("DialogDeleteTypeOD.Error.TypeIsEmpty"));
            return;
        }
        m_bIsOk = true;
        dispose();

    }

    private void onCancelButtonClick()
    {
        dispose();
    }

    public EnumAction getAction()
    {
        // Checked in order, so DELETE is returned when neither of the first two buttons is
        // selected.
        if (m_xNotActionButton.isSelected())
        {
            return EnumAction.DO_NOTHING;
        }
        if (m_xReplaceTypeButton.isSelected())
        {
            return EnumAction.REPLACE_ON;
        }
        return EnumAction.DELETE;
    }

    /**
     * Returns the combo selection whatever the action, so it only matters when getAction gives
     * REPLACE_ON.
     */
    public ODType getReplacmentType()
    {
        return m_xODTypesCombo.getSelection();
    }
}

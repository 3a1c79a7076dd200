/*
 * Lets the user edit a DbLogsSettings value in a vertically stacked panel, with a date-time period
 * editor above a personal chooser button. setDataImplementation splits an incoming settings object
 * across the two child editors. getData builds a new settings object from their current values, so
 * an IncompleteEntityException from either child passes straight out to the caller.
 */
package com.zennenia.tc.reportstab;

import com.zennenia.tc.tools.editor.DateTimePeriodEditor;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.PersonalChooseButton;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.awt.Component;

import javax.swing.BoxLayout;

public class DbLogSettingsEditor extends SwingPanelDataEditor<DbLogsSettings>
{
    DateTimePeriodEditor periodEditor;
    PersonalChooseButton personalChooseButton;


    public DbLogSettingsEditor()
    {
        periodEditor = new DateTimePeriodEditor(true, true);
        personalChooseButton = new PersonalChooseButton(true);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        periodEditor.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Gives the period a default time before any data arrives; a later setDataImplementation
        // call overwrites it.
        periodEditor.setDefaultTime();

        add(periodEditor);

        personalChooseButton.setAlignmentX(Component.LEFT_ALIGNMENT);

        add(personalChooseButton);
    }

    @Override
    public void setDataImplementation(DbLogsSettings data)
    {
        periodEditor.setData(data.periodDates);
        personalChooseButton.setData(data.personalSelection);
    }

    @Override
    public DbLogsSettings getData() throws IncompleteEntityException
    {
        return new DbLogsSettings(
                this.personalChooseButton.getData(),
                periodEditor.getData());
    }
}

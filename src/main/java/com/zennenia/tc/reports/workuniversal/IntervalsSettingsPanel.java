/*
 * Radio-button panel that chooses how entry and exit intervals are counted: all intervals, only
 * first and last, or nearest exit. One instance is created eagerly in a static field. Each button
 * click, each load from a profile and the end of the constructor pass the resulting IntervalsType
 * to OverDaySettingsPanel, so that panel's singleton is reached while this class is being
 * initialized. The choice is saved as three 0/1 profile params, one per button.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.HelpButton;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

public class IntervalsSettingsPanel extends SettingsPanel
{
    private static IntervalsSettingsPanel instance = new IntervalsSettingsPanel();
    private JRadioButton intervalsButton;
    private JRadioButton firstLastButton;
    private JRadioButton nearestExitButton;
    private HelpButton helpButton = null;

    public static IntervalsSettingsPanel get()
    {
        return instance;
    }

    private IntervalsSettingsPanel()
    {
        setLayout(null);
        setBorder(new TitledBorder(Common.getStr("report.universalWorkTime.IntervalsSettings")));
        
        intervalsButton = new JRadioButton(Common.getStr("report.universalWorkTime.IntervalsSettings.Intervals"));
        add(intervalsButton);
        intervalsButton.setBounds(10, 20, 500, 20);
        
        firstLastButton = new JRadioButton(Common.getStr("report.universalWorkTime.IntervalsSettings.FirstLast"));
        add(firstLastButton);
        firstLastButton.setBounds(10, 40, 500, 20);
        
        nearestExitButton = new JRadioButton(Common.getStr("report.universalWorkTime.IntervalsSettings.NearestExit"));
        add(nearestExitButton);
        nearestExitButton.setBounds(10, 60, 500, 20);
        
        ButtonGroup xButtonGroup = new ButtonGroup();
        xButtonGroup.add(intervalsButton);
        xButtonGroup.add(firstLastButton);
        xButtonGroup.add(nearestExitButton);

        // The buttons start unselected, so all intervals becomes the default choice.
        if (!intervalsButton.isSelected() && !firstLastButton.isSelected() && !nearestExitButton.isSelected()) {
            intervalsButton.setSelected(true);
        }
        
        setPreferredSize(new Dimension(520, 90));
        
        // The help button appears only in the Russian UI; its x position comes from the current
        // width, which may still be zero here, so the resize listener below moves it to the right
        // edge once the panel has its real size.
        if ("ru".equals(Common.getLanguage()))
        {
            helpButton = new HelpButton("", Common.createImageIcon("icon-tab-work-time-report-help01.gif"));
            add(helpButton);
            helpButton.setBounds(getSize().width - 30, 10, 20, 20);
        }
        
        intervalsButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                selectionChanged();
            }
        });
        
        firstLastButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                selectionChanged();
            }
        });
        
        nearestExitButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                selectionChanged();
            }
        });

        // Initial push so the over-day panel knows the default type before any click or load.
        selectionChanged();
        
        addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent e)
            {
                super.componentResized(e);
                if (helpButton != null)
                {
                    helpButton.setBounds(getSize().width - 30, 10, 20, 20);
                }
            }
        });
    }
    
    @Override
    public void storeSettingsToDb(int iProfileId)
    {
        // Because the buttons share a group, at most one of the three flags is saved as 1.
        ParamsHolder.get().setProfileParamI(iProfileId, "workuniversal.intervals.all", intervalsButton.isSelected() ? 1 : 0);
        ParamsHolder.get().setProfileParamI(iProfileId, "workuniversal.intervals.single", firstLastButton.isSelected() ? 1 : 0);
        ParamsHolder.get().setProfileParamI(iProfileId, "workuniversal.intervals.nearest", nearestExitButton.isSelected() ? 1 : 0);
    }

    @Override
    public void loadParamsFromDb(int iProfileId)
    {
        // Flags are applied in this order, and a 1 selects its button while the group clears the
        // others, so if several stored flags are 1 the last one wins.
        intervalsButton.setSelected(ParamsHolder.get().getProfileParamI(iProfileId, "workuniversal.intervals.all") == 1);
        firstLastButton.setSelected(ParamsHolder.get().getProfileParamI(iProfileId, "workuniversal.intervals.single") == 1);
        nearestExitButton.setSelected(ParamsHolder.get().getProfileParamI(iProfileId, "workuniversal.intervals.nearest") == 1);
        selectionChanged();
    }
    
    /**
     * Checks first-last, then nearest, and falls back to ALL, including when no button is
     * selected.
     */
    ParamsHolder.IntervalsType getIntervalsType()
    {
        if (firstLastButton.isSelected())
        {
            return ParamsHolder.IntervalsType.SINGLE;
        }
        else if (nearestExitButton.isSelected())
        {
            return ParamsHolder.IntervalsType.NEAREST;
        }
        else
        {
            return ParamsHolder.IntervalsType.ALL;
        }
    }
    
    private void selectionChanged()
    {
        OverDaySettingsPanel.get().onIntervalsTypeChanged(getIntervalsType());
    }
}

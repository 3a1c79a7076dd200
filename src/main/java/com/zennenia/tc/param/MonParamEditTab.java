/*
 * Settings tab for monitoring options: four sound-condition editors, two disjoint sets of zone IDs
 * for the evacuation report (work zones and evacuation zones), and an interval in seconds tied to
 * a "do not show employees" checkbox. cfgToPanel fills the widgets from the sound editors, from
 * the ZONES table and from the EVACREP_ACTTIME global, and panelToCfg writes the same three
 * sources back. Every user edit is passed on through notifyChangeListener, except sound-editor
 * changes made before the first cfgToPanel has finished. The zone sets live in fields, and
 * showSelectedZones renders them as sorted, comma-separated names after each load or chooser edit.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.dialogs.ZonesChooserDialog;
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.server.ZoneDataHolder;
import com.zennenia.tc.sound.SoundCondition;
import com.zennenia.tc.sound.SoundConditionEffectEditor;
import com.zennenia.tc.tools.DbCommonRequests;
import com.zennenia.tc.tools.TimeField;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MonParamEditTab extends ParamEditTab
{

    public static String NAME = Common.getStr("MonParamEditTab.Title");
    private JLabel soundLabel;
    private SoundConditionEffectEditor alertSoundEditor;
    private SoundConditionEffectEditor oprSoundEditor;
    private SoundConditionEffectEditor escortSoundEditor;
    private SoundConditionEffectEditor userNtfySoundEditor;

    private JLabel m_xWorkZonesLabel;
    private JLabel m_xEvacZonesLabel;
    private JCheckBox m_xNotShowEmpsCheck;
    private JLabel m_xWhichTimeLabel;
    private TimeField m_xTimeField;

    /**
     * Zone IDs selected for the report; each chooser edit keeps the two sets free of shared IDs.
     * They start empty, so the labels stay blank if loading from the database fails.
     */
    private HashSet<Integer> m_xSelectedWorkZones = new HashSet<>();
    private HashSet<Integer> m_xSelectedEvacZones = new HashSet<>();

    /**
     * Starts true so that the values the sound editors load in cfgToPanel are not reported as user
     * changes; it is cleared after the first such load and never set back in this class.
     */
    private boolean m_bSuppressSpuriousChange = true;

    public MonParamEditTab()
    {
        initComponents();
    }

    private void initComponents()
    {
        // Absolute positioning with y accumulated by hand: sound editors at y 30, 75, 120 and 165,
        // report title at 225, zone rows at 250 and 275, checkbox at 300 and interval row at 325.
        setLayout(null);

        int y = 10;

        soundLabel = new JLabel(Common.getStr("ParamEditTab.SoundTitle"));
        add(soundLabel);
        soundLabel.setBounds(10, y, 200, 20);

        alertSoundEditor = new SoundConditionEffectEditor(SoundCondition.MONITORING_ALERT);
        alertSoundEditor.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                // Swallows change events raised while cfgToPanel is still pushing stored values
                // into the editor; the other three editors use the same guard.
                if (!m_bSuppressSpuriousChange) {
                    notifyChangeListener();
                }
            }

        });
        add(alertSoundEditor);
        alertSoundEditor.setBounds(30, y += 20, 560, 40);

        oprSoundEditor = new SoundConditionEffectEditor(SoundCondition.OPR_PANEL_REQUEST);
        oprSoundEditor.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                if (!m_bSuppressSpuriousChange) {
                    notifyChangeListener();
                }
            }

        });
        add(oprSoundEditor);
        oprSoundEditor.setBounds(30, y += 45, 560, 40);

        escortSoundEditor = new SoundConditionEffectEditor(SoundCondition.WAITING_ESCORT);
        escortSoundEditor.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                if (!m_bSuppressSpuriousChange) {
                    notifyChangeListener();
                }
            }

        });
        add(escortSoundEditor);
        escortSoundEditor.setBounds(30, y += 45, 560, 40);

        userNtfySoundEditor = new SoundConditionEffectEditor(SoundCondition.USER_NTFY);
        userNtfySoundEditor.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                if (!m_bSuppressSpuriousChange) {
                    notifyChangeListener();
                }
            }

        });
        add(userNtfySoundEditor);
        userNtfySoundEditor.setBounds(30, y += 45, 560, 40);

        y += 60;

        JLabel xEvacRepTitle = new JLabel(Common.getStr("MonParamEditTab.EvacReport.Title"));
        xEvacRepTitle.setBounds(10, y, 400, 20);
        add(xEvacRepTitle);

        y += 25;

        JLabel xWorkZonesLabel = new JLabel(Common.getStr("MonParamEditTab.EvacReport.WorkZones"));
        xWorkZonesLabel.setBounds(30, y, 150, 20);
        add(xWorkZonesLabel);

        m_xWorkZonesLabel = new JLabel();
        m_xWorkZonesLabel.setBounds(180, y, 380, 20);
        add(m_xWorkZonesLabel);
        m_xWorkZonesLabel.setBorder(new LineBorder(Color.BLACK));

        JButton xWorkZonesButton = new JButton("...");
        xWorkZonesButton.setBounds(560, y, 30, 20);
        xWorkZonesButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Notifies even when the chooser was cancelled, because onZonesSelect does not
                // report whether anything changed.
                onZonesSelect(true);
                notifyChangeListener();
            }
        });
        add(xWorkZonesButton);

        y += 25;

        JLabel xEvacZonesLabel = new JLabel(Common.getStr("MonParamEditTab.EvacReport.EvacZones"));
        xEvacZonesLabel.setBounds(30, y, 150, 20);
        add(xEvacZonesLabel);

        m_xEvacZonesLabel = new JLabel();
        m_xEvacZonesLabel.setBounds(180, y, 380, 20);
        add(m_xEvacZonesLabel);
        m_xEvacZonesLabel.setBorder(new LineBorder(Color.BLACK));

        JButton xEvacZonesButton = new JButton("...");
        xEvacZonesButton.setBounds(560, y, 30, 20);
        xEvacZonesButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onZonesSelect(false);
                notifyChangeListener();
            }
        });
        add(xEvacZonesButton);

        y += 25;

        m_xNotShowEmpsCheck = new JCheckBox(Common.getStr("MonParamEditTab.EvacReport.NotShowEmps"));
        m_xNotShowEmpsCheck.setBounds(25, y, 560, 20);
        add(m_xNotShowEmpsCheck);
        // Visibility of the interval row follows user clicks only; the programmatic setSelected
        // calls in this class fire no action event, so they do not reach this listener.
        m_xNotShowEmpsCheck.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                m_xWhichTimeLabel.setVisible(m_xNotShowEmpsCheck.isSelected());
                m_xTimeField.setVisible(m_xNotShowEmpsCheck.isSelected());
                notifyChangeListener();
            }
        });

        y += 25;

        m_xWhichTimeLabel = new JLabel(Common.getStr("MonParamEditTab.EvacReport.NotShowEmps.Interval"));
        m_xWhichTimeLabel.setBounds(30, y, 150, 20);
        add(m_xWhichTimeLabel);

        m_xTimeField = new TimeField();
        add(m_xTimeField);
        m_xTimeField.setLocation(180, y);

        m_xTimeField.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                // Keeps the checkbox in step with the interval, so entering 0 unchecks it and
                // panelToCfg then stores 0; the row stays visible because setSelected fires no
                // action event.
                m_xNotShowEmpsCheck.setSelected(m_xTimeField.getSeconds() > 0);
                notifyChangeListener();
            }
        });

        // Hidden until cfgToPanel or a checkbox click sets visibility from the interval.
        m_xTimeField.setVisible(false);
    }

    @Override
    public void cfgToPanel()
    {
        alertSoundEditor.cfgToPanel();
        oprSoundEditor.cfgToPanel();
        escortSoundEditor.cfgToPanel();
        userNtfySoundEditor.cfgToPanel();
        // Cleared only after all four editors have loaded, so their load-time change events are
        // ignored.
        m_bSuppressSpuriousChange = false;

        // Both sets are read from the ZONES table by ID, selected by the EVACREP_WRK and
        // EVACREP_EVAC columns respectively; on SQLException the error is logged, the previous
        // sets are kept and the interval is still loaded below.
        try {
            m_xSelectedWorkZones = DbCommonRequests.readIdSetOfEnabledFromDb("ZONES", "ID", "EVACREP_WRK");
            m_xSelectedEvacZones = DbCommonRequests.readIdSetOfEnabledFromDb("ZONES", "ID", "EVACREP_EVAC");
        } catch (SQLException xSQLE) {
            Common.logException(xSQLE);
        }

        // A positive value means the filter is on and 0 means off, which is also what panelToCfg
        // stores for an unchecked box; e.g. a stored 300 checks the box, shows the interval row
        // and puts 300 seconds in the field.
        int iSeconds = Globals.get().getInt("EVACREP_ACTTIME");
        m_xNotShowEmpsCheck.setSelected(iSeconds > 0);
        m_xWhichTimeLabel.setVisible(m_xNotShowEmpsCheck.isSelected());
        m_xTimeField.setVisible(m_xNotShowEmpsCheck.isSelected());
        m_xTimeField.setSeconds(iSeconds);

        // Runs after both sets are read, so the labels show the loaded data.
        showSelectedZones();
    }

    @Override
    public void panelToCfg()
    {
        alertSoundEditor.panelToCfg();
        oprSoundEditor.panelToCfg();
        escortSoundEditor.panelToCfg();
        userNtfySoundEditor.panelToCfg();

        // A failed write is logged and swallowed, and the interval global below is still saved.
        try {
            DbCommonRequests.writeEnabledOfIdSetToDb("ZONES", "ID", "EVACREP_WRK", m_xSelectedWorkZones);
            DbCommonRequests.writeEnabledOfIdSetToDb("ZONES", "ID", "EVACREP_EVAC", m_xSelectedEvacZones);
        } catch (SQLException xSQLE) {
            Common.logException(xSQLE);
        }

        // An unchecked box saves 0 whatever the field holds, so a nonzero value in the field is
        // not kept.
        Globals.get().setInt("EVACREP_ACTTIME", m_xNotShowEmpsCheck.isSelected() ? m_xTimeField.getSeconds() : 0);
    }

    @Override
    public boolean validateTab()
    {
        return true;
    }

    private void onZonesSelect(boolean isWorkZones)
    {
        // The parent is the enclosing JDialog, or null if there is none; the chooser gets the
        // current set and returns a new one, or null on cancel.
        HashSet<Integer> xSelectedZones = ZonesChooserDialog.execute(
                (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, this),
                isWorkZones ? m_xSelectedWorkZones : m_xSelectedEvacZones);

        // A cancel leaves both sets and the labels unchanged.
        if (xSelectedZones == null) {
            return;
        }

        if (isWorkZones) {
            m_xSelectedWorkZones = xSelectedZones;

            // Removes every newly chosen ID from the other set, so a zone is never in both lists;
            // e.g. work {1,2} and evac {2,3}, then choosing work {2,4} leaves evac {3}. It
            // iterates one set and removes from the other, so no ConcurrentModificationException
            // can arise.
            for (Iterator<Integer> it = m_xSelectedWorkZones.iterator(); it.hasNext();) {
                int iZoneID = it.next();
                if (m_xSelectedEvacZones.contains(iZoneID)) {
                    m_xSelectedEvacZones.remove(iZoneID);
                }
            }
        } else {
            // Mirror of the work branch: newly chosen evacuation zones are dropped from the work
            // set.
            m_xSelectedEvacZones = xSelectedZones;

            for (Iterator<Integer> it = m_xSelectedEvacZones.iterator(); it.hasNext();) {
                int iZoneID = it.next();
                if (m_xSelectedWorkZones.contains(iZoneID)) {
                    m_xSelectedWorkZones.remove(iZoneID);
                }
            }
        }

        showSelectedZones();
    }

    private void showSelectedZones()
    {
        // The zone cache is refreshed from the database on every call, so names added or renamed
        // elsewhere show up.
        ZoneDataHolder xData = Database.getZoneDataHolder();
        xData.updateFromDb();
        StringBuilder xSB = new StringBuilder();
        ArrayList<HashSet<Integer>> xSets = new ArrayList<>();

        xSets.add(m_xSelectedWorkZones);
        xSets.add(m_xSelectedEvacZones);

        JLabel[] xLabels = new JLabel[2];

        xLabels[0] = m_xWorkZonesLabel;
        xLabels[1] = m_xEvacZonesLabel;

        int iLabelIndex = 0;
        for (Iterator<HashSet<Integer>> it = xSets.iterator(); it.hasNext();) {
            HashSet<Integer> set = it.next();
            // The array is sized to the set, so every slot is filled before Arrays.sort, which
            // orders by Zone's natural ordering and needs Zone to be Comparable.
            Zone[] zones = new Zone[set.size()];
            int iZoneIndex = 0;

            for (Iterator<Integer> it2 = set.iterator(); it2.hasNext();) {
                int iZoneID = it2.next();
                zones[iZoneIndex] = xData.getById(iZoneID);
                iZoneIndex++;
            }
            Arrays.sort(zones);
            for (Zone z : zones) {
                // No separator goes before the first name because the builder is empty then; zones
                // A and B give "A, B", and an empty set gives an empty label.
                xSB.append(xSB.toString().isEmpty() ? "" : ", ");
                xSB.append(z.name);
            }
            xLabels[iLabelIndex].setText(xSB.toString());
            iLabelIndex++;
            // Resetting the builder keeps the second label from starting with the first label's
            // names.
            xSB.delete(0, xSB.length());
        }
    }

}

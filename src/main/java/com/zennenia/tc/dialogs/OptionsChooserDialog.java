/*
 * Lets the user pick one or several ids from a list of named options, shown as check boxes in
 * multi-select mode or as radio buttons sharing one ButtonGroup otherwise. Options come either as
 * parallel id and name arrays or as an ordered map of groups to items, where each group becomes a
 * label with its items indented below it. Each constructor records the mode and data, sizes the
 * button array in postConstruct or postConstructByGroups, then initComponents builds the buttons
 * and the content. execute pre-selects given ids, shows the dialog and returns whether OK was
 * pressed; getSelectedIdArray or getSelectedId then map selected buttons back to ids by their
 * index.
 */
package com.zennenia.tc.dialogs;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.SpnxDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

public class OptionsChooserDialog extends SpnxDialog
{
    private JPanel m_xContentPanel;
    /**
     * One button per option, in display order; index i matches m_idArray[i] in array mode and
     * m_xIdList.get(i) in group mode, which is how selections are mapped back to ids.
     */
    private JToggleButton[] m_xAnyBtnArray;

    /**
     * Id and display name of a group heading; contentToPanelByGroups turns the name into a label.
     */
    public static class Group
    {
        private int m_iID;
        private String m_sName;

        public Group(int iID, String sName)
        {
            m_iID = iID;
            m_sName = sName;
        }
    }

    /**
     * Id and display name of one option; contentToPanelByGroups reads both fields directly to
     * build a button and record its id.
     */
    public static class Item
    {
        private int m_iID;
        private String m_sName;

        public Item(int iID, String sName)
        {
            m_iID = iID;
            m_sName = sName;
        }
    }

    /**
     * Id and Name pairs.
     */
    private int[] m_idArray = null;
    /**
     * Ids of the buttons built in group mode, appended in the same order as m_xAnyBtnArray; stays
     * empty in array mode.
     */
    private ArrayList<Integer> m_xIdList = new ArrayList<>();
    private String[] m_namesArray = null;
    
    /**
     * Null in array mode; in group mode the map's key order sets the order of groups on screen.
     */
    private final LinkedHashMap<Group, ArrayList<Item>> m_xNamesMap;

    /**
     * Set true only by doOk; execute and both getters report nothing chosen unless it is true.
     */
    private boolean m_isConfirmed = false;

    private JButton m_xAddAllButton;
    private JButton m_xRemoveAllButton;

    private boolean m_isMultiSelectMode = true;
    /**
     * Chooses which content builder runs and whether ids are looked up in m_idArray or m_xIdList.
     */
    private boolean m_isContentByGroups = false;
    /**
     * This dialog requires name with it id pairs and choosen values.
     * @param idArray - addition data array with id values.
     * @param namesArray - names array to set checkboxes with names.
     */
    public OptionsChooserDialog(final JFrame xOwner,
                          final String sTitle, int[] idArray, String[] namesArray)
    {
        super(xOwner, sTitle);
        m_xNamesMap = null;
        postConstruct(idArray, namesArray);
        initComponents();
    }

    /**
     * This dialog requires name with it id pairs and choosen values.
     * @param idArray - addition data array with id values.
     * @param namesArray - names array to set checkboxes with names.
     */
    public OptionsChooserDialog(final JDialog xOwner,
                                final String sTitle, int[] idArray, String[] namesArray)
    {
        super(xOwner, sTitle);
        m_xNamesMap = null;
        postConstruct(idArray, namesArray);
        initComponents();
    }

    /**
     * This dialog requires name with it id pairs and choosen values.
     * @param idArray - addition data array with id values.
     * @param namesArray - names array to set checkboxes with names.
     */
    public OptionsChooserDialog(final JFrame xOwner,
                                final String sTitle, int[] idArray, String[] namesArray, boolean isMultiSelectMode)
    {
        super(xOwner, sTitle);
        // Must be set before postConstruct, which picks the button array type from it; the
        // four-argument constructors keep the default, multi-select.
        m_isMultiSelectMode = isMultiSelectMode;
        m_xNamesMap = null;
        postConstruct(idArray, namesArray);
        initComponents();
    }

    /**
     * This dialog requires name with it id pairs and choosen values.
     * @param idArray - addition data array with id values.
     * @param namesArray - names array to set checkboxes with names.
     */
    public OptionsChooserDialog(final JDialog xOwner,
                                final String sTitle, int[] idArray, String[] namesArray, boolean isMultiSelectMode)
    {
        super(xOwner, sTitle);
        m_isMultiSelectMode = isMultiSelectMode;
        m_xNamesMap = null;
        postConstruct(idArray, namesArray);
        initComponents();
    }

    /**
     * Create data selection dialog.
     * @param xOwner - owner window.
     * @param sTitle - dialog title.
     * @param namesMap - LinkedHashMap means tree structure.
     * @param isMultiSelectMode - check boxes if true, radio buttons otherwise.
     */
    public OptionsChooserDialog(final JFrame xOwner, final String sTitle, LinkedHashMap<Group, ArrayList<Item>> namesMap, boolean isMultiSelectMode)
    {
        super(xOwner, sTitle);
        m_isMultiSelectMode = isMultiSelectMode;
        // Set before initComponents so that contentToPanelByGroups, not contentToPanel, fills the
        // panel.
        m_isContentByGroups = true;
        m_xNamesMap = namesMap;
        postConstructByGroups();
        initComponents();
    }

    /**
     * Create data selection dialog.
     * @param xOwner - owner window.
     * @param sTitle - dialog title.
     * @param namesMap - LinkedHashMap means tree structure.
     * @param isMultiSelectMode - check boxes if true, radio buttons otherwise.
     */
    public OptionsChooserDialog(final JDialog xOwner, final String sTitle, LinkedHashMap<Group, ArrayList<Item>> namesMap, boolean isMultiSelectMode)
    {
        super(xOwner, sTitle);
        m_isMultiSelectMode = isMultiSelectMode;
        m_isContentByGroups = true;
        m_xNamesMap = namesMap;
        postConstructByGroups();
        initComponents();
    }

    /**
     * Stores the parallel arrays and allocates one empty slot per id; the buttons themselves are
     * created later in contentToPanel. namesArray must hold at least as many entries as idArray,
     * since names are read by the same index.
     */
    private void postConstruct(int[] idArray, String[] namesArray)
    {
        m_idArray = idArray;
        m_namesArray = namesArray;

        if (m_isMultiSelectMode)
        {
            m_xAnyBtnArray = new JCheckBox[idArray.length];
        }
        else
        {
            m_xAnyBtnArray = new JRadioButton[idArray.length];
        }
    }

    private void postConstructByGroups()
    {
        if (m_xNamesMap == null)
        {
            return;
        }

        // Counts every item slot, null items and lists under a null group included, so the array
        // can end up larger than the number of buttons built.
        int iCommonValuesCount = 0;
        for (ArrayList<Item> values : m_xNamesMap.values())
        {
            if (values != null)
            {
                iCommonValuesCount += values.size();
            }
        }

        if (m_isMultiSelectMode)
        {
            m_xAnyBtnArray = new JCheckBox[iCommonValuesCount];
        }
        else
        {
            m_xAnyBtnArray = new JRadioButton[iCommonValuesCount];
        }
    }

    /**
     * Builds the window: a scroll pane holding an absolutely positioned content panel in the
     * centre, and a fixed-height strip of four buttons at the bottom. The buttons are created
     * before the content because the content builders set their visibility.
     */
    private void initComponents()
    {
        setResizable(true);
        setLayout(new BorderLayout());
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosed(WindowEvent e)
            {
                m_isConfirmed = false;
            }
        });

        m_xContentPanel = new JPanel();
        m_xContentPanel.setLayout(null);
        JScrollPane xScrollPane = new JScrollPane(m_xContentPanel);

        add(xScrollPane, BorderLayout.CENTER);

        // Scrolls 16 pixels per arrow click, less than one 20-pixel option row.
        xScrollPane.getVerticalScrollBar().setUnitIncrement(16);

        JPanel xButtomPanel = new JPanel();
        xButtomPanel.setPreferredSize(new Dimension(0,43));
        xButtomPanel.setLayout(new BorderLayout());
        add(xButtomPanel, BorderLayout.SOUTH);

        JPanel xButtonPanel = new JPanel();
        xButtonPanel.setPreferredSize(new Dimension(600,0));
        xButtonPanel.setLayout(null);
        xButtomPanel.add(xButtonPanel, BorderLayout.EAST);

        // Buttons sit at x = 62, 192, 342 and 472, each 120 wide, with a wider gap separating
        // Select All and Select None from OK and Cancel.
        int x = 62;
        m_xAddAllButton = new JButton(Common.getStr("ChooserCommon.SelectAll"));
        m_xAddAllButton.setBounds(x, 7, 120, 30);
        xButtonPanel.add(m_xAddAllButton);
        m_xAddAllButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent xEvent)
            {
                selectAllToggle(true);
            }
        });

        x += 130;
        m_xRemoveAllButton = new JButton(Common.getStr("ChooserCommon.SelectNone"));
        m_xRemoveAllButton.setBounds(x, 7, 120, 30);
        xButtonPanel.add(m_xRemoveAllButton);
        m_xRemoveAllButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent xEvent)
            {
                selectAllToggle(false);
            }
        });
        // Nothing is selected when the buttons are first built, so only Select All applies until
        // execute or a click recomputes both states.
        m_xRemoveAllButton.setEnabled(false);

        x += 150;
        JButton xOkButton = new JButton(Common.getStr("Common.ok"));
        xOkButton.setBounds(x, 7, 120, 30);
        xButtonPanel.add(xOkButton);
        xOkButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent xEvent)
            {
                doOk();
            }
        });

        x += 130;
        JButton xCancelButton = new JButton(Common.getStr("Common.cancel"));
        xCancelButton.setBounds(x, 7, 120, 30);
        xButtonPanel.add(xCancelButton);
        xCancelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent xEvent)
            {
                doCancel();
            }
        });

        if (!m_isContentByGroups)
        {
            contentToPanel();
        }
        else
        {
            contentToPanelByGroups();
        }
        // The minimum size widens the window to 600 pixels so the 600-pixel button strip fits.
        setSize(300,625);
        setMinimumSize(new Dimension(600,625));
        center();
    }

    /**
     * Init check boxes and show dialog.
     * @param selectedIds - selected id's array.
     * @return true if ok button has been pressed.
     */
    public boolean execute(final Integer[] selectedIds)
    {
        // In multi-select mode every given id is selected; in single-select mode pre-selection
        // happens only when exactly one id is given. Ids with no matching option are ignored. The
        // result is read from m_isConfirmed as soon as setVisible returns.
        if (selectedIds != null && selectedIds.length > 0)
        {
            if (m_isMultiSelectMode)
            {
                for (int id : selectedIds)
                {
                    selectOptionCheckBox(id);
                }

                // Pre-selection through setSelected fires no action events, so the Select All and
                // Select None states are recomputed here.
                updateAddAllRemoveAllButtonsState();
            }
            else if (selectedIds.length == 1)
            {
                selectOptionCheckBox(selectedIds[0]);
            }
        }

        setVisible(true);

        return m_isConfirmed;
    }

    /**
     * Updates "All" or "None" button state if need.
     */
    private void updateAddAllRemoveAllButtonsState()
    {
        if (!m_isMultiSelectMode)
        {
            return;
        }

        // Both start disabled and each is enabled by the first button found in the matching state;
        // the loop stops once both are on. Example: three boxes all selected leave only Select
        // None enabled, and an empty array leaves both disabled.
        m_xAddAllButton.setEnabled(false);
        m_xRemoveAllButton.setEnabled(false);

        for (JToggleButton xCheck : m_xAnyBtnArray)
        {
            if (!xCheck.isSelected())
            {
                m_xAddAllButton.setEnabled(true);
            }
            else
            {
                m_xRemoveAllButton.setEnabled(true);
            }

            if (m_xAddAllButton.isEnabled() && m_xRemoveAllButton.isEnabled())
            {
                break;
            }
        }
    }

    /**
     * Selects the first button whose id equals selectedId, so with duplicate ids only the first
     * one is selected; an id with no match changes nothing.
     */
    private void selectOptionCheckBox(int selectedId)
    {
        if (!m_isContentByGroups)
        {
            for (int i = 0; i < m_idArray.length; i++)
            {
                if (m_idArray[i] == selectedId)
                {
                    m_xAnyBtnArray[i].setSelected(true);
                    return;
                }
            }
        }
        else
        {
            for (int i = 0; i < m_xIdList.size(); i++)
            {
                if (m_xIdList.get(i).intValue() == selectedId)
                {
                    m_xAnyBtnArray[i].setSelected(true);
                    return;
                }
            }
        }
    }

    /**
     * Creates one button per id, labelled with the name at the same index, at x 10 and y 20*i in
     * 20-pixel rows. The panel's preferred size gives the scroll pane its extent: the widest label
     * plus 10 by 20 per row, so five options give a height of 100.
     */
    private void contentToPanel()
    {
        if (m_idArray == null || m_namesArray == null)
        {
            return;
        }

        m_xAddAllButton.setVisible(m_isMultiSelectMode);
        m_xRemoveAllButton.setVisible(m_isMultiSelectMode);

        int i = 0;
        int iMaxWidth = 0;
        JToggleButton xAnyBtn;

        // Used only for radio buttons, making them mutually exclusive.
        ButtonGroup xBG = new ButtonGroup();

        for (i = 0; i < m_idArray.length; i++)
        {
            xAnyBtn = null;

            if (m_isMultiSelectMode)
            {
                xAnyBtn = new JCheckBox(m_namesArray[i]);
            }
            else
            {
                xAnyBtn = new JRadioButton(m_namesArray[i]);
                xBG.add(xAnyBtn);
            }

            m_xAnyBtnArray[i] = xAnyBtn;
            m_xContentPanel.add(xAnyBtn);

            iMaxWidth = iMaxWidth < xAnyBtn.getPreferredSize().width ? xAnyBtn.getPreferredSize().width : iMaxWidth;

            xAnyBtn.setBounds(10, 20*i, xAnyBtn.getPreferredSize().width, 20);

            // Check boxes keep the Select All and Select None states current on each click; radio
            // buttons get no listener since those two buttons are hidden.
            if (m_isMultiSelectMode)
            {
                xAnyBtn.addActionListener(new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        updateAddAllRemoveAllButtonsState();
                    }
                });
            }
        }
        m_xContentPanel.setPreferredSize(new Dimension(iMaxWidth+10,20*i));
    }

    /**
     * Lays out each group as a label at x 10 followed by its items at x 30, one 20-pixel row each,
     * with y counted from rows used so far, groups plus buttons. Example: group A with two items
     * and group B with one put label A at 0, its items at 20 and 40, label B at 60 and its item at
     * 80, for a panel height of 100.
     */
    private void contentToPanelByGroups()
    {
        if (m_xNamesMap == null)
        {
            return;
        }

        m_xAddAllButton.setVisible(m_isMultiSelectMode);
        m_xRemoveAllButton.setVisible(m_isMultiSelectMode);

        int iGroup = 0;
        int iCommon = 0;
        int iMaxWidth = 0;

        JToggleButton xAnyBtn;

        // A single ButtonGroup spans all groups, so in single-select mode only one option in the
        // whole dialog can be chosen.
        ButtonGroup xBG = new ButtonGroup();

        for (OptionsChooserDialog.Group xGroup : m_xNamesMap.keySet())
        {
            // Groups that are null or map to a null list get no label and no rows.
            if (xGroup == null || m_xNamesMap.get(xGroup) == null)
            {
                continue;
            }

            JLabel xGroupLabel = new JLabel(xGroup.m_sName);
            m_xContentPanel.add(xGroupLabel);

            iMaxWidth = iMaxWidth < xGroupLabel.getPreferredSize().width ? xGroupLabel.getPreferredSize().width : iMaxWidth;
            xGroupLabel.setBounds(10, iGroup*20 + iCommon*20, xGroupLabel.getPreferredSize().width, 20);

            iGroup++;

            for (OptionsChooserDialog.Item xRouteStage : m_xNamesMap.get(xGroup))
            {
                if (xRouteStage == null)
                {
                    continue;
                }

                xAnyBtn = null;
                if (m_isMultiSelectMode)
                {
                    xAnyBtn = new JCheckBox(xRouteStage.m_sName);
                }
                else
                {
                    xAnyBtn = new JRadioButton(xRouteStage.m_sName);
                    xBG.add(xAnyBtn);
                }
                // iCommon counts only the buttons actually created. Slots left by null items are
                // trimmed from the end of the array after the loop.
                m_xAnyBtnArray[iCommon] = xAnyBtn;
                m_xContentPanel.add(xAnyBtn);
                // Keeps m_xIdList index-aligned with m_xAnyBtnArray.
                m_xIdList.add(xRouteStage.m_iID);

                iMaxWidth = iMaxWidth < xAnyBtn.getPreferredSize().width ? xAnyBtn.getPreferredSize().width : iMaxWidth;
                xAnyBtn.setBounds(30, iGroup*20 + iCommon*20, xAnyBtn.getPreferredSize().width, 20);

                if (m_isMultiSelectMode)
                {
                    xAnyBtn.addActionListener(new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            updateAddAllRemoveAllButtonsState();
                        }
                    });
                }

                iCommon++;
            }
        }
        m_xAnyBtnArray = Arrays.copyOf(m_xAnyBtnArray, iCommon);
        m_xContentPanel.setPreferredSize(new Dimension(iMaxWidth+30, iGroup*20 + iCommon*20));
    }

    private void doOk()
    {
        m_isConfirmed = true;
        // The flag is set before dispose so it is already in place when the dialog closes.
        dispose();
    }

    private void doCancel()
    {
        m_isConfirmed = false;
        dispose();
    }

    /**
     * Returns the ids of all checked boxes in button order, or an empty array when not confirmed
     * or in single-select mode. A buffer sized to the button count is filled, then cut to the
     * count found: ids {4, 7, 9} with the first and last checked give {4, 9}.
     */
    public int[] getSelectedIdArray()
    {
        if (!m_isConfirmed || !m_isMultiSelectMode)
        {
            return new int[0];
        }

        int[] iSelectedIds = new int[m_xAnyBtnArray.length];

        int iPos = 0;
        for (int i = 0; i < m_xAnyBtnArray.length; i++)
        {
            if (m_xAnyBtnArray[i].isSelected())
            {
                if (!m_isContentByGroups)
                {
                    iSelectedIds[iPos++] = m_idArray[i];
                }
                else
                {
                    iSelectedIds[iPos++] = m_xIdList.get(i);
                }
            }
        }
        return Arrays.copyOfRange(iSelectedIds, 0, iPos);
    }

    /**
     * This method should be called if not multi select mode.
     * @return selected id or -1 if nothing is selected.
     */
    public int getSelectedId()
    {
        if (!m_isConfirmed || m_isMultiSelectMode)
        {
            return -1;
        }

        int iSelectedId = -1;

        // Takes the first selected button; the shared ButtonGroup allows at most one, and -1
        // remains when none is selected.
        for (int i = 0; i < m_xAnyBtnArray.length; i++)
        {
            if (m_xAnyBtnArray[i].isSelected())
            {
                if (!m_isContentByGroups)
                {
                    iSelectedId = m_idArray[i];
                }
                else
                {
                    iSelectedId = m_xIdList.get(i);
                }
                break;
            }
        }
        return iSelectedId;
    }

    /**
     * Checks or clears every box for the Select All and Select None buttons, then recomputes their
     * enabled states, since setSelected fires no action listeners. Does nothing in single-select
     * mode.
     */
    private void selectAllToggle(boolean isSelectAll)
    {
        if (!m_isMultiSelectMode)
        {
            return;
        }
        for (JToggleButton btn : m_xAnyBtnArray)
        {
            btn.setSelected(isSelectAll);
        }

        updateAddAllRemoveAllButtonsState();
    }
}

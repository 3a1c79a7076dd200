package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/* 
 * Dialog for choosing some option values from a list of check boxes.
 */
public class SpnxOptionsChooserDialog extends TCDialog {

    private static ImageIcon m_xOkImage = null;
    private static ImageIcon m_xCancelImage = null;

    static {
        m_xOkImage = Common.createImageIcon("icon-common-ok.gif");
        m_xCancelImage = Common.createImageIcon("icon-common-cancel.gif");
    }

    private JPanel m_xContentPanel;                                             ///<Panel which contain all check boxes.
    private JCheckBox m_xCheckArray[];                                          ///<Array of check boxes.
    private int m_idArray[];                                                    ///<Array of option ids.
    private String m_namesArray[];                                              ///<Array of option names.
    private boolean m_IsConfirmed = false;                                      ///<Flag of OK /Cancel clicked.
    private JButton m_xAddAllButton;
    private JButton m_xRemoveAllButton;

    /**
     * Constructor.
     */
    public SpnxOptionsChooserDialog(java.awt.Window xOwner, String sTitle, int[] idArray, String[] namesArray) {
        super(xOwner, sTitle);
        m_idArray = idArray;
        m_namesArray = namesArray;
        // The check box array is sized from idArray, so namesArray must be at least as long or
        // building the panel fails; the two arrays are matched by index.
        m_xCheckArray = new JCheckBox[idArray.length];
        initComponents();
    }//SpnxOptionsChooserDialog()

    /**
     * Prepare components of control.
     */
    private void initComponents() {
        // Set window params.

        setResizable(true);
        setSize(600, 625);
        setMinimumSize(new Dimension(600, 625));
        center();
        setLayout(new BorderLayout());

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                m_IsConfirmed = false;
            }
        });

        // Prepare main free panel. Set this panel into scroll panel and after center this scroll panel in main frame (this).

        m_xContentPanel = new JPanel();
        // Null layout means each check box is placed by its own bounds, and the panel height set
        // at the end of building the list is what gives the scroll pane its range.
        m_xContentPanel.setLayout(null);
        JScrollPane xScrollPane = new JScrollPane(m_xContentPanel);
        add(xScrollPane, BorderLayout.CENTER);
        xScrollPane.getVerticalScrollBar().setUnitIncrement(16);

        // Prepare bottom buttons panel.

        JPanel xButtomPanel = new JPanel();
        // Width 0 leaves the width to the BorderLayout; only the 43 pixel height counts.
        xButtomPanel.setPreferredSize(new Dimension(0, 43));
        xButtomPanel.setLayout(new BorderLayout());
        add(xButtomPanel, BorderLayout.SOUTH);

        JPanel xButtonPanel = new JPanel();
        // A 600 wide panel on the EAST side holds the buttons; with null layout they sit at fixed
        // x positions inside it.
        xButtonPanel.setPreferredSize(new Dimension(600, 0));
        xButtonPanel.setLayout(null);
        xButtomPanel.add(xButtonPanel, BorderLayout.EAST);

        // Add buttons.

        int x = 62;
        m_xAddAllButton = new JButton(Common.getStr("ChooserCommon.SelectAll"));
        m_xAddAllButton.setBounds(x, 7, 120, 30);
        xButtonPanel.add(m_xAddAllButton);
        m_xAddAllButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                selectAllToggle(true);
            }
        });
        // Buttons are 120 wide with a 10 pixel gap, so each step is 130; the larger step after
        // "select none" opens a wider gap before OK.
        x += 130;

        m_xRemoveAllButton = new JButton(Common.getStr("ChooserCommon.SelectNone"));
        m_xRemoveAllButton.setBounds(x, 7, 120, 30);
        xButtonPanel.add(m_xRemoveAllButton);
        m_xRemoveAllButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                selectAllToggle(false);
            }
        });
        // No box is checked yet, so "select none" starts disabled; execute updates both buttons
        // once preselection is applied.
        m_xRemoveAllButton.setEnabled(false);
        x += 150;

        JButton xOkButton = new JButton(Common.getStr("Common.ok"), m_xOkImage);
        xOkButton.setBounds(x, 7, 120, 30);
        xButtonPanel.add(xOkButton);
        xOkButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                doOk();
            }
        });
        x += 130;

        JButton xCancelButton = new JButton(Common.getStr("Common.cancel"), m_xCancelImage);
        xCancelButton.setBounds(x, 7, 120, 30);
        xButtonPanel.add(xCancelButton);
        xCancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                doCancel();
            }
        });

        // Fill controls content.

        contentToPanel();
    }//initComponents()

    /**
     * Access method. Execute Dialog
     *
     * @param selectedIds Array of valued of options
     *
     * @return TRUE if confirmed.
     */
    public boolean execute(Integer[] selectedIds) {
        // With no preselection the button states set while building stay as they are: "select all"
        // enabled, "select none" disabled.
        if (null == selectedIds || selectedIds.length < 1) {
            // Nothing preselected.

            setVisible(true);
            // The flag is read after setVisible returns, so this only reports the user's choice if
            // the dialog is modal.
            return m_IsConfirmed;
        }

        // Select option values in fields.

        for (int id : selectedIds) {
            // Ids not found in the id array are ignored.
            selectOptionCheckBox(id);
        }//for(selectedIds)

        updateAddAllRemoveAllButtonsState();

        // Show dialog.

        setVisible(true);

        // Return confirmation flag.

        return m_IsConfirmed;
    }//execute()

    /**
     * Turns "select all" on when any box is unchecked and "select none" on when any box is
     * checked; with no boxes both stay off.
     */
    private void updateAddAllRemoveAllButtonsState() {

        m_xAddAllButton.setEnabled(false);
        m_xRemoveAllButton.setEnabled(false);
        for (JCheckBox xCheck : m_xCheckArray) {
            if (!xCheck.isSelected()) {
                m_xAddAllButton.setEnabled(true);
            } else {
                m_xRemoveAllButton.setEnabled(true);
            }
            // Once both are on, later boxes cannot change anything, so the scan stops.
            if (m_xAddAllButton.isEnabled() && m_xRemoveAllButton.isEnabled()) {
                break;
            }
        }

    }//updateAddAllRemoveAllButtonsState()

    /**
     * Select check box with given option id.
     *
     * @param selectedId Option id.
     */
    private void selectOptionCheckBox(int selectedId) {
        // Only the first matching id is checked, so with duplicate ids later boxes stay unchecked.
        for (int i = 0; i < m_idArray.length; i++) {
            if (m_idArray[i] == selectedId) {
                m_xCheckArray[i].setSelected(true);
                break;
            }
        }
    }//selectOptionCheckBox()

    /**
     * Put values from local array of string values in GUI components and prepare components.
     */
    private void contentToPanel() {
        // Fill check array.

        int i = 0;
        for (i = 0; i < m_idArray.length; i++) {
            JCheckBox xTempCheck = new JCheckBox(m_namesArray[i]);
            m_xCheckArray[i] = xTempCheck;
            m_xContentPanel.add(xTempCheck);
            // Each row is 20 pixels high, e.g. the fourth box (i = 3) starts at y = 60.
            xTempCheck.setBounds(10, 20 * i, 500, 20);

            xTempCheck.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    updateAddAllRemoveAllButtonsState();
                }//actionPerformed()
            });
        }//for(i<optionsNum)

        // Set panel size.

        m_xContentPanel.setPreferredSize(new Dimension(0, 20 * i));
    }//contentToPanel()

    /**
     * Finish execution and set confirmed flag.
     */
    private void doOk() {
        m_IsConfirmed = true;
        dispose();
    }//doOk()

    /**
     * Finish execution and return cancel flag.
     */
    private void doCancel() {
        m_IsConfirmed = false;
        dispose();
    }//doCancel()

    /**
     * Access method to get ids of selected options.
     *
     * @return Array of ids.
     */
    public int[] getSelectedIdArray() {

        if (!m_IsConfirmed) {
            // Not confirmed! Nothing to return.

            return new int[0];
        }//if(not confirmed)

        // Sized for the worst case where every box is checked, then cut down to the filled part.
        int iSelectedIds[] = new int[m_xCheckArray.length];
        int iPos = 0;
        for (int i = 0; i < m_xCheckArray.length; i++) {
            if (m_xCheckArray[i].isSelected()) {
                iSelectedIds[iPos++] = m_idArray[i];
            }
        }//for(m_xCheckArray)

        // Ids come back in list order, not in the order they were preselected.
        return Arrays.copyOfRange(iSelectedIds, 0, iPos);
    }//getSelectedIdArray()

    private void selectAllToggle(boolean isSelectAll) {
        for (JCheckBox check : m_xCheckArray) {
            check.setSelected(isSelectAll);
        }

        updateAddAllRemoveAllButtonsState();
    }//selectAllToggle()

}//class SpnxOptionsChooserDialog

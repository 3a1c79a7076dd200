/*
 * Edits the roles, the routes and each route's ordered stages of a GuestApplDataHolder in a
 * settings tab with two sub-tabs. It works on a copy derived from the holder that Database
 * returns. cfgToPanel reloads that shared holder and takes a fresh copy, the three table models
 * read their rows straight from the copy, and selecting a row loads the matching object into the
 * editor fields below the table. Checkbox, combo and employee-panel changes are written back at
 * once through onApplyClicked, while typed names only enable Apply and Discard until Apply is
 * pressed. panelToCfg saves the copy and commits it into the shared holder. The m_isUpdateIgnore
 * flag is raised while the code fills fields itself, so that those fills are not taken as user
 * edits.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.dialogs.OptionsChooserDialog;
import com.zennenia.tc.guestappl.GuestApplDataHolder;
import com.zennenia.tc.personal.EmpsChoosePanel;
import com.zennenia.tc.ui.ToolButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class ApplEditTab extends ParamEditTab
{

    /**
     * Tab title, looked up once from the string resources when the class is loaded.
     */
    public static String NAME = Common.getStr("ApplEditTab.Title");

    /**
     * Working copy that every table model and editor reads and writes. It stays null until
     * cfgToPanel runs, so cfgToPanel must run before the tables are asked for rows or values.
     */
    GuestApplDataHolder m_xDataHolder = null;

    // components for Roles
    private JPanel m_xRolesPanel;
    private ToolButton m_xAddRoleButton;
    private ToolButton m_xRemoveRoleButton;
    private JPanel m_xEditRolePanel;
    private JTextField m_xRoleNameField;
    private JComboBox<GuestApplDataHolder.RoleType> m_xRoleTypeCombo;
    private EmpsChoosePanel m_xRoleEmpsCP;
    private JCheckBox m_xRoleCanEditRulesCheck;
    private JCheckBox m_xRoleCanMoveBackCheck;

    /**
     * Presents the working copy's role list as rows, with one row per role in list order, so a row
     * index is also an index into getRoles().
     */
    private class RolesDataModel extends AbstractTableModel
    {

        @Override public int getRowCount()
        {
            return m_xDataHolder.getRoles().size();
        }//getRowCount

        /**
         * The count only has to cover the model indexes that the column model refers to (1 here).
         * The table is built with an explicit column model, so no columns are created from this
         * count.
         */
        @Override public int getColumnCount()
        {
            return 100;
        }//getColumnCount

        @Override public String getColumnName(int iColumn)
        {
            return "";
        }//getColumnName

        @Override public boolean isCellEditable(int iRow, int iColumn)
        {
            return false;
        }//isCellEditable

        /**
         * Only model column 1 is shown. It yields the role's toString text, and the bounds check
         * returns an empty string for a row index past the list's end.
         */
        @Override public Object getValueAt(int iRow, int iColumn)
        {
            if (iColumn == 1)
            {
                if (iRow < m_xDataHolder.getRoles().size())
                    return m_xDataHolder.getRoles().get(iRow).toString();
                else
                    return "";//NON-NLS
            }//if
            else
                return null;
        }//getValueAt

        /**
         * Cells are not editable, so edits never come through the table. They go through the
         * editor fields and onApplyClicked.
         */
        @Override
        public void setValueAt(Object xEl, int iRow, int iColumn) {}

    }//RolesDataModel

    /**
     * Single visible column, bound to model index 1. Column 0 of the data model is never
     * displayed.
     */
    private class RolesColumnModel extends DefaultTableColumnModel
    {
        public RolesColumnModel()
        {
            TableColumn xColumn = new TableColumn(1, 200, new DefaultTableCellRenderer(),
                                                  new DefaultCellEditor(new JTextField()));
            xColumn.setHeaderValue(Common.getStr("ApplEditTab.Role"));
            xColumn.setPreferredWidth(2000);
            addColumn(xColumn);
        }//RolesColumnModel
    }//RolesColumnModel

    private RolesDataModel m_xRolesDataModel;
    private RolesColumnModel m_xRolesColumnModel;
    private JTable m_xRolesTable;

    /**
     * Role whose values the role editor shows. It is set from the roles table selection and is
     * null when no row is selected.
     */
    private GuestApplDataHolder.Role m_xSelectedRole = null;

    // components for Routes
    private JPanel m_xRoutesPanel;
    private ToolButton m_xAddRouteButton;
    private ToolButton m_xRemoveRouteButton;

    private ToolButton m_xAddRouteStageButton;
    private ToolButton m_xRemoveRouteStageButton;
    private ToolButton m_xRouteStageUpButton;
    private ToolButton m_xRouteStageDownButton;

    private JPanel m_xEditRoutePanel;
    private JPanel m_xEditRouteStagePanel;
    private JTextField m_xRouteNameField;
    private JTextField m_xRouteStageNameField;

    private JCheckBox m_xRouteStageNotifyCreatorCheck;
    private JCheckBox m_xRouteStageNotifyRolesCheck;
    private JTextField m_xRouteStageRolesField;
    private JButton m_xRouteStageChooseRolesButton;

    /**
     * Presents the keys of the routes-stages map as rows. Column 1 holds the Route itself, shown
     * through its toString by the default renderer, and column 2 holds the number of stages in
     * that route's list.
     */
    private class RoutesDataModel extends AbstractTableModel
    {
        @Override public int getRowCount()
        {
            return m_xDataHolder.getRoutesStagesMap().keySet().size();
        }//getRowCount

        @Override public int getColumnCount()
        {
            return 100;
        }//getColumnCount

        @Override public String getColumnName(int iColumn)
        {
            return "";
        }//getColumnName

        @Override public boolean isCellEditable(int iRow, int iColumn)
        {
            return false;
        }//isCellEditable

        /**
         * Row indexes map to routes by position in the key set's iteration order.
         * onRoutesTableSelectionChanged uses the same conversion, so the row shown and the route
         * selected match only while that order stays the same between calls.
         */
        @Override public Object getValueAt(int iRow, int iColumn)
        {
            if (iRow < m_xDataHolder.getRoutesStagesMap().keySet().size())
            {
                // The key set is copied into an array on every call so that a row index can be
                // used as a position. For a map with 3 routes, row 2 gives the third route the set
                // iterates.
                Set<GuestApplDataHolder.Route> xRoutes = m_xDataHolder.getRoutesStagesMap().keySet();
                GuestApplDataHolder.Route[] xRoutesArray = new GuestApplDataHolder.Route[xRoutes.size()];
                xRoutesArray = xRoutes.toArray(xRoutesArray);
                if (iColumn == 1) return xRoutesArray[iRow];
                else if (iColumn == 2) return m_xDataHolder.getRoutesStagesMap().get(xRoutesArray[iRow]).size();
            }//if
            return "";//NON-NLS
        }//getValueAt

        @Override
        public void setValueAt(Object xEl, int iRow, int iColumn) {}

    }//RoutesDataModel

    /**
     * Two columns bound to model indexes 1 and 2. Their preferred widths of 2000 and 1000 give the
     * route name about twice the share of the stage count.
     */
    private class RoutesColumnModel extends DefaultTableColumnModel
    {
        public RoutesColumnModel()
        {
            TableColumn xColumn = new TableColumn(1, 200, new DefaultTableCellRenderer(),
                                                  new DefaultCellEditor(new JTextField()));
            xColumn.setHeaderValue(Common.getStr("ApplEditTab.Route"));
            xColumn.setPreferredWidth(2000);
            addColumn(xColumn);

            xColumn = new TableColumn(2, 200, new DefaultTableCellRenderer(),
                                      new DefaultCellEditor(new JTextField()));
            xColumn.setHeaderValue(Common.getStr("ApplEditTab.Route.StagesCount"));
            xColumn.setPreferredWidth(1000);
            addColumn(xColumn);
        }//RoutesColumnModel
    }//RoutesColumnModel

    private RoutesDataModel m_xRoutesDataModel;
    private RoutesColumnModel m_xRoutesColumnModel;
    private JTable m_xRoutesTable;

    /**
     * Selected route and selected stage within it. The stage is only meaningful for the currently
     * selected route.
     */
    private GuestApplDataHolder.Route m_xSelectedRoute = null;
    private GuestApplDataHolder.RouteStage m_xSelectedRouteStage = null;

    /**
     * Shows the stage list of the selected route, in list order. With no route selected, or no
     * list mapped to that route, it reports zero rows.
     */
    private class RouteStagesDataModel extends AbstractTableModel
    {
        @Override public int getRowCount()
        {
            if (m_xSelectedRoute != null)
            {
                ArrayList<GuestApplDataHolder.RouteStage> xRouteStages = m_xDataHolder.getRoutesStagesMap().get(m_xSelectedRoute);
                if (xRouteStages == null) return 0;
                else return xRouteStages.size();
            }//if
            else
                return 0;
        }//getRowCount

        @Override public int getColumnCount()
        {
            return 100;
        }//getColumnCount

        @Override public String getColumnName(int iColumn)
        {
            return "";
        }//getColumnName

        @Override public boolean isCellEditable(int iRow, int iColumn)
        {
            return false;
        }//isCellEditable

        @Override public Object getValueAt(int iRow, int iColumn)
        {
            // Row indexes go straight into the route's stage list, so the table order is the list
            // order. That list order is what the up and down buttons rearrange.
            if ((iColumn == 1) && (m_xSelectedRoute != null))
            {
                ArrayList<GuestApplDataHolder.RouteStage> xRouteStages = m_xDataHolder.getRoutesStagesMap().get(m_xSelectedRoute);
                if (xRouteStages == null) return null;
                else return xRouteStages.get(iRow);
            }//if
            else
                return null;
        }//getValueAt

        @Override
        public void setValueAt(Object xEl, int iRow, int iColumn) {}

    }//RouteStagesDataModel

    private class RouteStagesColumnModel extends DefaultTableColumnModel
    {
        public RouteStagesColumnModel()
        {
            TableColumn xColumn = new TableColumn(1, 200, new DefaultTableCellRenderer(),
                                                  new DefaultCellEditor(new JTextField()));
            xColumn.setHeaderValue(Common.getStr("ApplEditTab.RouteStage"));
            xColumn.setPreferredWidth(2000);
            addColumn(xColumn);
        }//RouteStagesColumnModel
    }//RouteStagesColumnModel

    private RouteStagesDataModel m_xRouteStagesDataModel;
    private RouteStagesColumnModel m_xRouteStagesColumnModel;
    private JTable m_xRouteStagesTable;

    /**
     * Raised while the code itself fills editor fields or reloads data, so the listeners below do
     * not count those fills as user edits.
     */
    private boolean m_isUpdateIgnore = false;
    /**
     * Typing in a name field only marks the tab as changed. The typed text reaches the model
     * object only when Apply is pressed.
     */
    private DocumentListener m_xPanelDL = new DocumentListener()
    {
        @Override public void insertUpdate(DocumentEvent de)
        {
            if (!m_isUpdateIgnore) onParamsChanged();
        }//insertUpdate

        @Override public void removeUpdate(DocumentEvent de)
        {
            if (!m_isUpdateIgnore) onParamsChanged();
        }//removeUpdate

        // Plain text fields do not report attribute changes, so there is nothing to react to here.
        @Override public void changedUpdate(DocumentEvent de)
        {
        }//changedUpdate

    };//m_xPanelDL

    /**
     * Used by checkboxes and the role type combo. It writes all editor values into the selected
     * objects at once, then re-enables Apply and Discard, because onApplyClicked disables them.
     */
    private ActionListener m_xPanelAL = new ActionListener()
    {
        @Override public void actionPerformed(ActionEvent xEvent)
        {
            if (!m_isUpdateIgnore)
            {
                onApplyClicked();
                onParamsChanged();
            }//if
        }//actionPerformed

    };//m_xPanelAL

    /**
     * Same immediate write-back as m_xPanelAL, for the employee chooser panel, which reports
     * changes through a change callback.
     */
    private ChangeListener m_xPanelCL = new ChangeListener()
    {
        @Override
        public void stateChanged(ChangeEvent changeEvent)
        {
            if (!m_isUpdateIgnore)
            {
                onApplyClicked();
                onParamsChanged();
            }//if
        }//stateChanged
    };//m_xPanelCL

    private JButton m_xApplyButton;
    private JButton m_xCancelButton;

    /**
     * Builds a Roles sub-tab and a Routes sub-tab above an Apply/Discard bar. Editor panels use
     * null layouts with absolute bounds, so each y offset below places one row of controls.
     */
    public ApplEditTab()
    {
        m_xRolesPanel = new JPanel(new BorderLayout());
        m_xRoutesPanel = new JPanel(new BorderLayout(20, 0));
        JTabbedPane xParamTabbedPane = new JTabbedPane(JTabbedPane.TOP,
                                                       JTabbedPane.SCROLL_TAB_LAYOUT);
        xParamTabbedPane.addTab(Common.getStr("ApplEditTab.Roles"), m_xRolesPanel);
        xParamTabbedPane.addTab(Common.getStr("ApplEditTab.Routes"), m_xRoutesPanel);
        setLayout(new BorderLayout());
        add(xParamTabbedPane, BorderLayout.CENTER);

        // A null layout means the buttons keep their fixed bounds. The preferred height of 60
        // gives the bar its height at the bottom of the tab.
        JPanel xBottomButtonPanel = new JPanel(null);
        add(xBottomButtonPanel, BorderLayout.SOUTH);

        xBottomButtonPanel.setPreferredSize(new Dimension(10, 60));

        m_xApplyButton = new JButton(Common.getStr("Common.apply"));
        // Both buttons start disabled. onParamsChanged enables them and onApplyClicked or
        // onCancelClicked disable them again.
        m_xApplyButton.setEnabled(false);
        m_xApplyButton.setBounds(10, 10, 150, 30);
        m_xApplyButton.addActionListener(new ActionListener()
        {
            @Override public void actionPerformed(ActionEvent xEvent)
            {
                onApplyClicked();
            }//actionPerformed

        });//anonymous

        m_xCancelButton = new JButton(Common.getStr("Common.discard"));
        m_xCancelButton.setEnabled(false);
        m_xCancelButton.setBounds(170, 10, 150, 30);
        m_xCancelButton.addActionListener(new ActionListener()
        {
            @Override public void actionPerformed(ActionEvent xEvent)
            {
                onCancelClicked();
            }//actionPerformed
        });

        xBottomButtonPanel.add(m_xApplyButton);
        xBottomButtonPanel.add(m_xCancelButton);

        // Making Roles panel
        JPanel topRolesPanel = new JPanel(null);
        topRolesPanel.setPreferredSize(new Dimension(10, 50));
        m_xRolesPanel.add(topRolesPanel, BorderLayout.NORTH);
        m_xAddRoleButton = new ToolButton("add-item");//NON-NLS
        m_xAddRoleButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                onAddRoleClicked();
            }
        });
        m_xAddRoleButton.setBounds(5, 5, 40, 40);
        m_xRemoveRoleButton = new ToolButton("del-item");//NON-NLS
        m_xRemoveRoleButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                onRemoveRoleClicked();
            }
        });
        m_xRemoveRoleButton.setBounds(55, 5, 40, 40);
        topRolesPanel.add(m_xAddRoleButton);
        topRolesPanel.add(m_xRemoveRoleButton);

        JPanel xRolesPanel = new JPanel(new BorderLayout());
        xRolesPanel.setPreferredSize(new Dimension(500, 10));
        m_xRolesPanel.add(xRolesPanel, BorderLayout.WEST);
        m_xRolesDataModel = new RolesDataModel();
        m_xRolesColumnModel = new RolesColumnModel();
        // Passing an explicit column model turns off automatic column creation, so
        // fireTableDataChanged keeps this single column instead of rebuilding 100 columns from the
        // data model.
        m_xRolesTable = new JTable(m_xRolesDataModel, m_xRolesColumnModel);
        m_xRolesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Loading the selected role's values into the fields would otherwise fire the document and
        // action listeners and mark the tab as changed.
        m_xRolesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent lse)
            {
                m_isUpdateIgnore = true;
                onRolesTableSelectionChanged();
                m_isUpdateIgnore = false;
            }//valueChanged
        });
        JScrollPane rolesScroll = new JScrollPane(m_xRolesTable);
        xRolesPanel.add(rolesScroll, BorderLayout.CENTER);
        JPanel xRoleEditorPlaceholderPanel = new JPanel(new BorderLayout());
        xRoleEditorPlaceholderPanel.setPreferredSize(new Dimension(10, 200));
        xRolesPanel.add(xRoleEditorPlaceholderPanel, BorderLayout.SOUTH);
        m_xEditRolePanel = new JPanel(null);
        m_xEditRolePanel.setPreferredSize(new Dimension(10, 200));
        xRoleEditorPlaceholderPanel.add(m_xEditRolePanel, BorderLayout.CENTER);

        // Rows sit 25 pixels apart from y = 10: name at 10, type at 35, employee chooser at 60,
        // then the two checkboxes at 85 and 110.
        int y = 10;
        JLabel xRoleNameField = new JLabel(Common.getStr("HwTab.ParamPanel.Acs.Name"));
        xRoleNameField.setBounds(5, y, 100, 20);

        m_xRoleNameField = new JTextField();
        m_xRoleNameField.setBounds(105, y, 390, 20);
        m_xRoleNameField.getDocument().addDocumentListener(m_xPanelDL);

        m_xEditRolePanel.add(xRoleNameField);
        m_xEditRolePanel.add(m_xRoleNameField);

        JLabel xRoleTypeLabel = new JLabel(Common.getStr("ApplEditTab.Roles.Type"));
        y = y + 25;
        xRoleTypeLabel.setBounds(5, y, 100, 20);
        m_xEditRolePanel.add(xRoleTypeLabel);
        // A tooltip appears only while DEP_HEAD is selected. For any other type it returns null,
        // so no tooltip is shown.
        m_xRoleTypeCombo = new JComboBox<GuestApplDataHolder.RoleType>()
        {
            @Override
            public String getToolTipText()
            {
                GuestApplDataHolder.RoleType eRoleTypeSelected = (GuestApplDataHolder.RoleType)m_xRoleTypeCombo.getSelectedItem();
                if ((eRoleTypeSelected != null) &&
                    eRoleTypeSelected.equals(GuestApplDataHolder.RoleType.DEP_HEAD))
                    return Common.getStr("ApplEditTab.Roles.Type.DEP_HEAD.tooltext");

                return null;
            }//getToolTipText

        };//m_xRoleTypeCombo
        m_xRoleTypeCombo.addItem(GuestApplDataHolder.RoleType.ID_SET);
        m_xRoleTypeCombo.addItem(GuestApplDataHolder.RoleType.DEP_HEAD);
        m_xRoleTypeCombo.setBounds(105, y, 390, 20);
        m_xEditRolePanel.add(m_xRoleTypeCombo);
        // A non-null tooltip text registers the combo with Swing's tooltip manager. Without that,
        // the overridden getToolTipText would never be asked.
        m_xRoleTypeCombo.setToolTipText("");//NON-NLS
        // updateControlsState runs first so that the employee chooser is shown or hidden for the
        // new type. The immediate write-back then stores the type in the selected role.
        m_xRoleTypeCombo.addActionListener(new ActionListener()
        {
            @Override public void actionPerformed(ActionEvent actionEvent)
            {
                updateControlsState();
                m_xPanelAL.actionPerformed(null);
            }//actionPerformed
        });

        m_xRoleEmpsCP = new EmpsChoosePanel();
        m_xRoleEmpsCP.setBounds(5, y = (y + 25), 490, 20);
        m_xEditRolePanel.add(m_xRoleEmpsCP);
        // Chooser changes are written back only when a role is selected, because with no role
        // there is no object to receive the employee set.
        m_xRoleEmpsCP.addNotifierListener(() ->
        {
                if (m_xSelectedRole != null) m_xPanelCL.stateChanged(null);
        });

        m_xRoleCanEditRulesCheck = new JCheckBox(Common.getStr("ApplEditTab.Role.CanEditRules"));
        m_xRoleCanEditRulesCheck.setBounds(5, y = (y + 25), 490, 20);
        m_xEditRolePanel.add(m_xRoleCanEditRulesCheck);
        // Checkbox clicks go through the immediate write-back rather than waiting for Apply.
        m_xRoleCanEditRulesCheck.addActionListener(m_xPanelAL);

        m_xRoleCanMoveBackCheck = new JCheckBox(Common.getStr("ApplEditTab.Role.CanMoveBack"));
        m_xRoleCanMoveBackCheck.setBounds(5, y = (y + 25), 490, 20);
        m_xEditRolePanel.add(m_xRoleCanMoveBackCheck);
        m_xRoleCanMoveBackCheck.addActionListener(m_xPanelAL);

        // Making RoutesStages panel
        JPanel xTopRoutesPanel = new JPanel(null);
        xTopRoutesPanel.setPreferredSize(new Dimension(10, 50));
        m_xRoutesPanel.add(xTopRoutesPanel, BorderLayout.NORTH);
        // Route buttons sit at the left of the toolbar. The stage buttons that follow start at x =
        // 375, above the stage table.
        m_xAddRouteButton = new ToolButton("add-item");//NON-NLS
        m_xAddRouteButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                onAddRouteClicked();
            }
        });
        m_xAddRouteButton.setBounds(5, 5, 40, 40);
        m_xRemoveRouteButton = new ToolButton("del-item");//NON-NLS
        m_xRemoveRouteButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                onRemoveRouteClicked();
            }
        });
        m_xRemoveRouteButton.setBounds(55, 5, 40, 40);

        m_xAddRouteStageButton = new ToolButton("add-item");//NON-NLS
        m_xAddRouteStageButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                onAddRouteStageClicked();
            }
        });
        m_xAddRouteStageButton.setBounds(375, 5, 40, 40);

        m_xRemoveRouteStageButton = new ToolButton("del-item");//NON-NLS
        m_xRemoveRouteStageButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                onRemoveRouteStageClicked();
            }
        });
        m_xRemoveRouteStageButton.setBounds(425, 5, 40, 40);

        m_xRouteStageUpButton = new ToolButton("up");//NON-NLS
        // Up and down start disabled, and updateControlsState enables them from the stage table's
        // selected row.
        m_xRouteStageUpButton.setEnabled(false);
        m_xRouteStageUpButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                onRouteStageUpClicked();
            }
        });
        m_xRouteStageUpButton.setBounds(475, 5, 40, 40);

        m_xRouteStageDownButton = new ToolButton("down");//NON-NLS
        m_xRouteStageDownButton.setEnabled(false);
        m_xRouteStageDownButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                onRouteStageDownClicked();
            }
        });
        m_xRouteStageDownButton.setBounds(525, 5, 40, 40);

        xTopRoutesPanel.add(m_xAddRouteButton);
        xTopRoutesPanel.add(m_xRemoveRouteButton);
        xTopRoutesPanel.add(m_xAddRouteStageButton);
        xTopRoutesPanel.add(m_xRemoveRouteStageButton);
        xTopRoutesPanel.add(m_xRouteStageUpButton);
        xTopRoutesPanel.add(m_xRouteStageDownButton);
        JPanel xRoutesPanel = new JPanel(new BorderLayout());
        xRoutesPanel.setPreferredSize(new Dimension(350, 10));
        m_xRoutesPanel.add(xRoutesPanel, BorderLayout.WEST);
        m_xRoutesDataModel = new RoutesDataModel();
        m_xRoutesColumnModel = new RoutesColumnModel();
        m_xRoutesTable = new JTable(m_xRoutesDataModel, m_xRoutesColumnModel);
        m_xRoutesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Selecting a route refills the route name field and reloads the stage table, both with
        // the ignore flag raised.
        m_xRoutesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent lse)
            {
                m_isUpdateIgnore = true;
                onRoutesTableSelectionChanged();
                m_isUpdateIgnore = false;
            }//valueChanged
        });
        JScrollPane routesScroll = new JScrollPane(m_xRoutesTable);
        xRoutesPanel.add(routesScroll, BorderLayout.CENTER);
        m_xRouteStagesDataModel = new RouteStagesDataModel();
        m_xRouteStagesColumnModel = new RouteStagesColumnModel();
        m_xRouteStagesTable = new JTable(m_xRouteStagesDataModel, m_xRouteStagesColumnModel);
        m_xRouteStagesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A stage selection loads the stage name and notify checkboxes, with the ignore flag
        // raised so that the load is not taken as an edit.
        m_xRouteStagesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent lse)
            {
                m_isUpdateIgnore = true;
                onRouteStagesTableSelectionChanged();
                m_isUpdateIgnore = false;
            }//valueChanged
        });
        JScrollPane routeStagesScroll = new JScrollPane(m_xRouteStagesTable);
        JPanel xRouteStagesPanel = new JPanel(new BorderLayout());
        xRouteStagesPanel.add(routeStagesScroll, BorderLayout.CENTER);
        m_xRoutesPanel.add(xRouteStagesPanel, BorderLayout.CENTER);
        JPanel xRouteEditorPlaceholderPanel = new JPanel(new BorderLayout());
        xRouteEditorPlaceholderPanel.setPreferredSize(new Dimension(10, 200));
        xRoutesPanel.add(xRouteEditorPlaceholderPanel, BorderLayout.SOUTH);
        m_xEditRoutePanel = new JPanel(null);
        m_xEditRoutePanel.setPreferredSize(new Dimension(10, 200));
        xRouteEditorPlaceholderPanel.add(m_xEditRoutePanel, BorderLayout.CENTER);

        y = 10;
        JLabel xRouteNameField = new JLabel(Common.getStr("HwTab.ParamPanel.Acs.Name"));
        xRouteNameField.setBounds(5, y, 90, 20);
        m_xEditRoutePanel.add(xRouteNameField);

        m_xRouteNameField = new JTextField();
        m_xRouteNameField.setBounds(95, y, 250, 20);

        // Route and stage names follow the same rule as role names: typing enables Apply, and the
        // name is stored on Apply.
        m_xRouteNameField.getDocument().addDocumentListener(m_xPanelDL);

        m_xEditRoutePanel.add(m_xRouteNameField);

        JPanel xRouteStageEditorPlaceholderPanel = new JPanel(new BorderLayout());
        xRouteStageEditorPlaceholderPanel.setPreferredSize(new Dimension(10, 200));
        xRouteStagesPanel.add(xRouteStageEditorPlaceholderPanel, BorderLayout.SOUTH);
        m_xEditRouteStagePanel = new JPanel(null);
        m_xEditRouteStagePanel.setPreferredSize(new Dimension(10, 200));
        xRouteStageEditorPlaceholderPanel.add(m_xEditRouteStagePanel, BorderLayout.CENTER);

        y = 10;
        JLabel xRouteStageNameField = new JLabel(Common.getStr("HwTab.ParamPanel.Acs.Name"));
        xRouteStageNameField.setBounds(5, y, 90, 20);
        m_xEditRouteStagePanel.add(xRouteStageNameField);

        m_xRouteStageNameField = new JTextField();
        m_xRouteStageNameField.setBounds(113, y, 250, 20);
        
        m_xRouteStageNameField.getDocument().addDocumentListener(m_xPanelDL);
        
        m_xEditRouteStagePanel.add(m_xRouteStageNameField);
        
        JLabel xApprovingLabel = new JLabel(Common.getStr("ApplEditTab.RouteStage.Approving"));
        xApprovingLabel.setBounds(5, y = (y + 25), 90, 20);
        m_xEditRouteStagePanel.add(xApprovingLabel);

        // Shows the stage's chosen role names. Its text is set only by showSelectedRoles, and no
        // listener reads it back.
        m_xRouteStageRolesField = new JTextField();
        m_xRouteStageRolesField.setBounds(113, y, 230, 20);
        m_xEditRouteStagePanel.add(m_xRouteStageRolesField);
        
        m_xRouteStageChooseRolesButton = new JButton("...");//NON-NLS
        m_xRouteStageChooseRolesButton.setBounds(343, y, 20, 20);
        m_xEditRouteStagePanel.add(m_xRouteStageChooseRolesButton);
        // Roles are picked through a dialog rather than typed into the field next to this button.
        m_xRouteStageChooseRolesButton.addActionListener(new ActionListener()
        {
            @Override public void actionPerformed(ActionEvent ae)
            {
                onChooseRolesClicked();
            }//actionPerformed
        });
        
        m_xRouteStageNotifyCreatorCheck = new JCheckBox(Common.getStr("ApplEditTab.RouteStage.NotifyCreator"));
        m_xRouteStageNotifyCreatorCheck.setBounds(0, y = (y + 25), 295, 20);
        // Both notify checkboxes are written into the selected stage at once through m_xPanelAL.
        m_xRouteStageNotifyCreatorCheck.addActionListener(m_xPanelAL);
        m_xEditRouteStagePanel.add(m_xRouteStageNotifyCreatorCheck);
        
        m_xRouteStageNotifyRolesCheck = new JCheckBox(Common.getStr("ApplEditTab.RouteStage.NotifyRoles"));
        m_xRouteStageNotifyRolesCheck.setBounds(0, y = (y + 25), 295, 20);
        m_xRouteStageNotifyRolesCheck.addActionListener(m_xPanelAL);
        m_xEditRouteStagePanel.add(m_xRouteStageNotifyRolesCheck);
        
    }//ApplEditTab

    /**
     * Asks the working copy for its data errors and, if there are any, shows them all in one
     * message, one per line after a heading, and returns false. With no errors it returns true.
     */
    @Override
    public boolean validateTab()
    {
        ArrayList<GuestApplDataHolder.DataError> xDataErrors = m_xDataHolder.getDataErrors();
        if (!xDataErrors.isEmpty())
        {
            StringBuilder xDataErrorsSB = new StringBuilder();
            xDataErrorsSB.append(Common.getStr("ApplEditTab.DataErrors"));

            for (GuestApplDataHolder.DataError de : xDataErrors)
                xDataErrorsSB.append("\n").append(de);//NON-NLS

            // The error message is parented to the dialog that contains this tab.
            // getAncestorOfClass returns null if the tab is not inside a JDialog.
            Common.error((JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this), xDataErrorsSB.toString());
            return false;
        }//if

        return true;
    }//validateTab

    /**
     * Refreshes the shared holder from the database and then derives a new working copy from it,
     * so edits not yet saved are dropped.
     */
    @Override
    public void cfgToPanel()
    {
        Database.getGuestApplDataHolder().updateFromDb();
        m_xDataHolder = Database.getGuestApplDataHolder().derive();

        // reseting selection
        m_xSelectedRole = null;
        m_xSelectedRoute = null;
        m_xSelectedRouteStage = null;

        // Each refresh also clears that table's selection, which leaves the editor panels hidden
        // until a row is picked.
        m_xRolesDataModel.fireTableDataChanged();
        m_xRoutesDataModel.fireTableDataChanged();
        m_xRouteStagesDataModel.fireTableDataChanged();

        updateUI();
        updateControlsState();
    }//cfgToPanel

    /**
     * Writes the working copy to the database, then commits it into the shared holder. If saveToDb
     * throws, the commit is never reached.
     */
    @Override
    public void panelToCfg()
    {
        m_xDataHolder.saveToDb();
        Database.getGuestApplDataHolder().commitFrom(m_xDataHolder);
    }//panelToCfg

    /**
     * Marks the tab as having edits by enabling Apply and Discard.
     */
    private void onParamsChanged()
    {
        m_xApplyButton.setEnabled(true);
        m_xCancelButton.setEnabled(true);
    }//onParamsChanged

    /**
     * Appends a new role flagged as new and modified, named after the next list position. The last
     * row is then selected, so its values load into the editor.
     */
    private void onAddRoleClicked()
    {
        GuestApplDataHolder.Role xRole = new GuestApplDataHolder.Role();
        xRole.isNewlyCreated = true;
        xRole.isModified = true;
        // With 3 existing roles the new one is named after the role label plus " 4".
        xRole.name = Common.getStr("ApplEditTab.Role") + " " + (m_xDataHolder.getRoles().size() + 1);
        m_xDataHolder.getRoles().add(xRole);
        // Refreshing the table clears its selection. The row is selected afterwards, and that
        // selection fires the listener that fills the editor.
        m_xRolesDataModel.fireTableDataChanged();
        m_xRolesTable.setRowSelectionInterval(m_xDataHolder.getRoles().size() - 1,
                                              m_xDataHolder.getRoles().size() - 1);
        onParamsChanged();
    }//onAddRoleClicked

    /**
     * Does nothing without a selected role. Otherwise it replaces the role list with one that
     * leaves out the selected role, then hides the editor and marks the tab as changed.
     */
    private void onRemoveRoleClicked()
    {
        if (m_xSelectedRole != null)
        {
            final GuestApplDataHolder.Role xRemovedRole = m_xSelectedRole;
            // Matches by identity, so only the exact selected object is left out, even if another
            // role compares equal to it.
            m_xDataHolder.updateAllRoles(m_xDataHolder.getRoles().stream().filter(r -> r != xRemovedRole).toList());
            m_xSelectedRole = null;
            m_xRolesDataModel.fireTableDataChanged();
            updateControlsState();
            onParamsChanged();
        }//if
    }//onRemoveRoleClicked

    /**
     * Loads the selected row's role into the editor, or disables and blanks the fields when
     * nothing is selected. A row index of -1 means no selection.
     */
    private void onRolesTableSelectionChanged()
    {
        int iCurrentRoleIndex = m_xRolesTable.getSelectedRow();

        m_xSelectedRole = null;
        if (iCurrentRoleIndex != -1)
            m_xSelectedRole = m_xDataHolder.getRoles().get(iCurrentRoleIndex);

        if (m_xSelectedRole == null)
        {
            m_xRemoveRoleButton.setEnabled(false);
            m_xRoleNameField.setEnabled(false);
            m_xRoleNameField.setText("");//NON-NLS
            m_xRoleEmpsCP.setEnabled(false);

            m_xRoleCanEditRulesCheck.setEnabled(false);
            m_xRoleCanMoveBackCheck.setEnabled(false);
        }//if
        else
        {
            m_xRemoveRoleButton.setEnabled(true);
            m_xRoleNameField.setEnabled(true);
            m_xRoleNameField.setText(m_xSelectedRole.name);
            // When this runs the combo's action listener, updateControlsState still runs, but
            // m_xPanelAL does nothing while the ignore flag is raised.
            m_xRoleTypeCombo.setSelectedItem(m_xSelectedRole.roleType);
            m_xRoleEmpsCP.setEnabled(true);
            // The chooser gets a new set built from the role's list, so changes in the chooser do
            // not touch the role until they are written back.
            m_xRoleEmpsCP.setSet(new HashSet<>(m_xSelectedRole.empsList));
            m_xRoleCanEditRulesCheck.setEnabled(true);
            m_xRoleCanMoveBackCheck.setEnabled(true);

            m_xRoleCanEditRulesCheck.setSelected(m_xSelectedRole.isCanEditRules);
            m_xRoleCanMoveBackCheck.setSelected(m_xSelectedRole.isCanMoveBack);
        }//else

        updateControlsState();
    }//onRolesTableSelectionChanged

    /**
     * Adds a new route with an empty stage list under a name built from the next route count. It
     * then selects the last table row, which is the new route when the map's key set iterates in
     * insertion order.
     */
    private void onAddRouteClicked()
    {
        GuestApplDataHolder.Route xRoute = new GuestApplDataHolder.Route();
        xRoute.isNewlyCreated = true;
        xRoute.isModified = true;
        xRoute.name = Common.getStr("ApplEditTab.Route") + " " +
                         (m_xDataHolder.getRoutesStagesMap().keySet().size() + 1);
        m_xDataHolder.getRoutesStagesMap().put(xRoute, new ArrayList<>());
        m_xRoutesDataModel.fireTableDataChanged();
        m_xRoutesTable.setRowSelectionInterval(m_xDataHolder.getRoutesStagesMap().keySet().size() - 1,
                                               m_xDataHolder.getRoutesStagesMap().keySet().size() - 1);
        onParamsChanged();
    }//onAddRouteClicked

    /**
     * Does nothing without a selected route. Otherwise it removes the route through the data
     * holder, clears both route and stage selection, and refreshes both tables.
     */
    private void onRemoveRouteClicked()
    {
        if (m_xSelectedRoute != null)
        {
            m_xDataHolder.removeRoute(m_xSelectedRoute);
            m_xSelectedRoute = null;
            m_xSelectedRouteStage = null;
            m_xRoutesDataModel.fireTableDataChanged();
            m_xRouteStagesDataModel.fireTableDataChanged();
            updateControlsState();
            onParamsChanged();
        }//if
    }//onRemoveRouteClicked

    /**
     * Turns the selected row into a Route by position in the key set, in the same way as
     * RoutesDataModel.getValueAt.
     */
    private void onRoutesTableSelectionChanged()
    {
        int iCurrentRouteIndex = m_xRoutesTable.getSelectedRow();

        m_xSelectedRoute = null;
        if (iCurrentRouteIndex != -1)
        {
            Set<GuestApplDataHolder.Route> xRoutes = m_xDataHolder.getRoutesStagesMap().keySet();
            GuestApplDataHolder.Route[] xRoutesArray = new GuestApplDataHolder.Route[xRoutes.size()];
            xRoutesArray = xRoutes.toArray(xRoutesArray);
            m_xSelectedRoute = xRoutesArray[iCurrentRouteIndex];
        }//if

        if (m_xSelectedRoute == null)
        {
            m_xRouteNameField.setText("");//NON-NLS
        }//if
        else
        {
            m_xRouteNameField.setText(m_xSelectedRoute.name);
        }//else

        // The stage table always shows the selected route's list, so it is reloaded on every route
        // selection change, including deselection.
        m_xRouteStagesDataModel.fireTableDataChanged();
        updateControlsState();
    }//onRoutesTableSelectionChanged

    /**
     * Appends a stage to the selected route's list. Its idx is the list size before the add, so
     * the first stage gets 0 and the third gets 2.
     */
    private void onAddRouteStageClicked()
    {
        if (m_xSelectedRoute == null) return;

        GuestApplDataHolder.RouteStage xRouteStage = new GuestApplDataHolder.RouteStage();
        xRouteStage.isNewlyCreated = true;
        xRouteStage.isModified = true;
        // The stage takes the route's id. For a route created in this session, that is whatever id
        // the new Route object holds.
        xRouteStage.routeId = m_xSelectedRoute.id;

        ArrayList<GuestApplDataHolder.RouteStage> routeStages = m_xDataHolder.getRoutesStagesMap().get(m_xSelectedRoute);

        xRouteStage.name = Common.getStr("ApplEditTab.RouteStage") + " " + (routeStages.size() + 1);
        xRouteStage.idx = routeStages.size();//0-based

        routeStages.add(xRouteStage);

        m_xRouteStagesDataModel.fireTableDataChanged();
        m_xRouteStagesTable.setRowSelectionInterval(routeStages.size() - 1,
                                                    routeStages.size() - 1);
        onParamsChanged();
    }//onAddRouteStageClicked

    /**
     * Expects a selected route and stage. The remove button is enabled only when both exist. The
     * remaining stages are then renumbered.
     */
    private void onRemoveRouteStageClicked()
    {
        m_xDataHolder.removeRouteStage(m_xSelectedRoute, m_xSelectedRouteStage);

        // reconfirming stages indexes
        int iIdx = 0;
        for (GuestApplDataHolder.RouteStage rs : m_xDataHolder.getRoutesStagesMap().get(m_xSelectedRoute))
        {
            rs.isModified = true;
            rs.idx = iIdx;
            iIdx++;
        }//for

        // Both selections are cleared, so the user has to pick the route again to keep editing its
        // stages.
        m_xSelectedRoute = null;
        m_xSelectedRouteStage = null;
        m_xRoutesDataModel.fireTableDataChanged();
        m_xRouteStagesDataModel.fireTableDataChanged();
        updateControlsState();
        onParamsChanged();
    }//onRemoveRouteStageClicked

    /**
     * Moves the selected stage one place up by swapping it with the stage above, both in list
     * position and in idx, and marks both stages modified.
     */
    private void onRouteStageUpClicked()
    {
        if ((m_xSelectedRoute == null) || (m_xSelectedRouteStage == null)) return;

        int iCurrentRouteStageIndex = m_xRouteStagesTable.getSelectedRow();

    	// Row 0 is already first and -1 means no selection. In both cases nothing moves.
    	if (iCurrentRouteStageIndex == -1 ||
            iCurrentRouteStageIndex == 0) return;//already on top, cannot go higher

        ArrayList<GuestApplDataHolder.RouteStage> xRouteStagesList =
                                           m_xDataHolder.getRoutesStagesMap().get(m_xSelectedRoute);
        GuestApplDataHolder.RouteStage[] routeStagesArray =
                                           new GuestApplDataHolder.RouteStage[xRouteStagesList.size()];
        routeStagesArray = xRouteStagesList.toArray(routeStagesArray);

        // For a selected row 2, the stage at row 1 moves to row 2 and the selected stage to row 1.
        // Their idx values are swapped so that idx keeps matching the position.
        GuestApplDataHolder.RouteStage xRouteStageTemp = routeStagesArray[iCurrentRouteStageIndex - 1];
        int iRouteStageIdxTemp = m_xSelectedRouteStage.idx;

        m_xSelectedRouteStage.idx = xRouteStageTemp.idx;
        m_xSelectedRouteStage.isModified = true;

        routeStagesArray[iCurrentRouteStageIndex - 1] = m_xSelectedRouteStage;

        xRouteStageTemp.idx = iRouteStageIdxTemp;
        xRouteStageTemp.isModified = true;

        routeStagesArray[iCurrentRouteStageIndex] = xRouteStageTemp;

        // The list is refilled in place rather than replaced, so the map keeps the same list
        // object that the table model reads.
        xRouteStagesList.clear();
        for (GuestApplDataHolder.RouteStage rs : routeStagesArray)
            xRouteStagesList.add(rs);

        m_xRouteStagesDataModel.fireTableDataChanged();
        // Re-selecting the moved row keeps the same stage selected, because the selection listener
        // reloads it from its new position.
        m_xRouteStagesTable.setRowSelectionInterval(iCurrentRouteStageIndex - 1,
                                                     iCurrentRouteStageIndex - 1);
        onParamsChanged();
    }//onRouteStageUpClicked

    /**
     * Mirror of onRouteStageUpClicked. It swaps the selected stage with the one below and swaps
     * their idx values.
     */
    private void onRouteStageDownClicked()
    {
        if ((m_xSelectedRoute == null) || (m_xSelectedRouteStage == null)) return;

        int iCurrentRouteStageIndex = m_xRouteStagesTable.getSelectedRow();

    	// With 4 stages the last row is 3, so a selection at row 3 or no selection leaves the
    	// order unchanged.
    	if (iCurrentRouteStageIndex == -1 ||
 	 		iCurrentRouteStageIndex == m_xDataHolder.getRoutesStagesMap().get(m_xSelectedRoute).size() - 1)
            return;//already on bottom, cannot go lower

        ArrayList<GuestApplDataHolder.RouteStage> xRouteStagesList =
                                           m_xDataHolder.getRoutesStagesMap().get(m_xSelectedRoute);
        GuestApplDataHolder.RouteStage[] routeStagesArray =
                                           new GuestApplDataHolder.RouteStage[xRouteStagesList.size()];
        routeStagesArray = xRouteStagesList.toArray(routeStagesArray);

        GuestApplDataHolder.RouteStage xRouteStageTemp = routeStagesArray[iCurrentRouteStageIndex + 1];
        int iRouteStageIdxTemp = m_xSelectedRouteStage.idx;

        m_xSelectedRouteStage.idx = xRouteStageTemp.idx;
        m_xSelectedRouteStage.isModified = true;

        routeStagesArray[iCurrentRouteStageIndex + 1] = m_xSelectedRouteStage;

        xRouteStageTemp.idx = iRouteStageIdxTemp;
        xRouteStageTemp.isModified = true;

        routeStagesArray[iCurrentRouteStageIndex] = xRouteStageTemp;

        xRouteStagesList.clear();
        for (GuestApplDataHolder.RouteStage rs : routeStagesArray)
            xRouteStagesList.add(rs);

        m_xRouteStagesDataModel.fireTableDataChanged();
        m_xRouteStagesTable.setRowSelectionInterval(iCurrentRouteStageIndex + 1,
                                                    iCurrentRouteStageIndex + 1);
    	onParamsChanged();
    }//onRouteStageDownClicked

    /**
     * Without a selected route there is no stage list to read, so the stage selection and the
     * fields are left as they are.
     */
    private void onRouteStagesTableSelectionChanged()
    {
        if (m_xSelectedRoute == null) return;

        int iCurrentRouteStageIndex = m_xRouteStagesTable.getSelectedRow();

        m_xSelectedRouteStage = null;
        if (iCurrentRouteStageIndex != -1)
            m_xSelectedRouteStage = m_xDataHolder.getRoutesStagesMap().get(m_xSelectedRoute)
                                                 .get(iCurrentRouteStageIndex);

        if (m_xSelectedRouteStage == null)
        {
            m_xRouteStageNameField.setText("");//NON-NLS
            m_xRouteStageNotifyCreatorCheck.setSelected(false);
            m_xRouteStageNotifyRolesCheck.setSelected(false);
        }//if
        else
        {
            m_xRouteStageNameField.setText(m_xSelectedRouteStage.name);
            m_xRouteStageNotifyCreatorCheck.setSelected(m_xSelectedRouteStage.isNotifyCreator);
            m_xRouteStageNotifyRolesCheck.setSelected(m_xSelectedRouteStage.isNotifyRoles);
        }//else

        updateControlsState();
    }//onRouteStagesTableSelectionChanged

    /**
     * Writes every editor's current values into the selected role, route and stage, then refreshes
     * all three tables and restores their row selections. It is run by the Apply button and by
     * each immediate write-back.
     */
    private void onApplyClicked()
    {
        // Raised first, so that stripping a '$' through setText below does not re-enable Apply and
        // Discard through the document listener.
        m_isUpdateIgnore = true;
        m_xApplyButton.setEnabled(false);
        m_xCancelButton.setEnabled(false);

        // Only one leading '$' is removed: "$$Admin" is stored as "$Admin", and an empty name is
        // stored as empty.
        if (m_xSelectedRole != null)
	    {
            // not allowing names starting with $
            if (!m_xRoleNameField.getText().isEmpty() &&
                m_xRoleNameField.getText().charAt(0) == '$')
                m_xRoleNameField.setText(
                    m_xRoleNameField.getText().substring(1,
                                                         m_xRoleNameField.getText().length()));
            m_xSelectedRole.isModified = true;
            m_xSelectedRole.name = m_xRoleNameField.getText();
            m_xSelectedRole.roleType = (GuestApplDataHolder.RoleType)m_xRoleTypeCombo.getSelectedItem();
            m_xSelectedRole.empsList.clear();
            m_xSelectedRole.empsList.addAll(m_xRoleEmpsCP.getSet());
            m_xSelectedRole.isCanEditRules = m_xRoleCanEditRulesCheck.isSelected();
            m_xSelectedRole.isCanMoveBack = m_xRoleCanMoveBackCheck.isSelected();
	    }//if

        // Row indexes are read before the refresh, because fireTableDataChanged clears each
        // table's selection.
        int iSelectedRole = m_xRolesTable.getSelectedRow();

        int iSelectedRoute = m_xRoutesTable.getSelectedRow();
        if (m_xSelectedRoute != null)
	    {
            m_xSelectedRoute.isModified = true;
            // not allowing names starting with $
            if (!m_xRouteNameField.getText().isEmpty() &&
                m_xRouteNameField.getText().charAt(0) == '$')
                m_xRouteNameField.setText(
                    m_xRouteNameField.getText().substring(1,
                                                          m_xRouteNameField.getText().length()));
            m_xSelectedRoute.name = m_xRouteNameField.getText();
	    }//if

        int iSelectedRouteStage = m_xRouteStagesTable.getSelectedRow();
        if (m_xSelectedRouteStage != null)
	    {
            // not allowing names starting with $
            if (!m_xRouteStageNameField.getText().isEmpty() &&
                m_xRouteStageNameField.getText().charAt(0) == '$')
                m_xRouteStageNameField.setText(
                    m_xRouteStageNameField.getText().substring(1,
                                                               m_xRouteStageNameField.getText().length()));
            m_xSelectedRouteStage.isModified = true;
            m_xSelectedRouteStage.name = m_xRouteStageNameField.getText();
            
            m_xSelectedRouteStage.isNotifyCreator = m_xRouteStageNotifyCreatorCheck.isSelected();
            m_xSelectedRouteStage.isNotifyRoles = m_xRouteStageNotifyRolesCheck.isSelected();
	    }//if

        // Each table is refreshed and then given back its old row, if that row still exists.
        // Selecting it again reloads the editor from the object just updated.
        m_xRolesDataModel.fireTableDataChanged();
        if ((iSelectedRole != -1) && (iSelectedRole < m_xDataHolder.getRoles().size()))
            m_xRolesTable.setRowSelectionInterval(iSelectedRole, iSelectedRole);

        m_xRoutesDataModel.fireTableDataChanged();
        if ((iSelectedRoute != -1) && (iSelectedRoute < m_xDataHolder.getRoutesStagesMap()
                                                                     .keySet().size()))
            m_xRoutesTable.setRowSelectionInterval(iSelectedRoute, iSelectedRoute);

        m_xRouteStagesDataModel.fireTableDataChanged();
        // A stage row is restored only while a route is selected, because the stage count comes
        // from that route's list.
        if (m_xSelectedRoute != null)
            if ((iSelectedRouteStage != -1) &&
                (iSelectedRouteStage < m_xDataHolder.getRoutesStagesMap()
                                                    .get(m_xSelectedRoute).size()))
                m_xRouteStagesTable.setRowSelectionInterval(iSelectedRouteStage, iSelectedRouteStage);

        // Passes the change on through the listener mechanism inherited from ParamEditTab.
        notifyChangeListener();
        m_isUpdateIgnore = false;
    }//onApplyClicked

    /**
     * Drops every edit by reloading from the database through cfgToPanel, with the ignore flag
     * raised during the reload.
     */
    private void onCancelClicked()
    {
        m_xApplyButton.setEnabled(false);
        m_xCancelButton.setEnabled(false);

        m_isUpdateIgnore = true;
        cfgToPanel();
        m_isUpdateIgnore = false;
    }//onCancelClicked

    /**
     * Sets which buttons are enabled and which editor panels are visible from the current role,
     * route and stage selections and the stage table's row.
     */
    private void updateControlsState()
    {
        int iCurrentRouteStageIndex = m_xRouteStagesTable.getSelectedRow();

        m_xAddRouteStageButton.setEnabled(m_xSelectedRoute != null);
        // Removing a stage needs a selected route, a selected stage and a selected table row.
        m_xRemoveRouteStageButton.setEnabled((m_xSelectedRoute != null) &&
                                             (m_xSelectedRouteStage != null) &&
                                              (iCurrentRouteStageIndex != -1));
        // Up is enabled for rows 1 and higher, and down for every row except the last. With 3
        // stages, rows 0 and 1 can move down, and rows 1 and 2 can move up.
        m_xRouteStageUpButton.setEnabled((m_xSelectedRoute != null) &&
                                          (iCurrentRouteStageIndex > 0));
        // Short-circuiting means the route's stage list is looked up only once a route and a row
        // are both selected.
        m_xRouteStageDownButton.setEnabled((m_xSelectedRoute != null) &&
            				                (iCurrentRouteStageIndex != -1) &&
            				                 (iCurrentRouteStageIndex <
                                                  m_xDataHolder.getRoutesStagesMap()
                                                               .get(m_xSelectedRoute).size() - 1));
        m_xRemoveRoleButton.setEnabled(m_xSelectedRole != null);
        m_xRemoveRouteButton.setEnabled(m_xSelectedRoute != null);

        if (m_xSelectedRole == null)
        {
            m_xEditRolePanel.setVisible(false);
        }//if
        else
        {
            m_xEditRolePanel.setVisible(true);
            // The employee chooser is shown only for the ID_SET role type.
            m_xRoleEmpsCP.setVisible(GuestApplDataHolder.RoleType.ID_SET.equals(
                                (GuestApplDataHolder.RoleType)m_xRoleTypeCombo.getSelectedItem()));

            // checkboxes move up when the employees panel is hidden
            m_xRoleCanEditRulesCheck.setLocation(5, GuestApplDataHolder.RoleType.ID_SET.equals(
                      (GuestApplDataHolder.RoleType)m_xRoleTypeCombo.getSelectedItem()) ? 85 : 60);
            // Following the layout rows, ID_SET puts the checkboxes at y 85 and 110 below the
            // chooser at 60. Otherwise they take y 60 and 85.
            m_xRoleCanMoveBackCheck.setLocation(5, GuestApplDataHolder.RoleType.ID_SET.equals(
                      (GuestApplDataHolder.RoleType)m_xRoleTypeCombo.getSelectedItem()) ? 110 : 85);

        }//else

        m_xEditRoutePanel.setVisible(m_xSelectedRoute != null);
        m_xEditRouteStagePanel.setVisible(m_xSelectedRouteStage != null);

        // The role text field follows the stage selection here, so it blanks when no stage is
        // selected.
        showSelectedRoles();
    }//updateControlsState
    
    /**
     * Opens a multi-choice dialog over all roles, pre-checked with the stage's current roles. If
     * the dialog returns true, the stage's role list is replaced by the checked roles.
     */
    private void onChooseRolesClicked()
    {
        if (m_xSelectedRouteStage == null) return;
        
        // Parallel arrays: position i holds the id and the name of the i-th role, in role list
        // order.
        int[] roleIDs = new int[m_xDataHolder.getRoles().size()];
        String[] roleNames = new String[roleIDs.length];
        
        int iIndex = -1;
        for (GuestApplDataHolder.Role r : m_xDataHolder.getRoles())
        {
            iIndex++;
            
            roleIDs[iIndex] = r.id;
            roleNames[iIndex] = r.name;
        }//for
        
        OptionsChooserDialog xDlg =
            new OptionsChooserDialog((JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this),
                                     Common.getStr("ApplEditTab.RouteStage.SelectionRoles"),
                                     roleIDs, roleNames);
        
        // The stage's current role ids are passed to the dialog as the initial choice.
        Integer[] selectedRolesIDs = new Integer[m_xSelectedRouteStage.rolesList.size()];
        
        iIndex = -1;
        for (GuestApplDataHolder.Role r : m_xSelectedRouteStage.rolesList)
        {
            iIndex++;
            
            selectedRolesIDs[iIndex] = r.id;
        }//for
        
        // A false result leaves the stage's role list untouched.
        if (xDlg.execute(selectedRolesIDs))
        {
            m_xSelectedRouteStage.rolesList.clear();
            
            // Each returned id is matched by id against the role list, and the first match is
            // added. An id with no matching role adds nothing.
            for (int iRoleID : xDlg.getSelectedIdArray())
            {
                for (GuestApplDataHolder.Role r : m_xDataHolder.getRoles())
                {
                    if (r.id == iRoleID)
                    {
                        m_xSelectedRouteStage.rolesList.add(r);
                        
                        break;
                    }//if
                }//for r
            }//for iRoleID
            
            showSelectedRoles();
            
            // The role list is changed directly on the stage here, not through onApplyClicked, so
            // the change is only marked as pending.
            onParamsChanged();
        }//if
    }//onChooseRolesClicked
    
    /**
     * Writes the selected stage's role names into the read-only display field. With no stage
     * selected, the text and tooltip are cleared.
     */
    private void showSelectedRoles()
    {
        if (m_xSelectedRouteStage == null)
        {
            m_xRouteStageRolesField.setText(null);
            m_xRouteStageRolesField.setToolTipText(null);
            return;
        }//if
        
        StringBuilder sRolesSelectedSB = new StringBuilder();
            
        for (GuestApplDataHolder.Role r : m_xSelectedRouteStage.rolesList)
	    {
            // Roles "A", "B" and "C" give "A, B, C". No separator is added before the first name.
            if (!sRolesSelectedSB.toString().isEmpty()) sRolesSelectedSB.append(", ");//NON-NLS
            
            sRolesSelectedSB.append(r.name);
	    }//for
            
        String sRolesSelected = sRolesSelectedSB.toString();
        m_xRouteStageRolesField.setText(sRolesSelected);
        // The full list also becomes the tooltip, so names too long for the narrow field can still
        // be read. An empty list shows no tooltip.
        m_xRouteStageRolesField.setToolTipText(sRolesSelected.isEmpty() ? null : sRolesSelected);
    }//showSelectedRoles

}//ApplEditTab

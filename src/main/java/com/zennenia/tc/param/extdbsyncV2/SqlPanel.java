/*
 * Edits the SQL kind of external database sync source in a Swing panel: an ODBC connection string,
 * a table of typed queries, the column parameters of the selected query and three event-logging
 * checkboxes. cfgToPanel turns the source's stored queries into AbstractSqlQuery objects in the
 * queries list, and panelToCfg writes the string, the flags and each query back. Selecting a query
 * row fills the properties panel and copies that query's parameters into the params list.
 * Selecting a parameter row fills the column-name field and type combo, and user edits write
 * straight into the shown query or parameter before listeners are notified. validateContent posts
 * hints through the inherited hint manager, and the test buttons send the string, the query text
 * and the column names to the server and show its reply.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.Common;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.InfoTextDialog;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.dialogs.RequestWaitDialog;
import com.zennenia.tc.event.vars.CondVarDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.MaskFormatter;

/**
 * SQL-specific editor page; the hintManager field and notifyNotifierListeners come from
 * ExtDbSyncTypePanel, and user edits that change the configuration end by calling
 * notifyNotifierListeners.
 */
public class SqlPanel extends ExtDbSyncTypePanel
{
    /**
     * Kinds of query a source may hold; each constant builds its own AbstractSqlQuery subclass
     * through createQuery, and its position in the declaration fixes its numeric id, so reordering
     * constants changes what stored ids mean.
     */
    public enum SqlQueryType
    {
        GET_PERSONAL_DATA
        {
            @Override
            public AbstractSqlQuery createQuery() {
                return new GetAllDataSqlQuery();
            }
        },
        GET_PHOTO_BY_ID
        {
            @Override
            public AbstractSqlQuery createQuery() {
                return new GetPhotoByIdSqlQuery();
            }
        },
        GET_DB_VERSION
        {
            @Override
            public AbstractSqlQuery createQuery() {
                return new GetDbVersionSqlQuery();
            }
        },
        SET_KEY
        {
            @Override
            public AbstractSqlQuery createQuery() {
                return new SetKeySqlQuery();
            }
        },
        INSERT_EVENT
        {
            @Override
            public AbstractSqlQuery createQuery() {
                return new InsertPassSqlQuery();
            }
        },
        GET_OD
        {
            @Override
            public AbstractSqlQuery createQuery() { return new GetOdSqlQuery(); }
        },
        GET_RULES
        {
            @Override
            public AbstractSqlQuery createQuery() {
                return new GetRulesSqlQuery();
            }
        };

        /**
         * The visible label is a resource lookup keyed by the constant name, e.g. GET_OD reads
         * DBSyncParamEditTab.SqlQuery.Type.GET_OD; validateQueriesTable and
         * queryTypeComboItemSelected compare these labels, so two types sharing a label would be
         * treated as the same type.
         */
        @Override
        public String toString() {
            return Common.getStr("DBSyncParamEditTab.SqlQuery.Type." + name());
        }

        /**
         * Returns a new, empty query on each call; fillParamTypeCombo builds one only to read its
         * result columns and then drops it.
         */
        public abstract AbstractSqlQuery createQuery();

        /**
         * The constant name itself, the same text that SqlQueryType.valueOf accepts when
         * cfgToPanel rebuilds queries from the source.
         */
        public String getDbTypeString() {
            return name();
        }

        /**
         * One-based id from the declaration order: GET_PERSONAL_DATA is 1 and GET_RULES is 7.
         */
        public int getId() {
            return ordinal() + 1;
        }
        
        /**
         * Inverse of getId: id 3 reads values()[2], GET_DB_VERSION; 0 or anything above 7 throws
         * ArrayIndexOutOfBoundsException rather than returning null.
         */
        public static SqlQueryType getQueryTypeById(int queryId) {
            return values()[queryId - 1];
        }
    }
    
    /**
     * Backs queriesModel, and row i of queriesTable is queries.get(i), which the selection
     * listener relies on; the list is only changed in place because the model keeps this
     * reference.
     */
    private List<AbstractSqlQuery> queries = new ArrayList<AbstractSqlQuery>();
    /**
     * The query last loaded into the properties panel; queryTextChanged writes the text area into
     * the selected row's query only when it is this object.
     */
    private AbstractSqlQuery currentQuery = null;
    private SqlQueriesTableModel queriesModel = new SqlQueriesTableModel(queries);
    /**
     * Working copy of the selected query's parameters, shared with paramsModel by reference; it is
     * cleared and refilled on query selection and handed back to the query with setQueryParams
     * after adds and removes.
     */
    private List<SqlParam> params = new ArrayList<SqlParam>();
    /**
     * The parameter whose column name and type are on show; paramTypeComboItemSelected changes it
     * directly.
     */
    private SqlParam currentParam = null;
    private SqlParamsTableModel paramsModel = new SqlParamsTableModel(params);

    private JTextArea odbcString = null;
    private JScrollPane odbcScrollPane = null;

    private JPanel queriesPanel = null;
    private JPanel queriesTablePanel = null;
    private JTable queriesTable = null;
    private JScrollPane queriesTableScrollPane = null;
    private JPanel queriesPropertiesPanel = null;
    private JPanel eventParamsPanel = null;
    private JPanel noIdPanel = null;
    private JCheckBox useNoIdCheck = null;
    private JPanel usePassPanel = null;
    private JCheckBox usePassCheck = null;
    private JPanel useDenyPanel = null;
    private JCheckBox useDenyCheck = null;
    private FilterableComboBox queryTypeCombo = null;
    
    private JTextArea queryString = null;
    private JScrollPane queryStringScrollPane = null;
    private JButton varButton = null;
    private JButton queryTestButton = null;

    private JPanel queriesParamsPanel = null;
    private JPanel queriesParamsTablePanel = null;
    private JTable queriesParamsTable = null;
    private JScrollPane paramsScrollPane = null;
    private JPanel queriesParamsPropertiesPanel = null;
    private JTextField colNameField = null;
    private FilterableComboBox paramTypeCombo = null;
    /**
     * Set while code fills or selects paramTypeCombo itself, so its item listener does not take
     * those changes for a user choice.
     */
    private boolean suppressListeners = false;
    private JPanel departmentDelimiterPanel = null;
    private FlexibleTextField departmentDelimiterField = null;
    
    /**
     * Each hint object is created on first need and reused, so removeHint can later take out the
     * exact instance that addHint posted.
     */
    private Hint odbcTextHint = null;
    private Hint queriesTableHint = null;
    private Hint photoVersionHint = null;
    private Hint noKeyHint = null;
    
    /**
     * Starts true so the connection string draws a check warning until a test succeeds; user edits
     * set it back to true, and a successful connection or query test sets it false.
     */
    private boolean isOdbcStringChanged = true;
    /**
     * Id of the source last loaded by cfgToPanel, -1 before any; table selections are restored
     * only when the same id is loaded again.
     */
    private int sourceID = -1;
    /**
     * The source passed to cfgToPanel, read again by queryTypeComboItemSelected to reset the
     * event-logging checkboxes.
     */
    ExtDbSyncSourcesSnapshot.ExtDbSyncSource source = null;
    
    
    
    public SqlPanel()
    {
        super();
        init();
    }

    /**
     * Builds the ODBC row at the top and the queries area in the centre. initQueriesPanel must
     * come first, since initQueriesPropertiesPanel and initQueriesParamsPanel size their scroll
     * panes from queriesTableScrollPane and add themselves into panels built before them.
     */
    @Override
    protected void init()
    {
         
        setLayout(new BorderLayout());
        // The scroll panes use fixed preferred sizes computed from the panel's width, so each
        // resize recomputes them in panelResized.
        addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent e)
        {
            panelResized();
        }});
        
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        
        JPanel odbcLabelPanel = new JPanel();
        odbcLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        JLabel odbcLabel = new JLabel(Common.getStr("DBSyncParamEditTab.ODBCString"));
        odbcLabelPanel.add(odbcLabel);
        topPanel.add(odbcLabelPanel, BorderLayout.NORTH);
        JPanel odbcStringPanel = new JPanel();
        odbcStringPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        odbcString = new TextAreaWithContextMenu();
        odbcString.setText("");
        odbcString.setCaretPosition(0);
        odbcString.setLineWrap(true);
        odbcString.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                // Only typing while the area has focus counts as a change; the setText in
                // cfgToPanel normally runs without focus, so loading a source neither marks the
                // string as edited nor notifies listeners.
                if (odbcString.isFocusOwner())
                {
                    isOdbcStringChanged = true;
                    notifyNotifierListeners();
                }
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                if (odbcString.isFocusOwner())
                {
                    isOdbcStringChanged = true;
                    notifyNotifierListeners();
                }
            }

            // Attribute changes carry no text edit for a plain text area, so nothing is done here.
            @Override
            public void changedUpdate(DocumentEvent e)
            {

            }
        });
        odbcScrollPane = new JScrollPane(odbcString);

        JButton odbcTest = new JButton(Common.getStr("DBSyncParamEditTab.ODBCTest"));
        odbcTest.setPreferredSize(new Dimension(90,35));
        odbcTest.setFocusPainted(false);
        odbcTest.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // false sends test type 0, a connection check with no query text.
                onTestButtonClick(false);
            }

        });

        odbcStringPanel.add(odbcScrollPane);
        odbcStringPanel.add(odbcTest);
        topPanel.add(odbcStringPanel, BorderLayout.CENTER);
        add(topPanel, BorderLayout.NORTH);

        initQueriesPanel();
        initQueriesPropertiesPanel();
        initQueriesParamsPanel();
        
        // The parameter properties panel is built only once; a later call just shows it again.
        if (queriesParamsPropertiesPanel == null)
            initQueriesParamsPropertiesPanel();
        else
        {
            queriesParamsPropertiesPanel.setVisible(true);
            queriesParamsPropertiesPanel.revalidate();
        }
    }

    private void initQueriesPanel()
    {
        queriesPanel = new JPanel();
        queriesPanel.setLayout(new BorderLayout());
        queriesPanel.setBorder(new TitledBorder(Common.getStr("DBSyncParamEditTab.SqlQueryBorder")));

        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        JButton addQueryButton = new JButton("+");
        addQueryButton.setPreferredSize(new Dimension(50, 20));
        addQueryButton.setFocusPainted(false);
        JButton removeQueryButton = new JButton("-");
        removeQueryButton.setPreferredSize(new Dimension(50, 20));
        removeQueryButton.setFocusPainted(false);
        buttonsPanel.add(addQueryButton);
        buttonsPanel.add(removeQueryButton);
        queriesPanel.add(buttonsPanel, BorderLayout.NORTH);

        queriesTablePanel = new JPanel();
        queriesTablePanel.setLayout(new BorderLayout());
        queriesTable = new JTable(queriesModel);
        queriesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        queriesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent arg0)
            {
                // Ignore intermediate events while a selection is still being dragged; act once it
                // settles.
                if (arg0.getValueIsAdjusting())
                    return;

                int selectedRow = queriesTable.getSelectedRow();
                // Nothing selected, for example after a removal: hide the query properties and
                // leave the lists as they are.
                if (selectedRow == -1)
                {
                    if (queriesPropertiesPanel != null)
                        queriesPropertiesPanel.setVisible(false);
                    return;
                }

                AbstractSqlQuery q = queries.get(selectedRow);
                // Build the properties panel on first use, otherwise just show it.
                if (queriesPropertiesPanel == null)
                    initQueriesPropertiesPanel();
                else
                    queriesPropertiesPanel.setVisible(true);
                // Setting the combo can fire its action listener, queryTypeComboItemSelected,
                // which returns early here because the row's query already has this label, though
                // it first reloads the checkboxes from the loaded source.
                queryTypeCombo.setSelectedItem(q.getType());
                // Refills the parameter type choices with the result columns of the selected query
                // type.
                fillParamTypeCombo();
                queryString.setText(q.getQueryString());
                currentQuery = q;
                // GET_PHOTO_BY_ID, SET_KEY and INSERT_EVENT get the variables button; the other
                // four types can be run with the query test button instead.
                if (q.getType() != SqlQueryType.GET_PHOTO_BY_ID && q.getType() != SqlQueryType.SET_KEY && q.getType() != SqlQueryType.INSERT_EVENT)
                {
                    queryTestButton.setEnabled(true);
                    varButton.setEnabled(false);
                }
                else
                {
                    queryTestButton.setEnabled(false);
                    varButton.setEnabled(true);
                }

                // INSERT_EVENT shows the logging checkboxes in the CENTER slot instead of the
                // parameter table; in the else branch the remove follows the add, and BorderLayout
                // only clears its centre slot when the removed component still holds it, so the
                // parameter panel stays in place.
                if (q.getType() == SqlQueryType.INSERT_EVENT)
                {
                    queriesPropertiesPanel.remove(queriesParamsPanel);
                    queriesPropertiesPanel.add(eventParamsPanel, BorderLayout.CENTER);
                }
                else
                {
                    queriesPropertiesPanel.add(queriesParamsPanel, BorderLayout.CENTER);
                    queriesPropertiesPanel.remove(eventParamsPanel);
                }
                // Lays the properties panel out again after the swap.
                queriesPropertiesPanel.updateUI();
                // SET_KEY and INSERT_EVENT have no column parameters, so the table is hidden and
                // params keeps whatever it held before.
                if (q.getType() != SqlQueryType.SET_KEY && q.getType() != SqlQueryType.INSERT_EVENT)
                {
                    if (queriesParamsPanel == null)
                        initQueriesParamsPanel();
                    else
                        queriesParamsPanel.setVisible(true);

                    // Cleared and refilled in place rather than reassigned, because paramsModel
                    // was built around this same list object.
                    params.clear();
                    params.addAll(q.getQueryParams());

                    paramsModel.fireTableDataChanged();
                    // No parameter is selected in the new list, so its properties are hidden.
                    if (queriesParamsPropertiesPanel != null)
                        queriesParamsPropertiesPanel.setVisible(false);
                }
                else if (queriesParamsPanel != null)
                        queriesParamsPanel.setVisible(false);
            }
        });
        // The table sits in a plain panel inside the scroll pane rather than as its viewport, so
        // Swing does not install the column header.
        queriesTablePanel.add(queriesTable);
        // Initial width 250; panelResized later sets the scroll pane to a quarter of the panel's
        // width.
        queriesTablePanel.setPreferredSize(new Dimension(250, 10));
        queriesTableScrollPane = new JScrollPane(queriesTablePanel);
        queriesPanel.add(queriesTableScrollPane, BorderLayout.WEST);

        addQueryButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent arg0)
            {
                onAddQueryButtonClick();
            }
        });
        
        removeQueryButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent arg0)
            {
                onRemoveQueryButtonClick();
            }
        });
        
        add(queriesPanel, BorderLayout.CENTER);
    }


    /**
     * Builds the query type combo, the query text area with its variables and test buttons, and
     * eventParamsPanel with the three logging checkboxes, which is only put in view for
     * INSERT_EVENT queries. Ends by building the parameter panel into this panel's centre.
     */
    private void initQueriesPropertiesPanel()
    {
        queriesPropertiesPanel = new JPanel();
        queriesPropertiesPanel.setLayout(new BorderLayout());
        
        usePassPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        usePassCheck = new JCheckBox(Common.getStr("DBSyncParamEditTab.UsePass"));
        usePassCheck.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Checkbox state is not copied anywhere on click; panelToCfg reads it when saving,
                // so this only tells listeners something changed.
                notifyNotifierListeners();
            }
        });
        usePassPanel.add(usePassCheck);
        
        useDenyPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        useDenyCheck = new JCheckBox(Common.getStr("DBSyncParamEditTab.UseDeny"));
        useDenyCheck.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e) 
            {
                notifyNotifierListeners();
            }
        });
        useDenyPanel.add(useDenyCheck);
        
        noIdPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        useNoIdCheck = new JCheckBox(Common.getStr("DBSyncParamEditTab.UseNoId"));
        useNoIdCheck.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e) 
            {
                notifyNotifierListeners();
            }
        });
        noIdPanel.add(useNoIdCheck);
        
        // Holder of fixed 20 by 20 size with no layout manager, keeping the help button's slot in
        // the row at a set size beside the checkbox.
        JPanel useNoIdHelpPanel = new JPanel(null);
        useNoIdHelpPanel.setPreferredSize(new Dimension(20, 20));
        noIdPanel.add(useNoIdHelpPanel);
        HelpButton useNoIdHelpButton = new HelpButton(Common.getStr("DBSyncParamEditTab.UseNoId.Help"));
        useNoIdHelpPanel.add(useNoIdHelpButton);
        
        // BoxLayout stretches children up to their maximum size, so capping the rows at 30 pixels
        // high stops them from filling the panel's height.
        usePassPanel.setMaximumSize(new Dimension(500,30));
        useDenyPanel.setMaximumSize(new Dimension(500, 30));
        noIdPanel.setMaximumSize(new Dimension(500, 30));
        usePassPanel.setAlignmentX(LEFT_ALIGNMENT);
        useDenyPanel.setAlignmentX(LEFT_ALIGNMENT);
        noIdPanel.setAlignmentX(LEFT_ALIGNMENT);
        
        eventParamsPanel = new JPanel();
        eventParamsPanel.setLayout(new BoxLayout(eventParamsPanel, BoxLayout.PAGE_AXIS));
        
        // BoxLayout ignores the BorderLayout.CENTER constraint; the three rows simply stack top to
        // bottom in the order added.
        eventParamsPanel.add(usePassPanel, BorderLayout.CENTER);
        eventParamsPanel.add(useDenyPanel, BorderLayout.CENTER);
        eventParamsPanel.add(noIdPanel, BorderLayout.CENTER);        
        
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());

        JPanel typePanel = new JPanel();
        typePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        JLabel typeLabel = new JLabel(Common.getStr("DBSyncParamEditTab.SqlQuery.Type"));
        typePanel.add(typeLabel);
        queryTypeCombo = new FilterableComboBox();
        // All seven types are offered in declaration order.
        for (SqlQueryType type : SqlQueryType.values())
            queryTypeCombo.addItem(type);
        // The action listener can fire on user choices and on programmatic setSelectedItem calls
        // alike, so queryTypeComboItemSelected has to cope with both.
        queryTypeCombo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent arg0)
            {
                queryTypeComboItemSelected();
            }
        });
        typePanel.add(queryTypeCombo);
        
        topPanel.add(typePanel, BorderLayout.NORTH);

        JPanel queryTextPanel = new JPanel();
        queryTextPanel.setLayout(new BorderLayout());
        JLabel queryTextLabel = new JLabel(Common.getStr("DBSyncParamEditTab.SqlQuery.QueryText"));
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        labelPanel.add(queryTextLabel);
        queryTextPanel.add(labelPanel, BorderLayout.NORTH);
        queryString = new TextAreaWithContextMenu();
        queryString.setLineWrap(true);
        queryString.setText("");
        queryString.setCaretPosition(0);
        queryString.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                queryTextChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                queryTextChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e)
            {
            }
        });
        queryStringScrollPane = new JScrollPane(queryString);
        // Width is the panel's width less the queries table and 145 pixels for the buttons; before
        // the first layout both widths are 0, so the usable size only arrives through
        // panelResized.
        queryStringScrollPane.setPreferredSize(new Dimension(getWidth() - queriesTableScrollPane.getWidth() - 145, 62));
        queryStringScrollPane.setSize(new Dimension(getWidth() - queriesTableScrollPane.getWidth() - 145, 62));
        JPanel textAreaPanel = new JPanel();
        textAreaPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        textAreaPanel.add(queryStringScrollPane);        
        queryTextPanel.add(textAreaPanel, BorderLayout.SOUTH);
        
        topPanel.add(queryTextPanel, BorderLayout.SOUTH);
        
        queriesPropertiesPanel.add(topPanel, BorderLayout.NORTH);
        JPanel buttonPanel = new JPanel();
        // Vertical gap of 5 between the variables button on top and the test button below.
        buttonPanel.setLayout(new BorderLayout(0, 5));
        
        varButton = new JButton(Common.getStr("ActionEditor.HttpRequest.Params.Vars"));
        varButton.setPreferredSize(new Dimension(110, 26));
        
        varButton.setFocusPainted(false);
        varButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onVarButtonClick();
            }
        });
        buttonPanel.add(varButton, BorderLayout.NORTH);
        queryTestButton = new JButton(Common.getStr("DBSyncParamEditTab.ODBCTest"));
        queryTestButton.setPreferredSize(new Dimension(110, 26));
        queryTestButton.setSize(queryTestButton.getPreferredSize());
        
        queryTestButton.setFocusPainted(false);
        queryTestButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // true sends test type 2, or 3 for GET_RULES, with the query text and the
                // parameter column names.
                onTestButtonClick(true);
            }
        });
        buttonPanel.add(queryTestButton, BorderLayout.SOUTH);
        textAreaPanel.add(buttonPanel);

        // Goes into the CENTER slot of the queries panel, beside the queries table on the WEST.
        queriesPanel.add(queriesPropertiesPanel, BorderLayout.CENTER);
        
        initQueriesParamsPanel();
    }

    /**
     * Builds the parameter table with its add and remove buttons and places it in the CENTER of
     * queriesPropertiesPanel, so that panel and queriesTableScrollPane must already exist.
     */
    private void initQueriesParamsPanel()
    {
        queriesParamsPanel = new JPanel();
        queriesParamsPanel.setLayout(new BorderLayout());
        queriesParamsPanel.setBorder(new TitledBorder(Common.getStr("DBSyncParamEditTab.SqlQuery.Params.Title")));

        JPanel queriesParamsButtonsPanel = new JPanel();
        queriesParamsButtonsPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        JButton addParamButton = new JButton("+");
        addParamButton.setPreferredSize(new Dimension(50, 20));
        addParamButton.setFocusPainted(false);
        addParamButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onAddParamButtonClick();
            }
        });
        JButton removeParamButton = new JButton("-");
        removeParamButton.setPreferredSize(new Dimension(50, 20));
        removeParamButton.setFocusPainted(false);
        removeParamButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onRemoveParamButtonClick();
            }
        });

        queriesParamsButtonsPanel.add(addParamButton);
        queriesParamsButtonsPanel.add(removeParamButton);
        queriesParamsPanel.add(queriesParamsButtonsPanel, BorderLayout.NORTH);

        queriesParamsTablePanel = new JPanel();
        queriesParamsTablePanel.setLayout(new BorderLayout());
        queriesParamsTable = new JTable(paramsModel);
        queriesParamsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        queriesParamsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent arg0)
            {
                // Held true while the combo and fields below are set from the selected parameter,
                // so paramTypeComboItemSelected does not run for these programmatic selections.
                suppressListeners = true;
                int selectedRow = queriesParamsTable.getSelectedRow();
                // No parameter selected: hide its properties.
                if (selectedRow == -1)
                {
                    if (queriesParamsPropertiesPanel != null)
                        queriesParamsPropertiesPanel.setVisible(false);
                    return;
                }

                queriesParamsPropertiesPanel.setVisible(true);
                queriesParamsPropertiesPanel.revalidate();
                SqlParam p = params.get(selectedRow);
                // The field shows the parameter's toString, the same form colNameFieldTextChanged
                // compares against.
                colNameField.setText(p.toString());
                currentParam = p;
                // Hidden by default; only the DEPARTMENT branch below shows it.
                if (departmentDelimiterPanel != null)
                    departmentDelimiterPanel.setVisible(false);
                // Side parameters are listed as SideParamType objects, so the one whose index in
                // the PERSONAL table matches the stored id is selected, not the SIDEPARAM
                // constant.
                if (p.getParamType() == ColumnParamType.SIDEPARAM)
                    paramTypeCombo.setSelectedItem(SideParamTypesHolder.get().getParamByIdx(SideParamType.TableId.PERSONAL, p.getSideparamId()));
                else if (p.getParamType() == ColumnParamType.DEPARTMENT)
                {
                    // DEPARTMENT also shows the delimiter field, built on first need and loaded
                    // with the parameter's stored delimiter.
                    paramTypeCombo.setSelectedItem(ColumnParamType.DEPARTMENT);
                    if (departmentDelimiterPanel == null)
                        initDeptsDelimiterPanel();
                    else
                        departmentDelimiterPanel.setVisible(true);
                    departmentDelimiterField.setText(p.getDeptsDelimiter());
                }
                else
                    paramTypeCombo.setSelectedItem(p.getParamType());
                
                // Lay the whole panel out again after the visibility changes above.
                updateUI();
                suppressListeners = false;
            }
        });
        queriesParamsTablePanel.add(queriesParamsTable);

        paramsScrollPane = new JScrollPane(queriesParamsTablePanel);
         paramsScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Width is the panel less the queries table and 340 pixels kept for the properties column;
        // panelResized recomputes it.
        paramsScrollPane.setPreferredSize(new Dimension(getWidth() - queriesTableScrollPane.getWidth() - 340, 130));
        paramsScrollPane.setSize(new Dimension(getWidth() - queriesTableScrollPane.getWidth() - 340, 130));

        paramsScrollPane.getVerticalScrollBar().setUnitIncrement(17);
        queriesParamsPanel.add(paramsScrollPane, BorderLayout.WEST);
        // Goes into the CENTER of the query properties panel, below the type and text rows in
        // NORTH.
        queriesPropertiesPanel.add(queriesParamsPanel, BorderLayout.CENTER);
    }

    /**
     * Builds the column name field and parameter type combo beside the parameter table; it adds
     * itself to queriesParamsPanel, so that panel must be built first.
     */
    private void initQueriesParamsPropertiesPanel()
    {
        queriesParamsPropertiesPanel = new JPanel();
        queriesParamsPropertiesPanel.setLayout(new BorderLayout());
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());

        JPanel colNamePanel = new JPanel();
        colNamePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        JLabel colNameLabel = new JLabel(Common.getStr("DBSyncParamEditTab.SqlQuery.Params.ColName"));
        colNameLabel.setPreferredSize(new Dimension(60, 20));
        colNamePanel.add(colNameLabel);
        colNameField = new TextFieldWithContextMenu();
        colNameField.setPreferredSize(new Dimension(235, 20));
        colNameField.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                colNameFieldTextChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                colNameFieldTextChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e)
            {
            }
        });
        colNamePanel.add(colNameField);

        JPanel paramTypePanel = new JPanel();
        paramTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        JLabel paramTypeLabel = new JLabel(Common.getStr("DBSyncParamEditTab.SqlQuery.Params.Type"));
        paramTypeLabel.setPreferredSize(new Dimension(60, 25));
        paramTypePanel.add(paramTypeLabel);
        paramTypeCombo = new FilterableComboBox();
        paramTypeCombo.setPreferredSize(new Dimension(235, 25));
        // An item change fires a DESELECTED and a SELECTED event; only SELECTED is handled, and
        // only when suppressListeners is clear.
        paramTypeCombo.addItemListener((e) -> 
        {
           
            if (!suppressListeners && e.getStateChange() == ItemEvent.SELECTED)
                paramTypeComboItemSelected();
        });
        paramTypePanel.add(paramTypeCombo);

        topPanel.add(colNamePanel, BorderLayout.NORTH);
        topPanel.add(paramTypePanel, BorderLayout.SOUTH);

        queriesParamsPropertiesPanel.add(topPanel, BorderLayout.NORTH);
        queriesParamsPanel.add(queriesParamsPropertiesPanel, BorderLayout.CENTER);

        queriesParamsPropertiesPanel.validate();
    }
    
    /**
     * Lists the result columns of a throwaway query of the currently chosen type as parameter type
     * choices. suppressListeners covers the removals and additions, which can change the
     * selection, and a null type leaves the combo empty.
     */
    private void fillParamTypeCombo()
    {
        suppressListeners = true;
        Vector<Object> resultColumns = null;
        SqlQueryType queryType = (SqlQueryType) queryTypeCombo.getSelectedItem();
        
        if ( queryType != null )
        {
            AbstractSqlQuery query = queryType.createQuery();
            resultColumns = query.getResultColumns();
        }
        
        paramTypeCombo.removeAllItems();
        
        if ( resultColumns != null )
            for (Object item : resultColumns)
                paramTypeCombo.addItem(item);
        // Index -1 clears the selection so no type looks chosen until a parameter row is picked.
        paramTypeCombo.setSelectedIndex(-1);
        
        suppressListeners = false;
    }
    
    /**
     * Builds the one-character delimiter field for DEPARTMENT parameters and adds it to the CENTER
     * of the parameter properties panel, under the column name and type rows.
     */
    private void initDeptsDelimiterPanel() {
        departmentDelimiterPanel = new JPanel();
        departmentDelimiterPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        JLabel departmentDelimiterLabel = new JLabel(Common.getStr("DBSyncParamEditTab.SqlQuery.Params.DepartmentsDelimiter"));
        departmentDelimiterPanel.add(departmentDelimiterLabel);
        MaskFormatter splitFormatter = null;
        char depSplitter = ',';

        try {
            // The mask * takes exactly one character of any kind; the placeholder comma is shown
            // while that position is unfilled.
            splitFormatter = new MaskFormatter("*");
            splitFormatter.setPlaceholderCharacter(depSplitter);
        } catch (Exception xE) {
            // The MaskFormatter constructor declares a ParseException; any failure is reported
            // through Common.fatalError.
            Common.fatalError(MainWindow.get(), "During MaskFormatter creation: " + xE);
        }
        
        Font f = departmentDelimiterLabel.getFont().deriveFont(Font.BOLD);
        departmentDelimiterField = new FlexibleTextField(splitFormatter);

        departmentDelimiterField.setCycleSelectionMode(true);
        departmentDelimiterField.setFont(f);
        departmentDelimiterField.setPreferredSize(new Dimension(20, 20));

        departmentDelimiterPanel.add(departmentDelimiterField);
        
        departmentDelimiterField.getDocument().addDocumentListener(new DocumentListener() 
        {
            @Override
            public void insertUpdate(DocumentEvent e) 
            {
                // Only user typing in the focused field is copied, so the setText done when a
                // parameter is selected does not write back.
                if ( !departmentDelimiterField.hasFocus() )
                    return;
                if ( queriesParamsTable.getSelectedRow() == -1 )
                    return;
                // Column 0 of the parameter table yields the SqlParam itself, as the casts here
                // and elsewhere assume.
                SqlParam p = (SqlParam) queriesParamsTable.getValueAt( queriesParamsTable.getSelectedRow(), 0 );
                
                // Avoids notifying when the text already matches the stored delimiter.
                if ( !departmentDelimiterField.getText().equals( p.getDeptsDelimiter() ) )
                {
                    p.setDeptsDelimiter( departmentDelimiterField.getText() );
                    notifyNotifierListeners();
                }
            }

            // Deletions are not copied to the parameter; only inserted text updates it.
            @Override
            public void removeUpdate(DocumentEvent e) {}

            @Override
            public void changedUpdate(DocumentEvent e) {}
        });

        queriesParamsPropertiesPanel.add(departmentDelimiterPanel, BorderLayout.CENTER);
    }

    /**
     * Loads a source into the panel. Selections in both tables are captured before the query list
     * is rebuilt, and they are restored only when the same source id is loaded again and the row
     * indexes are still in range. An empty ODBC string or a source without queries returns early,
     * leaving the table empty, the checkboxes untouched and sourceID unchanged.
     */
    @Override
    public void cfgToPanel(ExtDbSyncSourcesSnapshot.ExtDbSyncSource src)
    {
        source = src;
        // Read before queries.clear, which would otherwise lose the selection.
        int QuerySelectedRow = queriesTable != null ? queriesTable.getSelectedRow() : -1;
        int queriesParamsTableRow = queriesParamsTable != null ? queriesParamsTable.getSelectedRow() : -1;
        String s;
        
        s = source.SQL_odbcstring;

        queries.clear();
        queriesPropertiesPanel.setVisible(false);
        odbcString.setText(s);
        // With an empty string no stored queries are loaded at all, even if the source has some.
        if ("".equals(s))
        {
            queriesModel.fireTableDataChanged();
            return;
        }
        
        if ( source.sqlQueries.size() == 0 )
        {
            queriesModel.fireTableDataChanged();
            return;
        }
        
        for (ExtDbSyncSourcesSnapshot.ExtQuery qr : source.sqlQueries)
        {
            int queryID = qr.id;
            String queryText = qr.text; 
            // The stored type must match a constant name exactly; valueOf throws
            // IllegalArgumentException for any other text and NullPointerException for null.
            AbstractSqlQuery q = SqlQueryType.valueOf(qr.type).createQuery();
            // The query reads its own text and its share of the source's data from source; the
            // hint manager is attached after loading.
            q.load(queryID, queryText, source);
            queries.add(q);
            q.setHintManager(hintManager);
        }
        queriesModel.fireTableDataChanged();
        
        // Builds the properties panel if it does not exist, since the checkboxes below live in it.
        if (queriesPropertiesPanel == null)
            initQueriesPropertiesPanel();

        // Flags are stored as ints: only 1 checks a box, and any other value leaves it clear.
        useNoIdCheck.setSelected(source.SQL_log_usenoid == 1);
        usePassCheck.setSelected(source.SQL_log_usePass == 1);
        useDenyCheck.setSelected(source.SQL_log_useDeny == 1);
        
        notifyNotifierListeners();
        // Selecting the query row fires the selection listener, which refills params; only after
        // that can the old parameter row be checked against the new row count. Example: reloading
        // the same source with query row 1 and parameter row 2 selected restores both if that
        // query still has at least three parameters.
        if (sourceID == source.id && QuerySelectedRow > -1 && QuerySelectedRow < queriesTable.getRowCount()) {
            queriesTable.setRowSelectionInterval(QuerySelectedRow, QuerySelectedRow);
            if (queriesParamsTableRow > -1 && queriesParamsTableRow < queriesParamsTable.getRowCount())
                queriesParamsTable.setRowSelectionInterval(queriesParamsTableRow, queriesParamsTableRow);
        }
        sourceID = source.id;
    }

    /**
     * Writes the panel into a source. The query and result lists are emptied first so each query's
     * save starts from empty lists instead of adding to what an earlier save left.
     */
    @Override
    public void panelToCfg(ExtDbSyncSourcesSnapshot.ExtDbSyncSource src)
    {
        src.SQL_odbcstring = odbcString.getText();
        // The checkboxes are null only if the properties panel was never built; then the stored
        // flags are left as they were.
        if ( useNoIdCheck != null )
            src.SQL_log_usenoid = useNoIdCheck.isSelected() ? 1 : 0;
        if ( usePassCheck != null )
            src.SQL_log_usePass = usePassCheck.isSelected() ? 1 : 0;
        if ( useDenyCheck != null )
            src.SQL_log_useDeny = useDenyCheck.isSelected() ? 1 : 0;
        src.sqlQueries.clear();
 
        src.sqlResults.clear();

        for (AbstractSqlQuery q : queries)
        {
            q.save(src);
        }
    }

    @Override
    public boolean validateContent()
    {
        // All hints go first, so only problems found in this pass remain shown.
        hintManager.removeHints();
        // Non-short-circuit & runs both checks even when the first fails, so both sets of hints
        // are posted; the loop's &= does the same for every query.
        boolean result = validateOdbcString() & validateQueriesTable();
        
        for (AbstractSqlQuery q : queries)
            result &= q.validate();
        return result;
    }

    /**
     * Returns true with no hint when no hint manager is set or the string is unchanged since the
     * last successful test; an empty string gives an error and false; any other untested string
     * passes with a warning asking for a test.
     */
    private boolean validateOdbcString()
    {
        if (odbcTextHint == null)
            odbcTextHint = new Hint();
        
        if (hintManager == null)
            return true;
        
        hintManager.removeHint(odbcTextHint);
        
        if ( !isOdbcStringChanged )
        {
            hintManager.removeHint(odbcTextHint);
            return true;
        }

        if ( "".equals(odbcString.getText()))
        {
            if ( odbcTextHint == null )
                odbcTextHint = new Hint();
            odbcTextHint.setHintLevel(Hint.HintLevel.ERROR);
            hintManager.addHint(odbcTextHint);
            odbcTextHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.OdbcString.Empty"));
            updateUI();
            return false;
        }

        odbcTextHint.setHintLevel(Hint.HintLevel.WARNING);
        hintManager.addHint(odbcTextHint);
        odbcTextHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.OdbcString.Check"));                
        updateUI();
        return true;
    }

    /**
     * Checks the query set as a whole: at least one query, no two with the same type label, a
     * GET_PERSONAL_DATA query, a GET_PHOTO_BY_ID query when GET_PERSONAL_DATA returns a photo
     * version, and a key column whenever SET_KEY is present. The first three checks share
     * queriesTableHint, so later failures overwrite earlier text: with no queries at all, the
     * GET_PERSONAL_DATA check also fails and its message is the one left.
     */
    private boolean validateQueriesTable()
    {
        boolean result = true;
        // Without a hint manager, or before the table exists, nothing is checked and the result is
        // true.
        if (hintManager == null || queriesTable == null)
            return result;
        else
            hintManager.removeHint( queriesTableHint );
        
        if ( queriesTable.getRowCount() == 0 )
        {
            if ( queriesTableHint == null )
                queriesTableHint = new Hint();
            queriesTableHint.setHintLevel(Hint.HintLevel.ERROR);
            hintManager.addHint( queriesTableHint );
            queriesTableHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.NoQueries"));
            queriesTableHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.NoQueries.Help"));                
            // With no queries the photo hint is dropped as well.
            hintManager.removeHint( photoVersionHint );
            updateUI();
            result &= false;
        }
        
        boolean isGelAllDataQueryExist = false;
        boolean isPhotoVersionReturns = false;
        boolean isGetPhotoByIdQueryExist = false;
        boolean isSetKeyQueryExist = false;
        boolean isKeyReturns = false;
        List<String> queriesList = new ArrayList<>();
        
        for ( AbstractSqlQuery q : queries  )
        {
            if ( q.getType() == SqlQueryType.GET_PERSONAL_DATA )
            {
                isGelAllDataQueryExist = true;
                // Only GET_PERSONAL_DATA parameters decide whether a photo version, or a KEY_DEC,
                // KEY_HEX or KEY_W26 column, is returned.
                for ( SqlParam p : q.getQueryParams() )
                {
                    if ( p.getParamType() == ColumnParamType.PHOTO_VERSION )
                        isPhotoVersionReturns = true;
                    if ( p.getParamType() == ColumnParamType.KEY_DEC || p.getParamType() == ColumnParamType.KEY_HEX || p.getParamType() == ColumnParamType.KEY_W26 )
                        isKeyReturns = true;
                }
            }
            if ( q.getType() == SqlQueryType.GET_PHOTO_BY_ID )
                isGetPhotoByIdQueryExist = true;   
            if ( q.getType() == SqlQueryType.SET_KEY )
                isSetKeyQueryExist = true;
            queriesList.add( q.getType().toString() );
        }
     
        // A set drops repeated labels, so a shorter set means at least two queries share a type:
        // labels [A, B, A] give a set of 2 against a list of 3.
        ArrayList<String> resultQueriesList = new ArrayList<>(new HashSet<>(queriesList));
        Collections.sort(resultQueriesList);
        if ( resultQueriesList.size() < queriesList.size() )
        {
            if ( queriesTableHint == null )
                queriesTableHint = new Hint();
            queriesTableHint.setHintLevel(Hint.HintLevel.ERROR);
            hintManager.addHint( queriesTableHint );
            queriesTableHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.QueriesWithSameTypes"));
            queriesTableHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.QueriesWithSameTypes.Help"));                
            updateUI();
            result &= false;
        }
        
        if ( !isGelAllDataQueryExist )
        {
            if ( queriesTableHint == null )
                queriesTableHint = new Hint();
            queriesTableHint.setHintLevel(Hint.HintLevel.ERROR);
            hintManager.addHint( queriesTableHint );
            queriesTableHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.NoGetAllDataQuery"));
            queriesTableHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.NoQueries.Help"));                
            updateUI();
            result &= false;
        }
        
        // A photo version returned with no GET_PHOTO_BY_ID query is an error; the reverse case
        // below is only a warning and does not fail validation.
        if ( isPhotoVersionReturns && ! isGetPhotoByIdQueryExist )
        {
            if ( photoVersionHint == null )
                photoVersionHint = new Hint();
            photoVersionHint.setHintLevel(Hint.HintLevel.ERROR);
            hintManager.addHint( photoVersionHint );
            photoVersionHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.NoGetPhotoByIdQuery"));
            photoVersionHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.NoGetPhotoByIdQuery.Help"));            
            result &= false;
        }
        else if ( !isPhotoVersionReturns && isGetPhotoByIdQueryExist )
        {
            if ( photoVersionHint == null )
                photoVersionHint = new Hint();
            photoVersionHint.setHintLevel(Hint.HintLevel.WARNING);
            hintManager.addHint( photoVersionHint );
            photoVersionHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetPhoto.IncorrectGetAllDataQuery"));
            photoVersionHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetPhoto.IncorrectGetAllDataQuery.Help"));                                      
        }
        else
            hintManager.removeHint( photoVersionHint );
        
        // SET_KEY needs GET_PERSONAL_DATA to return a key column; without one it is an error.
        if ( isSetKeyQueryExist && !isKeyReturns )
        {
            if ( noKeyHint == null )
                noKeyHint = new Hint();
            noKeyHint.setHintLevel( Hint.HintLevel.ERROR );
            hintManager.addHint( noKeyHint );
            noKeyHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.SetKey.IncorrectGetAllDataQuery"));
            noKeyHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.SetKey.IncorrectGetAllDataQuery.Help"));
            result &= false;
        }
        else
            hintManager.removeHint( noKeyHint );
        
        return result;
    }

    @Override
    public void setHintManager( HintManager hintManager )
    {
        this.hintManager = hintManager;
    }

    /**
     * Withdraws the panel's four hints and those of every query in the list.
     */
    @Override
    public void removeHints()
    {
        hintManager.removeHint( odbcTextHint );
        hintManager.removeHint( queriesTableHint );
        hintManager.removeHint( photoVersionHint );
        hintManager.removeHint( noKeyHint );
        
        for ( AbstractSqlQuery q : queries )
            q.removeHints();
    }

    @Override
    public ExtDbType getType()
    {
        return ExtDbType.SQL;
    }

    
    /**
     * Runs an ODBC test on the server through RequestWaitDialog, reading its reply right after
     * start. The request holds the test type, the connection string, the query text, a date column
     * name and the parameter column names closed by an empty string. The reply starts with an int,
     * 0 for success; on failure it carries a row count and then text, status and native error
     * triplets until an empty text, all shown in one dialog; a successful query test reports a row
     * count.
     */
    private void onTestButtonClick(boolean testQuery)
    {
        // Test type codes sent to the server; 0, the connection-only test, is the starting value
        // of type below.
        final int QUERY_TEST_ID = 2;
        final int GET_RULES_TEST_ID = 3;
        
        int type = 0;
        String lexColumnName = "";
        String text;
        String status;
        int nativeError;
        ArrayList<String> columns = new ArrayList<>();
        
        if ( testQuery )
        {
            SqlQueryType sqlQueryType = (SqlQueryType) queryTypeCombo.getSelectedItem();
            // Column names come from params, the working copy of the selected query's parameters,
            // in table order.
            for ( SqlParam p : params )
                columns.add( p.getColumnName() );
            
            if ( sqlQueryType == SqlQueryType.GET_RULES )
            {
                type = GET_RULES_TEST_ID;
                // If there are several DATE parameters the last one wins; its column name is sent
                // as the date column.
                for ( SqlParam p : params )
                    if ( p.getParamType() == ColumnParamType.DATE )
                        lexColumnName = p.getColumnName();
                // A GET_RULES test cannot run without a DATE column, so the user is told and
                // nothing is sent.
                if ( lexColumnName.length() < 1 )
                {
                    Common.info((JDialog)SwingUtilities.getAncestorOfClass( JDialog.class, this ),
                        Common.getStr("DBSyncParamEditTab.Tests.Odbc.GetRulesReqDate"));
                    return;
                }
            }
            else
                type = QUERY_TEST_ID;
        }
        
        Message request = new Message();
        
        try
        {
            request.putRequestHeader(ServerProtocol.GATE_ODBCTEST_REQUEST);
            request.putInt( type );
            request.putStr( odbcString.getText() );
            // A connection-only test sends empty query text.
            request.putStr( type == 0 ? "" : queryString.getText() );
            request.putStr( lexColumnName );
            for (String s : columns )
                request.putStr(s);
            // Empty string marks the end of the column list.
            request.putStr("");
        }
        catch (Exception ex) 
        {
            // A failure while building is only logged; the request is still sent as far as it was
            // built.
            Common.logException(ex);
        }
        
        RequestWaitDialog requestWaitDialog = new RequestWaitDialog(
                        (JDialog)SwingUtilities.getAncestorOfClass( JDialog.class, this ), "");
        requestWaitDialog.setRequestMessage( request );
        requestWaitDialog.start();
        Message reply = requestWaitDialog.getReplyMessage();

        // No reply is treated as a timeout.
        if ( reply == null )
        {
            Common.error( (JDialog)SwingUtilities.getAncestorOfClass( JDialog.class, this ), 
                    Common.getStr("DBSyncParamEditTab.Tests.Odbc.TimedOut") );
            return;
        }

        int result = -1;

        try
        {
            result = reply.extractInt();
        }
        catch ( Exception xE )
        {
            Common.logException( xE );
            Common.error( (JDialog)SwingUtilities.getAncestorOfClass( JDialog.class, this ), 
                    Common.getStr("DBSyncParamEditTab.Tests.Odbc.WrongMsg") );
            return;
        }

        // Non-zero means the test failed; the row count that follows is read to reach the error
        // list.
        if ( result != 0 )
        {
            int rows = -1;
            String info="";
            try
            {
                rows = reply.extractInt();
            }
            catch ( Exception xE )
            {
                Common.logException( xE );
                Common.error( (JDialog)SwingUtilities.getAncestorOfClass( JDialog.class, this ), 
                        Common.getStr("DBSyncParamEditTab.Tests.Odbc.WrongMsg") );
                return;
            }
            while ( true )
            {
                text = new String();
                try
                {
                    text = reply.extractStr();
                }
                catch ( Exception xE )
                {
                    Common.logException( xE );
                    Common.error( (JDialog)SwingUtilities.getAncestorOfClass( JDialog.class, this ), 
                            Common.getStr("DBSyncParamEditTab.Tests.Odbc.WrongMsg") );
                    return;
                }

                // Empty text ends the error list.
                if ( "".equals(text) )
                    break;

                status = new String();
                try
                {
                    status = reply.extractStr();
                    nativeError = -1;
                }
                catch ( Exception xE )
                {
                    Common.logException( xE );
                    Common.error( (JDialog)SwingUtilities.getAncestorOfClass( JDialog.class, this ), 
                            Common.getStr("DBSyncParamEditTab.Tests.Odbc.WrongMsg") );
                    return;
                }

                try
                {
                    nativeError = reply.extractInt();
                }
                catch ( Exception xE )
                {
                    Common.logException( xE );
                    Common.error( (JDialog)SwingUtilities.getAncestorOfClass( JDialog.class, this ), 
                            Common.getStr("DBSyncParamEditTab.Tests.Odbc.WrongMsg") );
                    return;
                }

                // Each error adds three lines: text X, status S and native error 5 give X, then
                // the status label with S, then the native label with 5.
                info += text + "\n" 
                        + Common.getStr("DBSyncParamEditTab.Tests.Odbc.Status") + status + "\n"
                        + Common.getStr("DBSyncParamEditTab.Tests.Odbc.Native") + nativeError + "\n";
            }
            // A query test failure and a connection test failure get different dialog titles.
            if ( type != 0 )
            {
                InfoTextDialog.execute((JDialog)SwingUtilities.getAncestorOfClass( JDialog.class, this ),
                        Common.getStr("DBSyncParamEditTab.Tests.Query.TestFailed"), info );
                return;
            }
            InfoTextDialog.execute((JDialog)SwingUtilities.getAncestorOfClass( JDialog.class, this ),
                    Common.getStr("DBSyncParamEditTab.Tests.Odbc.TestFailed"), info );
            return;
        }
        // A successful query test also proves the connection, so it clears the connection hint and
        // flag as well as the selected query's changed-text flag; the reply's row count goes into
        // the message.
        if ( type != 0 )
        {
            ( (AbstractSqlQuery)queriesTable.getValueAt( queriesTable.getSelectedRow(),0 ) ).setQueryTextChanged( false );
            hintManager.removeHint( odbcTextHint );
            isOdbcStringChanged = false;
            int rows = -1;
            try
            {
             rows = reply.extractInt();
            }
            catch ( Exception xE )
            {
                Common.logException( xE );
                Common.error( (JDialog)SwingUtilities.getAncestorOfClass( JDialog.class, this ), 
                        Common.getStr("DBSyncParamEditTab.Tests.Odbc.WrongMsg") );
                return;
            }
            
            Common.info((JDialog)SwingUtilities.getAncestorOfClass( JDialog.class, this ),
                    Common.getStr("DBSyncParamEditTab.Tests.Query.TestSuccessful", rows));
            return;
        }
        
        // Connection test passed: drop the warning so validation stops asking for a test until the
        // string is edited again.
        hintManager.removeHint( odbcTextHint );
        isOdbcStringChanged = false;
        Common.info((JDialog)SwingUtilities.getAncestorOfClass( JDialog.class, this ),
            Common.getStr("DBSyncParamEditTab.Tests.Odbc.TestSuccessful"));
    }
    
    /**
     * Appends a new GET_PERSONAL_DATA query, selects and scrolls to it, and shows its properties
     * and parameters.
     */
    private void onAddQueryButtonClick()
    {
        AbstractSqlQuery query = new GetAllDataSqlQuery();
        query.setHintManager(hintManager);
        queries.add(query);
        currentQuery = query;
        queriesModel.fireTableDataChanged();
        
        // Selecting the new last row fires the query selection listener, which already fills the
        // properties; the steps below repeat that work for the new query.
        queriesTable.setRowSelectionInterval(queries.size() - 1, queries.size() - 1);
        // Scroll so the new row is visible.
        queriesTableScrollPane.getViewport().scrollRectToVisible(queriesTable.getCellRect(queriesTable.getSelectedRow(), 0, false));

        if (queriesPropertiesPanel == null)
            initQueriesPropertiesPanel();
        else
            queriesPropertiesPanel.setVisible(true);

        queryTypeCombo.setSelectedItem(query.getType());
        queryString.setText(query.getQueryString());
        
        params.clear();
        params.addAll(query.getQueryParams());
        paramsModel.fireTableDataChanged();
        
        if ( query.getType() != SqlQueryType.GET_PHOTO_BY_ID && query.getType() != SqlQueryType.SET_KEY )
        {
                varButton.setEnabled(false);
                queryTestButton.setEnabled(true);
        }
        else
        {
                varButton.setEnabled(true);
                queryTestButton.setEnabled(false);
        }
        
        if (queriesParamsPanel == null)
            initQueriesParamsPanel();
        else
            queriesParamsPanel.setVisible(true);
        if (queriesParamsPropertiesPanel != null)
            queriesParamsPropertiesPanel.setVisible(false);
        
        updateUI();
        notifyNotifierListeners();
    }

    /**
     * Removes the selected query, withdrawing its hints first so none stay on screen for a query
     * that is gone, then clears the selection and hides the properties.
     */
    private void onRemoveQueryButtonClick()
    {
        if (queriesTable.getRowCount() == 0)
            return;
        
        int selectedRow = queriesTable.getSelectedRow();
        if (selectedRow == -1)
            return;
        
        queries.get(selectedRow).removeHints();
        queries.remove(selectedRow);
        queriesModel.fireTableDataChanged();
        
        queriesTable.clearSelection();
        if (queriesPropertiesPanel != null)
            queriesPropertiesPanel.setVisible(false);
        
        updateUI();
        notifyNotifierListeners();
    }

    /**
     * Handles each action event of the type combo, including ones caused by code. It first resets
     * the logging checkboxes from the loaded source, which discards unsaved checkbox changes. When
     * the chosen label differs from the selected row's, the row's query is replaced at the same
     * index by a new query of the chosen type that keeps the text area's content and, for types
     * with parameters, the params list.
     */
    private void queryTypeComboItemSelected()
    {
        int selectedRow = queriesTable.getSelectedRow();

        /* restore the event logging flags from the source configuration */
        if (source != null) {
            useNoIdCheck.setSelected(source.SQL_log_usenoid == 1);
            usePassCheck.setSelected(source.SQL_log_usePass == 1);
            useDenyCheck.setSelected(source.SQL_log_useDeny == 1);
        }

        if (selectedRow == -1)
            return;
        
        // Same label as the row's query means nothing changed, which is the case when query
        // selection sets the combo.
        if (queriesTable.getValueAt(selectedRow, 0).toString().equals(((SqlQueryType)queryTypeCombo.getSelectedItem()
                ).toString()))
            return;
        
        // Parameter type choices follow the new type.
        fillParamTypeCombo();
        AbstractSqlQuery query = (AbstractSqlQuery) queriesTable.getValueAt(selectedRow, 0);
        query.removeHints();
        // Selecting a SET_KEY or INSERT_EVENT row does not refill params, so it may still hold
        // another query's rows; clearing keeps them from passing to the new query.
        if (query.getType() == SqlQueryType.SET_KEY || query.getType() == SqlQueryType.INSERT_EVENT)
            params.clear();
        // Removing and inserting at selectedRow keeps the row's position in the table.
        queries.remove(query);
        
        query = ((SqlQueryType)queryTypeCombo.getSelectedItem()).createQuery();
        currentQuery = query;
        query.setHintManager(hintManager);
        queries.add(selectedRow, query);
        // Carries the typed text over to the new query.
        query.setQueryString( queryString.getText() );

        if (query.getType() == SqlQueryType.INSERT_EVENT)
        {
            queriesPropertiesPanel.remove(queriesParamsPanel);
            queriesPropertiesPanel.add(eventParamsPanel, BorderLayout.CENTER);
        }
        else
        {
            queriesPropertiesPanel.add(queriesParamsPanel, BorderLayout.CENTER);
            queriesPropertiesPanel.remove(eventParamsPanel);
        }
        queriesPropertiesPanel.updateUI();
        
        // Types with parameters take over the params list, and the parameter table is shown with
        // no row selected.
        if ( query.getType() != SqlQueryType.SET_KEY && query.getType() != SqlQueryType.INSERT_EVENT )
        {
            query.setQueryParams(params);

            if ( query.getType() == SqlQueryType.GET_PHOTO_BY_ID )
            {
                varButton.setEnabled(true);
                queryTestButton.setEnabled(false);
            }
            else
            {
                varButton.setEnabled(false);
                queryTestButton.setEnabled(true);
            }

            paramsModel.fireTableDataChanged();
            if (queriesParamsPanel == null)
                initQueriesParamsPanel();
            else
                queriesParamsPanel.setVisible(true);
            if (queriesParamsPropertiesPanel != null)
                queriesParamsPropertiesPanel.setVisible(false);
            queriesParamsTable.clearSelection();
            updateUI();
            notifyNotifierListeners();
        }
        else
        {
            // SET_KEY and INSERT_EVENT: variables only, no test and no parameter table.
            varButton.setEnabled(true);
            queryTestButton.setEnabled(false);
            if (queriesParamsPanel != null)
                queriesParamsPanel.setVisible(false);
            notifyNotifierListeners();
        }
    }

    /**
     * Adds a parameter made by the selected query, selects and scrolls to it, fills its fields and
     * hands the enlarged list back to the query. Does nothing with no query selected.
     */
    private void onAddParamButtonClick()
    {
        if (queriesTable.getSelectedRow() == -1)
            return;
        
        suppressListeners = true;
        
        AbstractSqlQuery q = (AbstractSqlQuery) queriesTable.getValueAt(queriesTable.getSelectedRow(),0);
        
        SqlParam param = q.getSqlParam();
        param.setHintManager(hintManager);
        
        params.add(param);
        currentParam = param;
        paramsModel.fireTableDataChanged();
        
        // Selecting the new row fires the parameter selection listener, which also fills the
        // fields below.
        queriesParamsTable.setRowSelectionInterval(params.size() - 1, params.size() - 1);
        paramsScrollPane.getViewport().scrollRectToVisible(queriesParamsTable.getCellRect(queriesParamsTable.getSelectedRow(), 0, false));

        colNameField.setText(param.toString());
        paramTypeCombo.setSelectedItem(param.getParamType());
        
        // Hands the updated list to the query.
        q.setQueryParams(params);
        
        updateUI();
        suppressListeners = false;
        notifyNotifierListeners();        
    }

    /**
     * Removes the selected parameter with its hints, hides its properties and passes the shortened
     * list back to the query selected in the queries table.
     */
    private void onRemoveParamButtonClick()
    {
        if (queriesParamsTable.getRowCount() == 0)
            return;
        
        int selectedRow = queriesParamsTable.getSelectedRow();
        if (selectedRow == -1)
            return;
        
        AbstractSqlQuery q = (AbstractSqlQuery) queriesTable.getValueAt(queriesTable.getSelectedRow(),0);
        params.get(selectedRow).removeHints();
        params.remove(selectedRow);
        paramsModel.fireTableDataChanged();
        
        queriesParamsTable.clearSelection();

        if (queriesParamsPropertiesPanel != null)
            queriesParamsPropertiesPanel.setVisible(false);
        
        q.setQueryParams(params);
        updateUI();
        
        notifyNotifierListeners();
    }

    /**
     * Applies a user's type choice to currentParam. A ColumnParamType item is used as is; a
     * SideParamType item means SIDEPARAM plus that side parameter's index. It returns early when
     * the item maps to nothing or to the type the parameter already has; for side parameters the
     * index must match too, so switching from index 3 to index 4 is applied but reselecting 3 is
     * not.
     */
    private void paramTypeComboItemSelected()
    {
        ColumnParamType spt = null;
        SideParamType sp = null;
        Object selectedItem = null;
        
        selectedItem = paramTypeCombo.getSelectedItem();
        if ( selectedItem != null )
        {
            if ( selectedItem instanceof ColumnParamType )
                spt = (ColumnParamType)selectedItem;
            else if ( selectedItem instanceof SideParamType )
            {
                sp = (SideParamType)selectedItem;
                spt = ColumnParamType.SIDEPARAM;
            }
        }
        // Choosing the SIDEPARAM constant itself carries no index, so it is ignored.
        if ( spt == null || (spt == ColumnParamType.SIDEPARAM && sp == null ) )
            return;
        if ( 
            ( currentParam.getParamType() == spt && 
             currentParam.getParamType() != ColumnParamType.SIDEPARAM && spt != ColumnParamType.SIDEPARAM ) ||
            ( currentParam.getParamType() == ColumnParamType.SIDEPARAM && spt == ColumnParamType.SIDEPARAM && 
             currentParam.getSideparamId() == sp.getParamIdx() ))
            return;
        if ( sp != null )
            currentParam.setSideparamId(sp.getParamIdx());
        // DEPARTMENT shows the delimiter field and copies its current text into the selected
        // parameter; any other type hides it.
        if ( spt == ColumnParamType.DEPARTMENT ) 
        {
            if ( departmentDelimiterPanel == null)
                initDeptsDelimiterPanel();
            else
                departmentDelimiterPanel.setVisible(true);
            if ( queriesParamsTable.getSelectedRow() != -1 )
            {
                SqlParam p = (SqlParam) queriesParamsTable.getValueAt( queriesParamsTable.getSelectedRow(), 0 );     
                if ( !departmentDelimiterField.getText().equals( p.getDeptsDelimiter() ) )
                    p.setDeptsDelimiter( departmentDelimiterField.getText() );
            }
        }
        else
        {
            if ( departmentDelimiterPanel != null )
                departmentDelimiterPanel.setVisible(false);
        }
        // The type is set last, after the side parameter index and the delimiter.
        currentParam.setParamType( spt );
        updateUI();
        notifyNotifierListeners();
    }

    /**
     * Lets the user pick one of the selected query's variables and inserts it at the caret wrapped
     * in percent signs, so choosing id inserts %id%, then stores the new text in the query. A null
     * result changes nothing.
     */
    private void onVarButtonClick()
    {
        String sVar = CondVarDialog.execute((JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this),
                ((AbstractSqlQuery)queriesTable.getValueAt( queriesTable.getSelectedRow(),0 )).getVars());
        if (sVar != null)
        {
            queryString.insert("%" + sVar + "%", queryString.getCaretPosition());
            ((AbstractSqlQuery)queriesTable.getValueAt( queriesTable.getSelectedRow(),0 )).setQueryString(queryString.getText());
            notifyNotifierListeners();

        }
    }

    /**
     * Copies the column name field into the selected parameter, only for typing in the focused
     * field, only when the selected row is still currentParam, and only when the text differs from
     * the name shown.
     */
    private void colNameFieldTextChanged()
    {
        if (!colNameField.isFocusOwner())
            return;
        
        if ( queriesParamsTable.getSelectedRow() == -1 )
            return;
        
        if ( !((SqlParam)queriesParamsTable.getValueAt(queriesParamsTable.getSelectedRow(),0)).equals(currentParam) )
            return;
        
        if (colNameField.getText().equals(((SqlParam) queriesParamsTable.getValueAt( queriesParamsTable.getSelectedRow(), 0)).toString()))
            return;

        ((SqlParam) queriesParamsTable.getValueAt(queriesParamsTable.getSelectedRow(), 0)).setColumnName(colNameField.getText());
        
        notifyNotifierListeners();
    }

    /**
     * Copies the query text area into the selected query and marks its text as changed, a mark a
     * successful query test clears. It acts only for typing in the focused area, only when the
     * selected row is still currentQuery, and only when the text differs from the query's
     * toString.
     */
    private void queryTextChanged()
    {
        if (!queryString.isFocusOwner())
            return;
        
        if ( queriesTable.getSelectedRow() == -1 )
            return;
        
        if ( !((AbstractSqlQuery)queriesTable.getValueAt(queriesTable.getSelectedRow(),0)).equals(currentQuery) )
            return;
        
        if (queryString.getText().equals(((AbstractSqlQuery)queriesTable.getValueAt(queriesTable.getSelectedRow(),0)).toString()))
            return;
       
        ((AbstractSqlQuery)queriesTable.getValueAt(queriesTable.getSelectedRow(),0)).setQueryString(queryString.getText());
                ((AbstractSqlQuery)queriesTable.getValueAt(queriesTable.getSelectedRow(),0)).setQueryTextChanged( true );
        notifyNotifierListeners();
    }

    /**
     * Recomputes fixed sizes from the panel size. With a panel 1000 wide: ODBC area 895, queries
     * table 250, query text 1000 - 250 - 145 = 605, and the parameter table 1000 - 250 - 340 = 410
     * wide at the panel's full height.
     */
    private void panelResized()
    {
        odbcScrollPane.setPreferredSize(new Dimension(getWidth() - 105, 35));
        odbcScrollPane.setSize(new Dimension(getWidth() - 105, 35));
        queriesTableScrollPane.setPreferredSize(new Dimension((int) (0.25 * getWidth()), getHeight()));
        // The table's size is set before the lines below read its width, so they use the new
        // value.
        queriesTableScrollPane.setSize(new Dimension((int) (0.25 * getWidth()), getHeight()));
        
        if ( queryStringScrollPane != null ) 
        {
            queryStringScrollPane.setPreferredSize(new Dimension(getWidth() - queriesTableScrollPane.getWidth() - 145, 62));
            queryStringScrollPane.setSize(new Dimension(getWidth() - queriesTableScrollPane.getWidth() - 145, 62));
        }
        if ( paramsScrollPane != null )
        {
            paramsScrollPane.setPreferredSize(new Dimension(getWidth() - queriesTableScrollPane.getWidth() - 340, getHeight() ));  
            paramsScrollPane.setSize(new Dimension(getWidth() - queriesTableScrollPane.getWidth() - 340, getHeight() ));
        }
        updateUI();
    }
    
}

/*
 * Edits the SQL form of external database sync settings: an ODBC connection string, a list of
 * typed SQL queries and, for each query, the result columns mapped to parameter types. cfgToPanel
 * loads the string from Globals and the queries from two database tables, panelToCfg writes them
 * back, and validateContent posts hints through the inherited hint manager. The queries table
 * drives the rest: selecting a row lazily builds the editor panels and copies that query's columns
 * into the shared params list shown by the params table. Every edit is written back to the
 * selected query and announced with notifyChangeListener. The test buttons send the connection
 * string, and optionally the query text, to the server and show the outcome in a dialog.
 */
package com.zennenia.tc.param.extdbsync;

import com.zennenia.tc.Common;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.InfoTextDialog;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.StdTextPopupMenu;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.dialogs.RequestWaitDialog;
import com.zennenia.tc.event.vars.CondVarDialog;
import com.zennenia.tc.param.personalparam.SideParam;
import com.zennenia.tc.param.personalparam.SideparamHolder;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.HelpButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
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

public class SqlPanel extends ExtDbSyncTypePanel {
	/**
	 * Query kinds. The id stored for each query is its ordinal plus one, so reordering or
	 * inserting constants changes which stored rows map to which kind.
	 */
	public enum SqlQueryType {
		GETALLDATA {
			public AbstractSqlQuery createQuery() {
				return new GetAllDataSqlQuery();
			}

			public String getDbTypeString() {
				return "GET_PERSONAL_DATA";
			}
		},
		GETPHOTO {
			public AbstractSqlQuery createQuery() {
				return new GetPhotoByIdSqlQuery();
			}

			public String getDbTypeString() {
				return "GET_PHOTO_BY_ID";
			}
		},
		GETDBVER {
			public AbstractSqlQuery createQuery() {
				return new GetDbVersionSqlQuery();
			}

			public String getDbTypeString() {
				return "GET_DB_VERSION";
			}
		},
		SETKEY {
			public AbstractSqlQuery createQuery() {
				return new SetKeySqlQuery();
			}

			public String getDbTypeString() {
				return "SET_KEY";
			}
		},
		INSERTPASS {
			public AbstractSqlQuery createQuery() {
				return new InsertPassSqlQuery();
			}

			public String getDbTypeString() {
				return "INSERT_PASS";
			}
		};

		/**
		 * Localized label shown in the queries table and the type combo; validateQueriesTable also
		 * compares these labels to find queries of the same kind.
		 */
		public String toString() {
			return Common.getStr("DBSyncParamEditTab.SqlQuery.Type." + name());
		}

		/**
		 * Builds an empty query object of this kind; used when loading, and when the type combo
		 * changes the kind of a query.
		 */
		public abstract AbstractSqlQuery createQuery();

		/**
		 * Fixed string per kind, e.g. SETKEY gives "SET_KEY".
		 */
		public abstract String getDbTypeString();

		/**
		 * GETALLDATA gives 1 and INSERTPASS gives 5.
		 */
		public int getId() {
			return ordinal() + 1;
		}

		/**
		 * Inverse of getId: id 1 yields values()[0]. An id of 0 or above 5 throws
		 * ArrayIndexOutOfBoundsException, which cfgToPanel catches and logs.
		 */
		public static SqlQueryType getQueryTypeById(int queryId) {
			return SqlQueryType.values()[queryId - 1];
		}
	}
	/**
	 * Field kinds a result column can map to; SIDEPARAM stands for any entry of SideparamHolder,
	 * with the entry index kept in the SqlParam.
	 */
	public enum SqlParamType {
		ID,
		DEPARTMENT,
		NAME,
		DESCRIPTION,
		POSITION,
		TABID,
		KEY_W26,
		KEY_DEC,
		KEY_HEX,
		EXPTIME,
		PHOTO,
		PHOTO_VERSION,
		SIDEPARAM,
		DB_VERSION,
		MAINRULE,
		RULES;

		/**
		 * Localized name shown in the param type combo.
		 */
		public String toString() {
			return Common.getStr("DBSyncParamEditTab.SqlQuery.Params." + name());
		}
	}
	
	/**
	 * Every query being edited, in table order; queriesModel views this same list, so changes to
	 * it must be followed by fireTableDataChanged.
	 */
	private List<AbstractSqlQuery> queries = new ArrayList<AbstractSqlQuery>();
	/**
	 * The query whose row was last selected or created; query text edits are applied only while it
	 * matches the selected row.
	 */
	private AbstractSqlQuery currentQuery;
	private SqlQueriesTableModel queriesModel = new SqlQueriesTableModel(queries);

	/**
	 * Working list of the selected query's result columns, viewed by paramsModel. It is refilled
	 * on each query selection and handed back with setQueryParams after each edit.
	 */
	private List<SqlParam> params = new ArrayList<SqlParam>();
	/**
	 * The column last selected or created; column name edits are applied only while it matches the
	 * selected row.
	 */
	private SqlParam currentParam;
	private SqlParamsTableModel paramsModel = new SqlParamsTableModel(params);

	private JTextArea odbcString;
	private JScrollPane odbcScrollPane;
	private JPanel queriesPanel;
	private JPanel queriesTablePanel;
	private JTable queriesTable;
	private JScrollPane queriesTableScrollPane;
	/**
	 * The editor panels and their fields stay null until first needed, which is why many handlers
	 * test them for null.
	 */
	private JPanel queriesPropertiesPanel;
	private JPanel noIdPanel;
	private JCheckBox useNoIdCheck;
	private JComboBox<SqlQueryType> queryTypeCombo;
	private JTextArea queryString;
	private JScrollPane queryStringScrollPane;
	private JButton varButton;
	private JButton queryTestButton;
	private JPanel queriesParamsPanel;
	private JPanel queriesParamsTablePanel;
	private JTable queriesParamsTable;
	private JScrollPane paramsScrollPane;
	private JPanel queriesParamsPropertiesPanel;
	private JTextField colNameField;
	private JComboBox<Object> paramTypeCombo;
	private JPanel departmentDelimiterPanel;
	private FlexibleTextField departmentDelimiterField;

	/**
	 * Hints are created on the first failure and reused afterwards, so repeated validation updates
	 * one hint per check instead of adding new ones.
	 */
	private Hint odbcTextHint = null;
	private Hint queriesTableHint = null;
	private Hint photoVersionHint = null;
	private Hint noKeyHint = null;

	/**
	 * Cleared by a successful test through this panel. It starts true, so a new panel asks for a
	 * test, and focused edits of the connection string set it back to true.
	 */
	private boolean isOdbcStringChanged = true;

	public SqlPanel() {
		init();
	}

	/**
	 * Builds the connection string row; the queries area follows in initQueriesPanel, while the
	 * per-query panels are created only when a query is first selected, added or loaded.
	 */
	protected void init() {
		this.setLayout(new BorderLayout());
		// Scroll pane widths follow the panel size, so each resize recomputes them in
		// panelResized.
		this.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				panelResized();
			}
		});

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());

		JPanel odbcLabelPanel = new JPanel();
		odbcLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		JLabel odbcLabel = new JLabel(Common.getStr("DBSyncParamEditTab.ODBCString"));
		HelpButton odbcHelp = new HelpButton(Common.getStr("DBSyncParamEditTab.ODBCStringHelp"));
		odbcHelp.setPreferredSize(new Dimension(20, 20));
		odbcHelp.setFocusPainted(false);
		odbcLabelPanel.add(odbcLabel);
		topPanel.add(odbcLabelPanel, BorderLayout.NORTH);

		JPanel odbcStringPanel = new JPanel();
		odbcStringPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		odbcString = new JTextArea();
		odbcString.setText("");
		odbcString.setCaretPosition(0);
		odbcString.setLineWrap(true);
		odbcString.setComponentPopupMenu(StdTextPopupMenu.get(true));
		odbcString.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				// Programmatic setText, as from cfgToPanel, happens without focus, so it neither
				// marks the string untested nor notifies listeners.
				if (odbcString.isFocusOwner()) {
					isOdbcStringChanged = true;
					notifyChangeListener();
				}
			}

			public void removeUpdate(DocumentEvent e) {
				if (odbcString.isFocusOwner()) {
					isOdbcStringChanged = true;
					notifyChangeListener();
				}
			}

			public void changedUpdate(DocumentEvent e) {}
		});
		odbcScrollPane = new JScrollPane(odbcString);
		JButton odbcTest = new JButton(Common.getStr("DBSyncParamEditTab.ODBCTest"));
		odbcTest.setPreferredSize(new Dimension(90, 35));
		odbcTest.setFocusPainted(false);
		odbcTest.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Type 0 sends only the connection string.
				onTestButtonClick(0);
			}
		});
		odbcStringPanel.add(odbcScrollPane);
		odbcStringPanel.add(odbcTest);
		topPanel.add(odbcStringPanel, BorderLayout.CENTER);

		add(topPanel, BorderLayout.NORTH);

		initQueriesPanel();
	}

	private void initQueriesPanel() {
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
		// Drives the right side from the selected query; a cleared selection just hides the
		// properties panel.
		queriesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent arg0) {
				int selectedRow = queriesTable.getSelectedRow();
				if (selectedRow == -1) {
					if (queriesPropertiesPanel != null) {
						queriesPropertiesPanel.setVisible(false);
					}
					return;
				}

				AbstractSqlQuery q = queries.get(selectedRow);
				// The first selection builds the properties panel, which in turn builds the params
				// panel.
				if (queriesPropertiesPanel == null) {
					initQueriesPropertiesPanel();
				} else {
					queriesPropertiesPanel.setVisible(true);
				}
				// Setting the combo fires queryTypeComboItemSelected, which returns early because
				// the row already has this kind; setting the text fires queryTextChanged, which
				// ignores it because the area lacks focus.
				queryTypeCombo.setSelectedItem(q.getType());
				queryString.setText(q.getQueryString());
				currentQuery = q;

				// Testing is offered for GETALLDATA and GETDBVER; the other three kinds get the
				// variables button instead.
				if (q.getType() == SqlQueryType.GETPHOTO || q.getType() == SqlQueryType.SETKEY || q.getType() == SqlQueryType.INSERTPASS) {
					queryTestButton.setEnabled(false);
					varButton.setEnabled(true);
				} else {
					queryTestButton.setEnabled(true);
					varButton.setEnabled(false);
				}

				// BorderLayout keeps one component in CENTER, so INSERTPASS shows the no-id
				// checkbox in place of the params table, and every other kind puts the params
				// table back.
				if (q.getType() == SqlQueryType.INSERTPASS) {
					queriesPropertiesPanel.remove(queriesParamsPanel);
					queriesPropertiesPanel.add(noIdPanel, BorderLayout.CENTER);
				} else {
					queriesPropertiesPanel.add(queriesParamsPanel, BorderLayout.CENTER);
					queriesPropertiesPanel.remove(noIdPanel);
				}
				// Redraws the properties panel after the CENTER swap.
				queriesPropertiesPanel.updateUI();

				// Selecting SETKEY or INSERTPASS leaves params untouched and hidden;
				// queryTypeComboItemSelected empties it when a query leaves these kinds.
				if (q.getType() == SqlQueryType.SETKEY || q.getType() == SqlQueryType.INSERTPASS) {
					if (queriesParamsPanel != null) {
						queriesParamsPanel.setVisible(false);
					}
					return;
				}

				if (queriesParamsPanel == null) {
					initQueriesParamsPanel();
				} else {
					queriesParamsPanel.setVisible(true);
				}
				// Refills the shared list from the query and hides the column editor until a
				// column is picked.
				params.clear();
				params.addAll(q.getQueryParams());
				paramsModel.fireTableDataChanged();
				if (queriesParamsPropertiesPanel != null) {
					queriesParamsPropertiesPanel.setVisible(false);
				}
			}
		});

		queriesTablePanel.add(queriesTable);
		queriesTablePanel.setPreferredSize(new Dimension(250, 10));
		queriesTableScrollPane = new JScrollPane(queriesTablePanel);
		queriesPanel.add(queriesTableScrollPane, BorderLayout.WEST);

		addQueryButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				onAddQueryButtonClick();
			}
		});

		removeQueryButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onRemoveQueryButtonClick();
			}
		});

		add(queriesPanel, BorderLayout.CENTER);
	}

	/**
	 * Builds the query editor: the no-id checkbox panel used for INSERTPASS, the type combo
	 * listing every SqlQueryType, the query text area, and the variables and test buttons. It ends
	 * by building the params panel.
	 */
	private void initQueriesPropertiesPanel() {
		queriesPropertiesPanel = new JPanel();
		queriesPropertiesPanel.setLayout(new BorderLayout());

		noIdPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		useNoIdCheck = new JCheckBox(Common.getStr("DBSyncParamEditTab.UseNoId"));
		// The checkbox state is written by panelToCfg to EXTDBSYNC_LOG_USENOID; no query holds it.
		useNoIdCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				notifyChangeListener();
			}
		});
		noIdPanel.add(useNoIdCheck);
		JPanel useNoIdHelpPanel = new JPanel(null);
		useNoIdHelpPanel.setBackground(Color.red);
		useNoIdHelpPanel.setPreferredSize(new Dimension(20, 20));
		noIdPanel.add(useNoIdHelpPanel);
		HelpButton useNoIdHelpButton = new HelpButton(Common.getStr("DBSyncParamEditTab.UseNoId.Help"));
		useNoIdHelpPanel.add(useNoIdHelpButton);

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());

		JPanel typePanel = new JPanel();
		typePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		JLabel typeLabel = new JLabel(Common.getStr("DBSyncParamEditTab.SqlQuery.Type"));
		typePanel.add(typeLabel);
		queryTypeCombo = new JComboBox<SqlQueryType>();
		for (SqlQueryType type : SqlQueryType.values()) {
			queryTypeCombo.addItem(type);
		}
		queryTypeCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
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
		queryString = new JTextArea();
		queryString.setLineWrap(true);
		queryString.setText("");
		queryString.setCaretPosition(0);
		queryString.setComponentPopupMenu(StdTextPopupMenu.get(true));
		queryString.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				queryTextChanged();
			}

			public void removeUpdate(DocumentEvent e) {
				queryTextChanged();
			}

			public void changedUpdate(DocumentEvent e) {}
		});
		queryStringScrollPane = new JScrollPane(queryString);
		// Same formula as panelResized: a panel 1000 wide with a queries table 250 wide gives 605.
		queryStringScrollPane.setPreferredSize(new Dimension(getWidth() - queriesTableScrollPane.getWidth() - 145, 62));
		queryStringScrollPane.setSize(new Dimension(getWidth() - queriesTableScrollPane.getWidth() - 145, 62));
		JPanel textAreaPanel = new JPanel();
		textAreaPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		textAreaPanel.add(queryStringScrollPane);
		queryTextPanel.add(textAreaPanel, BorderLayout.SOUTH);

		topPanel.add(queryTextPanel, BorderLayout.SOUTH);

		queriesPropertiesPanel.add(topPanel, BorderLayout.NORTH);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BorderLayout(0, 5));
		varButton = new JButton(Common.getStr("ActionEditor.HttpRequest.Params.Vars"));
		varButton.setPreferredSize(new Dimension(120, 26));
		varButton.setFocusPainted(false);
		varButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onVarButtonClick();
			}
		});
		buttonPanel.add(varButton, BorderLayout.NORTH);
		queryTestButton = new JButton(Common.getStr("DBSyncParamEditTab.ODBCTest"));
		queryTestButton.setPreferredSize(new Dimension(120, 26));
		queryTestButton.setFocusPainted(false);
		queryTestButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Query test; the request also carries the query text.
				onTestButtonClick(2);
			}
		});
		buttonPanel.add(queryTestButton, BorderLayout.SOUTH);
		textAreaPanel.add(buttonPanel);

		queriesPanel.add(queriesPropertiesPanel, BorderLayout.CENTER);

		initQueriesParamsPanel();
	}

	private void initQueriesParamsPanel() {
		queriesParamsPanel = new JPanel();
		queriesParamsPanel.setLayout(new BorderLayout());
		queriesParamsPanel.setBorder(new TitledBorder(Common.getStr("DBSyncParamEditTab.SqlQuery.Params.Title")));

		JPanel queriesParamsButtonsPanel = new JPanel();
		queriesParamsButtonsPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		JButton addParamButton = new JButton("+");
		addParamButton.setPreferredSize(new Dimension(50, 20));
		addParamButton.setFocusPainted(false);
		addParamButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onAddParamButtonClick();
			}
		});
		JButton removeParamButton = new JButton("-");
		removeParamButton.setPreferredSize(new Dimension(50, 20));
		removeParamButton.setFocusPainted(false);
		removeParamButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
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
		// Shows the selected column in the editor. The combo and the text field are set
		// programmatically, and their handlers ignore this because those widgets lack focus.
		queriesParamsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent arg0) {
				int selectedRow = queriesParamsTable.getSelectedRow();
				if (selectedRow == -1) {
					if (queriesParamsPropertiesPanel != null) {
						queriesParamsPropertiesPanel.setVisible(false);
					}
					return;
				}

				SqlParam p = params.get(selectedRow);
				if (queriesParamsPropertiesPanel == null) {
					initQueriesParamsPropertiesPanel();
				} else {
					queriesParamsPropertiesPanel.setVisible(true);
				}
				// SqlParam.toString serves as the column name here and in colNameFieldTextChanged.
				colNameField.setText(p.toString());
				currentParam = p;
				// The delimiter row is hidden first and shown again only for DEPARTMENT.
				if (departmentDelimiterPanel != null) {
					departmentDelimiterPanel.setVisible(false);
				}
				// A side parameter selects the SideParam object at its stored index, because the
				// combo holds those objects and not SqlParamType.SIDEPARAM.
				if (p.getParamType() == SqlParamType.SIDEPARAM) {
					paramTypeCombo.setSelectedItem(SideparamHolder.get().getParamByIdx(p.getSideparamId()));
				} else if (p.getParamType() == SqlParamType.DEPARTMENT) {
					paramTypeCombo.setSelectedItem(SqlParamType.DEPARTMENT);
					if (departmentDelimiterPanel == null) {
						initDeptsDelimiterPanel();
					} else {
						departmentDelimiterPanel.setVisible(true);
					}
					departmentDelimiterField.setText(p.getDeptsDelimiter());
				} else {
					paramTypeCombo.setSelectedItem(p.getParamType());
				}
				updateUI();
			}
		});

		queriesParamsTablePanel.add(queriesParamsTable);
		paramsScrollPane = new JScrollPane(queriesParamsTablePanel);
		paramsScrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// The 340 leaves room for the column editor to the right; panelResized uses the same
		// offset.
		paramsScrollPane.setPreferredSize(new Dimension(getWidth() - queriesTableScrollPane.getWidth() - 340, 130));
		paramsScrollPane.setSize(new Dimension(getWidth() - queriesTableScrollPane.getWidth() - 340, 130));
		paramsScrollPane.getVerticalScrollBar().setUnitIncrement(17);

		queriesParamsPanel.add(paramsScrollPane, BorderLayout.WEST);

		queriesPropertiesPanel.add(queriesParamsPanel, BorderLayout.CENTER);
	}

	private void initQueriesParamsPropertiesPanel() {
		queriesParamsPropertiesPanel = new JPanel();
		queriesParamsPropertiesPanel.setLayout(new BorderLayout());

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());

		JPanel colNamePanel = new JPanel();
		colNamePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		JLabel colNameLabel = new JLabel(Common.getStr("DBSyncParamEditTab.SqlQuery.Params.ColName"));
		colNameLabel.setPreferredSize(new Dimension(60, 20));
		colNamePanel.add(colNameLabel);
		colNameField = new JTextField();
		colNameField.setPreferredSize(new Dimension(245, 20));
		colNameField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				colNameFieldTextChanged();
			}

			public void removeUpdate(DocumentEvent e) {
				colNameFieldTextChanged();
			}

			public void changedUpdate(DocumentEvent e) {}
		});
		colNamePanel.add(colNameField);
		JPanel paramTypePanel = new JPanel();
		paramTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		JLabel paramTypeLabel = new JLabel(Common.getStr("DBSyncParamEditTab.SqlQuery.Params.Type"));
		paramTypeLabel.setPreferredSize(new Dimension(60, 25));
		paramTypePanel.add(paramTypeLabel);
		// Items are mixed: SqlParamType constants plus one SideParam per SideparamHolder entry,
		// read when the panel is built. SIDEPARAM itself is never listed.
		paramTypeCombo = new JComboBox<Object>();
		paramTypeCombo.addItem(SqlParamType.ID);
		paramTypeCombo.addItem(SqlParamType.NAME);
		paramTypeCombo.addItem(SqlParamType.DEPARTMENT);
		paramTypeCombo.addItem(SqlParamType.POSITION);
		paramTypeCombo.addItem(SqlParamType.DESCRIPTION);
		paramTypeCombo.addItem(SqlParamType.EXPTIME);
		paramTypeCombo.addItem(SqlParamType.TABID);
		paramTypeCombo.addItem(SqlParamType.PHOTO);
		paramTypeCombo.addItem(SqlParamType.KEY_W26);
		paramTypeCombo.addItem(SqlParamType.KEY_DEC);
		paramTypeCombo.addItem(SqlParamType.KEY_HEX);
		for (int i = 0; i < SideparamHolder.get().getParamCount(); i++) {
			paramTypeCombo.addItem(SideparamHolder.get().getParamByIdx(i));
		}
		paramTypeCombo.addItem(SqlParamType.PHOTO_VERSION);
		paramTypeCombo.addItem(SqlParamType.DB_VERSION);
		paramTypeCombo.addItem(SqlParamType.MAINRULE);
		paramTypeCombo.addItem(SqlParamType.RULES);
		paramTypeCombo.setPreferredSize(new Dimension(245, 25));
		paramTypeCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				paramTypeComboItemSelected();
			}
		});
		paramTypePanel.add(paramTypeCombo);
		topPanel.add(colNamePanel, BorderLayout.NORTH);
		topPanel.add(paramTypePanel, BorderLayout.SOUTH);
		queriesParamsPropertiesPanel.add(topPanel, BorderLayout.NORTH);

		queriesParamsPanel.add(queriesParamsPropertiesPanel, BorderLayout.CENTER);
	}

	/**
	 * Row for the department delimiter, placed in the column editor's CENTER.
	 */
	private void initDeptsDelimiterPanel() {
		departmentDelimiterPanel = new JPanel();
		departmentDelimiterPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		JLabel departmentDelimiterLabel = new JLabel(Common.getStr("DBSyncParamEditTab.SqlQuery.Params.DepartmentsDelimiter"));
		departmentDelimiterPanel.add(departmentDelimiterLabel);
		MaskFormatter splitFormatter = null;
		char depSplitter = ',';
		try {
			// Mask "*" admits exactly one character of any kind; the placeholder fills the empty
			// slot with a comma.
			splitFormatter = new MaskFormatter("*");
			splitFormatter.setPlaceholderCharacter(depSplitter);
		} catch (Exception xE) {
			Common.fatalError(MainWindow.get(), "During MaskFormatter creation: " + xE);
		}
		Font f = departmentDelimiterLabel.getFont().deriveFont(Font.BOLD);
		departmentDelimiterField = new FlexibleTextField(splitFormatter);
		departmentDelimiterField.setCycleSelectionMode(true);
		departmentDelimiterField.setFont(f);
		departmentDelimiterField.setPreferredSize(new Dimension(20, 20));
		departmentDelimiterPanel.add(departmentDelimiterField);
		departmentDelimiterField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				// Only focused typing counts, so the setText in the selection listener is not
				// written back. Removals alone change nothing in the param.
				if (!departmentDelimiterField.hasFocus()) {
					return;
				}
				if (queriesParamsTable.getSelectedRow() == -1) {
					return;
				}
				// The cast relies on column 0 of paramsModel returning the SqlParam itself; the
				// queries table is used the same way elsewhere.
				SqlParam p = (SqlParam)queriesParamsTable.getValueAt(queriesParamsTable.getSelectedRow(), 0);
				if (!departmentDelimiterField.getText().equals(p.getDeptsDelimiter())) {
					p.setDeptsDelimiter(departmentDelimiterField.getText());
					notifyChangeListener();
				}
			}

			public void removeUpdate(DocumentEvent e) {}

			public void changedUpdate(DocumentEvent e) {}
		});
		queriesParamsPropertiesPanel.add(departmentDelimiterPanel, BorderLayout.CENTER);
	}

	/**
	 * Loads the settings. An empty stored connection string leaves the panel as built, and when
	 * the query table has no rows the method also returns before notifying listeners.
	 */
	@Override
	public void cfgToPanel() {
		String s = Globals.get().getString("EXTDBSYNC_SQL_ODBCSTRING");
		if ("".equals(s)) {
			return;
		}

		odbcString.setText(s);

		SqlConnection sqlConnection = null;
		try {
			sqlConnection = SqlPool.alloc();

			// All query rows are read into memory before the results table is queried.
			String sQuery = "SELECT * FROM EXTDBSYNC_SQLQUERIES";
			ResultSet queriesRes = sqlConnection.query(sQuery);
			
			class QueryRes {
				int id;
				String text;
				
				QueryRes(int id, String text) {
					this.id = id;
					this.text = text;
				}

				private int getId() {
					return id;
				}
				
				private String getText() {
					return text;
				}
			}
			
			ArrayList<QueryRes> queriesList = new ArrayList<>();
			
			while (queriesRes.next()) {
				// TEXT is stored as bytes and turned into a string by Common.bytesToStr.
				QueryRes qr = new QueryRes(queriesRes.getInt("ID"), Common.bytesToStr(queriesRes.getBytes("TEXT")));
				queriesList.add(qr);
			}
			
			if (queriesList.size() == 0) {
				return;
			}
			
			sQuery = "SELECT * FROM EXTDBSYNC_SQLQUERIESRESULTS";
			// One result set holding the columns of all queries is passed to each query in turn;
			// how each picks its rows is up to AbstractSqlQuery.cfgToPanel.
			ResultSet paramsRes = sqlConnection.query(sQuery);
			
			for (QueryRes qr : queriesList) {
				int queryID = qr.getId();
				String queryText = qr.getText();
				// The stored ID is the query kind: ID 1 builds a GETALLDATA query, as in
				// getQueryTypeById.
				AbstractSqlQuery q = SqlQueryType.getQueryTypeById(queryID).createQuery();
				q.cfgToPanel(queryID, queryText, paramsRes);
				queries.add(q);
				q.setHintManager(hintManager);
			}
			queriesModel.fireTableDataChanged();
			// Panels are built here so that useNoIdCheck exists for the line below; they stay
			// hidden until a row is selected.
			initQueriesPropertiesPanel();
			queriesPropertiesPanel.setVisible(false);

			useNoIdCheck.setSelected(Globals.get().getInt("EXTDBSYNC_LOG_USENOID") == 1);
		}
		catch (Exception ex) {
			Common.logException("Error during cfgToPanel()", ex);
		}
		finally {
			// The pooled connection goes back in every outcome, including the early return above.
			SqlPool.release(sqlConnection);
			sqlConnection = null;
		}
		notifyChangeListener();
	}

	/**
	 * Writes the panel back. The string and the no-id flag go to Globals, both query tables are
	 * emptied, and each query then inserts its own rows through the same connection. useNoIdCheck
	 * is null when no query panel was ever built, and then the stored flag is kept. Failures are
	 * logged, not rethrown.
	 */
	@Override
	public void panelToCfg() {
		Globals.get().setString("EXTDBSYNC_SQL_ODBCSTRING", odbcString.getText());
		if (useNoIdCheck != null) {
			Globals.get().setInt("EXTDBSYNC_LOG_USENOID", useNoIdCheck.isSelected() ? 1 : 0);
		}

		SqlConnection sqlConnection = null;
		try {
			sqlConnection = SqlPool.alloc();
			String sQuery = "DELETE FROM EXTDBSYNC_SQLQUERIES";
			sqlConnection.update(sQuery);
			sQuery = "DELETE FROM EXTDBSYNC_SQLQUERIESRESULTS";
			sqlConnection.update(sQuery);
			
			for (AbstractSqlQuery q : queries) {
				q.panelToCfg(sqlConnection);
			}
		}
		catch (Exception ex) {
			Common.logException("Error during panelToCfg()", ex);
		}
		finally {
			SqlPool.release(sqlConnection);
			sqlConnection = null;
		}
	}

	@Override
	public boolean validateContent() {
		// &= evaluates every check even after one fails, so all hints are refreshed in one pass;
		// the result is false if any check fails.
		boolean result = true;
		result &= validateOdbcString();
		result &= validateQueriesTable();
		for (AbstractSqlQuery q : queries) {
			result &= q.validate();
		}
		return result;
	}

	private boolean validateOdbcString() {
		// A successful test clears the flag, so a tested string passes without a hint.
		if (!isOdbcStringChanged) {
			hintManager.removeHint(odbcTextHint);
			return true;
		}
		// An empty string is an error; a non-empty but untested one only warns and still passes.
		if ("".equals(odbcString.getText())) {
			if (odbcTextHint == null) {
				odbcTextHint = new Hint();
			}
			odbcTextHint.setHintLevel(Hint.HintLevel.ERROR);
			hintManager.addHint(odbcTextHint);
			odbcTextHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.OdbcString.Empty"));
			updateUI();
			return false;
		} else {
			if (odbcTextHint == null) {
				odbcTextHint = new Hint();
			}
			odbcTextHint.setHintLevel(Hint.HintLevel.WARNING);
			hintManager.addHint(odbcTextHint);
			odbcTextHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.OdbcString.Check"));
			updateUI();
			return true;
		}
	}

	private boolean validateQueriesTable() {
		boolean result = true;
		// queriesTableHint is shared by three checks. It is removed first and re-added by each
		// failing check, so the text of the last failure wins: an empty list fails both the
		// no-queries and the no-GETALLDATA checks and ends with the latter text.
		hintManager.removeHint(queriesTableHint);
		if (queriesTable.getRowCount() == 0) {
			if (queriesTableHint == null) {
				queriesTableHint = new Hint();
			}
			queriesTableHint.setHintLevel(Hint.HintLevel.ERROR);
			hintManager.addHint(queriesTableHint);
			queriesTableHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.NoQueries"));
			queriesTableHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.NoQueries.Help"));
			hintManager.removeHint(photoVersionHint);
			updateUI();
			result &= false;
		}
		boolean isGelAllDataQueryExist = false;
		boolean isPhotoVersionReturns = false;
		boolean isGetPhotoByIdQueryExist = false;
		boolean isSetKeyQueryExist = false;
		boolean isKeyReturns = false;

		List<String> queriesList = new ArrayList<String>();

		// One pass records which kinds exist and, from GETALLDATA columns, whether a photo version
		// or any key column (W26, DEC, HEX) is returned.
		for (AbstractSqlQuery q : queries) {
			if (q.getType() == SqlQueryType.GETALLDATA) {
				isGelAllDataQueryExist = true;
				for (SqlParam p : q.getQueryParams()) {
					if (p.getParamType() == SqlParamType.PHOTO_VERSION) {
						isPhotoVersionReturns = true;
					}
					if (p.getParamType() == SqlParamType.KEY_DEC || p.getParamType() == SqlParamType.KEY_HEX || p.getParamType() == SqlParamType.KEY_W26) {
						isKeyReturns = true;
					}
				}
			}
			if (q.getType() == SqlQueryType.GETPHOTO) {
				isGetPhotoByIdQueryExist = true;
			}
			if (q.getType() == SqlQueryType.SETKEY) {
				isSetKeyQueryExist = true;
			}
			queriesList.add(q.getType().toString());
		}

		// Duplicates show as a smaller set of labels: kinds GETALLDATA, GETPHOTO, GETALLDATA give
		// 2 distinct labels against 3 entries.
		ArrayList<String> resultQueriesList = new ArrayList<String>(new HashSet<String>(queriesList));
		Collections.sort(resultQueriesList);
		if (resultQueriesList.size() < queriesList.size()) {
			if (queriesTableHint == null) {
				queriesTableHint = new Hint();
			}
			queriesTableHint.setHintLevel(Hint.HintLevel.ERROR);
			hintManager.addHint(queriesTableHint);
			queriesTableHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.QueriesWithSameTypes"));
			queriesTableHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.QueriesWithSameTypes.Help"));
			updateUI();
			result &= false;
		}

		if (!isGelAllDataQueryExist) {
			if (queriesTableHint == null) {
				queriesTableHint = new Hint();
			}
			queriesTableHint.setHintLevel(Hint.HintLevel.ERROR);
			hintManager.addHint(queriesTableHint);
			queriesTableHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.NoGetAllDataQuery"));
			queriesTableHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.NoQueries.Help"));
			updateUI();
			result &= false;
		}
		// A photo version without a GETPHOTO query is an error. A GETPHOTO query without a photo
		// version column is only a warning and leaves the result true.
		if (isPhotoVersionReturns && !isGetPhotoByIdQueryExist) {
			if (photoVersionHint == null) {
				photoVersionHint = new Hint();
			}
			photoVersionHint.setHintLevel(Hint.HintLevel.ERROR);
			hintManager.addHint(photoVersionHint);
			photoVersionHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.NoGetPhotoByIdQuery"));
			photoVersionHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.NoGetPhotoByIdQuery.Help"));
			result &= false;
		} else if (!isPhotoVersionReturns && isGetPhotoByIdQueryExist) {
			if (photoVersionHint == null) {
				photoVersionHint = new Hint();
			}
			photoVersionHint.setHintLevel(Hint.HintLevel.WARNING);
			hintManager.addHint(photoVersionHint);
			photoVersionHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetPhoto.IncorrectGetAllDataQuery"));
			photoVersionHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.GetPhoto.IncorrectGetAllDataQuery.Help"));
		} else {
			hintManager.removeHint(photoVersionHint);
		}

		// SETKEY needs GETALLDATA to return a key column.
		if (isSetKeyQueryExist && !isKeyReturns) {
			if (noKeyHint == null) {
				noKeyHint = new Hint();
			}
			noKeyHint.setHintLevel(Hint.HintLevel.ERROR);
			hintManager.addHint(noKeyHint);
			noKeyHint.setHintText(Common.getStr("DBSyncParamEditTab.Hints.Queries.SetKey.IncorrectGetAllDataQuery"));
			noKeyHint.setHelpMessage(Common.getStr("DBSyncParamEditTab.Hints.Queries.SetKey.IncorrectGetAllDataQuery.Help"));
			result &= false;
		} else {
			hintManager.removeHint(noKeyHint);
		}

		return result;
	}

	/**
	 * Replaces the manager for this panel only; queries and columns created earlier keep the
	 * manager they were given.
	 */
	public void setHintManager(HintManager hintManager) {
		this.hintManager = hintManager;
	}

	@Override
	public void removeHints() {
		hintManager.removeHint(odbcTextHint);
		hintManager.removeHint(queriesTableHint);
		hintManager.removeHint(photoVersionHint);
		hintManager.removeHint(noKeyHint);
		for (AbstractSqlQuery q : queries) {
			q.removeHints();
		}
	}

	@Override
	public ExtDbSyncParamPanel.ExtDbType getType() {
		return ExtDbSyncParamPanel.ExtDbType.SQL;
	}

	/**
	 * Sends GATE_ODBCTEST_REQUEST with the test type, the connection string and, when type is not
	 * 0, the query text, then waits in a RequestWaitDialog. The reply starts with a result int: 0
	 * is success, and any other value is a failure followed by error records. A null reply is
	 * reported as a timeout, and a malformed reply is logged and shown as a wrong message.
	 */
	private void onTestButtonClick(int type) {
		Message request = new Message();
		try {
			request.putRequestHeader(ServerProtocol.GATE_ODBCTEST_REQUEST);
			request.putInt(type);
			request.putStr(odbcString.getText());
			if (type != 0) {
				request.putStr(queryString.getText());
			}
		}
		catch (Exception ex) {
			Common.logException(ex);
		}

		// The owner is the enclosing JDialog, or null when the panel is not inside one.
		RequestWaitDialog requestWaitDialog = new RequestWaitDialog((JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this), "");
		requestWaitDialog.setRequestMessage(request);
		requestWaitDialog.start();
		Message reply = requestWaitDialog.getReplyMessage();
		if (reply == null) {
			Common.error((JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this), Common.getStr("DBSyncParamEditTab.Tests.Odbc.TimedOut"));
			return;
		}

		int result = -1;
		try {
			result = reply.extractInt();
		}
		catch (Exception xE) {
			Common.logException(xE);
			Common.error((JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this), Common.getStr("DBSyncParamEditTab.Tests.Odbc.WrongMsg"));
			return;
		}
		if (result == 0) {
			// успешный тест
			int rows = -1;
			// A successful query test also proves the connection string, so both the query's
			// changed flag and the string's untested flag are cleared before the row count is
			// read.
			if (type != 0) {
				((AbstractSqlQuery)queriesTable.getValueAt(queriesTable.getSelectedRow(), 0)).setQueryTextChanged(false);
				hintManager.removeHint(odbcTextHint);
				isOdbcStringChanged = false;
				try {
					rows = reply.extractInt();
				}
				catch (Exception xE) {
					Common.logException(xE);
					Common.error((JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this), Common.getStr("DBSyncParamEditTab.Tests.Odbc.WrongMsg"));
					return;
				}
				Common.info((JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this), Common.getStr("DBSyncParamEditTab.Tests.Query.TestSuccessful", Integer.valueOf(rows)));
			} else {
				hintManager.removeHint(odbcTextHint);
				isOdbcStringChanged = false;
				Common.info((JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this), Common.getStr("DBSyncParamEditTab.Tests.Odbc.TestSuccessful"));
			}
			return;
		} else {
			// неуспешный тест: собираем все ошибки из ответа
			int rows = -1;
			// The failure reply carries an int before the records; it is read and not shown.
			try {
				rows = reply.extractInt();
			}
			catch (Exception xE) {
				Common.logException(xE);
				Common.error((JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this), Common.getStr("DBSyncParamEditTab.Tests.Odbc.WrongMsg"));
				return;
			}
			String info = new String("");
			// Records are a text, a status string and a native int, ending at an empty text: the
			// reply 1, 0, "a", "s", 7, "" yields one block with a, s and 7.
			while (true) {
				String text = new String();
				try {
					text = reply.extractStr();
				}
				catch (Exception xE) {
					Common.logException(xE);
					Common.error((JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this), Common.getStr("DBSyncParamEditTab.Tests.Odbc.WrongMsg"));
					return;
				}
				if ("".equals(text)) {
					break;
				}
				String status = new String();
				int nativeError;
				try {
					status = reply.extractStr();
					nativeError = -1;
				}
				catch (Exception xE) {
					Common.logException(xE);
					Common.error((JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this), Common.getStr("DBSyncParamEditTab.Tests.Odbc.WrongMsg"));
					return;
				}
				try {
					nativeError = reply.extractInt();
				}
				catch (Exception xE) {
					Common.logException(xE);
					Common.error((JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this), Common.getStr("DBSyncParamEditTab.Tests.Odbc.WrongMsg"));
					return;
				}
				info += text + "\n" + Common.getStr("DBSyncParamEditTab.Tests.Odbc.Status") + status + "\n" + Common.getStr("DBSyncParamEditTab.Tests.Odbc.Native") + nativeError + "\n";
			}
			// Only the dialog title differs between the query and the connection test.
			if (type != 0) {
				InfoTextDialog.execute((JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this), Common.getStr("DBSyncParamEditTab.Tests.Query.TestFailed"), info);
			} else {
				InfoTextDialog.execute((JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this), Common.getStr("DBSyncParamEditTab.Tests.Odbc.TestFailed"), info);
			}
			return;
		}
	}

	/**
	 * New queries start as GETALLDATA. Selecting the new row runs the selection listener, and the
	 * steps below then set the same editors and button states again.
	 */
	private void onAddQueryButtonClick() {
		AbstractSqlQuery query = new GetAllDataSqlQuery();
		query.setHintManager(hintManager);
		queries.add(query);
		currentQuery = query;
		queriesModel.fireTableDataChanged();
		// The new last row is selected and scrolled into view.
		queriesTable.setRowSelectionInterval(queries.size() - 1, queries.size() - 1);
		queriesTableScrollPane.getViewport().scrollRectToVisible(queriesTable.getCellRect(queriesTable.getSelectedRow(), 0, false));
		if (queriesPropertiesPanel == null) {
			initQueriesPropertiesPanel();
		} else {
			queriesPropertiesPanel.setVisible(true);
		}
		queryTypeCombo.setSelectedItem(query.getType());
		queryString.setText(query.getQueryString());
		params.clear();
		params.addAll(query.getQueryParams());
		paramsModel.fireTableDataChanged();
		if (query.getType() == SqlQueryType.GETPHOTO || query.getType() == SqlQueryType.SETKEY) {
			varButton.setEnabled(true);
			queryTestButton.setEnabled(false);
		} else {
			varButton.setEnabled(false);
			queryTestButton.setEnabled(true);
		}
		if (queriesParamsPanel == null) {
			initQueriesParamsPanel();
		} else {
			queriesParamsPanel.setVisible(true);
		}
		if (queriesParamsPropertiesPanel != null) {
			queriesParamsPropertiesPanel.setVisible(false);
		}
		updateUI();
		notifyChangeListener();
	}

	/**
	 * The removed query's hints are cleared before it leaves the list, since removeHints would no
	 * longer reach it.
	 */
	private void onRemoveQueryButtonClick() {
		if (queriesTable.getRowCount() == 0) {
			return;
		}
		int selectedRow = queriesTable.getSelectedRow();
		if (selectedRow == -1) {
			return;
		}
		queries.get(selectedRow).removeHints();
		queries.remove(selectedRow);
		queriesModel.fireTableDataChanged();
		// Clearing the selection also runs the selection listener, which hides the editor.
		queriesTable.clearSelection();
		if (queriesPropertiesPanel != null) {
			queriesPropertiesPanel.setVisible(false);
		}
		updateUI();
		notifyChangeListener();
	}

	/**
	 * Changing a query's kind replaces its object with a new one of that kind at the same index,
	 * keeping the text in the area and, for kinds with columns, the current params list.
	 */
	private void queryTypeComboItemSelected() {
		int selectedRow = queriesTable.getSelectedRow();
		if (selectedRow == -1) {
			return;
		}
		// Equal labels mean the combo was set to the row's own kind, as the selection listener
		// does; nothing changes then.
		if (queriesTable.getValueAt(selectedRow, 0).toString().equals(((SqlQueryType)queryTypeCombo.getSelectedItem()).toString())) {
			return;
		}

		AbstractSqlQuery query = (AbstractSqlQuery)queriesTable.getValueAt(selectedRow, 0);
		query.removeHints();
		// Selecting SETKEY or INSERTPASS does not refresh params, so the list may still hold
		// another query's columns; it is emptied before it can pass to the new query.
		if (query.getType() == SqlQueryType.SETKEY || query.getType() == SqlQueryType.INSERTPASS) {
			params.clear();
		}
		queries.remove(query);

		query = ((SqlQueryType)queryTypeCombo.getSelectedItem()).createQuery();
		currentQuery = query;
		query.setHintManager(hintManager);
		queries.add(selectedRow, query);
		// The text comes from the area, so the query text carries over to the new kind.
		query.setQueryString(queryString.getText());
		
		if (query.getType() == SqlQueryType.INSERTPASS) {
			queriesPropertiesPanel.remove(queriesParamsPanel);
			queriesPropertiesPanel.add(noIdPanel, BorderLayout.CENTER);
		} else {
			queriesPropertiesPanel.add(queriesParamsPanel, BorderLayout.CENTER);
			queriesPropertiesPanel.remove(noIdPanel);
		}
		queriesPropertiesPanel.updateUI();
		// These kinds end here without columns; the variables button is offered and testing is
		// not.
		if (query.getType() == SqlQueryType.SETKEY || query.getType() == SqlQueryType.INSERTPASS) {
			varButton.setEnabled(true);
			queryTestButton.setEnabled(false);
			if (queriesParamsPanel != null) {
				queriesParamsPanel.setVisible(false);
			}
			notifyChangeListener();
			return;
		}
		// Other kinds take over the working column list; e.g. switching GETALLDATA to GETDBVER
		// keeps its columns.
		query.setQueryParams(params);
		if (query.getType() == SqlQueryType.GETPHOTO) {
			varButton.setEnabled(true);
			queryTestButton.setEnabled(false);
		} else {
			varButton.setEnabled(false);
			queryTestButton.setEnabled(true);
		}
		paramsModel.fireTableDataChanged();
		if (queriesParamsPanel == null) {
			initQueriesParamsPanel();
		} else {
			queriesParamsPanel.setVisible(true);
		}
		if (queriesParamsPropertiesPanel != null) {
			queriesParamsPropertiesPanel.setVisible(false);
		}
		// Clearing the column selection leaves the column editor hidden.
		queriesParamsTable.clearSelection();
		updateUI();
		notifyChangeListener();
	}

	/**
	 * Needs a selected query. The new column goes to the end of the working list and is selected,
	 * which runs the params selection listener, and then the list is handed back to the query.
	 */
	private void onAddParamButtonClick() {
		if (queriesTable.getSelectedRow() == -1) {
			return;
		}
		AbstractSqlQuery q = (AbstractSqlQuery)queriesTable.getValueAt(queriesTable.getSelectedRow(), 0);
		SqlParam param = new SqlParam();
		// The new column gets the panel's hint manager so it can show and remove its own hints.
		param.setHintManager(hintManager);
		params.add(param);
		currentParam = param;
		paramsModel.fireTableDataChanged();
		queriesParamsTable.setRowSelectionInterval(params.size() - 1, params.size() - 1);
		paramsScrollPane.getViewport().scrollRectToVisible(queriesParamsTable.getCellRect(queriesParamsTable.getSelectedRow(), 0, false));
		if (queriesParamsPropertiesPanel == null) {
			initQueriesParamsPropertiesPanel();
		} else {
			queriesParamsPropertiesPanel.setVisible(true);
		}
		colNameField.setText(param.toString());
		// Set without focus, so paramTypeComboItemSelected ignores it.
		paramTypeCombo.setSelectedItem(param.getParamType());
		q.setQueryParams(params);
		updateUI();
		notifyChangeListener();
	}

	/**
	 * Removes the selected column and hands the shorter list back to the selected query; its hints
	 * are cleared first so none remain for the removed column.
	 */
	private void onRemoveParamButtonClick() {
		if (queriesParamsTable.getRowCount() == 0) {
			return;
		}
		int selectedRow = queriesParamsTable.getSelectedRow();
		if (selectedRow == -1) {
			return;
		}
		AbstractSqlQuery q = (AbstractSqlQuery)queriesTable.getValueAt(queriesTable.getSelectedRow(), 0);
		params.get(selectedRow).removeHints();
		params.remove(selectedRow);
		paramsModel.fireTableDataChanged();
		queriesParamsTable.clearSelection();
		if (queriesParamsPropertiesPanel != null) {
			queriesParamsPropertiesPanel.setVisible(false);
		}
		q.setQueryParams(params);
		updateUI();
		notifyChangeListener();
	}

	private void paramTypeComboItemSelected() {
		// Programmatic selection from the listeners above lacks focus and is ignored, so only user
		// choices change the column.
		if (!paramTypeCombo.isFocusOwner()) {
			return;
		}
		if (queriesParamsTable.getSelectedRow() == -1) {
			return;
		}
		SqlParam p = params.get(queriesParamsTable.getSelectedRow());
		SqlParamType pt;
		// The cast fails for a SideParam item, and the catch treats that item as SIDEPARAM. The
		// side parameter index is set here, and a SIDEPARAM selection always passes the type check below.
		try {
			pt = (SqlParamType)paramTypeCombo.getSelectedItem();
		}
		catch (Exception ex) {
			// если param SqlParamType.SIDEPARAM
			SideParam sp = (SideParam)paramTypeCombo.getSelectedItem();
			pt = SqlParamType.SIDEPARAM;
			p.setSideparamId(sp.getParamIdx());
		}
		if (p.getParamType() == pt && pt != SqlParamType.SIDEPARAM) {
			return;
		}
		// DEPARTMENT shows the delimiter row; any other type hides it.
		if (pt == SqlParamType.DEPARTMENT) {
			if (departmentDelimiterPanel == null) {
				initDeptsDelimiterPanel();
			} else {
				departmentDelimiterPanel.setVisible(true);
			}
		} else {
			if (departmentDelimiterPanel != null) {
				departmentDelimiterPanel.setVisible(false);
			}
		}
		// The change is stored on the column, and the list is handed back to the selected query.
		p.setParamType(pt);
		((AbstractSqlQuery)queriesTable.getValueAt(queriesTable.getSelectedRow(), 0)).setQueryParams(params);
		currentParam = p;
		updateUI();
		notifyChangeListener();
	}

	/**
	 * Lets the user pick one of the selected query's variables and appends it wrapped in percent
	 * signs, e.g. a pick X adds %X% at the end of the text.
	 */
	private void onVarButtonClick() {
		String sVar = CondVarDialog.execute((JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this), ((AbstractSqlQuery)queriesTable.getValueAt(queriesTable.getSelectedRow(), 0)).getVars());
		if (sVar != null) {
			// append fires queryTextChanged, but the area lacks focus then, so the next line
			// stores the text in the query.
			queryString.append("%" + sVar + "%");
			((AbstractSqlQuery)queriesTable.getValueAt(queriesTable.getSelectedRow(), 0)).setQueryString(queryString.getText());
			notifyChangeListener();
		}
	}

	/**
	 * Copies typed column names to the selected column. The checks skip programmatic text, a
	 * missing selection, a stale editor whose currentParam is no longer selected, and text equal
	 * to the current name.
	 */
	private void colNameFieldTextChanged() {
		if (!colNameField.isFocusOwner()) {
			return;
		}
		if (queriesParamsTable.getSelectedRow() == -1) {
			return;
		}
		if (!((SqlParam)queriesParamsTable.getValueAt(queriesParamsTable.getSelectedRow(), 0)).equals(currentParam)) {
			return;
		}
		if (colNameField.getText().equals(((SqlParam)queriesParamsTable.getValueAt(queriesParamsTable.getSelectedRow(), 0)).toString())) {
			return;
		}
		((SqlParam)queriesParamsTable.getValueAt(queriesParamsTable.getSelectedRow(), 0)).setColumnName(colNameField.getText());
		notifyChangeListener();
	}

	/**
	 * Works like colNameFieldTextChanged for the query text, and also marks the query text as
	 * changed; a successful query test clears that mark.
	 */
	private void queryTextChanged() {
		if (!queryString.isFocusOwner()) {
			return;
		}
		if (queriesTable.getSelectedRow() == -1) {
			return;
		}
		if (!((AbstractSqlQuery)queriesTable.getValueAt(queriesTable.getSelectedRow(), 0)).equals(currentQuery)) {
			return;
		}
		if (queryString.getText().equals(((AbstractSqlQuery)queriesTable.getValueAt(queriesTable.getSelectedRow(), 0)).toString())) {
			return;
		}
		((AbstractSqlQuery)queriesTable.getValueAt(queriesTable.getSelectedRow(), 0)).setQueryString(queryString.getText());
		((AbstractSqlQuery)queriesTable.getValueAt(queriesTable.getSelectedRow(), 0)).setQueryTextChanged(true);
		notifyChangeListener();
	}

	/**
	 * Widths follow the panel: with width 1000 the connection string gets 895, the queries table
	 * 250, the query text 1000-250-145 = 605 and the params table 1000-250-340 = 410. The table
	 * width is read after its setSize, so the later panes use the new value. The two lazily built
	 * panes are skipped while null.
	 */
	private void panelResized() {
		odbcScrollPane.setPreferredSize(new Dimension(getWidth() - 105, 35));
		odbcScrollPane.setSize(new Dimension(getWidth() - 105, 35));
		queriesTableScrollPane.setPreferredSize(new Dimension((int)(0.25 * getWidth()), getHeight()));
		queriesTableScrollPane.setSize(new Dimension((int)(0.25 * getWidth()), getHeight()));
		if (queryStringScrollPane != null) {
			queryStringScrollPane.setPreferredSize(new Dimension(getWidth() - queriesTableScrollPane.getWidth() - 145, 62));
			queryStringScrollPane.setSize(new Dimension(getWidth() - queriesTableScrollPane.getWidth() - 145, 62));
		}
		if (paramsScrollPane != null) {
			paramsScrollPane.setPreferredSize(new Dimension(getWidth() - queriesTableScrollPane.getWidth() - 340, getHeight()));
			paramsScrollPane.setSize(new Dimension(getWidth() - queriesTableScrollPane.getWidth() - 340, getHeight()));
		}
		updateUI();
	}
}

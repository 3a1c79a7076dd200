/*
 * Lets the user pick a guest in one of three ways: type a new name, choose a row from the
 * applications table, or choose a row from the bound people table. Each edit of the name field,
 * and each time the dialog is shown, passes the trimmed text to a search thread, which fills both
 * table models. Selecting a row shows that person in the info panel and reveals the use button. A
 * use click, a double-click or the new button stores the result and closes the dialog. Callers set
 * the enable flags, call execute(), then read the getResult* accessors.
 */
package com.zennenia.tc.guestmngtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.guestappltab.GuestApplPerson;
import com.zennenia.tc.tools.validation.GuestNameTextFieldValidator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog used to search for a guest name. Both among applications and among binded people.
 */
public class GuestSearchDialog extends TCDialog {

	/**
	 * Shared width of the new-name button, the use button and the cancel panel and button; it is
	 * also used to right-align the use button under the info panel.
	 */
	private static final int BUTTONS_WIDTH = 300;
	
	JPanel topPanel;
	JLabel inputLabel;
	JPanel inputLinePanel;
	RestrictedField inputField;
	GuestNameTextFieldValidator guestNameTextFieldValidator;
	JButton inputDoneButton;

	JPanel centerPanel;
	
	JPanel applPanel;
	JScrollPane applScroll;
	GuestApplSelColumnModel applTableColumnModel;
	GuestApplSelDataModel applTableModel;
	JTable applTable;

	JPanel bindPanel;
	JScrollPane bindScroll;
	GuestCardIssueTableColumnModel bindTableColumnModel;
	GuestCardIssueTableModel bindTableModel;
	JTable bindTable;

	JPanel rightPanel;
	GuestSearchPersonInfoPanel personInfoPanel;
	JButton useButton;

	JPanel bottomPanel;
	JPanel cancelPanel;
	JButton cancelButton;

	GuestSearchDialogSearchThread searchThread;

	/**
	 * Visibility switches: newEnabled shows the typed-name button, while applEnabled and
	 * bindEnabled show the two table panels. They are only applied when updateControlsState runs.
	 */
	private boolean newEnabled = true;
	private boolean bindEnabled = true;
	private boolean applEnabled = true;
	
	/**
	 * Read from Globals in execute and handed to the search thread; both stay false until then.
	 */
	private boolean postFilterGbByAppl = false;
	private boolean postFilterByApplFullyAgreed = false;
	
	/**
	 * execute clears the first three before showing the dialog, and the closing action sets the
	 * one matching the user's choice, so all three stay null after a cancel. resultComment is not
	 * cleared by execute and keeps its old value until a use click or double-click stores a new
	 * one.
	 */
	private String resultNewName = null;
	private GuestApplData resultAppl = null;
	private GuestData resultBind = null;
	private String resultComment;
	
	private GuestApplPerson.PersonType personType = GuestApplPerson.PersonType.NORMAL;
	
	/**
	 * Constructor
	 * 
	 * @param ePersonType 	Person type
	 */
	public GuestSearchDialog(GuestApplPerson.PersonType ePersonType) {
		
		super(MainWindow.get(), "");
		
		personType = ePersonType;
		// A null type falls back to NORMAL, so personType.name() below and the table models always
		// receive a value.
		if (personType == null)
			personType = GuestApplPerson.PersonType.NORMAL;
		
		// The key is built from the enum constant name; for example, NORMAL looks up
		// GuestSearchDialog.Title.NORMAL.
		setTitle(Common.getStr("GuestSearchDialog.Title." + personType.name()));
		
		setLayout(new BorderLayout());
		
		setResizable(true);
		setSize(1000, 600);
		setMinimumSize(new Dimension(800, 600));
		center();
		
		// Be always uptodate
		Database.getGuestApplDataHolder().updateFromDb();
		
		topPanel = new JPanel();
		topPanel.setPreferredSize(new Dimension(200, 40));
		topPanel.setLayout(new BorderLayout());
		add(topPanel, BorderLayout.NORTH);
		
		inputLabel = new JLabel(Common.getStr("GuestSearchDialog.InputPrompt"));
		inputLabel.setPreferredSize(new Dimension(200, 20));
		topPanel.add(inputLabel, BorderLayout.NORTH);
		
		inputLinePanel = new JPanel();
		inputLinePanel.setPreferredSize(new Dimension(200, 20));
		inputLinePanel.setLayout(new BorderLayout());
		topPanel.add(inputLinePanel, BorderLayout.CENTER);
		
		inputField = new RestrictedField(100);
		guestNameTextFieldValidator = new GuestNameTextFieldValidator();
		guestNameTextFieldValidator.bindTo(inputField);
		
		inputLinePanel.add(inputField, BorderLayout.CENTER);
		
		inputDoneButton = new JButton(Common.getStr("GuestSearchDialog.Button.New"));
		inputDoneButton.setPreferredSize(new Dimension(BUTTONS_WIDTH, 20));
		inputLinePanel.add(inputDoneButton, BorderLayout.EAST);
		
		centerPanel = new JPanel();
		centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.PAGE_AXIS));
		add(centerPanel, BorderLayout.CENTER);
		
		applPanel = new JPanel();
		applPanel.setBorder(new TitledBorder(Common.getStr("GuestSearchDialog.ApplTitle")));
		applPanel.setLayout(new BorderLayout());
		centerPanel.add(applPanel);
		
		applTableColumnModel = new GuestApplSelColumnModel(personType);
		applTableModel = new GuestApplSelDataModel(personType);
		applTable = new JTable(applTableModel, applTableColumnModel);
		applScroll = new JScrollPane(applTable);
		applScroll.setPreferredSize(new Dimension(200, 200));
		applPanel.add(applScroll, BorderLayout.CENTER);
		
		bindPanel = new JPanel();
		bindPanel.setBorder(new TitledBorder(Common.getStr("GuestSearchDialog.BindTitle")));
		bindPanel.setLayout(new BorderLayout());
		centerPanel.add(bindPanel);
		
		bindTableColumnModel = new GuestCardIssueTableColumnModel(personType);
		bindTableModel = new GuestCardIssueTableModel(personType);
		bindTable = new JTable(bindTableModel, bindTableColumnModel);
		bindScroll = new JScrollPane(bindTable);
		bindScroll.setPreferredSize(new Dimension(200, 200));
		bindPanel.add(bindScroll, BorderLayout.CENTER);
		
		rightPanel = new JPanel();
		rightPanel.setBorder(new TitledBorder(Common.getStr("GuestSearchDialog.PersonInfoTitle")));
		rightPanel.setPreferredSize(new Dimension(420, 200));
		// Null layout places children by absolute coordinates, so personInfoPanel must already
		// have its size when useButton's bounds are computed below.
		rightPanel.setLayout(null);
		add(rightPanel, BorderLayout.EAST);
		
		personInfoPanel = new GuestSearchPersonInfoPanel();
		personInfoPanel.setLocation(10, 20);
		rightPanel.add(personInfoPanel);

		useButton = new JButton(Common.getStr("GuestSearchDialog.Button.UseSelected"));
		// Right-aligns the button under the info panel: x = 10 + panelWidth - 300 - 10, y = 20 +
		// panelHeight + 10. For example, a 400x300 panel gives bounds (100, 330, 300, 20). The 10
		// and 20 offsets match personInfoPanel.setLocation above.
		useButton.setBounds(
				10 + personInfoPanel.getWidth() - BUTTONS_WIDTH - 10, 
				20 + personInfoPanel.getHeight() + 10, 
				BUTTONS_WIDTH, 20);
		// Stays hidden until a row is selected in either table.
		useButton.setVisible(false);
		rightPanel.add(useButton);
		
		bottomPanel = new JPanel();
		bottomPanel.setPreferredSize(new Dimension(200, 30));
		bottomPanel.setLayout(new BorderLayout());
		add(bottomPanel, BorderLayout.SOUTH);
		
		cancelPanel = new JPanel();
		cancelPanel.setPreferredSize(new Dimension(BUTTONS_WIDTH, 30));
		cancelPanel.setLayout(null);
		bottomPanel.add(cancelPanel, BorderLayout.EAST);

		cancelButton = new JButton(Common.getStr("GuestSearchDialog.Button.Cancel"));
		cancelButton.setBounds(0, 5, BUTTONS_WIDTH, 20);
		cancelPanel.add(cancelButton);

		// The thread receives both table models and writes results into them; the dialog only
		// passes it query text and stop requests.
		searchThread = new GuestSearchDialogSearchThread(personType);
		searchThread.setApplTableModel(applTableModel);
		searchThread.setBindTableModel(bindTableModel);
		
		ActionListener cancelActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCancelClick();
			}
		};
		
		// Escape anywhere in the content pane takes the same path as the cancel button, so the
		// search thread is stopped there as well.
		KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
		((JComponent)getContentPane()).registerKeyboardAction(
				cancelActionListener, 
				escapeKey, 
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		// Enter acts like the new button. onNewClick still validates the text even when newEnabled
		// is false, so an invalid name shows an error without closing the dialog.
		inputField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
					onNewClick();
			}			
		});

		// Each insertion or deletion reruns the search. changedUpdate is left empty because
		// attribute changes do not alter the text.
		inputField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
				onInputFieldEdited();
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				onInputFieldEdited();
			}			
		});
		
		inputDoneButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onNewClick();
			}	
		});
		
		// With single selection, getSelectedRow identifies exactly one row for getSelectedAppl.
		applTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		applTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				onApplTableSelectionChanged();
			}
		});

		applTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only a left-button double-click confirms; a single click just selects.
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) 	
					onApplTableDoubleClick();
			}	
		});

		bindTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		bindTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				onBindTableSelectionChanged();
			}
		});

		bindTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) 	
					onBindTableDoubleClick();
			}	
		});

		useButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onUseClick();
			}	
		});

		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCancelClick();
			}	
		});

		// The field starts empty here, so the new button begins disabled.
		updateControlsState();
		
		// The search reruns each time the dialog is shown, so text given through
		// setInitialInputFieldText is searched before any typing.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				refreshTablesContent();
			}
		});
		
	}
	
	/**
	 * Allows or not quick creating a new binded person with a typed in name (so no applications to select from but just let user input a
	 * name)
	 * 
	 * @param e	Enabled?
	 */
	public void setNewEnabled(boolean e) {
		newEnabled = e;
	}
	
	/**
	 * Allow applications or not?
	 * 
	 * @param e	Enabled?
	 */
	public void setApplEnabled(boolean e) {
		applEnabled = e;
	}

	/**
	 * Allow binded people or not?
	 * 
	 * @param e	Enabled?
	 */
	public void setBindEnabled(boolean e) {
		bindEnabled = e;
	}
	
	public void setInitialInputFieldText(String text) {
		inputField.setText(text);
		updateControlsState();
	}

	/**
	 * Displays this dialog
	 */
	public void execute() {
		
		//
		// Handle "no search" mode
		//
		if (Globals.get().getInt("MISC_NO_GSTAPPL_SEARCH") > 0) {
			// When MISC_NO_GSTAPPL_SEARCH is positive, no dialog is shown and a plain prompt asks
			// for the name. On a null answer the method returns before any reset, so earlier
			// result fields keep their values.
			String name = Common.askForString(
					MainWindow.get(), 
					Common.getStr("GuestSearchDialog.EnterPersonName"));
			if (name == null)
				return;
			
			resultNewName = name;
			
			return;
		}
		
		//
		// Search functionality is needed
		//
		postFilterGbByAppl = Globals.get().getInt("GUEST_REQUIREAPPL") != 0;
		// A nonzero value means true. Both flags are reread on every execute, so changed settings
		// apply to the next showing.
		postFilterByApplFullyAgreed = Globals.get().getInt("GUEST_ONLYSIGNEDAPPL") != 0; 
		
		searchThread.setPostFilterGbByAppl(postFilterGbByAppl);
		searchThread.setPostFilterByApplFullyAgreed(postFilterByApplFullyAgreed);

		updateControlsState();
		
		// Previous result
		resultNewName = null;
		resultAppl = null;
		resultBind = null;
		
		boolean anyApplAvailable = false;

		SqlConnection xSqlConnection = null;

		// Test at least one application exists. If none, applications are disabled
		try	{
			
			// Counts GSTAPPL rows. On any failure the exception is logged, the fatal error handler
			// is called and anyApplAvailable stays false. The finally block releases the
			// connection even when alloc itself threw and it is still null.
			xSqlConnection = SqlPool.alloc();
			ResultSet result = xSqlConnection.query("SELECT COUNT(*) AS R FROM GSTAPPL");

			if (result.next())
				anyApplAvailable = result.getInt("R") > 0;

		} catch (Exception e) {
			Common.logException(e);
			Common.fatalErrorNoOwner(Common.getStr("Common.errorAccessingDb"));
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}

		// The flag stays false on this instance; a later execute does not set it back to true.
		if (!anyApplAvailable) {
			setApplEnabled(false);
		}

		// Special case: no appl, no new enabled, no bind enabled: tell user application is required
		if ( (!anyApplAvailable) && (!newEnabled) && (!bindEnabled) ) {
			Common.info(
					MainWindow.get(), 
					Common.getStr("GuestSearchDialog.ApplRequiredButNoneExist"));
			return;
		}
			
		setVisible(true);
	}

	public String getResultNewName() {
		return resultNewName;
	}
	
	public GuestApplData getResultAppl() {
		return resultAppl;
	}
	
	public GuestData getResultBind() {
		return resultBind;
	}
	
	public String getResultComment() {
		return resultComment;
	}
	
	/**
	 * Returns null when no row is selected; otherwise the selected row index is passed straight to
	 * the model.
	 */
	private GuestApplData getSelectedAppl() {
		
		int row = applTable.getSelectedRow();
		if (row < 0)
			return null;
		
		return applTableModel.getGuestAtRow(row); 
	}

	private GuestData getSelectedBind() {
		
		int row = bindTable.getSelectedRow();
		if (row < 0)
			return null;
		
		return bindTableModel.getGuestAtRow(row); 
	}
	
	/**
	 * The new button is enabled only for non-blank text; for example, "   " trims to length 0 and
	 * keeps it disabled.
	 */
	private void updateControlsState() {
		inputDoneButton.setVisible(newEnabled);
		inputDoneButton.setEnabled(inputField.getText().trim().length() > 0);
		applPanel.setVisible(applEnabled);
		bindPanel.setVisible(bindEnabled);
	}
	
	/**
	 * Validation runs before the newEnabled check. The stored name is trimmed, so "  Ann " becomes
	 * "Ann".
	 */
	private void onNewClick() {
		
		if ( !guestNameTextFieldValidator.validate(inputField.getText()) ) {
			Common.error(MainWindow.get(), Common.getStr("GuestMngTab.GuestPanel.Error.InvalidName") + " " + inputField.getText().trim());
			return;
		}
		
		if ( newEnabled && inputField.getText().trim().length() >= 1 ) {
			resultNewName = inputField.getText().trim();

			// Stop the search thread before closing
			searchThread.requestStop();

			dispose();
		}
	}
	
	/**
	 * The comment is captured before the selections are checked, so it is stored even when nothing
	 * is selected and the dialog stays open. The application table is checked before the bound
	 * table; selecting in one table clears the other, so normally only one is non-null.
	 */
	private void onUseClick() {
		
		// Store the comment
		resultComment = personInfoPanel.getComment();
		
		GuestApplData appl = getSelectedAppl();
		if (appl != null) {

			resultAppl = appl;

			// Stop the search thread before closing
			searchThread.requestStop();

			dispose();
		}

		GuestData bind = getSelectedBind();
		if (bind != null) {
			resultBind = bind;

			// Stop the search thread before closing
			searchThread.requestStop();

			dispose();
		}
	}
	
	private void onCancelClick() {

		// Stop the search thread before closing
		searchThread.requestStop();

		dispose();
	}
	
	/**
	 * Clearing the other table fires its listener, which sees no selection, calls displayNone and
	 * hides the use button. That is why the clear must come before displayAppl and
	 * setVisible(true) below; otherwise the panel would end up empty.
	 */
	private void onApplTableSelectionChanged() {
		
		GuestApplData data = getSelectedAppl();
		if (data == null) {
			personInfoPanel.displayNone();
			useButton.setVisible(false);
			return;
		}
		
		// Clear selection from other table
		bindTable.clearSelection();

		personInfoPanel.displayAppl(data);
		useButton.setVisible(true);
	}

	/**
	 * Mirrors the application handler: clearing applTable first lets its listener blank the panel
	 * before displayBind shows this row.
	 */
	private void onBindTableSelectionChanged() {
		
		GuestData data = getSelectedBind();
		if (data == null) {
			personInfoPanel.displayNone();
			useButton.setVisible(false);
			return;
		}
		
		// Clear selection from other table
		applTable.clearSelection();

		personInfoPanel.displayBind(data);
		useButton.setVisible(true);
	}

	/**
	 * Same as a use click, but it only looks at the application table.
	 */
	private void onApplTableDoubleClick() {
		resultComment = personInfoPanel.getComment();
		GuestApplData appl = getSelectedAppl();
		if (appl != null) {
			resultAppl = appl;

			// Stop the search thread before closing
			searchThread.requestStop();

			dispose();
		}
	}

	private void onBindTableDoubleClick() {
		resultComment = personInfoPanel.getComment();
		GuestData bind = getSelectedBind();
		if (bind != null) {
			resultBind = bind;

			// Stop the search thread before closing
			searchThread.requestStop();

			dispose();
		}
	}
	
	/**
	 * Keeps the new button's enabled state in step with the text without changing panel
	 * visibility.
	 */
	private void onInputFieldEdited() {
		inputDoneButton.setEnabled(inputField.getText().trim().length() > 0);
		refreshTablesContent();
	}
	
	/**
	 * Trimmed, so leading or trailing spaces typed by the user do not change the query.
	 */
	private void refreshTablesContent() {
		searchThread.search(inputField.getText().trim());
	}
}

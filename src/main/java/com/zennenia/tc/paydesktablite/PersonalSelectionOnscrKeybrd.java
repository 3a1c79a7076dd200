/*
 * A touch-screen employee picker: it loads available employees from the PERSONAL table, filters
 * the list as the user types in a large text field or on an onscreen keyboard, shows the selected
 * person's photo, and passes the chosen id to entity listeners. Two vectors are shared by all
 * methods: emps holds every loaded row and empsActive the filtered subset that the list model
 * reads directly. selectedEmp carries the current id, with -1 meaning none. Showing the panel
 * resizes it, reloads from the database and resets the filter, in that order. Listeners get the id
 * on double-click, Enter or APPLY, and get -1 on BACK.
 */
package com.zennenia.tc.paydesktablite;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.util.Objects;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;


public class PersonalSelectionOnscrKeybrd extends JPanel implements EntityNotifier<Integer> {
	
	
	/**
	 * Used as both minimum sides of the photo panel and as its preferred height.
	 */
	private final static int EMP_PANEL_HEIGHT = 150;
	
	
	// "emp" stands for "Employee"
	private class EmpIdName {
		public int id; // Database id
		public String name; // converted from the bytes of the SQL query result
		public EmpIdName(int i, String n) {id=i; name=n;}
		/**
		 * The default list renderer displays this text, so a null name shows as "?".
		 */
		public String toString() {return name==null? "?": name;}
	}
	
	private Vector<EmpIdName> emps = new Vector<EmpIdName>();
	/**
	 * Read live by the list model, which registers no listeners, so every change here must be
	 * followed by empsList.updateUI().
	 */
	private Vector<EmpIdName> empsActive = new Vector<EmpIdName>();
	private int selectedEmp = -1; // giving a non-existent id in there to avoid accidental mistakes
	
	private Font bigFont = getFont().deriveFont((float)34);
	private Font veryBigFont = getFont().deriveFont((float)44);
	

	/**
	 * A cleared selection (null) leaves selectedEmp untouched; reset() clears it separately.
	 */
	private void onListSelectionChanged() {
		if (empsList.getSelectedValue()!=null) {
			selectedEmp = ((EmpIdName)empsList.getSelectedValue()).id;
			photoPanel.setEmp(selectedEmp, new java.util.Date());
			onscreenKeyboard.setApplyButtonEnabled(true);
		}
	}

	/**
	 * Inserts at the caret and moves it one place right, e.g. text "AB", caret 1, key "X" gives
	 * "AXB" with caret 2.
	 */
	private void appendLetterToInputLine(String curLetter) {
		int iCurrentCaretPos = inputLineField.getCaretPosition();
		inputLineField.setText(inputLineField.getText().substring(0, iCurrentCaretPos) + curLetter + inputLineField.getText().substring(iCurrentCaretPos, inputLineField.getText().length()));
		inputLineField.setCaretPosition(iCurrentCaretPos+1);
	}
	
	/**
	 * Without a selection it deletes the character before the caret ("AXB", caret 2 gives "AB",
	 * caret 1) and does nothing at caret 0; with a selection it deletes the range and puts the
	 * caret at its start.
	 */
	private void removeLetterFromInputLine() {
		if (inputLineField.getText().length()==0)
			return;
		int iCurrentCaretPos = inputLineField.getCaretPosition();
		int selectionStart = inputLineField.getSelectionStart();
		int selectionEnd = inputLineField.getSelectionEnd();
		String text = inputLineField.getText();
		if (selectionStart==selectionEnd) {
			if (iCurrentCaretPos!=0) {
				inputLineField.setText(text.substring(0, iCurrentCaretPos-1) + text.substring(iCurrentCaretPos));
				inputLineField.setCaretPosition(iCurrentCaretPos-1);
			}
		} else {
			inputLineField.setText(text.substring(0, selectionStart) + text.substring(selectionEnd));
			inputLineField.setCaretPosition(selectionStart);
		}
	}
	
	//
	// Filters the list by the input line and selects the first match
	//
	private void tryFindEmp() {
		// Matching compares the upper-cased stored name with the field text, which the key handler
		// upper-cases, so typed case does not matter.
		if (inputLineField.getText().length()>0) {
			empsActive.removeAllElements();
			for (EmpIdName curEmp: emps) {
				// The name is looked up through the personal data holder by id rather than taken
				// from EmpIdName.name.
				if (Database.getPersonalDataHolder().getById(curEmp.id).name.toUpperCase().contains(inputLineField.getText()))
					empsActive.add(curEmp);
			}
			// Needed because the model fires no change events.
			empsList.updateUI();
			// Selects and scrolls to the first filtered entry, so the photo and APPLY button
			// follow the best match.
			for (EmpIdName curEmp: empsActive) {
				if (Database.getPersonalDataHolder().getById(curEmp.id).name.toUpperCase().contains(inputLineField.getText())) {
					empsList.setSelectedValue(curEmp, true);
					onListSelectionChanged();
					return;
				}
			}
		} else {
			// An empty field restores the full list and clears the selection.
			reset();
		}
	}
	
	
    private JPanel topMainPanel;
    private JList empsList;
    private PhotoPanel photoPanel;
    private JTextField inputLineField;
    private OnscreenKeyboard onscreenKeyboard;
	
	//
	//
	// main/public components creation
	//
	//
	public PersonalSelectionOnscrKeybrd() {
		
		setLayout(new BorderLayout());

		//
		// Top main panel goes north
		//
		topMainPanel = new JPanel();
		topMainPanel.setLayout(new BorderLayout());
		add(topMainPanel, BorderLayout.NORTH);

		//
		// Top panel in the center of top main panel
		//
		JPanel xTopPanel = new JPanel();
		xTopPanel.setLayout(new BorderLayout());
		topMainPanel.add(xTopPanel, BorderLayout.CENTER);
		
		
		//
		//
		// Photo panel goes east
		//
		//
        
        photoPanel = new PhotoPanel();
        photoPanel.setMinimumSize(new Dimension(EMP_PANEL_HEIGHT, EMP_PANEL_HEIGHT));
        xTopPanel.add(photoPanel, BorderLayout.EAST);

		//
		//
		// List of employees goes center
		//
		//
		ListModel xListModel = new ListModel() {
			public int getSize() {return empsActive.size();}
			// Returns null past the end instead of throwing.
			public Object getElementAt(int index) {
				if (index<empsActive.size())
					return empsActive.get(index);
				else
					return null;
			}
			public void addListDataListener(ListDataListener l) {}
			public void removeListDataListener(ListDataListener l) {}
		};
		empsList = new JList(xListModel);
		empsList.setFont(bigFont);
		empsList.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel xLabel = (JLabel)super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
				if (isSelected) {
					xLabel.setBackground(UIManager.getLookAndFeelDefaults().getColor("List.selectionBackground"));
					xLabel.setForeground(UIManager.getLookAndFeelDefaults().getColor("List.selectionForeground"));
				} else {
					// Zebra striping: even rows use the plain list background, odd rows mix it
					// with theme gray at factor 0.2.
					xLabel.setBackground(index%2==0? UIManager.getLookAndFeelDefaults().getColor("List.background"): ColorHandler.mixTwoColors(UIManager.getLookAndFeelDefaults().getColor("List.background"), ColorHandler.ForegroundColor.THEME_GRAY.getColor(), 0.2f));
					xLabel.setForeground(UIManager.getLookAndFeelDefaults().getColor("List.foreground"));
				}
				return xLabel;
			}
		});
		empsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		empsList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				onListSelectionChanged();
			}
		});
		// The press has already changed the selection, so selectedEmp is current here; a single
		// click copies the upper-cased name into the field so typing continues from the full name.
		empsList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount()>1)
					notifyEntityListeners(selectedEmp);
				else {
					PersonalDataItem xPDI = Database.getPersonalDataHolder().getById(selectedEmp);
					if(xPDI != null)
						inputLineField.setText(xPDI.name.toUpperCase());
					inputLineField.requestFocus();
				}
			};
		});
		JScrollPane xScrollPane = new JScrollPane(empsList);
		xTopPanel.add(xScrollPane, BorderLayout.CENTER);
		xScrollPane.getVerticalScrollBar().setUnitIncrement(16);
		// 40-pixel scroll bars with big arrows suit finger use.
		xScrollPane.getVerticalScrollBar().setPreferredSize(new Dimension(40,40));
		xScrollPane.getVerticalScrollBar().setUI(new BigArrowsBasicScrollBarUI());
		xScrollPane.getHorizontalScrollBar().setUnitIncrement(16);
		xScrollPane.getHorizontalScrollBar().setPreferredSize(new Dimension(40,40));
		xScrollPane.getHorizontalScrollBar().setUI(new BigArrowsBasicScrollBarUI());
		
        
        //
		// Middle panel at the bottom of top main panel
		//
		JPanel xMiddlePanel = new JPanel();
		xMiddlePanel.setLayout(new BorderLayout());
		xMiddlePanel.setPreferredSize(new Dimension(50, 65));
		topMainPanel.add(xMiddlePanel, BorderLayout.SOUTH);
		
		//
		// Text Input Line
		//
		inputLineField = new TextFieldWithContextMenu("");
		inputLineField.setFont(veryBigFont);
		xMiddlePanel.add(inputLineField);
		inputLineField.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Enter notifies only once someone is selected.
				if (selectedEmp!=-1) {
					if (e.getKeyCode()==KeyEvent.VK_ENTER)
						notifyEntityListeners(selectedEmp);
				}
			}
			// Upper-cases the text on every release, restores the caret that setText moved, then
			// refilters.
			public void keyReleased(KeyEvent e) {
				int iCurrentCaretPos = inputLineField.getCaretPosition();
				inputLineField.setText(inputLineField.getText().toUpperCase());
				inputLineField.setCaretPosition(iCurrentCaretPos);
				tryFindEmp();
			}
		});

        //
		//
		// Panel with alphabet
		//
		//
        
        onscreenKeyboard = new OnscreenKeyboard();
        add(onscreenKeyboard, BorderLayout.SOUTH);
		

        onscreenKeyboard.addOnscreenKeyListener(new OnscreenKeyboard.OnscreenKeyListener() {
			public void onscreenKeyPressed(String sKey) {
				// BACK sends -1 and APPLY the current id; both return before the refilter below.
				if(sKey.equals("BACK")) {
					selectedEmp = -1;
					notifyEntityListeners(selectedEmp);
					return;
				} else if(sKey.equals("APPLY")){
					notifyEntityListeners(selectedEmp);
					return;
				} else if(sKey.equals("BACKSPACE")) {
					removeLetterFromInputLine();
				} else {
					appendLetterToInputLine(sKey);
				}
				// Refocusing keeps the field's caret in use after an onscreen key press.
				tryFindEmp();
				inputLineField.requestFocus();
			}
		});
	}

	private int panelWidth, panelHeight;
	public void updateSize() {
		//
		// update graphics base sizes
		//
		panelWidth = Objects.requireNonNull(MainWindow.get()).getSelectedTab().getSize().width;
		panelHeight = Objects.requireNonNull(MainWindow.get()).getSelectedTab().getSize().height;
		
		// The top part takes 55% of the height and the keyboard 45%, e.g. tab height 800 gives top
		// 440, photo width 380 and keyboard height 360.
		topMainPanel.setPreferredSize(new Dimension(50, (int)(0.55*panelHeight)));
		photoPanel.setPreferredSize(new Dimension((int)(0.55*panelHeight)-60, EMP_PANEL_HEIGHT));
		
		onscreenKeyboard.updateSize(panelWidth, (int)(0.45*panelHeight));
	}
	
	public void setVisible(boolean b) {
		super.setVisible(b);
		if (b) {
			// reset() must run after the reload, since it copies emps into empsActive.
			updateSize();
			updateEmpsFromDB();
			reset();
			inputLineField.setText("");
			inputLineField.requestFocus();
		}
	}
	
	private void reset() {
		empsActive.clear();
		empsActive.addAll(emps);
		selectedEmp = -1;
		empsList.clearSelection();
		empsList.updateUI();
		photoPanel.setEmp(-1, new java.util.Date());
		onscreenKeyboard.setApplyButtonEnabled(false);
	}
	
	private void updateEmpsFromDB() {
		// Cleared first, so after a database error the list stays empty.
		emps.clear();
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			ResultSet xSqlRes = xSqlConnection.query("SELECT ID,NAME FROM PERSONAL WHERE TYPE='EMP' AND STATUS='AVAILABLE' ORDER BY NAME");
			while (xSqlRes.next())
				emps.add(new EmpIdName(xSqlRes.getInt("ID"), Common.bytesToStr(xSqlRes.getBytes("NAME"))));
		} catch (Exception xE) {
			// Errors are shown to the user and not rethrown.
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb")+": "+xE);
		} finally {
			// Runs even on failure, so the pooled connection is returned.
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}
	
	
}

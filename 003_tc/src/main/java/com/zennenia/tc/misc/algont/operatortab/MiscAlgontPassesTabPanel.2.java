package com.zennenia.tc.misc.algont.operatortab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.GlobalsListener;
import com.zennenia.tc.docrecog.DocType;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class MiscAlgontPassesTabPanel extends JPanel implements ServerAsyncListener, ServerConnectionStateListener, GlobalsListener {
	private MiscAlgontPassesTablePanel passesTablePanel;
	private MiscAlgontRelatedEmpsTable relatedEmpsTable;
	private MiscAlgontRelatedEmpsTableButtons relatedEmpsTableButtons;
	private MiscAlgontPass pass = null;

	private class MiscAlgontRelatedEmpsTableButtons extends JPanel {
		public static final float FONT_SIZE = 15f;
		private JButton bindNewEmpButton;

		public MiscAlgontRelatedEmpsTableButtons() {
	        setLayout(new FlowLayout());
	        
	        bindNewEmpButton = new JButton(Common.getStr("MiscAlgontPasses.TabPanel.bindNewEmpButton.Text"));
	        bindNewEmpButton.setPreferredSize(new Dimension(150, 30));
	        bindNewEmpButton.addActionListener((ActionEvent e) -> {
	        	onBindNewEmpButtonClicked();
	        });
	        bindNewEmpButton.setFont(bindNewEmpButton.getFont().deriveFont(FONT_SIZE));
	        add(bindNewEmpButton);
		}

		/**
		 * Checked before opening the dialog because every choice made in it ends in a sendAsync.
		 */
		private void onBindNewEmpButtonClicked() {
			if (!Server.get().isConnected()) {
		        //удалим данные о пропуске
		        resetPassData();
		        Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
		        return;
			}

			
			BindNewEmpDialog d = new BindNewEmpDialog();
			d.setVisible(true);
		}

		// Buttons are shown only while the pass is in a state where a new binding is allowed
		public void updateData(MiscAlgontPass pass) {
			if (pass != null && (pass.getState() == MiscAlgontPass.PASS_STATE.S_BEFORE_INSPECTION_AREA
					|| pass.getState() == MiscAlgontPass.PASS_STATE.S_BEFORE_UNDERSIDE_SCANNER
					|| pass.getState() == MiscAlgontPass.PASS_STATE.S_ON_UNDERSIDE_SCANNER
					|| pass.getState() == MiscAlgontPass.PASS_STATE.S_EXIT_UNDERSIDE_SCANNER
					|| pass.getState() == MiscAlgontPass.PASS_STATE.S_CHECK_BAD)) {
				relatedEmpsTableButtons.setVisible(true);
				if (relatedEmpsTable.getManuallyAddedItem() != null
						&& relatedEmpsTable.getManuallyAddedItem().getAssociatedPassId() == passesTablePanel.getSelectedPassId())
					bindNewEmpButton.setText(Common.getStr("MiscAlgontPasses.TabPanel.bindNewEmpButton.Text2"));
				else
					bindNewEmpButton.setText(Common.getStr("MiscAlgontPasses.TabPanel.bindNewEmpButton.Text"));
			} else {
				relatedEmpsTableButtons.setVisible(false);
			}
		}

		private class BindNewEmpDialog extends TCDialog {
	        private static final int BUTTONS_WIDTH = 300;
	        
		    JPanel topPanel;
		    JLabel inputLabel;
		    JPanel inputLinePanel;
		    RestrictedField inputField;
		    JButton inputDoneButton;
		    
		    JPanel centerPanel;
		    JPanel applPanel;
		    JScrollPane applScroll;
		    RelatedEmpDialogTableModel applTableModel;
		    JTable applTable;
		    
		    JPanel rightPanel;
		    RelatedEmpDialogInfoPanel personInfoPanel;
		    JButton useButton;

		    JPanel bottomPanel;
		    JPanel cancelPanel;
		    JButton cancelButton;
		    
		    AddRelatedEmpDialogSearchThread searchThread;
		    
		    private boolean newEnabled = true, applEnabled = true;

			public BindNewEmpDialog() {
				super(MainWindow.get(), Common.getStr("MiscAlgontPasses.BindNewEmpDialog.Title"));

				/* GUI */		        
				setLayout(new BorderLayout());
		        setResizable(true);
		        setSize(1000, 600);
		        setMinimumSize(new Dimension(800, 600));
		        
		        /* top */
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
				inputLinePanel.add(inputField, BorderLayout.CENTER);
				inputDoneButton = new JButton(Common.getStr("GuestSearchDialog.Button.New"));
				inputDoneButton.setPreferredSize(new Dimension(BUTTONS_WIDTH, 20));
				inputLinePanel.add(inputDoneButton, BorderLayout.EAST);

				/* center */
			    centerPanel = new JPanel();
			    centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.PAGE_AXIS));
			    add(centerPanel, BorderLayout.CENTER);
			    /* applicants */
			    applPanel = new JPanel();
			    applPanel.setLayout(new BorderLayout());
			    centerPanel.add(applPanel);
				applTableModel = new RelatedEmpDialogTableModel();
				applTable = new JTable(applTableModel);
				applScroll = new JScrollPane(applTable);
				applScroll.setPreferredSize(new Dimension(200, 200));
				applPanel.add(applScroll, BorderLayout.CENTER);

				/* right */
			    rightPanel = new JPanel();
			    rightPanel.setPreferredSize(new Dimension(420, 200));
			    rightPanel.setLayout(null);
			    add(rightPanel, BorderLayout.EAST);
			    /* person info */
				personInfoPanel = new RelatedEmpDialogInfoPanel();
				personInfoPanel.setLocation(10, 20);
			    rightPanel.add(personInfoPanel);
			    /* select buttons */
				useButton = new JButton(Common.getStr("GuestSearchDialog.Button.UseSelected"));
				// Placed to the right edge of the info panel, 10px below it, so it depends on
				// personInfoPanel already having its size when it is constructed; a zero-size
				// panel would put the button at x = 10 - 300 - 10 = -300, outside the view.
				useButton.setBounds(10 + personInfoPanel.getWidth() - BUTTONS_WIDTH - 10, 20 + personInfoPanel.getHeight() + 10, BUTTONS_WIDTH, 20);
				useButton.setVisible(false);
				rightPanel.add(useButton);
				
				/* bottom */
			    bottomPanel = new JPanel();
			    bottomPanel.setPreferredSize(new Dimension(200, 30));
			    bottomPanel.setLayout(new BorderLayout());
			    add(bottomPanel, BorderLayout.SOUTH);
			    /* dialog buttons */
				cancelPanel = new JPanel();
				cancelPanel.setPreferredSize(new Dimension(BUTTONS_WIDTH, 30));
				cancelPanel.setLayout(null);
				bottomPanel.add(cancelPanel, BorderLayout.EAST);
				cancelButton = new JButton(Common.getStr("GuestSearchDialog.Button.Cancel"));
				cancelButton.setBounds(0, 5, BUTTONS_WIDTH, 20);
				cancelPanel.add(cancelButton);

		        /* search thread */
		        searchThread = new AddRelatedEmpDialogSearchThread();
		        searchThread.setApplTableModel(applTableModel);
		        		        
		        /* event handlers */				
		        ActionListener cancelActionListener = new ActionListener() { public void actionPerformed(ActionEvent e) { onCancelClick(); } };
				KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
				((JComponent)getContentPane()).registerKeyboardAction(cancelActionListener, escapeKey, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
				inputField.addKeyListener(new KeyAdapter() {
					@Override
					public void keyPressed(KeyEvent e) {
						if (e.getKeyCode() == KeyEvent.VK_ENTER)
						onNewClick();
					}
				});
				inputField.getDocument().addDocumentListener(new DocumentListener() {
					@Override
				    public void changedUpdate(DocumentEvent e) { }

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
					public void actionPerformed(ActionEvent e) {
						onNewClick();
					}
				});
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
						if ((e.getButton() == MouseEvent.BUTTON1) && (e.getClickCount() == 2))
							onApplTableDoubleClick();
					}
				});
				useButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						onUseClick();
					}
				});
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						onCancelClick();
					}
				});
				
		        /* final actions */
		        updateControlsState();
		        // The search runs each time the dialog is shown, so even with an empty input the
		        // table is filled before the user types anything.
		        addComponentListener(new ComponentAdapter() {
					@Override
					public void componentShown(ComponentEvent e) {
						refreshTablesContent();
					}
				});
		        center();
			}// ctor 

		    private void updateControlsState()  {		    	
		    	inputDoneButton.setVisible(newEnabled);
		    	inputDoneButton.setEnabled(inputField.getText().trim().length() > 0);
		    	
		    	applPanel.setVisible(applEnabled);
			}// updateControlsState    
		    
			private void onNewClick() {
				// Enter in the field reaches this too, so the check for empty or whitespace-only
				// text has to stay here as well as on the button's enabled state.
				if (!newEnabled || inputField.getText().trim().length() < 1)
					return;
				
				String name = inputField.getText().trim();
				relatedEmpsTable.setManuallyAddedItem(new RelatedEmpDialogTableModelItem(name, EMP_TYPE.GUEST));
				relatedEmpsTable.relatedEmpsTable.changeSelection(0, 0, false, false);
				// Stops the search thread before dispose so it does not keep writing into
				// applTableModel after the dialog is gone.
				searchThread.requestStop();

		        try {
					Message m = new Message();
					// The header value 256 and the ints that follow form a fixed positional layout
					// that the server reads in order, so inserting, dropping or reordering any put
					// call shifts every later field.
					m.putAsyncHeader(256);
					m.putInt(10);
					// Read at send time, so if the selection in the passes table has changed since
					// the dialog opened, the binding goes to the newly selected pass.
					m.putInt(passesTablePanel.getSelectedPassId()); // pass_id
					m.putInt(0);
					m.putInt(0);
					m.putInt(0);
					// Unlike onUseClick, a typed name is always sent as a non-employee entry: the
					// two ints before this are 0, and the six strings after it take the same slots
					// that onUseClick fills from a selected guest or application.
					m.putInt(1);
					
					m.putStr(DocType.PASSPORT.name());
					m.putStr("");
					m.putStr(name);
					m.putStr("");
					m.putStr("");
					m.putStr("");
					Server.get().sendAsync(m);
		        } catch (Message.EndOfBufferException ex) { Common.logException(ex); }

		        // Called after the item is set so the button picks up the second caption for this
		        // pass.
		        relatedEmpsTableButtons.updateData(pass);
				dispose();
			}

			private void onUseClick() {
				RelatedEmpDialogTableModelItem appl = getSelectedAppl();
				if (appl == null)
					return;
				
				// An employee who is already in the related table is refused so the same id is not
				// bound twice; guests and applications are not checked, because they are matched
				// by name rather than id.
				if ((appl.getEmpType() == EMP_TYPE.EMPLOYEE) &&
						relatedEmpsTable.contains(appl.getId(), appl.getEmpType())) {
					Common.info(MainWindow.get(), 
							Common.getStr("MiscAlgontPasses.BindNewEmpDialog.Warning1.Text"));
					return;
				}
				
				relatedEmpsTable.setManuallyAddedItem(appl);
				relatedEmpsTable.relatedEmpsTable.changeSelection(0, 0, false, false);
				searchThread.requestStop();

		        try {
					Message m = new Message();
					m.putAsyncHeader(256);
					m.putInt(10);
					m.putInt(passesTablePanel.getSelectedPassId()); // pass_id
					m.putInt(0);
					// Employees go by id alone, while guests and applications have no id and go by
					// their descriptive strings; the server tells the two layouts apart by the int
					// written here.
					if (appl.getEmpType() == EMP_TYPE.EMPLOYEE) {
						m.putInt(1);
						m.putInt(appl.getId());
					} else {
						m.putInt(0);
						m.putInt(0);
						m.putInt(1);
						
						m.putStr(appl.getAdditionalInfo1());
						m.putStr("");
						m.putStr(appl.getName());
						// Only the first two space-separated tokens are sent; any further tokens
						// are dropped, and a missing second token is sent as an empty string. For
						// example "AB 123456 x" sends "AB" and "123456".
						String[] split = appl.getAdditionalInfo2().split(" ");
						m.putStr(split.length > 0 ? split[0] : "");
						m.putStr(split.length > 1 ? split[1] : "");
						m.putStr(appl.getComment());
					}
					Server.get().sendAsync(m);
		        } catch (Message.EndOfBufferException ex) { Common.logException(ex); }

		        relatedEmpsTableButtons.updateData(pass);
				dispose();
			}

			private void onCancelClick()  {
				searchThread.requestStop();
				dispose();				
			}
			
		    private void onApplTableSelectionChanged() {
		    	RelatedEmpDialogTableModelItem data = getSelectedAppl();
		    	if (data == null) {
					personInfoPanel.displayNone();
					useButton.setVisible(false);
		    	} else {
					personInfoPanel.displayAppl(data);
					useButton.setVisible(true);
		    	}
		    }
		    
		    /**
		     * Unlike onUseClick, a double click only stores the item locally: it sends no server
		     * message and does not refresh the buttons, and the related table selection is left as
		     * it is.
		     */
		    private void onApplTableDoubleClick() {
				RelatedEmpDialogTableModelItem appl = getSelectedAppl();
				if (appl == null)
					return;
				
				if ((appl.getEmpType() == EMP_TYPE.EMPLOYEE) && 
						relatedEmpsTable.contains(appl.getId(), appl.getEmpType())) {
					Common.info(MainWindow.get(), 
							Common.getStr("MiscAlgontPasses.BindNewEmpDialog.Warning1.Text"));
					return;
				}
				
				relatedEmpsTable.setManuallyAddedItem(appl);
				searchThread.requestStop();
				dispose();
		    }
		    
		    private void onInputFieldEdited() {
		    	// Every insert or remove starts a new search with the trimmed text; changedUpdate
		    	// is ignored because it reports attribute changes only.
		    	inputDoneButton.setEnabled(inputField.getText().trim().length() > 0);
				refreshTablesContent();
		    }

			private void refreshTablesContent() {
				searchThread.search(inputField.getText().trim());
			}
		    
			private RelatedEmpDialogTableModelItem getSelectedAppl() {
				int row = applTable.getSelectedRow();
				// Returns null when nothing is selected; callers treat that as a no-op.
				if (row < 0)
					return null;
				else
					return applTableModel.getItemAt(row);
			}
	        
		}//~~BindNewEmpDialog
				
	}//~~MiscAlgontRelatedEmpsTableButtons
	
	public enum EMP_TYPE {
		EMPLOYEE, 
		GUEST, 
		APPLICATION;
		
		@Override
		public String toString() {
			// The display text comes from resources keyed by the constant name, so renaming a
			// constant needs a matching resource key.
			return Common.getStr("MiscAlgontRelatedEmp.EMP_TYPE." + this.name());
		}
	}
}

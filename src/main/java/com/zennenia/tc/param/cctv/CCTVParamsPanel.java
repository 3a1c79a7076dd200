/*
 * Edits the CCTV server list and a global LPR delay timeout inside a settings tab. The list reads
 * servers live from the shared CCTVServersManager, and the selected server is loaded into a
 * CCTVServerEditor, with its own apply and discard buttons, that edits it in memory. An editor
 * change listener sets the modified flag, and that flag, with currentServerIdx, guards selection
 * changes and adds so unapplied edits are not lost silently. cfgToPanel reloads servers and reads
 * Globals; panelToCfg saves servers to SQL, writes the timeout to Globals and asks the server to
 * recheck globals.
 */
package com.zennenia.tc.param.cctv;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.OsType;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CCTVParamsPanel extends ParamEditTab 
{
	/**
	 * Presents the manager's server list without its first two entries, reading it anew on each
	 * call. With 5 servers getSize returns 3, and row 0 maps to servers.get(2).
	 */
	private class ServersListModel extends AbstractListModel
	{
	    public ServersListModel()
	    {
	    }
	    public int getSize()
	    {
	    	return ( CCTVServersManager.get().getServers().size() - 2 );
	    }
	    public Object getElementAt(int index)
	    {
	    	return ( CCTVServersManager.get().getServers().get(index + 2) );
	    }
	    /**
	     * Reports the whole visible range as changed, so every row repaints after servers are
	     * added, removed or renamed.
	     */
	    public void fireGlobalUpdate() { fireContentsChanged(this, 0, (getSize() - 1)); }
	}
	
	private JButton addCCTVServer;
	private JButton removeCCTVServer;
	private JList serversList;
	private JCheckBox m_xLprDelayTimeoutCheck;
	private JTextField m_xLprDelayTimeoutField;
	private IntValueTextFieldValidator m_xLprDelayTimeoutValidator;
	/**
	 * Shown in the field whenever the stored timeout is not positive; a stored 0 means the timeout
	 * is off.
	 */
	private final static int DEFAULT_LPR_DELAY_TIMEOUT = 30;

	private CCTVServerEditor currentEditor;
	private JButton applyButton;
	private JButton cancelButton;
	
	/**
	 * Attached to the editor only while the user is editing; it is detached around every
	 * programmatic load so that filling the editor does not mark the panel modified.
	 */
	private ChangeListener m_xEditorListener;
	
	/**
	 * True once the user has edited the current server without applying or discarding; adds and
	 * selection changes then ask before the edits are dropped.
	 */
	private boolean modified;

	/**
	 * Index of the server loaded in the editor; used to restore the selection when the user
	 * refuses to drop edits.
	 */
	private int currentServerIdx = 0;
	
	public CCTVParamsPanel()
	{
		super( Common.getStr("CCTVParamEditTab.Title") );
		// Null layout: every child is placed by setBounds with the running x and y offsets.
		setLayout(null);
		modified = false;
		
		int y = 5; int x = 10;
		addCCTVServer = new JButton();
		addCCTVServer.setBounds(x, y, 40, 40);
		addCCTVServer.setToolTipText(Common.getStr("CCTVParamsPanel.addCCTVServer"));
		addCCTVServer.setIcon(Common.createImageIcon("icon-common-add-doc.gif"));
		addCCTVServer.addActionListener(
            new ActionListener() 
            {
                public void actionPerformed(ActionEvent e) { onAddCCTVServerClicked(); }
            }
		);
		add(addCCTVServer);
		x += 45;
		
		removeCCTVServer = new JButton();
		removeCCTVServer.setEnabled(false);
		removeCCTVServer.setBounds(x, y, 40, 40);
		removeCCTVServer.setToolTipText(Common.getStr("CCTVParamsPanel.removeCCTVServer"));
		removeCCTVServer.setIcon(Common.createImageIcon("icon-common-del-doc.gif"));
		removeCCTVServer.addActionListener(
            new ActionListener() 
            {
                public void actionPerformed(ActionEvent e) { onRemoveCCTVServerClicked(); }
            }
		);
		add(removeCCTVServer);
		x += 45; y += 45;
		
		x = 5;
        serversList = new JList(new ServersListModel() );
        serversList.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
        serversList.addListSelectionListener( 
            new ListSelectionListener() 
            { 
                public void valueChanged(ListSelectionEvent e) 
                { 
                    // Acts only on the final event of a selection gesture, so the editor is loaded
                    // once per change.
                    if (!e.getValueIsAdjusting())
                    {
						onCCTVServersListSelectionChanged();
                    } 
                } 
            } 
        );
		JScrollPane scrollPane = new JScrollPane(serversList);
        scrollPane.setBounds(x,y, 200,500);
		add( scrollPane );
		
		m_xLprDelayTimeoutCheck = new JCheckBox(Common.getStr("CCTVParamsPanel.lprDelayTimeout"));
		m_xLprDelayTimeoutCheck.setBounds(x, y+505, 350, 20);
		add(m_xLprDelayTimeoutCheck);
		m_xLprDelayTimeoutCheck.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event) 
			{
				notifyChangeListener();
				m_xLprDelayTimeoutField.setEnabled(m_xLprDelayTimeoutCheck.isSelected());
			}
		});
		m_xLprDelayTimeoutField = new JTextField(String.valueOf(DEFAULT_LPR_DELAY_TIMEOUT));
		m_xLprDelayTimeoutField.setBounds(x+350, y+505, 30, 20);
		add(m_xLprDelayTimeoutField);
		// Only insert and remove events carry text changes for a plain text field; changedUpdate
		// reports attribute changes and is ignored.
		m_xLprDelayTimeoutField.getDocument().addDocumentListener(new DocumentListener(){
            public void insertUpdate(DocumentEvent e) {notifyChangeListener();}
            public void removeUpdate(DocumentEvent e) {notifyChangeListener();}
            public void changedUpdate(DocumentEvent e) {}
		});
		// Enforces a non-negative integer; validateTab checks it before panelToCfg parses the
		// text.
		m_xLprDelayTimeoutValidator = new IntValueTextFieldValidator();
		m_xLprDelayTimeoutValidator.setMin(0);
		m_xLprDelayTimeoutValidator.bindTo(m_xLprDelayTimeoutField);
		JLabel lprDelayTimeoutSeconds = new JLabel(Common.getStr("CCTVParamsPanel.lprDelayTimeoutSeconds"));
		lprDelayTimeoutSeconds.setBounds(x+382, y+505, 60, 20);
		add(lprDelayTimeoutSeconds);
		
		x += 205;
		currentEditor = new CCTVServerEditor();
		currentEditor.setVisible(false);
		currentEditor.setBorder( new TitledBorder(Common.getStr("CCTVServerEditor.Title")) );
		currentEditor.setBounds(x, y, 385, 370);
		add(currentEditor);
		
		y += 379;
		x += 62;
		applyButton = new JButton(Common.getStr("Common.apply"));
		applyButton.setVisible(false);
		applyButton.setIcon(Common.createImageIcon("icon-common-ok.gif"));
		applyButton.setBounds(x, y, 150, 30);
		applyButton.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent e) 
			{
				onApplyButtonClicked();
			}
		});
		add(applyButton);
	    
		x += 160;
		cancelButton = new JButton(Common.getStr("Common.discard"));
		cancelButton.setVisible(false);
		cancelButton.setIcon(Common.createImageIcon("icon-common-cancel.gif"));
		cancelButton.setBounds(x, y, 150, 30);
		cancelButton.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent e) 
			{
				onCancelButtonClicked();
			}
		});
		add(cancelButton);
		
		// Any editor edit marks the panel modified and enables discard; apply is enabled only
		// while the editor validates. Both buttons are moved to 5 pixels below the editor's bottom
		// edge, so they follow it if its height changes.
		m_xEditorListener = new ChangeListener() 
		{
			public void stateChanged(ChangeEvent e) 
			{
				modified = true;
				cancelButton.setEnabled(true);			
				if ( (currentEditor!=null)&&(currentEditor.validateTab()) ) 
				{
					applyButton.setEnabled(true);
				}
				else 
				{
					applyButton.setEnabled(false);
				}
				cancelButton.setLocation(cancelButton.getX(), currentEditor.getY() + currentEditor.getHeight() + 5);			
				applyButton.setLocation(applyButton.getX(), currentEditor.getY() + currentEditor.getHeight() + 5);			
			}
		};

	}
	
	/**
	 * Reloads the selected server into the editor, throwing away unapplied edits; the listener is
	 * off during the reload so it does not set modified again.
	 */
	private void onCancelButtonClicked()
	{
		currentEditor.removeChangeListener(m_xEditorListener);
		currentEditor.setServer((CCTVServer)serversList.getSelectedValue());
		currentEditor.cfgToPanel();
		cancelButton.setEnabled(false);
		applyButton.setEnabled(false);
		cancelButton.setLocation(cancelButton.getX(), currentEditor.getY() + currentEditor.getHeight() + 5);			
		applyButton.setLocation(applyButton.getX(), currentEditor.getY() + currentEditor.getHeight() + 5);			
		currentEditor.addChangeListener(m_xEditorListener);
		modified = false;
	}
	
	/**
	 * Writes the editor's fields into the server object in memory only, refreshes the list so
	 * renamed entries repaint, and notifies the tab's listener; saving to SQL happens later in
	 * panelToCfg.
	 */
	private void onApplyButtonClicked()
	{
		currentEditor.removeChangeListener( m_xEditorListener );
		currentEditor.panelToCfg();
		refresh( null );
		cancelButton.setEnabled(false);
		applyButton.setEnabled(false);
		currentEditor.addChangeListener( m_xEditorListener );
		notifyChangeListener();
		modified = false;
	}
	
	/**
	 * With unapplied edits, reselecting the same row does nothing. If the user refuses to drop
	 * edits, the old row is selected again; that fires this handler once more, and it returns at
	 * the index check because the index equals currentServerIdx.
	 */
	private void onCCTVServersListSelectionChanged() 
	{
		if (modified) 
		{
			if (currentServerIdx == serversList.getSelectedIndex()) return;
			if ( !Common.askConfirm(this, Common.getStr("CCTVServerEditor.DataChanged")) )
			{
				serversList.setSelectedIndex(currentServerIdx);
				refresh(null);
				return;
			}
		}

		if( serversList.getSelectedValue()==null) removeCCTVServer.setEnabled(false);
		else removeCCTVServer.setEnabled(true);

		currentEditor.removeChangeListener( m_xEditorListener );
		currentServerIdx = serversList.getSelectedIndex();
		modified = false;
		currentEditor.setServer( (CCTVServer) serversList.getSelectedValue() );
		currentEditor.cfgToPanel();
		cancelButton.setEnabled(false);
		applyButton.setEnabled(false);
		// No selection hides the editor and both buttons; any selection shows them below the
		// editor.
		if ( (CCTVServer) serversList.getSelectedValue() == null ) 
		{
			currentEditor.setVisible(false);
			cancelButton.setVisible(false);
			applyButton.setVisible(false);
		}
		else 
		{
			currentEditor.setVisible(true);
			cancelButton.setVisible(true);
			cancelButton.setLocation(cancelButton.getX(), currentEditor.getY() + currentEditor.getHeight() + 5);			
			applyButton.setVisible(true);
			applyButton.setLocation(applyButton.getX(), currentEditor.getY() + currentEditor.getHeight() + 5);			
		}
		currentEditor.addChangeListener( m_xEditorListener );
	}

	/**
	 * Needs a JDialog ancestor to own the add dialog and does nothing without one. A new server is
	 * selected through refresh, and modified is cleared first so the handler loads it without
	 * asking.
	 */
	private void onAddCCTVServerClicked()
	{
	    if ( (modified)&&( !Common.askConfirm(this, Common.getStr("CCTVServerEditor.DataChanged")) ) ) return;
	    JDialog parent = (JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this);
	    if (parent==null) return;		
		CCTVServer newServer = CCTVAddEditServerDialog.execute(parent);
		if (newServer!=null)
		{
			modified=false;
			refresh( newServer );
			onCCTVServersListSelectionChanged();
			notifyChangeListener();
		}
	}

	/**
	 * The selection is cleared before the removal so the editor stops showing the removed server;
	 * with modified already false, the selection handler then hides the editor without a prompt.
	 */
	private void onRemoveCCTVServerClicked()
	{ 
		CCTVServer remServer = (CCTVServer)serversList.getSelectedValue();
		if ( (remServer!=null)&&(Common.askConfirm(this, Common.getStr("CCTVServerEditor.SureToDelete"))) )
		{
			modified = false;
			serversList.clearSelection();
			CCTVServersManager.get().removeServer( remServer );
			refresh( null );
			onCCTVServersListSelectionChanged();
			notifyChangeListener();
			if (serversList.getSelectedValue()==null) removeCCTVServer.setEnabled(false);
		}
	}
			
	/**
	 * Selects and scrolls to selectedItem when it is not null, then repaints every row. A null
	 * argument keeps the current selection.
	 */
	public void refresh(final Object selectedItem)
	{
		if (selectedItem!=null)	serversList.setSelectedValue(selectedItem, true);
		((ServersListModel)serversList.getModel()).fireGlobalUpdate();
		return;
	}

	/**
	 * The tab is offered only when the client runs on Windows.
	 */
	public boolean isTabEnabled()
	{
		return (Common.getOsType() == OsType.WINDOWS);
	}
	
	/**
	 * Reloads servers from storage and maps the stored timeout to the controls. For example, a
	 * stored 45 checks the box and shows 45, while a stored 0 unchecks it and shows the default
	 * 30, disabled.
	 */
	public void cfgToPanel()
	{
		CCTVServersManager.get().reload();
		refresh(null);
		int iLprDelay = Globals.get().getInt("LPR_DELAY_TIMEOUT");
		if (iLprDelay > 0)
		{
			m_xLprDelayTimeoutCheck.setSelected(true);
			m_xLprDelayTimeoutField.setText(String.valueOf(iLprDelay));
			m_xLprDelayTimeoutField.setEnabled(true);
		}
		else
		{
			m_xLprDelayTimeoutCheck.setSelected(false);
			m_xLprDelayTimeoutField.setText(String.valueOf(DEFAULT_LPR_DELAY_TIMEOUT));
			m_xLprDelayTimeoutField.setEnabled(false);
		}
	}
	
	/**
	 * Flushes the editor into its server, saves the list to SQL and reloads it. The timeout is
	 * stored as the field value when checked, else 0, and Integer.valueOf expects validateTab to
	 * have passed. A GATE_ASYNC_CHECKGLOBALS message then asks the server to reread globals; a
	 * buffer error is only logged, so the saved values stay.
	 */
	public void panelToCfg()
	{
		if (currentEditor!=null) currentEditor.panelToCfg();
		CCTVServersManager.get().saveToSql();
		CCTVServersManager.get().reload();
		if (m_xLprDelayTimeoutCheck.isSelected())
		{
			Globals.get().setInt("LPR_DELAY_TIMEOUT", Integer.valueOf(m_xLprDelayTimeoutField.getText()));
		}
		else
		{
			Globals.get().setInt("LPR_DELAY_TIMEOUT", 0);
		}
	    try
	    {
	        Message xMessage = new Message();
	        xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHECKGLOBALS);
	        Server.get().sendAsync(xMessage);
	    }
	    catch (Message.EndOfBufferException xEOBE)
	    {
	        Common.logException(xEOBE);
	    }
	}

	/**
	 * Checks the timeout field first, then the editor; each failure shows its own message and
	 * returns false.
	 */
	public boolean validateTab()
	{
        if (!m_xLprDelayTimeoutValidator.validate())
        {
			Common.info(this, Common.getStr("CCTVParamsPanel.IncorrectLprDelay"));
			return(false);
        }
		if ( (currentEditor!=null)&&( !currentEditor.validateTab()) ) 
		{
			Common.info(this, Common.getStr("CCTVParamsPanel.IncorrectParameters"));
			return false;
		}
		return true;
	}
	
	/**
	 * Drops unsaved server adds, removals and edits by reloading the manager; the timeout controls
	 * are left as they are.
	 */
	public void discardChanges() 
	{	
		CCTVServersManager.get().reload(); 
	}
	
}

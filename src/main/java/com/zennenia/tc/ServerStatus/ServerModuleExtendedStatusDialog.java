/*
 * Shows one server module's report log in a two-column table, with the selected report's extended
 * text below it. execute stores the module, sends an async message with header 211, mode 1 and the
 * module's typeId and id, then shows the dialog. Closing the dialog unregisters the status
 * listener and sends the same message with mode 2. While the dialog is open, the listener
 * refreshes the table on the Swing event thread. The table model reads module.aReports directly,
 * so module must be set by execute before the dialog is shown. Report words that start with '$'
 * are replaced by localized strings.
 */
package com.zennenia.tc.ServerStatus;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.hw.ServerStatusDataHolder;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class ServerModuleExtendedStatusDialog extends TCDialog {
    protected JButton butonOk;
    protected JTable logTable;
    protected JTextArea textArea;
    
    /**
     * The entity whose reports are shown. It is null until execute sets it, and it is read by the
     * table model, the selection listener, update and the close handler.
     */
    protected ServerStatusDataHolder.StatusEntity module;	
    
	/**
	 * Each callback defers its work with invokeLater, so update, which touches the table and its
	 * selection, runs on the Swing event thread.
	 */
	class StatusListener implements ServerStatusChangeListener {
	    public void onGlobalDataChange() {
	        SwingUtilities.invokeLater(new Runnable() {
	            public void run() {
	                update();
	            }
	        });
	    }

	    public void onModuleStateChanged(ServerStatusDataHolder.StatusEntity se) {
	        SwingUtilities.invokeLater(new Runnable() {
	            public void run() {
	            	// module can still be null if a change arrives before execute has run.
	            	if(se == null || module == null) return;
	            	// Matches by typeId and id with equals rather than by reference, so a
	            	// different entity object for the same module still triggers a refresh.
	            	if(se.typeId.equals(module.typeId) && se.id.equals(module.id)) {
	            		update();
	            	}
	            }
	        });
	    }
	}
	
	StatusListener listener = new StatusListener();
	
	protected class DataModel extends AbstractTableModel {
		public int getRowCount() {
			// Rows map one-to-one onto module.aReports with no copy, so a table row index equals a
			// list index; the selection listener and update rely on this.
			return module.aReports.size();
		}

		public int getColumnCount() {
			return 2;
		}

		public Object getValueAt(int row, int column) {
			if (column == 0){
				// Column 0 shows the formatted report time, and every other column index shows the
				// report text with '$' words translated.
				return (Object)Common.formatDatetime(module.aReports.get(row).time);
			}
			return (Object)buildMsgString(module.aReports.get(row).text);
		}
		
		public boolean isCellEditable(int rowIndex, int columnIndex) {
		          return false;
		}
		
		/**
		 * Left empty because isCellEditable always returns false.
		 */
		public void setValueAt(Object aValue, int row, int column) {
		}

		public String getColumnName(int index) {
			if(index == 0) return Common.getStr("ServerModuleExtendedStatusDialog.Data");
			return Common.getStr("ServerModuleExtendedStatusDialog.Status");
		}
	};
	
	DataModel tableModel;
	
	private void initialize() {
        this.setResizable(true);
		this.setSize(600,600);
		this.setMinimumSize( new Dimension(600,600));
		center();
		setLayout(new BorderLayout(5, 5));

        tableModel = new DataModel();
        
        logTable = new JTable(tableModel);
        logTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        logTable.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {
                    public void valueChanged(ListSelectionEvent lse) {
                        int index = logTable.getSelectedRow();
                        // getSelectedRow returns -1 when the selection is cleared, for example by
                        // fireTableDataChanged. In that case the text area and lastRreport keep
                        // their previous values.
                        if (index > -1) {
                        	textArea.setText(buildMsgString(module.aReports.get(index).extText));    
                            // Remembers the selected Report object so update can reselect it after
                            // the table is refreshed.
                            lastRreport = module.aReports.get(index);
                        }
                    }
                });
        JScrollPane tableScrollPane = new JScrollPane(logTable);
        tableScrollPane.setBorder(BorderFactory.createTitledBorder(Common.getStr("ServerModuleExtendedStatusDialog.Log")));
        tableScrollPane.setPreferredSize(new Dimension(100, 450));

        // The table takes the top with a preferred height of 450, and the text area in CENTER
        // fills the remaining height.
        add(tableScrollPane, BorderLayout.PAGE_START);
		
        textArea = new JTextArea();
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        JScrollPane textScrollPane = new JScrollPane(textArea);
        textScrollPane.setBorder(BorderFactory.createTitledBorder(Common.getStr("ServerModuleExtendedStatusDialog.ExtendedText")));

        add(textScrollPane, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout( new FlowLayout(FlowLayout.RIGHT) );
		butonOk = new JButton(Common.getStr("personal.Chooser.Ok"),Common.createImageIcon("icon-common-ok.gif"));
        butonOk.setPreferredSize(new Dimension(120,30));
        buttonPanel.add(butonOk);
        butonOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                dispose();
            }
        });
        add(buttonPanel, BorderLayout.PAGE_END);
        
        // Registered here and removed in windowClosed. The OK button's dispose is what leads to
        // that close event.
        Database.get().getServerStatusDataHolder().addChangeListener(listener);
        
		this.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e){
                Database.get().getServerStatusDataHolder().removeChangeListener(listener);
            	// A failure to send is only logged, so closing the dialog still completes.
            	try {
                    Message xMessage = new Message();

                    // report request, mode 2: stop reporting for this module
                    xMessage.putAsyncHeader(211);
                    xMessage.putInt(2);                    
                    xMessage.putStr(module.typeId);
                    xMessage.putStr(module.id);                    
                                          
                    Server.get().sendAsync(xMessage);
				} catch(Exception x) {
					Common.logException(x);
				}    	
			}
		});
	}
	
	public ServerModuleExtendedStatusDialog(JFrame xOwner, String windowName) {
		super(xOwner, windowName);
		initialize();
	}

	/**
	 * Splits on single spaces, replaces each word starting with '$' by Common.getStr of the word
	 * without the '$', and rejoins the words with single spaces. For example, "$Conn ok" becomes
	 * getStr("Conn") + " ok". Trailing spaces are dropped by split. A string of only spaces splits
	 * into zero parts and reaches the else branch, which returns it unchanged because its first
	 * character is a space.
	 */
	private String buildMsgString(String str) {
                
        StringBuffer strBuf = new StringBuffer();
        String[] subStrings = str.split(" ");
     
        if(subStrings.length > 0) {
        	for(String s : subStrings) {
        		if(s.length() > 0 && s.charAt(0) == '$') {
        			StringBuffer sb = new StringBuffer();
        			sb.append(s);
        			sb.deleteCharAt(0);
        			String ss = Common.getStr(sb.toString());
        			strBuf.append(ss);
        		} else strBuf.append(s);
        		strBuf.append(" ");
        	}
        	// Removes the space appended after the last word.
        	strBuf.setLength(strBuf.length()-1);
        } else {
        	if(str.charAt(0) == '$') {
        		strBuf.append(str);
        		strBuf.deleteCharAt(0);
        		String s = Common.getStr(strBuf.toString());
                strBuf.setLength(0);
        		strBuf.append(s);
        	} else return str;
        }
        return strBuf.toString();
	}
	
    /**
     * Compared by reference in update, so only the same Report object, not an equal one, is
     * reselected.
     */
    ServerStatusDataHolder.Report lastRreport = null;

    /**
     * fireTableDataChanged clears the selection, so this searches the list for the remembered
     * report and reselects its row. Reselecting fires the selection listener, which refreshes the
     * text area. If the report is no longer in the list, the table is left with no selection.
     */
    private void update() {
    	tableModel.fireTableDataChanged();
    	if(lastRreport != null) {
    		for(int i=0; i<module.aReports.size(); i++) {
    			if(lastRreport == module.aReports.get(i)) {
    				logTable.setRowSelectionInterval(i, i);
    				break;
    			}
    		}
    	}
    }

    /**
     * A null entity returns before anything is sent or shown. Otherwise module is set before
     * setVisible, so the table model has data to read when the dialog appears.
     */
    public void execute( ServerStatusDataHolder.StatusEntity se ) {
    	if(se == null) return;
    	module = se;
    	
    	try {
            Message xMessage = new Message();

            // report request, mode 1: start reporting for this module
            xMessage.putAsyncHeader(211);
            xMessage.putInt(1);                    
            xMessage.putStr(module.typeId);
            xMessage.putStr(module.id); 
                                  
            Server.get().sendAsync(xMessage);
		} catch(Exception x) {
			Common.logException(x);
		}    	
        setVisible(true);
    }
}

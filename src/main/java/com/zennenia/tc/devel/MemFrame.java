/*
 * Shows a live table of one device's RAM, one row per byte, with names taken from symbol files.
 * The constructor allocates a 4096-byte buffer and a matching names array, loads the symbol files,
 * builds the table, and registers for RAM-read data notifications. It then starts a polling loop:
 * each reply to, or timeout of, the read request sends the next one while b_bGoMon is true, and
 * closing the window clears that flag. The byte values themselves arrive as async notifications
 * that patch memContent and refresh the affected rows. A button copies the table to the clipboard
 * as tab-separated text.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.unit1.fw.DevVar;
import com.zennenia.tc.unit1.fw.DevVarGroup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.Scanner;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.LineBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class MemFrame extends TCDialog implements ServerReplyListener, ServerAsyncListener {

	/**
	 * These are set once from execute: version and branch choose the symbol file name, hwPlatform
	 * decides whether a second file is loaded, and dev is put into every read request and compared
	 * against every notification.
	 */
	int dev;
	int hwPlatform;
	int branch;
	int version;
	
	/**
	 * memContent and memNames have the same length, and index i of each belongs to address i,
	 * which is also table row i.
	 */
	byte[] memContent = null;
	String[] memNames = null;
	
	/**
	 * The column constants are table model indices starting at 1; index 0 is not mapped to any
	 * column here. onToCbClick relies on getColCount being 4 and on adding 1 to reach these
	 * indices.
	 */
	class ColumnModel extends DefaultTableColumnModel {
		public static final int COLUMN_ADDR = 1;
		public static final int COLUMN_ADDRREGION = 2;	
		public static final int COLUMN_NAME = 3;
		public static final int COLUMN_VALUE = 4;
		
		public int getColCount() { return 4; }
		
		public ColumnModel() {
			TableColumn xColumn = new TableColumn(COLUMN_ADDR, 100, null, null);
			xColumn .setPreferredWidth(100); xColumn.setHeaderValue("Addr"); addColumn(xColumn);
			
			xColumn = new TableColumn(COLUMN_ADDRREGION, 50, null, null);
			xColumn .setPreferredWidth(50); xColumn.setHeaderValue("*"); addColumn(xColumn);
			
			xColumn = new TableColumn(COLUMN_NAME, 500, null, null);
			xColumn .setPreferredWidth(500); xColumn.setHeaderValue("Name"); addColumn(xColumn);
						
			xColumn = new TableColumn(COLUMN_VALUE, 100, null, null);
			xColumn .setPreferredWidth(100); xColumn.setHeaderValue("Value"); addColumn(xColumn);			
		}
	}
	
	class DataModel extends AbstractTableModel {
		
		@Override
		public int getRowCount() { 
			return memContent.length;
		}
	
		@Override
		public int getColumnCount() {
			// The JTable shows only the four columns placed in ColumnModel, so of this count only
			// model indices 1–4 are ever asked for.
			return 27*4;
		}
	
		@Override
		public Object getValueAt(int row, int column) {
			if ((row < 0) || (row >= memContent.length)) {
				return null;
			}
			
			switch (column) {
				case ColumnModel.COLUMN_ADDR: 
					// Row 300 gives "012C".
					return String.format("%04X", row);
				case ColumnModel.COLUMN_ADDRREGION:
					// Groups addresses into 128-byte blocks: row 300 >> 7 = 2, shown as "02".
					return String.format("%02X", row >> 7);
				case ColumnModel.COLUMN_NAME:
					if (memNames[row] == null) {
						return "";
					}
					else {
						return memNames[row];
					}
				case ColumnModel.COLUMN_VALUE:
					// Masking with 0xFF stops sign extension, so byte -1 prints as "FF".
					return String.format("%02X", (memContent[row] & 0xFF));
			}
			
			return "???";
		}
	
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}
	
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			// not editable
		}
		
		public DataModel() {
		}
	}
	
	ColumnModel columnModel;
	DataModel dataModel;
	JTable table;

	protected MemFrame(JDialog xOwner, int iDev, int iHwPlatform, int iBranch, int iVersion) {
		super(xOwner, "Memory monitor");
		
		setSize(800, 600);
		setResizable(true);
		center();
		
		setLayout(new BorderLayout());
		
		dev = iDev;
		hwPlatform = iHwPlatform;
		branch = iBranch;
		version = iVersion;
		
		int iSramSize = 256;
		iSramSize = 4096;
		
		// memContent.length (4096) is sent as the read length and must equal the length echoed
		// back in notifications before any data is applied.
		memContent = new byte[iSramSize];
		memNames = new String[iSramSize];

		// Names are loaded before the table is built, so the first paint already shows them.
		readSym();
		
		// top panel
		JPanel xTopPanel = new JPanel();
		xTopPanel.setPreferredSize(new Dimension(5000, 30));
		xTopPanel.setLayout(null);
		add(xTopPanel, BorderLayout.NORTH);
		
		JButton xToCpButton = new JButton("to clipboard");
		xTopPanel.add(xToCpButton);
		xToCpButton.setBounds(10, 5, 200, 20);
		xToCpButton.setFocusPainted(false);
		xToCpButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onToCbClick();
			}});
		
		columnModel = new ColumnModel();
		dataModel = new DataModel();
		table = new JTable(dataModel, columnModel);
		JScrollPane xTableScroll = new JScrollPane(table);
		xTableScroll.setBorder(new LineBorder(Color.BLACK));
		add(xTableScroll, BorderLayout.CENTER);
		
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Clearing the flag stops the loop at the next reply or timeout; a request already
				// sent still gets its callback, which then does nothing.
				b_bGoMon = false;
				dispose();
			}});
		
		Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_RAMMEMREADDATA, this);

		// The flag must be true before the first request, or its reply would not schedule another.
		b_bGoMon = true;
		sendMemReadRequest();
	}
	
	/**
	 * Reads space-separated lines "name hexAddr 0 RAM|BIGRAM". For example, "counter 1A0 0 RAM"
	 * sets memNames[416] = "counter". Lines with fewer than four fields, other values in fields
	 * 3–4, unparsable addresses (iAddr stays -1) or addresses outside 0–4095 are skipped. A later
	 * file overwrites names at the same address.
	 */
	private void readSymImpl(String sFn) {
		File xFile = new File(sFn);
		if (!xFile.canRead()) {
			Common.info(this, "Symbol file could not be read:\n" + sFn);
			return;
		}
		
		try {
			FileInputStream xStream = new FileInputStream(xFile);
			// The delimiter consumes runs of CR and LF, so blank lines and CRLF endings give no
			// empty tokens.
			Scanner xFileScanner = new Scanner(xStream).useDelimiter("[\n\r]+"); 
							
			while (xFileScanner.hasNext()) { 
				String sLine = xFileScanner.next(); 
				String[] a = sLine.split(" ");
				
				if ((a == null) || (a.length < 4)) continue;
				
				if ( (! a[2].equals("0")) || ((! a[3].equals("RAM")) && (! a[3].equals("BIGRAM"))) ) continue;
				
				int iAddr = -1;
				
				try {
					iAddr = Integer.parseInt(a[1], 16);
				}
				catch (Exception xE) {
					Common.logException(xE);
				}
				
				if ((iAddr >= 0) && (iAddr < memNames.length)) {
					memNames[iAddr] = a[0];
				}				
			}
		}
		catch (Exception xE) {
			Common.logException(xE);
			Common.info(this, "Error reading symbol file.\nFile: " + sFn + "\nError: " + xE);
		}
		
	}
	
	private void readSym() {
		// For example, version 12 and branch 3 load "<root>/gui/extres/0012-0003.sym". An
		// unreadable file only shows an info message.
		readSymImpl(String.format("%s/gui/extres/%04d-%04d.sym", Common.getRootPath(), version, branch));
		
		if ((hwPlatform == 4) || (hwPlatform == 5)) {
			readSymImpl(String.format("%s/gui/extres/PIC18F87J60.sym", Common.getRootPath()));
		}
	}
	
	public static void execute(JDialog xOwner, int iDev) {
		int iHwPlatform = 0;
		int iBranch = 0;
		int iVersion = 0;
		
		DevVarGroup xDevVar = new DevVarGroup();
		xDevVar.add(3); // version
		xDevVar.add(5); // hwPlatform
		xDevVar.add(10); // branch
		
		// If the device read fails, all three values stay 0, so the frame opens with file name
		// 0000-0000.sym and no second file.
		if (xDevVar.updateFromDevice(iDev)) {
			iVersion = xDevVar.getVarValue(DevVar.FE_VAR_SWREVISION);
			iHwPlatform = xDevVar.getVarValue(DevVar.FE_VAR_HWPLATFORM); 
			iBranch = xDevVar.getVarValue(DevVar.FE_VAR_SWREVBRANCH);
		}
		
		MemFrame xInstance = new MemFrame(xOwner, iDev, iHwPlatform, iBranch, iVersion);
		xInstance.setVisible(true);
	}
	
	private void sendMemReadRequest() {
		try {
			Message xMessage = new Message();
			// Asks for the whole buffer of device dev, from address 0 with length 4096, waiting up
			// to 10000 for the reply.
			xMessage.putRequestHeader(ServerProtocol.GATE_RAMMEMREAD_REQUEST);
			xMessage.putInt(dev);
			xMessage.putInt(0);
			xMessage.putInt(memContent.length);
			Server.get().sendRequest(xMessage, 10000, this);
		}
		catch (Exception xE) {
			Common.logException(xE);
		}
	}
	
	/**
	 * The reply content is not read; the reply only paces the next request.
	 */
	public void onReplyReceived(Message xMessage) {
		if (b_bGoMon) {
			sendMemReadRequest();
		}
	}

	public void onReplyTimedout() {
		if (b_bGoMon) {
			sendMemReadRequest();
		}
	}
	
	boolean b_bGoMon = false;

	public void onAsyncReceived(Message xMessage) {
		try {
			int iDev = xMessage.extractInt();
			int iAddr = xMessage.extractInt();
			int iLen = xMessage.extractInt();
			
			int iRegionAddr = xMessage.extractInt();
			int iRegionLen = xMessage.extractInt();
			byte[] data = xMessage.extractBin(iRegionLen);
			
			// Data is applied only when it matches this frame's own request (same dev, start 0,
			// full length). Bytes outside the buffer are dropped; for example, region 4090 with
			// length 10 writes only 6 bytes.
			if ((iDev == dev) && (iAddr == 0) && (iLen == memContent.length)) {
				for (int i = 0; i<iRegionLen; i++) {
					int x = iRegionAddr + i;
					
					if ((x >= 0) && (x < (memContent.length))) {
						memContent[x] = data[i];
					}
				}
			}
			
			dataModel.fireTableRowsUpdated(iRegionAddr, iRegionAddr + iRegionLen - 1);
			
		}
		catch (Exception xE) {
			Common.logException(xE);
		}
	}

	// ---------------------------------------------------------
	//                     button handlers 
	// ---------------------------------------------------------
	private void onToCbClick() {
		StringBuffer sb = new StringBuffer(10000);
		
		for (int i = 0; i<dataModel.getRowCount(); i++) {
			for (int j = 0; j<columnModel.getColCount(); j++) {
				// Adding 1 to j maps loop index 0–3 to model columns 1–4; each row ends with CRLF,
				// the other values are followed by a tab.
				sb.append(dataModel.getValueAt(i, j+1).toString());			
						
				if (j == columnModel.getColCount()-1) {
					sb.append("\r\n");	
				}
				else {
					sb.append("\t");
				}
			}
		}
		
		try {
			Clipboard xCb = Toolkit.getDefaultToolkit().getSystemClipboard();
			xCb.setContents(new StringSelection(sb.toString()), null);
		}
		catch (Exception xE) {
			Common.logException(xE);
			Common.error(this, "Failed to store data to the clipboard");
		}
	}
	
}

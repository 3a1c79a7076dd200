/*
 * Builds a Swing tab that shows the logged-in user, the controller connection, the USB fingerprint
 * reader state and the APB setting, with an optional status-manager tree and a module detail
 * panel. The constructor lays out fixed-position panels, fills them once, then subscribes to the
 * server, time sync, DesktopReadersManager, ZkImpl and Globals. Those callbacks feed two refresh
 * paths: updateData for user, server and APB labels, and updateAnyUSBReaderState for the reader
 * label and tooltip. updateData runs only while the tab is selected, and onFocusGet catches up
 * whenever the tab is shown again.
 */
package com.zennenia.tc.statustab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.StatusManager.StatusManagerDataHolder;
import com.zennenia.tc.StatusManager.StatusManagerStatusPanel;
import com.zennenia.tc.StatusManager.StatusManagerTree;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.GlobalsListener;
import com.zennenia.tc.platform.zk.ZkImpl;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.reader.ReaderStateSubscriber;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.server.TimeSyncClient;
import com.zennenia.tc.server.TimeSyncListener;
import com.zennenia.tc.users.ActiveUser;
import com.zennenia.tc.users.ChangePassFrameV2;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class StatusTab extends MainWindowTab implements ReaderStateSubscriber {
	public static String			ICON_NAME = "icon-tab-status.gif";
	public static String			ICON_TEXT = Common.getStr("InfoTab.IconText");
	public static String			TOOLTIP_TEXT = Common.getStr("InfoTab.Title");

	protected JLabel				m_xDbmsValLabel;
	protected JLabel                m_xControlValLabel;
	protected JLabel				m_xApbStateValLabel;
	protected JLabel				m_xApbTimeValLabel;
	protected JButton				m_xChangeApbButton;

	protected JPanel                m_xUSBReaderPanel;
	protected JLabel                m_xUSBReaderStateLabel;
	protected JLabel				m_xUSBReaderStateValLabel;


	protected JLabel				m_xUserValLabel;
	protected JButton				m_xPassChangeButton;
	
	/**
	 * Shared by every instance: m_xIcon1 marks an available or enabled state, m_xIcon0 an
	 * unavailable or disabled one.
	 */
	protected static ImageIcon 		m_xIcon0 = 
		Common.createImageIcon("icon-small-0.gif");
	protected static ImageIcon 		m_xIcon1 = 
		Common.createImageIcon("icon-small-1.gif");

	protected Date					m_xLastTimeSync = null;

	StatusManagerTree				m_xTree;
	StatusManagerDataHolder			m_xDataHolder;
	JPanel 							m_xLeftPanel;
	JPanel							m_xCenterPanel;
	StatusManagerStatusPanel		m_xModuleStatusPanel;
	/**
	 * Kept in a field so the same listener object is the one registered with ZkImpl; any ZK
	 * connection change recomputes the reader label.
	 */
	protected ChangeListener m_xAnyUSBReaderConnectionListener = new ChangeListener() {
		@Override
		public void stateChanged(ChangeEvent e) {
			updateAnyUSBReaderState();
		}
	};
	/**
	 * Reads current state from Server, ActiveUser and Globals and rewrites every status label and
	 * button on each call. bDbmsAvailable is fixed at true, so the DBMS label always shows the
	 * state1 text and icon.
	 */
	protected void updateData() {
	
		Server xServer = Server.get();
		boolean bDbmsAvailable = true;
		boolean bControlAvailable = xServer.isConnected();
		
		m_xDbmsValLabel.setText(bDbmsAvailable ? 
			Common.getStr("InfoTab.state1") : Common.getStr("InfoTab.state0"));
		m_xDbmsValLabel.setIcon(bDbmsAvailable ? m_xIcon1 : m_xIcon0);
		
		m_xControlValLabel.setText(bControlAvailable ? 
			Common.getStr("InfoTab.state1") : Common.getStr("InfoTab.state0"));
		m_xControlValLabel.setIcon(bControlAvailable ? m_xIcon1 : m_xIcon0);
		
		m_xUserValLabel.setText(ActiveUser.getUser().getLogin());
		boolean bCanChangeOwnPass = ActiveUser.getFlag("USER_CHOWNPASS");
		m_xPassChangeButton.setEnabled(bCanChangeOwnPass);

		// An APB_TIME of 0 means off: the state label shows StateOff and the time label shows
		// "unknown". Any other value turns APB on, and ApbFrame.apbTimeToStr formats that value
		// for display.
		int apbTime = Globals.get().getInt("APB_TIME");
		if(apbTime==0) {
			m_xApbStateValLabel.setText(Common.getStr("InfoTab.Apb.StateOff"));
			m_xApbStateValLabel.setIcon(m_xIcon0);
			m_xApbTimeValLabel.setText(Common.getStr("InfoTab.unknown"));
		} else {
			m_xApbStateValLabel.setText(Common.getStr("InfoTab.Apb.StateOn"));
			m_xApbStateValLabel.setIcon(m_xIcon1);
			m_xApbTimeValLabel.setText(ApbFrame.apbTimeToStr(apbTime));
		}
		// Both buttons are disabled, not hidden, when the user lacks the flag. The click handlers
		// still check the server connection separately.
		boolean bCanChangeApb = ActiveUser.getFlag("USER_APB");
		m_xChangeApbButton.setEnabled(bCanChangeApb);
	}

	/**
	 * Skips the refresh while another tab is selected. No state is lost because onFocusGet calls
	 * updateData when the tab is selected again.
	 */
	protected void updateDataIfHasFocus() {
		if(MainWindow.get().isTabSelected(this)) {
			updateData();
		}
	}

	public JPanel getTabPanel() { return this; }
	
	/**
	 * Without a server connection only an info message is shown and no dialog opens.
	 */
	protected void onChangePassClick() {
		if(!Server.get().isConnected()) {
			Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
			return;
		}
		ChangePassFrameV2.execute(MainWindow.get(), -1);
	}
	
	public StatusTab() {

		setLayout(new BorderLayout());
		// With the flag off, the tree and the right panel are still built and the selection
		// listener is still attached; they are just never added to this panel.
		boolean bEnableStatusManager = Configuration.get().getValueBoolean("EnableStatusManager");
		m_xLeftPanel = new JPanel();
		// A null layout means children use setBounds only, so BorderLayout sizes this side panel
		// from its preferred size of 350x500.
		m_xLeftPanel.setLayout(null);
		m_xLeftPanel.setPreferredSize(new Dimension(350, 500));
		add(m_xLeftPanel, BorderLayout.BEFORE_LINE_BEGINS);

		m_xDataHolder = Database.getServerStatusDataHolder();

		m_xTree = new StatusManagerTree(m_xDataHolder);
		if(bEnableStatusManager) {
			add(m_xTree, BorderLayout.CENTER);
		}
		m_xTree.setBorder(BorderFactory.createTitledBorder(Common.getStr("InfoTab.StatusTree.Title")));

		JPanel rightPanel = new JPanel();
		rightPanel.setLayout(null);
		rightPanel.setPreferredSize(new Dimension(300,1000));
		if(bEnableStatusManager) {
			add(rightPanel, BorderLayout.AFTER_LINE_ENDS);
		}
		m_xModuleStatusPanel = new StatusManagerStatusPanel();
		m_xModuleStatusPanel.setBounds(5, 0, 290, 45);
		m_xModuleStatusPanel.setBorder(BorderFactory.createTitledBorder(Common.getStr("ServerModuleStatusPanel.ModuleStatusLabel")));
		rightPanel.add(m_xModuleStatusPanel);
		// Starts hidden because no tree node is selected yet. The selection listener below shows
		// or hides it.
		rightPanel.setVisible(false);
		m_xTree.addSelectionListener(new StatusManagerTree.ServerModulesTreeSelectionListener() {

			@Override
			public void selectionChanged(StatusManagerDataHolder.StatusTreeNode xSelection) {
				// A non-null node passes its data to the module panel and reveals it. A null
				// selection clears the module and hides the panel.
				if(xSelection != null) {
					m_xModuleStatusPanel.setModule(xSelection.data);
					rightPanel.setVisible(true);
				}
				else {
					m_xModuleStatusPanel.setModule(null);
					rightPanel.setVisible(false);
				}
				
			}

   		
   		});

		// The left panel stacks four boxes at y = 20, 190, 300 and 380: client, server, USB reader
		// and APB.
		JPanel xClientPanel = new JPanel();
		xClientPanel.setBorder(new TitledBorder(
			new EtchedBorder(), Common.getStr("InfoTab.Client")));
		xClientPanel.setLayout(null);
		m_xLeftPanel.add(xClientPanel);
		xClientPanel.setBounds(20, 20, 320, 150);

		m_xUserValLabel = new JLabel();
		m_xUserValLabel.setBorder(new EtchedBorder());
		m_xUserValLabel.setHorizontalAlignment(SwingConstants.CENTER);
		xClientPanel.add(m_xUserValLabel);
		m_xUserValLabel.setBounds(20, 30, 280, 25);

		m_xPassChangeButton = new JButton(Common.getStr("InfoTab.ChangeMyPass"));
		xClientPanel.add(m_xPassChangeButton);
		m_xPassChangeButton.setBounds(20, 65, 280, 30);
		m_xPassChangeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent xEvent) {
				onChangePassClick();
			}
		});

		JPanel xServerPanel = new JPanel();
		xServerPanel.setBorder(new TitledBorder(
			new EtchedBorder(), Common.getStr("InfoTab.Server")));
		xServerPanel.setLayout(null);
		m_xLeftPanel.add(xServerPanel);
		xServerPanel.setBounds(20, 190, 320, 90);

		JLabel xDbmsLabel = new JLabel(Common.getStr("InfoTab.MysqlServer"));
		xServerPanel.add(xDbmsLabel);
		xDbmsLabel.setBounds(20, 25, 150, 20);

		JLabel xControlLabel = new JLabel(Common.getStr("InfoTab.Controller"));
		xServerPanel.add(xControlLabel);
		xControlLabel.setBounds(20, 55, 150, 20);

		m_xDbmsValLabel = new JLabel();
		m_xDbmsValLabel.setBorder(new CompoundBorder( 
			new EtchedBorder(), new EmptyBorder(0, 5, 0, 5)));
		xServerPanel.add(m_xDbmsValLabel);
		m_xDbmsValLabel.setBounds(170, 23, 135, 24);

		m_xControlValLabel = new JLabel();
		m_xControlValLabel.setBorder(new CompoundBorder( 
			new EtchedBorder(), new EmptyBorder(0, 5, 0, 5)));
		xServerPanel.add(m_xControlValLabel);
		m_xControlValLabel.setBounds(170, 53, 135, 24);

		m_xUSBReaderPanel = new JPanel();
		m_xUSBReaderPanel.setBounds(20, 300, 320, 60);
		m_xUSBReaderPanel.setBorder(new TitledBorder(
			new EtchedBorder(), Common.getStr("InfoTab.USBReader.Title")));
		m_xUSBReaderPanel.setLayout(null);
		m_xLeftPanel.add(m_xUSBReaderPanel);

		m_xUSBReaderStateLabel = new JLabel(Common.getStr("InfoTab.USBReader.State"));
		m_xUSBReaderStateLabel.setBounds(20, 25, 150, 20);
		m_xUSBReaderPanel.add(m_xUSBReaderStateLabel);

		m_xUSBReaderStateValLabel = new JLabel();
		m_xUSBReaderStateValLabel.setBorder(new CompoundBorder( 
			new EtchedBorder(), new EmptyBorder(0, 5, 0, 5)));
		m_xUSBReaderStateValLabel.setBounds(170, 23, 135, 24);
		m_xUSBReaderPanel.add(m_xUSBReaderStateValLabel);

		JPanel xApbPanel = new JPanel();
		xApbPanel.setBorder(new TitledBorder(
			new EtchedBorder(), Common.getStr("InfoTab.Apb.Title")));
		xApbPanel.setBounds(20, 380, 320, 130);
		xApbPanel.setLayout(null);
		m_xLeftPanel.add(xApbPanel);

		JLabel xApbStateLabel = new JLabel(Common.getStr("InfoTab.Apb.State"));
		xApbPanel.add(xApbStateLabel);
		xApbStateLabel.setBounds(20, 25, 150, 20);

		JLabel aApbTimeLabel = new JLabel(Common.getStr("InfoTab.Apb.Time"));
		xApbPanel.add(aApbTimeLabel);
		aApbTimeLabel.setBounds(20, 55, 150, 20);
		
		m_xApbStateValLabel = new JLabel();
		m_xApbStateValLabel.setBorder(new CompoundBorder( 
			new EtchedBorder(), new EmptyBorder(0, 5, 0, 5)));
		xApbPanel.add(m_xApbStateValLabel);
		m_xApbStateValLabel.setBounds(170, 23, 135, 24);

		m_xApbTimeValLabel = new JLabel();
		m_xApbTimeValLabel.setBorder(new CompoundBorder( 
			new EtchedBorder(), new EmptyBorder(0, 5, 0, 5)));
		xApbPanel.add(m_xApbTimeValLabel);
		m_xApbTimeValLabel.setBounds(170, 53, 135, 24);

		m_xChangeApbButton = new JButton(Common.getStr("InfoTab.Apb.Change"));
		m_xChangeApbButton.setBounds(170, 85, 135, 30);
		xApbPanel.add(m_xChangeApbButton);
		m_xChangeApbButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent xEvent) {
				onApbChangeClick();
			}
		});

		// Fills the labels once before any listener is registered. onStateChanged sets the reader
		// label, which updateData does not touch.
		updateData();
		onStateChanged();

		Server xServer = Server.get();
		xServer.addConnectionStateListener(new ServerConnectionStateListener() {
			public void onConnectionStateChanged() {
				// Connection events are moved onto the Swing event thread with invokeLater before
				// the labels are changed.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						updateDataIfHasFocus();
					}
				});
			}
		});

		// Unlike the connection listener, these callbacks call updateDataIfHasFocus directly, on
		// whatever thread TimeSyncClient uses.
		TimeSyncClient.get().addTimeSyncListener(new TimeSyncListener() {
			public void onTimeSyncStateChanged() {
				updateDataIfHasFocus();
			}

			public void onTimeSync() {
				m_xLastTimeSync = new Date();
				updateDataIfHasFocus();
			}
		});
		// Registers this tab so DesktopReadersManager calls onStateChanged, which recomputes the
		// reader label.
		DesktopReadersManager.get().addStateSubscriber(this);
		ZkImpl.get().addConnectionStateChangedListener(m_xAnyUSBReaderConnectionListener);
		updateAnyUSBReaderState();
		// Only BIOSMART_ENABLED and ZK_ENABLED changes refresh the reader state here. Other
		// globals, including APB_TIME, wait for the next updateData.
		Globals.get().addGlobalsListener(new GlobalsListener() {
			@Override
			public void onChangeGlobals(String sParam) {
				if ("BIOSMART_ENABLED".equals(sParam) || "ZK_ENABLED".equals(sParam)) {
					updateAnyUSBReaderState();
				}
			}
		});
	}

	/**
	 * Clears the tooltip first so the appending below starts from null. The label shows state1 if
	 * the desktop reader is connected. Otherwise, when BIOSMART_ENABLED or ZK_ENABLED is 1, it
	 * follows ZkImpl's connection state, and in any other case it shows state0. The method also
	 * switches ZkImpl on or off, so every caller affects reader activity, not just the display.
	 */
	private void updateAnyUSBReaderState() {
		m_xUSBReaderStateValLabel.setToolTipText(null);
		if (DesktopReadersManager.get().isConnected()) {
			m_xUSBReaderStateValLabel.setText(Common.getStr("InfoTab.USBReader.state1"));
			m_xUSBReaderStateValLabel.setIcon(m_xIcon1);
		} else {
			// Either flag set to 1 makes ZkImpl's connection state count, even when only
			// BIOSMART_ENABLED is set.
			if (Globals.get().getInt("BIOSMART_ENABLED") == 1 || Globals.get().getInt("ZK_ENABLED") == 1) {
				m_xUSBReaderStateValLabel.setText(ZkImpl.get().getUSBReaderConnectionState() ? Common.getStr("InfoTab.USBReader.state1") : Common.getStr("InfoTab.USBReader.state0"));
				m_xUSBReaderStateValLabel.setIcon(ZkImpl.get().getUSBReaderConnectionState() ? m_xIcon1 : m_xIcon0);
			} else {
				m_xUSBReaderStateValLabel.setText(Common.getStr("InfoTab.USBReader.state0"));
				m_xUSBReaderStateValLabel.setIcon(m_xIcon0);
			}
		}
		// Builds the tooltip as a comma-joined list. With the desktop reader connected and a ZK
		// scanner attached, it becomes the Sphinx text, then ", ", then the scanner name.
		if (DesktopReadersManager.get().isConnected()) {
			m_xUSBReaderStateValLabel.setToolTipText(
					m_xUSBReaderStateValLabel.getToolTipText() == null
							? Common.getStr("InfoTab.USBReader.Sphinx") : m_xUSBReaderStateValLabel.getToolTipText() + ", " + Common.getStr("InfoTab.USBReader.Sphinx"));
		}
		// Only ZK_ENABLED == 1 activates ZkImpl; BIOSMART_ENABLED alone leaves it inactive. The
		// scanner name is appended only when ZkImpl also reports a connection.
		if (Globals.get().getInt("ZK_ENABLED") == 1) {
			ZkImpl.get().setIsActive(true);
			if (ZkImpl.get().getUSBReaderConnectionState()) {
				m_xUSBReaderStateValLabel.setToolTipText(
						m_xUSBReaderStateValLabel.getToolTipText() == null
								? ZkImpl.get().getConnectedUSBScannerName() : m_xUSBReaderStateValLabel.getToolTipText() + ", " + ZkImpl.get().getConnectedUSBScannerName());
			}
		} else {
			ZkImpl.get().setIsActive(false);
		}
	}

	/**
	 * Refreshes user, server and APB labels on selection. The reader label is kept current by its
	 * own listeners.
	 */
	public void onFocusGet() { updateData(); }
	public void onFocusLost() { }
	/**
	 * Needs a server connection before it opens ApbFrame. Nothing else happens unless
	 * ApbFrame.execute returns true.
	 */
	protected void onApbChangeClick() {
		if(!Server.get().isConnected()) {
			Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
			return;
		}
		boolean r = ApbFrame.execute(MainWindow.get());
		if(r) {
			updateData();

			// Any exception from building or sending the async message is swallowed, so the user
			// log and database notifications below still run.
			try {
				Message xMessage = new Message();
				xMessage.putAsyncHeader(58);
				Server.get().sendAsync(xMessage);
			} catch(Exception xE) {
				
			}

			// Re-reads APB_TIME after the dialog. The value 0 logs the "0" message; any other
			// value logs the "1" message with the formatted time.
			int apbTime = Globals.get().getInt("APB_TIME");
			if(apbTime==0) {
				UserLog.log(Common.getStr("UserLog.apbTimeChanged.0"));
			} else {
				UserLog.log(Common.getStr("UserLog.apbTimeChanged.1", 
					ApbFrame.apbTimeToStr(apbTime)));
			}

			// Marks the database as modified and requests a write, so the new APB setting is saved
			// by MainWindow.
			MainWindow.get().notifyDbModified();
			MainWindow.get().notifyNeedWriteDb();
		}
	}
	/**
	 * This tab never reports unsaved changes, so discardChanges has nothing to undo.
	 */
	public boolean isTabDataModified() { return false; }
	public void discardChanges() { }

	/**
	 * Callback from DesktopReadersManager; it also runs once from the constructor to set the first
	 * reader state.
	 */
	@Override
	public void onStateChanged() {
		updateAnyUSBReaderState();
	}
}

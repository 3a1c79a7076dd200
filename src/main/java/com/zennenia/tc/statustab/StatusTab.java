/*
 * Shows a read-only status tab in the main window with the controller connection, the database
 * state, the logged-in user and a password-change button, and the USB reader state. The
 * constructor lays out fixed-position panels, fills them once, then subscribes to the server
 * connection, time sync and reader managers so later events refresh the labels. Server and
 * time-sync events go through updateDataIfHasFocus, which redraws only while this tab is selected,
 * and onFocusGet catches up when the user switches to it. Reader events take a separate path
 * through onStateChanged to updateAnyUSBReaderState, which refreshes whether or not the tab is
 * selected.
 */
package com.zennenia.tc.statustab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.reader.ReaderStateSubscriber;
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

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * The tab is itself the panel returned by getTabPanel, so every component is added directly to
 * this instance.
 */
public class StatusTab extends MainWindowTab implements ReaderStateSubscriber {
	public static String ICON_NAME = "icon-tab-state.png";
	public static String ICON_TEXT = Common.getStr("InfoTab.IconText");
	public static String TOOLTIP_TEXT = Common.getStr("InfoTab.Title");

	protected JLabel m_xDbmsValLabel;
	protected JLabel m_xControlValLabel;
	protected JPanel m_xUSBReaderPanel;
	protected JLabel m_xUSBReaderStateLabel;
	protected JLabel m_xUSBReaderStateValLabel;
	
	protected JLabel m_xUserValLabel;
	protected JButton m_xPassChangeButton;

	/**
	 * Shared by all instances: icon 1 marks an available service and icon 0 an unavailable one in
	 * each state label.
	 */
	protected static ImageIcon m_xIcon0 = Common.createImageIcon("icon-small-0.gif");
	protected static ImageIcon m_xIcon1 = Common.createImageIcon("icon-small-1.gif");

	// some statistic data
	
	protected Date m_xLastTimeSync = null;

	/**
	 * Reads the current state on every call instead of caching it. The database flag is the
	 * constant true, so that row always shows the state1 text with icon 1, while the controller
	 * row follows Server.isConnected.
	 */
	protected void updateData() {
		Server xServer = Server.get();
		boolean bDbmsAvailable = true;
		boolean bControlAvailable = xServer.isConnected();

		m_xDbmsValLabel.setText(bDbmsAvailable ? Common.getStr("InfoTab.state1") : Common.getStr("InfoTab.state0"));
		m_xDbmsValLabel.setIcon(bDbmsAvailable ? m_xIcon1 : m_xIcon0);

		m_xControlValLabel.setText(bControlAvailable ? Common.getStr("InfoTab.state1") : Common.getStr("InfoTab.state0"));
		m_xControlValLabel.setIcon(bControlAvailable ? m_xIcon1 : m_xIcon0);
		
		m_xUserValLabel.setText(ActiveUser.getUser().getLogin());
		// The button is disabled rather than hidden when the active user lacks the USER_CHOWNPASS
		// flag.
		boolean bCanChangeOwnPass = ActiveUser.getFlag("USER_CHOWNPASS");
		m_xPassChangeButton.setEnabled(bCanChangeOwnPass);
	}

	/**
	 * Skips the refresh while another tab is shown; onFocusGet makes up for the skipped update
	 * when this tab is selected again.
	 */
	protected void updateDataIfHasFocus() {
		if (MainWindow.get().isTabSelected(this)) {
			updateData();
		}
	}

	@Override
	public ImageIcon getTabImageIcon() {
		return makeTabIcon(ICON_NAME, ICON_TEXT);
	}

	@Override
	public String getTabToolTipText() {
		return TOOLTIP_TEXT;
	}

	@Override
	public JPanel getTabPanel() {
		return this;
	}
	
	protected void onChangePassClick() {
		// Changing the password needs the server, so without a connection the user gets an info
		// message and no dialog opens.
		if (!Server.get().isConnected()) {
			Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
			return;
		}
		// The root audit point records that the change was started from this tab's button.
		ChangePassFrameV2.execute(AuditPoint.createRoot(AuditPointType.BUTTON, "InfoTab.ChangeMyPass"), MainWindow.get(), -1);
	}

	JPanel m_xLeftPanel;

	/** Constructor */
	public StatusTab() {
		// Add content pane panel
		this.setLayout(new BorderLayout());

		m_xLeftPanel = new JPanel();
		// With a null layout each child is placed only by its setBounds call; the three group
		// panels stack at y 20, 190 and 300 inside the 350 by 500 column.
		m_xLeftPanel.setLayout(null);
		m_xLeftPanel.setPreferredSize(new Dimension(350, 500));
		this.add(m_xLeftPanel, BorderLayout.BEFORE_LINE_BEGINS);


		JPanel xClientPanel = new JPanel();
		xClientPanel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("InfoTab.Client")));
		xClientPanel.setLayout(null);
		m_xLeftPanel.add(xClientPanel);
		xClientPanel.setBounds(20, 20, 320, 150);
		
		m_xUserValLabel = new JLabel();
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
		
		

		// Server state
		JPanel xServerPanel = new JPanel();
		xServerPanel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("InfoTab.Server")));
		xServerPanel.setLayout(null);
		m_xLeftPanel.add(xServerPanel);
		xServerPanel.setBounds(20, 190, 320, 90);

		// Mysql
		JLabel xDbmsLabel = new JLabel(Common.getStr("InfoTab.MysqlServer"));
		xServerPanel.add(xDbmsLabel);
		xDbmsLabel.setBounds(20, 25, 150, 20);

		// C&C
		JLabel xControlLabel = new JLabel(Common.getStr("InfoTab.Controller"));
		xServerPanel.add(xControlLabel);
		xControlLabel.setBounds(20, 55, 150, 20);

		m_xDbmsValLabel = new JLabel();
		xServerPanel.add(m_xDbmsValLabel);
		m_xDbmsValLabel.setBounds(170, 23, 135, 24);

		m_xControlValLabel = new JLabel();
		xServerPanel.add(m_xControlValLabel);
		m_xControlValLabel.setBounds(170, 53, 135, 24);
		
		
		
		// ====== Группа "USB Reader", начало ======
		m_xUSBReaderPanel = new JPanel();
		m_xUSBReaderPanel.setBounds(20, 300, 320, 60);
		m_xUSBReaderPanel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("InfoTab.USBReader.Title")));
		m_xUSBReaderPanel.setLayout(null);
		m_xLeftPanel.add(m_xUSBReaderPanel);
		// Sphinx Reader
		m_xUSBReaderStateLabel = new JLabel(Common.getStr("InfoTab.USBReader.State"));
		m_xUSBReaderStateLabel.setBounds(20, 25, 150, 20);
		m_xUSBReaderPanel.add(m_xUSBReaderStateLabel);
		
		m_xUSBReaderStateValLabel = new JLabel();
		m_xUSBReaderStateValLabel.setBounds(170, 23, 135, 24);
		m_xUSBReaderPanel.add(m_xUSBReaderStateValLabel);
		// ====== Группа "USB Reader", конец ======
		
		updateData();
		// Both initial fills must stay after all labels are built, because updateData and
		// updateAnyUSBReaderState write to the label fields without null checks.
		onStateChanged();
		
		Server xServer = Server.get();
		xServer.addConnectionStateListener(new ServerConnectionStateListener() {
			public void onConnectionStateChanged() {
				// Connection events are handed to the Swing event thread before any label is
				// touched.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						updateDataIfHasFocus();
					}
				});
			}
		});

		TimeSyncClient.get().addTimeSyncListener(new TimeSyncListener() {
			public void onTimeSyncStateChanged() {
				updateDataIfHasFocus();
			}

			@Override
			public void onTimeSync() {
				// Stores the time of the latest sync before the refresh.
				m_xLastTimeSync = new Date();
				updateDataIfHasFocus();
			}
		});
		
		DesktopReadersManager.get().addStateSubscriber(this);
		// Runs again after subscribing, so a reader change that happens between the first fill and
		// the subscription is still shown.
		updateAnyUSBReaderState();		
	}

	/**
	 * The tooltip is cleared first, so the append below always starts from null: with a reader
	 * connected the tooltip becomes exactly the Sphinx string, and with none connected it stays
	 * empty.
	 */
	private void updateAnyUSBReaderState() {
		// Проверка Устройства USB Reader'а.
		m_xUSBReaderStateValLabel.setToolTipText(null);
		if ( DesktopReadersManager.get().isConnected() ) {
			m_xUSBReaderStateValLabel.setText(Common.getStr("InfoTab.USBReader.state1"));
			m_xUSBReaderStateValLabel.setIcon(m_xIcon1);
		} else if ( Globals.get().getInt("BIOSMART_FP_ENABLED")==1 || Globals.get().getInt("ZK_ENABLED")==1 ) {
			// ничего не пишем
		} else {
			// Reached only when no reader is connected and neither BIOSMART_FP_ENABLED nor
			// ZK_ENABLED equals 1; if either equals 1, the label keeps whatever text and icon it
			// had before.
			m_xUSBReaderStateValLabel.setText(Common.getStr("InfoTab.USBReader.state0"));
			m_xUSBReaderStateValLabel.setIcon(m_xIcon0);			
		}
		if ( DesktopReadersManager.get().isConnected() ) {
			m_xUSBReaderStateValLabel.setToolTipText(  
					m_xUSBReaderStateValLabel.getToolTipText()==null ? Common.getStr("InfoTab.USBReader.Sphinx") : m_xUSBReaderStateValLabel.getToolTipText()+", "+Common.getStr("InfoTab.USBReader.Sphinx")
			);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void onFocusGet() {
		updateData();
	}

	/**
	 * {@inheritDoc}
	 */
	public void onFocusLost() {
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isTabDataModified() {
		// The tab edits nothing, so it never reports unsaved data and discardChanges has nothing
		// to undo.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public void discardChanges() {
	}

	/** {@inheritDoc} */
	@Override
	public void onStateChanged() {
		// Reader state changes arrive here through the subscription made in the constructor.
		updateAnyUSBReaderState();
	}
}

/*
 * Shows a development dialog that lists each pin of a device's nine ports (A to J, skipping I)
 * with its TRIS, PORT and LAT bits, and lets the user drive a LAT bit to 0 or 1. execute reads the
 * hardware platform from the device or asks the user for it, then builds the dialog, whose pin
 * table comes from initPinsData. The constructor asks the server to monitor a 27-byte memory
 * region starting at 0xF80, repeats that request after each reconnect, and passes every received
 * region for this device to each Pin row. Closing the window removes both listeners from the
 * shared Server, stops monitoring and disposes the dialog.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.unit1.fw.DevVar;
import com.zennenia.tc.unit1.fw.DevVarGroup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.LineBorder;

public class PinFrame extends TCDialog {
  static final int PORTA = 0;
  static final int PORTB = 1;
  static final int PORTC = 2;
  static final int PORTD = 3;
  static final int PORTE = 4;
  static final int PORTF = 5;
  static final int PORTG = 6;
  static final int PORTH = 7;
  static final int PORTJ = 8;

  /**
   * Device id sent with every request and compared against incoming regions, so only this device's
   * data reaches the rows.
   */
  int m_iDev;

  /**
   * One 20-pixel row: pin name, role, then TRIS, PORT and LAT labels and, for real pins, LAT 0 and
   * 1 buttons. Built with a null name it becomes the column header, with fixed captions and no
   * buttons.
   */
  class Pin extends JPanel {
    int m_iPort;
    int m_iBit;
    String m_sName;
    JLabel m_xTRISLabel;
    JLabel m_xPORTLabel;
    JLabel m_xLATLabel;
    /**
     * Last bit values shown; they start false to match the initial "0" labels, so update redraws a
     * label only when its bit differs from what is on screen.
     */
    boolean m_bPORTVal;
    boolean m_bLATVal;
    boolean m_bTRISVal;

    public Pin(int iPort, int iBit, String sName) {
      m_iPort = iPort;
      m_iBit = iBit;
      m_sName = sName;

      setSize(470, 20); setLayout(null);

      m_bTRISVal = false;
      m_bLATVal = false;
      m_bPORTVal = false;

      String sPinName = sName == null ? "Pin" : "R" + Integer.toString(10 + (iPort == 8 ? 9 : iPort), 36).toUpperCase() + Integer.toString(iBit);

      JLabel xPinLabel = new JLabel(sPinName);
      add(xPinLabel); xPinLabel.setBorder(new LineBorder(Color.BLACK)); xPinLabel.setBounds(0, 0, 50, 20);

      JLabel xRoleLabel = new JLabel(sName == null ? "Role" : sName);
      add(xRoleLabel); xRoleLabel.setBorder(new LineBorder(Color.BLACK)); xRoleLabel.setBounds(50, 0, 150, 20);

      m_xTRISLabel = new JLabel();
      add(m_xTRISLabel); m_xTRISLabel.setBorder(new LineBorder(Color.BLACK)); m_xTRISLabel.setBounds(200, 0, 60, 20);

      m_xPORTLabel = new JLabel();
      add(m_xPORTLabel); m_xPORTLabel.setBorder(new LineBorder(Color.BLACK)); m_xPORTLabel.setBounds(260, 0, 50, 20);

      m_xLATLabel = new JLabel();
      add(m_xLATLabel); m_xLATLabel.setBorder(new LineBorder(Color.BLACK)); m_xLATLabel.setBounds(310, 0, 50, 20);

      // The header row has no buttons, so only named pins can change a LAT bit.
      if (sName != null) {
        JButton xLAT0Button = new JButton("0");
        add(xLAT0Button); xLAT0Button.setFocusPainted(false); xLAT0Button.setBounds(360, 0, 50, 20);
        xLAT0Button.addActionListener(
          new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
              // Port and bit come from this row's fields, so each button addresses exactly its own
              // pin.
              onLATSetButton(m_iPort, m_iBit, false);
            }
          }
        );

        JButton xLAT1Button = new JButton("1");
        add(xLAT1Button); xLAT1Button.setFocusPainted(false); xLAT1Button.setBounds(410, 0, 50, 20);
        xLAT1Button.addActionListener(
          new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
              onLATSetButton(m_iPort, m_iBit, true);
            }
          }
        );
      }

      // Sets the first text of all three labels: header captions, or "0 (out)", "0", "0" for a
      // pin.
      updateTRIS();
      updatePORT();
      updateLAT();
    }

    public void updateTRIS() {
      // TRIS bit 1 is shown as input and 0 as output.
      if (m_sName == null) m_xTRISLabel.setText("TRISx"); else m_xTRISLabel.setText(m_bTRISVal ? "1 (in)" : "0 (out)");
    }

    public void updatePORT() {
      if (m_sName == null) m_xPORTLabel.setText("PORTx"); else m_xPORTLabel.setText(m_bPORTVal ? "1" : "0");
    }

    public void updateLAT() {
      if (m_sName == null) m_xLATLabel.setText("LATx"); else m_xLATLabel.setText(m_bLATVal ? "1" : "0");
    }

    /**
     * The region holds three 9-byte blocks: PORT at 0-8, LAT at 9-17, TRIS at 18-26, each indexed
     * by port. For port 8 the TRIS byte is data[26], so the array must hold at least 27 bytes.
     * Example: port 2 reads PORT data[2], LAT data[11], TRIS data[20].
     */
    public void update(byte[] data) {
      byte iTRIS = data[18 + m_iPort];
      byte iPORT = data[0 + m_iPort];
      byte iLAT = data[9 + m_iPort];

      // The byte is sign-extended to int, but the mask only looks at bits 0 to 7, so bit 7 of a
      // negative byte still tests as set.
      boolean bTRIS = (iTRIS & (1 << m_iBit)) != 0;
      boolean bPORT = (iPORT & (1 << m_iBit)) != 0;
      boolean bLAT = (iLAT & (1 << m_iBit)) != 0;

      // Each label is rewritten only when its bit changes, so a region that repeats the same
      // values leaves the labels untouched.
      if (bTRIS != m_bTRISVal) { m_bTRISVal = bTRIS; updateTRIS(); }
      if (bPORT != m_bPORTVal) { m_bPORTVal = bPORT; updatePORT(); }
      if (bLAT != m_bLATVal) { m_bLATVal = bLAT; updateLAT(); }
    }
  }

  /**
   * Rows in display order; row i sits 20*i pixels down the scrolled panel.
   */
  Vector<Pin> m_xPins;
  /**
   * Both listeners are kept in fields so onDialogClosing can pass the same objects back to the
   * Server for removal.
   */
  ServerConnectionStateListener m_xConnectionStateListener;
  ServerAsyncListener m_xRegionListener;

  protected PinFrame(JDialog xOwner, int iDev, int iHwPlatform) {
    super(xOwner, "Unit1 pin control");
    m_xPins = new Vector<Pin>();

    setSize(540, 500); center(); setLayout(null);

    m_iDev = iDev;

    // Must run before the panel is sized, because the preferred height comes from the number of
    // rows.
    initPinsData(iHwPlatform);

    // The header is not added to m_xPins, so region updates never touch it and its captions stay
    // fixed.
    Pin xHeader = new Pin(0, 0, null);
    add(xHeader); xHeader.setBounds(20, 30, 450, 20);

    JPanel xPinPanel = new JPanel();
    xPinPanel.setLayout(null);
    // Each platform table holds 68 pins, giving 1360 pixels, far taller than the 420-pixel scroll
    // view, so the list scrolls.
    xPinPanel.setPreferredSize(new Dimension(450, m_xPins.size() * 20));

    for (int i = 0; i < m_xPins.size(); i++) {
      xPinPanel.add(m_xPins.get(i));
      m_xPins.get(i).setBounds(0, 20 * i, 500, 20);
    }

    JScrollPane xPinScroll = new JScrollPane(xPinPanel);
    xPinScroll.setBorder(null); add(xPinScroll); xPinScroll.setBounds(20, 50, 500, 420);

    // listeners -----
    addWindowListener(
      new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          onDialogClosing();
        }
      }
    );

    // Returns without sending when the server is not connected; the connection listener below
    // sends the request once a connection comes up.
    startMonitoring();

    Server.get().addConnectionStateListener(m_xConnectionStateListener =
      new ServerConnectionStateListener() {
        public void onConnectionStateChanged() {
          // Only a change to connected restarts monitoring; a disconnect does nothing here.
          if (Server.get().isConnected()) startMonitoring();
        }
      }
    );

    // This listener is on the shared Server and receives regions for any device, which is why
    // onRegionReceive checks the device id.
    Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_MEMMONREGION, m_xRegionListener =
      new ServerAsyncListener() {
        public void onAsyncReceived(Message xMessage) {
          onRegionReceive(xMessage);
        }
      }
    );
    // ----- listeners
  }

  /**
   * Each platform branch adds 68 pins in port and bit order: 7 on A, 5 on G and 8 on every other
   * port. Platform 0 uses the same layout with every role "unknown"; any other value adds no rows,
   * though execute only passes 0 to 3.
   */
  protected void initPinsData(int iHwPlatform) {
    if (iHwPlatform == 0) {
      m_xPins.add(new Pin(0, 0, "unknown"));
      m_xPins.add(new Pin(0, 1, "unknown"));
      m_xPins.add(new Pin(0, 2, "unknown"));
      m_xPins.add(new Pin(0, 3, "unknown"));
      m_xPins.add(new Pin(0, 4, "unknown"));
      m_xPins.add(new Pin(0, 5, "unknown"));
      m_xPins.add(new Pin(0, 6, "unknown"));
      m_xPins.add(new Pin(1, 0, "unknown"));
      m_xPins.add(new Pin(1, 1, "unknown"));
      m_xPins.add(new Pin(1, 2, "unknown"));
      m_xPins.add(new Pin(1, 3, "unknown"));
      m_xPins.add(new Pin(1, 4, "unknown"));
      m_xPins.add(new Pin(1, 5, "unknown"));
      m_xPins.add(new Pin(1, 6, "unknown"));
      m_xPins.add(new Pin(1, 7, "unknown"));
      m_xPins.add(new Pin(2, 0, "unknown"));
      m_xPins.add(new Pin(2, 1, "unknown"));
      m_xPins.add(new Pin(2, 2, "unknown"));
      m_xPins.add(new Pin(2, 3, "unknown"));
      m_xPins.add(new Pin(2, 4, "unknown"));
      m_xPins.add(new Pin(2, 5, "unknown"));
      m_xPins.add(new Pin(2, 6, "unknown"));
      m_xPins.add(new Pin(2, 7, "unknown"));
      m_xPins.add(new Pin(3, 0, "unknown"));
      m_xPins.add(new Pin(3, 1, "unknown"));
      m_xPins.add(new Pin(3, 2, "unknown"));
      m_xPins.add(new Pin(3, 3, "unknown"));
      m_xPins.add(new Pin(3, 4, "unknown"));
      m_xPins.add(new Pin(3, 5, "unknown"));
      m_xPins.add(new Pin(3, 6, "unknown"));
      m_xPins.add(new Pin(3, 7, "unknown"));
      m_xPins.add(new Pin(4, 0, "unknown"));
      m_xPins.add(new Pin(4, 1, "unknown"));
      m_xPins.add(new Pin(4, 2, "unknown"));
      m_xPins.add(new Pin(4, 3, "unknown"));
      m_xPins.add(new Pin(4, 4, "unknown"));
      m_xPins.add(new Pin(4, 5, "unknown"));
      m_xPins.add(new Pin(4, 6, "unknown"));
      m_xPins.add(new Pin(4, 7, "unknown"));
      m_xPins.add(new Pin(5, 0, "unknown"));
      m_xPins.add(new Pin(5, 1, "unknown"));
      m_xPins.add(new Pin(5, 2, "unknown"));
      m_xPins.add(new Pin(5, 3, "unknown"));
      m_xPins.add(new Pin(5, 4, "unknown"));
      m_xPins.add(new Pin(5, 5, "unknown"));
      m_xPins.add(new Pin(5, 6, "unknown"));
      m_xPins.add(new Pin(5, 7, "unknown"));
      m_xPins.add(new Pin(6, 0, "unknown"));
      m_xPins.add(new Pin(6, 1, "unknown"));
      m_xPins.add(new Pin(6, 2, "unknown"));
      m_xPins.add(new Pin(6, 3, "unknown"));
      m_xPins.add(new Pin(6, 4, "unknown"));
      m_xPins.add(new Pin(7, 0, "unknown"));
      m_xPins.add(new Pin(7, 1, "unknown"));
      m_xPins.add(new Pin(7, 2, "unknown"));
      m_xPins.add(new Pin(7, 3, "unknown"));
      m_xPins.add(new Pin(7, 4, "unknown"));
      m_xPins.add(new Pin(7, 5, "unknown"));
      m_xPins.add(new Pin(7, 6, "unknown"));
      m_xPins.add(new Pin(7, 7, "unknown"));
      m_xPins.add(new Pin(8, 0, "unknown"));
      m_xPins.add(new Pin(8, 1, "unknown"));
      m_xPins.add(new Pin(8, 2, "unknown"));
      m_xPins.add(new Pin(8, 3, "unknown"));
      m_xPins.add(new Pin(8, 4, "unknown"));
      m_xPins.add(new Pin(8, 5, "unknown"));
      m_xPins.add(new Pin(8, 6, "unknown"));
      m_xPins.add(new Pin(8, 7, "unknown"));
    } else if (iHwPlatform == 1) {
      m_xPins.add(new Pin(0, 0, "SPI RTC CS"));
      m_xPins.add(new Pin(0, 1, "SPI FLASH CS"));
      m_xPins.add(new Pin(0, 2, "SPI FRAM1 CS"));
      m_xPins.add(new Pin(0, 3, "SPI FRAM2 CS"));
      m_xPins.add(new Pin(0, 4, "FLASH Busy"));
      m_xPins.add(new Pin(0, 5, "LVDIN"));
      m_xPins.add(new Pin(0, 6, "Clock"));
      m_xPins.add(new Pin(1, 0, "not used"));
      m_xPins.add(new Pin(1, 1, "INT_1"));
      m_xPins.add(new Pin(1, 2, "INT_2"));
      m_xPins.add(new Pin(1, 3, "INT_3 or RTC int"));
      m_xPins.add(new Pin(1, 4, "System sound"));
      m_xPins.add(new Pin(1, 5, "LVP enable"));
      m_xPins.add(new Pin(1, 6, "ICD & programming"));
      m_xPins.add(new Pin(1, 7, "ICD & programming"));
      m_xPins.add(new Pin(2, 0, "RS485-1 TE"));
      m_xPins.add(new Pin(2, 1, "FLASH Reset"));
      m_xPins.add(new Pin(2, 2, "OP_D"));
      m_xPins.add(new Pin(2, 3, "SPI SCK"));
      m_xPins.add(new Pin(2, 4, "SPI SDI"));
      m_xPins.add(new Pin(2, 5, "SPI SDO"));
      m_xPins.add(new Pin(2, 6, "RS485-1 TX"));
      m_xPins.add(new Pin(2, 7, "RS485-1 RX"));
      m_xPins.add(new Pin(3, 0, "CON_1"));
      m_xPins.add(new Pin(3, 1, "CON_2"));
      m_xPins.add(new Pin(3, 2, "CON_3"));
      m_xPins.add(new Pin(3, 3, "CON_4"));
      m_xPins.add(new Pin(3, 4, "CON_5"));
      m_xPins.add(new Pin(3, 5, "ALARM"));
      m_xPins.add(new Pin(3, 6, "ID1"));
      m_xPins.add(new Pin(3, 7, "ID2"));
      m_xPins.add(new Pin(4, 0, "DET1"));
      m_xPins.add(new Pin(4, 1, "DET2"));
      m_xPins.add(new Pin(4, 2, "DET3"));
      m_xPins.add(new Pin(4, 3, "DET4"));
      m_xPins.add(new Pin(4, 4, "DET5"));
      m_xPins.add(new Pin(4, 5, "CP1"));
      m_xPins.add(new Pin(4, 6, "CP2"));
      m_xPins.add(new Pin(4, 7, "CP3"));
      m_xPins.add(new Pin(5, 0, "RELAY1"));
      m_xPins.add(new Pin(5, 1, "RELAY2"));
      m_xPins.add(new Pin(5, 2, "RELAY3"));
      m_xPins.add(new Pin(5, 3, "RELAY4"));
      m_xPins.add(new Pin(5, 4, "RELAY5"));
      m_xPins.add(new Pin(5, 5, "CPI_1"));
      m_xPins.add(new Pin(5, 6, "CPI_2"));
      m_xPins.add(new Pin(5, 7, "CPI_3"));
      m_xPins.add(new Pin(6, 0, "RS485-2 TE"));
      m_xPins.add(new Pin(6, 1, "RS485-2 TX"));
      m_xPins.add(new Pin(6, 2, "RS485-2 RX"));
      m_xPins.add(new Pin(6, 3, "SA1 CS"));
      m_xPins.add(new Pin(6, 4, "SA2 CS"));
      m_xPins.add(new Pin(7, 0, "R1.0"));
      m_xPins.add(new Pin(7, 1, "R1.1"));
      m_xPins.add(new Pin(7, 2, "R2.0"));
      m_xPins.add(new Pin(7, 3, "R2.1"));
      m_xPins.add(new Pin(7, 4, "R3.0"));
      m_xPins.add(new Pin(7, 5, "R3.1"));
      m_xPins.add(new Pin(7, 6, "R4.0"));
      m_xPins.add(new Pin(7, 7, "R4.1"));
      m_xPins.add(new Pin(8, 0, "DIP1"));
      m_xPins.add(new Pin(8, 1, "DIP2"));
      m_xPins.add(new Pin(8, 2, "DIP3"));
      m_xPins.add(new Pin(8, 3, "DIP4"));
      m_xPins.add(new Pin(8, 4, "DIP5"));
      m_xPins.add(new Pin(8, 5, "DIP6"));
      m_xPins.add(new Pin(8, 6, "DIP7"));
      m_xPins.add(new Pin(8, 7, "DIP8"));
    } else if (iHwPlatform == 2) {
      m_xPins.add(new Pin(0, 0, "not used"));
      m_xPins.add(new Pin(0, 1, "SPI FLASH CS"));
      m_xPins.add(new Pin(0, 2, "SPI FLASH Reset"));
      m_xPins.add(new Pin(0, 3, "SPI FLASH Rdy"));
      m_xPins.add(new Pin(0, 4, "ExtMem WP"));
      m_xPins.add(new Pin(0, 5, "LVDIN"));
      m_xPins.add(new Pin(0, 6, "Clock"));
      m_xPins.add(new Pin(1, 0, "DE9"));
      m_xPins.add(new Pin(1, 1, "DET10"));
      m_xPins.add(new Pin(1, 2, "OPD"));
      m_xPins.add(new Pin(1, 3, "RTC PowerSrc det"));
      m_xPins.add(new Pin(1, 4, "not used"));
      m_xPins.add(new Pin(1, 5, "LVP enable"));
      m_xPins.add(new Pin(1, 6, "ICD & programming"));
      m_xPins.add(new Pin(1, 7, "ICD & programming"));
      m_xPins.add(new Pin(2, 0, "RS485(1) TE"));
      m_xPins.add(new Pin(2, 1, "FIRE"));
      m_xPins.add(new Pin(2, 2, "PIS FRAM4 CS"));
      m_xPins.add(new Pin(2, 3, "SPI SCK"));
      m_xPins.add(new Pin(2, 4, "SPI SDI"));
      m_xPins.add(new Pin(2, 5, "SPI SDO"));
      m_xPins.add(new Pin(2, 6, "RS485(1) TX"));
      m_xPins.add(new Pin(2, 7, "RS485(1) RX"));
      m_xPins.add(new Pin(3, 0, "DET4"));
      m_xPins.add(new Pin(3, 1, "DET3"));
      m_xPins.add(new Pin(3, 2, "DET2"));
      m_xPins.add(new Pin(3, 3, "DET1"));
      m_xPins.add(new Pin(3, 4, "DET6"));
      m_xPins.add(new Pin(3, 5, "DET8"));
      m_xPins.add(new Pin(3, 6, "DET7"));
      m_xPins.add(new Pin(3, 7, "DET5"));
      m_xPins.add(new Pin(4, 0, "WS DD7"));
      m_xPins.add(new Pin(4, 1, "WS DD6"));
      m_xPins.add(new Pin(4, 2, "OE DD567"));
      m_xPins.add(new Pin(4, 3, "WS DD5"));
      m_xPins.add(new Pin(4, 4, "not used"));
      m_xPins.add(new Pin(4, 5, "not used"));
      m_xPins.add(new Pin(4, 6, "not used"));
      m_xPins.add(new Pin(4, 7, "not used"));
      m_xPins.add(new Pin(5, 0, "SPI FRAM3 CS"));
      m_xPins.add(new Pin(5, 1, "SPI FRAM2 CS"));
      m_xPins.add(new Pin(5, 2, "SPI FRAM1 CS"));
      m_xPins.add(new Pin(5, 3, "SPI RTC CS"));
      m_xPins.add(new Pin(5, 4, "OE DD8"));
      m_xPins.add(new Pin(5, 5, "OE DD9"));
      m_xPins.add(new Pin(5, 6, "not used"));
      m_xPins.add(new Pin(5, 7, "DCIN"));
      m_xPins.add(new Pin(6, 0, "not used"));
      m_xPins.add(new Pin(6, 1, "not used"));
      m_xPins.add(new Pin(6, 2, "not used"));
      m_xPins.add(new Pin(6, 3, "not used"));
      m_xPins.add(new Pin(6, 4, "not used"));
      m_xPins.add(new Pin(7, 0, "R1.0"));
      m_xPins.add(new Pin(7, 1, "R1.1"));
      m_xPins.add(new Pin(7, 2, "R2.0"));
      m_xPins.add(new Pin(7, 3, "R2.1"));
      m_xPins.add(new Pin(7, 4, "R3.0"));
      m_xPins.add(new Pin(7, 5, "R3.1"));
      m_xPins.add(new Pin(7, 6, "R4.0"));
      m_xPins.add(new Pin(7, 7, "R4.1"));
      m_xPins.add(new Pin(8, 0, "X0"));
      m_xPins.add(new Pin(8, 1, "X1"));
      m_xPins.add(new Pin(8, 2, "X2"));
      m_xPins.add(new Pin(8, 3, "X3"));
      m_xPins.add(new Pin(8, 4, "X4"));
      m_xPins.add(new Pin(8, 5, "X5"));
      m_xPins.add(new Pin(8, 6, "X6"));
      m_xPins.add(new Pin(8, 7, "X7"));
    } else if (iHwPlatform == 3) {
      m_xPins.add(new Pin(0, 0, "not used"));
      m_xPins.add(new Pin(0, 1, "OE DD9"));
      m_xPins.add(new Pin(0, 2, "EXT INT"));
      m_xPins.add(new Pin(0, 3, "EXT CS2"));
      m_xPins.add(new Pin(0, 4, "SPI FLASH Rdy"));
      m_xPins.add(new Pin(0, 5, "EXT CS1"));
      m_xPins.add(new Pin(0, 6, "Clock"));
      m_xPins.add(new Pin(1, 0, "DE9"));
      m_xPins.add(new Pin(1, 1, "DET10"));
      m_xPins.add(new Pin(1, 2, "not used"));
      m_xPins.add(new Pin(1, 3, "not used"));
      m_xPins.add(new Pin(1, 4, "not used"));
      m_xPins.add(new Pin(1, 5, "LVP enable"));
      m_xPins.add(new Pin(1, 6, "ICD & programming"));
      m_xPins.add(new Pin(1, 7, "ICD & programming"));
      m_xPins.add(new Pin(2, 0, "RS485(1) TE"));
      m_xPins.add(new Pin(2, 1, "SPI FLASH Reset"));
      m_xPins.add(new Pin(2, 2, "OPD"));
      m_xPins.add(new Pin(2, 3, "SPI SCK"));
      m_xPins.add(new Pin(2, 4, "SPI SDI"));
      m_xPins.add(new Pin(2, 5, "SPI SDO"));
      m_xPins.add(new Pin(2, 6, "RS485(1) TX"));
      m_xPins.add(new Pin(2, 7, "RS485(1) RX"));
      m_xPins.add(new Pin(3, 0, "X0"));
      m_xPins.add(new Pin(3, 1, "X1"));
      m_xPins.add(new Pin(3, 2, "X2"));
      m_xPins.add(new Pin(3, 3, "X3"));
      m_xPins.add(new Pin(3, 4, "X4"));
      m_xPins.add(new Pin(3, 5, "X5"));
      m_xPins.add(new Pin(3, 6, "X6"));
      m_xPins.add(new Pin(3, 7, "X7"));
      m_xPins.add(new Pin(4, 0, "R1.0"));
      m_xPins.add(new Pin(4, 1, "R1.1"));
      m_xPins.add(new Pin(4, 2, "R2.0"));
      m_xPins.add(new Pin(4, 3, "R2.1"));
      m_xPins.add(new Pin(4, 4, "R3.0"));
      m_xPins.add(new Pin(4, 5, "R3.1"));
      m_xPins.add(new Pin(4, 6, "R4.0"));
      m_xPins.add(new Pin(4, 7, "R4.1"));
      m_xPins.add(new Pin(5, 0, "SPI FRAM2 CS"));
      m_xPins.add(new Pin(5, 1, "SPI FLASH CS"));
      m_xPins.add(new Pin(5, 2, "DET8"));
      m_xPins.add(new Pin(5, 3, "DET7"));
      m_xPins.add(new Pin(5, 4, "DET6"));
      m_xPins.add(new Pin(5, 5, "DET5"));
      m_xPins.add(new Pin(5, 6, "DET4"));
      m_xPins.add(new Pin(5, 7, "DET3"));
      m_xPins.add(new Pin(6, 0, "DET1"));
      m_xPins.add(new Pin(6, 1, "DET2"));
      m_xPins.add(new Pin(6, 2, "not used"));
      m_xPins.add(new Pin(6, 3, "RTC PowerSrc det"));
      m_xPins.add(new Pin(6, 4, "not used"));
      m_xPins.add(new Pin(7, 0, "not used"));
      m_xPins.add(new Pin(7, 1, "not used"));
      m_xPins.add(new Pin(7, 2, "not used"));
      m_xPins.add(new Pin(7, 3, "not used"));
      m_xPins.add(new Pin(7, 4, "SPI FRAM1 CS"));
      m_xPins.add(new Pin(7, 5, "ExtMem WP"));
      m_xPins.add(new Pin(7, 6, "CONF CS"));
      m_xPins.add(new Pin(7, 7, "DCIN"));
      m_xPins.add(new Pin(8, 0, "DD6 WS"));
      m_xPins.add(new Pin(8, 1, "DDx OE"));
      m_xPins.add(new Pin(8, 2, "DD7 WS"));
      m_xPins.add(new Pin(8, 3, "FIRE"));
      m_xPins.add(new Pin(8, 4, "SPI FRAM3 CS"));
      m_xPins.add(new Pin(8, 5, "SPI FRAM4 CS"));
      m_xPins.add(new Pin(8, 6, "SPI RTC CS"));
      m_xPins.add(new Pin(8, 7, "DD5 WS"));
    }
  }

  /**
   * Sends one byte write request for the LAT register of the chosen port; the row's label changes
   * only when a later monitored region shows the new bit.
   */
  void onLATSetButton(int iPort, int iBit, boolean bValue) {
    // When checkDcConnection returns false nothing is sent.
    if (!DevelFrame.checkDcConnection())
      return;

    try {
      Message xMessage = new Message();
      xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_SETDEVMEMBYTE);
      xMessage.putInt(m_iDev);
      // LAT registers follow the 9 PORT bytes, so port 2 goes to 0xF8B; this matches the LAT block
      // at offset 9 of the monitored region.
      xMessage.putInt(0xF89 + iPort); // LATx
      // For bit 3 this pair is 0xF7 with value 0x08 for 1 or 0x00 for 0: every bit but the chosen
      // one in the first, only the chosen bit or none in the second.
      xMessage.putInt(0xFF - (1 << iBit));
      xMessage.putInt(bValue ? (1 << iBit) : 0);
      Server.get().sendAsync(xMessage);
    } catch (Exception xE) {
      // Any exception while building or sending the request is reported through Common.fatalError.
      Common.fatalError(this, xE.toString());
    }
  }

  /**
   * Asks the server to watch 0x1B = 27 bytes from 0xF80, three blocks of 9 for PORT, LAT and TRIS,
   * which is the layout Pin.update reads.
   */
  void startMonitoring() {
    if (!Server.get().isConnected()) return;

    try {
      Message xMessage = new Message();
      xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_MEMMONSTART);
      xMessage.putInt(m_iDev);
      xMessage.putInt(0xF80); // PORTA
      xMessage.putInt(0x1B);
      Server.get().sendAsync(xMessage);
    } catch (Exception xE) {
      Common.fatalError(this, xE.toString());
    }
  }

  /**
   * Uses the same device, start address and length as startMonitoring, so the request matches the
   * region that was started.
   */
  void stopMonitoring() {
    if (!Server.get().isConnected()) return;

    try {
      Message xMessage = new Message();
      xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_MEMMONSTOP);
      xMessage.putInt(m_iDev);
      xMessage.putInt(0xF80); // PORTA
      xMessage.putInt(0x1B);
      Server.get().sendAsync(xMessage);
    } catch (Exception xE) {
      Common.fatalError(this, xE.toString());
    }
  }

  void onDialogClosing() {
    // Monitoring is stopped before dispose so the region stops being sent for this window, and
    // the listeners on the shared Server are removed so a reconnect does not start it again.
    Server.get().delConnectionStateListener(m_xConnectionStateListener);
    Server.get().delAsyncListener(ServerProtocol.GATE_ASYNC_MEMMONREGION, m_xRegionListener);
    stopMonitoring();
    dispose();
  }

  /**
   * Message layout read in order: device id, a second int that is read and discarded, byte count,
   * then that many bytes.
   */
  void onRegionReceive(Message xMessage) {
    try {
      int iDev = xMessage.extractInt();
      xMessage.extractInt();
      int iLen = xMessage.extractInt();
      byte[] data = xMessage.extractBin(iLen);

      // Regions for other devices are read in full and then ignored.
      if (iDev == m_iDev) {
        for (Pin xPin : m_xPins)
          xPin.update(data);
      }
    } catch (Exception xE) {
      // A region shorter than 27 bytes makes Pin.update index past the array, and that exception
      // also ends up in Common.fatalError.
      Common.fatalError(this, xE.toString());
    }
  }

  // MAIN FUNCTION
  public static void execute(JDialog xOwner, int iDev) {
    // 0 means the platform is unknown.
    int iHwPlatform = 0;

    DevVarGroup xDevVar = new DevVarGroup();
    // Variable id 5 is the same HwPlatform id the prompt below names.
    xDevVar.add(5); // HwPlatform

    // If the read fails the value stays 0 and the user is asked instead.
    if (xDevVar.updateFromDevice(iDev))
      iHwPlatform = xDevVar.getVarValue(DevVar.FE_VAR_HWPLATFORM);

    // Also reached when the device itself reports 0.
    if (iHwPlatform == 0) {
      String s = Common.askForString(xOwner, "HwPlatform (var id 5) value");
      // Cancelling the prompt returns without opening the dialog.
      if (s == null) return;

      // Input that is not all digits leaves the platform at 0.
      if (Pattern.matches("[0-9]+", s))
        iHwPlatform = Integer.parseInt(s);
    }

    // Only 1, 2 and 3 have role tables; anything else, including 0, is shown as platform 0 with
    // every role "unknown".
    if (iHwPlatform != 1 && iHwPlatform != 2 && iHwPlatform != 3) {
      Common.info(xOwner, "unknown platform, pin roles will not be shown");
      iHwPlatform = 0;
    }

    // The constructor starts monitoring and registers the listeners before the dialog becomes
    // visible.
    PinFrame xInstance = new PinFrame(xOwner, iDev, iHwPlatform);
    xInstance.setVisible(true);
  }
  // MAIN FUNCTION
}

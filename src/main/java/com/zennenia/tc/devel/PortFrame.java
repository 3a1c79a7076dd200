/*
 * Shows a dialog with one row per named port of a controller device, giving each port's live 0/1
 * state and, except on serial controllers, buttons that ask the server to set that port. The
 * controller branch, read once in execute, picks the name table. Tables are indexed by port
 * number, and a null entry means that port gets no row. The display is fed by a polling loop:
 * sendGetVarGroup requests variables 21 and 22, and each reply or timeout sends the next request
 * until stopMonitoring sets dev to -1. Reply values are unpacked bit by bit into the port-indexed
 * pins array, whose rows repaint only when a bit changes.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.unit1.fw.ControllerInfo;
import com.zennenia.tc.unit1.fw.DevVar;
import com.zennenia.tc.unit1.fw.DevVarGroup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.LineBorder;

public class PortFrame extends TCDialog implements ServerReplyListener
{
    /**
     * Fallback table, used when the branch matches none of the checks in the constructor. Entry i
     * names port i, which is also bit i of the polled state (ports 32 and up come from variable
     * 22).
     */
    private static final String[] defaultPortNames = {
            "DET1 (input)",
            "DET2 (input)",
            "DET3 (input)",
            "DET4 (input)",
            "DET5 (input)",
            "DET6 (input)",
            "DET7 (input)",
            "DET8 (input)",
            "DET9 (input)",
            "DET10 (input)",
            "OPD (input)",
            "FIRE (input)",
            "DCD (input)",
            "K1 (output)",
            "K2 (output)",
            "K3 (output)",
            "K4 (output)",
            "OUT1 (output)",
            "OUT2 (output)",
            "OUT3 (output)",
            "OUT4 (output)",
            "OUT5 (output)",
            "L1A (output)",
            "L1B (output)",
            "L2A (output)",
            "L2B (output)",
            "L3A (output)",
            "L3B (output)",
            "L4A (output)",
            "L4B (output)",
            "CPI1 (output)",
            "CPI2 (output)",
            "CPI3 (output)",
            "LEDRX (output)",
            "LEDTX (output)",
            "LEDPWR (output)",
            "SND (output)",
    };

    /**
     * A null leaves that index without a row, while later entries keep their port numbers: LEDRX
     * stays port 33 after the three nulls at 30 to 32.
     */
    private static final String[] e510PortNames = {
            "D1",
            "D2",
            "D3",
            "D4",
            "D5",
            "D6",
            "D7",
            "D8",
            "D9",
            "D10",
            "OPD",
            "FIRE",
            "DCD",
            "K1",
            "K2",
            "K3",
            "K4",
            "O1",
            "O2",
            "O3",
            "O4",
            "O5",
            "L1A",
            "L1B",
            "L2A",
            "L2B",
            "L3A",
            "L3B",
            "L4A",
            "L4B",
            null,
            null,
            null,
            "LEDRX",
            "LEDTX",
            "LEDPWR",
    };

    /**
     * Gaps are null so that each name sits at the port index the device reports, e.g. IN 1 at
     * index 8 and TAMPER at index 10.
     */
    private static final String[] e2PortNames = {
            "PASS 1",
            "PASS 2",
            "RTE 1",
            "RTE 2",
            null,
            null,
            null,
            null,
            "IN 1",
            null,
            "TAMPER",
            "FIRE",
            "PWR STATUS",
            "RELAY 1",
            "RELAY 2",
            null,
            null,
            "OUT 1",
            null,
            null,
            null,
            null,
            "LEDG 1",
            "LEDR 1",
            "LEDG 2",
            "LEDR 2",
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            "BAT",
            "BEEP 1",
            "BEEP 2",
    };

    /**
     * Only named indices get a row; a long null tail adds array length but no rows, and
     * processVarValue skips those indices.
     */
    private static final String[] e310Rev14PortNames = {
            "PASS (PORT 1)",
            "PASS (PORT 2)",
            "RTE (PORT 1)",
            "RTE (PORT 2)",
            "STOP",
            null,
            null,
            null,
            null,
            null,
            null,
            "FIRE",
            "SYS LED",
            "OUT1",
            "OUT2",
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            "LED (PORT 1)",
            null,
            "LED (PORT 2)",
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
    };

    private static final String[] e310Rev13PortNames = {
            "PASS (PORT 1)",
            "PASS (PORT 2)",
            "RTE (PORT 1)",
            "RTE (PORT 2)",
            "STOP",
            null,
            null,
            null,
            null,
            null,
            "OPD (DI)",
            "FIRE",
            "SYS LED",
            "RELAY 1",
            "RELAY 2",
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            "LEDG 1",
            "LEDR 1",
            "LEDG 2",
            "LEDR 2",
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
    };

    private static final String[] e210Rev10PortNames = {
            "PASS (PORT 1)",
            "PASS (PORT 2)",
            "RTE (PORT 1)",
            "RTE (PORT 2)",
            "STOP (DI)",
            null,
            null,
            null,
            null,
            null,
            "OPD (DI)",
            "FIRE",
            "SYS LED",
            "RELAY1",
            "RELAY2",
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            "LED (PORT 1)",
            null,
            "LED (PORT 2)",
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
    };

    private static final String[] e210Rev13PortNames = {
            "PASS (PORT 1)",
            "PASS (PORT 2)",
            "RTE (PORT 1)",
            "RTE (PORT 2)",
            "STOP (DI)",
            null,
            null,
            null,
            null,
            null,
            "OPD (DI)",
            "FIRE",
            "SYS LED",
            "RELAY1",
            "RELAY2",
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            "LEDG 1",
            "LEDR 1",
            "LEDG 2",
            "LEDR 2",
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
    };

    private static final String[] e4PortNames = {
            "PASS 1",
            "PASS 2",
            "RTE 1",
            "RTE 2",
            "PASS 3",
            "PASS 4",
            "RTE 3",
            "RTE 4",
            "IN 1",
            "IN 2",
            "TAMPER",
            "FIRE",
            "PWR STATUS",
            "RELAY 1",
            "RELAY 2",
            "RELAY 3",
            "RELAY 4",
            "OUT 1",
            "OUT 2",
            null,
            null,
            null,
            "LEDG 1",
            "LEDR 1",
            "LEDG 2",
            "LEDR 2",
            "LEDG 3",
            "LEDR 3",
            "LEDG 4",
            "LEDR 4",
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            "BAT",
            "BEEP 1",
            "BEEP 2",
            "BEEP 3",
            "BEEP 4",
    };

    /**
     * One display row: a name label at x 0, a value label at x 200 and, when present, three
     * buttons from x 310. It reads the outer portNames and branchId, so it can only be built after
     * the constructor has set both.
     */
    private class Pin extends JPanel
    {
        /**
         * Serves both as the slot in pins and as the port number sent in set requests.
         */
        int port;
        String name;
        JLabel valLabel;
        /**
         * Last displayed state; it starts false to match the initial "0" text.
         */
        boolean val;

        public Pin(int iPort)
        {
            port = iPort;
            name = portNames[iPort];
            setSize(470, 20);
            setLayout(null);

            JLabel xPinLabel = new JLabel(name);
            add(xPinLabel);
            xPinLabel.setBorder(new LineBorder(Color.BLACK));
            xPinLabel.setBounds(0, 0, 200, 20);
            valLabel = new JLabel();
            add(valLabel);
            valLabel.setBorder(new LineBorder(Color.BLACK));
            valLabel.setBounds(200, 0, 60, 20);
            val = false;
            valLabel.setText("0");

            // Serial controllers get a read-only row, because returning here leaves out all three
            // set buttons.
            if(ControllerInfo.isSerialController(branchId) == true) return;

            JButton xInvertButton = new JButton("I");
            add(xInvertButton);
            xInvertButton.setFocusPainted(false);
            xInvertButton.setBounds(310, 0, 50, 20);
            xInvertButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent xEvent)
                {
                    // Invert uses the last polled value, not the live port. Two quick clicks made
                    // before a poll reply therefore both send the same value.
                    onLATSetButton(port, !val);
                }
            });

            JButton xLAT0Button = new JButton("0");
            add(xLAT0Button);
            xLAT0Button.setFocusPainted(false);
            xLAT0Button.setBounds(360, 0, 50, 20);
            xLAT0Button.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent xEvent)
                {
                    onLATSetButton(port, false);
                }
            });

            JButton xLAT1Button = new JButton("1");
            add(xLAT1Button);
            xLAT1Button.setFocusPainted(false);
            xLAT1Button.setBounds(410, 0, 50, 20);
            xLAT1Button.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent xEvent)
                {
                    onLATSetButton(port, true);
                }
            });
        }

        public void updateVal(boolean b)
        {
            // An unchanged value returns early, so the label is not rewritten on every poll cycle.
            if(val == b) return;
            val = b;
            valLabel.setText(val ? "1" : "0");
        }
    }

    /**
     * Device id that is sent in every request and matched against every reply. A value of -1 means
     * monitoring has stopped, which is why the field is not final.
     */
    private int dev;
    private final int branchId;
    private final String[] portNames;
    /**
     * Indexed by port number, with null where the table has no name; processVarValue depends on
     * this indexing.
     */
    Pin pins[];

    protected PortFrame(JDialog xOwner, int iDev, int iBranchId)
    {
        super(xOwner, "Port control");
        setSize(540, 500);
        center();
        setLayout(null);

        dev = iDev;
        branchId = iBranchId;

        // The first matching check wins, so the order matters for a branch that passes more than
        // one; a branch matching none gets the default names.
        if(ControllerInfo.isE510(branchId)) portNames = e510PortNames;
        else if(ControllerInfo.isE2(branchId)) portNames = e2PortNames;
        else if(ControllerInfo.isE310Rev14(branchId)) portNames = e310Rev14PortNames;
        else if(ControllerInfo.isE310Rev13(branchId)) portNames = e310Rev13PortNames;
        else if(ControllerInfo.isE4(branchId)) portNames = e4PortNames;
        else if(ControllerInfo.isE210Rev10(branchId)) portNames = e210Rev10PortNames;
        else if(ControllerInfo.isE210Rev13(branchId)) portNames = e210Rev13PortNames;
        else portNames = defaultPortNames;

        // Has to follow the portNames assignment, because each Pin reads portNames in its
        // constructor.
        initPinsData();

        JPanel xPinPanel = new JPanel();
        xPinPanel.setLayout(null);

        // This local array shadows the field. It drops the null slots so rows stack without gaps,
        // while this.pins stays port-indexed for lookups.
        Pin[] pins = Arrays.stream(this.pins).filter(Objects::nonNull).toArray(Pin[]::new);
        // A panel with a null layout computes no size, so the scroll pane gets its height from
        // here: 20 px per row plus 20, e.g. 30 rows give 620.
        xPinPanel.setPreferredSize(new Dimension(450, pins.length * 20 + 20));

        for (int i = 0; i < pins.length; i++)
        {
            xPinPanel.add(pins[i]);
            // Row i sits at y = 20 * i in display order, so a port that follows a null gap moves
            // up.
            pins[i].setBounds(0, 20 * i, 500, 20);
        }

        JLabel xBranchLabel = new JLabel("Controller branch: " + branchId + " (" + DevVar.branchToStr(branchId) + ")");
        xBranchLabel.setBounds(20, 5, 500, 20);

        JScrollPane xPinScroll = new JScrollPane(xPinPanel);
        xPinScroll.setBorder(null);
        xPinScroll.setBounds(20, 50, 500, 420);

        add(xBranchLabel);
        add(xPinScroll);

        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                onDialogClosing();
            }
        });

        // Starts the self-sustaining poll loop; it does nothing if the server is not yet
        // connected.
        startMonitoring();

        // Restarts polling whenever the server reports connected. After the dialog has closed, dev
        // is -1 and sendGetVarGroup sends nothing.
        Server.get().addConnectionStateListener(new ServerConnectionStateListener()
        {
            @Override public void onConnectionStateChanged()
            {
                if(Server.get().isConnected() == true) startMonitoring();
            }
        });
    }

    /**
     * Builds a Pin only for named ports and leaves null at the others; the array length equals the
     * length of the name table.
     */
    protected void initPinsData()
    {
        pins = new Pin[portNames.length];

        for(int i = 0; i < portNames.length; i++)
        {
            if(portNames[i] == null) continue;
            pins[i] = new Pin(i);
        }
    }

    /**
     * Sends an async set-port message carrying dev, the port and 1 or 0. No reply is awaited, and
     * the row changes only when a later poll reports the new state.
     */
    void onLATSetButton(int iPort, boolean bValue)
    {
        // Nothing is sent when DevelFrame.checkDcConnection reports false.
        if(DevelFrame.checkDcConnection() == false) return;

        try
        {
            Message xMessage = new Message();
            xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_SETPORT);
            xMessage.putInt(dev);
            xMessage.putInt(iPort);
            xMessage.putInt((bValue == true) ? 1 : 0);

            Server.get().sendAsync(xMessage);
        }
        catch (Exception xE)
        {
            Common.fatalError(this, xE.toString());
        }
    }

    /**
     * One step of the poll loop: the reply or timeout callback calls this again, so the loop
     * re-arms itself after each answer.
     */
    void sendGetVarGroup()
    {
        // dev is -1 after stopMonitoring, and returning here is what ends the loop.
        if(dev == -1) return;
        try
        {
            Message xMessage = new Message();
            xMessage.putRequestHeader(ServerProtocol.GATE_GETVARGROUP_REQUEST);
            xMessage.putInt(dev);
            // Requests variable ids 21 and 22, with -1 closing the list; processVarValue maps them
            // to ports 0-31 and 32-63.
            xMessage.putInt(21);
            xMessage.putInt(22);
            xMessage.putInt(-1);
            // This dialog is the listener, so the answer arrives in onReplyReceived or, once the
            // 5000 timeout passes, in onReplyTimedout.
            Server.get().sendRequest(xMessage, 5000, this);
        }
        catch (Exception xE)
        {
            Common.fatalErrorNoOwner(xE.toString());
        }
    }

    /**
     * Expected reply layout: the device id, then id/value pairs ended by an id of -1.
     */
    public void onReplyReceived(Message xMessage)
    {
        try
        {
            int iApId = xMessage.extractInt();
            // Replies for any other device are ignored, including replies still in flight after
            // dev has become -1.
            if(iApId == dev)
            {
                int iVarId, iVarValue;
                do
                {
                    iVarId = xMessage.extractInt();
                    if(iVarId != -1)
                    {
                        iVarValue = xMessage.extractInt();
                        processVarValue(iVarId, iVarValue);
                    }
                }
                while (iVarId != -1);
            }
        }
        catch (Exception xE)
        {

        }
        // Runs after the try block whatever happened inside it, so a reply that fails to parse
        // still leads to the next poll.
        sendGetVarGroup();
    }

    /**
     * A timeout also polls again, so the loop keeps running when a reply is missing.
     */
    public void onReplyTimedout()
    {
        sendGetVarGroup();
    }

    // Each variable carries 32 port states, most significant byte first
    private void processVarValue(int iVarId, int iVarValue)
    {
        // Stays -1 for an unknown variable id, and such values are ignored.
        int iPort0 = -1;

        if(iVarId == 21) iPort0 = 0;
        if(iVarId == 22) iPort0 = 32;

        if(iPort0 == -1) return;

        for(int i = 0; i < 32; i++)
        {
            int iPort = iPort0 + i;
            // Skips ports past the end of the name table and ports with no row, e.g. most of
            // variable 22's bits on a shorter table.
            if(iPort >= pins.length || pins[iPort] == null) continue;

            // n picks the byte and m the bit within it. For i = 10, n = 1 and m = 2, so the byte
            // is (iVarValue >> 16) & 0xFF and the mask is 4. Within a byte, the least significant
            // bit is the lowest port.
            int n = i >> 3;
            int m = i & 0x07;

            int iByte = (iVarValue >> (24 - 8 * n)) & 0xFF;
            int iMask = 1 << m;

            boolean b = (iByte & iMask) != 0;
            pins[iPort].updateVal(b);
        }
    }

    /**
     * Does nothing while disconnected; the connection listener calls this again on reconnect.
     */
    void startMonitoring()
    {
        if(Server.get().isConnected() == false) return;
        sendGetVarGroup();
    }

    void stopMonitoring()
    {
        // Only the sentinel is set here. The outstanding request still completes, but its reply is
        // ignored and no new poll follows.
        dev = -1;
    }

    void onDialogClosing()
    {
        stopMonitoring();
        // stopMonitoring runs first, so a reply that arrives after dispose cannot re-arm the loop.
        dispose();
    }

    public static void execute(JDialog xOwner, int iDev)
    {
        int iBranchId = 0;

        DevVarGroup xDevVar = new DevVarGroup();
        xDevVar.add(10);

        // If the device read fails, branch 0 is passed on and the constructor's check chain picks
        // the names from that value.
        if(xDevVar.updateFromDevice(iDev) == true) iBranchId = xDevVar.getVarValue(DevVar.FE_VAR_SWREVBRANCH);

        PortFrame xInstance = new PortFrame(xOwner, iDev, iBranchId);
        xInstance.setVisible(true);
    }
}

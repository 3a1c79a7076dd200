/*
 * Shows the digital I/O ports of one controller device in a dialog and lets the user set output
 * ports through the server connection. execute reads branch variable 10 from the device and
 * constructs the dialog. The constructor picks a port-name table by branch through ControllerInfo,
 * builds one Pin row per entry into the ports map, and starts monitoring. Monitoring registers a
 * listener for async code 450 and sends a 449 request; each reply for this device updates the Pin
 * values on the Swing thread and then sends the next request, so polling continues until
 * stopMonitoring sets devId to -1. Pin buttons send async code 119, and a row's displayed value
 * changes only when a later state reply reports it.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.unit1.fw.ControllerInfo;
import com.zennenia.tc.unit1.fw.DevVar;
import com.zennenia.tc.unit1.fw.DevVarGroup;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.jspecify.annotations.NullMarked;

/**
 * Port control dialog for one device. All components use null layouts with explicit bounds, so
 * rows, labels and buttons are positioned in fixed 20-pixel steps.
 */
@NullMarked
public class PortFrame extends TCDialog {


    /*
    ** Constants
    */


    private final static List<PortName> defaultPortNames =
        List.of(
            new PortName(0, "DET1 (input)"),
            new PortName(1, "DET2 (input)"),
            new PortName(2, "DET3 (input)"),
            new PortName(3, "DET4 (input)"),
            new PortName(4, "DET5 (input)"),
            new PortName(5, "DET6 (input)"),
            new PortName(6, "DET7 (input)"),
            new PortName(7, "DET8 (input)"),
            new PortName(8, "DET9 (input)"),
            new PortName(9, "DET10 (input)"),
            new PortName(10, "OPD (input)"),
            new PortName(11, "FIRE (input)"),
            new PortName(12, "DCD (input)"),
            new PortName(13, "K1 (output)"),
            new PortName(14, "K2 (output)"),
            new PortName(15, "K3 (output)"),
            new PortName(16, "K4 (output)"),
            new PortName(17, "OUT1 (output)"),
            new PortName(18, "OUT2 (output)"),
            new PortName(19, "OUT3 (output)"),
            new PortName(20, "OUT4 (output)"),
            new PortName(21, "OUT5 (output)"),
            new PortName(22, "L1A (output)"),
            new PortName(23, "L1B (output)"),
            new PortName(24, "L2A (output)"),
            new PortName(25, "L2B (output)"),
            new PortName(26, "L3A (output)"),
            new PortName(27, "L3B (output)"),
            new PortName(28, "L4A (output)"),
            new PortName(29, "L4B (output)"),
            new PortName(30, "CPI1 (output)"),
            new PortName(31, "CPI2 (output)"),
            new PortName(32, "CPI3 (output)"),
            new PortName(33, "LEDRX (output)"),
            new PortName(34, "LEDTX (output)"),
            new PortName(35, "LEDPWR (output)"),
            new PortName(36, "SND (output)")
        );


    /**
     * Port numbers are the keys sent in set commands and matched against replies. Numbers missing
     * from a table (30-32 and 36 here) get no row, and processPortsState ignores any state
     * reported for them.
     */
    private final static List<PortName> e510PortNames =
        List.of(
            new PortName(0, "D1"),
            new PortName(1, "D2"),
            new PortName(2, "D3"),
            new PortName(3, "D4"),
            new PortName(4, "D5"),
            new PortName(5, "D6"),
            new PortName(6, "D7"),
            new PortName(7, "D8"),
            new PortName(8, "D9"),
            new PortName(9, "D10"),
            new PortName(10, "OPD"),
            new PortName(11, "FIRE"),
            new PortName(12, "DCD"),
            new PortName(13, "K1"),
            new PortName(14, "K2"),
            new PortName(15, "K3"),
            new PortName(16, "K4"),
            new PortName(17, "O1"),
            new PortName(18, "O2"),
            new PortName(19, "O3"),
            new PortName(20, "O4"),
            new PortName(21, "O5"),
            new PortName(22, "L1A"),
            new PortName(23, "L1B"),
            new PortName(24, "L2A"),
            new PortName(25, "L2B"),
            new PortName(26, "L3A"),
            new PortName(27, "L3B"),
            new PortName(28, "L4A"),
            new PortName(29, "L4B"),
            new PortName(33, "LEDRX"),
            new PortName(34, "LEDTX"),
            new PortName(35, "LEDPWR")
        );


    /**
     * Used alone, or as the first half of the merged list for the Pro variant. Rows appear in list
     * order because ports is a LinkedHashMap.
     */
    private final static List<PortName> e2PortNames =
        List.of(
            new PortName(0, "PASS 1"),
            new PortName(1, "PASS 2"),
            new PortName(2, "RTE 1"),
            new PortName(3, "RTE 2"),
            new PortName(8, "IN 1"),
            new PortName(10, "TAMPER"),
            new PortName(11, "FIRE"),
            new PortName(12, "PWR STATUS"),
            new PortName(13, "RELAY 1"),
            new PortName(14, "RELAY 2"),
            new PortName(17, "OUT 1"),
            new PortName(22, "LEDG 1"),
            new PortName(23, "LEDR 1"),
            new PortName(24, "LEDG 2"),
            new PortName(25, "LEDR 2"),
            new PortName(38, "BAT"),
            new PortName(39, "BEEP 1"),
            new PortName(40, "BEEP 2")
        );

    /**
     * Numbers 68-79 give three entries for each of four ports and do not overlap e2PortNames, so
     * merging the two tables creates no duplicate keys.
     */
    private final static List<PortName> e2ProPortNames =
        List.of(
            new PortName(68, "IN1/LEDG (PORT1)"),
            new PortName(69, "IN2/LEDR (PORT1)"),
            new PortName(70, "IN3/BEEP (PORT1)"),
            new PortName(71, "IN1/LEDG (PORT2)"),
            new PortName(72, "IN2/LEDR (PORT2)"),
            new PortName(73, "IN3/BEEP (PORT2)"),
            new PortName(74, "IN1/LEDG (PORT3)"),
            new PortName(75, "IN2/LEDR (PORT3)"),
            new PortName(76, "IN3/BEEP (PORT3)"),
            new PortName(77, "IN1/LEDG (PORT4)"),
            new PortName(78, "IN2/LEDR (PORT4)"),
            new PortName(79, "IN3/BEEP (PORT4)")
        );

    /**
     * Unlike the Rev13 table, this one has no OPD entry and a single LED per port at 23 and 25
     * instead of separate green and red LEDs at 22-25.
     */
    private final static List<PortName> e310Rev14PortNames =
        List.of(
                new PortName(0, "PASS (PORT 1)"),
                new PortName(1, "PASS (PORT 2)"),
                new PortName(2, "RTE (PORT 1)"),
                new PortName(3, "RTE (PORT 2)"),
                new PortName(4, "STOP"),
                new PortName(11, "FIRE"),
                new PortName(12, "SYS LED"),
                new PortName(13, "OUT1"),
                new PortName(14, "OUT2"),
                new PortName(23, "LED (PORT 1)"),
                new PortName(25, "LED (PORT 2)")
        );
    private final static List<PortName> e310Rev13PortNames =
        List.of(
                new PortName(0, "PASS (PORT 1)"),
                new PortName(1, "PASS (PORT 2)"),
                new PortName(2, "RTE (PORT 1)"),
                new PortName(3, "RTE (PORT 2)"),
                new PortName(4, "STOP"),
                new PortName(10, "OPD (DI)"),
                new PortName(11, "FIRE"),
                new PortName(12, "SYS LED"),
                new PortName(13, "RELAY 1"),
                new PortName(14, "RELAY 2"),
                new PortName(22, "LEDG 1"),
                new PortName(23, "LEDR 1"),
                new PortName(24, "LEDG 2"),
                new PortName(25, "LEDR 2")
        );

    /**
     * Same layout as e210Rev13PortNames, except that each port has one LED at 23 or 25 rather than
     * LEDG/LEDR pairs at 22-25.
     */
    private final static List<PortName> e210Rev10PortNames =
        List.of(
                new PortName(0, "PASS (PORT 1)"),
                new PortName(1, "PASS (PORT 2)"),
                new PortName(2, "RTE (PORT 1)"),
                new PortName(3, "RTE (PORT 2)"),
                new PortName(4, "STOP (DI)"),
                new PortName(10, "OPD (DI)"),
                new PortName(11, "FIRE"),
                new PortName(12, "SYS LED"),
                new PortName(13, "RELAY1"),
                new PortName(14, "RELAY2"),
                new PortName(23, "LED (PORT 1)"),
                new PortName(25, "LED (PORT 2)")
                );



    private final static List<PortName> e210Rev13PortNames =
        List.of(
            new PortName(0, "PASS (PORT 1)"),
            new PortName(1, "PASS (PORT 2)"),
            new PortName(2, "RTE (PORT 1)"),
            new PortName(3, "RTE (PORT 2)"),
            new PortName(4, "STOP (DI)"),
            new PortName(10, "OPD (DI)"),
            new PortName(11, "FIRE"),
            new PortName(12, "SYS LED"),
            new PortName(13, "RELAY1"),
            new PortName(14, "RELAY2"),
            new PortName(22, "LEDG 1"),
            new PortName(23, "LEDR 1"),
            new PortName(24, "LEDG 2"),
            new PortName(25, "LEDR 2")
        );


    private final static List<PortName> e4PortNames =
        List.of(
            new PortName(0, "PASS 1"),
            new PortName(1, "PASS 2"),
            new PortName(2, "RTE 1"),
            new PortName(3, "RTE 2"),
            new PortName(4, "PASS 3"),
            new PortName(5, "PASS 4"),
            new PortName(6, "RTE 3"),
            new PortName(7, "RTE 4"),
            new PortName(8, "IN 1"),
            new PortName(9, "IN 2"),
            new PortName(10, "TAMPER"),
            new PortName(11, "FIRE"),
            new PortName(12, "PWR STATUS"),
            new PortName(13, "RELAY 1"),
            new PortName(14, "RELAY 2"),
            new PortName(15, "RELAY 3"),
            new PortName(16, "RELAY 4"),
            new PortName(17, "OUT 1"),
            new PortName(18, "OUT 2"),
            new PortName(22, "LEDG 1"),
            new PortName(23, "LEDR 1"),
            new PortName(24, "LEDG 2"),
            new PortName(25, "LEDR 2"),
            new PortName(26, "LEDG 3"),
            new PortName(27, "LEDR 3"),
            new PortName(28, "LEDG 4"),
            new PortName(29, "LEDR 4"),
            new PortName(38, "BAT"),
            new PortName(39, "BEEP 1"),
            new PortName(40, "BEEP 2"),
            new PortName(41, "BEEP 3"),
            new PortName(42, "BEEP 4")
        );

    /**
     * Numbers 68-91 give three entries for each of eight ports, disjoint from e4PortNames, so the
     * merged E4 Pro list has unique keys.
     */
    private final static List<PortName> e4ProPortNames =
        List.of(
            new PortName(68, "IN1/LEDG (PORT1)"),
            new PortName(69, "IN2/LEDR (PORT1)"),
            new PortName(70, "IN3/BEEP (PORT1)"),
            new PortName(71, "IN1/LEDG (PORT2)"),
            new PortName(72, "IN2/LEDR (PORT2)"),
            new PortName(73, "IN3/BEEP (PORT2)"),
            new PortName(74, "IN1/LEDG (PORT3)"),
            new PortName(75, "IN2/LEDR (PORT3)"),
            new PortName(76, "IN3/BEEP (PORT3)"),
            new PortName(77, "IN1/LEDG (PORT4)"),
            new PortName(78, "IN2/LEDR (PORT4)"),
            new PortName(79, "IN3/BEEP (PORT4)"),
            new PortName(80, "IN1/LEDG (PORT5)"),
            new PortName(81, "IN2/LEDR (PORT5)"),
            new PortName(82, "IN3/BEEP (PORT5)"),
            new PortName(83, "IN1/LEDG (PORT6)"),
            new PortName(84, "IN2/LEDR (PORT6)"),
            new PortName(85, "IN3/BEEP (PORT6)"),
            new PortName(86, "IN1/LEDG (PORT7)"),
            new PortName(87, "IN2/LEDR (PORT7)"),
            new PortName(88, "IN3/BEEP (PORT7)"),
            new PortName(89, "IN1/LEDG (PORT8)"),
            new PortName(90, "IN2/LEDR (PORT8)"),
            new PortName(91, "IN3/BEEP (PORT8)")
        );


    /**
     * Shared by every dialog instance. It is used only to parse the JSON array carried in a state
     * reply.
     */
    private final static ObjectMapper OBJECT_MAPPER = new ObjectMapper();


    /*
    ** Types
    */

    private record PortName(int port, String name) {}


    /**
     * Each element of the reply array uses short keys. For example, {"p":13,"v":"1"} becomes port
     * 13 with value ONE.
     */
    private record PortState(@JsonProperty("p") int port,
                             @JsonProperty("v") PortValue value) {}

    @Getter
    @AllArgsConstructor
    private enum PortValue {

        ZERO("0"),
        ONE("1");

        /**
         * Delegating mode passes the whole JSON value to this method as key, so a value such as
         * "2" shows as 0 instead of failing the parse and reaching fatalError.
         */
        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        public static PortValue fromJson(String key) {
            // Unknown keys fall back to ZERO.
            return switch (key) {
                case "0" -> ZERO;
                case "1" -> ONE;
                default -> ZERO;
            };
        }

        /**
         * The text shown in a Pin's value label.
         */
        private final String value;
    }

    /**
     * Inner class, so each row reads the enclosing dialog's branchId and sends commands through
     * its onLATSetButton.
     */
    private class Pin extends JPanel {

        public Pin(int portNumber, String portName) {
            port = portNumber;
            name = portName;

            // Fixed geometry: the name label covers x 0-200, the value label 200-260 and the
            // buttons 310-460, inside a 470-pixel-wide row.
            setSize(470, 20);
            setLayout(null);


            JLabel lb = new JLabel(name);
            add(lb);
            lb.setBorder(new LineBorder(Color.BLACK));
            lb.setBounds(0, 0, 200, 20);

            valueLabel = new JLabel();
            add(valueLabel);
            valueLabel.setBorder(new LineBorder(Color.BLACK));
            valueLabel.setBounds(200, 0, 60, 20);
            // Shows 0 until the first state reply arrives, whatever the real port level is.
            value = PortValue.ZERO;
            valueLabel.setText(value.getValue());

            // Serial controllers get read-only rows. Returning here skips all three buttons, so no
            // set command can be sent from those rows.
            if (ControllerInfo.isSerialController(branchId)) {
                return;
            }

            JButton invertButton = new JButton("I");

            add(invertButton);
            invertButton.setFocusPainted(false);
            invertButton.setBounds(310, 0, 50, 20);
            invertButton.addActionListener((ev)->{
                // Sends the opposite of the last reported value: a row showing 1 sends false, and
                // a row showing 0 sends true. The label is left alone here and only follows the
                // next state reply.
                onLATSetButton(port, value == PortValue.ONE ? /*invert*/ false : true);
            });

            JButton set0Button = new JButton("0");
            add(set0Button);
            set0Button.setFocusPainted(false);
            set0Button.setBounds(360, 0, 50, 20);
            set0Button.addActionListener((ev)->{
                onLATSetButton(port, false);
            });

            JButton set1Button = new JButton("1");
            add(set1Button);
            set1Button.setFocusPainted(false);
            set1Button.setBounds(410, 0, 50, 20);
            set1Button.addActionListener((ev)->{
                onLATSetButton(port, true);
            });

        }

        int port;
        String name;
        JLabel valueLabel;
        PortValue value;

        /**
         * Touches the label only when the reported value differs, so a poll that reports no change
         * causes no repaint. It is called on the Swing thread through invokeLater.
         */
        public void updateValue(PortValue v) {
            if (!Objects.equals(value, v)) {
                value = v;
                valueLabel.setText(value.getValue());
            }
        }
    }

    private PortFrame(JDialog owner, int ownerDeviceId, int ownerBranchId) {
        super(owner, "Port control");

        setSize(540, 500);
        center();
        setLayout(null);

        // These fields must be set before initPinsData, because getPortNames and every Pin
        // constructor read branchId.
        devId = ownerDeviceId;
        branchId = ownerBranchId;
        ports = new LinkedHashMap<>();


        initPinsData();

        JPanel pinsPanel = new JPanel();
        pinsPanel.setLayout(null);
        // Twenty pixels per row plus 20 spare. For example, the 37 default ports give 760 pixels,
        // which is taller than the 420-pixel viewport, so the scroll pane scrolls.
        pinsPanel.setPreferredSize(new Dimension(450, ports.size() * 20 + 20));


        int offset = 0;
        // Rows follow the map's insertion order, and offset places row k at y = 20k.
        for (Pin pin : ports.values()){
            pinsPanel.add(pin);
            pin.setBounds(0, 20 * offset++, 500, 20);
        }

        JLabel devInfoLabel = new JLabel("Controller branch: " + ownerBranchId
                + " (" + DevVar.branchToStr(ownerBranchId) + ")");
        devInfoLabel.setBounds(20, 5, 500, 20);

        JScrollPane scrollPane = new JScrollPane(pinsPanel);
        scrollPane.setBorder(null);
        scrollPane.setBounds(20, 50, 500, 420);

        add(devInfoLabel);
        add(scrollPane);


        // Closing through the window stops monitoring before disposing. Without this step the
        // listener would stay registered and polling would go on after the dialog is gone.
        addWindowListener(new WindowAdapter(){
            @Override
            public void windowClosing(WindowEvent e) {
                onDialogClosing();
            }
        });

        // Runs after ports is filled, because replies are matched against its entries.
        startMonitoring();
    }

    /**
     * Checks run in the order shown and the first match wins. Pro variants are checked only inside
     * their base model, and a branch that matches none gets defaultPortNames.
     */
    private List<PortName> getPortNames() {
        if (ControllerInfo.isE510(branchId)) {
            return e510PortNames;
        } else if (ControllerInfo.isE2(branchId)) {
            if (ControllerInfo.isE2Pro(branchId)) {
                return mergePortNames(e2PortNames, e2ProPortNames);
            }
            return e2PortNames;
        } else if (ControllerInfo.isE310Rev14(branchId)) {
            return e310Rev14PortNames;
        } else if (ControllerInfo.isE310Rev13(branchId)) {
            return e310Rev13PortNames;
        } else if (ControllerInfo.isE4(branchId)) {
            if (ControllerInfo.isE4Pro(branchId)) {
                return mergePortNames(e4PortNames, e4ProPortNames);
            }
            return e4PortNames;
        } else if (ControllerInfo.isE210Rev10(branchId)) {
            return e210Rev10PortNames;
        } else if (ControllerInfo.isE210Rev13(branchId)) {
            return e210Rev13PortNames;
        }
        return defaultPortNames;
    }

    @SafeVarargs
    private List<PortName> mergePortNames(List<PortName>... lists) {
        List<PortName> result = new ArrayList<>();
        for (List<PortName> list : lists) {
            result.addAll(list);
        }
        return result;
    }

    /**
     * Creates one Pin per table entry, keyed by port number for lookup when replies arrive.
     */
    private void initPinsData() {
        List<PortName> portNames = getPortNames();
        for (PortName portName : portNames) {
            Pin pin = new Pin(portName.port(), portName.name());
            ports.put(portName.port(), pin);
        }
    }

    /**
     * Returns without sending anything when DevelFrame.checkDcConnection reports no connection.
     * The message carries async code 119, then the device id, the port number and 1 or 0.
     */
    private void onLATSetButton(int port, boolean value) {
        if (!DevelFrame.checkDcConnection()) {
            return;
        }
        try {
            Message outMsg = new Message();
            // set port value
            outMsg.putAsyncHeader(119);
            outMsg.putInt(devId);
            outMsg.putInt(port);
            outMsg.putInt(value ? 1 : 0);
            Server.get().sendAsync(outMsg);

        } catch (Exception ex) {
            Common.fatalError(this, ex.toString());
        }

    }

    /**
     * Does nothing once stopMonitoring has set devId to -1, which is what ends the polling chain.
     * Only EndOfBufferException is caught here.
     */
    private void requestPortsState() {
        if (devId == -1) {
            return;
        }

        try {
            Message outMsg = new Message();
            // ports state request
            outMsg.putAsyncHeader(449);
            outMsg.putInt(devId);
            Server.get().sendAsync(outMsg);
        } catch (Message.EndOfBufferException ex) {
            Common.fatalError(this, ex.toString());
        }
    }
    /**
     * A reply carries the device id, an int status and then a string: a JSON port array when the
     * status is 0, or a message that is logged otherwise. Parsing happens on the listener's
     * thread, and the Pins are updated on the Swing thread through invokeLater.
     */
    private void handlePortsStateReply(Message msg) {

        try {

            int replyDeviceID = msg.extractInt();
            // A reply for another device, or any reply after stopMonitoring, returns here without
            // sending a new request.
            if (replyDeviceID != devId) {
                return;
            }

            int status = msg.extractInt();
            if (status == 0) {
                String jsonData = msg.extractStr();
                PortState[] portsState = OBJECT_MAPPER.readValue(jsonData, PortState[].class);
                SwingUtilities.invokeLater(() -> processPortsState(portsState));
            } else {
                String message = msg.extractStr();
                Common.log(message);
            }
        }
        catch (Exception ex) {
            Common.fatalError(this, ex.toString());
        }

        // Requests again after both a successful reply and an error reply, keeping a single
        // request in flight at a time for as long as devId is valid.
        requestPortsState();
    }

    /**
     * Reported ports without a row are skipped. Rows whose port is missing from a reply keep their
     * last value.
     */
    private void processPortsState(PortState[] portsState) {
        for (PortState portState : portsState) {
            Pin pin = ports.get(portState.port());
            if (pin != null) {
                pin.updateValue(portState.value());
            }
        }
    }

    /**
     * If the server is not connected at construction time, no listener is registered and nothing
     * retries, so the values stay at 0 for the life of the dialog.
     */
    private void startMonitoring() {
        if (devId == -1) {
            return;
        }
        if (!Server.get().isConnected()) {
            return;
        }
        // ports state reply
        Server.get().addAsyncListener(450, portsStateListener);
        requestPortsState();
    }

    private void stopMonitoring() {
        // devId is cleared first, so a reply that is already being handled fails the device check
        // and sends no new request. The field is volatile, so the listener's thread sees the
        // change.
        devId = -1;
        Server.get().delAsyncListener(450, portsStateListener);
    }

    private void onDialogClosing() {
        stopMonitoring();
        dispose();
    }


    /**
     * Reads the branch variable, 10, from device apId. If the read fails, branchId stays 0 and
     * getPortNames chooses a table for branch 0.
     */
    public static void execute(JDialog owner, int apId) {

        int branchId = 0;
        DevVarGroup dio = new DevVarGroup();
        // branch variable
        dio.add(10);
        if (dio.updateFromDevice(apId)) {
            branchId = dio.getVarValue(10);
        }

        PortFrame dialog = new PortFrame(owner, apId, branchId);
        dialog.setVisible(true);
    }

    /*
    **
    ** Private
    **
    */

    private volatile int devId;
    private final int branchId;

    /**
     * Port number to row, in table order.
     */
    private final Map<Integer, Pin> ports;

    /**
     * Kept as one instance so that delAsyncListener receives the same reference that was passed to
     * addAsyncListener.
     */
    private final ServerAsyncListener portsStateListener = this::handlePortsStateReply;

}

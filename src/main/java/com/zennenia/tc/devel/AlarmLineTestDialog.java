/*
 * Shows a dialog that keeps polling the server for variable 23 of one device and shows that
 * variable decoded. The constructor builds a single request message and sends it. Every reply and
 * every timeout updates the label and then sends the same message again, so polling runs as a
 * continuous loop. Each reply is read as a device id followed by id/value pairs that end with -1.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.TCDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.server.ServerReplyListener;

import javax.swing.JDialog;
import javax.swing.JLabel;

public class AlarmLineTestDialog extends TCDialog implements ServerReplyListener
{
    int dev;
    JLabel adcLabel;
    JLabel adcField;
    /**
     * Built once in the constructor and then reused for every request in the polling loop.
     */
    Message getVarsMessage;

    public AlarmLineTestDialog(JDialog owner, int iDev)
    {
        super(owner, "alarm line test");
        setSize(800, 600);
        center();

        setLayout(null);

        dev = iDev;

        adcLabel = new JLabel("Raw ADC value:");
        add(adcLabel);
        adcLabel.setBounds(10, 20, 200, 20);

        adcField = new JLabel("");
        add(adcField);
        adcField.setBounds(220, 20, 200, 20);

        try
        {
            getVarsMessage = new Message();
            getVarsMessage.putRequestHeader(ServerProtocol.GATE_GETVARGROUP_REQUEST);
            getVarsMessage.putInt(dev);
            getVarsMessage.putInt(23);
            // The id list ends with -1, the same terminator that onReplyReceived looks for in
            // replies.
            getVarsMessage.putInt(-1);
        }
        catch(Exception xE)
        {

        }

        sendVarsRequest();
    }

    public static void execute(JDialog owner, int iDev)
    {
        AlarmLineTestDialog x = new AlarmLineTestDialog(owner, iDev);
        x.setVisible(true);
    }


    private void sendVarsRequest()
    {
        // This dialog is the listener, and each of its callbacks sends the next request.
        Server.get().sendRequest(getVarsMessage, 1000, this);

    }


    public void onReplyReceived(Message xMessage)
    {
        // Stays -1 when the reply is for another device, does not contain id 23, or fails partway
        // through parsing.
        int adcValue = -1;

        try
        {
            int iApId = xMessage.extractInt();
            if (iApId == dev)
            {
                do
                {
                    int iVarId = xMessage.extractInt();
                    if (iVarId != -1)
                    {
                        // Values for ids other than 23 are still read so that the parse moves on
                        // to the next pair.
                        int iVarValue = xMessage.extractInt();
                        if (iVarId == 23) adcValue = iVarValue;
                    }
                    else break;
                }while(true);
            }
        }
        catch (Exception xE)
        {
        }

        if (adcValue == -1) 
        {
            adcField.setText("incorrent reply received");
            sendVarsRequest();
        }
        else 
        {
            adcField.setText(formatRawValue(adcValue & 0xffff));
            sendVarsRequest();
        }
    }

    public void onReplyTimedout()
    {
        adcField.setText("reply timed out");
        sendVarsRequest();
    }

    private String formatRawValue(int value)
    {
        // The top 4 bits of the 16-bit value select the format and the low 12 bits hold the
        // reading. For example, 0x2ABC gives format 0x2000 and rawValue 2748.
        int format = value & 0xF000;
        if (format == 0x0000) return "line is not supported";
        if (format == 0x1000) return "no data (temporarily)";
        if (format == 0x2000)
        {
            int rawValue = value & 0x0FFF;

            double r1 = 510.0;
            double r2 = 10000.0;
            double r3 = 3000.0;
            double r4 = 27000.0;
            double r5 = 3000.0;

            // r1 in parallel with (r2 + r3)
            double rab = r1 * (r2 + r3) / (r1 + r2 + r3);

            // Worked example: rawValue 1024 gives dAdcResult 1.0 and g 0.1. rab is about 490.75,
            // so x = (1530000 - 1351*1000.75)/1351, which is about 132 Ohm. A rawValue of 0 makes
            // g 0, and x comes out as Infinity.
            double dAdcResult = rawValue / 1024.0;

            // ADC input scaled by the r4/r5 divider
            double g = dAdcResult * r5 / (r4 + r5);

            double x = (r1 * r3 - g * (r1 + r2 + r3) * (r1 + rab)) / (g * (r1 + r2 + r3));

            return String.format("rawValue=%d, r=%10.0f Om", rawValue, x);
        }

        // The format is printed in decimal, so 0x3000 appears as 12288.
        return "unknown format (" + format + ")";
    }

    public static void dumpValueMap()
    {
        // Uses the same formula as formatRawValue, but with no format mask, so it covers every
        // 16-bit value and prints one tab-separated line per value.
        for(int rawValue=0;rawValue <= 65535; rawValue++)
        {
            double r1 = 510.0;
            double r2 = 10000.0;
            double r3 = 3000.0;
            double r4 = 27000.0;
            double r5 = 3000.0;

            // r1 in parallel with (r2 + r3)
            double rab = r1 * (r2 + r3) / (r1 + r2 + r3);

            double dAdcResult = rawValue / 1024.0;

            // ADC input scaled by the r4/r5 divider
            double g = dAdcResult * r5 / (r4 + r5);

            double x = (r1 * r3 - g * (r1 + r2 + r3) * (r1 + rab)) / (g * (r1 + r2 + r3));

            System.out.println(String.format("%d\t%10.0f Om", rawValue, x));
        }
    }
}

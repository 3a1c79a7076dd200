/*
 * Asks the server to fetch a fingerprint template from a network device at a given IP and port,
 * then waits for the outcome. run checks the server connection and the address, registers a reply
 * listener, sends one request, then polls every 500 ms. The listener and the polling loop share
 * the template, isStopped and enrollingState fields. The listener either fills the template or
 * sets isStopped, sometimes with an error state. The loop then judges the template's quality
 * against a configured minimum and announces the final state.
 */
package com.zennenia.tc.Integration.Biosmart.personal.enroller;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.tools.BiometricEnroller;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.nio.ByteBuffer;

public class BiosmartFPEthernetEnroller extends BiometricEnroller<ByteBuffer>
{
    /**
     * Sent to the server unchanged; an empty ip or a port of 0 makes run return without sending
     * anything.
     */
    private final String ip;
    private final int port;

    public BiosmartFPEthernetEnroller(String ip, int port)
    {
        this.ip = ip;
        this.port = port;
    }

    @Override
    public void run()
    {
        // Without a server connection, as with a missing address below, run only marks itself
        // stopped and notifies no state.
        if (!Server.get().isConnected())
        {
            isStopped = true;
            return;
        }
        if (ip.isEmpty() || port == 0)
        {
            isStopped = true;
            return;
        }
        try
        {
            ServerReplyListener serverReplyListener = new ServerReplyListener()
            {
                @Override
                public void onReplyReceived(Message message)
                {
                    // Replies that arrive after the enroller has stopped are dropped.
                    if (isStopped)
                        return;
                    try
                    {
                        // The first byte is a result code: 0 carries a 386-byte template, 1 stops
                        // with no state announced, 2 means busy, 3 means not found, and any other
                        // value means unsupported.
                        byte result = message.extractByte();
                        if (result == 0)
                            template = ByteBuffer.wrap(message.extractBin(386));
                        else if (result == 1)
                            isStopped = true;
                        else if (result == 2)
                        {
                            enrollingState = EnrollingState.NETWORK_DEVICE_BUSY;
                            enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.ERROR.getColor();
                            notifyEntityListeners(enrollingState);
                            isStopped = true;
                        }
                        else if (result == 3)
                        {
                            enrollingState = EnrollingState.NETWORK_DEVICE_NOT_FOUND;
                            enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.ERROR.getColor();
                            notifyEntityListeners(enrollingState);
                            isStopped = true;
                        }
                        else
                        {
                            enrollingState = EnrollingState.NETWORK_DEVICE_UNSUPPORTED;
                            enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.ERROR.getColor();
                            notifyEntityListeners(enrollingState);
                            isStopped = true;
                        }
                    }
                    catch (Message.EndOfBufferException e)
                    {
                        // A reply too short for its fields stops the enroller without notifying a
                        // state.
                        Common.logException(e);
                        isStopped = true;
                    }
                }

                @Override
                public void onReplyTimedout()
                {
                    isStopped = true;
                    // The state is held in a local variable, so the enrollingState field keeps its
                    // earlier value and the busy pause at the end of run is not taken.
                    var enrollingState = EnrollingState.NETWORK_DEVICE_TIMEOUT;
                    enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.ERROR.getColor();
                    notifyEntityListeners(enrollingState);
                }
            };

            // The request carries the device address as a string, followed by the port as an int.
            Message message = new Message();
            message.putRequestHeader(ServerProtocol.GATE_BSTEMPLATE_REQUEST);
            message.putStr(ip);
            message.putInt(port);
            // Cleared before the request is sent, so a reply that comes back at once is not ignored.
            isStopped = false;
            Server.get().sendRequest(message, 60000, serverReplyListener); //60 секунд на взаимодействие с устройством
        }
        catch (Message.EndOfBufferException e)
        {
            // If building the request fails, nothing is sent and no state is notified.
            Common.logException(e);
            isStopped = true;
            return;
        }
        try
        {
            enrollingState = EnrollingState.BRING_FINGER;
            enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.THEME_FONT.getColor();
            notifyEntityListeners(enrollingState);
            do
            {
                // Code 0 leaves isStopped false, so a received template is the only way this loop
                // ends on success.
                if (template != null)
                {
                    // Quality is the first two template bytes read low byte first: bytes 0x2C,
                    // 0x01 give 0x012C = 300.
                    int quality = template.array()[1]&0xff;
                    quality<<=8;
                    quality|=template.array()[0]&0xff;

                    int minQuality = Configuration.get().getValueInt("BioSmartNetworkDeviceMinQuality");
                    // A configured value of 0 falls back to 80, so a template with quality 79 is
                    // rejected and one with 80 is accepted.
                    minQuality = minQuality==0 ? 80 : minQuality;

                    if (quality < minQuality)
                    {
                        // A weak template is discarded and run returns after announcing it, so
                        // another attempt needs a new run.
                        template = null;
                        enrollingState = EnrollingState.LOW_QUALITY_FINGER;
                        enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.ERROR.getColor();
                        notifyEntityListeners(enrollingState);
                        Thread.sleep(500);
                        return;
                    }
                    enrollingState = EnrollingState.ENROLLED_FINGER;
                    enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.THEME_FONT.getColor();
                    notifyEntityListeners(enrollingState);
                    Thread.sleep(1000);
                    return;
                }
                Thread.sleep(500);
            }
            while (!isStopped);

            // Every other stop cause leaves run without this pause.
            if ((enrollingState == EnrollingState.NETWORK_DEVICE_BUSY))//Устройство занято - пауза перед выходом
            {
                Thread.sleep(5000);
            }
        }
        catch (InterruptedException e)
        {
            // An interrupt during any sleep ends run and leaves isStopped and the current state as
            // they were.
            Common.logException(e);
        }
    }
}

/*
 * Asks the server to fetch a variable-length palm vein template from a network device at a given
 * IP and port, then waits for the outcome. run checks the server connection and the address, sends
 * one request with a reply listener, and polls every 500 ms until a template arrives or isStopped
 * is set. The listener writes the template, enrollingState and isStopped, and the loop reads them.
 * The loop then compares the template's quality with a configured minimum and announces either a
 * low-quality palm or an enrolled palm.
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

public class BiosmartPVEthernetEnroller extends BiometricEnroller<ByteBuffer>
{
    /**
     * Both values are forwarded as they are; an empty ip or a port of 0 ends run before any
     * request is built.
     */
    private final String ip;
    private final int port;

    public BiosmartPVEthernetEnroller(String ip, int port)
    {
        this.ip = ip;
        this.port = port;
    }

    @Override
    public void run()
    {
        // With no connection, run marks itself stopped and leaves without sending any state to
        // listeners.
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
                    // Late replies that arrive after a stop are ignored.
                    if (isStopped)
                        return;
                    try
                    {
                        // Result codes: 0 means success with a template, 1 stops silently, 2 means
                        // the device is busy, 3 means it was not found, and anything else means
                        // unsupported.
                        byte result = message.extractByte();
                        if (result == 0)
                        {
                            // On success a length follows, read with extractIntRev. The template
                            // taken is 4 bytes longer than that length, so a length of 1000 reads
                            // 1004 bytes.
                            int tlen = message.extractIntRev();
                            // A length of 0, a negative length or one above 65535 leaves the
                            // template null and isStopped false, so the loop below keeps polling.
                            if (tlen > 0 && tlen <= 0xffff)
                                template = ByteBuffer.wrap(message.extractBin(4+tlen));
                        }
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
                        // A truncated reply is logged and stops the enroller with no state
                        // announced.
                        Common.logException(e);
                        isStopped = true;
                    }
                }

                @Override
                public void onReplyTimedout()
                {
                    isStopped = true;
                    // This local variable shadows the enrollingState field, so the field is not
                    // set to the timeout state.
                    var enrollingState = EnrollingState.NETWORK_DEVICE_TIMEOUT;
                    enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.ERROR.getColor();
                    notifyEntityListeners(enrollingState);
                }
            };

            // Same request shape as for fingerprints: the header, then the device address string
            // and the port.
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
            // A failure while building the request leaves nothing sent and no state notified.
            Common.logException(e);
            isStopped = true;
            return;
        }
        try
        {
            // The palm prompt is announced only after the request has gone out.
            enrollingState = EnrollingState.BRING_PALM;
            enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.THEME_FONT.getColor();
            notifyEntityListeners(enrollingState);
            do
            {
                // Success does not set isStopped, so on success the loop can only exit through
                // this branch.
                if (template != null)
                {
                    // The first two template bytes form the quality, low byte first: bytes 0x1E,
                    // 0x00 give 30.
                    int quality = template.array()[1]&0xff;
                    quality<<=8;
                    quality|=template.array()[0]&0xff;

                    int minQuality = Configuration.get().getValueInt("BioSmartNetworkDevicePVMinQuality");
                    // A configured value of 0 gives a minimum of 30, so a quality of 29 fails and
                    // 30 passes.
                    minQuality = minQuality==0 ? 30 : minQuality;

                    if (quality < minQuality)
                    {
                        // The rejected template is cleared, and run ends after the low-quality
                        // state is sent.
                        template = null;
                        enrollingState = EnrollingState.LOW_QUALITY_PALM;
                        enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.ERROR.getColor();
                        notifyEntityListeners(enrollingState);
                        Thread.sleep(500);
                        return;
                    }
                    // On acceptance the template stays set, and run ends after a one-second pause.
                    enrollingState = EnrollingState.ENROLLED_PALM;
                    enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.THEME_FONT.getColor();
                    notifyEntityListeners(enrollingState);
                    Thread.sleep(1000);
                    return;
                }
                Thread.sleep(500);
            }
            while (!isStopped);

            // Other stop causes skip this pause and return at once.
            if ((enrollingState == EnrollingState.NETWORK_DEVICE_BUSY)) //Устройство занято - пауза перед выходом
            {
                Thread.sleep(5000);
            }
        }
        catch (InterruptedException e)
        {
            // An interrupt during any sleep ends run and is only logged.
            Common.logException(e);
        }
    }
}

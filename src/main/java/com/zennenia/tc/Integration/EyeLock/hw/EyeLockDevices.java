/*
 * Asks the server for the list of EyeLock nano device names and passes that list to every
 * registered listener, and can ask the server to locate one named device. The constructor builds
 * the list request and its reply listener once, and requestNanoDevicesList sends them with 20000
 * as the timeout argument. The reply, an int count followed by that many strings, becomes one list
 * delivered to the listeners in the order they were added. requestNanoDeviceLocate builds a new
 * async message on each call and handles no reply.
 */
package com.zennenia.tc.Integration.EyeLock.hw;

import com.zennenia.tc.Common;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.server.ServerReplyListener;

import java.util.ArrayList;

public class EyeLockDevices
{
    private ServerReplyListener serverReplyListener;
    private Message mess;

    /**
     * List removal uses equals, and a listener added twice is called twice.
     */
    private ArrayList<EyeLockDevicesListener> devicesListeners = new ArrayList<>();
    public interface EyeLockDevicesListener
    {
        void onDevicesListObtained(ArrayList<String> devicesNames);
    }
    public void addDevicesListListener(EyeLockDevicesListener l)
    {
        devicesListeners.add(l);
    }
    public void removeDevicesListListener(EyeLockDevicesListener l)
    {
        devicesListeners.remove(l);
    }

    public EyeLockDevices()
    {
        serverReplyListener = new ServerReplyListener()
        {
            @Override
            public void onReplyReceived(Message xMessage)
            {
                try
                {
                    ArrayList<String> xDevicesNames = new ArrayList<>();
                    // With a count of 2, two strings are read; a count of 0 or less skips the loop
                    // and listeners still get an empty list.
                    int iNanoDevicesCount = xMessage.extractInt();
                    String sNanoDeviceName = "";

                    for(int i = 0; i < iNanoDevicesCount; i++)
                    {
                        sNanoDeviceName = xMessage.extractStr();
                        xDevicesNames.add(sNanoDeviceName);
                    }

                    // Every listener receives the same list object.
                    for(EyeLockDevicesListener l : devicesListeners)
                        l.onDevicesListObtained(xDevicesNames);
                }
                catch (Message.EndOfBufferException xEOBE)
                {
                    // On a short reply, no listener is called, so a partial list is never
                    // delivered.
                    Common.logException(xEOBE);
                    xEOBE.printStackTrace();
                }
            }
            @Override
            public void onReplyTimedout(){}
        };

        mess = new Message();
        try
        {
            // No payload. Built once and reused for every request.
            mess.putRequestHeader(ServerProtocol.GATE_ELNANODEVICES_REQUEST);
        }
        catch (Message.EndOfBufferException xEOBE)
        {
            Common.logException(xEOBE);
            xEOBE.printStackTrace();
        }

    }
    public void requestNanoDevicesList()
    {
        if (Server.get().showErrorIfNotConnected())
            return;

        Server.get().sendRequest(mess, 20000, serverReplyListener);
    }

    public void requestNanoDeviceLocate(String sNanoDeviceName)
    {
        // A null or empty name returns before the connection check, so no error is shown.
        if(sNanoDeviceName == null || sNanoDeviceName.isEmpty())
            return;

        if (Server.get().showErrorIfNotConnected())
            return;

        try {
            Message message = new Message();
            // Sent with the device name, with no reply handling.
            message.putAsyncHeader(ServerProtocol.GATE_ASYNC_ELLOCATEDEVICE);
            message.putStr(sNanoDeviceName);
            Server.get().sendAsync(message);
        }
        catch (Message.EndOfBufferException xEOBE)
        {
            Common.logException(xEOBE);
        }
    }
}

/*
 * Connects MiscMes debug messages to the server's async channel. Outgoing messages are wrapped in
 * a send request, and notifications on the MiscMes notify channel are decoded into link-status,
 * received and transmitted events for the handler's listeners. init registers this object for
 * connection-state and notify events and then subscribes; destroy unsubscribes and then
 * deregisters in reverse order. On reconnection the subscription is sent again, and on
 * disconnection both links are reported with status 0. Encoding, sending and decoding failures all
 * end in fatalError with a dump of the message involved.
 */
package com.zennenia.tc.misc.mes.debug;

import com.zennenia.tc.Common;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.server.ServerResult;
import com.zennenia.tc.server.ServerProtocol;

public class MiscMesClient extends MiscMesHandler implements ServerAsyncListener, ServerConnectionStateListener 
{
    /**
     * Type codes read as the first int of every notify message; onAsyncReceived dispatches on
     * them.
     */
    private static final int MISCMES_NOTIFY_LINKSTATUSCHANGED = 1;
    private static final int MISCMES_NOTIFY_MSGTRANSMITTED = 2;
    private static final int MISCMES_NOTIFY_MSGRECEIVED = 3;
    private static final int MISCMES_NOTIFY_OTHER = 4;

    @Override
    public void sendMsg(MiscMesMsg msg) 
    {
        if (msg == null)
            throw new IllegalArgumentException("You can't call MiscMesDevelFrame.sendTelegram(MiscMesMsg msg) with msg = null");

        // The size goes out as an int ahead of the serialized bytes, the same size-then-bytes
        // layout that onAsyncReceived reads back for received and transmitted notifications.
        int msgSize = msg.getMsgSize();
        try 
        {
            Message message = new Message();
            message.putAsyncHeader(ServerProtocol.GATE_ASYNC_MISCMES_DBGSENDMSG);
            message.putInt(msgSize);
            message.putBin(msg.serialize());

            ServerResult result = Server.get().sendAsync(message);
            // Any result other than OK is fatal; the message dump is added to the error text for
            // diagnosis.
            if (result != ServerResult.OK)
                fatalError(Common.getStr("MiscMes.Error.Telegram.Send", result.getMsgText() + "\n" + msg.dump() + "\n" + msg.toString()));
        }
        catch (Message.EndOfBufferException ex) 
        {
            fatalError(Common.getStr("MiscMes.Error.Telegram.Send", ex.getMessage() + "\n" + msg.dump() + "\n" + msg.toString()));
        }
    }

    /* ServerConnectionStateListener interface */    
    @Override 
    public void onConnectionStateChanged() 
    {
        // A new connection gets a fresh subscribe request, and a lost one reports both links with
        // status 0, which MiscMesFrame shows as off.
        if (Server.get().isConnected()) 
            sendSetSubscribe(true);
        else 
        {
            fireLinkStatusChanged(MiscMesHandler.Link.RX, 0);
            fireLinkStatusChanged(MiscMesHandler.Link.TX, 0);
        }
    }


    /* ServerAsyncListener interface */
    @Override 
    public void onAsyncReceived(Message message) 
    {
        try 
        {
            // Layout after the type: link and status ints for a status change, or link, size and
            // then size bytes for a message.
            int type = message.extractInt();
            if (type == MISCMES_NOTIFY_LINKSTATUSCHANGED) 
            {
                int link = message.extractInt();
                int status = message.extractInt();
                fireLinkStatusChanged(MiscMesHandler.Link.getLink(link), status);
            }
            else if (type == MISCMES_NOTIFY_MSGRECEIVED || type == MISCMES_NOTIFY_MSGTRANSMITTED) 
            {
                int link = message.extractInt();
                int size = message.extractInt();
                byte [] bytes = message.extractBin(size);
                MiscMesMsg msg = MiscMesMsg.deserialize(bytes);
                // Received and transmitted messages decode the same way; only the event fired
                // differs.
                if (type == MISCMES_NOTIFY_MSGRECEIVED)
                    fireMsgReceived(MiscMesHandler.Link.getLink(link), msg);
                else
                    fireMsgTransmitted(MiscMesHandler.Link.getLink(link), msg);
            }
            else if (type == MISCMES_NOTIFY_OTHER) 
            {
                // ignored
            }
            else 
                fatalError(Common.getStr("MiscMes.Error.OnAsyncReceived.WrongAsync", message.toString() + "\n" + message.getHexString()));
        }
        catch (Message.EndOfBufferException ex) 
        {
            // A notification shorter than its expected layout ends here, and its raw hex is added
            // to the error.
            fatalError(Common.getStr("MiscMes.Error.OnAsyncReceived", ex.getMessage() + "\n" + message.toString() + "\n" + message.getHexString()));
        }
    }

    /**
     * Sends the subscription flag as 1 or 0. message is declared outside the try so the catch can
     * include it in the error text.
     */
    private void sendSetSubscribe(boolean subscribe) 
    {
        int s = subscribe ? 1 : 0;
        Message message = null;
        try 
        {
            message = new Message();
            message.putAsyncHeader(ServerProtocol.GATE_ASYNC_MISCMES_DBGSETSUBSCR);
            message.putInt(s);
            ServerResult result = Server.get().sendAsync(message);
            if (result != ServerResult.OK)
                fatalError(Common.getStr("MiscMes.Error.SendSetSubscribe", result.getMsgText() + "\n" + message.toString() + "\n" + message.getHexString()));
        }
        catch (Message.EndOfBufferException ex) 
        {
            fatalError(Common.getStr("MiscMes.Error.SendSetSubscribe", ex.getMessage() + "\n" + message.toString() + "\n" + message.getHexString()));
        }
    }

    @Override
    public void init() 
    {
        // The listeners are registered before the subscribe request, so notifications that follow
        // it already have a receiver.
        Server.get().addConnectionStateListener(this);
        Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_MISCMES_NOTIFY, this);
        sendSetSubscribe(true);
    }

    @Override
    public void destroy() 
    {
        // Reverses init: unsubscribe while still connected as a listener, then remove both
        // registrations.
        sendSetSubscribe(false);
        Server.get().delAsyncListener(ServerProtocol.GATE_ASYNC_MISCMES_NOTIFY, this);
        Server.get().delConnectionStateListener(this);
    }
}

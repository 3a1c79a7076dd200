package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.server.ServerRequestor;
import com.zennenia.tc.server.ServerResult;
import com.zennenia.tc.server.ServerProtocol;

import java.util.Collection;

/**
 * Singleton that asks the server for a database sync, using request header 223, and retries once
 * the server connects again if the request cannot be sent or times out.
 */
public class SyncDb implements ServerReplyListener, ServerConnectionStateListener {

   private static SyncDb instance = new SyncDb();
   private boolean requestOnServerConnect = false;

   /**
    * Clients should connect via get method not New.
    */
   private SyncDb() {
      Server.get().addConnectionStateListener(this);
   }

   /**
    * Singleton factory method
    *
    * @return return SyncDb instance
    */
   public static SyncDb get() {
      return instance;
   }

   /**
    * Requests database sync.
    * If we failed any reason, next time we connect to system we request DB Sync
    */
   public void requestSync() {
      // The flag is set first, so that a sync requested while disconnected is sent by
      // onConnectionStateChanged later.
      requestOnServerConnect = true;
      if (Server.get().isConnected()) {
         requestOnServerConnect = false;
         sendRequest();
      }
   }

   /**
    * Requests sync for specific access points with the sequence 1, 1, ids..., then 0 as the end
    * marker. Unlike requestSync(), nothing is queued if the server is disconnected.
    */
   public void requestSync(Collection<Integer> apList) {
      if (Server.get().isConnected()) {
         try {
            Message requestMsg = new Message();
            requestMsg.putRequestHeader(ServerProtocol.GATE_SYNCDB_REQUEST);
            requestMsg.putInt(1);
            requestMsg.putInt(1);
            for (int apId : apList) {
               requestMsg.putInt(apId);
            }
            requestMsg.putInt(0);

            Server.get().sendRequest(requestMsg, 5000, null);
         }
         catch (Exception e) {
            Common.logException(e);
            Common.fatalErrorNoOwner(e.toString());
         }
      }
   }

   /**
    * Synchronously requests the server send the format
    *
    * @param ap Access point to request
    * @return true if the server acknowledges, false otherwise
    */
   public boolean requestFormat(int ap) {
      Message requestMsg = new Message();
      try {
         requestMsg.putRequestHeader(ServerProtocol.GATE_SYNCDB_REQUEST);
         requestMsg.putInt(1);
         requestMsg.putInt(2);
         requestMsg.putInt(ap);
         requestMsg.putInt(-1);
      }
      catch (Exception e) {
         Common.logException(e);
         Common.fatalErrorNoOwner(e.toString());
      }

      Message replyMsg = ServerRequestor.request(requestMsg, 5000);
      return (replyMsg != null);
   }

   /**
    * Sends sync request to server
    */
   private void sendRequest() {
      try {
         Message requestMsg = new Message();
         requestMsg.putRequestHeader(ServerProtocol.GATE_SYNCDB_REQUEST);
         requestMsg.putInt(0);

         // When the send does not return OK, a new request is sent on the next connection.
         if (Server.get().sendRequest(requestMsg, 5000, this) != ServerResult.OK) {
            requestOnServerConnect = true;
         }
      }
      catch (Exception e) {
         Common.logException(e);
         Common.fatalErrorNoOwner(e.toString());
      }
   }

   @Override
   public void onConnectionStateChanged() {
      /*
       * reaction to server connection events
       */

      if (requestOnServerConnect && Server.get().isConnected()) {
         requestOnServerConnect = false;
         sendRequest();
      }
   }

   @Override
   public void onReplyReceived(Message xMessage) {
   }

   @Override
   public void onReplyTimedout() {
      // On a timeout the sync is resent on the next connection-state change, not immediately.
      requestOnServerConnect = true;
   }
}

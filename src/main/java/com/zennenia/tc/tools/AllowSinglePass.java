/*
 * Asks the server to let one employee pass once through each of a set of access points in a given
 * direction, then writes one user-log entry per point. A global setting decides whether a reason
 * is asked for first, and cancelling that prompt stops everything before any message is sent.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;

public class AllowSinglePass {
   
    
    
    public static void execute(Component parent, Collection<Integer> aps, int empId, LogEventDispatcher.Direction2 dir) {
        if (Server.get().showErrorIfNotConnected()) {
            return;
        }

        String reason = null;
        
        // Any positive value of this global setting turns on the reason prompt; zero or less skips
        // it.
        if (Globals.get().getInt("MISC_ALLOWPASS_LOG_REASON") > 0) {
            reason = Common.askForString(parent, Common.getStr("AllowSinglePass.EnterReason"));
            if (reason == null) {
                return;
            }
        }
               
        // The connection is checked a second time because the reason prompt can stay open for some
        // time before this point.
        if (Server.get().showErrorIfNotConnected()) {
            return;
        }

        try {
            for (Integer apId: aps) {
                // Each point gets its own message holding the async header, the int 2, the point
                // id, the direction code as one byte, and the employee id, in that order.
                Message xMessage = new Message();
                xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_REMOTEKD2);
                xMessage.putInt(2);
                // now we need to put the access point id
                xMessage.putInt(apId);
                xMessage.putByte((byte)dir.getCode());
                // finally personel id  
                xMessage.putInt(empId);
                Server.get().sendAsync(xMessage);
            }
        } catch (Exception xE) {
            // An exception ends the loop, so points after the failing one get no message.
            Common.fatalErrorNoOwner("exception in AllowSinglePass.execute: "+xE.toString());
        }

        String userLogText = null;
        if (reason != null) {
            // The log text key is chosen by direction code, e.g. code 1 reads
            // UserLog.SinglePassAllowedWithReason.1, with the reason appended after a space.
            userLogText = Common.getStr("UserLog.SinglePassAllowedWithReason."+dir.getCode())+" "+reason;
        } else {
            userLogText =  Common.getStr("UserLog.SinglePassAllowed."+dir.getCode());
        }

        for (Integer apId: aps) {
            UserLog.log(apId, empId, userLogText);
        }
    }
    
    /**
     * Single-point form that wraps the id in a one-element list.
     */
    public static void execute(Component parent, int apId, int empId, LogEventDispatcher.Direction2 dir) {
        ArrayList  <Integer> aps = new ArrayList<>();
        aps.add(apId);
        execute(parent, aps, empId,  dir);
    }
    
}

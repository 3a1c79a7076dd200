package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.users.ActiveUser;

/**
 * Client side of the EXEC action with ExecType.CLIENT. When the action fires, the server sends
 * GATE_ASYNC_EXEC_ON_CLIENT carrying the employee id and the command text of the action (its
 * PARAM2 and PARAM3); the client whose logged-in operator is that employee (operators are
 * PERSONAL rows) runs the command.
 */
public final class CondActionExecOnClient {

    /**
     * Read and written only inside the synchronized init, so the listener is registered at most
     * once.
     */
    private static boolean initialized = false;

    private CondActionExecOnClient() {
    }

    /**
     * Subscribes to the server's exec requests; called once at start-up, later calls do nothing.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_EXEC_ON_CLIENT, CondActionExecOnClient::onAsyncReceived);
    }

    static void onAsyncReceived(Message xMessage) {
        try {
            // Fields are read in the order the server writes them: employee id, then command. A
            // malformed message throws and is only logged.
            int iEmpID = xMessage.extractInt();
            String sCommand = xMessage.extractStr();
            if (isForThisClient(iEmpID, ActiveUser.getId()) && !sCommand.isBlank()) {
                // Runtime.exec(String) splits the text on whitespace and starts it without a
                // shell, so quotes and shell operators keep no special meaning. The exit code is
                // never awaited.
                Runtime.getRuntime().exec(sCommand);
            }
        } catch (Exception xE) {
            Common.logException(xE);
        }
    }

    /**
     * The command is for this client only when an operator is logged in (id other than -1) and is
     * the employee the action names.
     */
    static boolean isForThisClient(int iEmpID, int iActiveUserId) {
        return iActiveUserId != -1 && iEmpID == iActiveUserId;
    }
}

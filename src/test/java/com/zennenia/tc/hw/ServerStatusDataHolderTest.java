package com.zennenia.tc.hw;

import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.server.Message;

import java.util.Date;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The server module states behind the server status tree (ServerModulesTree): a module the server
 * reports removed leaves the tree. Logs in as the client does: needs MariaDB and the stand-in
 * server (scripts/ci-services.sh).
 */
class ServerStatusDataHolderTest {

    @BeforeAll
    static void loginLikeTheClient() {
        ClientLogin.asSeededOperator();
    }

    /** The server's report (212) of one module under the root with one status, as the holder takes it. */
    private static void report(ServerStatusDataHolder holder, ServerStatusDataHolder.Status status) throws Exception {
        Message m = new Message();
        for (String s : new String[] {"TestModule", "1", "root", "root", "Test module"})
            m.putStr(s);
        for (int code : new int[] {status.ordinal(), -1}) {     // the report, then the end of the reports
            m.putInt(code);
            m.putDatetime(new Date());
            m.putStr("");
            m.putStr("");
        }
        m.putStr("");       // the end of the modules
        m.putStr("");
        m.setPosition(Message.HEADER_SIZE);
        holder.new StatusReportAsyncListener().onAsyncReceived(m);
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    void theLastModuleReportedRemovedLeavesTheTree() throws Exception {
        ServerStatusDataHolder holder = new ServerStatusDataHolder();
        report(holder, ServerStatusDataHolder.Status.STATUS_OK);
        assertEquals(1, holder.getChildCount(holder.getRoot()));
        report(holder, ServerStatusDataHolder.Status.REMOVED);
        assertEquals(0, holder.getChildCount(holder.getRoot()));
    }
}

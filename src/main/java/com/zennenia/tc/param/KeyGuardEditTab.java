/*
 * Provides a page with one button that forces a full resynchronisation. After the user confirms,
 * it zeroes the address columns in seven KR_ tables through a pooled SQL connection, sends an
 * async message to the server, and then calls notifyNotifierListeners. The page holds no settings
 * of its own, so panelToCfg and cfgToPanel do nothing and validateTab always returns true.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

public class KeyGuardEditTab extends JPanel implements Notifier
{
    public static String NAME = Common.getStr("RacksParamEditTab.Title");

    private static final int HEIGHT_COMPONENT_SIZE = 40;
    private static final int WIDTH_COMPONENT_SIZE = 350;
    /**
     * Setting both the minimum and the maximum size to 350 by 40 fixes the tab's size for layouts
     * that respect those limits.
     */
    private final static Dimension COMPONENT_SIZE = new Dimension(WIDTH_COMPONENT_SIZE, HEIGHT_COMPONENT_SIZE);

    public KeyGuardEditTab()
    {
        this.setLayout(new BorderLayout());
        setMinimumSize(COMPONENT_SIZE);
        setMaximumSize(COMPONENT_SIZE);
        setAlignmentX(LEFT_ALIGNMENT);
        setAlignmentY(TOP_ALIGNMENT);
        final JButton bSyncAll = new JButton(Common.getStr("RacksParamEditTab.bSyncAll"));
        this.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 0));
        this.add(bSyncAll, BorderLayout.CENTER);

        bSyncAll.addActionListener(e -> {
            // Cancelling the confirmation returns before any table is touched or any message is
            // sent.
            if (!Common.askConfirm(KeyGuardEditTab.this, Common.getStr("RacksParamEditTab.FullSyncConfirm"))) return;
            // The connection taken from the pool is released in the finally block, so it goes back
            // even when an update throws.
            SqlConnection connection = SqlPool.alloc();
            try
            {
                // Для того, чтобы полная синхронизация сработала, надо
                // тупо обнулить адреса в этих таблицах. Тогда сервер будет
                // думать, что еще ни один ключ и ни одно ТЗ не передавались в
                // КР и сделает полную синхронизацию
                connection.update("UPDATE KR_DEVICES SET KG_ADDR=0");
                connection.update("UPDATE KR_KEYS SET KG_ADDR=0");
                connection.update("UPDATE KR_KG_TZ SET ADDR=0");
                connection.update("UPDATE KR_KG_KEY_AUTH SET ADDR=0");
                connection.update("UPDATE KR_KG_TEXTS SET ADDR=0");
                connection.update("UPDATE KR_KG_KEY_ACCOUNTS SET ADDR=0");
                connection.update("UPDATE KR_KG_HOLIDAYS SET ADDR=0");
            } catch (SQLException ex)
            {
                // An SQLException skips the remaining updates and is only logged; the server
                // request and listener notification below still run.
                Common.logException(ex);
            } finally
            {
                SqlPool.release(connection);
                connection = null;
            }

            // После обнуления адресов надо отправить серверу запрос на синхронизацию
            sendSyncAllKeyracksAsyncToServer();
            // Listeners are notified after sendAsync returns, whether or not the table updates
            // succeeded.
            notifyNotifierListeners();
        });
    }

    private void sendSyncAllKeyracksAsyncToServer()
    {
        try
        {
            Message syncAllAsync = new Message();
            syncAllAsync.putAsyncHeader(ServerProtocol.GATE_ASYNC_KEYGUARD_CLIENT_NOTIFY);
            // The message carries the keyguard notify header followed by the single int 3. If
            // building it throws EndOfBufferException, nothing is sent and the exception is only
            // logged.
            syncAllAsync.putInt(3);
            Server.get().sendAsync(syncAllAsync);
        }
        catch (Message.EndOfBufferException xEOBE)
        {
            Common.logException(xEOBE);
        }
    }

    public void panelToCfg()
    {
    }

    public void cfgToPanel()
    {
    }

    public boolean validateTab()
    {
        return true;
    }
}

/*
 * Takes a server-side lock on a numeric resource and keeps renewing it until it is released.
 * lock() first tries once through lockTry. If that fails, a modal WaitDialog shows while its
 * worker thread retries every 300 ms until it succeeds or the user cancels. After success, a
 * ProlongThread sends a prolong request about once a second until unlock() stops it and sends the
 * release. All three server operations use the same request layout (operation 1 lock, 2 prolong, 3
 * unlock, then resource id, key and timeout). Each reply is four ints, and the first must be 0 for
 * success. The key from a successful lockTry is stored and reused by prolong and unlock.
 */
package com.zennenia.tc.server;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class GlobalLock
{
    /**
     * Sent as the requested timeout with the try-lock request; the amount the server actually
     * grants comes back in the reply and is kept in givenTimeout.
     */
    public static final int DEFAULT_TIMEOUT = 30;           // по умолчанию

    public static final int RESOURCEID_DBUPDATE      = 1;
    public static final int RESOURCEID_IIDKGETCONFIG = 2;

    /**
     * Bounds of a block of resource ids, 0x10000 through 0x1ffff, which is 65536 values.
     */
    public static final int GLOCKS_RESOURCEID_DEVMEMORY_MIN = 0x00010000;
    public static final int GLOCKS_RESOURCEID_DEVMEMORY_MAX = 0x0001ffff;

    /**
     * -1 means unset; lockTry, prolongTry, unlockTry and lock all return false while this is
     * negative.
     */
    private int resourceId = -1;

    private JFrame ownerFrame = null;
    private JDialog ownerDialog = null;
    private boolean cancelable = true;
    private String text = null;

    /**
     * Both fields are written only by a successful lockTry; before that, prolongTry and unlockTry
     * send a key of -1.
     */
    private int givenTimeout = -1;  // данные о том, на сколько нам удалось захватить ресурс
    private int lockKey = -1;

    private ProlongThread prolongThread = null;

    /**
     * Background renewal loop; stop() only clears the flag and does not wait for the thread, so a
     * prolong request already in progress still finishes.
     */
    private class ProlongThread implements Runnable
    {
        Thread thread = null;
        boolean active = false;

        public ProlongThread()
        {
        }

        synchronized public void start()
        {
            // A second start while active spawns no extra thread.
            if(active)
                return;

            active = true;

            thread = new Thread(this);
            thread.start();
        }

        synchronized public void stop()
        {
            if(!active)
                return;

            active = false;
        }

        public void run()
        {
            // Sleeps one second, then rechecks the flag so a stop during the sleep skips the next
            // prolong; prolongTry's result is ignored, so a failed renewal does not end the loop.
            while(active)
            {
                Common.sleep(1000);

                if(active)
                    prolongTry();
            }
        }
    }

    /**
     * Modal wait window for lock(), owned by either a frame or a dialog; its worker thread keeps
     * calling lockTry and closes the window when done.
     */
    private class WaitDialog extends TCDialog implements Runnable
    {
        private boolean toBeTerminated = false;
        private boolean succResult = false;

        public WaitDialog(JFrame owner)
        {
            super(owner, Common.getStr("GlobalLock.WaitDialog.Title"));
            initComponents();
        }

        public WaitDialog(JDialog owner)
        {
            super(owner, Common.getStr("GlobalLock.WaitDialog.Title"));
            initComponents();
        }

        private void initComponents()
        {
            setSize(640,150);
            center();

            setLayout(new BorderLayout());

            JPanel topPanel = new JPanel();
            add(topPanel,BorderLayout.CENTER);
            topPanel.setLayout(new BorderLayout());

            JTextArea commentTextArea = new TextAreaWithContextMenu();
            topPanel.add(commentTextArea,BorderLayout.CENTER);
            commentTextArea.setEditable(false);
            commentTextArea.setLineWrap(true);
            commentTextArea.setWrapStyleWord(true);
            commentTextArea.setBackground(topPanel.getBackground());
            // The explicit text from setText wins; otherwise the default text keyed by resourceId
            // is used.
            commentTextArea.setText(
                    (text == null) ?
                            getDefaultText(resourceId) :    // текст по умолчанию, зависит от resourceId
                            text                            // текст, заданный явно
            );

            JPanel bottomPanel = new JPanel();
            bottomPanel.setPreferredSize(new Dimension(1,40));
            bottomPanel.setLayout(new BorderLayout());
            // When not cancelable, the panel holding the Cancel button is built but never added,
            // so the dialog closes only when lockTry succeeds.
            if(cancelable)
                add(bottomPanel,BorderLayout.SOUTH);

            JPanel rightBottomPanel = new JPanel();
            rightBottomPanel.setPreferredSize(new Dimension(150,1));
            // Null layout so the button is placed absolutely: x 10 plus width 130 leaves 10 px on
            // each side of the 150-px-wide panel.
            rightBottomPanel.setLayout(null);
            bottomPanel.add(rightBottomPanel,BorderLayout.EAST);

            JButton cancelButton = new JButton(Common.getStr("Common.cancel"));
            rightBottomPanel.add(cancelButton);
            cancelButton.setBounds(10,10,130,20);
            cancelButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent xEvent)
                {
                    onCancelClick();
                }
            });
        }

        /**
         * The worker starts before setVisible(true), both on the event thread: the worker's
         * dispose() waits for that thread, so it is handled only once the dialog shows. For a modal
         * dialog setVisible blocks until dispose(), so getSuccResult() is read only after the
         * worker is done.
         */
        public void start()
        {
            Common.invokeAndWait(() ->
            {
                Thread th = new Thread(this);
                th.start();
                setVisible(true);
            });
        }

        private void onCancelClick()
        {
            // The worker sees this flag on its next loop pass, which can be up to 300 ms later
            // plus the time of any lockTry already waiting for a reply.
            toBeTerminated = true;
        }

        /**
         * Cancel is checked before each attempt, so once it is set no further lock is tried;
         * dispose() on either exit closes the modal dialog and lets start() return.
         */
        public void run()
        {
            while(true)
            {
                if(toBeTerminated)
                {
                    dispose();
                    return;
                }

                // A successful try stores the key in the outer GlobalLock's fields, which the
                // ProlongThread started by lock() then uses.
                if(lockTry())
                {
                    succResult = true;
                    dispose();
                    return;
                }

                Common.sleep(300);
            }
        }

        /**
         * Meaningful only after start() has returned, because the worker sets it before disposing.
         */
        public boolean getSuccResult()
        {
            return succResult;
        }
    }

    public GlobalLock()
    {
    }

    public GlobalLock(int resourceId, JFrame owner)
    {
        setResourceId(resourceId);
        setOwner(owner);
    }

    public GlobalLock(int resourceId, JDialog owner)
    {
        setResourceId(resourceId);
        setOwner(owner);
    }

    public void setResourceId(int resourceId)
    {
        this.resourceId = resourceId;
    }

    public void setOwner(final JFrame owner)
    {
        ownerFrame = owner;
    }

    public void setOwner(final JDialog owner)
    {
        ownerDialog = owner;
    }

    public void setCancelable(boolean cancelable)
    {
        this.cancelable = cancelable;
    }

    public void setText(final String text)
    {
        this.text = text;
    }

    /**
     * Builds a resource key such as "GlobalLock.DefaultText.1" for resourceId 1, and falls back to
     * "GlobalLock.DefaultText.Other" when no such string is available.
     */
    private static String getDefaultText(int resourceId)
    {
        String s = "GlobalLock.DefaultText." + resourceId;

        if(Common.isStrAvailable(s))
            return Common.getStr(s);
        else
            return Common.getStr("GlobalLock.DefaultText.Other");
    }

    /**
     * One attempt with no retry. It returns false for a negative id, no connection, no reply or a
     * nonzero result code.
     */
    public boolean lockTry()
    {
        if(resourceId < 0)
            return false;

        if(!Server.get().isConnected())
            return false;

        Message xRequest = new Message();

        try
        {
            // Building errors are swallowed; the default 8500-byte buffer holds the 32 bytes
            // written here (a 4-byte length plus seven ints).
            xRequest.putRequestHeader(ServerProtocol.GATE_LOCKOPERATION_REQUEST);     // Global lock
            xRequest.putInt(1);                 // Try lock
            xRequest.putInt(resourceId);        // resource id
            xRequest.putInt(0);                 // lock key
            xRequest.putInt(DEFAULT_TIMEOUT);   // timeout
        }
        catch(Exception e)
        {
        }

        // Listen for a return:
        Message xReply = ServerRequestor.request(xRequest,5000);
        if(xReply == null)
            return false;

        // Parse reply:
        int resultCode        = -1;
        int givenTimeout = -1;
        int lockKey      = -1;
        int clientIp     = -1;

        // If the reply is short, the remaining locals keep -1, and a resultCode of -1 counts as
        // failure.
        try
        {
            resultCode        = xReply.extractInt();
            givenTimeout = xReply.extractInt();
            lockKey      = xReply.extractInt();
            clientIp     = xReply.extractInt();
        }
        catch (Exception xE)
        {
            System.out.println("bad reply");
        }

        // Only result code 0 means success; clientIp is read but plays no part in the result.
        if(resultCode != 0)
            return false;

        // Мы сумели захватить!
        this.givenTimeout = givenTimeout;
        // The locals shadow the fields, so the granted timeout and key reach the fields only on
        // success.
        this.lockKey      = lockKey;

        return true;
    }

    /**
     * Renews using the stored lockKey; the reply's timeout and key are parsed into locals only, so
     * a prolong never changes the stored key.
     */
    public boolean prolongTry()
    {
        if(resourceId < 0)
            return false;

        if(!Server.get().isConnected())
            return false;

        Message xRequest = new Message();

        try
        {
            xRequest.putRequestHeader(ServerProtocol.GATE_LOCKOPERATION_REQUEST);     // Global lock
            // Timeout 0 is sent here and in unlock; only the try-lock request asks for
            // DEFAULT_TIMEOUT.
            xRequest.putInt(2);                 // Prolong
            xRequest.putInt(resourceId);        // resource id
            xRequest.putInt(lockKey);           // lock key
            xRequest.putInt(0);                 // timeout
        }
        catch(Exception e)
        {
        }

        // Listen for a return:
        Message xReply = ServerRequestor.request(xRequest,5000);
        if(xReply == null)
            return false;

        // Parse reply:
        int resultCode        = -1;
        int givenTimeout = -1;
        int lockKey      = -1;
        int clientIp     = -1;

        try
        {
            resultCode        = xReply.extractInt();
            givenTimeout = xReply.extractInt();
            lockKey      = xReply.extractInt();
            clientIp     = xReply.extractInt();
        }
        catch(Exception e)
        {
        }

        if(resultCode != 0)
            return false;

        return true;
    }

    /**
     * Releases using the stored key; lockKey and givenTimeout keep their values afterwards.
     */
    public boolean unlockTry()
    {
        if(resourceId < 0)
            return false;

        // Если соединения с сервером уже нет, то и держаться нам нечего.
        if(!Server.get().isConnected())
            return false;

        Message xRequest = new Message();

        try
        {
            xRequest.putRequestHeader(ServerProtocol.GATE_LOCKOPERATION_REQUEST);     // Global lock
            xRequest.putInt(3);                 // Unlock
            xRequest.putInt(resourceId);        // resource id
            xRequest.putInt(lockKey);           // lock key
            xRequest.putInt(0);                 // timeout
        }
        catch(Exception e)
        {
        }

        // Listen for a return:
        Message xReply = ServerRequestor.request(xRequest,5000);
        if(xReply == null)
            return false;

        // Parse reply:
        int resultCode        = -1;
        int givenTimeout = -1;
        int lockKey      = -1;
        int clientIp     = -1;

        try
        {
            resultCode        = xReply.extractInt();
            givenTimeout = xReply.extractInt();
            lockKey      = xReply.extractInt();
            clientIp     = xReply.extractInt();
        }
        catch(Exception e)
        {
        }

        if(resultCode != 0)
            return false;

        return true;
    }

    /**
     * Each failure is logged with a stack trace before returning false.
     */
    public boolean lock()
    {
        if(resourceId < 0)
        {
            Common.log("GlobalLock.lock() failed: resourceId < 0");
            Common.log(Common.getStackTraceForLog());
            return false;
        }

        if(!Server.get().isConnected())
        {
            Common.log("GlobalLock.lock() failed: Server.get().isConnected() == false");
            Common.log(Common.getStackTraceForLog());
            return false;
        }

        // Fast path: an immediate success needs no owner window and shows no dialog.
        if(lockTry())
        {
            prolongThread = new ProlongThread();
            prolongThread.start();
            return true;
        }

        // An owner is required only to show the wait dialog after the first try fails.
        if(ownerFrame == null && ownerDialog == null)
        {
            Common.log("GlobalLock.lock() failed: ownerFrame == null && ownerDialog == null");
            Common.log(Common.getStackTraceForLog());
            return false;
        }

        // When both owners are set, the frame is used.
        WaitDialog xWaitDialog = (ownerFrame == null) ?
                new WaitDialog(ownerDialog) :
                new WaitDialog(ownerFrame);

        xWaitDialog.start();

        // False after a cancel; on success, lockTry inside the worker has already stored the key.
        if(!xWaitDialog.getSuccResult())
        {
            Common.log("GlobalLock.lock() failed: WaitDialog canceled");
            Common.log(Common.getStackTraceForLog());
            return false;
        }

        // Renewal starts only after the lock is held, so prolong requests always carry a key from
        // a successful lockTry.
        prolongThread = new ProlongThread();
        prolongThread.start();
        return true;
    }

    /**
     * Stops renewal before releasing, and also works when lock never succeeded, since
     * prolongThread is then null.
     */
    public void unlock()
    {
        if(prolongThread != null)
        {
            prolongThread.stop();
            prolongThread = null;
        }

        // The release result is ignored, so unlock gives no sign of failure.
        unlockTry();
    }
}

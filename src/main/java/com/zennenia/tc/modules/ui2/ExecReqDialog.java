/*
 * Runs the online submission of prepared licence request bytes and routes the outcome. execute
 * stores the bytes, calls tryOnline, shows the dialog, then reads result and saveFileCmd to open
 * either the result dialog or the file chooser. Each attempt goes through Server to server 1 and,
 * after a failure, to server 2, with state tracking which reply is pending. A parsed JSON reply
 * sets result and closes the dialog. saveFile and executeSaveFile write the bytes to a user-chosen
 * .req file, and executeSaveFile then confirms with FileSavedDialog.
 */
package com.zennenia.tc.modules.ui2;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.ExtFileFilter;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.tools.KeepPathFileChooser;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextArea;

/*
    Sends the licence request online, falling back to the second server,
    or lets the user save the request to a file instead.
*/
public class ExecReqDialog extends TCDialog {
    
    /**
     * IDLE means no reply is pending, and SENT1 or SENT2 means the request to that server awaits
     * its reply; only tryOnline and onCurlFailedReply change it.
     */
    private static enum State {
        IDLE,
        SENT1,
        SENT2,
    }
    
    private JLabel animationLabel;
    private JTextArea textArea;
    private JLabel tryAgainLabel;
    private JLabel saveFileLabel;
    private JButton cancelButton;
    
    /**
     * Set by execute before tryOnline runs; a null array would make sendCurlRequest throw and take
     * its fatal-error path.
     */
    private byte[] reqBytes = null;
    private State state = State.IDLE;
    /**
     * Failure text of the latest attempt on each server, cleared by tryOnline and filled by
     * onCurlFailedReply.
     */
    private String server1result = null;
    private String server2result = null;
    /**
     * Non-null only after a reply parsed successfully; execute reads it once the dialog has
     * closed.
     */
    private LicenceReqExecReplyImpl result = null;
    /**
     * Lets the save-file link hand the chooser over to execute, which opens it after the dialog
     * has closed.
     */
    private boolean saveFileCmd = false;
    
    private ExecReqDialog(JDialog parent) {
        super(parent, Common.getStr("ExecReqDialog.Title"));
        initComponents();
    }
    
    /**
     * Components sit at absolute positions while y advances through 10, 100, 125, 155 and 195,
     * giving a dialog of 890 by 235.
     */
    private void initComponents() {
        setLayout(null);
        
        int y = 10;
        
        animationLabel = new JLabel(Common.createImageIcon("label-waitdialog.gif"));
        add(animationLabel); animationLabel.setBounds(10, y, 50, 50);
        
        textArea = new TextAreaWithContextMenu();
        add(textArea); textArea.setBounds(70, y, 800, 80);
        textArea.setFont(textArea.getFont().deriveFont(18.0f));
        textArea.setEditable(false);
        textArea.setBackground(this.getBackground());
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        
        y += 90;
        
        tryAgainLabel = new JLabel(
            "<html><a href=#>"
            + Common.getStr("ExecReqDialog.TryAgain")
            + "</a></html>");
        add(tryAgainLabel); tryAgainLabel.setBounds(10, y, 200, 20);
        tryAgainLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        tryAgainLabel.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { onTryAgainClicked(); }
        });
        
        y += 25;
        
        saveFileLabel = new JLabel(
            "<html><a href=#>"
            + Common.getStr("ExecReqDialog.SaveFile")
            + "</a></html>");
        add(saveFileLabel); saveFileLabel.setBounds(10, y, 200, 20);
        saveFileLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        saveFileLabel.setToolTipText(Common.getStr("ExecReqDialog.SaveFile.ToolTip"));
        saveFileLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) { onSaveFileCkicked(); }
        });
        
        y += 30;
        
        cancelButton = new JButton(Common.getStr("Common.cancel"));
        add(cancelButton); cancelButton.setBounds(640, y, 200, 30);
        // Cancel only disposes, leaving result null and saveFileCmd false, so execute does nothing
        // further.
        cancelButton.addActionListener(e -> dispose());
        
        y += 40;
        setSize(890, y + 40);
        
        center();
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }
    
    private void onTryAgainClicked() {
        tryOnline();
    }
    
    private void onSaveFileCkicked() {
        saveFileCmd = true;
        dispose();
    }
    
    /**
     * A configured ActUrl.N value wins; otherwise a default address is built, where index 2
     * selects the second host and any other index the first.
     */
    private String getServerUrl(int serverIndex) {
        String r = Configuration.get().getValue("ActUrl." + serverIndex);
        if(r != null) {
            return r;
        }
        
        String host = "act1.licensing.example";
        if(serverIndex == 2) {
            host = "act2.licensing.example";
        }
        return "http://" + host + ":8080/api/v1/act/";
    }
    
    /**
     * Packs the target URL and the request bytes, preceded by their length, into one message and
     * sends it with a listener that routes a reply to onCurlReplyReceived and a timeout to
     * onCurlFailedReply. An exception while building or sending is logged and reported as a fatal
     * internal error, so no fallback to server 2 happens on that path.
     */
    private void sendCurlRequest(int serverIndex, byte[] reqBytes) {
        try {
            Message message = new Message();
            message.putRequestHeader(319);
            message.putStr(getServerUrl(serverIndex)); // url
            message.putStr("");
            message.putInt(reqBytes.length);
            message.putBin(reqBytes);
            message.putStr("");
            message.putStr("");
            message.putInt(10);
            message.putStr("Content-Type: application/octet-stream");
            message.putStr("");
            Server.get().sendRequest(message, 10000, new ServerReplyListener() {
                @Override public void onReplyReceived(Message xMessage) { onCurlReplyReceived(xMessage); }
                @Override public void onReplyTimedout() { onCurlFailedReply(Common.getStr("ExecReqDialog.OnlineReply.TimedOut")); }
            });
        }
        catch(Exception e) {
            Common.logException(e);
            Common.fatalError(this, Common.getStr("Common.genericInternalError"));
        }
    }
    
    private void onCurlReplyReceived(Message message) {
        
        boolean performResult = false;
        int curlCode = -1;
        String replyHeader = "";
        byte replyData[] = null;
        
        // Fields are read in this order: perform flag, curl code, header string, then a
        // length-prefixed body; a short or malformed message counts as a failed attempt.
        try {
            performResult = message.extractInt() != 0;
            curlCode = message.extractInt();
            replyHeader = message.extractStr();
            int replyDataLen = message.extractInt();
            replyData = message.extractBin(replyDataLen);
        }
        catch(Exception e) {
            onCurlFailedReply(Common.getStr("ExecReqDialog.OnlineReply.BadCurlReplyMessage"));
            return;
        }
        
        // Success needs a non-zero perform flag, code 0 and a non-empty body; for example flag 1,
        // code 0 and a 0-byte body report 1, 0 and 0 in the formatted failure text.
        if(!performResult || curlCode != 0 || replyData == null || replyData.length < 1) {
            onCurlFailedReply(String.format(Common.getStr("ExecReqDialog.OnlineReply.BadHttpReplyMessage"),
                performResult ? 1 : 0,
                curlCode,
                replyData == null ? 0 : replyData.length));
            return;
        }
        
        // An empty decoded text and a parse exception both take the bad-JSON failure path.
        String json = Common.bytesToStr(replyData);
        if(json == null || json.length() < 1) {
            onCurlFailedReply(Common.getStr("ExecReqDialog.OnlineReply.BadJson"));
            return;
        }
        
        LicenceReqExecReplyImpl reply = null;
        
        try {
            reply = LicenceReqExecReplyImpl.parseJson(json);
        }
        catch(Exception e) {
            onCurlFailedReply(Common.getStr("ExecReqDialog.OnlineReply.BadJson"));
            return;
        }
        
        
        // Storing the reply before dispose lets execute pass it to ShowReqResultDialog.
        result  = reply;
        dispose();
    }
    
    // A failure on the first server retries on the second one; a failure there ends the attempt.
    private void onCurlFailedReply(String text) {
        
        // The text is stored for whichever server was pending; in IDLE nothing is recorded and
        // nothing is sent.
        if(state == State.SENT1) {
            server1result = text;
        }
        if(state == State.SENT2) {
            server2result = text;
        }
        
        if(state == State.SENT1) {
            state = State.SENT2;
            sendCurlRequest(2, reqBytes);
        }
        else if(state == State.SENT2) {
            // After both servers fail, the animation stops, the failure text shows and the
            // try-again link appears, so tryOnline can start over from server 1.
            animationLabel.setVisible(false);
            textArea.setText(Common.getStr("ExecReqDialog.Text.Failed"));
            tryAgainLabel.setVisible(true);
            state = State.IDLE;
        }
    }
    
    /**
     * Resets the view and both failure texts and sets SENT1 before sending, so a failure for
     * server 1 moves on to server 2.
     */
    private void tryOnline() {
        animationLabel.setVisible(true);
        textArea.setText(Common.getStr("ExecReqDialog.Text.Sending"));
        tryAgainLabel.setVisible(false);
        state = State.SENT1;
        server1result = null;
        server2result = null;
        sendCurlRequest(1, reqBytes);
    }
    
    /**
     * Cancelling the chooser writes nothing; a write error shows a message and skips
     * FileSavedDialog.
     */
    private static void executeSaveFile(JDialog parent, byte[] reqBytes) {
        ExtFileFilter xFilter=new ExtFileFilter(Common.getStr("LicenceDialog.ReqFiles"));
        xFilter.addExtension("req");

        KeepPathFileChooser xFileChooser=new KeepPathFileChooser("Licence.LastDir");
        xFileChooser.setFileFilter(xFilter);
        xFileChooser.setSelectedFile(new File("licence_request.req"));
        
        int r=xFileChooser.showSaveDialog(parent);
        if(r != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File xFile = xFileChooser.getSelectedFile();
        // When the filter rejects the chosen name, .req is appended, so licence becomes
        // licence.req.
        if(!xFilter.accept(xFile)) xFile=new File(xFile.toString() + ".req");

        try {
            // CREATE with TRUNCATE_EXISTING replaces an existing file's contents instead of
            // appending to them.
            java.nio.file.Files.write(
                java.nio.file.Paths.get(xFile.getAbsolutePath()),
                reqBytes,
                java.nio.file.StandardOpenOption.CREATE,
                java.nio.file.StandardOpenOption.TRUNCATE_EXISTING);
        } catch (java.io.IOException e) {
            Common.error(parent, Common.getStr("SaveReqDialog.FailedToSaveFile"));
            return;
        }

        FileSavedDialog d = new FileSavedDialog(parent);
        d.execute();
    }
    
    public static void execute(JDialog parent, byte[] reqBytes) {
        ExecReqDialog x = new ExecReqDialog(parent);
        x.reqBytes = reqBytes;
        x.tryOnline();
        x.setVisible(true);
        // Both flags are checked separately once setVisible returns, and each leads to its own
        // follow-up dialog.
        if(x.result != null) {
            ShowReqResultDialog.execute(parent, x.result);
        }
        
        if(x.saveFileCmd) {
            executeSaveFile(parent, reqBytes);
        }
    }
    
    /**
     * Same choose-and-write steps as executeSaveFile, but nothing is shown after a successful
     * write.
     */
    public static void saveFile(JDialog parent, byte[] reqBytes) {
        ExtFileFilter xFilter=new ExtFileFilter(Common.getStr("LicenceDialog.ReqFiles"));
        xFilter.addExtension("req");

        KeepPathFileChooser xFileChooser=new KeepPathFileChooser("Licence.LastDir");
        xFileChooser.setFileFilter(xFilter);
        xFileChooser.setSelectedFile(new File("licence_request.req"));
        
        int r=xFileChooser.showSaveDialog(parent);
        if(r != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File xFile = xFileChooser.getSelectedFile();
        if(!xFilter.accept(xFile)) xFile=new File(xFile.toString() + ".req");

        try {
            java.nio.file.Files.write(
                java.nio.file.Paths.get(xFile.getAbsolutePath()),
                reqBytes,
                java.nio.file.StandardOpenOption.CREATE,
                java.nio.file.StandardOpenOption.TRUNCATE_EXISTING);
        } catch (java.io.IOException e) {
            Common.error(parent, Common.getStr("SaveReqDialog.FailedToSaveFile"));
            return;
        }
    }
}

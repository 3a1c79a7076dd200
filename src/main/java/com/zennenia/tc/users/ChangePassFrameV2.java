/*
 * Shows a dialog where the active user changes their own password or another user's, sends the
 * change to the server and, on success, records it in the audit log. The constructor lays out
 * three password fields and wires OK, Cancel and window closing to onOk and onCancel. execute is
 * the entry point and refuses to open the dialog while the server is not connected. onOk checks
 * the input locally, builds a GATE_CHAUSERPASSV2_REQUEST message and maps the integer result code
 * to a message. Only for code 0 does it write an audit entry through one of the two save helpers
 * before disposing the dialog.
 */
package com.zennenia.tc.users;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerHashHelper;
import com.zennenia.tc.server.ServerRequestor;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.PassTools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

import org.jspecify.annotations.NonNull;

public class ChangePassFrameV2 extends TCDialog
{
    public static final String LOCALE_TITLE = "ChangePassV2.Title";
    /**
     * Passed as iTargetUserId to mean the logged-in user; the constructor replaces it with
     * ActiveUser.getId(), so later code sees a real id.
     */
    public static final int CURRENT_USER_ID = -1;

    private JPasswordField passEditCurrent;
    private JPasswordField passEditNew1;
    private JPasswordField passEditNew2;
    /**
     * Id of the logged-in user, captured once at construction; targetUserId is compared with it to
     * choose labels and the audit path.
     */
    private int currentUserId;
    private int targetUserId;
    /**
     * Child audit point of type MODAL under the caller's point; the audit entries written by onOk
     * hang from it.
     */
    private final @NonNull AuditPoint auditPoint;

    protected ChangePassFrameV2(final @NonNull AuditPoint parentAuditPoint, JFrame xOwner, int iTargetUserId)
    {
        super(xOwner, Common.getStr(LOCALE_TITLE));
        setSize(500, 210);
        center();
        this.auditPoint = AuditPoint.createNonNull(AuditPointType.MODAL, LOCALE_TITLE, parentAuditPoint);
        setLayout(null);
        currentUserId = ActiveUser.getId();
        targetUserId = iTargetUserId;

        final JLabel xPassLabelCurrent = new JLabel(Common.getStr("ChangePassV2.CurrentUserPass") + ' ' + ActiveUser.getUser().getLogin() + ":");
        xPassLabelCurrent.setBounds(10, 10, 260, 20);
        xPassLabelCurrent.setHorizontalAlignment(JLabel.LEFT);
        getContentPane().add(xPassLabelCurrent);
        // Compares the id as passed in, before CURRENT_USER_ID is resolved below, so only an
        // explicit own id switches to the "your current password" text.
        if (targetUserId == currentUserId)
        {
            xPassLabelCurrent.setText(Common.getStr("ChangePassV2.YourCurrentPass"));
        }

        if (targetUserId == CURRENT_USER_ID)
        {
            // -1 stands for the current user
            targetUserId = currentUserId;
        }

        // Runs after the -1 substitution, so both an explicit own id and CURRENT_USER_ID pick the
        // Own text.
        final JLabel xPassLabelNew1 = new JLabel(Common.getStr(targetUserId == currentUserId ?
            "ChangePassV2.NewPass1.Own" :
            "ChangePassV2.NewPass1.User"));
        getContentPane().add(xPassLabelNew1);
        xPassLabelNew1.setBounds(10, 60, 260, 20);
        xPassLabelNew1.setHorizontalAlignment(JLabel.LEFT);

        final JLabel xPassLabelNew2 = new JLabel(Common.getStr("ChangePassV2.NewPass2"));
        getContentPane().add(xPassLabelNew2);
        xPassLabelNew2.setBounds(10, 90, 260, 20);
        xPassLabelNew2.setHorizontalAlignment(JLabel.LEFT);

        // The current-password field is shown in every case, and its hash is sent even when
        // another user's password is being changed.
        passEditCurrent = new JPasswordField(15);
        getContentPane().add(passEditCurrent);
        passEditCurrent.setBounds(275, 10, 200, 20);

        passEditNew1 = new JPasswordField(15);
        getContentPane().add(passEditNew1);
        passEditNew1.setBounds(275, 60, 200, 20);

        passEditNew2 = new JPasswordField(15);
        getContentPane().add(passEditNew2);
        passEditNew2.setBounds(275, 90, 200, 20);

        final JButton xOkButton = new JButton(Common.getStr("Common.ok"));
        getContentPane().add(xOkButton);
        xOkButton.setBounds(110, 140, 155, 25);
        xOkButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent xEvent)
            {
                onOk();
            }
        });

        final JButton xCancelButton = new JButton(Common.getStr("Common.cancel"));
        getContentPane().add(xCancelButton);
        xCancelButton.setBounds(275, 140, 155, 25);
        xCancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent xEvent)
            {
                onCancel();
            }
        });

        // Pressing Enter in any field triggers OK.
        getRootPane().setDefaultButton(xOkButton);

        // ==================== Window Listeners ====================
        addWindowListener(new WindowAdapter()
        {
            // Routes the title-bar close through onCancel, so it disposes the dialog just like the
            // Cancel button.
            @Override
            public void windowClosing(WindowEvent xWindowEvent)
            {
                onCancel();
            }
        });
    }

    /**
     * Reads all three fields up front, then checks in order the server connection, matching new
     * passwords and the optional minimum length; any failure shows a message and leaves the dialog
     * open with its input.
     */
    protected void onOk()
    {
        final String sPassCurrent = new String(passEditCurrent.getPassword());
        final String sPassNew1 = new String(passEditNew1.getPassword());
        final String sPassNew2 = new String(passEditNew2.getPassword());

        if (Server.get().showErrorIfNotConnected())
        {
            return;
        }

        if (!sPassNew1.equals(sPassNew2))
        {
            Common.info(this, Common.getStr("ChangePassV2.passShouldMatch"));
            return;
        }

        // The six-character check applies only when Common.isMinPassLenIs6() is true, e.g. "abc12"
        // (5 chars) is then rejected; other policy rules are left to the server, which reports
        // them as result code 5.
        if (Common.isMinPassLenIs6() && sPassNew1.length() < 6)
        {
            Common.info(this, String.format(Common.getStr("ChangePassV2.badPass.la"),6));
            return;
        }

        // ==================== Server Request ====================
        Message xRequest = new Message();
        try
        {
            // Request layout, in order: header, target user id, hash of the current password,
            // length of the masked new password, then its bytes; the server must read the fields
            // in this same order.
            xRequest.putRequestHeader(ServerProtocol.GATE_CHAUSERPASSV2_REQUEST);
            xRequest.putInt(targetUserId);
            // The current password is sent only as a hash from ServerHashHelper; the new one goes
            // through PassTools.ec and the mask below.
            byte[] bCurPassHash = ServerHashHelper.calcPassHash(sPassCurrent, false);
            xRequest.putBin(bCurPassHash);
            String sNewPassEnc = PassTools.ec(sPassNew1);
            byte[] bNewPass = Common.strToBytes(sNewPassEnc);

            // Simple XOR masking of the encoded new password
            final byte[] mask = {'K','E','Y'};

            // Each byte is XORed with the mask byte at i % 3, so bytes 0, 3 and 6 use 'K', bytes
            // 1, 4 and 7 use 'E', and bytes 2, 5 and 8 use 'Y'; running the same loop again
            // restores the input.
            for (int i = 0; i < bNewPass.length; i++)
            {
                byte mc = mask[i % mask.length];  // mask char
                bNewPass[i] ^= mc;
            }

            // The length sent equals the encoded length, because XOR does not change the array
            // size.
            xRequest.putInt(bNewPass.length);
            xRequest.putBin(bNewPass);
        }
        catch (Exception xE)
        {
            Common.logException(xE);
        }

        // ==================== Send Request ====================
        Message xReply = ServerRequestor.request(xRequest, 5000);
        // A null reply from ServerRequestor.request, called with 5000, is reported as a timeout;
        // the dialog stays open so the user can try again.
        if (xReply == null)
        {
            Common.error(this, Common.getStr("ChangePassV2.serverReply.timedOut"));
            return;
        }

        // ==================== Parse reply ====================
        int iResultCode = -1;

        // Only the first int of the reply is read; the initial -1 survives only if extraction
        // throws, and that path returns early.
        try
        {
            iResultCode = xReply.extractInt();
        }
        catch (Exception xE)
        {
            Common.logException(xE);
            Common.error(this, Common.getStr("ChangePassV2.serverReply.wrongMsgFormat"));
            return;
        }

        // Code 5 lists each active password policy rule from Globals, one per line; a policy value
        // of 0 or less omits its line, and MINLENGTH also appends the configured number, e.g. 8
        // gives "... 8".
        if (iResultCode == 5)
        {
            StringBuilder msg = new StringBuilder();
            msg.append(Common.getStr("ChangePassV2.serverReply.result.5"));

            if (Globals.get().getInt("PASSPOLICY_REQDIGIT") > 0)
            {
                msg.append('\n').append(Common.getStr("ChangePassFrameV2.PassPolicy.REQDIGIT"));
            }
            if (Globals.get().getInt("PASSPOLICY_REQLETTER") > 0)
            {
                msg.append('\n').append(Common.getStr("ChangePassFrameV2.PassPolicy.REQLETTER"));
            }
            if (Globals.get().getInt("PASSPOLICY_REQDIFFCASES") > 0)
            {
                msg.append('\n').append(Common.getStr("ChangePassFrameV2.PassPolicy.REQDIFFCASES"));
            }
            if (Globals.get().getInt("PASSPOLICY_REQSPECCHARS") > 0)
            {
                msg.append('\n').append(Common.getStr("ChangePassFrameV2.PassPolicy.REQSPECCHARS"));
            }
            if (Globals.get().getInt("PASSPOLICY_MINLENGTH") > 0)
            {
                msg.append('\n').append(Common.getStr("ChangePassFrameV2.PassPolicy.MINLENGTH")).append(' ').append(Globals.get().getInt("PASSPOLICY_MINLENGTH"));
            }

            Common.error(this, msg.toString());
            return;
        }

        // Codes 1 to 4 each have their own localized text keyed by the number; code 3 also empties
        // the current-password field before the user retries.
        if (iResultCode == 1 || iResultCode == 2 || iResultCode == 3 || iResultCode == 4)
        {
            Common.error(this, Common.getStr("ChangePassV2.serverReply.result." + iResultCode));
            if (iResultCode == 3)
            {
                passEditCurrent.setText("");    // Clear the current password field
            }
            return;
        }

        // Any other non-zero code is shown with its number formatted into a generic message.
        if (iResultCode != 0)
        {
            Common.error(this, String.format(Common.getStr("ChangePassV2.serverReply.result.otherError"), iResultCode));
            return;
        }

       // Record the password change in the audit log
            try(SyncTransaction transaction = new SyncTransaction()) {
                // The password is already changed on the server at this point, so an audit failure
                // is only logged and shown, and the success message and dispose below still run.
                if(this.targetUserId==currentUserId){
                //user changes own password
                    savePasswordUpdateAudit(transaction, auditPoint, ActiveUser.getUser().getLogin());
                }
                else{
                    // getUserLogin returns null when no enabled PERSONAL row has this id, which
                    // sends the entry down the personal-data path keyed by id instead of by login.
                    String targetUserName=UsersList.getUserLogin(targetUserId);
                    // if targetUserName is null, then we work with employee, otherwise operator
                    if(targetUserName==null){
                        savePasswordUpdateAuditForEmp(transaction,auditPoint,targetUserId);
                    }
                    else{
                        savePasswordUpdateAudit(transaction,auditPoint,targetUserName);
                    }
                }
                // Nothing is committed if audit throws, because the exception jumps to the catch
                // before this call.
                transaction.commit();
            }
            catch (SQLException e) {
                Common.logException(e);
                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            }
            Common.info(this, Common.getStr("ChangePassV2.Done"));
            dispose();

    }

    /**
     * Writes one OPERATOR_PASSWORD_UPDATE entry with the operator of the given login as first
     * object and the "ForOperator" description; the caller's transaction commits it.
     */
    private void savePasswordUpdateAudit(SyncTransaction transaction, @NonNull AuditPoint point, String name) throws SQLException {
        AuditObject firstObject = AuditObject.getOperator(name);
        AuditDescription description = AuditDescription.of("ForOperator", AuditAction.OPERATOR_PASSWORD_UPDATE, name);
        AuditLog auditLog = AuditLog.builder(point, description).firstObject(firstObject).build();
        transaction.audit(auditLog);
    }

    /**
     * Audit variant for a target without an enabled login: it resolves the PersonalDataItem by id
     * and uses its name, with the same action code and the "ForEmp" description.
     */
    private void  savePasswordUpdateAuditForEmp(SyncTransaction transaction, @NonNull AuditPoint point,int targetUserId) throws SQLException {
        PersonalDataItem item=Database.getPersonalDataHolder().getById(targetUserId);
        AuditObject firstObject = AuditObject.of(item);
        AuditDescription description = AuditDescription.of("ForEmp", AuditAction.OPERATOR_PASSWORD_UPDATE, item.name);
        AuditLog auditLog=AuditLog.builder(point,description).firstObject(firstObject).build();
        transaction.audit(auditLog);
    }

    /**
     * Disposes without sending anything, so the typed passwords are dropped with the window.
     */
    protected void onCancel()
    {
        dispose();
    }

    // ------------------------------------------------------------------------
    // Static API
    // ------------------------------------------------------------------------
    public static void execute(final @NonNull AuditPoint auditPoint, JFrame xOwner, int iTargetUserId)
    {
        // The connection is checked here before any UI is built, and again in onOk at submit time.
        if (Server.get().showErrorIfNotConnected())
        {
            return;
        }

        // iTargetUserId may be CURRENT_USER_ID, and auditPoint becomes the parent of the dialog's
        // own MODAL point.
        ChangePassFrameV2 instance = new ChangePassFrameV2(auditPoint, xOwner, iTargetUserId);
        instance.setVisible(true);
    }
}

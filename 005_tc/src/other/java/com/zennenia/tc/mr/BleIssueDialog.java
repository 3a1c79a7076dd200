/*
 * Builds a modal dialog that issues a BLE mobile key to one cardholder in one of two ways: by
 * emailing a server-issued registration token, or by emitting the token to a phone through a
 * connected reader that supports HCE emission. The constructor scans the reader's terminals and,
 * if one can emit, installs an emission task whose callbacks run off the Swing thread and come
 * back to this dialog for the token, a PIN, a key collision check and storage of the new key.
 * Three cards share one CardLayout: the email form, a notice when email settings are incomplete,
 * and a PIN prompt. The PIN exchange links the task thread to the Swing thread through pinFuture,
 * which blocks the task until a PIN card button completes it. The email path runs sendProcess
 * inside a wait dialog, which reports back through sendResult.
 */
package com.zennenia.tc.mr;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.event.vars.CondVarDialog;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.personal.PersonalKeys;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.personaltab.KeyType;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminal;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.server.ServerRequestor;
import com.zennenia.tc.tools.EmpVarsSet;
import com.zennenia.tc.tools.StringVarDataSource;
import com.zennenia.tc.tools.StringVarResolver;
import com.zennenia.tc.tools.SyncDb;
import com.zennenia.tc.tools.WaitDialogWithPicture;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.email.EMailSender;
import com.dralevel.accessinvitation.Invitation;
import com.dralevel.reader.pcsc.PcscCardReader;
import com.dralevel.reader.pcsc.PcscCardReaderTaskListener;
import com.dralevel.reader.pcsc.PcscException;
import com.dralevel.reader.pcsc.WiegandMode;
import com.dralevel.reader.pcsc.hce.EmissionCanceledException;
import com.dralevel.reader.pcsc.hce.HCECard;
import com.dralevel.reader.pcsc.hce.HceEmissionTask;
import com.dralevel.reader.pcsc.mobile.Mobile;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;

/**
 * Dialog for issuing a BLE mobile key: the registration token is sent by email,
 * or emitted to a phone through an HCE-capable reader if one is connected.
 */
public class BleIssueDialog extends TCDialog implements PcscCardReaderTaskListener {

    /**
     * Serves both as the localized title key and as the name of this dialog's audit point.
     */
    static public final String LOCALE_TITLE = "BleIssueDialog.Title";

    /**
     * Card names used with cardLayout.show to switch the visible panel.
     */
    public static final String CARD_EMAIL = "EMAIL";

    public static final String CARD_EMAIL_CONFIG_MISSING = "EMAIL_CONFIG_MISSING";

    public static final String CARD_INPUT_PIN = "INPUT_PIN";

    /**
     * Holds the three cards; cardLayout decides which one is visible.
     */
    private JPanel cards;

    private CardLayout cardLayout;
    private JTextField toField;
    private JTextField pinField;
    private JLabel pinErrorLabel;
    /**
     * Each card builder reassigns these, so after construction they refer to the PIN card's
     * buttons.
     */
    private JButton okButton;
    private JButton cancelButton;

    private BleCardholderType type;
    private int id;
    /**
     * Written by sendProcess and read once the wait dialog's start returns; an empty string means
     * there is no message to show.
     */
    private String sendResult = "";
    /**
     * Reader whose terminals are scanned for HCE support and on which the emission task is
     * installed.
     */
    private final PcscCardReader mifareCardReader;
    /**
     * Stays null when no connected terminal can emit, which is why every use checks for null
     * first.
     */
    private HceEmissionTaskWithTimeout hceEmissionTask;
    /**
     * Replaced on each getPin call; completed by the PIN card's OK or Cancel button on the Swing
     * thread.
     */
    private CompletableFuture<String> pinFuture;
    /**
     * Counts PIN requests from the task: on the first request (count 1) the error label is hidden,
     * and from the second on (count 2 or more) it is shown, since a repeat request follows a
     * rejected PIN.
     */
    private int pinRequestCount = 0;
    /**
     * Run on the Swing thread through invokeLater, and only after the key transaction commits.
     */
    private final Runnable onCompleted; // invoked after the mobile key has been issued to the phone
    private final PersonalRepo personalRepository = RepositoryProvider.getInstance().getRepository(PersonalRepo.class);

    /**
     * Parent of both audit entries written here: the email send and the key creation.
     */
    private final @NonNull AuditPoint auditPoint;

    public BleIssueDialog(JFrame owner, @NonNull AuditPoint dialogButtonAuditPoint, BleCardholderType type, int id, Runnable onCompleted) {
        super(owner, Common.getStr(LOCALE_TITLE));
        // requireNonNull makes a null button audit point fail at construction instead of at the
        // first audit write.
        this.auditPoint = AuditPoint.createNullable(AuditPointType.MODAL, LOCALE_TITLE, Objects.requireNonNull(dialogButtonAuditPoint));

        this.type = type;
        this.id = id;
        this.onCompleted = onCompleted;

        mifareCardReader = DesktopReadersManager.get().getMifareCardReader();

        // Closing is left to the windowClosing listener so a running emission task is canceled
        // before disposal.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (hceEmissionTask != null) {
                    hceEmissionTask.cancel();
                }
                dispose();
            }
        });

        // check if there is HCE-capable reader connected
        boolean isMR100USBActive = false;
        // Stops at the first terminal that can emit, so at most one task is created; with no such
        // terminal the dialog offers only the email path.
        for (SpnxCardTerminal terminal : mifareCardReader.getConnectedTerminals()) {
            if (HceEmissionTask.checkEmissionPossible(terminal)) {
                createNewTask();
                isMR100USBActive = true;
                break;
            }
        }

        cardLayout = new CardLayout();
        cards = new JPanel(cardLayout);

        // email sending card
        cards.add(createEmailCard(isMR100USBActive), CARD_EMAIL);

        // email config missing card
        cards.add(createEmailSendingConfigMissingCard(isMR100USBActive), CARD_EMAIL_CONFIG_MISSING);

        // pin input card
        cards.add(createPinInputCard(), CARD_INPUT_PIN);

        add(cards);

        center();

        // The email form needs both outgoing and incoming mail settings; otherwise the notice card
        // is shown at a smaller size.
        if (isEmailConfigured()) {
            cardLayout.show(cards, CARD_EMAIL);
            setSize(660, 170);
        } else {
            cardLayout.show(cards, CARD_EMAIL_CONFIG_MISSING);
            setSize(470, 180);
        }
    }

    /**
     * Lays out components with absolute bounds (null layout); the phone instruction is shown only
     * when an emitting terminal was found.
     */
    private JPanel createEmailCard(boolean isMR100USBActive) {
        JPanel panel = new JPanel(null);

        JLabel toLabel = new JLabel(Common.getStr("BleIssueDialog.To"));
        panel.add(toLabel);
        toLabel.setBounds(10, 20, 150, 20);

        toField = new TextFieldWithContextMenu();
        panel.add(toField);
        toField.setBounds(120, 20, 490, 20);

        JButton varButton = new JButton("...");
        panel.add(varButton);
        varButton.setBounds(610, 20, 30, 20);
        varButton.addActionListener(e -> onVarClicked()); // pick a variable as the recipient template

        JTextArea phoneScanInstructionTextArea = new JTextArea(Common.getStr("BleIssueDialog.PhoneScanInstruction"));
        // Gives the text area the dialog's background so it reads as a label.
        phoneScanInstructionTextArea.setBackground(getBackground());
        panel.add(phoneScanInstructionTextArea);
        phoneScanInstructionTextArea.setBounds(5, 50, 600, 40);
        phoneScanInstructionTextArea.setVisible(isMR100USBActive);

        okButton = new JButton(Common.getStr("Common.ok"));
        panel.add(okButton);
        okButton.setBounds(330, 105, 150, 20);
        okButton.addActionListener(e -> onEmailCardOkClicked());
        getRootPane().setDefaultButton(okButton);

        cancelButton = new JButton(Common.getStr("Common.cancel"));
        panel.add(cancelButton);
        cancelButton.setBounds(490, 105, 150, 20);
        cancelButton.addActionListener(e -> onCancelClicked());

        // fill fields
        String s = Configuration.get().getValue(getConfParamName());
        if ((s == null) || s.isEmpty()) { // no saved template - use the cardholder's own email
            // Refreshes the cached record from the database before reading the email, so the field
            // shows the current address.
            PersonalDataHolder.getInstance().updateFromDb(id);
            String email = PersonalDataHolder.getInstance().getById(id).email;
            if ((email != null) && !email.isEmpty()) {
                toField.setText(email);
            }
        } else {
            // For any type other than EMP, resolve returns an empty string, so the field ends up
            // blank.
            toField.setText(resolve(s)); // resolve the saved template
        }
        return panel;
    }

    /**
     * Built in every case but shown only when isEmailConfigured is false; so if the outgoing host
     * and sender are set, the missing part must be an incoming mailbox setting.
     */
    private JPanel createEmailSendingConfigMissingCard(boolean isMR100USBActive) {
        JPanel panel = new JPanel(null);

        JTextArea emailTextArea;

        if (Globals.get().getString("EMAIL_SMTP_HOST").isEmpty() || Globals.get().getString("EMAIL_SENDER").isEmpty())
            emailTextArea = new JTextArea(Common.getStr("BleIssueDialog.ParamValidation.OutgoingEmailNotSet"));
        else
            emailTextArea = new JTextArea(Common.getStr("BleIssueDialog.ParamValidation.IncomingEmailNotSet"));

        emailTextArea.setEditable(false);
        emailTextArea.setBackground(getBackground());
        panel.add(emailTextArea);
        emailTextArea.setBounds(5, 10, 470, 40);

        JTextArea phoneScanInstructionTextArea = new JTextArea(Common.getStr("BleIssueDialog.PhoneScanInstruction"));
        phoneScanInstructionTextArea.setEditable(false);
        phoneScanInstructionTextArea.setBackground(getBackground());
        panel.add(phoneScanInstructionTextArea);
        phoneScanInstructionTextArea.setBounds(5, 60, 470, 40);
        phoneScanInstructionTextArea.setVisible(isMR100USBActive);

        okButton = new JButton(Common.getStr("Common.ok"));
        panel.add(okButton);
        okButton.setBounds(290, 110, 150, 20);
        // The only action is to close, canceling any pending emission; on this card the phone is
        // the only way to issue the key.
        okButton.addActionListener(e -> {
            if (hceEmissionTask != null) {
                hceEmissionTask.cancel();
            }
            dispose();
        });
        getRootPane().setDefaultButton(okButton);

        return panel;
    }

    /**
     * Shown by getPin while the emission task waits for the PIN the user reads off the phone.
     */
    private JPanel createPinInputCard() {
        JPanel panel = new JPanel(null);

        JTextArea pinInstructionTextArea = new JTextArea(Common.getStr("BleIssueDialog.PinInstruction"));
        pinInstructionTextArea.setEditable(false);
        pinInstructionTextArea.setBackground(getBackground());
        panel.add(pinInstructionTextArea);
        pinInstructionTextArea.setBounds(5, 10, 470, 40);

        JTextArea confirmTextArea = new JTextArea(Common.getStr("BleIssueDialog.PinInstruction.Confirm"));
        confirmTextArea.setEditable(false);
        confirmTextArea.setBackground(getBackground());
        panel.add(confirmTextArea);
        confirmTextArea.setBounds(5, 60, 470, 40);

        JLabel pinLabel = new JLabel(Common.getStr("BleIssueDialog.PIN"));
        panel.add(pinLabel);
        pinLabel.setBounds(20, 110, 110, 20);

        pinField = new TextFieldWithContextMenu();
        panel.add(pinField);
        pinField.setBounds(50, 110, 300, 20);

        pinErrorLabel = new JLabel(Common.getStr("BleIssueDialog.IncorrectPin"));
        pinErrorLabel.setForeground(Color.RED);
        pinErrorLabel.setBounds(50, 130, 150, 20);
        panel.add(pinErrorLabel);

        okButton = new JButton(Common.getStr("Common.ok"));
        panel.add(okButton);
        okButton.setBounds(160, 150, 150, 20);
        okButton.addActionListener(e -> {
            // Does nothing unless a PIN request is pending, so a stale press cannot complete an
            // already finished future.
            if ((pinFuture != null) && !pinFuture.isDone()) {
                pinFuture.complete(pinField.getText());
                setVisible(false); // just hide the window, but don't destroy it, because it will be used in invokeLater to appear again
            }
        });
        getRootPane().setDefaultButton(okButton);

        cancelButton = new JButton(Common.getStr("Common.cancel"));
        panel.add(cancelButton);
        cancelButton.setBounds(320, 150, 150, 20);
        // Completing exceptionally makes getPin throw EmissionCanceledException on the task
        // thread, then the dialog cancels the task and closes.
        cancelButton.addActionListener(e -> {
            if ((pinFuture != null) && !pinFuture.isDone()) {
                pinFuture.completeExceptionally(new EmissionCanceledException("User canceled pin input"));
            }
            onCancelClicked();
        });

        return panel;
    }

    /**
     * Must run on the task thread: it schedules the PIN card on the Swing thread, then blocks
     * until a PIN card button completes the fresh future with the typed text or a cancellation.
     */
    private String getPin() throws InterruptedException, EmissionCanceledException {
        pinFuture = new CompletableFuture<>(); // completed from the Swing thread when the user confirms or cancels
        SwingUtilities.invokeLater(() -> {
            pinErrorLabel.setVisible(pinRequestCount > 1);
            setVisible(true);
            cardLayout.show(cards, CARD_INPUT_PIN);
            setSize(500, 220);
            // Clears the previous attempt so a new PIN starts empty.
            pinField.setText("");
            pinField.requestFocusInWindow();
        });
        try {
            // Blocks the calling task thread; InterruptedException propagates to the task.
            return pinFuture.get();
        } catch (ExecutionException e) {
            // A user cancel is unwrapped so the task sees EmissionCanceledException; any other
            // cause is rethrown wrapped in RuntimeException.
            if (e.getCause() instanceof EmissionCanceledException) {
                throw (EmissionCanceledException) e.getCause();
            }
            throw new RuntimeException(e);
        }
    }

    private String getConfParamName() {
        return "BleIssueDialog.DefaultEmail." + type.name();
    }

    /**
     * Only EMP cardholders have template variables resolved, using employee variables for this id;
     * other types yield an empty string.
     */
    private String resolve(String templateString) {
        if (type == BleCardholderType.EMP) {
            EmpVarsSet vs = new EmpVarsSet();
            vs.setEmp(id);
            return StringVarResolver.resolve(templateString, vs);
        }
        return "";
    }

    /**
     * A null return means the variable picker was dismissed and nothing changes; otherwise the
     * chosen variable, e.g. NAME, is saved as "%NAME%" so later openings resolve it again.
     */
    private void onVarClicked() {
        String var = CondVarDialog.execute(this, EmpVarsSet.getVars());
        if (var == null) {
            return;
        }
        String tempateString = "%" + var + "%";
        toField.setText(resolve(tempateString));
        Configuration.get().setValue(getConfParamName(), tempateString); // put var value to config
    }

    private void onCancelClicked() {
        if (hceEmissionTask != null) {
            hceEmissionTask.cancel();
        }
        dispose();
    }

    /**
     * The check is loose: any nonempty text containing both "@" and "." passes, including
     * comma-separated lists. After a send attempt, the dialog always cancels the emission and
     * closes, whatever the outcome.
     */
    private void onEmailCardOkClicked() {
        String emails = this.toField.getText().trim();
        if (emails.length() >= 1 && emails.indexOf("@") >= 0 && emails.indexOf(".") >= 0) {
            WaitDialogWithPicture d = new WaitDialogWithPicture(this, Common.getStr("BleIssueDialog.SendDialogTitle")) {
                @Override
                protected void progressProcess() {
                    sendProcess();
                }
            };
            // Reset before starting so a message from an earlier attempt is never shown again.
            sendResult = "";
            d.start();
            if (sendResult.length() > 0) {
                Common.info(this, sendResult);
            }
            if (hceEmissionTask != null) {
                hceEmissionTask.cancel();
            }
            dispose();
        } else {
            Common.info(this, Common.getStr("BleIssueDialog.EnterEmail"));
        }
    }

    /**
     * Steps run in order: fetch the token, send the email, audit each recipient, then store the
     * token. Any exception stops at that step and sets a failure message, so a failed send leaves
     * no audit or token row; a failure after Transport.send still reports failure although the
     * email has gone out.
     */
    private void sendProcess() {
        SqlConnection xSqlConnection = null;
        try {
            byte[] data = getDataFromServer(); // get data from server
            // Each token byte becomes two hex digits, so a 16-byte token gives a 32-character
            // MRID_DATA value.
            String mrid = Common.binToHexRaw(data);

            // Supplies only MRID_DATA to the "blereg" template; every other variable resolves to
            // null.
            StringVarDataSource vs = new StringVarDataSource() {
                @Override
                public String getVarValue(String varName) {
                    if ("MRID_DATA".equals(varName)) {
                        return mrid;
                    }
                    return null;
                }
            };

            HtmlEmail htmlEmail = new HtmlEmail();
            MimeMultipart multipart = htmlEmail.createMimeMultipart("blereg", vs);

            String[] toStrArr = this.toField.getText().trim().split(",");
            InternetAddress[] toArr = new InternetAddress[toStrArr.length];
            for (int i = 0; i < toStrArr.length; i++) {
                String recipient = EMailSender.processIDN(toStrArr[i].trim());
                toArr[i] = new InternetAddress(recipient);
            }
            String subject = Common.getStr("BleIssueDialog.EmailSubject");

            Session session = EMailSender.getSession();
            MimeMessage message = new MimeMessage(session);
            message.setContent(multipart);
            String emailSender = EMailSender.processIDN(Globals.get().getString("EMAIL_SENDER"));
            message.setFrom(new InternetAddress(emailSender));
            message.setRecipients(Message.RecipientType.TO, toArr);
            // The subject is encoded with the UTF-8 charset so non-ASCII text survives mail
            // headers.
            message.setSubject(MimeUtility.encodeText(subject, "utf-8", "B")); // base64 encoding
            message.saveChanges();
            Transport.send(message);
            sendResult = Common.getStr("BleIssueDialog.SendResult.Ok");

            // One audit entry per recipient entry, taken from the split before trimming, all
            // committed together in one transaction.
            try (SyncTransaction transaction = new SyncTransaction()) {
                for (String email : toStrArr) {
                    saveAudit(transaction, auditPoint, email);
                }
                transaction.commit();
            }

            xSqlConnection = SqlPool.alloc();
            // The token bytes are bound as a parameter, while the timestamp, type code and id are
            // formatted into the SQL text.
            xSqlConnection.update(
                    String.format("INSERT INTO BLE_REGTOKENS (CREATEDTIME,OBJTYPE,OBJID,TOKEN) " +
                                    "VALUES ('%s',%d,%d,?)",
                            Common.formatDatetime(new Date()),
                            type.getCode(),
                            id),
                    new Object[]{data}
            );
        } catch (Exception e) {
            e.printStackTrace();
            Common.logException(e);
            sendResult = Common.getStr("BleIssueDialog.SendResult.Failed") + e.toString();
        } finally {
            // Runs even when the exception came before allocation, in which case null is passed.
            SqlPool.release(xSqlConnection);
        }
    }

    @NullMarked
    private void saveAudit(SyncTransaction transaction, AuditPoint saveAuditPoint, String email) throws SQLException {
        // Records that the key was sent to this email, named after the cardholder and linked to
        // the cardholder's id.
        PersonalDataItem item = Database.getPersonalDataHolder().getById(id);

        AuditDescription description = AuditDescription.of(
                AuditAction.EMP_MOBILE_KEY_SEND,
                item.name,
                email
        );

                AuditObject object = AuditObject.of(item);

        AuditLog auditLog = AuditLog.builder(saveAuditPoint, description)
                .firstObject(object)
                .objLink(id)
                .build();
        transaction.audit(auditLog);
    }

    @NullMarked
    private void saveCreateAudit(SyncTransaction transaction, AuditPoint auditPoint, WiegandMode wiegandMode, byte[] codeKey) throws SQLException {
        PersonalDataItem item = Database.getPersonalDataHolder().getById(id);
        AuditObject object = AuditObject.of(item);

        AuditDescription description = AuditDescription.of(
                AuditAction.EMP_KEY_ADD,
                KeyType.MOBILE_ID.toString(),
                item.name
        );

        AuditValuesMap newValues = new AuditValuesMap();
        newValues.add(AuditField.KEY_TYPE, KeyType.MOBILE_ID.toString());
        newValues.add(AuditField.KEY_FORMAT, wiegandMode.toString());
        newValues.add(AuditField.KEY_NUMBER, CodeKeyDispFormat.detect(codeKey).keyToString(codeKey));

        AuditLog auditLog = AuditLog.builder(auditPoint, description)
                .newValues(newValues)
                .firstObject(object)
                .objLink(id)
                .build();
        transaction.audit(auditLog);
    }

    /**
     * Static precheck run before opening the dialog. BLE tag mode must not be DISABLED, and the
     * key must decode to exactly 16 bytes with at least one nonzero byte. A null decode or any
     * other length, e.g. 15 bytes from 30 hex digits, is rejected with the same message.
     */
    public static boolean areParamsValid(JFrame owner) {
        if (Mobile.Mode.DISABLED.name().equals(Globals.get().getString("MF_BLE_TAG_MODE"))) { // whether BLE tag is used
            Common.info(owner, Common.getStr("BleIssueDialog.ParamValidation.BleNotEnabled"));
            return false;
        }

        String keyStr = Globals.get().getString("MF_BLE_TAG_KEY");
        byte[] key = Common.hexStringToBytes(keyStr); // get key
        if (key != null && key.length == 16) {
            boolean keySet = false;
            for (int i = 0; i < key.length; i++) {
                if (key[i] != (byte) 0) {
                    keySet = true;
                }
            }
            if (!keySet) {
                Common.info(owner, Common.getStr("BleIssueDialog.ParamValidation.BleKeyNotSet"));
                return false;
            }
        } else {
            Common.info(owner, Common.getStr("BleIssueDialog.ParamValidation.BleKeyNotSet"));
            return false;
        }

        return true;
    }

    /**
     * True only when outgoing mail (SMTP host, sender) and every incoming mailbox setting
     * (positive port, host, protocol, login, password, address) are present.
     */
    private boolean isEmailConfigured() {
        return !Globals.get().getString("EMAIL_SMTP_HOST").isEmpty()
                && !Globals.get().getString("EMAIL_SENDER").isEmpty()
                && Globals.get().getInt("EMAILRCV_PORT") > 0
                && !Globals.get().getString("EMAILRCV_HOST").isEmpty()
                && !Globals.get().getString("EMAILRCV_PROTOCOL").isEmpty()
                && !Globals.get().getString("EMAILRCV_LOGIN").isEmpty()
                && !Globals.get().getString("EMAILRCV_PASSWORD").isEmpty()
                && !Globals.get().getString("EMAILRCV_EMAIL").isEmpty();
    }


    /**
     * Creates the task with a timeout value of 800000, wires its callbacks to this dialog, and
     * installs it on the reader. A PcscException on installation is rethrown unchecked and escapes
     * the constructor.
     */
    private void createNewTask() {
        hceEmissionTask = new HceEmissionTaskWithTimeout(800000L) {
            @Override
            protected Invitation makeInvitation(HCECard hceCard) {
                // Same server request as the email path, parsed into the invitation sent to the
                // phone.
                byte[] data = getDataFromServer(); // registration token from the server
                return InvitationParser.parse(data);
            }

            @Override
            protected String requestPin(HCECard hceCard) throws InterruptedException, EmissionCanceledException {
                // getPin blocks until a Swing button answers; on the Swing thread it would block
                // the very thread that must deliver the answer.
                if (SwingUtilities.isEventDispatchThread()) {
                    throw new IllegalArgumentException();
                }
                pinRequestCount++;
                return getPin();
            }

            @Override
            protected boolean validateIdentifier(HCECard hceCard, byte[] bytes) {
                // Both validateIdentifier and onEmissionDone read the mode from the same setting,
                // so the key checked is the key stored while that setting is unchanged.
                WiegandMode wiegandMode = WiegandMode.fromName(Globals.get().getString("MF_WIEGAND_MODE"));
                byte[] codeKey = parseCodeKey(wiegandMode, bytes);
                // Any result other than -1 means a cardholder already holds this key, and the
                // emission is rejected.
                int itemId = PersonalKeys.searchForKey(codeKey, -1);
                if (itemId != -1) {
                    String codeKeyAsStr = CodeKeyDispFormat.detect(codeKey).keyToString(codeKey);

                    // the key is already assigned to someone
                    Common.error(BleIssueDialog.this.getParent(), Common.getStr("UserLog.personaltab.selfKeyCollision", codeKeyAsStr));
                    return false;
                }
                return true;
            }

            @Override
            protected void onEmissionDone(HCECard hceCard, byte[] bytes) {
                WiegandMode wiegandMode = WiegandMode.fromName(Globals.get().getString("MF_WIEGAND_MODE"));
                byte[] codeKey = parseCodeKey(wiegandMode, bytes);
                // Key and audit commit together; the sync request, onCompleted and the success
                // message follow only after commit. On SQLException none of them happen and an
                // error is shown instead.
                try (SyncTransaction transaction = new SyncTransaction()) {
                    personalRepository.setEmpCodeKey(transaction, id, wiegandMode, codeKey, KeyType.MOBILE_ID);
                    saveCreateAudit(transaction, auditPoint, wiegandMode, codeKey);
                    transaction.commit();
                    SyncDb.get().requestSync();
                    SwingUtilities.invokeLater(onCompleted);
                    Common.info(BleIssueDialog.this.getParent(), Common.getStr("BleIssueDialog.MobileIdIssueResult.Ok"));
                } catch (SQLException e) {
                    Common.logException(e);
                    Common.error(BleIssueDialog.this.getParent(), Common.getStr("Common.errorAccessingDb"));
                }
            }
        };
        // The dialog receives timeout, error, cancel and success events from the task.
        hceEmissionTask.addListener(this);
        try {
            mifareCardReader.setMifareCardReaderTask(hceEmissionTask);
        } catch (PcscException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds an 8-byte key: byte 0 holds the bit length and the next bytes are the last N bytes of
     * the hardware id. For a 3-byte mode and a 7-byte id h0..h6, the result is {24, h4, h5, h6, 0,
     * 0, 0, 0}; a mode above 7 bytes would not fit.
     */
    private byte[] parseCodeKey(WiegandMode wiegandMode, byte[] hwId) {
        int keyLenInBytes = wiegandMode.getByteCount();
        if (hwId.length < keyLenInBytes) {
            throw new IllegalArgumentException("hwId too short");
        }
        byte[] codeKey = new byte[8];
        codeKey[0] = (byte) (wiegandMode.getByteCount() * 8);
        System.arraycopy(hwId, hwId.length - keyLenInBytes, codeKey, 1, keyLenInBytes);
        return codeKey;
    }

    @Override
    public void onMifareCardReaderTaskTimeout() {
        // Shows the error only; the dialog stays open.
        Common.error(getParent(), Common.getStr("MifareEditTab.TaskTimeout"));
    }

    @Override
    public void onMifareCardReaderTaskException(PcscException e) {
        // Closes before showing the error, so the message is not left behind a dialog that is
        // about to go away.
        dispose();
        Common.error(getParent(), e.getMessage());
    }

    @Override
    public void onMifareCardReaderTaskCanceled() {
        // do nothing
    }

    @Override
    public void onMifareCardReaderTaskSucceed() {
        // The success message comes from onEmissionDone, so this only closes the dialog.
        dispose();
    }

    /**
     * Used by both the email path and makeInvitation. It sends request 298 with mode 1, the
     * cardholder type code and id, waiting 2000 for a reply. The reply holds a status int (0 means
     * success), a length, then that many token bytes. No reply, a nonzero status, or a truncated
     * reply each raise RuntimeException.
     */
    private byte[] getDataFromServer() {
        try {

            com.zennenia.tc.server.Message request = new com.zennenia.tc.server.Message();
            request.putRequestHeader(298);

            request.putInt(1); // mode
            request.putInt(type.getCode()); // object type
            request.putInt(id); // object id

            com.zennenia.tc.server.Message reply = ServerRequestor.request(request, 2000);
            if (reply == null) {
                throw new RuntimeException(Common.getStr("ServerResult.REPLY_TIMEDOUT"));
            }
            int replyCode = reply.extractInt();
            if (replyCode != 0) {
                throw new RuntimeException(String.format(Common.getStr("BleIssueDialog.ServerReplyErrorCode"), replyCode));
            }

            int dataLen = reply.extractInt();
            return reply.extractBin(dataLen);// get token
        } catch (com.zennenia.tc.server.Message.EndOfBufferException e) {
            throw new RuntimeException(e);
        }
    }

}

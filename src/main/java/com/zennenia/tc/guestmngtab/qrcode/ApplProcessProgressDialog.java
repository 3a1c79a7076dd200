/*
 * Runs the QR-code issuing pass for one guest application inside a progress dialog. For each guest
 * on the application without an employee id, it creates a key, stores the card's rule, guest and
 * device bindings, logs a server event and, when the global setting allows, emails the QR image.
 * progressProcess drives prepareAndSendEmail, which calls updateDB (and through it qrcodeAddAP)
 * before sendEmailWithQr, because the email text is read back from the guest binding that updateDB
 * saves. Errors go to the dialog log rather than being thrown.
 */
package com.zennenia.tc.guestmngtab.qrcode;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.Guestbinding;
import com.zennenia.tc.db.orm.entities.Rulebinding;
import com.zennenia.tc.db.orm.repository.DevbindingsRepo;
import com.zennenia.tc.db.orm.repository.GuestApplDataRepo;
import com.zennenia.tc.db.orm.repository.GuestbindingRepo;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.RulebindingRepo;
import com.zennenia.tc.guestappltab.ApplEditor;
import com.zennenia.tc.guestmngtab.GuestApplData;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.tools.email.EMailSender;
import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.imageio.ImageIO;

public class ApplProcessProgressDialog extends ProgressDialog {

    private final ApplEditor applEditor;
    /**
     * Read once in the constructor: only a GUEST_QR_CODES_SEND_EMAIL value of exactly 1 enables
     * emailing, and any other value turns it off for the whole run.
     */
    private final boolean needEmailSending;

    public ApplProcessProgressDialog(ApplEditor applEditor, String title){
        super(MainWindow.get(), title);
        this.applEditor = applEditor;
        needEmailSending = Globals.get().getInt("GUEST_QR_CODES_SEND_EMAIL") == 1;
    }
    /**
     * Blocks cancelling, shows the log field and keeps the dialog open at the end so the per-guest
     * log stays readable; the final 100 is set whatever happened, since errors are only logged.
     */
    @Override
    protected void progressProcess() {
        setProgressValue(0);
        setCancelable(false, null);
        setTextFieldVisible(true);
        clearLog();
        setCloseAfterCompletion(false);
        prepareAndSendEmail(applEditor.getData().getId());
        setProgressValue(100);

    }

    /**
     * If the repository returns no list, only the first log line appears. An exception stops the
     * loop at the current guest and is logged, while guests before it stay fully processed.
     */
    public void prepareAndSendEmail(int applId){
        try {
            GuestApplDataRepo applDataRepo = RepositoryProvider.getInstance().getRepository(GuestApplDataRepo.class);
            addLogLine(Common.getStr("ApplEditTab.ProgressDialog.QR.GettingPeople"));
            Optional<List<GuestApplData>> optional = applDataRepo.getGuestApplDataByID(applId);
            if(optional.isPresent()){
                List<GuestApplData> guestApplDataList = optional.get();
                GuestApplData guest;
                int guestProcessed = 0;
                for (int i = 0; i < guestApplDataList.size(); i++) {
                    guest = guestApplDataList.get(i);
                    // Guests that already have an employee id get no new code and advance the
                    // counter once instead of twice.
                    if (guest.getEmpID() != 0) {
                        guestProcessed++;
                        // Each guest is worth two steps, so with 4 guests the denominator is 8 and
                        // the first step shows 100 * 1 / 8 = 12.5.
                        setProgressValue(100.0 * guestProcessed / (guestApplDataList.size() * 2));
                        continue;
                    }

                    addLogLine(String.format(Common.getStr("ApplEditTab.ProgressDialog.QR.Processing"), guest.getName()));

                    guestProcessed++;

                    // The key is stored first because addCodeToDB returns the card id that
                    // updateDB and the email text use.
                    byte[] key = QrCodeGenerator.generateCodeForQr();
                    int keyId = QrCodeGenerator.addCodeToDB(key, guest.getName());
                    updateDB(keyId, guest);

                    setProgressValue(100.0 * guestProcessed / (guestApplDataList.size() * 2));

                    // Sends a QR_AUTOASSIGNED event with name, number and current time; the
                    // listener's empty bodies ignore both the reply and a timeout after 5000 ms.
                    Message message = new Message();
                    message.putRequestHeader(403);
                    JSONObject log = new JSONObject();
                    JSONArray events = new JSONArray();
                    JSONObject event = new JSONObject();
                    JSONArray fields = new JSONArray();
                    fields.put(guest.getName());
                    fields.put(guest.getNumber());
                    event.put("datetime", Common.formatDatetime(new Date()));
                    event.put("QR_AUTOASSIGNED", fields);
                    events.put(event);
                    log.put("addEvents", events);
                    message.putStr(log.toString());
                    ServerReplyListener listener = new ServerReplyListener() {
                        @Override
                        public void onReplyReceived(Message reply) {
                        }

                        @Override
                        public void onReplyTimedout() {
                        }
                    };
                    Server.get().sendRequest(message, 5000, listener);

                    if (needEmailSending) {
                        addLogLine(Common.getStr("ApplEditTab.ProgressDialog.QR.Email"));
                        // The QR_EMAIL_AUTOSENT event, with name, email and number, is sent only
                        // when sendEmailWithQr reports success.
                        if (sendEmailWithQr(keyId, key, guest.getEmail())) {
                            message = new Message();
                            message.putRequestHeader(403);
                            log = new JSONObject();
                            events = new JSONArray();
                            event = new JSONObject();
                            fields = new JSONArray();
                            fields.put(guest.getName());
                            fields.put(guest.getEmail());
                            fields.put(guest.getNumber());
                            event.put("datetime", Common.formatDatetime(new Date()));
                            event.put("QR_EMAIL_AUTOSENT", fields);
                            events.put(event);
                            log.put("addEvents", events);
                            message.putStr(log.toString());
                            Server.get().sendRequest(message, 5000, listener);
                        }
                    }
                    // Second step for this guest, counted whether or not the email went out.
                    guestProcessed++;
                    setProgressValue(100.0 * guestProcessed / (guestApplDataList.size() * 2));
                }
                addLogLine(String.format(Common.getStr("ApplEditTab.ProgressDialog.QR.Finished")));
            }
        }
        catch (Exception e){
            Common.logException(e);
            addLogLine(Common.getStr("GuestMngTab.addRecord.Error.QR"));
        }
    }
    /**
     * Returns false without sending when no image is made, and also when encoding or sending
     * throws, each with its own log line. The JPEG bytes go out as the attachment, and the text
     * comes from the guest binding saved by updateDB.
     */
    private boolean sendEmailWithQr(int keyId, byte[] key, String email){
        BufferedImage image = QrCodeGenerator.generateQrCodeImage(key);
        if (image == null) {
            addLogLine(Common.getStr("GuestMngTab.addRecord.Error.QR"));
            return false;
        }
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            ImageIO.write(image, "jpg", outputStream);
            outputStream.flush();
            byte[] bytes = outputStream.toByteArray();

            String subject = Common.getStr("EMailSender.QrCode.Subject");
            String text = EmailTextGenerator.generateEmailText(keyId);
            EMailSender.sendEMail(subject, text, email, bytes);

            addLogLine(Common.getStr("GuestMngTab.Buttons.QRcode.send.successful"));
            return true;
        } catch (Exception e) {
            addLogLine(Common.getStr("GuestMngTab.Buttons.QRcode.send.notSuccessful"));
            Common.logException(e);
        }
        return false;
    }
    /**
     * Writes one rule binding per rule of the edited application, then the guest binding, then the
     * device bindings and the personal record's start and end times.
     */
    private void updateDB(int keyId, GuestApplData guest) {
        GuestbindingRepo guestbindingRepo = RepositoryProvider.getInstance().getRepository(GuestbindingRepo.class);
        RulebindingRepo rulebindingRepo = RepositoryProvider.getInstance().getRepository(RulebindingRepo.class);
        PersonalRepo personalRepo = RepositoryProvider.getInstance().getRepository(PersonalRepo.class);
        // The pooled connection is released in finally; a failed rule save is only logged and the
        // later steps still run.
        SqlConnection connection = SqlPool.alloc();
        try {
            for (Integer ruleId : applEditor.getData().getRulesIDs()) {
                rulebindingRepo.save(connection, new Rulebinding(keyId, ruleId));
            }
        } catch (SQLException e) {
            Common.logException(e);
        } finally {
            SqlPool.release(connection);
        }

        String lprNumbers = guest.loadCarLprNumbersAsGbLprNumber();
        // The application comment and the person's comment share one comment column, joined by a
        // newline.
        String comment = guest.getApplComment() + "\n" + guest.getPersonComment();
        Guestbinding guestbinding = new Guestbinding(keyId, guest.getPeriodBegin(), guest.getPeriodEnd(), guest.getDocType(),
                guest.getDocName(), guest.getName(), guest.getBirthDate(), "", guest.getDocNumber(), guest.getEmail(),
                comment, lprNumbers, guest.getApplId(), guest.getComeToId());
        guestbindingRepo.save(guestbinding);
        // Runs after the guest binding is saved so that its GUESTBINDINGS query already sees this
        // card; it rebuilds bindings for every card of the application, not only this one.
        qrcodeAddAP(applEditor.getData().getId());
        personalRepo.updateQrStartExpAndAccObjStartEndTime(keyId, guest.getPeriodBegin(), guest.getPeriodEnd());
    }

    /**
     * Binds every card of the application to each DEVICES row whose TYPE is DEVICE.
     */
    private void qrcodeAddAP(int applId){
        SqlConnection connection = SqlPool.alloc();
        ResultSet rs;
        try {
            Set<Integer> devIds = new HashSet<>();
            rs = connection.query("SELECT ID FROM DEVICES WHERE TYPE='DEVICE'");
            while (rs.next()) {
                devIds.add(rs.getInt("ID"));
            }
            Set<Integer> guestIds = new HashSet<>();
            rs = connection.query("SELECT CARD_ID FROM GUESTBINDINGS WHERE APPL_ID=" + applId);
            while (rs.next()) {
                guestIds.add(rs.getInt("CARD_ID"));
            }
            for (Integer guestId : guestIds) {
                // Deleting before creating means a card handled again on a later guest's pass has
                // its bindings replaced rather than added to.
                RepositoryProvider.getInstance().getRepository(DevbindingsRepo.class).deleteAllDevbindingsForEmployee(guestId);
                RepositoryProvider.getInstance().getRepository(DevbindingsRepo.class).createDevbindingsForEmployee(guestId, devIds);
            }
        } catch (SQLException e) {
            Common.logException(e);
        } finally {
            SqlPool.release(connection);
        }
    }
}

package com.zennenia.tc.guestmngtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.cache.Cache;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.Document;
import com.zennenia.tc.db.orm.repository.DevbindingsRepo;
import com.zennenia.tc.db.orm.repository.DocumentRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.docrecog.DocType;
import com.zennenia.tc.guestappl.GuestApplLogger;
import com.zennenia.tc.guestmngtab.qrcode.EmailTextGenerator;
import com.zennenia.tc.guestmngtab.qrcode.QrCodeGenerator;
import com.zennenia.tc.guests.GuestCard;
import com.zennenia.tc.guests.GuestCardsHolder;
import com.zennenia.tc.guests.GuestRecord;
import com.zennenia.tc.guests.GuestRuleBindings;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.sideparam.SideParamValuesEditor;
import com.zennenia.tc.tools.DbCommonRequests;
import com.zennenia.tc.tools.EmpNotifications;
import com.zennenia.tc.tools.PhotoEditPanel;
import com.zennenia.tc.tools.PhotoTools;
import com.zennenia.tc.tools.SyncDb;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.email.EMailSender;
import com.zennenia.tc.users.ActiveUser;
import com.zennenia.tc.users.UsersList;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.imageio.ImageIO;

public class GuestMngTab extends MainWindowTab {
    private final DocumentRepo documentRepo = RepositoryProvider.getInstance().getRepository(DocumentRepo.class);

    private List<Document> documents;

    private Document defaultOtherDocument;

    protected PhotoEditPanel photoEditPanel;

    protected RestrictedField docNumber;
    protected RestrictedField emailField;

    protected SideParamValuesEditor sideParamValuesEditor;

    protected GuestCardsHolder cardsHolder;

    protected GuestCard guestCard = null;

    protected GuestRecord guestRecord = null;

    class RecognizedGuestInformationRecord {
        public final String guestFio;
        public final String docType;
        public final String docSeries;
        public final String docNum;
        public final java.sql.Date birthDate;
        public final String issueBy;
        public final java.sql.Date issueDate;
        public final Image photo;
        public final String lp;

        public final String description;

        public RecognizedGuestInformationRecord(String guestFio, String docType, String docSeries, String docNum, java.sql.Date birthDate, String issueBy, java.sql.Date issueDate, Image photo, String lp, String description) {
            this.guestFio = guestFio;
            this.docType = docType;
            this.docSeries = docSeries;
            this.docNum = docNum;
            this.birthDate = birthDate;
            this.issueBy = issueBy;
            this.issueDate = issueDate;
            this.photo = photo;
            this.lp = lp;
            this.description = description;
        }
    }

    private void sendEmailWithQr() {
        if (emailField.getText().isEmpty()) {
            String errorString = Common.getStr("GuestMngTab.Buttons.QRcode.send.notSuccessful") + " " +
                    Common.getStr("GuestMngTab.Buttons.QRcode.send.notSuccessful.EmailIsEmpty");
            Common.errorNoOwner(errorString);
            return;
        }

        // Only the first key of the card's data item is encoded, so a card with several keys sends
        // the QR for keys.get(0) alone; an empty key list throws here, outside the try block.
        byte[] code = guestCard.getDataItem().keys.get(0).key;
        BufferedImage image = QrCodeGenerator.generateQrCodeImage(code);
        if (image == null) {
            Common.errorNoOwner(Common.getStr("GuestMngTab.addRecord.Error.QR"));
            return;
        }
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            // Runs inside the try so that a settings problem reported by EmpNotifications lands in
            // the catch below, which appends the message only for a SendException.
            EmpNotifications.isValidSettings(EmpNotifications.Type.EMAIL);
            // The image is encoded as JPEG into memory and handed to the mailer as an attachment
            // byte array; nothing is written to disk.
            ImageIO.write(image, "jpg", outputStream);
            outputStream.flush();
            byte[] bytes = outputStream.toByteArray();
            String subject = Common.getStr("EMailSender.QrCode.Subject");
            // тело письма
            String text = EmailTextGenerator.generateEmailText(guestCard.getId());
            // отправка email
            EMailSender.sendEMail(subject, text, emailField.getText(), bytes);
            Common.infoWithIcon(Common.getStr("GuestMngTab.Buttons.QRcode.send.successful"));

            UserLog.log(Common.getStr("UserLog.GuestApplTab.QR.SendEmail.User", guestCard.getGuestName(),
                    emailField.getText(), UsersList.getUserLogin(ActiveUser.getId())));
        } catch (Exception e) {
            String text = Common.getStr("GuestMngTab.Buttons.QRcode.send.notSuccessful");
            // Only a SendException contributes its message to the dialog; any other exception
            // shows the generic text and goes to the log.
            if (e instanceof EmpNotifications.SendException)
                text += e.getMessage();
            Common.errorNoOwner(text);
            Common.logException(e);
        }
    }

    private EmissionTypeChooser.EmissionType getEmissionType() {
        EmissionTypeChooser emissionTypeChooser = new EmissionTypeChooser(MainWindow.get(),
                Common.getStr("EmissionTypeChooser.Title"));
        return emissionTypeChooser.execute();
    }

    private class QrCodeResult {
        private final byte[] qrCode;
        private final int cardId;

        public QrCodeResult(byte[] qrCode, int cardId) {
            this.qrCode = qrCode;
            this.cardId = cardId;
        }

        public byte[] getQrCode() {
            return qrCode;
        }

        public int getCardId() {
            return cardId;
        }
    }

    /**
     * Issues a new QR guest card from one of four sources, checked in fixed priority: application
     * data, then an existing binding, then recognized document data, then a bare name. The first
     * non-null source decides the name, document number, email and which GUESTBINDINGS insert
     * runs.
     */
    private void qrAddingProcess(GuestApplData guestApplData,
                                 GuestData bindData,
                                 String guestName,
                                 String comment,
                                 RecognizedGuestInformationRecord guestInformation) {
        // With no source at all there is nothing to name the card after, so no code is generated
        // and nothing is written.
        if (isAllDataNull(guestApplData, bindData, guestName, guestInformation)) {
            return;
        }

        String resultEmail = "";
        String resultName = determineResultName(guestApplData, bindData, guestInformation, guestName);
        String resultDocNumber = determineResultDocNumber(guestApplData, bindData);

        if (guestApplData != null) {
            resultEmail = guestApplData.getEmail();
        } else if (bindData != null) {
            resultEmail = bindData.getEmail();
        }

        // The black-list check and the server check both run before any code is generated, so a
        // refused guest leaves no card row behind.
        if (!isValidGuestAndServerConnected(resultName, resultDocNumber)) {
            return;
        }

        QrCodeResult qrCodeResult = generateQrCodeAndAddToDb(resultName);
        // -1 is the failure marker from addCodeToDB; the error dialog has already been shown
        // there.
        if (qrCodeResult.getCardId() == -1) {
            return;
        }

        byte[] code = qrCodeResult.getQrCode();
        int cardId = qrCodeResult.getCardId();
        int iExpTime = getDefaultGuestExpirationTime();
        Date now = new Date();
        Timestamp dateCreated = new Timestamp(now.getTime());
        // The expiry is in minutes, hence the 60000L factor; the long literal keeps the product
        // from overflowing int. With the default of 480 minutes the card expires 8 hours after
        // now.
        Timestamp dateExpired = new Timestamp(now.getTime() + iExpTime * 60000L);
        String name = "";

        SqlConnection sqlConnection = null;
        try {
            sqlConnection = SqlPool.alloc();
            if (guestApplData != null) {
                handleResultApplData(sqlConnection, guestApplData, comment, resultEmail, cardId);
                // For an application the validity comes from the application period instead of the
                // default expiry, and these values also feed the later sync and card creation.
                dateCreated = new Timestamp(guestApplData.getPeriodBegin().getTime());
                dateExpired = new Timestamp(guestApplData.getPeriodEnd().getTime());
            } else if (bindData != null) {
                handleResultBindData(sqlConnection, bindData, cardId, dateCreated, dateExpired, resultEmail, comment);
            } else if (guestInformation != null) {
                handleGuestInformation(sqlConnection, guestInformation, guestName, cardId, dateCreated, dateExpired, resultEmail);
            } else if (guestName != null) {
                handleResultNewName(sqlConnection, cardId, dateCreated, dateExpired, guestName, resultEmail);
            }
        } catch (SQLException xE) {
            Common.logException(xE);
        } finally {
            SqlPool.release(sqlConnection);
        }

        syncAndUpdateDatabase(cardId, dateCreated, dateExpired, name);
        // The application number is parsed as an int; a non-numeric number throws
        // NumberFormatException after the database work is already done.
        handleGuestCard(cardId, dateCreated, dateExpired, name, guestApplData != null ? Integer.parseInt(guestApplData.getNumber()) : 0);
        // guestCard must already hold the newly issued card here, because updateUIComponents reads
        // its active record.
        updateUIComponents(code);
        handleGuestPhoto(guestInformation);
        // Binds the new card to every device of type DEVICE so the QR is accepted at all access
        // points.
        qrcodeAddAP(cardId);
        logGuestAddition(cardId, resultName);
    }

    private boolean isAllDataNull(GuestApplData guestApplData, GuestData bindData, String name, RecognizedGuestInformationRecord guestInformation) {
        return guestApplData == null && bindData == null && name == null && guestInformation == null;
    }

    private String determineResultName(GuestApplData guestApplData, GuestData bindData, RecognizedGuestInformationRecord guestInformation, String name) {
        if (guestApplData != null) {
            return guestApplData.getName();
        } else if (bindData != null) {
            return bindData.getName();
        } else if (guestInformation != null) {
            return guestInformation.guestFio;
        }
        return name;
    }

    private String determineResultDocNumber(GuestApplData guestApplData, GuestData bindData) {
        if (guestApplData != null) {
            return guestApplData.getDocNumber();
        } else if (bindData != null) {
            // Series and number are concatenated with no separator, e.g. series "45" and number
            // "123456" give "45123456". A missing series counts as empty.
            String docNumber = bindData.getSeries() != null ? bindData.getSeries() : "";
            if (bindData.getNumber() != null) {
                docNumber += bindData.getNumber();
            }
            return docNumber;
        }
        return "";
    }

    /**
     * checkBlackList returning true means the guest may proceed; false stops the issuing.
     */
    private boolean isValidGuestAndServerConnected(String name, String docNumber) {
        if (!isGuestInBlackList(name, docNumber)) {
            return false;
        }
        return isServerConnected();
    }

    private boolean isGuestInBlackList(String name, String docNumber) {
        return GuestMatchListDialog.checkBlackList(name, docNumber);
    }

    private boolean isServerConnected() {
        return !Server.get().showErrorIfNotConnected();
    }

    private QrCodeResult generateQrCodeAndAddToDb(String name) {
        byte[] code = QrCodeGenerator.generateCodeForQr();
        int iCardId = QrCodeGenerator.addCodeToDB(code, name);
        if (iCardId == -1) {
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
        }
        return new QrCodeResult(code, iCardId);
    }

    private int getDefaultGuestExpirationTime() {
        int expirationTime = Globals.get().getInt("DEF_GUEST_EXPTIME");
        // A zero setting, which is also what an absent value reads as, falls back to 480 minutes.
        return expirationTime != 0 ? expirationTime : 480;
    }

    private <T> T defaultIfNull(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    private void handleResultApplData(SqlConnection connection, GuestApplData guestApplData,
                                      String comment, String email, int cardId) throws SQLException {
        String name = defaultIfNull(guestApplData.getName(), "");
        Timestamp dateCreated = new Timestamp(guestApplData.getPeriodBegin().getTime());
        Timestamp dateExpired = new Timestamp(guestApplData.getPeriodEnd().getTime());
        // The birth date is inlined into the SQL text as a quoted literal, or the bare keyword
        // NULL, because it sits in a %s slot rather than a bound parameter.
        String birthDate = guestApplData.getBirthDate() != null ?
                "'" + guestApplData.getBirthDate().toString() + "'" : "NULL";

        // Date values are formatted into the statement while the other values are bound. The '?'
        // count must match the params array below: 10 placeholders, 10 values, in column order.
        String query = String.format("INSERT INTO GUESTBINDINGS " +
                        "(APPL_ID, CARD_ID, COMETO, DATECRE, DATEEXP, DOCTYPE, " +
                        "NAME, DOCNAME, BIRTHDATE, SERIES, NUMBER, WHOISSUED, " +
                        "WHENISSUED, ADDRESS, COMMENT, LPRNUMBER, TYPE, EMP_ID, EMAIL) " +
                        "VALUES (?, ?, ?, '%s', '%s', ?, " +
                        "?, ?, %s, '', ?, '', " +
                        "NULL, '', ?, ?, 'NORMAL', 0, ?)",
                Common.formatDatetime(dateCreated),
                Common.formatDatetime(dateExpired),
                birthDate);

        Object[] params = {
                guestApplData.getApplId(),
                cardId,
                guestApplData.getComeToId(),
                guestApplData.getDocType(),
                name,
                guestApplData.getDocName(),
                defaultIfNull(guestApplData.getDocNumber(), ""),
                comment,
                guestApplData.loadCarLprNumbersAsGbLprNumber(),
                email
        };

        connection.update(query, params);
        // Must run on the same connection right after the insert so that the last auto id is this
        // binding's id.
        int bindingId = connection.queryLastAutoId("GUESTBINDINGS");
        int guestId = 0;
        // The guest's person row is looked up by application and exact name. An empty name skips
        // the lookup and leaves guestId at 0. If several rows match, the first wins and a warning
        // is logged.
        if (!name.isEmpty()) {
            ResultSet result = connection.query("SELECT ID FROM GSTAPPL_PEOPLE WHERE APPL_ID = ? AND NAME = ?",
                    guestApplData.getApplId(), name);
            if (result.next()) {
                guestId = result.getInt("ID");
            }
            if (result.next()) {
                Common.log("Warning: Found duplicate in sql request 'SELECT ID FROM GSTAPPL_PEOPLE WHERE APPL_ID = "
                        + guestApplData.getApplId() + " AND NAME = '" + name + "'");
            }
        }

        copySideParamValues(guestApplData.getApplId(), bindingId, guestId);
        // Clears the card's existing guest rules in power index 12..14 before copying the
        // application's rules, so the card ends up with exactly the application's set in that
        // range.
        connection.update("DELETE FROM RULEBINDINGS WHERE PERSONAL_ID=" + cardId
                + " AND RULE_ID IN (SELECT ID FROM ACCESSRULES WHERE GUEST=1 AND (POWERIDX BETWEEN 12 AND 14) AND STATUS='AVAILABLE' AND RULETYPE='NORMAL')");
        HashSet<Integer> applRules = DbCommonRequests.readSetFromDb(
                "GSTAPPL_RULEBINDINGS", "APP_ID", guestApplData.getApplId(), "RULE_ID");
        // readSetFromDb may return null; in that case no rules are added, but the deletion above
        // still applies.
        if (applRules != null)
            for (Integer r : applRules)
                connection.update("INSERT INTO RULEBINDINGS (PERSONAL_ID,RULE_ID) VALUES (" + cardId + "," + r + ")");
        // Pushes the rewritten rule bindings for this card to GuestRuleBindings after the database
        // changes.
        GuestRuleBindings.get().syncEmp(cardId);

        GuestApplLogger.insertLogLineToSql(
                new GuestApplLogger.LogLine(new Date(), guestApplData.getApplId(), cardId, 0,
                        guestApplData.getName(), GuestApplLogger.Action.QR_CODE_ISSUED));
    }

    private void handleResultBindData(SqlConnection sqlConnection, GuestData bindData, int cardId, Timestamp dateCreated, Timestamp dateExpired, String email, String comment) throws SQLException {
        List<Object> queryParams = new ArrayList<>();
        StringBuilder sQuery = new StringBuilder("INSERT INTO GUESTBINDINGS " +
                "(APPL_ID, CARD_ID, DATECRE, DATEEXP, DOCTYPE, NAME, DOCNAME, BIRTHDATE, SERIES, NUMBER, WHOISSUED, " +
                "WHENISSUED, ADDRESS, COMMENT, LPRNUMBER, TYPE, EMP_ID, EMAIL) VALUES (?, ?, ?, ?, ");

        queryParams.add(Integer.valueOf(bindData.getApplId()));
        queryParams.add(cardId);
        queryParams.add(dateCreated);
        queryParams.add(dateExpired);

        // Each null value is written as a literal null and consumes no parameter. This keeps the
        // placeholders and queryParams aligned no matter which fields are missing.
        BiConsumer<StringBuilder, Object> appendToQuery = (sb, obj) -> {
            if (obj == null) {
                sb.append("null, ");
            } else {
                sb.append("?, ");
                queryParams.add(obj);
            }
        };

        appendToQuery.accept(sQuery, bindData.getDocType() != null ? bindData.getDocType() : null);
        appendToQuery.accept(sQuery, bindData.getName());
        appendToQuery.accept(sQuery, bindData.getDocName());
        appendToQuery.accept(sQuery, bindData.getBirthdate() != null ? Common.formatDatetime(bindData.getBirthdate()) : null);
        appendToQuery.accept(sQuery, bindData.getSeries());
        appendToQuery.accept(sQuery, bindData.getNumber());
        appendToQuery.accept(sQuery, bindData.getWhoIssued());
        appendToQuery.accept(sQuery, bindData.getWhenIssued() != null ? Common.formatDatetime(bindData.getWhenIssued()) : null);
        appendToQuery.accept(sQuery, bindData.getAddress());
        appendToQuery.accept(sQuery, comment);
        appendToQuery.accept(sQuery, bindData.getLprNumber());

        // TYPE and EMP_ID are fixed literals; email is always bound even when empty.
        sQuery.append("'NORMAL', 0, ?)");
        queryParams.add(email);

        sqlConnection.update(sQuery.toString(), queryParams.toArray());
        // A non-empty id means the data came from an existing binding. Its photo, images and side
        // parameters are copied onto the new binding id, which must be read before any other
        // insert.
        if (!bindData.getId().equals("")) {
            int newId = sqlConnection.queryLastAutoId("GUESTBINDINGS");
            String query = "INSERT INTO GUESTPHOTO (ID, TS, PREVIEW_RASTER, HIRES_RASTER) SELECT "
                    + newId  + ", " + Cache.genTs()
                    + ", PREVIEW_RASTER, HIRES_RASTER FROM GUESTPHOTO WHERE ID = " + bindData.getId();
            sqlConnection.update(query);
            query = "INSERT INTO PERSONALIMG (EMP_ID,GB_ID,ORDER_IDX,NAME,IMGDATA_ID)" +
                    " SELECT NULL," + newId + ", ORDER_IDX, NAME, IMGDATA_ID FROM PERSONALIMG WHERE GB_ID="
                    + bindData.getId();
            sqlConnection.update(query);
            if (SideParamTypesHolder.get().getParamCount(SideParamType.TableId.GUEST_BINDING) > 0) {
                int bindID = bindData.getIdInt();
                // Side parameters are copied only for a positive source id; -1 and 0 are skipped.
                if (bindID != -1 && bindID > 0) {
                    sideParamValuesEditor.load(bindID);
                    sideParamValuesEditor.save(newId);
                }
            }
        }
    }

    private void handleGuestInformation(SqlConnection xSqlConnection, RecognizedGuestInformationRecord guestInformation, String name, int cardId, Timestamp dateCreated, Timestamp dateExpired, String email) throws SQLException {
        List<Object> queryParams = new ArrayList<>();
        StringBuilder sQuery = new StringBuilder("INSERT INTO GUESTBINDINGS " +
                "(CARD_ID, DATECRE, DATEEXP, NAME, DOCTYPE, DOCNAME, BIRTHDATE, SERIES, NUMBER, WHOISSUED, " +
                "WHENISSUED, COMMENT, LPRNUMBER, TYPE, EMP_ID, EMAIL) VALUES (?, ?, ?, ?, ");

        queryParams.add(cardId);
        queryParams.add(dateCreated);
        queryParams.add(dateExpired);
        queryParams.add(name);

        BiConsumer<StringBuilder, Object> appendToQuery = (sb, obj) -> {
            if (obj == null) {
                sb.append("null, ");
            } else {
                sb.append("?, ");
                queryParams.add(obj);
            }
        };

        appendToQuery.accept(sQuery, guestInformation.docType);
        // DOCTYPE gets the raw enum name and DOCNAME its display form. DocType.valueOf throws
        // IllegalArgumentException for a name outside the enum.
        appendToQuery.accept(sQuery, guestInformation.docType != null ? DocType.valueOf(guestInformation.docType).toString() : null);
        appendToQuery.accept(sQuery, guestInformation.birthDate);
        appendToQuery.accept(sQuery, guestInformation.docSeries);
        appendToQuery.accept(sQuery, guestInformation.docNum);
        appendToQuery.accept(sQuery, guestInformation.issueBy);
        appendToQuery.accept(sQuery, guestInformation.issueDate );
        appendToQuery.accept(sQuery, guestInformation.description);
        appendToQuery.accept(sQuery, guestInformation.lp);

        sQuery.append("'NORMAL', 0, ?)");
        queryParams.add(email);

        xSqlConnection.update(sQuery.toString(), queryParams.toArray());
    }

    private void handleResultNewName(SqlConnection sqlConnection, int cardId, Timestamp dateCreated, Timestamp dateExpired, String guestName, String email) throws SQLException {
        boolean visiblePassportRU = documentRepo.isVisibleDocumentInComboBoxes(DocType.PASSPORT_RU);
        // Without a visible Russian passport document type, DOCTYPE is stored as NULL and DOCNAME
        // as an empty string.
        String docType = visiblePassportRU ? DocType.PASSPORT_RU.name() : null;
        String docName = visiblePassportRU ? DocType.PASSPORT_RU.toString() : "";

        String sQuery = "INSERT INTO GUESTBINDINGS (CARD_ID, DATECRE, DATEEXP, DOCTYPE, DOCNAME, NAME, EMAIL) VALUES (?, ?, ?, ?, ?, ?, ?)";
        sqlConnection.update(sQuery, cardId, dateCreated, dateExpired, docType, docName, guestName, email);
    }

    private void syncAndUpdateDatabase(int cardId, Timestamp dateCreated, Timestamp dateExpired, String name) {
        updateQrStartExpAndAccObjStartEndTime(cardId, dateCreated, dateExpired);
        SyncDb.get().requestSync();
        updateCachedData(true);
    }

    private void handleGuestCard(int cardId, Timestamp dateCreated, Timestamp dateExpired, String name, int applNumber) {
        // The previous card's records are cleared before the reference is replaced by the newly
        // issued card.
        if (guestCard != null) {
            guestCard.getRecordsHolder().clear();
        }
        guestCard = cardsHolder.guestCardIssued(cardId, dateCreated, dateExpired, name, applNumber);
    }

    private void updateUIComponents(byte[] code) {
        refreshCardsTable(true, false, false);
        guestRecord = guestCard.getRecordsHolder().getActiveRecord();
        refreshRecordsTable(true);
        updateCachedData(false);
        cardWithQrSelected(code);
    }

    /**
     * The photo is saved only for recognized document data. The face data check on the server runs
     * on every issue.
     */
    private void handleGuestPhoto(RecognizedGuestInformationRecord guestInformation) {
        if (guestInformation != null && guestInformation.photo != null) {
            photoEditPanel.setPhotoTarget(PhotoEditPanel.PhotoTarget.GUEST);
            photoEditPanel.setPhoto(guestInformation.photo);
            photoEditPanel.setPersonalItem(guestCard.getDataItem());
            photoEditPanel.savePhotoToDb();
            photoEditPanel.updatePhotoFromDb(guestCard.getDataItem(), guestRecord, PhotoEditPanel.PhotoTarget.GUEST);
        }
        PhotoTools.checkFaceDataOnServer();
    }

    private void logGuestAddition(int cardId, String resultName) {
        UserLog.logEmp(cardId, Common.getStr("UserLog.guests.add", resultName));
    }

    private void qrcodeAddAP(int cardId) {
        // The connection is allocated before the try block, so an allocation failure escapes this
        // method instead of being logged.
        SqlConnection connection = SqlPool.alloc();
        String sQuery = "SELECT ID FROM DEVICES WHERE TYPE='DEVICE'";
        try {
            Set<Integer> devIds = new HashSet<>();
            ResultSet resultSet = connection.query(sQuery);
            while (resultSet.next()) {
                devIds.add(resultSet.getInt("ID"));
            }
            RepositoryProvider.getInstance().getRepository(DevbindingsRepo.class)
                    .createDevbindingsForEmployee(cardId, devIds);
        } catch (SQLException e) {
            Common.logException(e);
        } finally {
            SqlPool.release(connection);
        }
    }

    private Document getDocumentFromDocumentsByName(final String docName) {
        // Lookup is by exact name. An unknown or unmatched name yields defaultOtherDocument, which
        // may itself be null.
        Optional<Document> optionalDocument = documents.stream().filter(doc -> docName.equals(doc.name)).findFirst();
        return optionalDocument.orElseGet(() -> defaultOtherDocument);
    }

    private Document getNotSelectedDocument() {
        try {
            return new Document(0, DocType.NOT_SELECTED.name(), true, DocType.NOT_SELECTED.toString(), true);
        } catch (IncompleteEntityException e) {
            // IncompleteEntityException is wrapped unchecked; the arguments here are constants, so
            // it signals a broken Document definition rather than user input.
            throw new RuntimeException(e);
        }
    }
}

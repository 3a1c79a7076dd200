package com.zennenia.tc.guestmngtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.Document;
import com.zennenia.tc.docrecog.DocType;
import com.zennenia.tc.docrecog.DocumentAbbyy;
import com.zennenia.tc.docrecog.DocumentContentAI;
import com.zennenia.tc.docrecog.DocumentRegula;
import com.zennenia.tc.docrecog.DocumentSmartId;
import com.zennenia.tc.docrecog.PreScanDialogCommon;
import com.zennenia.tc.docrecog.RecognitionComponents;
import com.zennenia.tc.guestappltab.GuestApplPerson;
import com.zennenia.tc.guests.GuestCard;
import com.zennenia.tc.guests.GuestCardsHolder;
import com.zennenia.tc.guests.GuestRecord;
import com.zennenia.tc.personaltab.AttachedImgPanel;
import com.zennenia.tc.platform.abbyyapi.AbbyyImpl;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.PhotoTools;
import com.zennenia.tc.tools.SyncDb;
import java.awt.Image;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import javax.swing.JPanel;

public class GuestMngTab extends MainWindowTab {
    protected GuestCardsHolder cardsHolder;
    protected GuestCard guestCard = null;
    protected GuestRecord guestRecord = null;

    // Левая нижняя панель
    JPanel xLeftBottomPanel;

    /**
     * Immutable bundle of everything read from the scanned document, passed to the QR emission
     * flow.
     */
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

        public RecognizedGuestInformationRecord(String guestFio, String docType, String docSeries, String docNum,
                                                java.sql.Date birthDate, String issueBy, java.sql.Date issueDate,
                                                Image photo, String lp, String description) {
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

    /**
     * Adds a guest by scanning an identity document with the configured recognition engine,
     * optionally binding it to an application, then writes the binding and selects it.
     */
    private void onAddByScanClick() {
        if (!askToSaveModification(false))
            return;

        // Nothing is scanned while the server is unreachable.
        if (Server.get().showErrorIfNotConnected())
            return;

        // -2 means a QR code is issued instead of a physical card, -1 means cancelled
        EmissionTypeChooser.EmissionType emissionType = getEmissionType();
        int iCardId;
        if (emissionType != null)
            iCardId = (emissionType == EmissionTypeChooser.EmissionType.QR_CODE) ? -2 : selectFreeCard();
        else
            iCardId = -1;

        if (iCardId == -1)
            return;

        String sFio, sDocSer, sDocNum;
        String sDocType, sDesc, sLP, docImageName;
        String sName, sSecName, sSurName;
        String sIssuedBy;
        java.sql.Date birthDate;
        java.sql.Date issueDate;
        Image photo;
        Image docImage;
        sDocType = sFio = sDocSer = sDocNum = sIssuedBy = "";
        sName = sSurName = sSecName = "";
        birthDate = null;
        issueDate = null;
        sDesc = "";
        docImage = photo = null;
        sLP = "";
        docImageName = "";
        // An unset RecognitionEngine defaults to ABBYY; an unknown name makes valueOf throw.
        RecognitionComponents eRecogComponent = RecognitionComponents
                .valueOf(Configuration.get().getValue("RecognitionEngine") == null
                        ? RecognitionComponents.ABBYY.name()
                        : Configuration.get().getValue("RecognitionEngine"));

        if (eRecogComponent == RecognitionComponents.ABBYY) {
            DocumentAbbyy doc = PreScanDialogCommon.executeForAbbyy(MainWindow.get());

            if (doc == null)
                return;

            sDocType = doc.getDocumentType().name();

            // With this engine version a vehicle registration reuses the person fields: passport
            // series and number hold the document ids, color goes into the first name and
            // make/model into the surname, so the built name reads "model color".
            if ((doc.getDocumentType() == DocType.VEHICLEREGISTRATION_RU)
                    && (AbbyyImpl.getVersion() == AbbyyImpl.Version.VERSION_1_5_0)) {
                sIssuedBy = "";
                sDocSer = doc.getFieldByType(DocumentAbbyy.FieldType.PASSPORTSERIES) != null
                        ? doc.getFieldByType(DocumentAbbyy.FieldType.PASSPORTSERIES).getValue()
                        : "";
                sDocNum = doc.getFieldByType(DocumentAbbyy.FieldType.PASSPORTNUMBER) != null
                        ? doc.getFieldByType(DocumentAbbyy.FieldType.PASSPORTNUMBER).getValue()
                        : "";
                sName = doc.getFieldByType(DocumentAbbyy.FieldType.COLOR) != null
                        ? doc.getFieldByType(DocumentAbbyy.FieldType.COLOR).getValue()
                        : "";
                sSurName = doc.getFieldByType(DocumentAbbyy.FieldType.MARKMODEL) != null
                        ? doc.getFieldByType(DocumentAbbyy.FieldType.MARKMODEL).getValue()
                        : "";
                String sBirthDate = doc.getFieldByType(DocumentAbbyy.FieldType.VEHICLEMANUFACTUREYEAR) != null
                        ? doc.getFieldByType(DocumentAbbyy.FieldType.VEHICLEMANUFACTUREYEAR).getValue()
                        : "";
                // Only the year is recognized for a vehicle, so it is padded to a full date string
                // before parsing; a manufacture year of 2010 becomes "2010-00-00" and is stored in
                // the birth date column.
                sBirthDate = ((sBirthDate == null) || sBirthDate.isEmpty()) ? null : sBirthDate + "-00-00";
                birthDate = sBirthDate == null ? null
                        : new java.sql.Date(Common.parseRusDate(sBirthDate).getTime());
                sLP = doc.getFieldByType(DocumentAbbyy.FieldType.REGISTRATIONNUMBER) != null
                        ? doc.getFieldByType(DocumentAbbyy.FieldType.REGISTRATIONNUMBER).getValue()
                        : "";

            } else {
                sLP = "";
                sDocSer = doc.getFieldByType(DocumentAbbyy.FieldType.SERIES) != null
                        ? doc.getFieldByType(DocumentAbbyy.FieldType.SERIES).getValue()
                        : "";
                sDocNum = doc.getFieldByType(DocumentAbbyy.FieldType.NUMBER) != null
                        ? doc.getFieldByType(DocumentAbbyy.FieldType.NUMBER).getValue()
                        : "";
                sName = doc.getFirstName();
                sSurName = doc.getLastName();
                sSecName = doc.getMiddleName();
                // A missing date field falls back to "01.01.1970" rather than null, so the stored
                // date is that day and not empty; only a string the parser rejects gives a null
                // date.
                Date birthDateOld = Common.parseRusDate(
                        doc.getFieldByType(DocumentAbbyy.FieldType.DATEOFBIRTH) != null
                                ? doc.getFieldByType(DocumentAbbyy.FieldType.DATEOFBIRTH).getValue()
                                : "01.01.1970");
                birthDate = birthDateOld == null ? null : new java.sql.Date(birthDateOld.getTime());
                sIssuedBy = doc.getFieldByType(DocumentAbbyy.FieldType.ISSUEDBY) != null
                        ? doc.getFieldByType(DocumentAbbyy.FieldType.ISSUEDBY).getValue()
                        : "";
                Date issueDateOld = Common.parseRusDate(
                        doc.getFieldByType(DocumentAbbyy.FieldType.DATEOFISSUE) != null
                                ? doc.getFieldByType(DocumentAbbyy.FieldType.DATEOFISSUE).getValue()
                                : "01.01.1970");
                issueDate = issueDateOld == null ? null : new java.sql.Date(issueDateOld.getTime());
                photo = doc.getFieldByType(DocumentAbbyy.FieldType.PHOTO) != null
                        ? doc.getFieldByType(DocumentAbbyy.FieldType.PHOTO).getImageValue()
                        : null;
            }
            sDesc = doc.getFieldByType(DocumentAbbyy.FieldType.SPEC_DESCRIPTION) != null
                    ? doc.getFieldByType(DocumentAbbyy.FieldType.SPEC_DESCRIPTION).getValue()
                    : "";
            docImage = doc.getFieldByType(DocumentAbbyy.FieldType.FULLIMAGE) != null
                    ? doc.getFieldByType(DocumentAbbyy.FieldType.FULLIMAGE).getImageValue()
                    : null;
            docImageName = doc.getDocumentType().toString();

        } else if (eRecogComponent == RecognitionComponents.CONTENT_AI) {
            DocumentContentAI doc = PreScanDialogCommon.executeForContentAI(MainWindow.get());

            if (doc == null)
                return;

            sDocType = doc.getDocumentType().name();
            sLP = "";
            sDocSer = doc.getFieldByType(DocumentContentAI.FieldType.SERIES) != null
                    ? doc.getFieldByType(DocumentContentAI.FieldType.SERIES).getValue()
                    : "";
            sDocNum = doc.getFieldByType(DocumentContentAI.FieldType.NUMBER) != null
                    ? doc.getFieldByType(DocumentContentAI.FieldType.NUMBER).getValue()
                    : "";
            sName = doc.getFirstName();
            sSurName = doc.getLastName();
            sSecName = doc.getMiddleName();
            Date birthDateOld = Common.parseRusDate(
                    doc.getFieldByType(DocumentContentAI.FieldType.DATEOFBIRTH) != null
                            ? doc.getFieldByType(DocumentContentAI.FieldType.DATEOFBIRTH).getValue()
                            : "01.01.1970");
            birthDate = birthDateOld == null ? null : new java.sql.Date(birthDateOld.getTime());
            sIssuedBy = doc.getFieldByType(DocumentContentAI.FieldType.ISSUEDBY) != null
                    ? doc.getFieldByType(DocumentContentAI.FieldType.ISSUEDBY).getValue()
                    : "";
            Date issueDateOld = Common.parseRusDate(
                    doc.getFieldByType(DocumentContentAI.FieldType.DATEOFISSUE) != null
                            ? doc.getFieldByType(DocumentContentAI.FieldType.DATEOFISSUE).getValue()
                            : "01.01.1970");
            issueDate = issueDateOld == null ? null : new java.sql.Date(issueDateOld.getTime());
            photo = doc.getFieldByType(DocumentContentAI.FieldType.PHOTO) != null
                    ? doc.getFieldByType(DocumentContentAI.FieldType.PHOTO).getImageValue()
                    : null;
            sDesc = doc.getFieldByType(DocumentContentAI.FieldType.SPEC_DESCRIPTION) != null
                    ? doc.getFieldByType(DocumentContentAI.FieldType.SPEC_DESCRIPTION).getValue()
                    : "";
            docImage = doc.getFieldByType(DocumentContentAI.FieldType.FULLIMAGE) != null
                    ? doc.getFieldByType(DocumentContentAI.FieldType.FULLIMAGE).getImageValue()
                    : null;
            docImageName = doc.getDocumentType().toString();

        } else if (eRecogComponent == RecognitionComponents.COGNITIVE) {
            com.zennenia.tc.docrecog.Document doc = PreScanDialogCommon.executeForCognitive(MainWindow.get());

            if (doc == null)
                return;

            sDocType = doc.getType().name();
            // The Cognitive document exposes fields by position: 1 series, 2 number, 3 first name,
            // 4 surname, 5 middle name, 6 birth date, 7 issue date, 8 issuer. Only series and
            // number are null-checked; the rest are read directly.
            sDocSer = doc.getField(1) != null ? doc.getField(1).getValue() : "";
            sDocNum = doc.getField(2) != null ? doc.getField(2).getValue() : "";
            sName = doc.getField(3).getValue();
            sSecName = doc.getField(5).getValue();
            sSurName = doc.getField(4).getValue();
            Date birthDateOld = Common.parseRusDate(doc.getField(6).getValue());
            birthDate = birthDateOld == null ? null : new java.sql.Date(birthDateOld.getTime());
            sIssuedBy = doc.getField(8).getValue();
            Date issueDateOld = Common.parseRusDate(doc.getField(7).getValue());
            issueDate = issueDateOld == null ? null : new java.sql.Date(issueDateOld.getTime());
            photo = doc.getPersonPhoto();
            // A failure to fetch the full page image is ignored so the guest is still added, just
            // without an attached document image.
            try {
                docImage = doc.getImage() != null ? doc.getImage().getImage() : null;
            } catch (Exception ex) {
            }
            docImageName = doc.getType().toString();

        } else if (eRecogComponent == RecognitionComponents.REGULA) {
            DocumentRegula doc = PreScanDialogCommon.executeForRegula(MainWindow.get());

            if (doc == null)
                return;

            sDocType = doc.getDocType().name();
            // Regula and Smart ID supply no series or license plate, so those stay empty; their
            // number, issuer and description can be null and are turned into empty strings at the
            // insert.
            sDocNum = doc.getFieldByType(DocumentRegula.FieldType.NUMBER);
            docImage = doc.getImage();
            docImageName = doc.getDocType().toString();
            photo = doc.getGraphicFieldImage(DocumentRegula.FieldType.GF_PORTRAIT);
            String str;
            str = doc.getFieldByType(DocumentRegula.FieldType.FIRSTNAME);
            if (str != null)
                sName = str;
            str = doc.getFieldByType(DocumentRegula.FieldType.LASTNAME);
            if (str != null)
                sSurName = str;
            str = doc.getFieldByType(DocumentRegula.FieldType.MIDDLENAME);
            if (str != null)
                sSecName = str;
            sDesc = doc.getFieldByType(DocumentRegula.FieldType.DESCRIPTION);
            String birthDateStr = doc.getFieldByType(DocumentRegula.FieldType.DATEOFBIRTH);
            // Here a missing date string gives a null date, but a string the parser rejects is
            // passed straight to getTime.
            birthDate = birthDateStr == null ? null
                    : new java.sql.Date(Common.parseRusDate(birthDateStr).getTime());
            sIssuedBy = doc.getFieldByType(DocumentRegula.FieldType.AUTHORITY_NAME);
            String issueDateStr = doc.getFieldByType(DocumentRegula.FieldType.ISSUE_DATE);
            issueDate = issueDateStr == null ? null
                    : new java.sql.Date(Common.parseRusDate(issueDateStr).getTime());

        } else if (eRecogComponent == RecognitionComponents.SMART_IDREADER) {
            DocumentSmartId doc = PreScanDialogCommon.executeForSmartId(MainWindow.get());

            if (doc == null)
                return;

            sDocType = doc.getDocType().name();
            Map<DocumentSmartId.TextFieldType, String> fields = doc.getFields();
            sDocNum = fields.get(DocumentSmartId.TextFieldType.NUMBER);
            docImage = doc.getImage();
            docImageName = doc.getDocType().toString();
            photo = doc.getGraphicFieldImage(DocumentSmartId.GraphicFieldType.PHOTO);
            String str;
            str = fields.get(DocumentSmartId.TextFieldType.NAME);
            if (str != null)
                sName = str;
            str = fields.get(DocumentSmartId.TextFieldType.SURNAME);
            if (str != null)
                sSurName = str;
            str = fields.get(DocumentSmartId.TextFieldType.PATRONYMIC);
            if (str != null)
                sSecName = str;
            sDesc = fields.get(DocumentSmartId.TextFieldType.DESCRIPTION);
            String birthDateStr = fields.get(DocumentSmartId.TextFieldType.BIRTHDATE);
            birthDate = birthDateStr == null ? null
                    : new java.sql.Date(Common.parseRusDate(birthDateStr).getTime());
            sIssuedBy = fields.get(DocumentSmartId.TextFieldType.AUTHORITY);
            String issueDateStr = fields.get(DocumentSmartId.TextFieldType.ISSUE_DATE);
            issueDate = issueDateStr == null ? null
                    : new java.sql.Date(Common.parseRusDate(issueDateStr).getTime());
        }

        // The full name is built as surname, first name, middle name, with a single space added
        // only before a non-empty part, so an all-empty scan yields "".
        StringBuilder sb = new StringBuilder();
        sb.append(sSurName);
        if ((sb.length() > 0) && (sName.length() > 0))
            sb.append(" ");
        sb.append(sName);
        if ((sb.length() > 0) && (sSecName.length() > 0))
            sb.append(" ");
        sb.append(sSecName);
        sFio = sb.toString();

        // Only the ABBYY and Content AI paths get a placeholder name when nothing was read; other
        // engines keep the empty name.
        if ((sFio == null || sFio.isEmpty())
                && (eRecogComponent == RecognitionComponents.ABBYY
                        || eRecogComponent == RecognitionComponents.CONTENT_AI)) {
            if (DocType.VEHICLEREGISTRATION_RU.name().equals(sDocType))
                sFio = Common.getStr("Common.Auto");
            else
                sFio = Common.getStr("Common.Emp");
        }

        // From here sName holds the full name and is no longer used as the first name.
        sName = sFio;
        int comeTo = 0;
        GuestApplData foundAppl = null;
        GuestData guestData = null;
        String resultComment = null;

        // When GUEST_REQUIREAPPL is set, a guest can be added only against an application chosen
        // in the search dialog; closing it without a choice aborts the whole add. Otherwise an
        // application is matched by name and document number and may be absent.
        if (sFio != null)
            if (Globals.get().getInt("GUEST_REQUIREAPPL") != 0) {
                String searchFor;
                // The search is seeded with the name, or the document number if no name was read,
                // so the operator sees likely matches at once.
                if (!sFio.trim().isEmpty())
                    searchFor = sFio.trim();
                else if ((sDocNum != null) && !sDocNum.trim().isEmpty())
                    searchFor = sDocNum.trim();
                else
                    searchFor = "";
                GuestSearchDialog xGuestSearchDialog = new GuestSearchDialog(GuestApplPerson.PersonType.NORMAL);
                xGuestSearchDialog.setNewEnabled(false);
                xGuestSearchDialog.setBindEnabled(false);
                xGuestSearchDialog.setInitialInputFieldText(searchFor);
                xGuestSearchDialog.execute();
                foundAppl = xGuestSearchDialog.getResultAppl();
                guestData = xGuestSearchDialog.getResultBind();
                resultComment = xGuestSearchDialog.getResultComment();
                if (foundAppl == null)
                    return;
            } else {
                foundAppl = GuestMatchListDialog.checkAppl(sFio, sDocNum, null);
            }

        int applId = 0;
        String email = null;

        if (foundAppl != null) {
            applId = foundAppl.getApplId();
            comeTo = foundAppl.getComeToId();
            // A negative visit target from the application is stored as 0.
            if (comeTo < 0)
                comeTo = 0;
            // Values taken from the application override the scanned description; the scanned name
            // is replaced only when it is blank.
            sDesc = foundAppl.getApplComment() + "\n" + foundAppl.getPersonComment();
            if (sFio == null)
                sFio = "";
            if (sFio.trim().length() < 1)
                sFio = foundAppl.getName();
            email = foundAppl.getEmail();
        }

        // A QR emission has no physical card, so the card insert and everything after it are
        // skipped and the whole flow is handed to qrAddingProcess.
        if (iCardId == -2) {
            qrAddingProcess(foundAppl, guestData, sFio, resultComment,
                    new RecognizedGuestInformationRecord(sFio, sDocType, sDocSer, sDocNum, birthDate, sIssuedBy,
                            issueDate, photo, sLP, sDesc));
            return;
        } else {
            if (!isCardFree(iCardId)) {
                Common.error(MainWindow.get(), Common.getStr("GuestMngTab.addRecord.Error.GuestCardBecomeInUse"));
                // The card picked earlier can be taken by another workstation while the scan and
                // search dialogs are open, so the emission choice is asked again; choosing QR here
                // still goes on to the card insert below with -2 as the card id, not to the QR
                // branch above.
                emissionType = getEmissionType();
                if (emissionType != null)
                    iCardId = (emissionType == EmissionTypeChooser.EmissionType.QR_CODE) ? -2 : selectFreeCard();
                else
                    iCardId = -1;
                if (iCardId == -1)
                    return;
            }
        }

        // ADD RECORD TO DATABASE
        if (Server.get().showErrorIfNotConnected())
            return;

        // DEF_GUEST_EXPTIME is in minutes; 0 falls back to 480, so a pass created at 09:00 expires
        // at 17:00. An application's period end replaces this expiry entirely.
        int iExpTime = Globals.get().getInt("DEF_GUEST_EXPTIME");
        if (iExpTime == 0)
            iExpTime = 480;
        Date xNow = new Date();
        Timestamp xDateCre = new Timestamp(xNow.getTime());
        Timestamp xDateExp = new Timestamp(xNow.getTime() + iExpTime * 60000L);
        if (foundAppl != null)
            xDateExp = new Timestamp(foundAppl.getPeriodEnd().getTime());

        // NULL columns are avoided for text fields by substituting empty strings below; dates may
        // still be written as null.
        String sQuery = "INSERT INTO GUESTBINDINGS(APPL_ID,CARD_ID,DATECRE,DATEEXP,DOCTYPE,NAME,BIRTHDATE,SERIES,NUMBER,WHOISSUED,LPRNUMBER,WHENISSUED,COMETO,COMMENT,EMAIL) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        SqlConnection xSqlConnection = null;
        int bindingId = -1;

        try {
            xSqlConnection = SqlPool.alloc();
            xSqlConnection.update(sQuery, applId, iCardId, xDateCre, xDateExp, sDocType, sFio, birthDate,
                    sDocSer == null ? "" : sDocSer, sDocNum == null ? "" : sDocNum,
                    sIssuedBy == null ? "" : sIssuedBy, sLP == null ? "" : sLP, issueDate, comeTo,
                    sDesc == null ? "" : sDesc, email == null ? "" : email);
            // If the insert fails, bindingId stays -1 and the photo, image and side parameters
            // below are still stored against -1.
            bindingId = xSqlConnection.queryLastAutoId("GUESTBINDINGS");
            updateEmpExpTime(iCardId, xDateExp);
            updateEmpStartTime(iCardId, xDateCre);
        } catch (SQLException xE) {
            Common.logException(xE);
        } finally {
            SqlPool.release(xSqlConnection);
        }

        int guestId = 0;

        // The application person id is looked up by exact full name, with single quotes doubled
        // inside the SQL literal; no match leaves guestId at 0 and a second match is only logged,
        // with the first row kept.
        if ((sFio != null) && !sFio.isEmpty() && (foundAppl != null)) {
            SqlConnection sqlConnection = SqlPool.alloc();
            try {
                ResultSet result = sqlConnection.query(
                        "SELECT ID FROM GSTAPPL_PEOPLE WHERE APPL_ID = " + foundAppl.getApplId() + " AND NAME = '"
                                + sFio.replace("'", "''") + "'");
                if (result.next()) {
                    guestId = result.getInt("ID");
                }
                if (result.next()) {
                    Common.log("Warning: Found duplicate in sql request 'SELECT ID FROM GSTAPPL_PEOPLE WHERE APPL_ID = "
                            + foundAppl.getApplId() + " AND NAME = '" + sFio + "'");
                }
            } catch (SQLException e) {
                Common.logException(e);
            } finally {
                SqlPool.release(sqlConnection);
            }
        }

        // Side parameters are copied from the application to the new binding and, when found, to
        // the matching person.
        if (foundAppl != null)
            copySideParamValues(foundAppl.getApplId(), bindingId, guestId);

        SyncDb.get().requestSync();
        // The cached records for the current card are cleared so the table reload below reads the
        // new binding from the database.
        if (guestCard != null)
            guestCard.getRecordsHolder().clear();
        if (photo != null)
            PhotoTools.storePhoto(PhotoTools.PhotoTarget.GUEST, bindingId, photo, iCardId);
        // The document page image is attached only when DOCREC_SAVEDOCIMG is positive; the face
        // photo is always stored when present.
        if ((docImage != null) && (Globals.get().getInt("DOCREC_SAVEDOCIMG") > 0))
            AttachedImgPanel.addImage(AttachedImgPanel.AttachObjType.GUEST_BINDING, bindingId, docImage,
                    docImageName);
        PhotoTools.checkFaceDataOnServer();

        // SELECT RECORD
        int applNumber = foundAppl == null ? 0 : Integer.parseInt(foundAppl.getNumber());
        // The issued card becomes the selected one and its new active record is shown, so the
        // operator lands on the guest just added.
        guestCard = cardsHolder.guestCardIssued(iCardId, xDateCre, xDateExp, sFio, applNumber);
        refreshCardsTable(true, false, false);
        guestRecord = guestCard.getRecordsHolder().getActiveRecord();
        refreshRecordsTable(true);
        xLeftBottomPanel.setVisible(true);

        UserLog.logEmp(iCardId, Common.getStr("UserLog.guests.add", sFio));
    }

}

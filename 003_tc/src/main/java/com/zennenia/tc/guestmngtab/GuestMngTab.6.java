package com.zennenia.tc.guestmngtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SQLImage;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.Document;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.docrecog.DocType;
import com.zennenia.tc.guestappltab.GuestApplGuest;
import com.zennenia.tc.guestappltab.GuestApplPerson;
import com.zennenia.tc.guestappltab.GuestApplSearchDialog;
import com.zennenia.tc.guestmngtab.qrcode.QrCodeGenerator;
import com.zennenia.tc.guests.GuestCard;
import com.zennenia.tc.guests.GuestCardsHolder;
import com.zennenia.tc.personal.EmpTools;
import com.zennenia.tc.personal.PersonalSelectionFrame3;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.tools.PhotoEditPanel;
import com.zennenia.tc.tools.PhotoTools;
import com.zennenia.tc.tools.SigurComboBoxTooltips;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.ui_tools.AutoResizingTextScrollArea;
import com.zennenia.tc.unit1.ui.WriteDbOperationDialog;
import com.zennenia.tc.users.ActiveUser;
import com.zennenia.tc.users.UsersList;
import java.awt.image.BufferedImage;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class GuestMngTab extends MainWindowTab {
    protected JRadioButton allCardsButton;
    
    protected JTable guestCardsTable;
    
    protected JScrollPane infoPanelScroll;

    protected int guestEmpSelectedId;

    protected JTextField guestEmpLabel;

    protected RestrictedField guestName;

    protected PhotoEditPanel photoEditPanel;

    protected FlexibleTextField birthDate;

    protected SigurComboBoxTooltips<Document> docType;

    protected RestrictedField docSeries;

    protected RestrictedField docNumber;

    protected FlexibleTextField whenIssued;

    protected RestrictedField lPField;

    protected RestrictedField emailField;

    protected RestrictedField whoIssued;

    protected RestrictedField address;

    protected AutoResizingTextScrollArea guestComment;

    protected JCheckBox birthDateCheck;

    protected JCheckBox whenIssuedCheck;

    protected GuestCardsHolder cardsHolder;

    protected GuestCard guestCard = null;

    protected GuestCardsHolder.Filter cardsFilter = GuestCardsHolder.Filter.ONLY_ACTIVE;

    protected boolean isModified = false;

    protected JPanel qrCodePanel;
    protected JLabel qrCodeLabel;

    JPanel xLeftBottomPanel;

    @Override
    public void onTabCardRead(String sKey, String sUid) {
        byte[] bKey = Common.strToKey(sKey);

        // A card read would change the selection and drop unsaved edits, so it is refused until
        // the data is saved or discarded.
        if (isModified) {
            Common.info(MainWindow.get(), Common.getStr("GuestMngTab.onCardRead.DataModified"));
            return;
        }

        // -1 marks a key that belongs to no employee; it falls through to the "unknown card"
        // message.
        int empId = -1;
        EmpTools.EmpKeyInfo xKeyInfo = EmpTools.getEmpKeyInfo(bKey);
        if (xKeyInfo != null)
            empId = xKeyInfo.empId;

        if (empId != -1) {
            PersonalDataItem xPersonalDataItem;

            xPersonalDataItem = Database.getPersonalDataHolder().getById(empId);

            if (xPersonalDataItem != null) {
                if (!xPersonalDataItem.isGuest()) {
                    Common.info(MainWindow.get(), Common.getStr("GuestMngTab.onCardRead.NotAGuestCard"));
                }
                else {
                    GuestCard xGuestCard = cardsHolder.getById(empId);

                    // The card may be hidden by the "only active" filter: switch to all cards and retry
                    if (xGuestCard == null && cardsFilter == GuestCardsHolder.Filter.ONLY_ACTIVE) {
                        allCardsButton.setSelected(true);
                        cardsFilter = GuestCardsHolder.Filter.ALL;
                        // The cache must be reloaded under the new filter before the table and the
                        // index lookup below can see the inactive card.
                        updateCachedData(false);
                        refreshCardsTable(true, true, true);
                        xGuestCard = cardsHolder.getById(empId);
                    }

                    if (xGuestCard == null) {
                        Common.info(MainWindow.get(), Common.getStr("GuestMngTab.onCardRead.FailedToFindCard"));
                        return;
                    }

                    // The holder's index is used as the table row index, which assumes the table
                    // lists cards in the holder's order.
                    int idx = cardsHolder.indexOf(xGuestCard);

                    guestCardsTable.getSelectionModel().setSelectionInterval(idx, idx);
                    guestCardsTable.scrollRectToVisible(guestCardsTable.getCellRect(idx, 0, true));
                }

                // Any card that resolves to a known person ends here, so the "unknown card"
                // message is shown only for keys with no matching person.
                return;
            }
        }

        Common.info(MainWindow.get(), Common.getStr("GuestMngTab.onCardRead.UnknownCard"));
    }

    /**
     * Writes the database only to access points that are both available and listed in
     * Misc_ApToWriteDbFromGuestTab; an empty setting or an empty intersection does nothing.
     */
    private void onWriteDbToApSubsetClick() {
        String sApToWriteDbFromGuestTab = Configuration.get().getValue("Misc_ApToWriteDbFromGuestTab");
        if (sApToWriteDbFromGuestTab == null || sApToWriteDbFromGuestTab.length() == 0)
            return;

        ApMask apMask = new ApMask();
        try {
            // The mask is filled with the currently available points; failure to read them is
            // reported as a database error.
            apMask.setAllAvailable(false);
        } catch (Exception e) {
            Common.logException(e);
            Common.error(this, Common.getStr("Common.errorAccessingDb"));
            return;
        }

        ApMask guestMask = new ApMask();
        guestMask.parseString(sApToWriteDbFromGuestTab);

        apMask.andWith(guestMask);
        if (apMask.getCount() == 0)
            return;

        WriteDbOperationDialog.executeWriteSubset(MainWindow.get(), apMask);
    }

    /**
     * Picks one ordinary employee (no departments, guests, vehicles or QR holders) to be linked
     * with the guest, and marks the form modified.
     */
    private void onGuestEmpButton() {
        PersonalSelectionFrame3 targetChooser = new PersonalSelectionFrame3(MainWindow.get());

        targetChooser.setTitle(Common.getStr("UserTab.chaEmp"));
        targetChooser.setShowEmptyDeps(false);
        targetChooser.setSelectMult(false);
        targetChooser.setAllowEmps(true);
        targetChooser.setAllowDeps(false);
        targetChooser.setAllowAuto(false);
        targetChooser.setAllowGuest(false);
        targetChooser.setAllowQr(false);

        if (!targetChooser.execute())
            return;

        int targetEmpId = targetChooser.getSingleResult();
        // A non-positive ID means nothing was chosen.
        if (targetEmpId <= 0)
            return;

        PersonalDataItem xTargetItem = Database.getPersonalDataHolder().getById(targetEmpId);
        if (xTargetItem == null)
            return;

        guestEmpSelectedId = targetEmpId;
        guestEmpLabel.setText(xTargetItem.name);

        setModified();
    }

    /**
     * Searches by the entered name and document number joined by a comma, for example "Name,1234".
     */
    private void onGuestDataFillFromBind() {
        String searchText = guestName.getText().trim();
        if (docNumber.getText().trim().length() > 0) {
            if (searchText.length() > 0)
                searchText = searchText + ",";
            searchText = searchText + docNumber.getText().trim();
        }

        GuestSearchDialog xGuestSearchDialog;
        xGuestSearchDialog = new GuestSearchDialog(GuestApplPerson.PersonType.NORMAL);

        xGuestSearchDialog.setNewEnabled(false);
        // Binding to an existing guest without an application is allowed only when applications
        // are not required.
        xGuestSearchDialog.setBindEnabled(Globals.get().getInt("GUEST_REQUIREAPPL") == 0);
        xGuestSearchDialog.setInitialInputFieldText(searchText);

        xGuestSearchDialog.execute();

        GuestApplData resultApplData = xGuestSearchDialog.getResultAppl();
        GuestData resultBindData = xGuestSearchDialog.getResultBind();
        String resultComment = xGuestSearchDialog.getResultComment();

        if (resultApplData == null && resultBindData == null)
            return;

        // Exactly one of the two results is used; the application wins when both are set.
        String resultEmail = resultApplData != null ? resultApplData.getEmail() : resultBindData.getEmail();

        // Application data only fills fields that are still empty, so user input is kept.
        if (resultApplData != null) {
            if (guestName.getText().trim().length() < 1 && resultApplData.getName() != null)
                guestName.setText(resultApplData.getName());

            if (birthDateCheck.isSelected() == false && resultApplData.getBirthDate() != null) {
                birthDate.setValue(Common.dateToStrNoTime(resultApplData.getBirthDate()));
                birthDate.setEnabled(true);
                birthDateCheck.setSelected(true);
            }

            if (docSeries.getText().trim().length() < 1 && docNumber.getText().trim().length() < 1
                    && !docType.getSelectedItem().toString().equals(DocType.OTHER.toString())
                    && resultApplData.getDocNumber() != null
                    || resultApplData.getDocName() != null) {
                if (!resultApplData.getDocType().equals(DocType.OTHER.name()))
                    docType.setSelectedItem(getDocumentFromDocumentsByName(resultApplData.getDocType()));

                if (resultApplData.getDocNumber() != null) {
                    docNumber.setText(resultApplData.getDocNumber());
                }
            }

            String guestCommentString = "";
            try {
                guestCommentString = guestComment.getData();
            } catch (IncompleteEntityException incompleteEntityException) {
                Common.logException("GuestMngTab: comment incompleteEntityException.", incompleteEntityException);
            }

            if (guestCommentString.length() < 1 && resultApplData.getPersonComment() != null)
                guestComment.setData(resultComment);

            if (emailField.getText().trim().length() < 1 && resultApplData.getEmail() != null) {
                emailField.setText(resultEmail);
            }
            lPField.setText(resultApplData.loadCarLprNumbersAsGbLprNumber());
        }
        else if (resultBindData != null) {
            Function<String, String> replaceNull = str -> str != null ? str : "";
            guestName.setText(replaceNull.apply(resultBindData.getName()));

            if (resultBindData.getBirthdate() != null) {
                birthDate.setValue(Common.dateToStrNoTime(resultBindData.getBirthdate()));
                birthDate.setEnabled(true);
                birthDateCheck.setSelected(true);
            }
            else {
                // With no date, the field keeps a placeholder value and is disabled; the unchecked
                // box marks the date as absent.
                birthDate.setValue("01.01.1970");
                birthDate.setEnabled(false);
                birthDateCheck.setSelected(false);
            }

            if (resultBindData.getDocType() != null)
                docType.setSelectedItem(getDocumentFromDocumentsByName(resultBindData.getDocType()));
            else
                docType.setSelectedItem(getDocumentFromDocumentsByName(DocType.PASSPORT.name()));

            docSeries.setText(replaceNull.apply(resultBindData.getSeries()));
            docNumber.setText(replaceNull.apply(resultBindData.getNumber()));

            if (resultBindData.getWhenIssued() != null) {
                whenIssued.setValue(Common.dateToStrNoTime(resultBindData.getWhenIssued()));
                whenIssued.setEnabled(true);
                whenIssuedCheck.setSelected(true);
            }
            else {
                whenIssued.setValue("01.01.1970");
                whenIssued.setEnabled(false);
                whenIssuedCheck.setSelected(false);
            }

            lPField.setText(replaceNull.apply(resultBindData.getLprNumber()));
            whoIssued.setText(replaceNull.apply(resultBindData.getWhoIssued()));
            address.setText(replaceNull.apply(resultBindData.getAddress()));
            guestComment.setData(replaceNull.apply(resultComment));
            emailField.setText(replaceNull.apply(resultEmail));

            boolean isPhoto = false;

            // Bindings with an ID of 0 or less have no stored photo, so the default photo is used.
            int id = resultBindData.getIdInt();
            if (id > 0) {
                SqlConnection xSqlConnection = null;

                try {
                    xSqlConnection = SqlPool.alloc();

                    ResultSet sqlRes;
                    sqlRes = xSqlConnection.query("SELECT HIRES_RASTER FROM GUESTPHOTO WHERE ID=" + id);
                    if (sqlRes.next()) {
                        SQLImage xSQLImage = new SQLImage(sqlRes.getBytes("HIRES_RASTER"));
                        photoEditPanel.changePhoto(xSQLImage.getImage());
                        isPhoto = true;
                    }
                } catch (Exception xE) {
                    Common.logException(xE);
                    Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
                    // On a database error the form is left partly filled and not marked modified.
                    return;
                } finally {
                    // The connection goes back to the pool on every path, including the early
                    // return above.
                    SqlPool.release(xSqlConnection);
                    xSqlConnection = null;
                }
            }

            if (!isPhoto) {
                photoEditPanel.setDefaultPhoto();
            }
        }
        // Marks the form modified whenever either result was applied.
        setModified();
    }

    /**
     * Clears the personal data of the chosen guests in both the bindings and the matching
     * application people, after the user confirms.
     */
    private void onDeletePersonalDataClick() {
        Set<GuestApplGuest> guests = new HashSet<GuestApplGuest>();
        GuestApplSearchDialog dialog = GuestApplSearchDialog.createEditPersonSearchDialog(guests);
        dialog.setTitle(Common.getStr("GuestApplSearchDialog.Title.DelPersonalData"));
        dialog.setBindingsOnlyMode(true);

        // A positive setting suppresses the search dialog's exception report.
        if (Globals.get().getInt("MISC_NO_PA_SEARCH_EXC_REPORT") > 0) {
            dialog.setSupressDialog(true);
        }

        if (dialog.execute() == false)
            return;

        guests = dialog.getGuests();

        // Nothing was selected, so no confirmation is asked.
        if (guests.isEmpty())
            return;

        if (Common.askConfirm(MainWindow.get(),
                Common.getStr("GuestMngTab.PersonalDataDeleteContent"),
                Common.getStr("GuestMngTab.PersonalDataDeleteTitle"),
                true) == false)
            return;

        SqlConnection xSqlConnection1 = null;
        SqlConnection xSqlConnection2 = null;
        String sWhere = "";
        try {
            xSqlConnection1 = SqlPool.alloc();
            xSqlConnection2 = SqlPool.alloc();

            for (GuestApplGuest g : guests) {
                GuestApplPerson p = (GuestApplPerson) g;

                Vector<Object> xQueryParams = new Vector<Object>();
                // With a document number, the stored series and number are matched as one
                // concatenated value; without one, only bindings that have no series and no number
                // are taken.
                if (p.getDocNumber() != null && !p.getDocNumber().isEmpty()) {
                    sWhere = "NAME=? AND "
                            + xSqlConnection1.getConcatStr("SERIES", "NUMBER") + "=?";
                    xQueryParams.add(p.getName());
                    xQueryParams.add(p.getDocNumber());
                }
                else {
                    sWhere = "NAME=? AND (SERIES IS NULL OR SERIES='') AND (NUMBER IS NULL OR NUMBER='')";
                    xQueryParams.add(p.getName());
                }

                // The second connection runs the deletes and updates while this result set is
                // still being read on the first, so the two must stay separate.
                ResultSet xResult = xSqlConnection1.query("SELECT ID,APPL_ID FROM GUESTBINDINGS WHERE " + sWhere,
                        xQueryParams.toArray());
                while (xResult.next()) {
                    int id = xResult.getInt("ID");
                    int applId = xResult.getInt("APPL_ID");

                    // The photo and the guest-only images (those with no EMP_ID) are removed
                    // before the binding is blanked; all use the same binding ID.
                    xSqlConnection2.update("DELETE FROM GUESTPHOTO WHERE ID=" + id);
                    xSqlConnection2.update("DELETE FROM PERSONALIMG WHERE EMP_ID IS NULL AND GB_ID=" + id);

                    // The binding row is kept and only its personal fields are blanked, so records
                    // that point at this ID stay valid; the name becomes the placeholder "(?)" and
                    // the document type resets to passport.
                    xSqlConnection2.update(
                            "UPDATE GUESTBINDINGS SET DOCTYPE='DT_PASSPORT',DOCNAME='',NAME='(?)',BIRTHDATE=NULL,SERIES='',NUMBER='',WHOISSUED='',WHENISSUED=NULL,EMAIL='',ADDRESS=''"
                                    + " WHERE ID="
                                    + id);

                    // An APPL_ID of 0 means the binding has no application, so there is no
                    // GSTAPPL_PEOPLE row to clear.
                    if (applId == 0) {
                        continue;
                    }

                    // Quotes are doubled so that names and numbers cannot break out of the SQL literals
                    String sName = String.valueOf(p.getName()).replace("'", "''");
                    if (p.getDocNumber() != null && !p.getDocNumber().isEmpty()) {
                        sWhere = "NAME='" + sName + "' AND DOCNUMBER='" + p.getDocNumber().replace("'", "''") + "'";
                    }
                    else {
                        sWhere = "NAME='" + sName + "' AND (DOCNUMBER IS NULL OR DOCNUMBER='')";
                    }
                    // Only the application person whose name and document number match the
                    // selected guest is cleared, since one application can list several people.
                    xSqlConnection2.update(
                            "UPDATE GSTAPPL_PEOPLE SET DOCTYPE='DT_PASSPORT',DOCNAME='',DOCNUMBER='',NAME='(?)',BIRTHDATE=NULL,COMMENT='',EMAIL=''"
                                    + " WHERE APPL_ID="
                                    + applId
                                    + " AND "
                                    + sWhere);
                }
            }

            updateCachedData(false);

            refreshCardsTable(true, true, true);

            refreshRecordsTable(true);

            UserLog.log(Common.getStr("UserLog.guests.SomeGuestsPersonalDataDeleted"));

        } catch (SQLException xE) {
            Common.logException(xE);
        } finally {
            SqlPool.release(xSqlConnection1);
            xSqlConnection1 = null;

            SqlPool.release(xSqlConnection2);
            xSqlConnection2 = null;
        }

        // The server's face data is checked after the connections are released, even when the
        // deletion stopped on an SQL error.
        PhotoTools.checkFaceDataOnServer();
    }

    /**
     * Copies side parameter values into a binding. For each binding parameter a match is looked
     * for by type and name, first among the application person's parameters (only when guestId is
     * positive), then among the application's.
     */
    private void copySideParamValues(int applId, int bindingId, int guestId) {

        ArrayList<SideParamType> applParams = SideParamTypesHolder.get()
                .getParamsInOrder(SideParamType.TableId.GUEST_APPL);
        ArrayList<SideParamType> bindingParams = SideParamTypesHolder.get()
                .getParamsInOrder(SideParamType.TableId.GUEST_BINDING);
        ArrayList<SideParamType> appPeopleParams = SideParamTypesHolder.get()
                .getParamsInOrder(SideParamType.TableId.GUEST_APPLPEOPLE);

        for (SideParamType bindingParam : bindingParams) {
            if (bindingParam.getType() == null) {
                continue;
            }

            String value = null;

            if (guestId > 0) {
                for (SideParamType appPeopleParam : appPeopleParams) {
                    if (appPeopleParam.getType() == null) {
                        continue;
                    }

                    // Enum parameters match only when both offer the same set of options, so a
                    // stored option is always valid for the binding.
                    if (appPeopleParam.getType().equals(bindingParam.getType())
                            && appPeopleParam.getName().equals(bindingParam.getName())) {
                        HashSet<String> appTempSet = new HashSet<String>();
                        HashSet<String> bindingTempSet = new HashSet<String>();
                        if (appPeopleParam.getType() == SideParamType.Type.ENUM
                                && bindingParam.getType() == SideParamType.Type.ENUM) {
                            appTempSet.addAll(appPeopleParam.getParams());
                            bindingTempSet.addAll(bindingParam.getParams());
                        }

                        if (SideParamType.Type.ENUM == appPeopleParam.getType() && !appTempSet.equals(bindingTempSet)) {
                            continue;
                        }

                        value = SideParamTypesHolder.get()
                                .getSideparamValue(SideParamType.TableId.GUEST_APPLPEOPLE, guestId,
                                        appPeopleParam.getParamIdx());
                        break;
                    }
                }
                // A non-empty person value wins; an empty or missing one falls through to the
                // application's value.
                if (value != null && !value.isEmpty()) {
                    SideParamTypesHolder.get().storeSideparamValue(SideParamType.TableId.GUEST_BINDING, bindingId,
                            bindingParam.getParamIdx(), value);
                    continue;
                }
            }

            for (SideParamType xApplParam : applParams) {
                if (xApplParam.getType() == null) {
                    continue;
                }

                if (xApplParam.getType().equals(bindingParam.getType())
                        && xApplParam.getName().equals(bindingParam.getName())) {
                    HashSet<String> xApplTempSet = new HashSet<String>();
                    HashSet<String> xBindingTempSet = new HashSet<String>();
                    if (xApplParam.getType() == SideParamType.Type.ENUM && bindingParam.getType() == SideParamType.Type.ENUM) {
                        xApplTempSet.addAll(xApplParam.getParams());
                        xBindingTempSet.addAll(bindingParam.getParams());
                    }

                    if (SideParamType.Type.ENUM == xApplParam.getType() && !xApplTempSet.equals(xBindingTempSet)) {
                        continue;
                    }

                    value = SideParamTypesHolder.get()
                            .getSideparamValue(SideParamType.TableId.GUEST_APPL, applId, xApplParam.getParamIdx());
                    break;
                }
            }

            // Unlike the person value, an empty application value is still stored.
            if (value != null) {
                SideParamTypesHolder.get()
                        .storeSideparamValue(SideParamType.TableId.GUEST_BINDING, bindingId, bindingParam.getParamIdx(), value);
            }
        }
    }

    /**
     * Shows the QR image for the card and hides the lower left panel; the QR panel is visible only
     * to users with the USER_T_GUESTS_QR flag.
     */
    private void cardWithQrSelected(byte[] code) {
        BufferedImage img = QrCodeGenerator.generateQrCodeImage(code);
        if (img == null) {
            Common.errorNoOwner(Common.getStr("GuestMngTab.addRecord.Error.QR"));
            return;
        }
        ImageIcon icon = new ImageIcon(img);
        qrCodeLabel.setIcon(icon);
        qrCodePanel.setVisible(ActiveUser.getFlag("USER_T_GUESTS_QR"));
        xLeftBottomPanel.setVisible(false);
    }

    /**
     * Asks, then replaces the card's keys with one new QR code, reloads data and optionally emails
     * it. Returns true only when a new code was made and shown.
     */
    protected boolean askToGenerateNewQrCode(int id) {
        if (Common.askConfirm(MainWindow.get(), Common.getStr("GuestMngTab.saveChanges.Text.QR"),
                Common.getStr("GuestMngTab.saveChanges.Title"))) {

            // The scroll position is saved because the reloads below rebuild the panel; it is
            // restored at the end.
            int scrollState = infoPanelScroll.getVerticalScrollBar().getValue();
            byte[] code = QrCodeGenerator.regenerateCodeForQr(id);
            if (code == null) {
                Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
                return false;
            }
            // The new code becomes the card's only key.
            guestCard.getDataItem().keys.clear();
            guestCard.getDataItem().keys.add(new PersonalDataItem.CodeKey(code, ""));
            BufferedImage img = QrCodeGenerator.generateQrCodeImage(code);
            if (img == null) {
                Common.errorNoOwner(Common.getStr("GuestMngTab.addRecord.Error.QR"));
                return false;
            }
            ImageIcon icon = new ImageIcon(img);
            qrCodeLabel.setIcon(icon);
            Database.getPersonalDataHolder().updateFromDb();
            refreshRecordsTable(true);
            updateCachedData(true);
            // The code is emailed only when GUEST_QR_CODES_SEND_EMAIL equals 1.
            if (Globals.get().getInt("GUEST_QR_CODES_SEND_EMAIL") == 1) {
                sendEmailWithQr();
            }

            UserLog.log(Common.getStr("UserLog.GuestApplTab.QR.Regenerate.User",
                                      guestCard.getGuestName(),
                                      UsersList.getUserLogin(ActiveUser.getId())));

            infoPanelScroll.getVerticalScrollBar().setValue(scrollState);
            return true;
        }
        return false;
    }
}

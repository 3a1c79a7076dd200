package com.zennenia.tc.guestmngtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.Integration.Suprema.codekeygenerationtool.SupremaCodekeyGenerationTool;
import com.zennenia.tc.Integration.Suprema.codekeygenerationtool.SupremaCodekeyGenerationToolSettingsHolder;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.badges.ui.BadgePreviewDialog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.provider.biotemplates.BioTemplate;
import com.zennenia.tc.db.orm.provider.biotemplates.BioTemplatesProvider;
import com.zennenia.tc.db.orm.repository.DevbindingsRepo;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.guests.GuestCard;
import com.zennenia.tc.guests.GuestCardsHolder;
import com.zennenia.tc.guests.GuestRecord;
import com.zennenia.tc.personal.PersonalSelectionFrame3;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.personaltab.KeySet;
import com.zennenia.tc.rules.GuestRulesSelDialog;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.PhotoEditPanel;
import com.zennenia.tc.tools.PhotoTools;
import com.zennenia.tc.tools.SpnxDatePicker;
import com.zennenia.tc.tools.SpnxTimePicker;
import com.zennenia.tc.tools.SyncDb;
import com.zennenia.tc.users.ActiveUser;
import com.zennenia.tc.users.UsersList;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;

public class GuestMngTab extends MainWindowTab {
  protected boolean hasFocus = false;
  protected JRadioButton  onlyActiveCardsButton;
  protected JCheckBox     onlyGuestCardsBox;
  protected JCheckBox     onlyQrCodesBox;
  protected JTextField    guestCardsFilterField;
  protected JTable        guestCardsTable;
  protected PhotoEditPanel    photoEditPanel;
  protected FlexibleTextField birthDate;
  protected FlexibleTextField whenIssued;
  protected JTextField  comeToLabel;
  protected JButton  empResetButton;
  protected int comeToId;
  protected JTextField rulesLabel;
  
  protected HashSet<Integer>  rulesSet = new HashSet<Integer>();
  
  protected JCheckBox  birthDateCheck;
  protected JCheckBox  whenIssuedCheck;
  protected JTable        recordsTable;
  protected SpnxDatePicker     fromDate;
  protected SpnxDatePicker     toDate;
  protected SpnxTimePicker    fromTime;
  protected SpnxTimePicker    toTime;
  protected GuestCardsHolder      cardsHolder;
  protected GuestCard                 guestCard = null;
  protected GuestRecord               guestRecord = null;
  protected GuestCardsHolder.Filter    cardsFilter = GuestCardsHolder.Filter.ONLY_ACTIVE;
  protected String                guestCardsFilterString = "";
  
  /**
   * The default period is today from midnight to the next midnight; 86400000 ms is 24 hours.
   */
  protected Date                  date1 = Common.truncDate(new Date());
  protected Date                  date2 = new Date(date1.getTime() + 86400000L);
  protected JPanel           qrCodePanel;
  JPanel     xLeftBottomPanel;

  protected boolean       suppressCardSelectionChange = false;
  protected boolean       suppressRecordSelectionChange = false;
  protected boolean         isEditable = false;
  
  
  /**
   * Assumes a record is selected; prints the badge of that record's card only.
   */
  private void onPrintBadgesClick() {
    HashSet<Integer>  xSet = new HashSet<Integer>();
    xSet.add(guestRecord.getCardId());
    BadgePreviewDialog.execute(MainWindow.get(), xSet, false);
  }
  
  private void empChoose() {
    PersonalSelectionFrame3  personalFrame = new PersonalSelectionFrame3(MainWindow.get());

    personalFrame.setSelectMult(false);
    personalFrame.setShowEmptyDeps(false);
    personalFrame.setAllowEmps(true);
    personalFrame.setAllowDeps(false);
    personalFrame.setAllowAuto(false);
    personalFrame.setAllowGuest(false);
    personalFrame.setAllowQr(false);

    if(personalFrame.execute()) { //сюда попадем только если все ок
       int        iSelectedEmpId = personalFrame.getSingleResult();
       PersonalDataItem     xSelectedEmp = Database.getPersonalDataHolder().getById(iSelectedEmpId);
    
      if(xSelectedEmp == null) return;
      if(!xSelectedEmp.isEmp())  return;
      // Re-picking the current employee, matched by name, changes nothing and does not mark the
      // form modified.
      if(xSelectedEmp.name != null && !xSelectedEmp.name.equals(comeToLabel.getText())) {
        comeToId = xSelectedEmp.id;
        setModified();
        comeToLabel.setText(xSelectedEmp.name);
        empResetButton.setEnabled(true);
      }
    }
  }

  private void empReset() {
    // Resetting asks for confirmation only when someone is set; otherwise nothing happens.
    if(comeToId != 0)
    if(Common.askConfirm(MainWindow.get(), Common.getStr("GuestMngTab.GuestPanel.ComeTo.Confirm"))) {
      comeToId = 0;
      setModified();
      comeToLabel.setText(Common.getStr("GuestMngTab.GuestPanel.ComeTo.NotSpecified"));
      empResetButton.setEnabled(false);
    }
  }
  
  private void rulesChoose() {
    if(guestRecord != null) {
      GuestRulesSelDialog frame = new GuestRulesSelDialog(MainWindow.get(), Common.getStr("Rules.RulesChooserFrame.Title"));
      if(frame.execute(rulesSet)) {
        rulesSet = frame.getSelectedRulesIdSet(); //Set<Integer>
        updateRulesField();
        setModified();
      }
    }
  }
  
  private void updateRulesField() {
    // Null and empty sets both show the "not specified" text and skip the database query.
    if(rulesSet == null || rulesSet.size() < 1) {
      rulesLabel.setText(Common.getStr("GuestMngTab.GuestPanel.Rules.NotSpecified"));
      rulesLabel.setToolTipText(null);
      
      return;
    }

    SqlConnection xSqlConnection = null;

    try {
      ResultSet xSqlres;
      
      xSqlConnection = SqlPool.alloc();

      StringBuilder sb = new StringBuilder();
      // Builds a comma list, e.g. {3, 7} gives "3,7" for the IN clause.
      for(int ruleId : rulesSet) {  
        if (!sb.toString().equals("")) sb.append(",");        
        sb.append(ruleId);
      }
      
      // Names come back in database order, not set order; ids with no matching rule are silently
      // omitted from the label.
      xSqlres = xSqlConnection.query("SELECT NAME FROM ACCESSRULES WHERE ID IN (" + sb.toString() + ")");
      sb = new StringBuilder();
      while(xSqlres.next()) {
        if (!sb.toString().equals("")) sb.append(", ");
        sb.append(xSqlres.getString("NAME"));
      }
      rulesLabel.setText(sb.toString());
      rulesLabel.setToolTipText(sb.toString());
    } catch(Exception xE) {
      Common.logException(xE);
      Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
    } finally {
      SqlPool.release(xSqlConnection); xSqlConnection= null;
    }
  }

  @Override
  public final JPanel  getTabPanel()  { 
    return this; 
  }  

  @Override
  public void        onFocusGet() {
    synchronized(this) {
      hasFocus = true;
      updateCachedData(true);
      refreshCardsTable(true, true, true);
    }
  }

  @Override
  public void        onFocusLost() {
    synchronized(this) {
      // Repeated focus-lost events save and dispose cached data only once per focus gain.
      if(hasFocus) {
        hasFocus = false;
        askToSaveModification(true);
        disposeCachedData();
      }
    }
  }
 
  private void updateEmpExpTime(int empId, Date expTime) {

    // With manual expiry enabled, closing a record leaves PERSONAL and PERSONAL_KEYS expiry
    // untouched.
    if (Configuration.get().getValueBoolean("Misc_ManualGuestCardExpTime")) {
      return;
    }

    SqlConnection xSqlConnection = null;
    
    try {
      String  sQuery;
      // Seconds are truncated so the stored expiry matches the minute precision of the pickers.
      String exptimeStr = Common.formatDatetime(Common.truncDateSecs(expTime));
      
      xSqlConnection = SqlPool.alloc();


      // PERSONAL and its keys are updated together so the person and each key share one expiry.
      sQuery = String.format("UPDATE PERSONAL SET EXPTIME='%s' WHERE ID=%d", exptimeStr, empId);      
      xSqlConnection.update(sQuery);
      
      sQuery = String.format("UPDATE PERSONAL_KEYS SET EXPTIME='%s' WHERE EMP_ID=%d", exptimeStr, empId);      
      xSqlConnection.update(sQuery);

     Database.getPersonalDataHolder().updateFromDb(empId);
     MainWindow.get().notifyNeedWriteDb();    
    } catch(Exception xE) {
      Common.logException(xE);
      Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
     } finally {
      SqlPool.release(xSqlConnection); xSqlConnection= null;
    } 
  }

  private void updateEmpStartTime(int empId, Date startTime) {

    SqlConnection xSqlConnection = null;

    try {
      String  sQuery;
      String startTimeStr = Common.formatDatetime(Common.truncDateSecs(startTime));

      xSqlConnection = SqlPool.alloc();


      sQuery = String.format("UPDATE PERSONAL SET START_TIME='%s' WHERE ID=%d", startTimeStr, empId);
      xSqlConnection.update(sQuery);

      sQuery = String.format("UPDATE PERSONAL_KEYS SET START_TIME='%s' WHERE EMP_ID=%d", startTimeStr,  empId);
      xSqlConnection.update(sQuery);

      Database.getPersonalDataHolder().updateFromDb(empId);
      MainWindow.get().notifyNeedWriteDb();
    } catch(Exception xE) {
      Common.logException(xE);
      Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
     } finally {
      SqlPool.release(xSqlConnection); xSqlConnection= null;
    }
  }

  private void generateCodeKeysForCard() throws SQLException {
    try {
      generateCodeKeyIfGuestPhotoOrGuestCardBioTemplateIsPresent_Suprema();

    } catch (IllegalStateException e) {
      Common.logException(e);
    }
  }
  private void generateCodeKeyIfGuestPhotoOrGuestCardBioTemplateIsPresent_Suprema() throws SQLException {
    if (!SupremaCodekeyGenerationTool.isEnabled()) {
      return;
    }

    if (! guestCard.getDataItem().isGuest()) {
      return;
    }

    boolean noPhoto = !photoEditPanel.isPhotoAvailable();
    boolean noBioTemplate = !isSupremaBioTemplateAvailableForItem(guestCard.getDataItem());

    // A code key is generated only when a photo or a Suprema biometric template exists.
    if (noPhoto && noBioTemplate) {
      return;
    }

    SupremaCodekeyGenerationToolSettingsHolder settings = SupremaCodekeyGenerationTool.getSettings();

    CodeKeyDispFormat dispFormat = settings.dispFormatToGenerate();

    KeySet keySet = new KeySet();
    keySet.load(guestCard.getDataItem().id);
    // A key of the configured display format is generated at most once per person.
    if (SupremaCodekeyGenerationTool.isKeyWithRequiredTypeExist(keySet, dispFormat)) {
      return;
    }

    SupremaCodekeyGenerationTool.updateKeySetWithGeneratedItem(keySet, dispFormat);

    // Zero keys are dropped before saving so placeholder entries are not stored as codes.
    keySet.items.removeIf(item -> Common.isKeyZero(item.codekey));

    // The limit of five counts only nonzero keys, since zero keys were removed just above;
    // exceeding it is reported and thrown, and generateCodeKeysForCard logs and swallows that
    // exception.
    if (keySet.items.size() > 5) {
      Common.error(MainWindow.get(), Common.getStr("PersonalTab.KeyGeneration.MoreThanMaxKeysAdded", 5));
      throw new IllegalStateException();
    }

    keySet.saveDiff();
  }
  private boolean isSupremaBioTemplateAvailableForItem(PersonalDataItem item) {
    try {
      List<BioTemplate> supremaBioTemplates =
          BioTemplatesProvider.getInstance().findByEmpIdAndType(item.id, "Readers_Suprema");
      return !supremaBioTemplates.isEmpty();
    } catch (Exception e) {
      Common.logException(e);
    }
    return false;
  }
  private void updateQrStartExpAndAccObjStartEndTime(int iCardId, Date startTime, Date xDateFin) {
    PersonalRepo personalRepo = RepositoryProvider.getInstance().getRepository(PersonalRepo.class);
    personalRepo.updateQrStartExpAndAccObjStartEndTime(iCardId, startTime, xDateFin);
  }

  protected void  closeSelectedRecord() {
    SqlConnection xSqlConnection = null;
             
    if (guestCard.getRecordsHolder().getActiveRecord() == null) onCardsSelectionChanged();

    // If no active record exists, the selection is reloaded first; getActiveRecord() must be
    // non-null after that or the next line throws.
    int iBindingId = guestCard.getRecordsHolder().getActiveRecord().getId();
    int iCardId = guestCard.getRecordsHolder().getActiveRecord().getCardId();
         
    String sQuery = "SELECT NAME,DATEFIN FROM GUESTBINDINGS WHERE ID = " + iBindingId;
    Timestamp   xDateFin = null;
    String name="";
    
    try {
      xSqlConnection = SqlPool.alloc();
      

      ResultSet       xResult = xSqlConnection.query(sQuery);
      // A binding that already has DATEFIN is reported and left alone, so closing twice never
      // moves the end time; the finally block still releases the connection.
      if(xResult.next()) {
        if(xResult.getTimestamp("DATEFIN") != null) {
            Common.error(MainWindow.get(), Common.getStr("GuestMngTab.closeRecord.alreadyClosed"));
            return;   
        }
        name = Common.bytesToStr(xResult.getBytes("NAME"));
      }  
      
      // One timestamp is shared by the binding end, the employee expiry and the in-memory record,
      // so all three agree to the millisecond.
      xDateFin = new Timestamp(new Date().getTime());

      sQuery = "UPDATE GUESTBINDINGS SET DATEFIN = '" + xDateFin + "' WHERE ID = " + iBindingId;
      xSqlConnection.update(sQuery);
      
      // Skipped entirely when Misc_ManualGuestCardExpTime is set, leaving expiry under manual
      // control.
      updateEmpExpTime(iCardId, xDateFin);

      // Only QR-code entries are marked FIRED and lose their device bindings; ordinary guest cards
      // stay active for reuse.
      if (guestCard.getDataItem().getEmpType().equals(PersonalDataItem.EmpType.QR_CODE)) {
        sQuery = "UPDATE PERSONAL SET STATUS='FIRED', FIREDTIME='" + Common.formatDatetime(new Date()) + "' WHERE ID=" + iCardId;
        xSqlConnection.update(sQuery);

        RepositoryProvider.getInstance().getRepository(DevbindingsRepo.class)
                    .deleteAllDevbindingsForEmployee(xSqlConnection, iCardId);

        // Full cache reload, unlike updateEmpExpTime which refreshes a single id.
        Database.getPersonalDataHolder().updateFromDb(); // refresh cached data
      }

      // Removes only guest rules with POWERIDX 12 to 14 that are available and of NORMAL type;
      // other rule bindings of the card survive.
      sQuery = "DELETE FROM RULEBINDINGS WHERE PERSONAL_ID="+ iCardId + " AND RULE_ID IN (" +
              "SELECT ID FROM ACCESSRULES WHERE GUEST=1 AND (POWERIDX BETWEEN 12 AND 14) AND STATUS='AVAILABLE' AND RULETYPE='NORMAL')";
      xSqlConnection.update(sQuery);

      xSqlConnection.update("DELETE FROM BIO_TEMPLATES WHERE EMP_ID = " + iCardId);

    } catch(SQLException xE) {
      // On a database error the code below still runs, so sync, logging and the in-memory DATEFIN
      // update happen even if the close was not stored.
      fireDbAccessError("onCloseRecordClick", xE);
    } finally {   
       SqlPool.release(xSqlConnection); xSqlConnection= null;
    }

    // Sync and face-data check run after the connection is released so it is not held during
    // network work.
    SyncDb.get().requestSync(); // notify server about DB changes

    PhotoTools.checkFaceDataOnServer();
 
    if(guestCard.getDataItem().getEmpType().equals(PersonalDataItem.EmpType.QR_CODE)) {
      UserLog.log(Common.getStr("UserLog.GuestApplTab.QR.Withdraw.User", name, UsersList.getUserLogin(ActiveUser.getId())));
    } else {
      UserLog.logEmp(iCardId, Common.getStr("UserLog.guests.del", name));
    }
    
    // Marks the cached record closed without reloading, then tells the holder which table row's
    // card was taken back.
    guestCard.getRecordsHolder().getActiveRecord().setDateFin(xDateFin);
    cardsHolder.guestCardTaken(guestCardsTable.getSelectedRow());
    refreshCardsTable(false, true, true);
   
  }

  /**
   * The connection check is repeated after the dialogs because the server may drop while the user
   * answers them.
   */
  protected synchronized void  onCloseRecordClick() {
    if(Server.get().showErrorIfNotConnected()) return;
    if(!Common.askConfirm(MainWindow.get(), Common.getStr("GuestMngTab.closeRecord.Text"), Common.getStr("GuestMngTab.closeRecord.Title"))) return;
    // A false answer means unsaved edits were neither saved nor discarded, so the close is
    // abandoned.
    if(!askToSaveModification(false)) return;
    if(Server.get().showErrorIfNotConnected()) return;
    
    closeSelectedRecord();
       
  }

  protected synchronized void  onRefreshClick() {
    if(!askToSaveModification(false)) return;
    updateCachedData(true);
    refreshCardsTable(true, true, true);
  }
  
  /**
   * The flag guards against reentry when updating the table fires selection events again.
   */
  protected synchronized void onCardsSelectionChanged() {
    if(suppressCardSelectionChange) return;
    suppressCardSelectionChange = true;
    GuestCard   xGuestCard = null;
    int        iRow = guestCardsTable.getSelectedRow();
    
    if(iRow != -1) xGuestCard = cardsHolder.getCard(iRow);
    // Pending edits of the previous card are handled before the new card replaces it.
    askToSaveModification(true); //был выбор и он изменился
    selectGuestCard(xGuestCard);
    if(guestCard != null) { //выбрали карту
      Date  xDateCre = guestCard.getDateCre();
      
      // The viewed period is widened to include the card's creation time so its records are not
      // filtered out; it is never narrowed.
      if(xDateCre != null) { //передвинем границы выбранного периода если нужно
        if(date1.after(xDateCre)) { date1 = xDateCre; fromDate.setSelectedDate(date1);  Calendar cal = Common.createCalendar(); cal.setTime(date1); fromTime.setSelectedTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)); }
        if(date2.before(xDateCre)) { date2 = xDateCre; toDate.setSelectedDate(date2);      Calendar cal = Common.createCalendar(); cal.setTime(date2); toTime.setSelectedTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)); }
      }
      guestCard.getRecordsHolder().loadRecords(date1, date2);
      
      // Each record is fetched once after loading; the results are not kept.
      for(int i=0; i<guestCard.getRecordsHolder().getRecordsCount(); i++) {
        guestCard.getRecordsHolder().getRecord(i);
      }
      guestRecord = guestCard.getRecordsHolder().getActiveRecord();
      if (guestCard.getDataItem().isQrCode()) {
        // A QR entry is assumed to have at least one key; the first key's value is shown.
        cardWithQrSelected(guestCard.getDataItem().keys.get(0).key);
      } else {
        xLeftBottomPanel.setVisible(true);
        qrCodePanel.setVisible(false);
      }


    } else {
      // Clearing the record keeps actions like printing and rule editing from acting on a
      // deselected card.
      guestRecord = null;
    }
    refreshRecordsTable(true);
    suppressCardSelectionChange = false;
  }
  
  protected synchronized void onRecordsSelectionChanged() {
    if(suppressRecordSelectionChange) return;
    suppressRecordSelectionChange = true;
    GuestRecord   xRec = null;
    int             iRow = recordsTable.getSelectedRow();
    
    // Table row indexes match the record holder's order one to one.
    if(iRow != -1) xRec = guestCard.getRecordsHolder().getRecord(iRow);
    askToSaveModification(true); //был выбор и он изменился
    selectGuestRecord(xRec);
    updateControlsState();
    updateInfoPanel();
    suppressRecordSelectionChange = false;
  }

  protected synchronized void onCardsSortModeChanged() {
    setCardsSortMode(true);
  }

  protected synchronized void onCardsSortDirChanged() {
    setCardsSortDir(true);
  }

  protected synchronized void onCardsFilterChanged(GuestCardsHolder.Filter  xFilter, String  guestNameCardNumber) {
    askToSaveModification(true); //был выбор и он изменился
    cardsFilter = xFilter;
    guestCardsFilterString = guestNameCardNumber;
    updateCachedData(false);
    refreshCardsTable(true, true, true);
  }

  protected synchronized void filterChanged() {
    GuestCardsHolder.Filter newFilter = null;

    // Exactly one of the two checkboxes being on picks a narrower filter; with both off, newFilter
    // stays null and is passed on as null.
    if (onlyActiveCardsButton.isSelected()) {
      if (onlyGuestCardsBox.isSelected() && onlyQrCodesBox.isSelected()) {
        newFilter = GuestCardsHolder.Filter.ONLY_ACTIVE;
      } else if (onlyGuestCardsBox.isSelected() && !onlyQrCodesBox.isSelected()) {
        newFilter = GuestCardsHolder.Filter.ONLY_ACTIVE_GUEST_CARD;
      } else if (!onlyGuestCardsBox.isSelected() && onlyQrCodesBox.isSelected()) {
        newFilter = GuestCardsHolder.Filter.ONLY_ACTIVE_QR_CODE;
      }
    } else {
      if (onlyGuestCardsBox.isSelected() && onlyQrCodesBox.isSelected()) {
        newFilter = GuestCardsHolder.Filter.ALL;
      } else if (onlyGuestCardsBox.isSelected() && !onlyQrCodesBox.isSelected()) {
        newFilter = GuestCardsHolder.Filter.ALL_CARDS;
      } else if (!onlyGuestCardsBox.isSelected() && onlyQrCodesBox.isSelected()) {
        // In "all" mode the QR-only choice still maps to ONLY_ACTIVE_QR_CODE, the same as in
        // active mode.
        newFilter = GuestCardsHolder.Filter.ONLY_ACTIVE_QR_CODE;
      }
    }
    onCardsFilterChanged(newFilter, guestCardsFilterField.getText().trim());

  }
  
  protected synchronized void  onRefreshRecordsClick() { //обработчик нажатия на кнопку обновления записей
    if(!askToSaveModification(false)) return;
    Date  xDateBeg = null;
    Date  xDateEnd = null;
    boolean bOk = true;

    // The end date is built with the last flag true, unlike the start, so the two bounds are
    // created differently from the same picker inputs.
    xDateBeg = Common.createDate(fromDate.getSelectedDate(), fromTime.getSelectedTimeAsString(), false);
    if(xDateBeg == null) { Common.error(MainWindow.get(), Common.getStr("GuestMngTab.refreshRecords.WrongFromTime")); bOk = false; }
    if(bOk) {
      xDateEnd = Common.createDate(toDate.getSelectedDate(), toTime.getSelectedTimeAsString(), true);
      if(xDateEnd == null) { Common.error(MainWindow.get(), Common.getStr("GuestMngTab.refreshRecords.WrongToTime")); bOk = false; }
    }
      
    if(bOk) { //дата введены нормально, проверим интервал
      // Equal bounds are rejected; the period must have positive length.
      if(!xDateEnd.after(xDateBeg)) {
        Common.error(MainWindow.get(), Common.getStr("GuestMngTab.refreshRecords.WrongPeriod"));
      } else { //все нормально, обновляем
        date1 = xDateBeg;
        date2 = xDateEnd;
        // Assumes a card is selected; date1 and date2 are kept for later card selections.
        guestCard.getRecordsHolder().loadRecords(date1, date2);
        refreshRecordsTable(true);
      }
    }
  }
 
  protected synchronized void onBirthDateCheck() {
    setModified();
    if(birthDateCheck.isSelected()) {
        birthDate.setEnabled(isEditable);
    } else {
        // Unchecking resets the field to the 01.01.1970 placeholder and locks it.
        birthDate.setValue("01.01.1970");
        birthDate.setEnabled(false);
    }
  }

  protected synchronized void onWhenIssuedCheck() {
      setModified();
      // Checking isEnabled too means a disabled checkbox always resets the field, even if it is
      // ticked.
      if(whenIssuedCheck.isEnabled() && whenIssuedCheck.isSelected()) {
          whenIssued.setEnabled(isEditable);
      } else {
          whenIssued.setValue("01.01.1970");
          whenIssued.setEnabled(false);
      }
  }

}

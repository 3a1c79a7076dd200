package com.zennenia.tc.guestmngtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.cache.Cache;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.Document;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.DocumentRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.docrecog.DocType;
import com.zennenia.tc.guestappl.GuestApplLogger;
import com.zennenia.tc.guestappltab.GuestApplPerson;
import com.zennenia.tc.guests.GuestCard;
import com.zennenia.tc.guests.GuestCardsHolder;
import com.zennenia.tc.guests.GuestRecord;
import com.zennenia.tc.guests.GuestRuleBindings;
import com.zennenia.tc.personal.PersonalSelectionFrame3;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.sideparam.SideParamValuesEditor;
import com.zennenia.tc.tools.DbCommonRequests;
import com.zennenia.tc.tools.PhotoTools;
import com.zennenia.tc.tools.SigurComboBoxTooltips;
import com.zennenia.tc.tools.SyncDb;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;
import javax.swing.JPanel;

public class GuestMngTab extends MainWindowTab
{
  private final DocumentRepo documentRepo = RepositoryProvider.getInstance().getRepository(DocumentRepo.class);

  protected SigurComboBoxTooltips<Document> docType;
  protected SideParamValuesEditor sideParamValuesEditor;
  
  protected GuestCardsHolder cardsHolder;
  protected GuestCard guestCard = null;
  protected GuestRecord guestRecord = null;
  
  JPanel xLeftBottomPanel;

  private void onAddRecordClick() {
    if (!askToSaveModification(false))
      return;
    if(Server.get().showErrorIfNotConnected())
      return;
    int iCardId = selectFreeCard();
    if (iCardId == -1)
      return;
    GuestSearchDialog xGuestSearchDialog = new GuestSearchDialog(GuestApplPerson.PersonType.NORMAL);
    xGuestSearchDialog.setNewEnabled(Globals.get().getInt("GUEST_REQUIREAPPL") == 0);
    xGuestSearchDialog.setBindEnabled(Globals.get().getInt("GUEST_REQUIREAPPL") == 0);
    xGuestSearchDialog.execute();
    String resultNewName = xGuestSearchDialog.getResultNewName();
    GuestApplData resultApplData = xGuestSearchDialog.getResultAppl();
    GuestData resultBindData = xGuestSearchDialog.getResultBind();
    String resultComment = xGuestSearchDialog.getResultComment();
    // Nothing was chosen in the dialog (cancelled), so no card is bound.
    if ((resultNewName == null) && (resultApplData == null) && (resultBindData == null))
      return;
    int applNumber = 0;
    String resultEmail = "";

    String resultName = "";
    String resultDocNumber = "";
    if (resultApplData != null) {
      resultName = resultApplData.getName();
      resultDocNumber = resultApplData.getDocNumber();
      resultEmail = resultApplData.getEmail();
    }
    else if (resultBindData != null) {
      resultName = resultBindData.getName();
      resultDocNumber = resultBindData.getSeries();
      resultEmail = resultBindData.getEmail();
      // Series may be null while number is not; it is replaced with an empty string so the number
      // is appended without a "null" prefix, e.g. series "45" and number "123456" give "45123456".
      if (resultDocNumber == null) {
        resultDocNumber = "";
      }
      if (resultBindData.getNumber() != null) {
        resultDocNumber += resultBindData.getNumber();
      }
    }
    else if(resultNewName != null) {
      resultName = resultNewName;
    }

    if (!GuestMatchListDialog.checkBlackList(resultName, resultDocNumber))
      return;

    if(Server.get().showErrorIfNotConnected())
      return;
    String name = "";
    int iExpTime = Globals.get().getInt("DEF_GUEST_EXPTIME");
    // A setting of zero falls back to 480 minutes, so a new guest card expires eight hours after
    // issue.
    if (iExpTime == 0)
      iExpTime = 480;
    Date xNow = new Date();
    Timestamp xDateCre = new Timestamp(xNow.getTime());
    // Minutes are widened to long before converting to milliseconds so a large setting cannot
    // overflow int; 480 gives 28,800,000 ms.
    Timestamp xDateExp = new Timestamp(xNow.getTime() + (long) iExpTime * (60L * 1000L));
    SqlConnection xSqlConnection = null;
    try {
      xSqlConnection = SqlPool.alloc();
      // A card counts as busy while any binding on it has no DATEFIN; this check runs after the
      // dialog, so a card taken in the meantime is refused here.
      ResultSet resultSet = xSqlConnection.query("SELECT ID FROM GUESTBINDINGS WHERE CARD_ID="+iCardId+" AND DATEFIN IS NULL");
      if(resultSet.next()) {
        Common.error(this, Common.getStr("GuestSearchDialog.CardIsUsed"));
        // The finally block still releases the pooled connection on this early return.
        return;
      }
      if (resultNewName != null) {
        name = resultNewName;
        boolean visiblePassportRU = documentRepo.isVisibleDocumentInComboBoxes(DocType.PASSPORT_RU);
        // The new-name path records a Russian passport as document type only when that type is
        // shown in the combo boxes; otherwise the type stays NULL and the name empty.
        final String docType = visiblePassportRU ? DocType.PASSPORT_RU.name() : null;
        final String docName = visiblePassportRU ? DocType.PASSPORT_RU.toString() : "";
        String sQuery = "INSERT INTO GUESTBINDINGS (CARD_ID, DATECRE, DATEEXP, DOCTYPE, DOCNAME, NAME, EMAIL) VALUES (" + iCardId + ", '" + xDateCre + "', '" + xDateExp + "', ?, ?, ?,?)";
        xSqlConnection.update(sQuery, docType, docName, name, resultEmail);
      }
      else if (resultApplData != null) {
        // Throws NumberFormatException if the application number is not numeric; this is not
        // caught by the SQLException handler.
        applNumber = Integer.parseInt(resultApplData.getNumber());
        name = resultApplData.getName();
        if (name == null) {
          name = "";
        }
        // For an application the binding period comes from the application itself, replacing the
        // default now-plus-expiry window; these values also feed the card update after the try
        // block.
        xDateCre = new Timestamp(resultApplData.getPeriodBegin().getTime());
        xDateExp = new Timestamp(resultApplData.getPeriodEnd().getTime());
        String query = String.format("INSERT INTO GUESTBINDINGS (APPL_ID, CARD_ID, COMETO, DATECRE, DATEEXP, DOCTYPE, NAME, DOCNAME, BIRTHDATE, SERIES, NUMBER, WHOISSUED, WHENISSUED, ADDRESS, COMMENT, LPRNUMBER, TYPE, EMP_ID, EMAIL) VALUES (%d,%d,%d,'%s','%s',?,?,?,%s,'',?,'',NULL,'',?,?,'NORMAL',0,?)",
            resultApplData.getApplId(), iCardId, resultApplData.getComeToId(), Common.formatDatetime(xDateCre),
            Common.formatDatetime(xDateExp),
            resultApplData.getBirthDate()!=null?"'"+resultApplData.getBirthDate()+"'":"NULL");
        // Parameters follow the placeholder order in the format string: DOCTYPE, NAME, DOCNAME,
        // NUMBER, COMMENT, LPRNUMBER, EMAIL. Without an explicit type, OTHER is used unless both
        // document name and number are empty, in which case the type stays NULL. DOCNAME is kept
        // only for OTHER or an untyped document.
        xSqlConnection.update(query,
            resultApplData.getDocType()!=null?resultApplData.getDocType():(resultApplData.getDocName().isEmpty()&&resultApplData.getDocNumber().isEmpty()?null:DocType.OTHER.name()),
            resultApplData.getName()!=null?resultApplData.getName():"",
            resultApplData.getDocType()!=null&&!resultApplData.getDocType().equals(DocType.OTHER.name())?"":resultApplData.getDocName(),
            resultApplData.getDocNumber()!=null?resultApplData.getDocNumber():"",
            resultComment,
            resultApplData.loadCarLprNumbersAsGbLprNumber(),
            resultEmail
        );
        // Must be read on the same connection right after the insert so it returns this binding's
        // id.
        int bindingId = xSqlConnection.queryLastAutoId("GUESTBINDINGS");
        int guestId = 0;
        if (name != null && !name.isEmpty()) {
          // A second pooled connection keeps this lookup separate from the main one; its failure
          // is only logged and leaves guestId at 0.
          SqlConnection sqlConnection = SqlPool.alloc();
          try {
            ResultSet result = sqlConnection.query("SELECT ID FROM GSTAPPL_PEOPLE WHERE APPL_ID = " + resultApplData.getApplId() +
                " AND NAME = '" + name.replace("'", "''") + "'");
            if (result.next()) {
              guestId = result.getInt("ID");
            }
            // Only the first matching person is used; a second row is logged as a warning and
            // otherwise ignored.
            if (result.next()) {
              Common.log("Warning: Found duplicate in sql request 'SELECT ID FROM GSTAPPL_PEOPLE WHERE APPL_ID = " +
                  resultApplData.getApplId() + " AND NAME = '" + name + "'");
            }
          } catch (SQLException e) {
            Common.logException(e);
          } finally {
            SqlPool.release(sqlConnection);
          }
        }
        copySideParamValues(resultApplData.getApplId(), bindingId, guestId);
        // Replace the card's normal guest rules with the rules of the application.
        xSqlConnection.update("DELETE FROM RULEBINDINGS WHERE PERSONAL_ID="+iCardId+" AND RULE_ID IN (SELECT ID FROM ACCESSRULES WHERE GUEST=1 AND (POWERIDX BETWEEN 12 AND 14) AND STATUS='AVAILABLE' AND RULETYPE='NORMAL')");
        HashSet<Integer> xApplRules = DbCommonRequests.readSetFromDb("GSTAPPL_RULEBINDINGS", "APP_ID", resultApplData.getApplId(), "RULE_ID");
        // A null set means no rules were read, and the card is then left without the removed guest
        // rules.
        if (xApplRules != null) {
          for (Integer xRule : xApplRules) {
            xSqlConnection.update("INSERT INTO RULEBINDINGS (PERSONAL_ID,RULE_ID) VALUES (" + iCardId + "," + xRule + ")");
          }
        }
        // Runs after the rule rows are rewritten so the synced state includes the application's
        // rules.
        GuestRuleBindings.get().syncEmp(iCardId);
        GuestApplLogger.insertLogLineToSql(
            new GuestApplLogger.LogLine(new Date(),
                resultApplData.getApplId(),
                iCardId,
                0,
                resultApplData.getName(),
                GuestApplLogger.Action.GUEST_BADGE_ISSUE));

      }
      else if (resultBindData != null) {
        name = resultBindData.getName();
        if (name == null) {
          name = "";
        }
        // Collects values in the same order their "?" placeholders are appended; a null field is
        // written as a literal null and adds no parameter, so both must stay in step.
        Vector<Object> queryParams=new Vector<>();
        String sQuery = "INSERT INTO GUESTBINDINGS (CARD_ID, DATECRE, DATEEXP, DOCTYPE, NAME, DOCNAME, BIRTHDATE, SERIES, NUMBER, WHOISSUED, WHENISSUED, ADDRESS, COMMENT, LPRNUMBER, TYPE, EMP_ID, EMAIL) VALUES (";
        sQuery += iCardId + ", '";
        sQuery += xDateCre + "', '";
        sQuery += xDateExp + "', ";
        // The document type is inlined as a quoted literal rather than bound.
        sQuery += (resultBindData.getDocType() == null ? "null" : ("'" + resultBindData.getDocType() + "'"));
        sQuery+= ",? ,";
        queryParams.add(name);
        if (resultBindData.getDocName() == null) {
          sQuery += "null";
        } else {
          sQuery+="?";
          queryParams.add(resultBindData.getDocName());
        }
        sQuery += ", ";
        if (resultBindData.getBirthdate() == null) {
          sQuery += "null, ";
        }
        else {
          sQuery +=  ("'" + Common.formatDatetime(resultBindData.getBirthdate()) + "', ");
        }
        if (resultBindData.getSeries() == null) {
          sQuery += "null";
        } else {
          sQuery+="?";
          queryParams.add(resultBindData.getSeries());
        }
        sQuery += ", ";
        if (resultBindData.getNumber() == null) {
          sQuery += "null";
        } else {
          sQuery+="?";
          queryParams.add(resultBindData.getNumber());
        }
        sQuery += ", ";
        if (resultBindData.getWhoIssued() == null) {
          sQuery += "null";
        } else {
          sQuery+="?";
          queryParams.add(resultBindData.getWhoIssued());
        }
        sQuery += ", ";
        if (resultBindData.getWhenIssued() == null) {
          sQuery += "null, ";
        } else {
          sQuery +=  ("'" + Common.formatDatetime(resultBindData.getWhenIssued()) + "', ");
        }
        if (resultBindData.getAddress() == null) {
          sQuery += "null";
        } else {
          sQuery+="?";
          queryParams.add(resultBindData.getAddress());
        }
        sQuery += ", ";
        // The null test uses the stored binding's comment but binds the dialog's comment, so the
        // dialog comment is dropped when the stored one is null.
        if(resultBindData.getComment() == null) {
          sQuery+="null";
        }else{
          sQuery+="?";
          queryParams.add(resultComment);
        }
        sQuery+=", ";
        if(resultBindData.getLprNumber()==null){
          sQuery+="null";
        }else{
          sQuery+="?";
          queryParams.add(resultBindData.getLprNumber());
        }
        sQuery+=", ";
        sQuery+= "'NORMAL'";
        sQuery+=", ";
        sQuery+=Integer.toString(0);
        sQuery+=", ";
        sQuery+="?";
        queryParams.add(resultEmail);
        sQuery += ")";
        xSqlConnection.update(sQuery,queryParams.toArray());
        // An empty id means the data did not come from a stored binding, so there is no photo,
        // images or side parameters to copy.
        if (!resultBindData.getId().equals("")) {
          // Read right after the insert on the same connection to get the new binding's id.
          int newId = xSqlConnection.queryLastAutoId("GUESTBINDINGS");
          // The photo is copied under the new binding id with a fresh cache timestamp so the cache
          // treats it as new.
          String query = "INSERT INTO GUESTPHOTO (ID, TS, PREVIEW_RASTER, HIRES_RASTER) SELECT " + newId
              + ", " + Cache.genTs() + ", PREVIEW_RASTER, HIRES_RASTER FROM GUESTPHOTO WHERE ID = " + resultBindData.getId();
          xSqlConnection.update(query);

          // Image rows are copied with EMP_ID NULL and GB_ID set to the new binding, reusing the
          // same IMGDATA_ID.
          query = "INSERT INTO PERSONALIMG (EMP_ID,GB_ID,ORDER_IDX,NAME,IMGDATA_ID) SELECT NULL,"+newId+",ORDER_IDX,NAME,IMGDATA_ID FROM PERSONALIMG WHERE GB_ID="+resultBindData.getId();
          xSqlConnection.update(query);

          if (SideParamTypesHolder.get().getParamCount(SideParamType.TableId.GUEST_BINDING) > 0) {
            int iBindID = resultBindData.getIdInt();
            // Side parameters are copied only for a positive source id, by loading from the old
            // binding and saving under the new one.
            if(iBindID != -1 && iBindID > 0){
              sideParamValuesEditor.load(iBindID);
              sideParamValuesEditor.save(newId);
            }
          }
        }
      }
    }
    catch (SQLException xE) {
      Common.logException(xE);
    }
    finally {
      SqlPool.release(xSqlConnection);
    }
    // These run even when the insert failed and only logged an SQLException, so the card times can
    // change without a binding row.
    updateEmpExpTime(iCardId, xDateExp);
    updateEmpStartTime(iCardId, xDateCre);
    SyncDb.get().requestSync();
    PhotoTools.checkFaceDataOnServer();
    // Records of the previously selected card are cleared before it is replaced by the newly
    // issued card.
    if (guestCard != null){
      guestCard.getRecordsHolder().clear();
    }
    guestCard = cardsHolder.guestCardIssued(iCardId, xDateCre, xDateExp, name, applNumber);
    refreshCardsTable(true, false, false);
    guestRecord = guestCard.getRecordsHolder().getActiveRecord();
    refreshRecordsTable(true);
    updateCachedData(true);
    xLeftBottomPanel.setVisible(true);
    UserLog.logEmp(iCardId, Common.getStr("UserLog.guests.add", resultName));
  }

  private void onGiveVisitorQrCodeClick() {
    if (!askToSaveModification(false))
      return;
    if(Server.get().showErrorIfNotConnected())
      return;
    GuestSearchDialog xGuestSearchDialog = new GuestSearchDialog(GuestApplPerson.PersonType.NORMAL);
    xGuestSearchDialog.setNewEnabled(Globals.get().getInt("GUEST_REQUIREAPPL") == 0);
    xGuestSearchDialog.setBindEnabled(Globals.get().getInt("GUEST_REQUIREAPPL") == 0);
    xGuestSearchDialog.execute();
    String resultNewName = xGuestSearchDialog.getResultNewName();
    GuestApplData resultApplData = xGuestSearchDialog.getResultAppl();
    GuestData resultBindData = xGuestSearchDialog.getResultBind();
    String resultComment = xGuestSearchDialog.getResultComment();
    // Null results from a cancelled dialog are passed on as they are; qrAddingProcess receives
    // them all.
    qrAddingProcess(resultApplData,resultBindData,resultNewName,resultComment,null);
  }

  private void onAddRecordEmpClick(){
    int applNumber = 0;
    if(!askToSaveModification(false))
      return;
    if(Server.get().showErrorIfNotConnected())
      return;
    int iCardId=selectFreeCard();
    if(iCardId==-1)
      return;
    String name=null;
    int empId=0,applId=0;
    String empComment=null;

    // When applications are required, the employee must come from an application or an existing
    // binding; otherwise any employee can be picked directly.
    if(Globals.get().getInt("GUEST_REQUIREAPPL")!=0){
      GuestSearchDialog xGuestSearchDialog=new GuestSearchDialog(GuestApplPerson.PersonType.EMP);
      xGuestSearchDialog.setNewEnabled(false);
      xGuestSearchDialog.execute();
      GuestApplData resultApplData =xGuestSearchDialog.getResultAppl();
      GuestData resultBindData =xGuestSearchDialog.getResultBind();
      if((resultApplData==null)&&(resultBindData==null))
        return;
      if(resultApplData!=null){
        name= resultApplData.getName();
        empId= resultApplData.getEmpID();
        applId= resultApplData.getApplId();
        // Throws NumberFormatException if the application number is not numeric.
        applNumber = Integer.parseInt(resultApplData.getNumber());
        GuestApplLogger.insertLogLineToSql(
            new GuestApplLogger.LogLine(new Date(),
                resultApplData.getApplId(),
                iCardId,
                0,
                resultApplData.getName(),
                GuestApplLogger.Action.GUEST_BADGE_ISSUE));
      }
      else if(resultBindData!=null){
        name= resultBindData.getName();
        empId= resultBindData.getEmpID();
        applId= resultBindData.getApplId();
      }
    }
    else {
      final PersonalSelectionFrame3 targetChooser=new PersonalSelectionFrame3(MainWindow.get());
      targetChooser.setTitle(Common.getStr("UserTab.chaEmp"));
      targetChooser.setShowEmptyDeps(false);
      targetChooser.setSelectMult(false);
      targetChooser.setAllowEmps(true);
      targetChooser.setAllowDeps(false);
      targetChooser.setAllowAuto(false);
      targetChooser.setAllowGuest(false);
      targetChooser.setAllowQr(false);
      if(!targetChooser.execute())
        return;
      empId=targetChooser.getSingleResult();
      // A non-positive id means no employee was chosen.
      if(empId<=0)
        return;
      final PersonalDataItem xTargetItem=Database.getPersonalDataHolder().getById(empId);
      if(xTargetItem==null)
        return;
      name=xTargetItem.name;
      SqlConnection xSqlConnection=null;
      try{
        xSqlConnection=SqlPool.alloc();
        ResultSet xResult=xSqlConnection.query("SELECT DESCRIPTION FROM PERSONAL WHERE ID="+empId);
        if(xResult.next())
          empComment=xResult.getString("DESCRIPTION");
      }
      catch(SQLException xE){
        Common.logException(xE);
      }
      finally{
        SqlPool.release(xSqlConnection);
        // Cleared so the later try block starts from a fresh allocation.
        xSqlConnection=null;
      }
    }
    if(Server.get().showErrorIfNotConnected())
      return;
    int iExpTime = Globals.get().getInt("DEF_GUEST_EXPTIME");
    if(iExpTime == 0)
      iExpTime = 480;
    Date xNow = new Date();
    Timestamp xDateCre = new Timestamp(xNow.getTime());
    Timestamp xDateExp = new Timestamp(xNow.getTime() + (long)iExpTime * (60L * 1000L));
    SqlConnection xSqlConnection = null;
    try {
      xSqlConnection = SqlPool.alloc();
      ResultSet resultSet = xSqlConnection.query("SELECT ID FROM GUESTBINDINGS WHERE CARD_ID="+iCardId+" AND DATEFIN IS NULL");
      if(resultSet.next()) {
        Common.error(this, Common.getStr("GuestSearchDialog.CardIsUsed"));
        return;
      }
      // Employee bindings use TYPE 'EMP' and carry EMP_ID; APPL_ID stays 0 when the employee was
      // picked directly.
      String sQuery = "INSERT INTO GUESTBINDINGS (APPL_ID,CARD_ID,DATECRE,DATEEXP,NAME,COMMENT,TYPE,EMP_ID) VALUES ("+applId+","+iCardId+",'"
                      +xDateCre+"','"+xDateExp+"',?,?,'EMP',"+empId+")";
      // A missing employee description is stored as an empty comment, not NULL.
      empComment = empComment == null ? "" : empComment;
      xSqlConnection.update(sQuery, name, empComment);
    }
    catch(SQLException xE){
      Common.logException(xE);
    }
    finally{
      SqlPool.release(xSqlConnection);
    }
    updateEmpExpTime(iCardId, xDateExp);
    updateEmpStartTime(iCardId, xDateCre);
    SyncDb.get().requestSync();
    PhotoTools.checkFaceDataOnServer();
    if (guestCard != null){
      guestCard.getRecordsHolder().clear();
    }
    guestCard = cardsHolder.guestCardIssued(iCardId, xDateCre, xDateExp, name, applNumber);
    refreshCardsTable(true, false, false);
    guestRecord = guestCard.getRecordsHolder().getActiveRecord();
    refreshRecordsTable(true);
    xLeftBottomPanel.setVisible(true);
    StringBuilder xSB=new StringBuilder();
    // The log names the guest together with the employee id, e.g. "Ivanov (employee ID: 42)".
    xSB.append(name).append(" (employee ID: ").append(empId).append(")");
    UserLog.logEmp(iCardId,Common.getStr("UserLog.guests.add",xSB.toString()));
  }

}

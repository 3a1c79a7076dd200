package com.zennenia.tc.guestmngtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.Document;
import com.zennenia.tc.docrecog.DocType;
import com.zennenia.tc.guests.GuestCard;
import com.zennenia.tc.guests.GuestCardsHolder;
import com.zennenia.tc.guests.GuestRecord;
import com.zennenia.tc.guests.GuestRuleBindings;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.sideparam.SideParamValuesEditor;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.FlexDateChooser;
import com.zennenia.tc.tools.PhotoEditPanel;
import com.zennenia.tc.tools.PhotoTools;
import com.zennenia.tc.tools.SigurComboBoxTooltips;
import com.zennenia.tc.tools.SpnxDatePicker;
import com.zennenia.tc.tools.SpnxTimePicker;
import com.zennenia.tc.tools.SyncDb;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.validation.GuestNameTextFieldValidator;
import com.zennenia.tc.ui_tools.AutoResizingTextScrollArea;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

public class GuestMngTab extends MainWindowTab {

	/* Tables and tablemodels */
	

	protected AbstractTableModel guestCardsTableModel;
	/** Scroll panel content on what placed info panels */
	protected JScrollPane infoPanelScroll;

	protected FlexDateChooser ///InfoField
	startDateChooser;
	protected SpnxTimePicker ///InfoField
	startTimeFlexTextField;
	protected FlexDateChooser ///InfoField
	dateExp;
	protected SpnxTimePicker ///InfoField
	timeExp;

	protected FilterableComboBox guestTypeCombo;

	protected int guestEmpSelectedId;
	protected JTextField ///InfoField
	guestEmpLabel;
	protected AutoResizingTextScrollArea ///InfoField
	guestEmpComment;

	protected RestrictedField ///InfoField
	guestName;
	protected GuestNameTextFieldValidator guestNameTextFieldValidator;
	protected PhotoEditPanel ///InfoField
	photoEditPanel;
	protected FlexibleTextField ///InfoField
	birthDate;
	protected SigurComboBoxTooltips<Document> ///InfoField
	docType;
	protected RestrictedField ///InfoField
	docSeries;
	protected RestrictedField ///InfoField
	docNumber;
	protected FlexibleTextField ///InfoField
	whenIssued;

	/** Id of card of employee, guest comes to for. */
	protected int comeToId;
	protected RestrictedField ///InfoField
	lPField;
	protected RestrictedField ///InfoField
	emailField;

	protected HashSet<Integer> ///InfoField
	rulesSet = new HashSet<>();
	protected RestrictedField ///InfoField
	whoIssued;
	protected RestrictedField ///InfoField
	address;
	protected AutoResizingTextScrollArea ///InfoField
	guestComment;
	protected SideParamValuesEditor sideParamValuesEditor;

	protected JButton ///InfoField
	applyButton;
	protected JButton ///InfoField
	cancelButton;

	protected JCheckBox birthDateCheck;
	protected JCheckBox whenIssuedCheck;

	protected GuestInfoData guestData;
	

	protected FilterableComboBox cardsSortMode;
	protected FilterableComboBox cardsSortDir;
	
	/* Selected records table */
	
	protected JTable recordsTable;
	protected AbstractTableModel recordsTableModel;

	/* Selected records period filter */
	protected SpnxDatePicker fromDate;
	protected SpnxDatePicker toDate;
	protected SpnxTimePicker fromTime;
	protected SpnxTimePicker toTime;
	
	
	/* Cached references */
	
	/** Guests table cached data */
	protected GuestCardsHolder cardsHolder;
	protected GuestCard guestCard = null;
	protected GuestRecord guestRecord = null;
	
	 //Filter for guest cards table
	protected GuestCardsHolder.Filter cardsFilter = GuestCardsHolder.Filter.ONLY_ACTIVE;
	 //Filter string for guest cards table
	protected String guestCardsFilterString = "";

	/**
	 * The default record period is today from midnight to midnight plus 86400000 ms (24 h).
	 * refreshCardsTable widens it to include a card's creation date.
	 */
	protected Date date1 = Common.truncDate(new Date()), date2 = new Date(date1.getTime() + 86400000L);

	protected boolean isModified = false;
	protected boolean suppressModificationEvents = false;

	protected boolean suppressCardSelectionChange = false;
	protected boolean suppressRecordSelectionChange = false;

	protected synchronized void onDocTypeChanged() {
		setModified();
		Document doc = (Document) docType.getSelectedItem();
		// The default NOT_SELECTED document clears and locks every document field; whenIssued is
		// reset to the epoch date with its checkbox off, so no issue date is saved.
		if (doc != null && doc.name.equals(DocType.NOT_SELECTED.name()) && doc.isDefault) {
			docSeries.setEditable(false);
			docSeries.setText("");
			docNumber.setEditable(false);
			docNumber.setText("");
			whenIssuedCheck.setEnabled(false);
			whenIssuedCheck.setSelected(false);
			whenIssued.setEnabled(false);
			whenIssued.setValue("01.01.1970");
			whoIssued.setEditable(false);
			whoIssued.setText("");
		} else {
			// Any other document makes the fields follow the combo's editability.
			docSeries.setEditable(docType.isEditable());
			docNumber.setEditable(docType.isEditable());
			whenIssued.setEditable(docType.isEditable());
			whenIssuedCheck.setEnabled(docType.isEditable());
			whoIssued.setEditable(docType.isEditable());
		}
	}

	protected synchronized void onApplyClick() {
		// The scroll position is kept across apply because the commit reloads the info panel; a
		// failed pre-check returns before anything changes.
		int scrollState = infoPanelScroll.getVerticalScrollBar().getValue();
		if (!preCommitChecks()) {
			return;
		}
		commitGuestRecordChanges();
		infoPanelScroll.getVerticalScrollBar().setValue(scrollState);
	}

	protected synchronized void onCancelClick() {
		int scrollState = infoPanelScroll.getVerticalScrollBar().getValue();
		rollbackGuestRecordChanges();
		infoPanelScroll.getVerticalScrollBar().setValue(scrollState);
	}

	protected void commitGuestRecordChanges() {
		if (Server.get().showErrorIfNotConnected()) {
			return;
		}

		if (!guestNameTextFieldValidator.validate(guestName.getText())) {
			Common.error(MainWindow.get(),
					Common.getStr("GuestMngTab.GuestPanel.Error.InvalidName") + " " + guestName.getText().trim());
			return;
		}

		// The modified flag is cleared before the database work, so Apply and Cancel are disabled
		// even if the update then fails.
		setModified(false);

		// An edit reaching a closed record (DATEFIN set) breaks the rule kept by setModified(),
		// which ignores edits on closed records, so it is treated as fatal.
		if (guestRecord.getDateFin() != null) {
			Common.log("Unexpected changes in closed guest record!");
			Common.fatalError(MainWindow.get(), Common.getStr("Common.fatalErrorMessage"));
		}

		SqlConnection xSqlConnection = null;
		// Reads DATEFIN again under a fresh pooled connection, because the cached record can be
		// stale; the UPDATE below only runs when the row exists and is still open (DATEFIN is
		// null).
		String sQuery = "SELECT DATEFIN FROM GUESTBINDINGS WHERE ID = " + guestRecord.getId();
		boolean bOk = false;
		String logChanges = "";
		String oldName = guestData.getName();
		try {

			// Checking if the guest record is still open
			xSqlConnection = SqlPool.alloc();
			ResultSet xResult = xSqlConnection.query(sQuery);
			if (xResult.next() && (xResult.getTimestamp("DATEFIN") == null)) {
				// The guest record is not closed yet
				bOk = true;
			}

			Timestamp xDateExp = new Timestamp(
					Common.createDate(dateExp.getDate(), timeExp.getSelectedTimeAsString(), false).getTime());
			Timestamp xStartDate = new Timestamp(Common
					.createDate(startDateChooser.getDate(), startTimeFlexTextField.getSelectedTimeAsString(), false)
					.getTime());
			GuestType eType = (GuestType) guestTypeCombo.getSelectedItem();

			// When the record is closed or missing, the guest fields are not written, but the
			// photo, rules, side parameters and cached card/record below are still updated.
			if (bOk) {
				logChanges = getGuestRecordChangeLog();
				Document selectedDocument = (Document) docType.getSelectedItem();
				// A document counts as selected unless it is the default NOT_SELECTED entry; a
				// null DOCTYPE is stored otherwise, matching how onDocTypeChanged locks the
				// document fields for that entry.
				boolean isSelected = selectedDocument != null && (!Objects.equals(selectedDocument.name, DocType.NOT_SELECTED.name()) || !selectedDocument.isDefault);
				String sDocType = isSelected ? selectedDocument.name : null;
				String sDocName = isSelected ? selectedDocument.localName : "";
				String sName = guestName.getText();
				// Birth date and issue date go into the SQL as quoted java.sql.Date literals
				// (yyyy-mm-dd) or the bare word null, so they are concatenated rather than bound;
				// only checked boxes produce a date.
				String sBirth = birthDateCheck.isSelected()
						? "'" + new java.sql.Date(Common.strToDateNoTime((String) birthDate.getValue()).getTime()) + "'"
						: "null";
				String sSeries = docSeries.getText();
				String sNumber = docNumber.getText();
				String sWhoIssd = whoIssued.getText();				
				String sWhnIssd = whenIssuedCheck.isSelected() ? "'" + new java.sql.Date(Common
						.strToDateNoTime((String) whenIssued.getValue()).getTime()) + "'" : "null";
				String sAddress = address.getText();
				String sComment = "";
				// The comment comes from the editor that matches the guest type: guestComment for
				// NORMAL, guestEmpComment for EMP. An incomplete entry is logged and an empty
				// comment is saved.
				try {
					sComment = GuestType.NORMAL.equals(eType) ? guestComment.getData() : guestEmpComment.getData();
				} catch (IncompleteEntityException incompleteEntityException) {
					Common.logException("GuestMngTab: comment incompleteEntityException.", incompleteEntityException);
				}
				String sLicensePlate = lPField.getText();
				String sEmail = emailField.getText();
				sQuery = "UPDATE GUESTBINDINGS SET " + " DATEEXP = '" + xDateExp + "'," + "  DATECRE = '" + xStartDate
						+ "', DOCTYPE = ?, DOCNAME = ?, NAME = ?, BIRTHDATE = " + sBirth
						+ ", SERIES = ?, NUMBER = ?, LPRNUMBER  = ?," + 
						" WHOISSUED = ?, WHENISSUED = " + sWhnIssd + ", ADDRESS = ?, COMMENT = ?, " + "COMETO = "
						+ comeToId + ", EMAIL = ?, " + "TYPE = '" + eType.name() + "', " + "EMP_ID = "
						+ guestEmpSelectedId + " " + "WHERE ID = " + guestRecord.getId();
				xSqlConnection.update(sQuery, sDocType, sDocName, sName, sSeries, sNumber, sLicensePlate, sWhoIssd, sAddress,
						sComment, sEmail);
				// QR-code cards keep their keys and only get new start/expiry times, plus a
				// PERSONAL name sync when the name changed; other cards get regenerated code keys
				// and new card validity times.
				if (guestCard.getDataItem().isQrCode()) {
					// Update qrcode expire time and time range for time control of guest
					updateQrStartExpAndAccObjStartEndTime(guestCard.getId(), xStartDate, xDateExp);
					
					// update NAME in PERSONAL table
					if (!sName.equals(guestRecord.getGuestName()))
						xSqlConnection.update("UPDATE PERSONAL SET NAME = ? WHERE ID = ?", sName, guestRecord.getCardId());
				} else { // Not a QR code: regenerate code keys and update the card's validity period
					generateCodeKeysForCard();
					updateEmpExpTime(guestRecord.getCardId(), xDateExp);
					updateEmpStartTime(guestRecord.getCardId(), xStartDate);
				}
			}
			photoEditPanel.savePhotoToDb();
			photoEditPanel.updatePhotoFromDb(guestCard.getDataItem(), guestRecord, PhotoEditPanel.PhotoTarget.GUEST);
			storeRulesSetToDb(guestRecord.getCardId());
			if (SideParamTypesHolder.get().getParamCount(SideParamType.TableId.GUEST_BINDING) > 0) {
				sideParamValuesEditor.save(guestRecord.getId());
			}
			guestCard.setDateCre(xStartDate);
			guestCard.setDateExp(xDateExp);
			// The displayed guest name depends on the type: the typed name for NORMAL, the
			// selected employee label for EMP.
			guestCard.setGuestName(eType == GuestType.NORMAL ? guestName.getText() : guestEmpLabel.getText());
			cardsHolder.guestCardChanged(guestCard);
			guestRecord.setDateExp(xDateExp);
			guestRecord.setGuestName(eType == GuestType.NORMAL ? guestName.getText() : guestEmpLabel.getText());
			refreshCardsTable(true, true, true);

		} catch (SQLException xE) {
			fireDbAccessError("commitGuestRecordChanges", xE);
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		// Sync, face-data check and user log run after the finally block, so they also run when an
		// SQLException was reported above.
		SyncDb.get().requestSync();
		PhotoTools.checkFaceDataOnServer();
		UserLog.logEmp(guestRecord.getCardId(), Common.getStr("UserLog.guests.cha", oldName, logChanges));
	}

	/**
	 * Builds the comma-separated "what changed" text for the user log by comparing the form
	 * against the snapshot in guestData. It must be called before anything is saved, and it does
	 * its own PERSONAL lookup to turn comeToId into a name.
	 */
	private String getGuestRecordChangeLog() {
		StringBuilder changes = new StringBuilder();
		String notDefined = Common.getStr("UserLog.NotDefined");
		Timestamp xDateExp = new Timestamp(
				Common.createDate(dateExp.getDate(), timeExp.getSelectedTimeAsString(), false).getTime());
		Timestamp xStartDate = new Timestamp(Common
				.createDate(startDateChooser.getDate(), startTimeFlexTextField.getSelectedTimeAsString(), false)
				.getTime());
		GuestType eType = (GuestType) guestTypeCombo.getSelectedItem();
		String sComment = "";
		try {
			sComment = GuestType.NORMAL.equals(eType) ? guestComment.getData() : guestEmpComment.getData();
		} catch (IncompleteEntityException incompleteEntityException) {
			Common.logException("GuestMngTab: comment incompleteEntityException.", incompleteEntityException);
		}
		String sDocName = docType.getSelectedItem() != null ? docType.getSelectedItem().toString() : notDefined;
		String comeToName = "";
		SqlConnection sqlConnection = SqlPool.alloc();
		try {
			String query = "SELECT NAME FROM PERSONAL WHERE ID = ?";
			ResultSet sqlResult = sqlConnection.query(query, comeToId);
			comeToName = !sqlResult.next() ? notDefined : sqlResult.getString("NAME");
		} catch (SQLException e) {
			fireDbAccessError("commitGuestRecordChanges", e);
		} finally {
			SqlPool.release(sqlConnection);
			sqlConnection = null;
		}

		if (photoEditPanel.isPhotoModified())
			changes.append(Common.getStr("UserLog.guests.cha.photo")+", ");
		if (!guestData.getDateStart().equals(xStartDate))
			changes.append(Common.getStr("UserLog.guests.cha.startTime", Common.dateToStr(xStartDate))+", ");
		if (!guestData.getDateExp().equals(xDateExp))
			changes.append(Common.getStr("UserLog.guests.cha.expTime", Common.dateToStr(xDateExp))+", ");
		if (!guestData.getGuestType().equals(eType))
			changes.append(Common.getStr("UserLog.guests.cha.guestType", eType.name())+", ");
		if (!guestData.getName().equals(guestName.getText()))
			changes.append(Common.getStr("UserLog.guests.cha.name", guestName.getText())+", ");
		// A checked box with no stored date, or a different day, logs the new date; an unchecked
		// box logs "not defined" only if a date was stored before.
		if (birthDateCheck.isSelected()) {
			if (guestData.getBirthdate() == null
					|| guestData.getBirthdate().getTime() != Common.strToDateNoTime((String) birthDate.getValue()).getTime())
				changes.append(Common.getStr("UserLog.guests.cha.birthDate", birthDate.getText())+", ");
		} else {
			if (guestData.getBirthdate() != null)
				changes.append(Common.getStr("UserLog.guests.cha.birthDate", notDefined)+", ");
		}
		if (!guestData.getDocName().equals(sDocName))
			changes.append(Common.getStr("UserLog.guests.cha.docType", sDocName)+", ");
		if (!guestData.getSeries().equals(docSeries.getText()))
			changes.append(Common.getStr("UserLog.guests.cha.docSeries", docSeries.getText())+", ");
		if (!guestData.getNumber().equals(docNumber.getText()))
			changes.append(Common.getStr("UserLog.guests.cha.docNumber", docNumber.getText())+", ");
		if (whenIssuedCheck.isSelected()) {
			if (guestData.getWhenIssued() == null || guestData.getWhenIssued().getTime() != Common.strToDateNoTime((String) whenIssued.getValue()).getTime())
				changes.append(Common.getStr("UserLog.guests.cha.whenIssued", whenIssued.getText())
						+", ");
		} else {
			if (guestData.getWhenIssued() != null)
				changes.append(Common.getStr("UserLog.guests.cha.whenIssued", notDefined)+", ");
		}
		if (guestData.getComeToId() != comeToId)
			changes.append(Common.getStr("UserLog.guests.cha.comeTo", comeToName)+", ");
		if (!guestData.getRulesSet().equals(rulesSet))
			changes.append(Common.getStr("UserLog.guests.cha.rules")+", ");
		if (!guestData.getLprNumber().equals(lPField.getText()))
			changes.append(Common.getStr("UserLog.guests.cha.lprNumber", lPField.getText())+", ");
		if (!guestData.getEmail().equals(emailField.getText()))
			changes.append(Common.getStr("UserLog.guests.cha.email", emailField.getText())+", ");
		if (!guestData.getWhoIssued().equals(whoIssued.getText()))
			changes.append(Common.getStr("UserLog.guests.cha.whoIssued", whoIssued.getText())+", ");
		if (!guestData.getAddress().equals(address.getText()))
			changes.append(Common.getStr("UserLog.guests.cha.address", address.getText())+", ");
		if (!guestData.getComment().equals(sComment))
			changes.append(Common.getStr("UserLog.guests.cha.comment", sComment)+", ");

		// Drops the trailing ", " left by the last appended item; with no changes the result is an
		// empty string.
		if (changes.length() > 1)
			changes.delete(changes.length()-2, changes.length());

		return changes.toString();
	}

	/**
	 * Replaces the card's guest rule bindings with rulesSet, touching only AVAILABLE NORMAL guest
	 * rules with POWERIDX 12..14. Ids below 1 are ignored. If nothing differs, nothing is written
	 * and no sync is requested.
	 */
	private void storeRulesSetToDb(int cardId) {
		if (cardId < 1)
			return;
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();

			//Список текуших правил в базе
			ArrayList<Integer> oldRules = new ArrayList<Integer>();
			ResultSet xSqlRes = xSqlConnection
					.query("SELECT RULE_ID"+
						" FROM RULEBINDINGS"+
						" INNER JOIN ACCESSRULES ON RULE_ID=ID"+
						" WHERE GUEST=1 AND PERSONAL_ID="+cardId+
						" AND STATUS='AVAILABLE' AND (POWERIDX BETWEEN 12 AND 14) AND RULETYPE='NORMAL'");
			while(xSqlRes.next()) {
				oldRules.add(xSqlRes.getInt("RULE_ID"));
			}
			
			//Вычисляем разницу для удаления и добавления правил 
			ArrayList<Integer> rulesToAdd = new ArrayList<Integer>();
			ArrayList<Integer> rulesToDelete = new ArrayList<Integer>();
			if(rulesSet != null) //Правила на добавление
				for(Integer ruleId : rulesSet)
					if(!oldRules.contains(ruleId))
						rulesToAdd.add(ruleId);
			//Правила на удаление
			for(Integer ruleId : oldRules)
				if(rulesSet == null || !rulesSet.contains(ruleId))
					rulesToDelete.add(ruleId);

			//Если нет изменений, то выходим
			if(rulesToAdd.size() < 1 && rulesToDelete.size() < 1)
				return;
			//Убираем старые правила
			xSqlConnection
					.update( "DELETE FROM RULEBINDINGS WHERE PERSONAL_ID="+cardId+" AND RULE_ID IN (SELECT ID FROM ACCESSRULES WHERE GUEST=1 AND (POWERIDX BETWEEN 12 AND 14) AND STATUS='AVAILABLE' AND RULETYPE='NORMAL')" );
			if(rulesSet != null) //Добавляем новые правила
				for(Integer x : rulesSet)
					xSqlConnection
						.update("INSERT INTO RULEBINDINGS (PERSONAL_ID,RULE_ID) VALUES ("+cardId+","+x+")"); 
			//Синхронизация
			GuestRuleBindings.get().syncEmp(cardId);
		} catch (SQLException xE) {
			fireDbAccessError("storeRulesSetToDb", xE);
			return;
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}
	protected void rollbackGuestRecordChanges() {
		setModified(false);
		loadGuestRecordData();
	}

	/**
	 * The holder re-sorts itself; the table is only repainted here, with no record reload and no
	 * info-panel update.
	 */
	protected void setCardsSortMode(boolean bDoRefresh) {
		cardsHolder.setSortMode((GuestCardsHolder.SortMode)cardsSortMode.getSelectedItem(), bDoRefresh);
		if (bDoRefresh)
			refreshCardsTable(false, false, false);
	}

	protected void setCardsSortDir(boolean bDoRefresh) {
		cardsHolder.setSortDirection((GuestCardsHolder.SortDirection)cardsSortDir.getSelectedItem(), bDoRefresh);
		if (bDoRefresh) {
			refreshCardsTable(false, false, false);
		}
	}

	/**
	 * Marks the form as modified only when events are not suppressed and the record is still open.
	 * This keeps closed records read-only and prevents programmatic loads from enabling Apply.
	 */
	protected synchronized void setModified() {
		if (!suppressModificationEvents && (guestRecord.getDateFin() == null))
			setModified(true);
	}

	/**
	 * The buttons change only on a real transition of the flag, so repeated calls are cheap.
	 */
	protected synchronized void setModified(boolean bValue) {
		if (bValue) {
			if (!isModified) {
				isModified = true;
				applyButton.setEnabled(true);
				cancelButton.setEnabled(true);
			}
		} else {
			if (isModified) {
				isModified = false;
				applyButton.setEnabled(false);
				cancelButton.setEnabled(false);
			}
		}
	}

	/**
	 * Update table data (cache)
	 * 
	 * @param bUpdatePersonal Update personal names from PERSONAL
	 **/
	protected void updateCachedData(boolean bUpdatePersonal) {
		if (cardsHolder == null)
			cardsHolder = new GuestCardsHolder();
		cardsHolder.updateFromDb(cardsFilter, bUpdatePersonal, guestCardsFilterString);
	}

	protected void disposeCachedData() {
		cardsHolder = null;
	}

	/**
	 * The suppress flag stops the selection listener, which fires while the model refreshes, from
	 * re-entering. Nested calls only repaint the table.
	 */
	protected void refreshRecordsTable(boolean bUpdateInfoPanel) {
		if (suppressRecordSelectionChange) {
			recordsTableModel.fireTableDataChanged();
		} else {
			suppressRecordSelectionChange = true;
			recordsTableModel.fireTableDataChanged();
			selectGuestRecord(guestRecord);
			if (bUpdateInfoPanel) {
				updateControlsState();
				updateInfoPanel();
			}
			suppressRecordSelectionChange = false;
		}
	}

	/**
	 * Re-selects the record by its index in the current card's holder and stores the holder's
	 * instance; if the card or record is gone, guestRecord becomes null.
	 */
	protected void selectGuestRecord(GuestRecord xRec) {
		if (guestCard != null) {
			int iIndex = guestCard.getRecordsHolder().indexOf(xRec);
			if (iIndex == -1) {
				xRec = null;
			} else {
				recordsTable.setRowSelectionInterval(iIndex, iIndex);
				xRec = guestCard.getRecordsHolder().getRecord(iIndex);
			}
		} else {
			xRec = null;
		}
		guestRecord = xRec;
	}

	/**
	 * Same re-entrancy guard as refreshRecordsTable, for the card table. Loading records first
	 * stretches date1/date2 and the period pickers so the card's creation time falls inside the
	 * range. For example, a card created yesterday at 15:30 moves date1 and fromTime to that
	 * moment.
	 */
	protected void refreshCardsTable(boolean bLoadRecords, boolean bRefreshRecords, boolean bUpdateInfoPanel) {
		if (suppressCardSelectionChange) {
			guestCardsTableModel.fireTableDataChanged();
		} else {
			suppressCardSelectionChange = true;
			guestCardsTableModel.fireTableDataChanged();
			selectGuestCard(guestCard);
			if ((guestCard != null) && bLoadRecords) {
				Date xDateCre = guestCard.getDateCre();
				// Only widens the range and never narrows it, so a user-chosen wider period is
				// kept.
				if ((xDateCre != null) && date1.after(xDateCre)) {
					date1 = xDateCre;
					fromDate.setSelectedDate(date1);
					Calendar cal = Common.createCalendar();
					cal.setTime(date1);
					fromTime.setSelectedTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
				}
				if ((xDateCre != null) && date2.before(xDateCre)) {
					date2 = xDateCre;
					toDate.setSelectedDate(date2);
					Calendar cal = Common.createCalendar();
					cal.setTime(date2);
					toTime.setSelectedTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
				}

				guestCard.getRecordsHolder().loadRecords(date1, date2);
			}
			if (bRefreshRecords) {
				refreshRecordsTable(bUpdateInfoPanel);
			}
			suppressCardSelectionChange = false;
		}
	}


	/**
	 * Guest kind: NORMAL uses the typed name and guest comment, EMP uses the employee label and
	 * employee comment. The display text comes from localized strings keyed by the constant name.
	 */
	public enum GuestType {
		NORMAL,
		EMP;
		
		@Override
		public String toString() {
			return Common.getStr("GuestMngTab.GuestType."+this.name());
		}
	};
}

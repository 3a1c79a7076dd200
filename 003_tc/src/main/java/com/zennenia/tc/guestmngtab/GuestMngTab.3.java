package com.zennenia.tc.guestmngtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.Document;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.DocumentRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.docrecog.DocType;
import com.zennenia.tc.guests.GuestCard;
import com.zennenia.tc.guests.GuestCardsHolder;
import com.zennenia.tc.guests.GuestRecord;
import com.zennenia.tc.personal.PersonalDataFilter;
import com.zennenia.tc.personal.PersonalSelectionFrame3;
import com.zennenia.tc.personaltab.AttachedImgPanel;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.sideparam.SideParamValuesEditor;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.FlexDateChooser;
import com.zennenia.tc.tools.PhotoEditPanel;
import com.zennenia.tc.tools.SigurComboBoxTooltips;
import com.zennenia.tc.tools.SpnxTimePicker;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.ui_tools.AutoResizingTextScrollArea;
import com.zennenia.tc.users.ActiveUser;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

public class GuestMngTab extends MainWindowTab {

	private final DocumentRepo documentRepo = RepositoryProvider.getInstance().getRepository(DocumentRepo.class);
	private List<Document> documents;
	private Document defaultOtherDocument;
	protected ToolButton closeRecordButton;
	protected JTable guestCardsTable;
	protected JPanel infoPanel;
	protected FlexDateChooser startDateChooser;
	protected SpnxTimePicker startTimeFlexTextField;
	protected JTextField startDateLabel;
	protected FlexDateChooser dateExp;
	protected SpnxTimePicker timeExp;
	protected JTextField dateExpClosed;
	protected FilterableComboBox guestTypeCombo;
	protected JButton chaGuestEmpButton;
	protected int guestEmpSelectedId;
	protected JTextField guestEmpLabel;
	protected AutoResizingTextScrollArea guestEmpComment;
	protected RestrictedField guestName;
	protected JButton guestSearchButton;
	protected PhotoEditPanel photoEditPanel;
	protected FlexibleTextField birthDate;
	protected SigurComboBoxTooltips<Document> docType;
	protected RestrictedField docSeries;
	protected RestrictedField docNumber;
	protected FlexibleTextField whenIssued;
	protected JTextField comeToLabel;
	protected JButton empChooseButton;
	protected JButton empResetButton;
	protected int comeToId;
	protected JPanel rulesPanel;
	protected RestrictedField lPField;
	protected RestrictedField emailField;
	protected HashSet<Integer> rulesSet = new HashSet<>();
	protected RestrictedField whoIssued;
	protected RestrictedField address;
	protected AutoResizingTextScrollArea guestComment;
	protected SideParamValuesEditor sideParamValuesEditor;
	protected JCheckBox birthDateCheck;
	protected JCheckBox whenIssuedCheck;
	protected DocTypeListener docTypeListener;
	protected GuestInfoData guestData;
	protected GuestCardsHolder cardsHolder;
	protected GuestCard guestCard = null;
	protected GuestRecord guestRecord = null;
	protected boolean isModified = false;
	protected AttachedImgPanel attachedImgPanel;
	protected JPanel qrCodePanel;
	protected boolean suppressModificationEvents = false;
	protected ToolButton refreshRecordsButton;
	protected boolean isEditable = false;

	/**
	 * Type of guest.
	 */
	public enum GuestType {
		/**
		 * Individual not from staff of the company.
		 */
		NORMAL,
		/**
		 * Guest from staff of the company.
		 */
		EMP;

		@Override
		public String toString() {
			return Common.getStr("GuestMngTab.GuestType." + name());
		}
	}

	/**
	 * A card that is not in the holder has its record list cleared and the selection becomes null;
	 * otherwise the holder's own instance at that row is kept.
	 */
	protected void selectGuestCard(GuestCard xGuestCard) {
		int iIndex = cardsHolder.indexOf(xGuestCard);
		if (iIndex == -1) {
			if (xGuestCard != null) {
				xGuestCard.getRecordsHolder().clear();
			}
			xGuestCard = null;
		} else {
			guestCardsTable.setRowSelectionInterval(iIndex, iIndex);
			xGuestCard = cardsHolder.getCard(iIndex);
		}
		guestCard = xGuestCard;
	}

	protected void updateControlsState() {
		boolean bCardSelected = guestCard != null;

		closeRecordButton
				.setEnabled(bCardSelected && guestCard.getStatus() != GuestCard.Status.CLOSED);

		refreshRecordsButton.setEnabled(bCardSelected);
	}

	protected void updateInfoPanel() {
		if (guestRecord == null) {
			infoPanel.setVisible(false);
			return;
		}

		infoPanel.setVisible(true);
		// Only a record without a finish date can be edited, and only while the tab is in edit
		// mode.
		boolean bEditable = guestRecord.getDateFin() == null && isEditable;
		boolean isQrCode = guestCard != null && guestCard.getDataItem() != null && guestCard.getDataItem().isQrCode();

		// The guest type cannot be changed for QR-code cards even when the record is editable.
		guestTypeCombo.setEnabled(bEditable && !isQrCode);
		chaGuestEmpButton.setEnabled(bEditable);
		docType.setEnabled(bEditable);
		docTypeListener.setSelectable(bEditable);
		guestName.setEditable(bEditable);
		guestSearchButton.setEnabled(bEditable);
		docSeries.setEditable(bEditable);
		docNumber.setEditable(bEditable);
		whoIssued.setEditable(bEditable);
		address.setEditable(bEditable);
		guestComment.setEditable(bEditable);
		birthDateCheck.setEnabled(bEditable);
		whenIssuedCheck.setEnabled(bEditable);
		birthDate.setEnabled(bEditable);
		whenIssued.setEnabled(bEditable);
		empChooseButton.setEnabled(bEditable);
		photoEditPanel.setEditable(bEditable);
		attachedImgPanel.setImgDialogEditable(bEditable);

		lPField.setEditable(bEditable);
		emailField.setEditable(bEditable);

		qrCodePanel.setVisible(ActiveUser.getUser().getFlag("USER_T_GUESTS_QR") && isQrCode);

		dateExp.setVisible(bEditable);
		timeExp.setVisible(bEditable);
		dateExpClosed.setVisible(!bEditable);
		startDateChooser.setVisible(bEditable);
		startTimeFlexTextField.setVisible(bEditable);
		startDateLabel.setVisible(!bEditable);

		sideParamValuesEditor.setVisible(SideParamTypesHolder.get().getParamCount(SideParamType.TableId.GUEST_BINDING) > 0);
		sideParamValuesEditor.setEditable(bEditable);

		guestEmpComment.setEditable(bEditable);

		loadGuestRecordData();
	}

	protected void loadGuestRecordData() {
		SqlConnection xSqlConnection = null;
		String sQuery;
		// This first query only checks that the card's person row exists; the name it returns is
		// not used, and a missing row is reported as a fatal database error.
		sQuery = "SELECT NAME FROM PERSONAL WHERE ID = " + guestCard.getId();
		try {
			xSqlConnection = SqlPool.alloc();
			ResultSet xResult = xSqlConnection.query(sQuery);
			if (!xResult.next()) {
				fireDbAccessError("loadGuestRecordData",
						"Failed to query name from personal table where id = " + guestCard.getId());
			}
		} catch (SQLException xE) {
			fireDbAccessError("loadGuestRecordData", xE);
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}

		// Every field set below fires change listeners; this flag stays raised until the end of
		// the method so loading a record does not mark the tab as modified.
		suppressModificationEvents = true;

		try {
			xSqlConnection = SqlPool.alloc();
			sQuery = "SELECT * FROM GUESTBINDINGS WHERE ID = " + guestRecord.getId();
			ResultSet xResult = xSqlConnection.query(sQuery);
			if (xResult.next()) {
				guestData = new GuestInfoData(xResult);
				comeToId = guestData.getComeToId();
				guestTypeCombo.setSelectedItem(guestData.getGuestType());
				guestEmpSelectedId = guestData.getEmpID();
				// Only an open record (no DATEFIN) takes over its rules; for a closed record
				// rulesSet keeps its previous contents and the rules panel is hidden below.
				if (guestData.getDateFin() == null) // if active - prefill with already selected rules
				{

					rulesSet = new HashSet<>(guestData.getRulesSet());
					updateRulesField();
				}
			} else {
				fireDbAccessError("loadGuestRecordData",
						"Failed to query details from guestbindings table where id = " + guestRecord.getId());
			}
		} catch (SQLException xE) {
			fireDbAccessError("loadGuestRecordData", xE);
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		documents = documentRepo.getDocuments();
		// The placeholder entry is inserted at index 0 so it comes first in the combo box; the
		// list from the repository is modified in place.
		documents.add(0, getNotSelectedDocument());
		// The get() throws NoSuchElementException if no document is named after DocType.OTHER, so
		// that entry must exist in the repository.
		defaultOtherDocument = documents.stream()
				.filter(doc -> doc.name.equals(DocType.OTHER.name()))
				.findFirst()
				.get();

		docType.removeAllItems();

		documents.stream()
				.filter(doc -> doc.isVisibleInComboBoxes)
				.forEach(doc -> docType.addItem(doc));

		String finalSDocName = guestData.getDocType();
		if (finalSDocName != null && !finalSDocName.isEmpty()) {
			Optional<Document> optionalDocument = documents.stream().
					filter(doc -> !doc.name.equals(DocType.NOT_SELECTED.name()) || !doc.isDefault).
					filter(doc -> finalSDocName.equals(doc.name)).findFirst();
			if (optionalDocument.isPresent()) {
				docType.setSelectedItem(optionalDocument.get());
			} else {
				// The stored name matched no repository document, so the combo box items are
				// searched as well; if several match, the last one ends up selected.
				boolean found = false;
				for (int i = 0; i < docType.getItemCount(); i++) {
					if (docType.getItemAt(i).name.equals(finalSDocName)) {
						found = true;
						docType.setSelectedItem(docType.getItemAt(i));
					}
				}
				// The stored type no longer exists, so a stand-alone entry with id -1 named after
				// it is added, keeping the record's value visible instead of silently switching
				// it.
				if (!found) {
					try {
						Document deletedType = new Document(
								-1,
								finalSDocName,
								false,
								finalSDocName,
								true
						);
						docType.addItem(deletedType);
						docType.setSelectedItem(deletedType);
					} catch (IncompleteEntityException e) {
						Common.logException(e);
					}
				}
			}
		} else {
			// Reached for a null or empty document type; the get() requires a NOT_SELECTED
			// document, which getNotSelectedDocument() is expected to supply.
			Document notSelected = documents.stream()
					.filter(doc -> doc.name.equals(DocType.NOT_SELECTED.name()))
					.findFirst().get();
			docType.setSelectedItem(notSelected);
		}

		guestName.setText(guestData.getName());
		docSeries.setText(guestData.getSeries());
		docNumber.setText(guestData.getNumber());
		whoIssued.setText(guestData.getWhoIssued());
		address.setText(guestData.getAddress());

		if (guestData.getEmail() != null) {
			emailField.setText(guestData.getEmail());
			// Setting a blank and then an empty string forces the field to fire a change even when
			// the stored email is empty.
			if (emailField.getText() == null || "".equals(emailField.getText())) {
				emailField.setText(" ");
				emailField.setText("");
			}
		}
		// The same stored comment goes to guestComment for NORMAL guests and to guestEmpComment
		// for EMP guests, depending on the type selected above.
		if (GuestType.NORMAL.equals(guestTypeCombo.getSelectedItem())) {
			guestComment.setData(guestData.getComment());
		}

		attachedImgPanel.setObjID(guestRecord.getId());
		lPField.setText(guestData.getLprNumber());

		photoEditPanel.updatePhotoFromDb(guestCard.getDataItem(), guestRecord,
				PhotoEditPanel.PhotoTarget.GUEST);

		// A comeToId of 0 means no employee is chosen, so the reset button is disabled.
		if (comeToId == 0) {
			comeToLabel.setText(Common.getStr("GuestMngTab.GuestPanel.ComeTo.NotSpecified"));
			empResetButton.setEnabled(false);
		} else {
			PersonalDataItem comeToItem = Database.getPersonalDataHolder().getById(comeToId);
			// The employee is missing from the in-memory holder, so the name is read straight from
			// the database to tell a dismissed employee from a deleted one.
			if (comeToItem == null) {
				comeToLabel.setText(getComeToLabelWhenEmpDeleted());
			} else {
				comeToLabel.setText(comeToItem.name);
			}
			empResetButton.setEnabled(true);
		}
		guestEmpLabel.setText("");
		guestEmpComment.setData("");
		if (guestEmpSelectedId > 0) {
			PersonalDataItem xTargetItem = Database.getPersonalDataHolder()
					.getById(guestEmpSelectedId);
			if (xTargetItem != null) {
				guestEmpLabel.setText(xTargetItem.name);
				if (GuestType.EMP.equals(guestTypeCombo.getSelectedItem())) {
					guestEmpComment.setData(guestData.getComment());
				}
			}
		}
		// Open, editable records use the date and time pickers; otherwise the expiry is shown
		// read-only, matching the visibility set in updateInfoPanel.
		if (guestData.getDateFin() == null && isEditable) {
			dateExp.setDate(guestData.getDateExp());
			timeExp.setValue(Common.timeToStrShort(guestData.getDateExp()));
		} else {
			dateExpClosed.setText(Common.dateToStrNoSec(guestData.getDateExp()));
		}
		startDateChooser.setDate(guestData.getDateStart());
		startTimeFlexTextField.setValue(Common.timeToStrShort(guestData.getDateStart()));
		startDateLabel.setText(Common.dateToStrNoSec(guestData.getDateStart()));
		rulesPanel.setVisible(guestData.getDateFin() == null);

		if (guestData.getBirthdate() == null) {
			birthDateCheck.setSelected(false);
		} else {
			birthDateCheck.setSelected(true);
			birthDate.setValue(Common.dateToStr(guestData.getBirthdate()));
		}

		// Called after the checkbox is set so the date field's enabled state follows the loaded
		// value.
		onBirthDateCheck();

		if (guestData.getWhenIssued() == null) {
			whenIssuedCheck.setSelected(false);
		} else {
			whenIssuedCheck.setSelected(true);
			whenIssued.setValue(Common.dateToStr(guestData.getWhenIssued()));
		}

		onWhenIssuedCheck();
		if (SideParamTypesHolder.get()
				.getParamCount(SideParamType.TableId.GUEST_BINDING) > 0) {
			sideParamValuesEditor.load(guestRecord.getId());
		}

		// Cleared only on the normal path; if a statement above throws, the flag stays raised and
		// later edits are not reported as modifications.
		suppressModificationEvents = false;
	}

	private String getComeToLabelWhenEmpDeleted() {
		String comeToLabel = "";
		try (ResultSet result = SqlConnection.staticQuery("SELECT NAME FROM PERSONAL WHERE ID = ?", comeToId)) {
			if (result.next()) {
				comeToLabel = PersonalDataItem.FIRED_PREFIX + Common.bytesToStr(result.getBytes("NAME"));
			} else {
				comeToLabel = Common.getStr("GuestMngTab.GuestPanel.ComeTo.Deleted");
			}
		} catch (SQLException e) {
			fireDbAccessError("loadGuestRecordData", e);
		}

		return comeToLabel;
	}

	/**
	 * Returns false only when the user chose to save, the checks failed and bForceRollback is
	 * false, so the caller should stay on the current record. In every other case the changes are
	 * either saved or rolled back, and it returns true.
	 */
	protected boolean askToSaveModification(boolean bForceRollback) {
		if (isModified) {
			if (guestRecord != null && Common.askConfirm(MainWindow.get(),
					Common.getStr("GuestMngTab.saveChanges.Text"),
					Common.getStr("GuestMngTab.saveChanges.Title"))) {
				if (!preCommitChecks()) {
					if (!bForceRollback) {
						return false;
					} else {
						rollbackGuestRecordChanges();
					}
				} else {
					commitGuestRecordChanges();
				}
			} else {
				rollbackGuestRecordChanges();
			}
		}
		return true;
	}

	protected boolean preCommitChecks() {
		// Expiry and start are each built from a date chooser and a separate time picker before
		// they are compared.
		Date xDateExp = Common.createDate(dateExp.getDate(), timeExp.getSelectedTimeAsString(), false);
		Date xStartDate = Common.createDate(startDateChooser.getDate(), startTimeFlexTextField.getSelectedTimeAsString(), false);
		if (xDateExp.before(xStartDate)) {
			Common.error(MainWindow.get(), Common.getStr("GuestMngTab.saveChanges.DateExpBeforeDateCre"));
			return false;
		}

		// Only NORMAL guests are checked against the black list, using series and number joined by
		// a single space.
		if ((GuestType) guestTypeCombo.getSelectedItem() == GuestType.NORMAL) {
			String guestName = this.guestName.getText();
			String guestDocNumber = docSeries.getText() + " " + docNumber.getText();
			if (!GuestMatchListDialog.checkBlackList(guestName, guestDocNumber)) {
				return false;
			}
		}

		if (SideParamTypesHolder.get()
				.getParamCount(SideParamType.TableId.GUEST_BINDING) > 0) {
			if (!sideParamValuesEditor.validateEditor()) {
				Common.error(MainWindow.get(),
						Common.getStr("GuestMngTab.saveChanges.SideParamValues"));
				return false;
			}
		}

		if ((GuestType) guestTypeCombo.getSelectedItem() == GuestType.EMP) {
			if (guestEmpLabel.getText().isEmpty()) {
				Common.error(MainWindow.get(),
						Common.getStr("GuestMngTab.saveChanges.NoEmp"));
				return false;
			}
		}

		return true;

	}

	/**
	 * Cards whose expiry has passed while still ACTIVE are moved to the expired status; the table
	 * is redrawn only if at least one card changed.
	 */
	protected synchronized void checkGuestCardsExpiration() {
		boolean bRefresh = false;
		Date xNow = new Date();
		for (int i = 0; i < cardsHolder.getCardsCount(); i++) {
			GuestCard xCard = cardsHolder.getCard(i);
			if (xCard.getStatus() == GuestCard.Status.ACTIVE && xCard.getDateExp().before(xNow)) {
				bRefresh = true;
				xCard.updateStatusExp();
			}
		}

		if (bRefresh) {
			refreshCardsTable(false, true, false);
		}
	}

	protected final void fireDbAccessError(String sLocation, SQLException xE) {
		Common.log("[" + sLocation + "] DB access error: " + xE);
		Common.fatalError(MainWindow.get(),
				Common.getStr("Common.errorAccessingDb"));
	}

	protected final void fireDbAccessError(String sLocation, String sMessage) {
		Common.log("[" + sLocation + "] DB access error: " + sMessage);
		Common.fatalError(MainWindow.get(),
				Common.getStr("Common.errorAccessingDb"));
	}

	@Override
	public boolean isTabDataModified() {
		return isModified;
	}

	@Override
	public void discardChanges() {
		onCancelClick();
	}

	/**
	 * A card is free when it has no GUESTBINDINGS row that is still open (DATEFIN IS NULL).
	 */
	private boolean isCardFree(int iCardId) {
		SqlConnection xSqlConnection = null;
		String sQuery;
		sQuery = "SELECT COUNT(*) AS CNT FROM GUESTBINDINGS WHERE CARD_ID = " + iCardId + " AND DATEFIN IS NULL";

		int iCount = 0;
		try {
			xSqlConnection = SqlPool.alloc();
			ResultSet xResult = xSqlConnection.query(sQuery);
			if (xResult.next()) {
				iCount = xResult.getInt("CNT");
			} else {
				fireDbAccessError("onAddRecordClick",
						"Failed to query count(*) from guestbindings table");
			}
		} catch (SQLException xE) {
			fireDbAccessError("onAddRecordClick", xE);
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}

		return iCount == 0;
	}

	/**
	 * Queries the database and returns a HashSet of id's of guest cards currently
	 * used by some record.
	 */
	private HashSet<Integer> getUsedCardsSet() {
		HashSet<Integer> r = new HashSet<>();
		SqlConnection xSqlConnection = null;
		String sQuery;
		sQuery = "SELECT CARD_ID FROM GUESTBINDINGS WHERE DATEFIN IS NULL";

		try {
			xSqlConnection = SqlPool.alloc();
			ResultSet xResult = xSqlConnection.query(sQuery);
			while (xResult.next()) {
				int iCardId = xResult.getInt("CARD_ID");
				r.add(iCardId);
			}
		} catch (SQLException xE) {
			fireDbAccessError("onAddRecordClick", xE);
			return r;
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}

		return r;
	}

	/**
	 * Returns the id of a card a new record can use, or -1 if the user cancels or the card turns
	 * out to be taken.
	 */
	private int selectFreeCard() {
		GuestCard xSelectedCard = null;

		int iSelectedRow = guestCardsTable.getSelectedRow();
		if (iSelectedRow != -1) {
			xSelectedCard = cardsHolder.getCard(iSelectedRow);
		}

		// A selected card that is already closed is reused directly, without a dialog.
		if (xSelectedCard != null && xSelectedCard.getStatus() == GuestCard.Status.CLOSED) {
			// take selected card id if it's closed, no need to select

			return xSelectedCard.getId();
		} else if (xSelectedCard != null && xSelectedCard.getStatus() != GuestCard.Status.CLOSED && !(xSelectedCard.getDataItem().isQrCode())) {
			// if selected card is not closed, ask to close selected record
			// if not confirmed - show selection dialog
			int selectedAnswer = Common.askConfirm(Common.getStr("GuestMngTab.closeRecord.Title"), Common.getStr("GuestMngTab.closeRecord.TextOnIssue"), MainWindow.get());
			// The answer -1 means the dialog was dismissed, and 0 means the user confirmed closing
			// the record.
			if (selectedAnswer == -1) {
				return -1;
			} else if (selectedAnswer == 0) {
				if (!askToSaveModification(false)) {
					return -1;
				}
				closeSelectedRecord();
				// Closing may fail, so the status is checked again before the card is reused.
				if (xSelectedCard.getStatus() == GuestCard.Status.CLOSED) {
					return xSelectedCard.getId();
				}
			}
		}

		// we are here if
		// 1. no selected card on table
		// 2. there is selected card that is not closed
		// 3. closing of selected card was not confirmed or did not succeed


		final Set<Integer> usedCards = getUsedCardsSet();
		PersonalSelectionFrame3 d = new PersonalSelectionFrame3(MainWindow.get());
		d.setTitle(Common.getStr("GuestMngTab.addRecord.GuestCard"));
		d.setShowEmptyDeps(false);
		d.setSelectMult(false);
		d.setAllowDeps(false);
		d.setCustomFilter(new PersonalDataFilter() {
			@Override
			public boolean isFiltered(PersonalDataItem xItem) {
				// Staff entries that are not guests are hidden from the choice.
				if (xItem.isEmp() && !xItem.isGuest()) // personal, can't be guest card
				{
					return false;
				}

				if (usedCards.contains(xItem.id)) // card already in use
				{
					return false;
				}

				return true;
			}
		});
		if (!d.execute()) {
			return -1;
		}

		final Set<Integer> guestSel = d.getResult();


		// The connection is checked only after the dialog closes, because the user may take a long
		// time to choose.
		if (Server.get().showErrorIfNotConnected()) {
			return -1;
		}
		Iterator<Integer> xIter = guestSel.iterator();
		// Multiple selection is turned off, so a confirmed dialog gives exactly one id.
		int iCardId = xIter.next();

		// The card is checked again because another client may have taken it after usedCards was
		// read.
		if (!isCardFree(iCardId)) {
			Common.error(MainWindow.get(), Common.getStr(
					"GuestMngTab.addRecord.Error.GuestCardAlreadyInUse"));
			return -1;
		}

		return iCardId;
	}
}

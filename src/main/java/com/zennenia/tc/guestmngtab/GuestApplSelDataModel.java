/*
 * Supplies the cells of a guest selection table from a Vector of GuestApplData, with model columns
 * matching the constants in GuestApplSelColumnModel. setData and getValueAt both lock on the model
 * instance. Column 2 shows a birth date for NORMAL persons; for other types it shows a department
 * looked up through the personal data holder. Column 3 combines a localized document type name
 * with the document number.
 */
package com.zennenia.tc.guestmngtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.Document;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.DocumentRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.docrecog.DocType;
import com.zennenia.tc.guestappltab.GuestApplPerson;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class GuestApplSelDataModel extends AbstractTableModel {
	private Vector<GuestApplData> data;
	private GuestApplPerson.PersonType personType = GuestApplPerson.PersonType.NORMAL;

	private final DocumentRepo documentRepo = RepositoryProvider.getInstance().getRepository(DocumentRepo.class);

	public GuestApplSelDataModel(GuestApplPerson.PersonType ePersonType) {
		data = new Vector<GuestApplData>();
		personType = ePersonType;
	}

	public void setData(Vector<GuestApplData> data) {
		synchronized (this) {
			this.data = data;
		}
		fireTableDataChanged();
	}

	@Override
	public int getColumnCount() {
		return (GuestApplPerson.PersonType.NORMAL.equals(personType) ? 3 : 2);
	}

	@Override
	public int getRowCount() {
		return data.size();
	}

	@Override
	public Object getValueAt(int row, int column) {
		synchronized (this) {
			// Rows past the end give null, e.g. after a shorter list was set.
			if (row >= data.size()) {
				return null;
			}
			if (column == GuestApplSelColumnModel.COLUMN_NAME) {
				return data.get(row).getName();
			} else if (column == GuestApplSelColumnModel.COLUMN_BIRTHDATE_OR_DEPARTMENT) {
				if (GuestApplPerson.PersonType.NORMAL.equals(personType)) {
					//common user
					if (data.get(row).getBirthDate() == null) {
						return "";
					}
					return Common.formatDate(data.get(row).getBirthDate());
				} else {
					//employer
					String sDepartmentName = "?";
					int iEmpID = data.get(row).getEmpID();
					if (iEmpID > 0) {
						//Lets determine employer department
						PersonalDataItem xPDI = Database.getPersonalDataHolder().getById(iEmpID);
						if (xPDI != null && xPDI.isEmp() && !xPDI.isFired()) {
							PersonalDataItem xDepartmentPDI = Database.getPersonalDataHolder().getById(xPDI.getDepId());
							if (xDepartmentPDI != null) {
								sDepartmentName = xDepartmentPDI.name;
							}
						}
					}
					return sDepartmentName;
				}

			} else if (column == GuestApplSelColumnModel.COLUMN_DOCUMENT) {
				// A null number becomes empty. The type uses the repository's local name when
				// found, else the raw type, else the not-selected text; e.g. a known type with no
				// number gives the local name plus a trailing space.
				String number = data.get(row).getDocNumber() == null ? "" : data.get(row).getDocNumber();
				Document document = documentRepo.getByName(data.get(row).getDocType());
				String docType = document == null ? data.get(row).getDocType() : document.localName;
				if (docType == null) {
					docType = DocType.NOT_SELECTED.toString();
				}
				return docType + " " + number;
			}
			return null;
		}
	}

	//all cells is not editable
	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}

	public GuestApplData getGuestAtRow(int row) {
		return data.get(row);
	}
}

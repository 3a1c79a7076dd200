/*
 * Feeds a read-only Swing table of guest cards from a vector of GuestData. setData swaps in a
 * whole new vector and fires a data-changed event. getValueAt turns the column indices from
 * GuestCardIssueTableColumnModel into display text. For employee guests, column 2 shows the
 * department found through the personal data holder. The swap and every cell read lock on the
 * model instance.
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

public class GuestCardIssueTableModel extends AbstractTableModel {
	private static int COLUMN_COUNT = 4;
    private Vector<GuestData> guests = new Vector<GuestData>();	
    private final GuestApplPerson.PersonType personType;
    private final DocumentRepo documentRepo = RepositoryProvider.getInstance().getRepository(DocumentRepo.class);

    public GuestCardIssueTableModel(GuestApplPerson.PersonType personType) {
    	this.personType = personType;
    }
    
    
    /**
     * The given vector is kept by reference, not copied. The event fires after the lock is
     * released, so listeners re-reading cells do not run inside it.
     */
    public void setData (Vector<GuestData> data) {
    	synchronized (this) {
    		this.guests = data;
    	}
    	fireTableDataChanged();
    }
    
    @Override
	public int getColumnCount() {
		return COLUMN_COUNT;
	}

	@Override
	public int getRowCount() {
		return guests.size();
	}

	@Override
	public Object getValueAt(int row, int column) {
		synchronized (this) {
			// Guards a row index from an older, longer vector replaced by setData, so the cell
			// shows null instead of throwing.
			if (row >= guests.size()) return null;
			
			if (column == GuestCardIssueTableColumnModel.COLUMN_NAME) {
				return guests.get(row).getName();
			} else
			if (column == GuestCardIssueTableColumnModel.COLUMN_BIRTHDATE) {
				if (!GuestApplPerson.PersonType.NORMAL.equals(personType)) {
					// Employee guest: the department of the employee, "?" when unknown or fired.
					PersonalDataItem xPDI = Database.getPersonalDataHolder().getById(guests.get(row).getEmpID());
					if (xPDI != null && xPDI.isEmp() && !xPDI.isFired()) {
						PersonalDataItem xDepartmentPDI = Database.getPersonalDataHolder().getById(xPDI.getDepId());
						if (xDepartmentPDI != null)
							return xDepartmentPDI.name;
					}
					return "?";
				}
				if (guests.get(row).getBirthdate() == null)
					return "";
				else 
					return Common.formatDate(guests.get(row).getBirthdate());
			} else
			if (column == GuestCardIssueTableColumnModel.COLUMN_DOCUMENT) {
				// A missing series or number becomes empty. For example, type OTHER, name "Visa",
				// series null and number "123" yield "Visa  123" with two spaces.
				String series = guests.get(row).getSeries()==null?"":guests.get(row).getSeries();
				String number = guests.get(row).getNumber()==null?"":guests.get(row).getNumber();
				if (DocType.OTHER.name().equals(guests.get(row).getDocType()))
					return guests.get(row).getDocName()+" "+series+" "+number;
				else {
					// The localized document name when the document is known, else the stored name.
					Document document = documentRepo.getByName(guests.get(row).getDocType());
					return (document == null ? guests.get(row).getDocType() : document.localName)+" "+series+" "+number;
				}
			} else 
			if (column == GuestCardIssueTableColumnModel.COLUMN_DATEFIN) {
				if (guests.get(row).getDateFin()==null) 
					return "";
				else 
					return Common.formatDatetime(guests.get(row).getDateFin());
			} else
				return null;
		}
	}

	@Override
	public boolean isCellEditable (int row, int column) {
		return false;
	}

	/**
	 * Unlike getValueAt, this has no bounds guard and throws ArrayIndexOutOfBoundsException for a
	 * row outside the current vector.
	 */
	public GuestData getGuestAtRow (int row) {
		return guests.get(row);
	}
}

/*
 * Holds one person in a guest application. The person is either an ordinary guest with name, birth
 * date, document and e-mail, or an employee referenced by ID, whose name comes from the
 * personal-data holder. The ResultSet constructor picks which columns to read from the TYPE
 * column, and the two empty constructors build an ordinary guest or an employee entry. The nested
 * column model and renderers display a person in a Swing table, and the document-type cell is
 * resolved through a shared document repository.
 */
package com.zennenia.tc.guestappltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.Document;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.DocumentRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.docrecog.DocType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

// специализированные данные человека для заявки
public class GuestApplPerson extends GuestApplGuest
{
    /**
     * Fetched once when the class loads and shared by every document-type renderer.
     */
    private static final DocumentRepo staticDocumentRepo = RepositoryProvider.getInstance().getRepository(DocumentRepo.class);

    // тип в GSTAPPL_GUESTS_PEOPLE - не путать с типом гостя в принципе
    public enum PersonType
    {
        /** Обычный гость */
        NORMAL,
        /** Сотрудник! */
        EMP;

        /**
         * Localized under GuestMngTab.GuestType plus the constant name, for example
         * GuestMngTab.GuestType.EMP.
         */
        @Override
        public String toString()
        {
            return Common.getStr("GuestMngTab.GuestType." + name());
        }
    }

    public static class GuestApplPersonTableColumnModel extends DefaultTableColumnModel
    {
        /**
         * The name column is always added. Unless onlyNameColumn is true, birth date, document
         * type and document number follow. Every column reads model index 0, so each renderer
         * casts that one value to a person.
         */
        public GuestApplPersonTableColumnModel(boolean onlyNameColumn)
        {
            TableColumn vColumn;

            vColumn = new TableColumn(0, 100, new GuestApplPersonTableNameRenderer(), null);
            vColumn.setHeaderValue(Common.getStr("GuestAppl.PersonTable.Name"));
            addColumn(vColumn);

            if (onlyNameColumn == true)
            {
                return;
            }

            vColumn = new TableColumn(0, 100, new GuestApplPersonTableBirthDateRenderer(), null);
            vColumn.setHeaderValue(Common.getStr("GuestAppl.PersonTable.BirthDate"));
            addColumn(vColumn);

            vColumn = new TableColumn(0, 100, new GuestApplPersonTableDocTypeRenderer(), null);
            vColumn.setHeaderValue(Common.getStr("GuestAppl.PersonTable.DocType"));
            addColumn(vColumn);

            vColumn = new TableColumn(0, 100, new GuestApplPersonTableDocNumberRenderer(), null);
            vColumn.setHeaderValue(Common.getStr("GuestAppl.PersonTable.DocNumber"));
            addColumn(vColumn);
        }
    }

    public static class GuestApplPersonTableNameRenderer extends DefaultTableCellRenderer
    {
        @Override
        protected void setValue(Object value)
        {
            // Values that are not a GuestApplPerson are skipped without setting text; the other
            // renderers cast without this check.
            if (!(value instanceof GuestApplPerson))
            {
                return;
            }

            GuestApplPerson vGuestApplPerson = (GuestApplPerson)value;
            setText(vGuestApplPerson.getName());
        }
    }

    public static class GuestApplPersonTableBirthDateRenderer extends DefaultTableCellRenderer
    {
        @Override
        protected void setValue(Object value)
        {
            GuestApplPerson vGuestApplPerson = (GuestApplPerson)value;
            // A null birth date shows as an empty cell.
            String text = (vGuestApplPerson.getBirthDate() != null) ? Common.formatDate(vGuestApplPerson.getBirthDate()) : "";
            setText(text);
        }
    }

    public static class GuestApplPersonTableDocTypeRenderer extends DefaultTableCellRenderer
    {
        @Override
        protected void setValue(Object value)
        {
            GuestApplPerson vGuestApplPerson = (GuestApplPerson)value;
            // The docType string is looked up by name. An unknown type shows nothing, OTHER shows
            // the person's own document name, and any other type shows its localName.
            Document vPersonDocument = staticDocumentRepo.getByName(vGuestApplPerson.getDocType());

            if (vPersonDocument == null)
            {
                setText("");
            }
            else
            {
                if (vPersonDocument.name.equals(DocType.OTHER.name()))
                {
                    setText(vGuestApplPerson.getDocName());
                }
                else
                {
                    setText(vPersonDocument.localName);
                }
            }
        }
    }

    public static class GuestApplPersonTableDocNumberRenderer extends DefaultTableCellRenderer
    {
        @Override
        protected void setValue(Object value)
        {
            GuestApplPerson vGuestApplPerson = (GuestApplPerson)value;
            setText(vGuestApplPerson.getDocNumber());
        }
    }

    private PersonType personType = PersonType.NORMAL; // тип в GSTAPPL_GUESTS_PEOPLE - не путать с типом гостя в принципе
    private String name;
    /**
     * Read from EMP_ID only for EMP entries, and isValid requires it to be above 0 for them.
     */
    private int empID = 0;
    private Date birthDate;
    private String docType;
    private String docName;
    private String docNumber;
    private String email;



 // конструктор из БД
    public GuestApplPerson(ResultSet xRS, boolean isIncludingID) throws SQLException
    {
        super(xRS, isIncludingID); // setting common parameters

        // A null or unrecognized TYPE falls back to NORMAL instead of failing.
        String sType = xRS.getString("TYPE");

        if (sType != null)
        {
            try
            {
                personType = PersonType.valueOf(sType);
            }
            catch (IllegalArgumentException xIAE)
            {
                personType = PersonType.NORMAL;
            }
        }
        else
        {
            personType = PersonType.NORMAL; // по умолчанию также NORMAL !
        }

        // Only NORMAL entries read the personal columns. EMP entries leave birth date, document
        // fields and e-mail null.
        if (PersonType.NORMAL.equals(personType))
        {
            name = Common.bytesToStr(xRS.getBytes("NAME"));
            birthDate = xRS.getDate("BIRTHDATE");
            email = xRS.getString("EMAIL");
            docNumber = Common.bytesToStr(xRS.getBytes("DOCNUMBER"));

            try
            {
                docType = xRS.getString("DOCTYPE");

                // DOCNAME is read only for OTHER, the one type whose cell shows a free-text
                // document name; every other type gets an empty string.
                if ((docType != null) && (docType.equals(DocType.OTHER.name())))
                {
                    docName = Common.bytesToStr(xRS.getBytes("DOCNAME"));
                }
                else
                {
                    docName = "";
                }
            }
            catch (SQLException ex)
            {
                // SQL errors go on to the caller. Any other failure is logged, and the document
                // falls back to OTHER with an empty name.
                throw ex;
            }
            catch (Exception e)
            {
                Common.logException("GuestApplPerson constructor docType exception:\n", e);
                docType = DocType.OTHER.toString();
                docName = "";
            }
        }
        else if (PersonType.EMP.equals(personType))
        {
            empID = xRS.getInt("EMP_ID");
            // The name is taken from the personal-data holder by employee ID, or set to ? if that
            // ID is not found there.
            PersonalDataItem xPDI = Database.getPersonalDataHolder().getById(empID);
            if (xPDI != null)
            {
                name = xPDI.name;
            }
            else
            {
                name = "?";
            }
        }
    }


 // конструктор пустышки
    public GuestApplPerson()
    {
        personType = PersonType.NORMAL;
        name = "";
        empID = 0; // 0 - для невыбранного сотрудника
        // Date(0) is the epoch instant, a non-null value. docType is left null here.
        birthDate = new Date(0); // для отсутствующей даты рождения
        docName = ""; // просто пустая строка
        docNumber = ""; // вообще ничего нет, даже названия
        email = "";
    }


 // конструктор пустышки с имеющимся empID
    public GuestApplPerson(int iEmpID)
    {
        // Only type, employee ID and name are set; the other fields stay null. The name lookup is
        // the same as in the EMP branch of the ResultSet constructor.
        personType = PersonType.EMP; // !
        empID = iEmpID;
        PersonalDataItem xPDI = Database.getPersonalDataHolder().getById(iEmpID);
        if (xPDI != null)
        {
            name = xPDI.name;
        }
        else
        {
            name = "?";
        }
    }


    public String getName()
    {
        return name;
    }


    public void setName(String name)
    {
        this.name = name;
    }


    public PersonType getType()
    {
        return personType;
    }


    public void setpersonType(PersonType personType)
    {
        this.personType = personType;
    }


    public int getEmpID()
    {
        return empID;
    }


    public void setEmpID(int empID)
    {
        this.empID = empID;
    }


    public Date getBirthDate()
    {
        return birthDate;
    }


    public void setBirthDate(Date birthDate)
    {
        this.birthDate = birthDate;
    }


    public String getDocType()
    {
        return docType;
    }


    public void setDocType(String docType)
    {
        this.docType = docType;
    }


    public String getDocName()
    {
        return docName;
    }


    public void setDocName(String docName)
    {
        this.docName = docName;
    }


    public String getDocNumber()
    {
        return docNumber;
    }


    public void setDocNumber(String docNumber)
    {
        this.docNumber = docNumber;
    }


    public String getEmail()
    {
        return email;
    }


    public void setEmail(String email)
    {
        this.email = email;
    }


    // для обычного гостя обязательно имя, для сотрудника - выбранный empID
    @Override
    public boolean isValid()
    {
        // For example, an entry from the empty constructor is invalid until a name is set, and an
        // EMP entry with empID 0 is invalid.
        if ((personType == null) ||
            (PersonType.NORMAL.equals(personType) && name.isEmpty()) ||
            (PersonType.EMP.equals(personType) && (empID <= 0)))
        {
            return false;
        }

        return true;
    }


 // хэш по наполнению
    @Override
    public int hashCode()
    {
        // Adds the field hashes and empID itself, counting null nullable fields as 0. Email takes
        // part in neither hashCode nor equals, so the two stay consistent.
        return personType.hashCode() + name.hashCode() + empID +
                              (birthDate != null ? birthDate.hashCode() : 0) +
                              (docType != null ? docType.hashCode() : 0) +
                              (docName != null ? docName.hashCode() : 0) +
                              (docNumber != null ? docNumber.hashCode() : 0);
    }


 // равенство или нет по наполнению
    @Override
    public boolean equals(Object otherObj)
    {
        if (otherObj == null && this == null)
        {
            return true;
        }
        if (otherObj == null && this != null)
        {
            return false;
        }
        if (otherObj != null && this == null)
        {
            return false;
        }

        if (!(otherObj instanceof GuestApplPerson))
        {
            return false;
        }

        GuestApplPerson thatObj = (GuestApplPerson)otherObj;

        // Nullable fields match when both are null or both are equal. personType and name are
        // compared directly.
        return  (personType.equals(thatObj.personType)) &&
                (name.equals(thatObj.name)) &&
                (empID == thatObj.empID) &&
                ((birthDate != null ? birthDate.equals(thatObj.birthDate) : thatObj.birthDate == null)) &&
                ((docType != null ? docType.equals(thatObj.docType) : thatObj.docType == null)) &&
                ((docName != null ? docName.equals(thatObj.docName) : thatObj.docName == null)) &&
                ((docNumber != null ? docNumber.equals(thatObj.docNumber) : thatObj.docNumber == null));
    }

    public GuestApplPerson toLowerCase()
    {
        // Starts from the empty constructor, so personType, empID and email keep its defaults
        // NORMAL, 0 and an empty string instead of this object's values.
        GuestApplPerson r = new GuestApplPerson();
        // Copies the inherited ID. docType and birth date are copied unchanged.
        r.ID = this.ID;
        r.name = this.name;
        r.birthDate = this.birthDate;
        r.docType = this.docType;
        r.docName = this.docName;
        r.docNumber = this.docNumber;

        // Name, document name and document number are lowercased when present, so equals on two
        // such copies ignores case in those fields.
        if (r.name != null)
        {
            r.name = r.name.toLowerCase();
        }

        if (r.docName != null)
        {
            r.docName = r.docName.toLowerCase();
        }

        if (r.docNumber != null)
        {
            r.docNumber = r.docNumber.toLowerCase();
        }

        return r;
    }
}

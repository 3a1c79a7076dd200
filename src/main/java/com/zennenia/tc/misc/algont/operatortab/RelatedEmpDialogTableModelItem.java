package com.zennenia.tc.misc.algont.operatortab;

import java.util.Date;

/**
 * A person found in the add-related-person dialog or entered by hand. additionalInfo1 is the
 * department of an employee or the document type of a guest; additionalInfo2 the position of an
 * employee or the document data of a guest.
 */
public class RelatedEmpDialogTableModelItem {
    private int id;
    private String name;
    /**
     * Type and birth date are fixed at creation; id, name, the info fields and the comment can
     * change later.
     */
    private final MiscAlgontPassesTabPanel.EMP_TYPE empType;
    private final Date birthDate;
    private String additionalInfo1;
    private String additionalInfo2;
    private String comment;
    /**
     * Both constructors leave this at -1; only setAssociatedPassId changes it.
     */
    private int associatedPassId = -1;

    /**
     * Hand-entered person: id 0, no birth date, no additional info, no comment.
     */
    public RelatedEmpDialogTableModelItem(String name, MiscAlgontPassesTabPanel.EMP_TYPE empType) {
        this(0, name, empType, null, null, null, null);
    }

    public RelatedEmpDialogTableModelItem(int id, String name, MiscAlgontPassesTabPanel.EMP_TYPE empType, Date birthDate,
                                          String additionalInfo1, String additionalInfo2, String comment) {
        this.id = id;
        this.name = name;
        this.empType = empType;
        this.birthDate = birthDate;
        this.additionalInfo1 = additionalInfo1;
        this.additionalInfo2 = additionalInfo2;
        this.comment = comment;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public MiscAlgontPassesTabPanel.EMP_TYPE getEmpType() { return empType; }
    public Date getBirthDate() { return birthDate; }
    public String getAdditionalInfo1() { return additionalInfo1; }
    public void setAdditionalInfo1(String additionalInfo1) { this.additionalInfo1 = additionalInfo1; }
    public String getAdditionalInfo2() { return additionalInfo2; }
    public void setAdditionalInfo2(String additionalInfo2) { this.additionalInfo2 = additionalInfo2; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
    public int getAssociatedPassId() { return associatedPassId; }
    public void setAssociatedPassId(int associatedPassId) { this.associatedPassId = associatedPassId; }
}

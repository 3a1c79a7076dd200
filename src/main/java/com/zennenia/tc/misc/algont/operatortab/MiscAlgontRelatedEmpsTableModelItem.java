package com.zennenia.tc.misc.algont.operatortab;

/** A person related to a plate number: employee, application person or guest. */
public class MiscAlgontRelatedEmpsTableModelItem {
    private final int id;
    /**
     * Only the name can change after construction. setName fires no table event, so the owner of
     * the table must refresh it.
     */
    private String name;
    private final MiscAlgontPassesTabPanel.EMP_TYPE empType;

    public MiscAlgontRelatedEmpsTableModelItem(int id, String name, MiscAlgontPassesTabPanel.EMP_TYPE empType) {
        this.id = id;
        this.name = name;
        this.empType = empType;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public MiscAlgontPassesTabPanel.EMP_TYPE getEmpType() { return empType; }
}

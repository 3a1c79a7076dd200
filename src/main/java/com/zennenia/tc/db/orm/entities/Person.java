/*
 * Carries a person's record fields: parent, type, employee type, name, number, status, times,
 * badge and PIN. Only the id can change after construction, through setId. Every other field is
 * read through a getter.
 */
package com.zennenia.tc.db.orm.entities;

import java.util.Date;

/**
 * Represents data about a person.
 */
public class Person {
    private Integer id;
    private Integer parentId;
    private String type;
    private PersonalDataItem.EmpType empType;
    private String name;
    private String number;
    private Person.Status status;
    /**
     * creationTime is a Date, but expirationTime is kept as text such as 00:00.
     */
    private Date creationTime;
    private String expirationTime;
    private PersonBadge personBadge;
    private String pinCode;

    /**
     * Builds a blank entry under the given parent: type DEP, employee type EMP, empty name and
     * number, status AVAILABLE, creation time set to now, and expiration 00:00. Badge and PIN stay
     * null.
     */
    public Person(Integer id, Integer parentId) {
        this.id = id;
        this.parentId = parentId;
        type = "DEP";
        empType = PersonalDataItem.EmpType.EMP;
        name = "";
        number = "";
        status = Person.Status.AVAILABLE;
        creationTime = new Date();
        expirationTime = "00:00";
    }

    /**
     * Delegates with a null id, which setId can fill in later.
     */
    public Person(Integer parentId, String type, PersonalDataItem.EmpType empType, String name, String number,
                  Person.Status status, Date creationTime, String expirationTime, PersonBadge personBadge, String pinCode){
        this(null, parentId, type, empType, name, number, status, creationTime, expirationTime, personBadge, pinCode);
    }

    public Person(Integer id, Integer parentId, String type, PersonalDataItem.EmpType empType, String name, String number,
                  Person.Status status, Date creationTime, String expirationTime, PersonBadge personBadge, String pinCode) {
        this.id = id;
        this.parentId = parentId;
        this.type = type;
        this.empType = empType;
        this.name = name;
        this.number = number;
        this.status = status;
        this.creationTime = creationTime;
        this.expirationTime = expirationTime;
        this.personBadge = personBadge;
        this.pinCode = pinCode;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public Integer getParentId() {
        return parentId;
    }

    public String getType() {
        return type;
    }

    public PersonalDataItem.EmpType getEmpType() {
        return empType;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Status getStatus() {
        return status;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public String getExpirationTime() {
        return expirationTime;
    }

    public PersonBadge getPersonBadge() {
        return personBadge;
    }

    public String getPinCode() { return pinCode; }

    /**
     * A person is either AVAILABLE or FIRED, and the blank constructor starts at AVAILABLE.
     */
    public enum Status { AVAILABLE, FIRED }
}

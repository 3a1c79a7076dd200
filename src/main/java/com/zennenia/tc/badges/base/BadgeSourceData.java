package com.zennenia.tc.badges.base;

import java.util.Date;

/**
 * The data source for rendering a badge.
 */
public class BadgeSourceData {
	/** The identifier of the employee to which this badge belongs. */protected int empId;
	/** Employee's department identifier. */protected int depId;
	/** The employee's full name. */protected String fip;
	/** Employee number. */protected String num;
	/** The name of the department. */protected String dep;
	/** The position. */protected String pos;
	/** Brief description, special marks. */protected String desc;
	/** The employee's badge identifier. */protected int badgeId;
	/** The badge expiration date & time. */protected Date expTime;
	/** The badge issue date & time. */protected Date issueTime;
	/** The barcode. */protected int barCode;
	
	/**
	 * Initializes properties of this badge source data with the specified parameters.
	 * @param id The identifier of the employee
	 * @param depId Employee's department identifier
	 * @param fio Employee's full name
	 * @param num Employee number as a string
	 * @param pos Position
	 * @param desc Description, special marks
	 * @param expTime Expiration date & time
	 * @param issueTime Issue date & time
	 */
	public BadgeSourceData(int id, int depId, String fio,
			String num, String pos, String desc, int badgeId, Date expTime, Date issueTime, int barCode)
	{
		empId=id;
		this.depId=depId;
		this.fip=fio;
		this.num=num;
		// The department name is not a constructor argument; it stays empty until setDepName is
		// called.
		this.dep="";
		this.pos=pos;
		this.desc=desc;
		this.badgeId=badgeId;
		this.expTime=expTime;
		this.issueTime=issueTime;
		this.barCode=barCode;
	}
	
	/**
	 * The department identifier of the employee to which this badge belongs.
	 * @return The identifier of the employee's department.
	 */
	public int getDepId() {
		return depId;
	}
	
	/**
	 * Set the department name which will be used in the badges.
	 * @param value Department name.
	 */
	public void setDepName(String value) {
		dep=value;
	}
	
	/**
	 * Get the employee property by property id.
	 * @param sPropName Property name.
	 * @return Property value as a string or empty string if there is no such property.
	 */
	public String getProp(String sPropName) {
		if("DEP".equals(sPropName)) return dep;
		if("NUM".equals(sPropName)) return num;
		if("POS".equals(sPropName)) return pos;
		if("FIO".equals(sPropName)) return fip;
		if("DESC".equals(sPropName)) return desc;
		return "";
	}
	
	/**
	 * The identifier of the employee to which this badge belongs.
	 * @return The identifier of the employee.
	 */
	public int getEmpId() {
		return empId;
	}
	
	/**
	 * The identifier of the badge which belongs to the employee.
	 * @return The identifier of the employee's badge.
	 */
	public int getBadgeId() {
		return badgeId;
	}
	
	/**
	 * The expiration date & time of the badge which belongs to the employee.
	 * @return The expiration date & time of the employee's badge.
	 */
	public Date getExpTime() {
		return expTime;
	}

	/**
	 * The issue date & time of the badge which belongs to the employee.
	 * @return The issue date & time of the employee's badge.
	 */
	public Date getIssueTime() {
		return issueTime;
	}
	
	/**
	 * The barcode of the badge which belongs to the employee.
	 * @return The barcode of the employee's badge.
	 */
	public int getBarCode() {
		return barCode;
	}
}

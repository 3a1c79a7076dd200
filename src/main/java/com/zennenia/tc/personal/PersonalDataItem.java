/*
 * Holds one entry of a parent-linked hierarchy: an id, a parent id, a display name, a number, a
 * position, a byte key, an expiry date and a short bit set of flags. The constructor derives the
 * root, guest and auto-root bits by comparing ids with ids from PersonalType. Later setters flip
 * single bits through setFlag. setName keeps the raw name and also builds a lowercase array of its
 * whitespace-separated words.
 */
package com.zennenia.tc.personal;

import java.util.Date;
import java.util.Scanner;

public class PersonalDataItem
{	
	int m_Id;
	int m_ParentId;
	protected String m_sName;
	protected String[] m_aNameParts;
	protected String m_sNumber;
	protected String m_sPosition;
	protected byte[] m_bKey;
	protected short m_iFlags;
	
	public final void setPhotoAvailable(boolean photoAvailable) {
		setFlag(FLAG_PHOTO, photoAvailable);
	}

	public final void setFired(boolean fired) {
		setFlag(FLAG_FIRED, fired);
	}

	/**
	 * Scans the name twice: the first pass counts tokens to size the array, and the second pass
	 * fills it. For example, "  Ann  LEE " becomes ["ann", "lee"], while a blank name gives an
	 * empty array. A null name throws at trim. m_sName keeps the untrimmed original.
	 */
	public final void setName(String name) {
		m_sName = name;
		name = name.trim().toLowerCase();
		Scanner scanner = new Scanner(name).useDelimiter("\\s+");
		int count = 0;
		while (scanner.hasNext()) {
			count++;
			scanner.next();
		}
		m_aNameParts = new String[count];

		if (count > 0) {
			scanner = new Scanner(name).useDelimiter("\\s+");
			int pos = 0;
			while (scanner.hasNext()) {
				String token = scanner.next();
				// Both scanners read the same string, so this guard only protects the index.
				if (pos < count) {
					m_aNameParts[pos++] = token;
				}
			}
		}
	}

	public final void setNumber(String number) {
		m_sNumber = number;
	}

	public final void setPosition(String position) {
		m_sPosition = position;
	}
	
	public final int getId()
	{
		return m_Id;
	}	
	
	public final int getParentId()
	{
		return m_ParentId;
	}	
	
	public final String getName()
	{
		return m_sName;
	}
	
	public final String[] getNameParts() {
		return m_aNameParts;
	}

	public final byte[] getKey()
	{
		return m_bKey;
	}
	
	public final void setKey(byte[] key)
	{
		m_bKey = key;
	}
	
	@Override
	public String toString()
	{
		// Falls back to the number in parentheses, then to "?", when the name is null or empty.
		if ((m_sName != null) && (m_sName.length() > 0))
		{
			return m_sName;
		}
		if ((m_sNumber != null) && (m_sNumber.length() > 0))
		{
			return "(" + m_sNumber + ")";
		}
		return "?";
	}

	public final String getNumber()
	{
		return m_sNumber;
	}

	public final String getPosition()
	{
		return m_sPosition;
	}
	
	public final boolean isEmp() 
	{
		return getFlag(FLAG_EMP);
	}
	
	public final boolean isPhotoAvailable()
	{
		return getFlag(FLAG_PHOTO);
	}
	
	public final boolean isFired()
	{
		return getFlag(FLAG_FIRED);
	}
	
	public final boolean isAutoRoot()
	{
		return getFlag(FLAG_AUTOROOT);
	}
	
	public final boolean isAutoPersonalRoot()
	{
		return getFlag(FLAG_AUTO_PERSONALROOT);
	}
	
	public final boolean isAutoOfficialRoot()
	{
		return getFlag(FLAG_AUTO_OFFICIALROOT);
	}
	
	public final boolean isAuto()
	{
		return getFlag(FLAG_AUTO);
	}
	
	public final boolean isGuestRoot()
	{
		return getFlag(FLAG_GUESTROOT);
	}
	
	public final boolean isGuest()
	{
		return getFlag(FLAG_GUEST);
	}
	
	public final boolean isRoot()
	{
		return getFlag(FLAG_ROOT);
	}
	
	public final boolean isPreCreated()
	{
		return getFlag(FLAG_PRE_CREATED);
	}
	
	public final boolean isTopPreCreated()
	{
		return getFlag(FLAG_TOP_PRE_CREATED);
	}
	
	/**
	 * For an employee, the department is its parent: employee 17 under parent 5 returns 5. Any
	 * other item is its own department.
	 */
	public final int getDepId()
	{
		return isEmp() ? m_ParentId : m_Id;
	}
		
	public PersonalDataItem(int id, int p_id, String sName, String sNumber, String sPosition, byte[] bKey, boolean isEmp, boolean isPhotoAvail)
	{	
		// This call comes first, so a null name throws before any field is assigned.
		setName(sName);
		
		m_Id = id;
		m_ParentId = p_id;
		m_sNumber = sNumber;
		m_sPosition = sPosition;
		m_bKey = bKey;
		
		// FLAG_FIRED and FLAG_AUTO start cleared and are set only by their setters. Id 0 marks the
		// root. An item whose parent is the guest root gets FLAG_GUEST.
		m_iFlags = (short)( 0
				 | (isEmp ? FLAG_EMP : 0)
				 | (isPhotoAvail ? FLAG_PHOTO : 0)
				 | (m_Id == PersonalType.getAutoRootId() ? FLAG_AUTOROOT : 0)
				 | (m_Id == PersonalType.getAutoOfficialRootId() ? FLAG_AUTO_OFFICIALROOT : 0)
				 | (m_Id == PersonalType.getAutoPersonalRootId() ? FLAG_AUTO_PERSONALROOT : 0)
				 | (m_Id == PersonalType.getGuestRootId() ? FLAG_GUESTROOT : 0)
				 | (m_ParentId == PersonalType.getGuestRootId() ? FLAG_GUEST : 0)
				 | (m_Id == 0 ? FLAG_ROOT : 0)
				);
	}
	
	/**
	 * Clearing ANDs with the complement: flags 5 (EMP and PHOTO) with PHOTO cleared gives 5 & ~4 =
	 * 1.
	 */
	protected void setFlag(short iFlag, boolean bValue)
	{
		if (bValue) {
			m_iFlags |= iFlag;
		} else {
			m_iFlags &= ~iFlag;
		}
	}
	
	public void setIsAuto(boolean bValue)
	{
		setFlag(FLAG_AUTO, bValue);
	}
	
	/**
	 * Returns true if any bit of the mask is set, so the composite masks below test for membership
	 * in any of their parts.
	 */
	protected final boolean getFlag(short iFlag)
	{
		return (m_iFlags & iFlag) != 0; 
	}
	
	protected static final short FLAG_EMP				= 1;
	protected static final short FLAG_FIRED				= 2;
	protected static final short FLAG_PHOTO				= 4;
	protected static final short FLAG_AUTOROOT			= 32;
	protected static final short FLAG_AUTO_OFFICIALROOT	= 64;
	protected static final short FLAG_AUTO_PERSONALROOT	= 128;
	protected static final short FLAG_GUESTROOT			= 256;
	protected static final short FLAG_ROOT				= 512;
	protected static final short FLAG_GUEST				= 1024;
	protected static final short FLAG_AUTO				= 2048;
	
	
	/**
	 * Composite masks: isPreCreated is true for each of the four auto and guest roots.
	 */
	protected static final short FLAG_TOP_PRE_CREATED = (short)( FLAG_AUTOROOT | FLAG_GUESTROOT );
	protected static final short FLAG_PRE_CREATED =     (short)( FLAG_AUTOROOT | FLAG_AUTO_OFFICIALROOT | FLAG_AUTO_PERSONALROOT | FLAG_GUESTROOT );
	
	
	//time to expire
	protected Date expTime;
	
	public void setExpTime(Date expTime) {
		this.expTime = expTime;
	}
	
	public Date getExpTime() {
		return expTime;
	}
}

/*
 * Describes one module by its integer id and a mutable activation flag, and offers static rules
 * keyed on the id: whether it is defined, whether it can be disabled, whether it is a base module,
 * its object limit and its display name. Instance methods pass the stored id to the static
 * versions, so only activation changes after construction.
 */
package com.zennenia.tc.modules.fw;

import com.zennenia.tc.Common;

public class ModuleDesc
{
	/**
	 * Ids 0 to 4 are the base modules; ids 5 to 7 have no constant.
	 */
	public static final int MODULEID_BASE50 = 0; // base module
	public static final int MODULEID_BASE1000 = 1; // base module
	public static final int MODULEID_BASE10000 = 2; // base module
	public static final int MODULEID_BASE25000 = 3; // base module
	public static final int MODULEID_BASE100000 = 4; // base module
	public static final int MODULEID_WORKTIME = 8;
	public static final int MODULEID_BADGE = 9;
	public static final int MODULEID_MONITORING = 10;
	public static final int MODULEID_1C = 11;
	public static final int MODULEID_GUEST = 12;
	public static final int MODULEID_AUTOPARK = 13;
	public static final int MODULEID_DOMINATION = 14;
	public static final int MODULEID_EVENT = 15;
	public static final int MODULEID_DOCREC = 16;
	public static final int MODULEID_SALTO = 17;
	public static final int MODULEID_PAY = 18;
	public static final int MODULEID_SCHOOL = 19;
	public static final int MODULEID_EXTDBSYNC = 20;

	protected int m_iModuleId;
	protected boolean m_bModuleActivated;

	/**
	 * A new descriptor always starts deactivated.
	 */
	public ModuleDesc( int iModuleId )
	{
		m_iModuleId = iModuleId;
		m_bModuleActivated = false;
	}

	public int getModuleId()
	{
		return m_iModuleId;
	}

	public static boolean isModuleDefined( int iModuleId )
	{
		// Accepts three ranges, 0–4, 8–13 and 15–20, so 5–7 and 14 are undefined even though 14
		// has a constant.
		return ( iModuleId >= MODULEID_BASE50 && iModuleId <= MODULEID_BASE100000 )
			|| ( iModuleId >= MODULEID_WORKTIME && iModuleId <= MODULEID_AUTOPARK )
			|| ( iModuleId >= MODULEID_EVENT && iModuleId <= MODULEID_EXTDBSYNC );
	}

	public static boolean isCanDisableModule( int iModuleId )
	{
		// Checks only the lower bound and two exclusions: 12 gives true, 14 and 17 give false, and
		// any base id such as 3 gives false.
		return iModuleId >= MODULEID_WORKTIME && iModuleId != MODULEID_DOMINATION
			&& iModuleId != MODULEID_SALTO;
	}

	public static String getModuleName( int iModuleId )
	{
		// The key is built from the id, e.g. id 9 looks up "Common.ModuleName.9" and, when absent,
		// yields "??? id=9".
		if( Common.isStrAvailable( "Common.ModuleName." + iModuleId ) )
			return Common.getStr( "Common.ModuleName." + iModuleId );
		return "??? id=" + iModuleId;
	}

	public String getModuleName()
	{
		return getModuleName( m_iModuleId );
	}

	public void setModuleActivated( boolean bValue )
	{
		m_bModuleActivated = bValue;
	}

	public boolean isModuleActivated()
	{
		return m_bModuleActivated;
	}

	// module activation status received from server
	public void setActivationStatus( boolean value )
	{
		// Writes the same field as setModuleActivated, so either setter changes what
		// isModuleActivated returns.
		m_bModuleActivated = value;
	}

	public String toString()
	{
		return getModuleName();
	}

	public static boolean isBaseModule( int iModuleId )
	{
		return iModuleId == MODULEID_BASE50 || iModuleId == MODULEID_BASE1000 || iModuleId == MODULEID_BASE10000
			|| iModuleId == MODULEID_BASE25000 || iModuleId == MODULEID_BASE100000;
	}

	public boolean isBaseModule()
	{
		return isBaseModule( m_iModuleId );
	}

	// objects limit of a base module, 0 for any other module
	public static int getLimit( int iModuleId )
	{
		// For example, id 2 returns 10000, while id 8 falls through every branch and returns 0.
		if( iModuleId == ModuleDesc.MODULEID_BASE50 )
			return 50;
		else
		if( iModuleId == ModuleDesc.MODULEID_BASE1000 )
			return 1000;
		else
		if( iModuleId == ModuleDesc.MODULEID_BASE10000 )
			return 10000;
		else
		if( iModuleId == ModuleDesc.MODULEID_BASE25000 )
			return 25000;
		else
		if( iModuleId == ModuleDesc.MODULEID_BASE100000 )
			return 100000;
		return 0;
	}
}

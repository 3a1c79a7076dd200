/*
 * Holds one LDAP attribute mapping as a mutable bean: an attribute name, a ColumnParam type and a
 * sync direction that starts as reading from the directory.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.Common;

public class LdapSyncParam {
	public static final String defName = "New Param";

	public enum LdapSyncDirection
	{
		/**
		 * getting info from the directory
		 */
		GET_PERSONAL_DATA,

		/**
		 * updating info in the directory
		 */
		SET_DATA;
		
		@Override
		public String toString() {
			// The label comes from Common.getStr under a key built from the constant's name;
			// SET_DATA looks up "DBSyncParamEditTab.LDAP.SyncDirection.SET_DATA".
			return Common.getStr("DBSyncParamEditTab.LDAP.SyncDirection." + name());
		}
	}

	protected String attributeName = "";
	protected ColumnParam attributeType = null;
	
	/**
	 * Neither constructor sets the direction, so both start with this default.
	 */
	private LdapSyncDirection mSyncDirection = LdapSyncDirection.GET_PERSONAL_DATA;
	
	public LdapSyncParam() {}
	public LdapSyncParam(final ColumnParam attributeType, final String attributeName){
		this.attributeType = attributeType;
		this.attributeName = attributeName;
	}

	public String getAttributeName(){
		return attributeName;
	}

	public ColumnParam getAttributeType(){
		return attributeType;
	}

	public LdapSyncDirection getSyncDirection() {
		return mSyncDirection;
	}

	public void setAttributeName(final String attributeName){
		this.attributeName = attributeName;
	}

	public void setAttributeType(final ColumnParam attributeType){
		this.attributeType = attributeType;
	}

	public void setSyncDirection(final LdapSyncDirection dir) {
		mSyncDirection = dir; 
	}
	
	@Override
	public String toString(){
		// Returns the attribute name as stored, so a null name set through setAttributeName yields
		// null here.
		return this.attributeName;
	}	
}

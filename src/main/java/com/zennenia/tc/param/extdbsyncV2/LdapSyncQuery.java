/*
 * Holds one sync query's fixed id, its text and filter (empty unless given or set) and an ordered
 * parameter list read back by index.
 */
package com.zennenia.tc.param.extdbsyncV2;

import java.util.Vector;

public class LdapSyncQuery {
	protected final int id;
	protected String queryText = "";

	protected String filter = "";
	public static final String defName = "New Query";
	protected Vector<LdapSyncParam> params;

	public LdapSyncQuery(int id){
		this.id = id;
		// Each query starts with its own empty list, so getSize is 0 until addParam runs.
		this.params = new Vector<>();
	}

	public LdapSyncQuery(int id, String text){
		this(id);
		queryText = text;
	}

	/**
	 * Chains through both shorter constructors, so the list exists before filter is set.
	 */
	public LdapSyncQuery(int id, String text, String filter){
		this(id, text);
		this.filter = filter;
	}

	public void addParam(LdapSyncParam param){
	   this.params.add(param);
	}
	public int getSize(){
		return this.params.size();
	}
	public LdapSyncParam getAt(int index){
		// Throws ArrayIndexOutOfBoundsException unless index is from 0 to getSize() minus 1.
		return this.params.get(index);
	}
	public String getQueryText(){
		return this.queryText;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public void setQueryText(String queryText){
		this.queryText = queryText;
	}
	/**
	 * Swaps the list reference itself, so later addParam calls add to the passed vector.
	 */
	public void setParams(Vector<LdapSyncParam> params){
		this.params = params;
	}
	public Vector<LdapSyncParam> getParams(){
		return this.params;
	}
	@Override
	public String toString(){
		return this.queryText;
	}

}

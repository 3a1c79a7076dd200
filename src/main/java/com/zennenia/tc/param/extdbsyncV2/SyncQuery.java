package com.zennenia.tc.param.extdbsyncV2;

import java.util.Vector;

/*
 * Sql Query containing Query Text, Query Filter and parameters (each is class SyncParam) of the query
 */

public class SyncQuery {		
	
	/**
	 * Not used by any code shown here.
	 */
	public static final String defName="New Query";

	protected Vector<SyncParam> params; //Parameters of that query
	/**
	 * -1 marks a query that has not been saved yet.
	 */
	protected final int id; //Query number
	protected String queryText = ""; //SQL Query text
	protected String filter = ""; //SQL Filter entered by user
	protected SqlPanel.SqlQueryType type = SqlPanel.SqlQueryType.GET_PERSONAL_DATA; //SQL query type 
	
	public SyncQuery(int id) {
		this.id = id;
		params = new Vector<SyncParam>();
	}
	
	public SyncQuery(int id, String text) {
		this(id);
		queryText = text;
	}
	
	public SyncQuery(int id, String text, String filter) {
		this(id,text);
		this.filter = filter;
	}
	
	public void addParam(SyncParam e) {
		params.add(e);
	}
	
	public int getSize() {return params.size();}
	
	public SyncParam getAt(int index){
		return params.get(index);
	}
	
	public String getQueryText() {return queryText;}
	
	public String getFilter() {return filter;}

	public SqlPanel.SqlQueryType getType() {
		return type;
	}

	public void setType(SqlPanel.SqlQueryType type) {
		this.type = type;
	}
	
	public void setFilter(String filter) {
		this.filter = filter;
	}
	
	public void setQueryText(String queryText) {
		this.queryText = queryText;
	}

	/**
	 * Stores the given vector itself, not a copy, so later changes by the caller show up in this
	 * query.
	 */
	public void setParams(Vector<SyncParam> params) {this.params = params;
		
	}

	public Vector<SyncParam> getParams() {return params;}

	/**
	 * The query text doubles as its label in lists and hints.
	 */
	public String toString () {return queryText;}
	
}

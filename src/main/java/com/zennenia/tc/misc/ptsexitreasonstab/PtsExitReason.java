/*
 * Holds an integer id and a name, set only by the constructor and then only read.
 */
package com.zennenia.tc.misc.ptsexitreasonstab;

public class PtsExitReason {

	private int m_id;
	private String m_sName;
	
	public PtsExitReason(int id, String sName) {
		m_id = id;
		m_sName = sName;
	}
	
	public int getId() {
		return m_id;
	}
	
	public String getName() {
		return m_sName;
	}

}

/*
 * Tests DataItems against one chosen field and a search text. A filter missing either part accepts
 * every item.
 */
package com.zennenia.tc.misc.simonsvossclub2.base;

public class CardFilter {
	private CardFilterWhere where;
	private String what;

	public CardFilterWhere getWhere() {
		return where;
	}
	public void setWhere(CardFilterWhere value) {
		where = value;
	}
	public String getWhat() {
		return what;
	}
	public void setWhat(String value) {
		what = value;
	}
	public boolean matches(DataItem item) {
		if(where==null || what==null) {
			return true;
		}
		// The search text is passed on unchanged, so it must already be lowercase to match.
		return where.matches(item, what);
	}
}

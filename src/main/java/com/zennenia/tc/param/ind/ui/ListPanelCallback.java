package com.zennenia.tc.param.ind.ui;

/**
 * The confirm methods run before a change and veto it by returning false. onSelectionChanged
 * returns nothing and cannot stop a selection change.
 */
public interface ListPanelCallback {
	/**
	 * Called if a user tries to change selected row or <b>deselect</b> all
	 * rows
	 * @param oldSel previous selected row
	 * @param newSel new selected row
	 * @return <b>False</B> if the selection change request is considered as
	 * invalid and should be aborted, <b>true</b> if it is okay and should be
	 * executed
	 */
	public boolean confirmSelectionChange(int oldSel, int newSel);
	
	/**
	 * Called on "Add new row" button clicking
	 * @return <b>False</b> if the "add request" is considered as invalid and
	 * should be aborted, <b>true</b> if it is okay and should be executed
	 */
	public boolean confirmAdd();
	
	/**
	 * Called on "Remove row" button clicking
	 * @param index index of the element to remove
	 * @return <b>False</b> if the "remove request" is considered as invalid and
	 * should be aborted, <b>true</b> if it is okay and should be executed
	 */
	public boolean confirmRemove(int index);
	
	/**
	 * Called on a selection change in a list
	 */
	public void onSelectionChanged();
}

package com.zennenia.tc.paymenutab;

import com.zennenia.tc.pay.PayMenu;
import com.zennenia.tc.pay.PayMenuItem;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.HashSet;

/**
 * Clipboard content for a copied menu with its users and items. Each getTransferData returns a
 * new copy, so pasting twice inserts two menus.
 */
class TransferablePayMenu implements Transferable, ClipboardOwner
{
	/**
	 * Paste targets must ask for exactly this flavor; any other flavor is rejected by
	 * getTransferData with UnsupportedFlavorException.
	 */
	public static final DataFlavor FLAVOR_PAYMENU = new DataFlavor(PayMenu.class, "Pay menu");

	private final PayMenu menu;

	public TransferablePayMenu(PayMenu menu)
	{
		// The menu is copied at construction, so edits to the source menu after copying do not
		// change what gets pasted.
		this.menu = copy(menu);
	}

	private static PayMenu copy(PayMenu source)
	{
		PayMenu result = new PayMenu();
		// The copy keeps the source id unchanged.
		result.setId(source.getId());
		result.setName(source.getName());
		result.setStartDate(source.getStartDate());
		result.setEndDate(source.getEndDate());
		result.setColor(source.getColor());
		// Users and items are copied into new objects, so a pasted menu shares no collection or
		// item with the copied one.
		result.setUsers(new HashSet<Integer>(source.getUsers()));
		for (PayMenuItem item : source.getItems())
			result.getItems().add(new PayMenuItem(item));
		return result;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		return new DataFlavor[] {FLAVOR_PAYMENU};
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return FLAVOR_PAYMENU.equals(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
	{
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		return copy(menu);
	}

	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents)
	{
	}
}

package com.zennenia.tc.paymenutab;

import com.zennenia.tc.pay.PayMenuItem;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Clipboard content for a copied menu item. Each getTransferData returns a new copy, so pasting
 * twice inserts two items.
 */
class TransferablePayMenuItem implements Transferable, ClipboardOwner
{
	/**
	 * Paste targets must ask for exactly this flavor; any other is rejected by getTransferData.
	 */
	public static final DataFlavor FLAVOR_PAYMENUITEM = new DataFlavor(PayMenuItem.class, "Pay menu item");

	private final PayMenuItem item;

	public TransferablePayMenuItem(PayMenuItem item)
	{
		// The item is copied at construction, so later edits to the original item do not reach the
		// clipboard.
		this.item = new PayMenuItem(item);
	}

	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		return new DataFlavor[] {FLAVOR_PAYMENUITEM};
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return FLAVOR_PAYMENUITEM.equals(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
	{
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		return new PayMenuItem(item);
	}

	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents)
	{
	}
}

/*
 * Carries a list of DayRule objects through the AWT clipboard under a single custom data flavor.
 * The constructor fills a new Vector with each rule's makeCopy result. getTransferData hands that
 * Vector out for the matching flavor, and losing clipboard ownership drops the reference.
 */
package com.zennenia.tc.rules.clipboard;

import com.zennenia.tc.rules.DayRule;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.Vector;

/** Class which is used to transfer DayRules between the clipboard (Ctrl-C/Ctrl-V)  */
public class TransferableDayRule implements Transferable, ClipboardOwner
{
	/**
	 * This is the only flavor offered; its representation class is Vector, with Vector<DayRule> as
	 * its human-readable name.
	 */
	public static final DataFlavor vectorDayRule = new DataFlavor(java.util.Vector.class, "Vector<DayRule>");

	protected Vector<DayRule> dayRuleVector;

	public TransferableDayRule(Vector<DayRule> dayRules)
	{
		dayRuleVector = new Vector<DayRule>();
		for (int i = 0; i < dayRules.size(); i++) {
			dayRuleVector.add(dayRules.get(i).makeCopy());
		}
	}

	public DataFlavor[] getTransferDataFlavors()
	{
		return new DataFlavor[] { vectorDayRule };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		if (flavor.equals(vectorDayRule)) {
			return true;
		}
		return false;
	}

	public Vector<DayRule> getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
	{
		if (flavor.equals(vectorDayRule)) {
			return dayRuleVector;
		}
		// Any other flavor yields null instead of data.
		return null;
	}

	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents)
	{
		// Once another owner takes the clipboard, getTransferData returns null even for the
		// supported flavor.
		dayRuleVector = null;
		return;
	}
}

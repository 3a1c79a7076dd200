package com.zennenia.tc.rules.clipboard;

import com.zennenia.tc.Common;
import com.zennenia.tc.rules.RuleDataItem;
import com.zennenia.tc.tools.DbCommonRequests;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.sql.SQLException;
import java.util.Set;

/**
 * Carries a whole access rule through the clipboard (rule copy/paste on the rules tab). Besides a
 * copy of the rule, the employees and access points bound to it at copy time are kept, so a paste
 * can bind them to the target rule; get() returns the last rule put on the clipboard.
 */
public class TransferableRuleDataItem implements Transferable, ClipboardOwner
{
	/**
	 * The flavor is built from the RuleDataItem class. isDataFlavorSupported accepts this one
	 * flavor only, so any other flavor requested of this object is rejected.
	 */
	public static final DataFlavor FLAVOR_RULEDATAITEM = new DataFlavor(RuleDataItem.class, "RuleDataItem");

	/**
	 * Static: it holds the most recently constructed instance, whether or not that instance is
	 * still on the system clipboard. Pasting reads the employee and device sets from here, not
	 * from the clipboard contents.
	 */
	private static TransferableRuleDataItem lastCopied = null;

	protected RuleDataItem item;
	/**
	 * Both sets stay null when reading the bindings fails, so callers of the getters must handle
	 * null.
	 */
	protected Set<Integer> empSet = null;
	protected Set<Integer> devSet = null;

	public TransferableRuleDataItem(RuleDataItem xItem)
	{
		item = xItem.makeCopy();
		try
		{
			// If this read fails, the next line is skipped as well, and both sets stay null.
			empSet = DbCommonRequests.readSetFromDb("RULEBINDINGS", "RULE_ID", xItem.getId(), "PERSONAL_ID");
			devSet = DbCommonRequests.readSetFromDb("DEVRULEBINDINGS", "RULE_ID", xItem.getId(), "DEV_ID");
		}
		catch (SQLException xE)
		{
			// Only logged, so a failed read still yields a usable transferable that carries the
			// rule without its bindings.
			Common.logException(xE);
		}
		// Registered even when the binding reads failed.
		lastCopied = this;
	}

	public static TransferableRuleDataItem get()
	{
		return lastCopied;
	}

	public Set<Integer> getTransferEmpSet()
	{
		return empSet;
	}

	public Set<Integer> getTransferDevSet()
	{
		return devSet;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		return new DataFlavor[] { FLAVOR_RULEDATAITEM };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return FLAVOR_RULEDATAITEM.equals(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
	{
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		// The same stored item object is returned on every call. Callers that change it should
		// copy it first, as RulesTab does.
		return item;
	}

	/**
	 * Nothing is released when another owner takes the clipboard. lastCopied keeps pointing at
	 * this instance until a new one is constructed.
	 */
	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents)
	{
	}
}

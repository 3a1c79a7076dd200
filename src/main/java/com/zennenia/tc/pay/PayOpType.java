package com.zennenia.tc.pay;

/**
 * Kind of an account operation; its name is sent to the server and stored in PAYLOG.OPTYPE.
 */
public enum PayOpType {
	/** Balance set or changed by an operator. */
	MANUAL_SET,
	/** Payment for menu items. */
	MENU_PAY,
	/** Balance refilled automatically. */
	AUTO_PAY_SET
}

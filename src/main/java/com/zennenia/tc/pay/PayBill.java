/*
 * Holds a payment bill as an ordered list of rows, each a menu item with a count, and prices it
 * for a given employee. A row's cost depends on the item's cost type: either a fixed cost parsed
 * from the first cost parameter, or an employee-specific cost resolved from that parameter. Totals
 * are summed with BigDecimal. The bill also finds the account types able to pay for all rows and
 * converts itself to payment log rows.
 */
package com.zennenia.tc.pay;

import com.zennenia.tc.Common;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class PayBill {
	static public class Row {
		private PayMenuItem item;
		private double count;

		public Row(PayMenuItem item, double count) {
			this.item = item;
			this.count = count;
		}

		public PayMenuItem getItem() {
			return item;
		}

		public double getCount() {
			return count;
		}

		public void setCount(double count) {
			this.count = count;
		}

		public double getTotalCost(int iEmpId) {
			// Cost stays 0 when the fixed cost fails to parse, when a side-param item is priced
			// with employee id -1, or for any other cost type.
			double dItemCost = 0;
			if (item.getCostType() == PayMenuItem.CostType.FIXED) {
				try {
					dItemCost = Double.parseDouble(item.getCostParam1());
				} catch (Exception xE) {
					Common.logException(xE);
				}
			} else if (item.getCostType() == PayMenuItem.CostType.SIDEPARAM
					&& iEmpId != -1) {
				dItemCost = PayMenuItem.resolveSideParamAndEmpIdToCost(
						item.getCostParam1(), iEmpId);
			}
			// BigDecimal.valueOf works from the double's shortest decimal string, so a cost of 0.1
			// times count 3 gives 0.3 rather than 0.30000000000000004.
			BigDecimal dcost = BigDecimal.valueOf(dItemCost);
			BigDecimal dcount = BigDecimal.valueOf(count);
			return Double.valueOf(dcost.multiply(dcount).toString());
		}
	}

	private Vector<Row> data = new Vector<Row>();

	public void clear() {
		data.clear();
	}

	public void addItem(Row row) {
		data.add(row);
	}

	public void delItem(int index) {
		data.remove(index);
	}

	public int getCount() {
		return data.size();
	}

	public Row getItem(int index) {
		return data.get(index);
	}

	public double getTotalCost(int iEmpId) {
		BigDecimal r = new BigDecimal("0.0");
		for (Row row : data) {
			r = r.add(new BigDecimal(Double.toString(row.getTotalCost(iEmpId))));
		}
		return r.doubleValue();
	}

	/**
	 * Account types that may pay for every row of the bill (the intersection of the items' account
	 * types); empty for an empty bill.
	 */
	public Set<Integer> getCommonAccTypes() {
		// Null until the first row, so that row seeds the set; starting from an empty set would
		// keep the result empty.
		Set<Integer> types = null;
		for (Row row : data) {
			if (types == null)
				types = new HashSet<Integer>(row.getItem().getAccTypes());
			else
				types.retainAll(row.getItem().getAccTypes());
		}
		return types == null ? new HashSet<Integer>() : types;
	}

	/**
	 * The bill as payment log rows (item, unit cost for the employee, count), as sent with a
	 * withdrawal and printed on the check.
	 */
	public PayLogDetails toPayLogDetails(int iEmpId) {
		PayLogDetails details = new PayLogDetails();
		for (Row row : data) {
			// A one-count copy of the row gives the unit cost by the same pricing rules as the
			// full row.
			double unitCost = new Row(row.getItem(), 1).getTotalCost(iEmpId);
			details.add(new PayLogDetails.Row(row.getItem().getId(), unitCost, row.getCount()));
		}
		return details;
	}

	public int getIndexByItemId(int itemId) {
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).getItem().getId() == itemId) {
				return i;
			}
		}
		return -1;
	}
}

package com.zennenia.tc.pay;

import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The totals of a pay desk order (PayBill) as the check prints them and the withdrawal sends them
 * (PayLogDetails), and the account types that may pay for the whole order.
 */
class PayBillTest {

    private static PayMenuItem item(int id, String cost, Integer... accTypes) {
        PayMenuItem item = new PayMenuItem();
        item.setName("item " + id);
        item.setCostType(PayMenuItem.CostType.FIXED);
        item.setCostParam1(cost);
        // Set.of rejects duplicate elements, so each call lists distinct account types.
        item.setAccTypes(new HashSet<>(Set.of(accTypes)));
        return item;
    }

    @Test
    void orderTotalIsExactInDecimalsAndMatchesTheCheckRows() {
        PayBill bill = new PayBill();
        // In doubles 0.1 * 3 gives 0.30000000000000004; the total must still be exactly 0.3 + 24.7
        // = 25.0.
        bill.addItem(new PayBill.Row(item(1, "0.1", 1), 3));
        bill.addItem(new PayBill.Row(item(2, "12.35", 1), 2));

        // 0.1 * 3 + 12.35 * 2, without binary rounding residue
        assertEquals(25.0, bill.getTotalCost(-1));

        // Rows keep the order in which they were added.
        PayLogDetails details = bill.toPayLogDetails(-1);
        assertEquals(2, details.getCount());
        assertEquals(0.1, details.getRow(0).costValue);
        assertEquals(3.0, details.getRow(0).countValue);
        assertEquals(12.35, details.getRow(1).costValue);
        // The withdrawal's total is checked against the check's total within 1e-9.
        assertEquals(bill.getTotalCost(-1), details.getTotal(), 1e-9);
    }

    @Test
    void aFixedPriceThatIsNotANumberCostsNothing() {
        PayBill bill = new PayBill();
        // "abc" is not a number, so this row adds 0 and the total is just 5 * 1.
        bill.addItem(new PayBill.Row(item(1, "abc", 1), 2));
        bill.addItem(new PayBill.Row(item(2, "5", 1), 1));
        assertEquals(5.0, bill.getTotalCost(-1));
    }

    @Test
    void onlyAccountTypesEveryItemAcceptsMayPayTheOrder() {
        PayBill bill = new PayBill();
        bill.addItem(new PayBill.Row(item(1, "1", 1, 2, 3), 1));
        bill.addItem(new PayBill.Row(item(2, "1", 2, 3), 1));
        bill.addItem(new PayBill.Row(item(3, "1", 3, 4), 1));
        // {1,2,3} ∩ {2,3} ∩ {3,4} = {3}.
        assertEquals(Set.of(3), bill.getCommonAccTypes());

        bill.addItem(new PayBill.Row(item(4, "1", 5), 1));
        // An item that shares no type empties the set, and an empty order has no common types at
        // all rather than every type.
        assertTrue(bill.getCommonAccTypes().isEmpty());
        assertTrue(new PayBill().getCommonAccTypes().isEmpty());
    }
}

/*
 * Keeps an in-memory list of Order rows read from MISC_GALS_ORDERS in ID order. The single shared
 * instance fills it when it is built and refills it on each reload call. The lookups scan that
 * list and return the first match.
 */
package com.zennenia.tc.misc.galsorders;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.util.Vector;

public class OrdersManager {
    /**
     * Built eagerly when the class loads, so the first database read happens on first use of the
     * class.
     */
    private static OrdersManager instance = new OrdersManager();
    private Vector<Order> orders = new Vector<Order>();

    private OrdersManager() {
        reload();
    }

    public static OrdersManager get() {
        return instance;
    }

    public void reload() {
        // Clearing first means a failed query leaves the list empty or holding only the rows read
        // before the failure.
        orders.clear();
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            String query = "SELECT ID,INV_ID,COMMENT,STATUS,EMP_ID" +
                           " FROM MISC_GALS_ORDERS" +
                           " ORDER BY ID";
            ResultSet xSqlRes = xSqlConnection.query(query);
            while (xSqlRes.next()) {
                orders.add(new Order(xSqlRes));
            }
        }
        catch (Exception xE) { xE.printStackTrace(); return; }
        finally {
            SqlPool.release(xSqlConnection);
        }
    }

    public Order getOrderByNumber(int iNumber) {
        for (Order ord : orders)
            if (ord.getNumber() == iNumber)
                return ord;
        return null;
    }
    
    /**
     * Returns the number of the first order, by ID, that this employee holds in PERFORMED status,
     * or -1 when there is none.
     */
    public int getOrderNumberByEmpId(int iEmpId) {
        for (Order order : orders)
            if (order.getEmpId() == iEmpId && order.getStatus() == Order.Status.PERFORMED)
                return order.getNumber();
        return -1;
    }

    /**
     * Returns the same vector that reload clears and refills, so callers see later reloads.
     */
    public Vector<Order> getOrders() {
        return orders;
    }
}

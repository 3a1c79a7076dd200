/*
 * Creates the default accounts for a new employee: each account type marked create-by-default gets
 * a new Account of that type owned by the employee.
 */
package com.zennenia.tc.pay;

import com.zennenia.tc.Common;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;

public class PayTools {

    public static void createDefaultAccsForNewEmp(int empId) {
        // Does nothing when the pay module licence flag is off; otherwise it loads account types
        // fresh from the database.
        if ((!ModuleManager.get().getBool(LicenceField.MODULE_PAY))) {
            return;
        }
        AccTypesDataHolder dh = new AccTypesDataHolder();
        dh.updateFromDb();
        createDefaultAccsForNewEmp(empId, dh);
    }

    /**
     * Skips the licence check. A failed insert is logged and the loop goes on with the next type.
     */
    public static void createDefaultAccsForNewEmp(int empId, AccTypesDataHolder dh) {
        for (int i = 0; i < dh.getCount(); ++i) {
            AccType at = dh.getItem(i);
            if (at.getCreateByDefault()) {
                Account newAccount = new Account();

                // Тип счета
                newAccount.setTypeId(at.getId());
                // Сотр., для кого счет
                newAccount.setObjId(empId);

                try {
                    newAccount.insertNew();
                } catch (Exception e) {
                    Common.logException(e);
                }
            }
        }
    }
}

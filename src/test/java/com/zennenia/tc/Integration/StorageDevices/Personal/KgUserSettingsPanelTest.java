/*
 * Checks two Swing panels of the employee storage devices editor against a live database. The PIN
 * account panel fills its fields from the account row for a rack and an employee. The schedule
 * settings panel sizes itself from its first child. Setup configures the connection factory once
 * for the class. Each test takes pooled connections and gives them back, and after each test every
 * account row for the test rack is deleted, so no test sees another's row.
 */
package com.zennenia.tc.Integration.StorageDevices.Personal;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.db.DbUsersCfg;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.swing.JPanel;
import javax.swing.JTextField;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * An employee's KeyGuard PIN account in the employee's storage devices editor, loaded from
 * KR_KG_KEY_ACCOUNTS. Needs MariaDB with the program's schema and /etc/sphinx/dbusers.cfg
 * (scripts/ci-services.sh); the rows it adds are removed afterwards.
 */
class KgUserSettingsPanelTest
{
    /**
     * Rack id used only by these tests, so the delete after each test touches no other rows.
     */
    private static final int RACK = 973001;

    @BeforeAll
    static void connect()
    {
        // The app type is set first, before the configuration and the database user settings are
        // loaded and handed to the connection factory.
        AppTypeHolder.setAppType(AppTypeHolder.AppType.CLIENT);
        Configuration.get();
        DbUsersCfg cfg = new DbUsersCfg();
        cfg.loadFromCfg();
        SqlConnectionFactory.init(cfg);
    }

    @AfterEach
    void removeAccounts() throws Exception
    {
        SqlConnection c = SqlPool.alloc();
        try {
            // This also runs when a test failed before inserting anything; it then deletes
            // nothing.
            c.update("DELETE FROM KR_KG_KEY_ACCOUNTS WHERE KEYRACK_ID=?", RACK);
        } finally {
            SqlPool.release(c);
        }
    }

    @Test
    void aPinIsShownAsStoredAndTheNextEmployeeWithoutOneShowsNone() throws Exception
    {
        SqlConnection c = SqlPool.alloc();
        try {
            // Employee 1 on the test rack gets user id 7 and PIN 0123, and employee 2 gets no row.
            c.update("INSERT INTO KR_KG_KEY_ACCOUNTS (PERSONAL_ID, KEYRACK_ID, TYPE, USER_ID, PASSWORD) VALUES (1, ?, 'PIN', 7, '0123')", RACK);
        } finally {
            SqlPool.release(c);
        }
        KgUserSettingsPanel panel = new KgUserSettingsPanel(
                new EmpStorageDevicesEditor(AuditPoint.createRoot(AuditPointType.MODAL, "DevelFrame.Title")));
        // The fields are found by child index: child 0 holds the field grid, and its children 1
        // and 5 are the user id and PIN fields, so a layout change to the panel shifts these
        // indexes.
        JPanel fields = (JPanel) panel.getComponent(0);
        JTextField userId = (JTextField) fields.getComponent(1);
        JTextField pin = (JTextField) fields.getComponent(5);

        panel.dbToPanel(RACK, 1);
        assertEquals("7", userId.getText());
        assertEquals("0123", pin.getText());

        // the same editor, next employee: no PIN account on this rack
        panel.dbToPanel(RACK, 2);
        // With no row, the panel has to overwrite both fields with the localized "none" text
        // rather than keep employee 1's values.
        assertEquals(Common.getStr("common.noInBrackets"), userId.getText());
        assertEquals(Common.getStr("common.noInBrackets"), pin.getText());
    }

    @Test
    void theSchedulePanelIsAsHighAsItsScheduleRow()
    {
        BaseSettingsPanel panel = new BaseSettingsPanel(
                new EmpStorageDevicesEditor(AuditPoint.createRoot(AuditPointType.MODAL, "DevelFrame.Title")));
        JPanel scheduleRow = (JPanel) panel.getComponent(0);

        // The width is fixed at 450 while the height follows the schedule row, and the maximum
        // size equals the preferred size, so a layout cannot stretch the panel.
        assertEquals(450, panel.getPreferredSize().width);
        assertEquals(scheduleRow.getPreferredSize().height, panel.getPreferredSize().height);
        assertEquals(panel.getPreferredSize(), panel.getMaximumSize());
    }
}

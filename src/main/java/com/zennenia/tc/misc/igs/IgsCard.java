/*
 * Holds one card row of the MISC_IGS_REGISTRY table and writes changes to it through pooled SQL
 * connections. Each persistence method borrows a connection from SqlPool, builds a single
 * statement from the card's fields as converted by IgsRegistry.CardField, runs it, and hands the
 * connection back in finally. Database failures show an error dialog over the main window and make
 * the method return false instead of throwing. The id field ties the object to its row:
 * insertDbRow assigns it, updateDbRow and deleteDbRow use it, and deleteDbRow then sets it to -1.
 */
package com.zennenia.tc.misc.igs;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

/**
 * Represents a single IGS access card.
 */
class IgsCard
{
    /**
     * Row key, taken from the table's generated id on insert and reset to -1 on delete, so
     * updateDbRow needs an id from a prior insert or load.
     */
    public int  id;
    public long mfUid; // 7-byte number (56 bit)
    public long mfData; // 32-bit number
    public long msData; // 64-bit number

    /**
     * Overwrites the three card columns of the row whose ID equals id; returns false after the
     * error dialog if any step throws.
     */
    public boolean updateDbRow()
    {
        SqlConnection xSqlConnection = null;

        try
        {
            xSqlConnection = SqlPool.alloc();

            String query = String.format(
                    "UPDATE MISC_IGS_REGISTRY SET MFUID='%s',MFDATA='%s',MAGSTRIPE='%s' WHERE ID=%d",
                    IgsRegistry.CardField.MF_UID.valueToDbString(mfUid),
                    IgsRegistry.CardField.MF_DATA.valueToDbString(mfData),
                    IgsRegistry.CardField.MS_DATA.valueToDbString(msData), id);

            xSqlConnection.update(query);
        } catch (Exception e)
        {
            Common.error(MainWindow.get(),
                    Common.getStr("Common.errorAccessingDb") + ": " + e);
            return false;
        } finally
        {
            // Runs on both paths so the pooled connection goes back to the pool even when the
            // query throws.
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
        return true;
    }

    public boolean insertDbRow()
    {
        SqlConnection xSqlConnection = null;

        try
        {
            xSqlConnection = SqlPool.alloc();

            String query = String.format(
                    "INSERT INTO MISC_IGS_REGISTRY "
                            + "(MFUID,MFDATA,MAGSTRIPE) VALUES "
                            + "('%s','%s','%s')",
                    IgsRegistry.CardField.MF_UID.valueToDbString(mfUid),
                    IgsRegistry.CardField.MF_DATA.valueToDbString(mfData),
                    IgsRegistry.CardField.MS_DATA.valueToDbString(msData));

            xSqlConnection.update(query);

            // Reads the generated key on the same connection right after the insert, so later
            // updates and deletes address this row.
            id = xSqlConnection.queryLastAutoId("MISC_IGS_REGISTRY");
        } catch (Exception e)
        {
            Common.error(MainWindow.get(),
                    Common.getStr("Common.errorAccessingDb") + ": " + e);
            return false;
        } finally
        {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
        return true;
    }

    public boolean deleteDbRow()
    {
        SqlConnection xSqlConnection = null;

        try
        {
            xSqlConnection = SqlPool.alloc();

            String query = String.format(
                    "DELETE FROM MISC_IGS_REGISTRY WHERE ID=%d", id);

            xSqlConnection.update(query);

            // -1 marks the object as no longer backed by a row.
            id = -1;
        } catch (Exception e)
        {
            Common.error(MainWindow.get(),
                    Common.getStr("Common.errorAccessingDb") + ": " + e);
            return false;
        } finally
        {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }

        return true;
    }

    /**
     * Removes every row whose MFDATA matches this card's mfData, whatever its ID, and leaves id
     * unchanged.
     */
    public boolean deleteDbRowWithThisMfData()
    {
        SqlConnection xSqlConnection = null;

        try
        {
            xSqlConnection = SqlPool.alloc();

            String query = String.format(
                    "DELETE FROM MISC_IGS_REGISTRY WHERE MFDATA='%s'",
                    IgsRegistry.CardField.MF_DATA.valueToDbString(mfData));

            xSqlConnection.update(query);

        } catch (Exception e)
        {
            Common.error(MainWindow.get(),
                    Common.getStr("Common.errorAccessingDb") + ": " + e);
            return false;
        } finally
        {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }

        return true;
    }
}

/*
 * Passes each parameter read and write straight to the Globals singleton. It turns an absent
 * integer into null and wraps the checked failures of setIntOrThrow in ParamServiceException.
 */
package com.zennenia.tc.db;

import com.zennenia.tc.server.Message;
import org.json.JSONException;

import java.sql.SQLException;
import java.util.concurrent.ExecutionException;

import org.jspecify.annotations.Nullable;

public class ParamService
{
    /**
     * Null means the parameter is missing or the lookup failed.
     */
    public @Nullable Integer getIntOptional(String key)
    {
        return Globals.get().getIntOptional(key).orElse(null);
    }

    public int getInt(String key)
    {
        return Globals.get().getInt(key);
    }

    public void setInt(String key, int value)
    {
        Globals.get().setInt(key, value);
    }

    /**
     * The wrapped exception keeps the original failure as its cause.
     */
    public void setIntOrThrow(String key, int value) throws ParamServiceException {
        try
        {
            Globals.get().setIntOrThrow(key, value);
        }
        catch (SQLException | JSONException | Message.EndOfBufferException | ExecutionException |
               InterruptedException e)
        {
            throw new ParamServiceException("Error in setInt", e);
        }
    }

    public String getString(String key)
    {
        return Globals.get().getString(key);
    }

    public void setString(String key, String value)
    {
        Globals.get().setString(key, value);
    }
}

/*
 * Captures the latest formatted log line in fields instead of forwarding it. The constructor makes
 * the object its own dispatcher, so an on2 call fills the fields through onFormattedLog and raises
 * the availability flag in the same call. Callers check isDataAvail, read the getters, then call
 * clear before the next event. A new event overwrites the previous values.
 */
package com.zennenia.tc.logdb;

import java.util.Date;

public class LogFormatterInPlace  extends LogFormatter implements LogEventDispatcher, LogFormatterEventDispatcher
{
    /**
     * These fields hold the values from the last onFormattedLog call. They keep their defaults
     * until the first event arrives.
     */
    private Date m_xDate = null;
    private int m_iAp = -1;
    private int m_iEmp = -1;
    private byte[] m_bKey = null;
    private Direction2 m_eDirection = null;
    private String m_sText = null;
    private boolean m_bAttention = false;
    private String m_sAlkoValue = null;

    /**
     * Set by every onFormattedLog call and reset only by clear. The stored values themselves stay
     * readable after clear.
     */
    boolean m_bDataAvail = false;


//---------------------------------------------------------------------------

    public LogFormatterInPlace() {
        // Without this call the inherited dispatcher stays null, and every handler would drop its
        // event.
        setDispatcher( this );
    }

//---------------------------------------------------------------------------

    public Date getDate() { return m_xDate; }

//---------------------------------------------------------------------------

    public int getAp() { return m_iAp; }

//---------------------------------------------------------------------------

    public int getEmp() { return m_iEmp; }

//---------------------------------------------------------------------------

    public byte[] getKey() { return m_bKey; }

//---------------------------------------------------------------------------

    public Direction2 getDirection() { return m_eDirection; }

//---------------------------------------------------------------------------

    public String getText() { return m_sText; }

//---------------------------------------------------------------------------

    public boolean getAttention() { return m_bAttention; }

//---------------------------------------------------------------------------

    public String getAlkoValue() { return m_sAlkoValue; }

//---------------------------------------------------------------------------

    @Override
    public void onFormattedLog( Date xDate,
                                int iAp,
                                int iEmp,
                                byte[] bKey,
                                Direction2 eDirection,
                                String sText,
                                boolean bAttention,
                                String sAlkoValue )
    {
        m_xDate         = xDate;
        m_iAp           = iAp;
        m_iEmp          = iEmp;
        // Stores the caller's array reference, so later changes to that array show through getKey.
        m_bKey          = bKey;
        m_eDirection    = eDirection;
        m_sText         = sText;
        m_bAttention    = bAttention;
        m_sAlkoValue    = sAlkoValue;

        // Raised last, after all fields for this event have been written.
        m_bDataAvail    = true;
    }

//---------------------------------------------------------------------------

    public boolean isDataAvail() { return m_bDataAvail; }

//---------------------------------------------------------------------------

    public void clear() { m_bDataAvail = false; }

//---------------------------------------------------------------------------

}
//===========================================================================

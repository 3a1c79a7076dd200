/*
 * Describes one video channel: a CCTV server id, four string parameters and an LPR flag. They are
 * read from and written to database columns that share a caller-supplied prefix. setFromSqlRow
 * fills the fields from a row. getAsSqlParamsWithoutLPR builds a SET fragment with four
 * placeholders, and getSqlArgs supplies their values in the same order. The server is resolved by
 * id through the CCTVServersManager singleton, and toString builds a label whose format depends on
 * that server's type.
 */
package com.zennenia.tc.Integration;

import com.zennenia.tc.Common;

import java.sql.ResultSet;
import java.sql.SQLException;

public class VideoChannel
{
    /**
     * Starts at the NOT_SELECTED id, which is also the server that getServerById falls back to for
     * an unknown id.
     */
    private int serverId=CCTVServer.CCTVServerType.NOT_SELECTED.getId();
    private String param1="";
    private String param2="";
    private String param3="";
    private String param4="";
    private boolean lpr=false;

    public VideoChannel()
    {
        //Do nothing here, all of the fields have default values.
    }

    public CCTVServer getServer()
    {
        // Nothing is cached: every call searches the manager's current list. An unknown id yields
        // the NOT_SELECTED server, or null if that server is not in the list either.
        return CCTVServersManager.get().getServerById(serverId);
    }

    public int getServerId()
    {
        return serverId;
    }

    public String getParam1()
    {
        return param1;
    }

    public String getParam2()
    {
        return param2;
    }

    public String getParam3()
    {
        return param3;
    }

    public String getParam4()
    {
        return param4;
    }

    public boolean getLpr()
    {
        return lpr;
    }

    public void setServerId(int id)
    {
        this.serverId=id;
    }

    public void setParam1(String param)
    {
        this.param1=param;
    }

    public void setParam2(String param)
    {
        this.param2=param;
    }

    public void setParam3(String param)
    {
        this.param3=param;
    }

    public void setParam4(String param)
    {
        this.param4=param;
    }

    public void setLpr(boolean bLpr)
    {
        this.lpr=bLpr;
    }

    /**
     * The row must contain prefix+SERVER_ID and PARAM1 to PARAM3. PARAM4 is read only when advMode
     * is set, and LPR only when lpr is set; otherwise those fields are reset to "" and false, so a
     * reused object keeps no earlier values.
     */
    public void setFromSqlRow(ResultSet row, String fieldPrefix, boolean advMode, boolean lpr) throws SQLException
    {
        this.serverId=row.getInt(fieldPrefix+"SERVER_ID");
        this.param1=Common.bytesToStr(row.getBytes(fieldPrefix+"PARAM1"));
        this.param2=Common.bytesToStr(row.getBytes(fieldPrefix+"PARAM2"));
        this.param3=Common.bytesToStr(row.getBytes(fieldPrefix+"PARAM3"));
        if(advMode)
            this.param4=Common.bytesToStr(row.getBytes(fieldPrefix+"PARAM4"));
        else
            this.param4="";
        if(lpr)
        {
            int iLpr=row.getInt(fieldPrefix+"LPR");
            // Only the value 1 means true; for example, 2 gives false.
            this.lpr=(iLpr == 1);
        } else
        {
            this.lpr=false;
        }
    }

    /**
     * For example, prefix "IN_" and serverId 5 give "
     * IN_SERVER_ID=5,IN_PARAM1=?,IN_PARAM2=?,IN_PARAM3=?,IN_PARAM4=?". The server id is written
     * inline, while the four params are bound from getSqlArgs. The LPR column is not included.
     */
    public String getAsSqlParamsWithoutLPR(String fieldPrefix)
    {
        StringBuilder sb=new StringBuilder();
        sb.append(" ").append(fieldPrefix).append("SERVER_ID=").append(this.serverId)
                .append(",").append(fieldPrefix).append("PARAM1=?")
                .append(",").append(fieldPrefix).append("PARAM2=?")
                .append(",").append(fieldPrefix).append("PARAM3=?")
                .append(",").append(fieldPrefix).append("PARAM4=?");
        return sb.toString();
    }

    public Object[] getSqlArgs()
    {
        // The order must match the PARAM1 to PARAM4 placeholders built by
        // getAsSqlParamsWithoutLPR.
        Object[] args=new Object[4];
        args[0]=Common.strToBytes(this.param1);
        args[1]=Common.strToBytes(this.param2);
        args[2]=Common.strToBytes(this.param3);
        args[3]=Common.strToBytes(this.param4);
        return args;
    }

    @Override
    public String toString()
    {
        // Relies on getServerById returning a server; a null result would throw
        // NullPointerException here.
        CCTVServer.CCTVServerType type=CCTVServersManager.get().getServerById(this.serverId).getServerType();
        if(type==CCTVServer.CCTVServerType.IPCAMERA) {
            return CCTVServersManager.get().getServerById(this.serverId).getName();
        }
        if(type==CCTVServer.CCTVServerType.ONVIF) {
            // For ONVIF the label is param2 when it is present. If only param1 is present, the
            // label is "???" followed directly by param1.
            if(this.param1==null && this.param2==null) {
                return "???";
            } else if(this.param1==null) {
                return this.param2;
            } else if(this.param2==null) {
                return "???" + this.param1;
            } else {
                return this.param2;
            }
        }
        if(type==CCTVServer.CCTVServerType.PANASONIC) {
            if(this.param3==null) {
                return "???";
            } else {
                // Param3 is treated as a zero-based camera index and shown one-based: "0" becomes
                // "1" and "4" becomes "5". Text that is not a number gives "???".
                int camNo=1;
                try {
                    camNo+=Integer.parseInt(this.param3);
                } catch(Exception xE) {
                    return "???";
                }
                return Integer.toString(camNo);
            }
        }
        if(type==CCTVServer.CCTVServerType.HIK_THERMAL) {
            // Falls back to param1 when param2 is null or empty, even if param1 is itself null or
            // empty.
            return (this.param2 != null && !this.param2.isEmpty()) ? this.param2 : this.param1;
        }
        if(type==CCTVServer.CCTVServerType.DOMINATION_AUTO) {
            // Both param1 and param2 must be non-empty; otherwise the label is "???".
            return (this.param2 == null || this.param2.isEmpty() || this.param1 == null || this.param1.isEmpty() ? "???" : this.param2);
        }
        // For any other type the label is param2. When only param1 exists, param1 "7" gives "???
        // (7)".
        if(this.param2==null) {
            if(this.param1==null) {
                return "???";
            } else {
                return "??? ("+this.param1+")";
            }
        } else {
            return this.param2;
        }
    }

    @Override
    public int hashCode()
    {
        // Hashes only param1. This stays consistent with equals, because equal channels always
        // have equal param1.
        return param1==null?0:param1.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if(obj==null) return false;
        if(!(obj instanceof VideoChannel)) return false;
        VideoChannel objImpl=(VideoChannel)obj;
        // Compares serverId and param1 to param3; param4 and lpr are ignored.
        if(this.serverId!=objImpl.serverId) return false;
        if(!eqStr(this.param1,objImpl.param1)) return false;
        if(!eqStr(this.param2,objImpl.param2)) return false;
        if(!eqStr(this.param3,objImpl.param3)) return false;
        return true;
    }

    /**
     * Null-safe string comparison in which two nulls count as equal.
     */
    private boolean eqStr(String a,String b)
    {
        if(a==null && b==null) return true;
        if(a==null && b!=null) return false;
        if(a!=null && b==null) return false;
        return a.equals(b);
    }
}

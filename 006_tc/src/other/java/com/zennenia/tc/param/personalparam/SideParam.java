package com.zennenia.tc.param.personalparam;

import com.zennenia.tc.Common;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Класс параметра идентификации
 */
public class SideParam implements Comparable<SideParam>, Cloneable
{
    private int param_idx;
    private int order_idx;
    private String name;
    private SideParam.Type type;

    @Override
    public int compareTo(SideParam o)
    {
        return this.getOrderIdx() - o.getOrderIdx();
    }

    /**
     * перечисление типов параметра идентификации
     */
    public enum Type
    {
        STRING,
        BOOL,
        ENUM,
        TIME_HHMM,
        DATE,
        REF_TO_DEP,
        DATETIME,
        REF_TO_EMP;

        @Override
        public String toString()
        {
            return Common.getStr("TypeSideParam.Name." + name());
        }
    }

    private ArrayList<String> params;
    private boolean readonly;

    /**
     * Конструктор класса параметра идентификации
     * @param name - название
     */
    public SideParam(String name)
    {
        params = new ArrayList<String>();
        // -1 in both indexes marks a param not yet read from the database.
        param_idx = -1;
        order_idx = -1;
        this.name = name;
        type = Type.STRING;
        readonly = false;
    }

    /**
     * Конструктор класса параметра идентификации
     * @param res - набор данных с параметрами идентификации из базы данных
     */
    public SideParam(ResultSet res) throws SQLException
    {
        params = new ArrayList<String>();
        param_idx = res.getInt("PARAM_IDX");
        order_idx = res.getInt("ORDER_IDX");
        name = Common.bytesToStr(res.getBytes("NAME"));
        // valueOf throws IllegalArgumentException when the TYPE column holds no known constant
        // name.
        type = SideParam.Type.valueOf(res.getString("TYPE"));
        if (SideParam.Type.ENUM == type)
        {
            String sTmp = Common.bytesToStr(res.getBytes("PARAMS"));
            if (sTmp != null)
            {
                // Every value is stored followed by ';', so split gives a trailing empty piece
                // only when there are double separators; empty pieces are skipped.
                String[] sTemp = sTmp.split(";");
                for (String str : sTemp)
                {
                    if (str.equals(""))continue;
                    params.add(str);
                }
            }
        }
        // Only the value 1 counts as read-only; any other number is writable.
        readonly = res.getInt("READONLY") == 1;
    }

    /**
     * Метод получения id параметра идентификации
     */
    public int getParamIdx()
    {
        return param_idx;
    }

    /**
     * Метод получения порядкового номера параметра идентификации
     */
    public int getOrderIdx()
    {
        return order_idx;
    }

    /**
     * Метод получения названия параметра идентификации
     */
    public String getName()
    {
        return name;
    }

    /**
     * Метод получения типа параметра идентификации
     */
    public SideParam.Type getType()
    {
        return type;
    }

    /**
     * Метод получения списка параметров
     */
    public ArrayList<String> getParams()
    {
        return params;
    }

    /**
     * Метод проверки, доступен ли параметр только для чтения
     */
    public boolean isReadOnly()
    {
        return readonly;
    }

    //Setters
    protected void setParamIdx(int param_idx)
    {
        this.param_idx = param_idx;
    }

    protected void setOrderIdx(int order_idx)
    {
        this.order_idx = order_idx;
    }

    protected void setName(String name)
    {
        this.name = name;
    }

    protected void setType(Type type)
    {
        this.type = type;
    }

    /**
     * Copies the given values, so the caller's list, e.g. the editor's live table list, is not
     * shared. Null input throws.
     */
    protected void setParams(ArrayList<String> params)
    {
        this.params.clear();
        this.params.addAll(params);
    }

    protected void setReadOnly(boolean readonly)
    {
        this.readonly = readonly;
    }

    /**
     * Метод получения строки параметров, каждое значение которой завершается символом ';'
     * @return String
     */
    public String joinParamsToStr()
    {
        StringBuilder sBuf = new StringBuilder(100);
        for (String str : params)
        {
            sBuf.append(str);
            sBuf.append(";");
        }
        return sBuf.toString();
    }

    @Override
    public String toString()
    {
        return name;
    }
}

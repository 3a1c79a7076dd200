package com.zennenia.tc.monitoring.templateblocks;

import com.zennenia.tc.logdb.LogItem;
import com.zennenia.tc.tools.StringVarResolver;

import java.util.HashMap;

/**
 * Log entry shown in monitoring, with an event code (-1 until set), alert flags and per-template
 * cached text.
 */
public class EventItem extends LogItem
{
    private int eventCode = -1;
    private boolean opr = false;
    private boolean oprPolicyAllows = false;

    // Кэш для хранения подставленных значений шаблонов.
    // Чтобы не вызывать StringVarResolver.resolve() потенциально
    // длительную операцию по получению этих значений для одного и того же
    // шаблона дважды.
    private HashMap<String, String> valuesCache = null;
    private EventItemVarDataSource varDataSource = null;

    public EventItem()
    {
        super();
    }

    public void setEventCode(int eventCode)
    {
        this.eventCode = eventCode;
    }

    public int getEventCode()
    {
        return this.eventCode;
    }

    /**
     * Проверяет, является ли событие оповещением.
     *
     * @return true, если событие является оповещением.
     */
    public boolean isOprActive()
    {
        return opr;
    }

    /**
     * @return true, если событие является оповещением, а также есть активный доступ
     */
    public boolean isOprPolicyAllows()
    {
        return oprPolicyAllows;
    }


    /**
     * Делает текущее событие оповещением. Операция не является потокобезопасной. Без
     * дополнительной синхронизации нельзя вызывать метод одновременно из разных потоков.
     */
    public void beginOpr(boolean bPolicyAllows)
    {
        opr = true;
        oprPolicyAllows = bPolicyAllows;
    }

    /**
     * Убирает признак оповещения у текущего объекта. Операция не является потокобезопасной.
     * Без дополнительной синхронизации нельзя вызывать метод одновременно из разных потоков.
     */
    public void endOpr()
    {
        opr = false;
        oprPolicyAllows = false;
    }

    /**
     * Each template is resolved once per event; later calls return the cached text even if the
     * underlying data changed. A null result is not a cache hit, so it is resolved again every
     * time.
     */
    public String getValue(String template) {
        if (valuesCache == null) {
            valuesCache = new HashMap<>();
        }

        String result = valuesCache.get(template);
        if (result != null) {
            return result;
        }
        if (varDataSource == null) {
            // One data source per event so its own query caches are shared across templates.
            varDataSource = new EventItemVarDataSource(this);
        }
        result = StringVarResolver.resolve(template, varDataSource);
        valuesCache.put(template, result);
        return result;
    }
}

/*
 * Immutable snapshot of the pay log report options, built by PayLogSettingsEditor.getData and
 * loaded back through its setDataImplementation; Jackson constructs it from JSON through the
 * annotated constructor, matching each property name to a parameter.
 */
package com.zennenia.tc.reportstab.reports.paylog;

import com.zennenia.tc.logdb.IdFilter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PayLogSettings
{
    /**
     * Holds the name of a PayLogSettingsEditor.OrderType constant as the editor writes it; nothing
     * here checks the value, and the editor maps anything other than TIME to the second sort
     * option.
     */
    public final String orderType;
    public final boolean isDetailColumnOn;
    public final boolean isUserColumnOn;
    public final boolean isTabNumberColumnOn;
    public final boolean isAccountColumnOn;
    public final IdFilter userFilter;
    public final IdFilter empFilter;
    public final IdFilter apFilter;
    public final IdFilter accountFilter;
    public final boolean diffFilterDec;
    public final boolean diffFilterEq;
    public final boolean diffFilterInc;
    /**
     * Both totals flags are stored as given, even when the editor had the matching checkboxes
     * disabled under time ordering.
     */
    public final boolean isEmpTotal;
    public final boolean isDepTotal;

    /**
     * Parameters are positional for Java callers, so passing them out of order, for example
     * swapping the detail and user booleans, still compiles but stores the wrong flags.
     */
    @JsonCreator
    public PayLogSettings(
            @JsonProperty("orderType") String orderType,
            @JsonProperty("isDetailColumnOn") boolean isDetailColumnOn,
            @JsonProperty("isUserColumnOn") boolean isUserColumnOn,
            @JsonProperty("isTabNumberColumnOn") boolean isTabNumberColumnOn,
            @JsonProperty("isAccountColumnOn") boolean isAccountColumnOn,
            @JsonProperty("userFilter") IdFilter userFilter,
            @JsonProperty("empFilter") IdFilter empFilter,
            @JsonProperty("apFilter") IdFilter apFilter,
            @JsonProperty("accountFilter") IdFilter accountFilter,
            @JsonProperty("diffFilterDec") boolean diffFilterDec,
            @JsonProperty("diffFilterEq") boolean diffFilterEq,
            @JsonProperty("diffFilterInc") boolean diffFilterInc,
            @JsonProperty("isEmpTotal") boolean isEmpTotal,
            @JsonProperty("isDepTotal") boolean isDepTotal
    )
    {
        this.orderType = orderType;
        this.isDetailColumnOn = isDetailColumnOn;
        this.isUserColumnOn = isUserColumnOn;
        this.isTabNumberColumnOn = isTabNumberColumnOn;
        this.isAccountColumnOn = isAccountColumnOn;
        this.userFilter = userFilter;
        this.empFilter = empFilter;
        this.apFilter = apFilter;
        this.accountFilter = accountFilter;
        this.diffFilterDec = diffFilterDec;
        this.diffFilterEq = diffFilterEq;
        this.diffFilterInc = diffFilterInc;
        this.isEmpTotal = isEmpTotal;
        this.isDepTotal = isDepTotal;
    }
}

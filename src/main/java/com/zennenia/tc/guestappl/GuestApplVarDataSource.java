/*
 * Resolves template variable names for guest-application text. Employee variables go to a lazily
 * built EmpVarsSet, DATE and TIME format the current moment, and NUMBER, ROUTE and ROUTESTAGE come
 * from the values given to the constructor. Any other name yields null.
 */
package com.zennenia.tc.guestappl;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.EmpVarsSet;
import com.zennenia.tc.tools.StringVarDataSource;

import java.util.Date;

public class GuestApplVarDataSource implements StringVarDataSource {

    private EmpVarsSet empVarsSetCache = null;
    private int empID = -1;
    private String dataNumber = null;
    private GuestApplDataHolder.Route route = null;
    private GuestApplDataHolder.RouteStage routeStage = null;

    public GuestApplVarDataSource(int empID, GuestApplDataHolder.Route xRoute, GuestApplDataHolder.RouteStage xRouteStage, String dataNumber) {
        super();
        this.empID = empID;
        route = xRoute;
        routeStage = xRouteStage;
        this.dataNumber = dataNumber;
        empVarsSetCache = null;
    }

    /**
     * Built on first use only. An empID of zero or less gives a default EmpVarsSet instead of one
     * built for that employee.
     */
    private EmpVarsSet getEmpVarsSet() {
        if (empVarsSetCache == null) {
            empVarsSetCache = empID <= 0 ? new EmpVarsSet() : new EmpVarsSet(empID);
        }
        return empVarsSetCache;
    }

    @Override
    public String getVarValue(String varName) {
        // Employee variables are checked first, so a name that EmpVarsSet supports wins over the
        // fixed names below. ROUTE and ROUTESTAGE yield null when the route or the stage is null.
        if (EmpVarsSet.isVarSupported(varName)) {
            return getEmpVarsSet().getVarValue(varName);
        } else if ("DATE".equals(varName)) {
            return Common.formatDate(new Date());
        } else if ("TIME".equals(varName)) {
            return Common.formatTime(new Date());
        } else if ("NUMBER".equals(varName)) {
            return dataNumber;
        } else if (route != null && "ROUTE".equals(varName)) {
            return route.name;
        } else if (routeStage != null && "ROUTESTAGE".equals(varName)) {
            return routeStage.name;
        } else {
            return null;
        }
    }
}

/*
 * Decides whether a route stage of a guest application is agreed by reading the newest relevant
 * row of GSTAPPL_ACTION_LOG for each role of the stage. It also works out which roles of a stage
 * the active user holds, and which user ids to notify for roles that have not agreed yet. Route
 * and stage definitions come from Database.getGuestApplDataHolder(), and connections are taken
 * from SqlPool and released in finally blocks. depHeadRoutine serves two callers: getCurrentRoles
 * uses it as a yes/no test for the current user, and getNotifyUsersIdByRouteStage uses it to
 * collect every department head into a set. isRoleNotAgreedYet decides which roles
 * getNotifyUsersIdByRouteStage takes into account.
 */
package com.zennenia.tc.guestappl;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.users.ActiveUser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

public class GuestApplRoutines {

    /*
        Проверка того, что этап согласован
     */
    public static boolean isStageAgreed(int iApplID, int iRouteID, int iRouteStageID) {
        SqlConnection xSqlConnection = null;

        try {
            xSqlConnection = SqlPool.alloc();
            if (xSqlConnection == null)
                return false;

            // A missing route, a missing stage or a stage with no roles falls through to the final
            // true, so only a resolved stage with roles has to pass the log check.
            GuestApplDataHolder.Route route = Database.getGuestApplDataHolder().getRouteByID(iRouteID);
            if (route != null) {
                GuestApplDataHolder.RouteStage routeStage = Database.getGuestApplDataHolder().getRouteStageByRouteAndRSId(route, iRouteStageID);
                if (routeStage != null) {
                    if (routeStage.rolesList.size() > 0) {
                        ResultSet xSqlRes;
                        int iRoleIndex = 0;
                        StringBuilder xSB = new StringBuilder();
                        xSB.append("SELECT ");
                        for (GuestApplDataHolder.Role r : routeStage.rolesList) {
                            iRoleIndex++;
                            if (iRoleIndex > 1) xSB.append(",");
                            // Builds one scalar subquery per role, aliased ROLE_1, ROLE_2 and so
                            // on in list order, and each picks the newest action for this
                            // application and stage. The action must belong to that role, to role
                            // 0, or be a BACK_STAGE step, and COMMENT, RULES and GUEST_BADGE_ISSUE
                            // rows are ignored, so a later BACK_STAGE or role-0 action overrides
                            // an earlier agreement. ID DESC breaks ties between rows with the same
                            // TIME. With two roles the text is "SELECT (...) AS ROLE_1,(...) AS
                            // ROLE_2".
                            xSB.append("(SELECT ACTION FROM GSTAPPL_ACTION_LOG WHERE ACTION<>'").append(GuestApplLogger.Action.COMMENT.name()).append("' AND ACTION<>'").append(GuestApplLogger.Action.RULES.name()).append("' AND ACTION<>'").append(GuestApplLogger.Action.GUEST_BADGE_ISSUE.name()).append("' AND APPL_ID=").append(iApplID).append(" AND STAGE_ID=").append(iRouteStageID).append(" AND (ROLE_ID=").append(r.id).append(" OR ROLE_ID=0").append(" OR ACTION='").append(GuestApplLogger.Action.BACK_STAGE.name()).append("')").append(" ORDER BY TIME DESC,ID DESC LIMIT 1) AS ROLE_").append(iRoleIndex);
                        }

                        if("SELECT ".equals(xSB.toString()))
                            return true;

                        xSqlRes = xSqlConnection.query(xSB.toString());
                        // The aliases are read back with the same 1-based counter used to build
                        // them. A role whose newest action is anything but ROLE_AGREED, or whose
                        // subquery yields NULL because no row matched, makes the stage not agreed.
                        // If no result row comes back at all, the loop is skipped and the result
                        // is true.
                        if (xSqlRes.next()) {
                            String sRoleState;
                            for (int iR = 1; iR <= routeStage.rolesList.size(); iR++) {
                                sRoleState = xSqlRes.getString("ROLE_" + iR);
                                if (sRoleState != null) {
                                    if (!sRoleState.equals(GuestApplLogger.Action.ROLE_AGREED.name())) {
                                        return false;
                                    }
                                } else
                                    return false;
                            }
                        }
                    }
                }
            }
            return true;
        } catch (SQLException xE) {
            Common.logException(xE);
            return false;
        } catch (IllegalArgumentException xIAE) {
            Common.logException(xIAE);
            return false;
        } finally {
            // Runs on every exit, including the early returns above, so the pooled connection goes
            // back to SqlPool.
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
    }

    /*
        Проверка того, что роль ещё не согласовала этап
     */
    public static boolean isRoleNotAgreedYet(int iApplID, int iRouteStageID, GuestApplDataHolder.Role xRole) {
        // Applies the same newest-action filter as isStageAgreed, but for a single role. No
        // matching log row counts as not agreed yet. A null role or a caught exception leaves the
        // result false.
        boolean isNotAgreedYet = false;
        if(xRole != null) {
            ResultSet xSqlRes;
            SqlConnection xSqlConnection = SqlPool.alloc();
            try {
                StringBuilder xSB = new StringBuilder();
                xSB.append("SELECT ACTION FROM GSTAPPL_ACTION_LOG WHERE ACTION<>'").append(GuestApplLogger.Action.COMMENT.name())
                        .append("' AND ACTION<>'").append(GuestApplLogger.Action.RULES.name())
                        .append("' AND ACTION<>'").append(GuestApplLogger.Action.GUEST_BADGE_ISSUE.name())
                        .append("' AND APPL_ID=").append(iApplID)
                        .append(" AND STAGE_ID=").append(iRouteStageID)
                        .append(" AND (ROLE_ID=").append(xRole.id)
                        .append(" OR ROLE_ID=0").append(" OR ACTION='").append(GuestApplLogger.Action.BACK_STAGE.name())
                        .append("') ORDER BY TIME DESC,ID DESC LIMIT 1");

                xSqlRes = xSqlConnection.query(xSB.toString());

                if (xSqlRes.next()) {
                    // Action.valueOf throws IllegalArgumentException for a logged name that is not
                    // in the enum; that exception is caught below and the result stays false.
                    isNotAgreedYet = !GuestApplLogger.Action.valueOf(xSqlRes.getString("ACTION")).equals(GuestApplLogger.Action.ROLE_AGREED);
                } else {
                    isNotAgreedYet = true;
                }
            } catch (SQLException xE) {
                Common.logException(xE);
            } catch (IllegalArgumentException xIAE) {
                Common.logException(xIAE);
            } finally {
                SqlPool.release(xSqlConnection);
                xSqlConnection = null;
            }
        }
        return isNotAgreedYet;
    }

    /**
     * Returns the stage's roles held by the active user. These are ID_SET roles whose employee
     * list contains the user's personal id, plus DEP_HEAD roles when the user heads the
     * application owner's department. Returns null rather than an empty list when an id is not
     * positive or when the user, route or stage cannot be found. An empty list means the stage
     * resolved but the user holds none of its roles.
     */
    public static ArrayList<GuestApplDataHolder.Role> getCurrentRoles(int iRouteID, int iRouteStageID, int iApplOwnerID){
        if(iRouteID > 0 && iRouteStageID > 0) {
            ArrayList<GuestApplDataHolder.Role> xCurrentRoles = new ArrayList<>();
            PersonalDataItem xPDI = Database.getPersonalDataHolder().getById(ActiveUser.getUser().getId());
            if (xPDI != null) {
                GuestApplDataHolder.Route route = Database.getGuestApplDataHolder().getRouteByID(iRouteID);
                if (route != null) {
                    GuestApplDataHolder.RouteStage routeStage = Database.getGuestApplDataHolder().getRouteStageByRouteAndRSId(route, iRouteStageID);
                    if (routeStage != null) {
                        // The department-head test depends only on the user and the owner, so it
                        // runs at most once and its answer is reused for every DEP_HEAD role on
                        // the stage.
                        boolean isDepHeadCheckDone = false;
                        boolean isDepHead = false;
                        for (GuestApplDataHolder.Role r : routeStage.rolesList) {
                            if (r != null && r.roleType.equals(GuestApplDataHolder.RoleType.ID_SET)) {
                                for (int iEmpFromRoleID : r.empsList) {
                                    if (xPDI.id == iEmpFromRoleID) {
                                        xCurrentRoles.add(r);
                                        // Stops at the first matching employee id, so each role is
                                        // added at most once.
                                        break;
                                    }
                                }
                            } else if (r.roleType.equals(GuestApplDataHolder.RoleType.DEP_HEAD)) {
                                if (!isDepHeadCheckDone) {
                                    isDepHead = depHeadRoutine(xPDI, iApplOwnerID);
                                    isDepHeadCheckDone = true;
                                }

                                if (isDepHead) {
                                    xCurrentRoles.add(r);
                                }
                            }
                        }
                        return xCurrentRoles;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Scans the direct children of the owner's department entry (found through getDepId) for
     * non-fired employees whose boolean PERSONAL side parameter, named by the localized string
     * ApplEditTab.Roles.Type.DEP_HEAD, holds "1". Both the current person and the owner must be
     * non-fired employees. With isFilterByCurrentPDI true, only the current person is tested, and
     * true means they are such a head. With it false, every such head is added to xUsersIDsSet and
     * the method returns false.
     */
    public static boolean depHeadRoutine(PersonalDataItem xCurrentPDI, int iApplOwnerID, boolean isFilterByCurrentPDI, HashSet<Integer> xUsersIDsSet) {
        if (xCurrentPDI != null && !xCurrentPDI.isFired() && xCurrentPDI.isEmp()) {
            PersonalDataItem xApplCreatorPDI = Database.getPersonalDataHolder().getById(iApplOwnerID);
            if (xApplCreatorPDI == null || xApplCreatorPDI.isFired() || !xApplCreatorPDI.isEmp())
                return false;

            PersonalDataItem xCreatorDepPDI = Database.getPersonalDataHolder().getById(xApplCreatorPDI.getDepId());
            for (int iChildIndex = 0; iChildIndex < Database.getPersonalDataHolder().getChildCount(xCreatorDepPDI); iChildIndex++) {
                PersonalDataItem pdi = Database.getPersonalDataHolder().getChild(xCreatorDepPDI, iChildIndex);
                if (pdi != null && !pdi.isFired() && pdi.isEmp() && (!isFilterByCurrentPDI || xCurrentPDI.id == pdi.id)) {
                    ArrayList<SideParamType> types = SideParamTypesHolder.get().getParamsInOrder(SideParamType.TableId.PERSONAL);
                    for (SideParamType type : types) {
                        String sSideparamName = type.getName();
                        // The side parameter is found by comparing its display name with a
                        // localized string, and it must also be of BOOL type.
                        if (sSideparamName != null && sSideparamName.equals(Common.getStr("ApplEditTab.Roles.Type.DEP_HEAD")) && type.getType().equals(SideParamType.Type.BOOL)) {
                            String sSideParamValue = SideParamTypesHolder.get().getSideparamValue(SideParamType.TableId.PERSONAL, pdi.id, type.getParamIdx());
                            if (sSideParamValue != null && !sSideParamValue.isEmpty() && sSideParamValue.equals("1")) {
                                if (isFilterByCurrentPDI) {
                                    return true;
                                } else {
                                    xUsersIDsSet.add(pdi.id);
                                    // Stops scanning parameter types for this person once they are
                                    // added.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Yes/no form for the current user, used by getCurrentRoles; no set is needed because
     * collection mode is off.
     */
    public static boolean depHeadRoutine(PersonalDataItem xCurrentPDI, int iApplOwnerID){
        return depHeadRoutine(xCurrentPDI, iApplOwnerID, true, null);
    }

    /**
     * Collects the ids to notify for the roles of a stage that have not agreed yet, and returns an
     * empty set for a null stage. ID_SET roles contribute all their listed employees. DEP_HEAD
     * roles contribute every head of the owner's department, but only when the active user is a
     * non-fired employee, because depHeadRoutine requires that of its first argument.
     */
    public static HashSet<Integer> getNotifyUsersIdByRouteStage(int iApplID, GuestApplDataHolder.RouteStage xRS, int iApplOwnerID){
        HashSet<Integer> xUsersIDsSet = new HashSet<>();
        if(xRS == null)
            return xUsersIDsSet;

        for(GuestApplDataHolder.Role role : xRS.rolesList ){
            // Runs one log query per role of the stage.
            if(isRoleNotAgreedYet(iApplID, xRS.id, role)){
                if(role.roleType.equals(GuestApplDataHolder.RoleType.ID_SET)){
                    xUsersIDsSet.addAll(role.empsList);
                } else if(role.roleType.equals(GuestApplDataHolder.RoleType.DEP_HEAD)){
                    PersonalDataItem xCurrentPDI = Database.getPersonalDataHolder().getById(ActiveUser.getId());
                    depHeadRoutine(xCurrentPDI, iApplOwnerID, false, xUsersIDsSet);
                }
            }
        }
        return xUsersIDsSet;
    }
}

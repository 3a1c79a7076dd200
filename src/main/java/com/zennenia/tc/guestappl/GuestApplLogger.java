/*
 * Records and queries the action history of guest applications in the GSTAPPL_ACTION_LOG table.
 * Each static method borrows a connection from SqlPool and returns it in finally. When no
 * connection is available or a SQLException is logged, each method answers with a fallback:
 * nothing, null or false. insertLogLineToSql stores one LogLine along with the active user's id
 * and a localized, display-ready text built by createLogLine. The query methods read back the
 * latest stage, badge issue, role agreement and auto-approval records of an application.
 */
package com.zennenia.tc.guestappl;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.users.ActiveUser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

public class GuestApplLogger {
    /**
     * Each constant is stored in the ACTION column by name() and localized through the key
     * "GuestApplLogger.Action." plus that name. Renaming a constant changes both its resource key
     * and the stored value, so older rows would no longer match the queries below.
     */
    public enum Action {
        ADD_APPL, // Создана новая гостевая заявка
        ASSIGN_ROUTE, // Присвоен маршрут
        ROLE_AGREED, // Роль согласовал
        NEXT_STAGE, // Заявка переведена на следующий этап
        BACK_STAGE, // Заявка переведена на предыдущий этап
        COMMENT, // Автор направил сообщение/уведомление ответственному сотруднику службы безопасности
        RULES, // Принял к сведению правила поведения
        GUEST_BADGE_ISSUE, // Выдан гостевой пропуск
        AUTO_APPROVED, // Одобрена автоматически
        DECLINED, // отклонена после начала цепочки согласования
        CREATE_COPY, // Создана копия заявки
        DELETE_ROUTE, // Удалён Маршрут
        DELETE_ROUTE_STAGE, // Удалён Этап
        RENAME_ROUTE, // Переименован Маршрут
        RENAME_ROUTE_STAGE, // Переименован Этап
        QR_CODE_ISSUED; // QR-код выдан ИМЯ

        public String toString() {
            return Common.getStr("GuestApplLogger.Action." + name());
        }
    };

    /**
     * The numeric fields are reused per action in createLogLine. For BACK_STAGE, roleID holds the
     * previous stage id; for COMMENT, roleID holds the author's user id. For GUEST_BADGE_ISSUE,
     * stageID holds the person id of the badge holder, and for route delete and rename actions
     * stageID is a route stage id.
     */
    public static class LogLine {
        public int ID = 0;
        public Date time = null;
        public int applID = 0;
        public int stageID = 0;
        public int roleID = 0;
        public String comment = "";
        public Action action = null;

        /**
         * Leaves stageID and roleID at 0 and comment empty.
         */
        public LogLine(Date timeArg, int applIDArg, Action actionArg) {
            time = timeArg;
            applID = applIDArg;
            action = actionArg;
        }

        public LogLine(Date timeArg, int applIDArg, int stageIDArg, int roleIDArg, String commentArg, Action actionArg) {
            time = timeArg;
            applID = applIDArg;
            stageID = stageIDArg;
            roleID = roleIDArg;
            comment = commentArg;
            action = actionArg;
        }
    }

    private GuestApplLogger() {
    }

    public static void insertLogLineToSql(LogLine logLine) {
        // Rejects only a line whose every field is at its default; a partly filled line is still
        // written.
        if (logLine.time == null && logLine.applID == 0 && logLine.stageID == 0 && logLine.roleID == 0 &&
                logLine.comment.isEmpty() && logLine.action == null) {
            Common.log("insertLogLineToSql() - failed insert to sql due to log line is empty");

            return;
        }

        SqlConnection xSqlConnection = null;

        try {
            // With no pooled connection the entry is dropped without any log message.
            xSqlConnection = SqlPool.alloc();
            if (xSqlConnection == null) {
                return;
            }

            String query = "INSERT INTO GSTAPPL_ACTION_LOG (TIME,APPL_ID,STAGE_ID,ROLE_ID,COMMENT,ACTION,USER_ID) VALUES (?,?,?,?,?,?,?)";

            // USER_ID comes from the personal data record of the active user, or 0 when no record
            // matches that user's id.
            PersonalDataItem xPDI = Database.getPersonalDataHolder().getById(ActiveUser.getUser().getId());

            // A null time is written as SQL NULL, ACTION gets the constant's name, and COMMENT
            // receives the text built by createLogLine rather than the raw comment. For rename
            // actions, building that text also empties logLine.comment on the caller's object.
            xSqlConnection.update(query, logLine.time != null ? new Timestamp(logLine.time.getTime()) : null, logLine.applID,
                    logLine.stageID, logLine.roleID, createLogLine(logLine),
                    logLine.action != null ? logLine.action.name() : null, xPDI != null ? xPDI.id : 0);
        } catch (SQLException xE) {
            Common.logException(xE);
        } finally {
            SqlPool.release(xSqlConnection);

            xSqlConnection = null;
        }
    }

    /**
     * Returns the stage recorded by the application's most recent log entry, resolved through its
     * route. Returns null when there is no entry, no connection, a SQL error, or a stage id that
     * is not positive or not found.
     */
    public static GuestApplDataHolder.RouteStage getCurrentRouteStageFromSqlByApplId(int iApplID) {
        SqlConnection xSqlConnection = null;

        try {
            xSqlConnection = SqlPool.alloc();
            if (xSqlConnection == null) {
                return null;
            }

            StringBuilder xSB = new StringBuilder();
            // GUEST_BADGE_ISSUE rows are excluded because their STAGE_ID holds a person id, not a
            // route stage. TIME DESC then ID DESC picks the last inserted row when several share a
            // time.
            xSB.append("SELECT STAGE_ID FROM GSTAPPL_ACTION_LOG WHERE APPL_ID=").append(iApplID).append(" AND ACTION<>'").
                    append(Action.GUEST_BADGE_ISSUE.name()).
                    append("' ORDER BY TIME DESC,ID DESC LIMIT 1");

            ResultSet xSqlRes = xSqlConnection.query(xSB.toString());
            if (!xSqlRes.next()) {
                return null;
            }

            int iRouteStageID = xSqlRes.getInt("STAGE_ID");
            // Entries written without a stage store 0 here, and ASSIGN_ROUTE uses 0 for a declined
            // application; both give null.
            if (iRouteStageID <= 0) {
                return null;
            }

            GuestApplDataHolder.Route xRoute = Database.getGuestApplDataHolder().getRouteByRouteStageID(iRouteStageID);
            if (xRoute == null) {
                return null;
            }

            return Database.getGuestApplDataHolder().getRouteStageByRouteAndRSId(xRoute, iRouteStageID);
        } catch (SQLException xE) {
            Common.logException(xE);
        } finally {
            SqlPool.release(xSqlConnection);

            xSqlConnection = null;
        }

        return null;
    }

    /**
     * True when at least one GUEST_BADGE_ISSUE entry exists for the application. False when there
     * is none, no connection, or a SQL error.
     */
    public static boolean isGuestCardIssuedForApplId(int iApplID) {

        SqlConnection xSqlConnection = null;

        try {
            xSqlConnection = SqlPool.alloc();
            if (xSqlConnection == null) {
                return false;
            }

            StringBuilder xSB = new StringBuilder();
            xSB.append("SELECT APPL_ID FROM GSTAPPL_ACTION_LOG WHERE APPL_ID=").append(iApplID).append(" AND ACTION='").
                    append(Action.GUEST_BADGE_ISSUE.name()).
                    append("' LIMIT 1");

            ResultSet xSqlRes = xSqlConnection.query(xSB.toString());
            if (!xSqlRes.next()) {
                return false;
            }
            return true;
        } catch (SQLException xE) {
            Common.logException(xE);
        } finally {
            SqlPool.release(xSqlConnection);
        }

        return false;
    }

    /**
     * Compares the recorded agreement of xRole with the wanted status. WAIT with no ROLE_AGREED
     * row gives true, and WAIT with a row gives false. Any other status gives true only when a row
     * exists. A null status returns false without querying, and xRole must be non-null because its
     * id is read.
     */
    public static boolean isRoleNeeded(GuestApplDataHolder.RoleStatus eNeededRoleStatus, int iApplID,
                                       GuestApplDataHolder.Role xRole) {
        if (eNeededRoleStatus == null)
            return false;

        SqlConnection xSqlConnection = null;

        try {
            xSqlConnection = SqlPool.alloc();
            if (xSqlConnection == null) {
                return false;
            }

            StringBuilder xSB = new StringBuilder();
            xSB.append("SELECT ROLE_ID FROM GSTAPPL_ACTION_LOG WHERE ACTION='").append(Action.ROLE_AGREED.name()).append("' AND APPL_ID=").
                    append(iApplID).append(" AND ROLE_ID=").append(xRole.id).append(" LIMIT 1");

            ResultSet xSqlRes = xSqlConnection.query(xSB.toString());

            boolean isRoleAgreeded = xSqlRes.next();

            boolean isRoleWaitNeeded = GuestApplDataHolder.RoleStatus.WAIT.equals(eNeededRoleStatus);

            if (isRoleWaitNeeded && !isRoleAgreeded || !isRoleWaitNeeded && isRoleAgreeded)
                return true;
        } catch (SQLException xE) {
            Common.logException(xE);
        } finally {
            SqlPool.release(xSqlConnection);

            xSqlConnection = null;
        }

        return false;
    }

    /**
     * True when any AUTO_APPROVED entry exists for the application; the literal in the query
     * equals Action.AUTO_APPROVED.name().
     */
    public static boolean isAutoApprovalRoute(int applId) {

        SqlConnection xSqlConnection = null;

        try {
            xSqlConnection = SqlPool.alloc();
            if (xSqlConnection == null) {
                return false;
            }

            String query = "SELECT ACTION FROM GSTAPPL_ACTION_LOG WHERE APPL_ID=" + applId + " AND ACTION='AUTO_APPROVED'";

            ResultSet resultSet = xSqlConnection.query(query);

            if (!resultSet.next()) {
                return false;
            }

            return true;
        } catch (SQLException xE) {
            Common.logException(xE);
        } finally {
            SqlPool.release(xSqlConnection);

            xSqlConnection = null;
        }

        return false;
    }

    /**
     * Builds the stored display text. It starts from the key "GuestApplLogger.Action.<NAME>" and
     * formats it through Common.getStr with per-action arguments looked up from the data holders.
     * In several branches (ROLE_AGREED, COMMENT, GUEST_BADGE_ISSUE, route delete and rename) a
     * failed lookup leaves the raw key as the text. For other actions, a non-empty comment is
     * appended after "<br>" and the localized comment label. A null action yields "?".
     */
    private static String createLogLine(LogLine logLine) {
        Action eTargetHistoryAction = logLine.action;
        String sAction = null;
        String sComment = logLine.comment;

        if (eTargetHistoryAction != null) {
            sAction = "GuestApplLogger.Action." + eTargetHistoryAction.name();
            if (eTargetHistoryAction.equals(Action.ADD_APPL)) { // Создана новая гостевая заявка
                sAction = Common.getStr(sAction);
            } else if (eTargetHistoryAction.equals(Action.ASSIGN_ROUTE)) { // Присвоен маршрут
                int iRouteStageID = logLine.stageID;
                if (iRouteStageID > 0) {
                    GuestApplDataHolder.Route xRoute = Database.getGuestApplDataHolder().getRouteByRouteStageID(iRouteStageID);
                    // A found route fills the localized pattern with String.format; a route that
                    // no longer exists is shown with the localized deleted-route label instead.
                    if (xRoute != null)
                        sAction = String.format(Common.getStr(sAction), xRoute);
                    else
                        sAction = Common.getStr(sAction, Common.getStr("GuestApplLogger.DeletedRoute"));
                } else if (iRouteStageID == 0) {
                    sAction = Common.getStr("GuestApplLogger.Action.DECLINED");
                }
            } else if (eTargetHistoryAction.equals(Action.DECLINED)) { // отклонена после начала цепочки согласования
                sAction = Common.getStr(sAction);
            } else if (eTargetHistoryAction.equals(Action.AUTO_APPROVED)) { // автоматически одобрена
                sAction = Common.getStr(sAction);
            } else if (eTargetHistoryAction.equals(Action.ROLE_AGREED)) { // Роль согласовал
                int iRoleID = logLine.roleID;
                if (iRoleID > 0) {
                    GuestApplDataHolder.Role xRole = Database.getGuestApplDataHolder().getRoleByID(iRoleID);
                    if (xRole != null)
                        sAction = Common.getStr(sAction, xRole);
                }
            } else if (eTargetHistoryAction.equals(Action.NEXT_STAGE)) { // Заявка переведена на следующий этап
                int iNextRouteStageID = logLine.stageID;
                if (iNextRouteStageID > 0) {
                    GuestApplDataHolder.Route xR = Database.getGuestApplDataHolder().getRouteByRouteStageID(iNextRouteStageID);
                    if (xR != null) {
                        // NEXT_STAGE stores only the new stage, so the previous stage is looked up
                        // from the route's order relative to it.
                        GuestApplDataHolder.RouteStage xPreviousRS = Database.getGuestApplDataHolder().getPreviousRouteStageByRouteAndCurrentRSId(xR, iNextRouteStageID);

                        GuestApplDataHolder.RouteStage xNextRS = Database.getGuestApplDataHolder().getRouteStageByRouteAndRSId(xR, iNextRouteStageID);

                        sAction = Common.getStr(sAction, xPreviousRS, xNextRS);
                    } else
                        sAction = Common.getStr("GuestApplLogger.Action.DeletedRoute.NEXT_STAGE");
                }
            } else if (eTargetHistoryAction.equals(Action.BACK_STAGE)) { // Заявка переведена на предыдущий этап ИМЯ ИМЯ
                int iNextRouteStageID = logLine.stageID;
                // BACK_STAGE stores the new stage in stageID and the stage it came from in roleID,
                // so both must be positive.
                int iPreviousRouteStageID = logLine.roleID;
                if (iNextRouteStageID > 0 && iPreviousRouteStageID > 0) {
                    GuestApplDataHolder.Route xR = Database.getGuestApplDataHolder().getRouteByRouteStageID(iNextRouteStageID);
                    if (xR != null) {
                        GuestApplDataHolder.RouteStage xPreviousRS = Database.getGuestApplDataHolder().
                                getRouteStageByRouteAndRSId(xR, iPreviousRouteStageID);

                        GuestApplDataHolder.RouteStage xNextRS = Database.getGuestApplDataHolder().getRouteStageByRouteAndRSId(xR, iNextRouteStageID);

                        sAction = Common.getStr(sAction, xPreviousRS, xNextRS);
                    } else
                        sAction = Common.getStr("GuestApplLogger.Action.DeletedRoute.BACK_STAGE");
                }
            } else if (eTargetHistoryAction.equals(Action.COMMENT)) { // Сообщение: этап, автор + коммент
                int iRouteStageID = logLine.stageID;
                if (iRouteStageID > 0) {
                    GuestApplDataHolder.Route xR = Database.getGuestApplDataHolder().getRouteByRouteStageID(iRouteStageID);
                    if (xR != null) {
                        GuestApplDataHolder.RouteStage xRS = Database.getGuestApplDataHolder().getRouteStageByRouteAndRSId(xR, iRouteStageID);
                        if (xRS != null) {
                            // For COMMENT, roleID holds the author's user id and the comment is
                            // built into the text, which is why the final comment append skips
                            // COMMENT.
                            int iUserID = logLine.roleID;
                            if (iUserID > 0) {
                                PersonalDataItem xPDI = Database.getPersonalDataHolder().getById(iUserID);
                                if (xPDI != null)
                                    sAction = Common.getStr(sAction, xRS.name, xPDI.name, sComment);
                            }
                        }
                    }
                }
            } else if (eTargetHistoryAction.equals(Action.RULES)) { // Принял к сведению правила поведения
                sAction = Common.getStr(sAction);
            } else if (eTargetHistoryAction.equals(Action.GUEST_BADGE_ISSUE)) { // Выдан гостевой пропуск
                // For GUEST_BADGE_ISSUE, stageID is the person id of the badge holder, not a route
                // stage.
                int iGuestBadgeID = logLine.stageID;
                if (iGuestBadgeID > 0) {
                    PersonalDataItem xPDI = Database.getPersonalDataHolder().getById(iGuestBadgeID);
                    if (xPDI != null) {
                        String sGuestBadgeName = xPDI.name;
                        sAction = Common.getStr(sAction, sGuestBadgeName, sComment);
                    }
                }
                sComment = "";
            } else if (eTargetHistoryAction.equals(Action.QR_CODE_ISSUED)) { // QR-код выдан УИД ИМЯ
                // The comment supplies the QR code text to the localized pattern.
                sAction = String.format(Common.getStr(sAction), sComment);
                sComment = "";
            } else if (eTargetHistoryAction.equals(Action.DELETE_ROUTE)) {
                GuestApplDataHolder.Route xRoute = Database.getGuestApplDataHolder().getRouteByRouteStageID(logLine.stageID);
                if (xRoute != null)
                    sAction = Common.getStr(sAction, xRoute);
            } else if (eTargetHistoryAction.equals(Action.DELETE_ROUTE_STAGE)) {
                GuestApplDataHolder.Route xR = Database.getGuestApplDataHolder().getRouteByRouteStageID(logLine.stageID);
                if (xR != null) {
                    GuestApplDataHolder.RouteStage routeStage = Database.getGuestApplDataHolder().getRouteStageByRouteAndRSId(xR, logLine.stageID);
                    if (routeStage != null)
                        sAction = Common.getStr(sAction, routeStage);
                }
            } else if (eTargetHistoryAction.equals(Action.RENAME_ROUTE)) {
                GuestApplDataHolder.Route xRoute = Database.getGuestApplDataHolder().getRouteByRouteStageID(logLine.stageID);
                if (xRoute != null) {
                    // The new name comes from logLine.comment.
                    sAction = Common.getStr(sAction, xRoute, logLine.comment);
                    logLine.comment = ""; // отключаем дальнейший вывод комментария, т.к. он уже вставлен
                }
            } else if (eTargetHistoryAction.equals(Action.RENAME_ROUTE_STAGE)) {
                GuestApplDataHolder.Route xRoute = Database.getGuestApplDataHolder().getRouteByRouteStageID(logLine.stageID);
                if (xRoute != null) {
                    GuestApplDataHolder.RouteStage routeStage = Database.getGuestApplDataHolder().getRouteStageByRouteAndRSId(xRoute, logLine.stageID);
                    if (routeStage != null) {
                        sAction = Common.getStr(sAction, routeStage, logLine.comment);
                        logLine.comment = ""; // отключаем дальнейший вывод комментария, т.к. он уже вставлен
                    }
                }
            }

            // The test reads logLine.comment but the appended text is sComment. Example:
            // ROLE_AGREED with comment "ok" gives the role text, then "<br>", the comment label, a
            // space and "ok".
            if ((logLine.comment != null) && !logLine.comment.isEmpty() && !eTargetHistoryAction.equals(Action.COMMENT))
                sAction += "<br>" + Common.getStr("ApplEditor.Comment") + " " + sComment;

            return sAction != null ? sAction : "?";
        }

        return "?";
    }
}

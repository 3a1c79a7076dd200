/*
 * Keeps an editable in-memory copy of the guest-application approval setup: roles with bound
 * employee ids and permission flags, and routes, each with an ordered list of stages that have
 * roles assigned. updateFromDb replaces all of this from the database. Editors then change the
 * objects, set their isModified/isNewlyCreated flags and queue removals through updateAllRoles,
 * removeRoute and removeRouteStage. saveToDb writes roles first and then routes: it runs the
 * queued deletions and then inserts or updates the flagged items, logging the applications
 * affected by route and stage deletions or renames. derive and commitFrom let an editor work on a
 * deep copy and push it back, notifying listeners.
 */
package com.zennenia.tc.guestappl;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.tools.DbCommonRequests;
import com.zennenia.tc.tools.editor.Notifier;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * commitFrom uses notifyNotifierListeners from Notifier to tell observers after a copy has been
 * pushed back into this holder.
 */
public class GuestApplDataHolder implements Notifier {
  /**
   * getDataErrorsImpl adds every constant except OK; an empty list there means the data passed all
   * checks.
   */
  public static enum DataError {
    OK,
    ROUTES_STAGES_NOT_ASSIGNED,
    ROLES_EMPS_NOT_ASSIGNED,
    STAGES_ROLES_NOT_ASSIGNED,
    ROUTE_NAME_IS_EMPTY,
    ROUTE_STAGE_NAME_IS_EMPTY;

    @Override
    public String toString() {
      return Common.getStr("ApplEditTab.DataError." + name());
    }
  }

  /**
   * Stored in the TYPE column as name() and read back with valueOf, so each stored value must
   * match a constant name exactly, or loading throws IllegalArgumentException, which updateFromDb
   * does not catch.
   */
  public static enum RoleType {
    ID_SET,
    DEP_HEAD;

    @Override
    public String toString() {
      return Common.getStr("ApplEditTab.Roles.Type." + name());
    }
  }
  public static enum RoleStatus {
    WAIT,
    AGREED;

    @Override
    public String toString() {
      return Common.getStr("GuestAppl.Editor." + name());
    }
  }

  /**
   * saveRolesToDb skips a role whose isModified is false and inserts one whose isNewlyCreated is
   * true; equals and hashCode cover the content fields but ignore both flags.
   */
  public static class Role
  {
    public boolean isModified = false;
    public boolean isNewlyCreated = false;

    public int id = 0;
    public String name = "";
    public RoleType roleType = RoleType.ID_SET;
    /**
     * Employee ids; both loading and saving pass them through a HashSet, so duplicates collapse
     * and the loaded order is not the table order.
     */
    public ArrayList<Integer> empsList = new ArrayList<Integer>();
    public boolean isCanEditRules;
    public boolean isCanMoveBack;
    public boolean isCanEditApplPeriod;

    @Override
    public boolean equals(final Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Role role = (Role) o;
      return id == role.id && isCanEditRules == role.isCanEditRules && isCanMoveBack == role.isCanMoveBack && isCanEditApplPeriod == role.isCanEditApplPeriod && Objects.equals(name, role.name) && roleType == role.roleType && Objects.equals(empsList, role.empsList);
    }

    @Override
    public int hashCode() {
      return Objects.hash(id, name, roleType, empsList, isCanEditRules, isCanMoveBack, isCanEditApplPeriod);
    }

    @Override
    public String toString() {
      return name;
    }
  }

  /**
   * equals matches on id and name only; the flags take no part.
   */
  public static class Route
  {
    public boolean isModified = false;
    public boolean isNewlyCreated = false;

    public int id = 0;
    public String name = "";

    @Override
    public String toString() {
      return name;
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof Route)) {
        return false;
      }

      final Route route = (Route) o;
      return id == route.id && name.equals(route.name);
    }

    /**
     * Id -1 is the same value saveRoutesToDb writes into VISIT_PLACE.APPROVAL_ROUTE_ID when a
     * route referenced there is deleted.
     */
    public static Route getAutoApprovalRoute() {
      final Route r = new Route();
      r.id = -1;
      r.name = Common.getStr("ApplEditor.Route.WithoutApproval");
      return r;
    }
  }

  /**
   * The next/previous lookups assume the idx values of a route run 0..size-1 without gaps.
   */
  public static class RouteStage
  {
    public boolean isModified = false;
    public boolean isNewlyCreated = false;

    public int id = 0;
    public String name = "";
    public int routeId = 0;
    public boolean isNotifyCreator = false;
    public boolean isNotifyRoles = false;

    // 0..n.
    public int idx = 0;

    public List<Role> rolesList = new ArrayList<>();

    @Override
    public String toString() {
      return name;
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof RouteStage)) {
        return false;
      }

      final RouteStage rs = (RouteStage) o;
      // Sizes are compared first so that the indexed walk below can't run past the end of
      // rs.rolesList; roles must also match position by position.
      if (rolesList.size() != rs.rolesList.size()) {
        return false;
      }

      boolean a = (id == rs.id && idx == rs.idx && name.equals(rs.name) && routeId == rs.routeId &&
      isNotifyCreator == rs.isNotifyCreator && isNotifyRoles == rs.isNotifyRoles);
      boolean b = true;
      for (int i = 0; i < rolesList.size(); ++i) {
        b = rolesList.get(i).equals(rs.rolesList.get(i));
        if (!b) {
          return false;
        }
      }

      return a && b;
    }
  }

  public interface GuestApplDataHolderListener
  {
    void onApplDataModified();
  }

  /**
   * The live role list. Stages loaded or copied into this holder point at these same Role objects,
   * so an id assigned on insert reaches the stage bindings.
   */
  private ArrayList<Role> rolesList = new ArrayList<Role>();

  /**
   * Roles removed by updateAllRoles; saveRolesToDb deletes them by id. Only updateFromDb clears
   * this list.
   */
  private ArrayList<Role> deletedRolesList = new ArrayList<Role>();

  /**
   * Insertion order follows load order (routes ORDER BY ID), so iteration and display keep that
   * order.
   */
  private LinkedHashMap<Route, ArrayList<RouteStage>> routesStagesMap =
          new LinkedHashMap<Route, ArrayList<RouteStage>>();

  /**
   * If a route key here is absent from routesStagesMap, the whole route is deleted on save;
   * otherwise only the listed stages are deleted.
   */
  private LinkedHashMap<Route, ArrayList<RouteStage>> deletedRoutesStagesMap =
          new LinkedHashMap<Route, ArrayList<RouteStage>>();

  /**
   * Returns the live list, not a copy, so callers change this holder directly.
   */
  public ArrayList<Role> getRoles() {
    return rolesList;
  }

  /**
   * Any current role whose id is missing from newRoles is queued for deletion. Example: current
   * ids {1,2,3} and new ids {2,3,0} put role 1 in deletedRolesList and make the list hold roles 2,
   * 3 and the unsaved role 0.
   */
  public void updateAllRoles(final Collection<Role> newRoles) {
    final Set<Integer> newRolesId = newRoles
      .stream()
      .map(role -> role.id)
      .collect(Collectors.toSet());

    for (Role role : rolesList) {
      if (!newRolesId.contains(role.id)) {
        deletedRolesList.add(role);
      }
    }
    rolesList = new ArrayList<Role>(newRoles);
  }

  public LinkedHashMap<Route, ArrayList<RouteStage>> getRoutesStagesMap() {
    return routesStagesMap;
  }


  public LinkedHashMap<Route, ArrayList<RouteStage>> getDeletedRoutesStagesMap() {
    return deletedRoutesStagesMap;
  }

  /**
   * Moves the route's whole stage list into the deletion map, replacing any list of stages removed
   * earlier, so that saveRoutesToDb later deletes the route and all its stages.
   */
  public void removeRoute(final Route route) {
    deletedRoutesStagesMap.put(route, routesStagesMap.get(route));
    routesStagesMap.remove(route);
  }

  /**
   * Null arguments are ignored. The route must be a key of routesStagesMap, or the remove call
   * hits a null list. The deletion list for the route is created on first use.
   */
  public void removeRouteStage(final Route route, final RouteStage routeStage) {
    if (route == null || routeStage == null) {
      return;
    }
    if (deletedRoutesStagesMap.get(route) == null) {
      deletedRoutesStagesMap.put(route, new ArrayList<RouteStage>());
    }

    deletedRoutesStagesMap.get(route).add(routeStage);
    routesStagesMap.get(route).remove(routeStage);
  }

  /**
   * Loading order matters: roles first, then routes, then stages, because each stage resolves its
   * role ids against rolesList and its route id against the keys loaded before it. The deletion
   * queues are cleared as well, so unsaved edits are dropped. An SQLException is only logged and
   * can leave a partly loaded holder, while the connection is always released.
   */
  public void updateFromDb() {
    rolesList.clear();
    deletedRolesList.clear();

    routesStagesMap.clear();
    deletedRoutesStagesMap.clear();

    SqlConnection xSqlConnection = SqlPool.alloc();
    try {
      rolesList.clear();
      ResultSet xSqlRes = xSqlConnection.query("SELECT * FROM " +
        "GSTAPPL_ROLES" + " ORDER BY ID");
      while (xSqlRes.next()) {
        Role role = new Role();
        role.id = xSqlRes.getInt("ID");
        // Names starting with '$' refer to a localized default name.
        String sRoleName = Common.bytesToStr(xSqlRes.getBytes("NAME"));
        // For example, "$ApplDefaults.RoleName" loses its '$' and, matching the key, becomes
        // localized text; any other '$'-prefixed name is kept unchanged, '$' included.
        if (sRoleName != null && !sRoleName.isEmpty() && sRoleName.charAt(0) == '$') {
          String sRoleNameResStr = sRoleName.substring(1, sRoleName.length());
          if ("ApplDefaults.RoleName".equals(sRoleNameResStr)) {
            sRoleName = Common.getStr("ApplDefaults.RoleName");
          }
        }
        role.name = sRoleName;
        role.roleType = RoleType.valueOf(xSqlRes.getString("TYPE"));
        rolesList.add(role);

        final HashSet<Integer> xEmpsSet =
          DbCommonRequests.readSetFromDb("GSTAPPL_EMPROLEBINDINGS",
                                       "ROLE_ID", role.id, "EMP_ID");
        role.empsList.clear();
        role.empsList.addAll(xEmpsSet);

        role.isCanEditRules = xSqlRes.getBoolean("CAN_EDIT_RULES");
        role.isCanMoveBack = xSqlRes.getBoolean("CAN_MOVE_BACK");
        role.isCanEditApplPeriod = xSqlRes.getBoolean("CAN_EDIT_APPL_PERIOD");
      }

      xSqlRes = xSqlConnection.query("SELECT * FROM " +
        "GSTAPPL_ROUTES" + " ORDER BY ID");
      while (xSqlRes.next()) {
        Route route = new Route();
        route.id = xSqlRes.getInt("ID");
        String sRouteName = Common.bytesToStr(xSqlRes.getBytes("NAME"));
        if (sRouteName != null && !sRouteName.isEmpty() && sRouteName.charAt(0) == '$') {
          String sRouteNameResStr = sRouteName.substring(1, sRouteName.length());
          if ("ApplDefaults.RouteName".equals(sRouteNameResStr)) {
            sRouteName = Common.getStr("ApplDefaults.RouteName");
          }
        }
        route.name = sRouteName;
        // Each route starts with an empty stage list, so a route that has no stage rows still
        // appears, and getDataErrors reports it as ROUTES_STAGES_NOT_ASSIGNED.
        routesStagesMap.put(route, new ArrayList<RouteStage>());
      }

      xSqlRes = xSqlConnection.query("SELECT * FROM " +
        "GSTAPPL_ROUTES_STAGES" + " ORDER BY ROUTE_ID,ORDER_IDX");
      while (xSqlRes.next()) {
        RouteStage routeStage = new RouteStage();
        routeStage.id = xSqlRes.getInt("ID");
        String sRouteStageName = Common.bytesToStr(xSqlRes.getBytes("NAME"));
        if (sRouteStageName != null && !sRouteStageName.isEmpty() && sRouteStageName.charAt(0) == '$') {
          String sRouteStageNameResStr = sRouteStageName.substring(1, sRouteStageName.length());
          if ("ApplDefaults.RouteStageName".equals(sRouteStageNameResStr)) {
            sRouteStageName = Common.getStr("ApplDefaults.RouteStageName");
          }
        }
        routeStage.name = sRouteStageName;
        routeStage.routeId = xSqlRes.getInt("ROUTE_ID");
        routeStage.isNotifyCreator = xSqlRes.getBoolean("NOTIFY_CREATOR");
        routeStage.isNotifyRoles = xSqlRes.getBoolean("NOTIFY_ROLES");
        routeStage.idx = xSqlRes.getInt("ORDER_IDX");

        final HashSet<Integer> xRolesSet =
          DbCommonRequests.readSetFromDb("GSTAPPL_STAGEROLEBINDINGS",
                                       "STAGE_ID", routeStage.id, "ROLE_ID");
        routeStage.rolesList.clear();
        // A role id with no loaded role is skipped. Role order in the stage follows HashSet
        // iteration.
        for (int iRoleID : xRolesSet) {
          for (Role role : rolesList) {
            if (role != null && role.id == iRoleID) {
              routeStage.rolesList.add(role);
              break;
            }
          }
        }

        // A stage whose ROUTE_ID matches no loaded route is dropped without notice.
        for (Route route: routesStagesMap.keySet()) {
          if (route != null && route.id == routeStage.routeId) {
            routesStagesMap.get(route).add(routeStage);
            break;
          }
        }
      }
    } catch (SQLException xE) {
      Common.logException(xE);
    } finally {
      SqlPool.release(xSqlConnection);
      xSqlConnection = null;
    }
  }

  /**
   * Each of the four checks adds at most one error and stops at its first hit; the labelled breaks
   * leave both nested loops. Results come in a fixed order: route name, stage assignment, stage
   * name, stage roles. Names are trimmed, so a name made only of spaces counts as empty.
   */
  private ArrayList<DataError> getDataErrorsImpl() {
    ArrayList<DataError> xDataErrorsTypes = new ArrayList<DataError>();
    for (Route r: routesStagesMap.keySet()) {
      if (r.name.trim().isEmpty()) {
        xDataErrorsTypes.add(DataError.ROUTE_NAME_IS_EMPTY);
        break;
      }
    }

    for (Route r: routesStagesMap.keySet()) {
      if (routesStagesMap.get(r).isEmpty()) {
        xDataErrorsTypes.add(DataError.ROUTES_STAGES_NOT_ASSIGNED);
        break;
      }
    }

    stageNames:
    for (ArrayList<RouteStage> routeStages: routesStagesMap.values()) {
      for (RouteStage rs: routeStages) {
        if (rs.name.trim().isEmpty()) {
          xDataErrorsTypes.add(DataError.ROUTE_STAGE_NAME_IS_EMPTY);
          break stageNames;
        }
      }
    }

    stageRoles:
    for (ArrayList<RouteStage> routeStages: routesStagesMap.values()) {
      for (RouteStage rs: routeStages) {
        if (rs.rolesList.isEmpty()) {
          xDataErrorsTypes.add(DataError.STAGES_ROLES_NOT_ASSIGNED);
          break stageRoles;
        }
      }
    }
    return xDataErrorsTypes;
  }

  public ArrayList<DataError> getDataErrors() {
    return getDataErrorsImpl();
  }

  /**
   * Roles go first, so that a new role already has its generated id when the stage-role bindings
   * are written from role.id.
   */
  public void saveToDb() {
    saveRolesToDb();
    saveRoutesToDb();
  }

  /**
   * The first phase runs the queued deletions and the second inserts or updates flagged routes and
   * stages. An SQLException stops the pass and is only logged.
   */
  public void saveRoutesToDb() {
    SqlConnection xSqlConnection = SqlPool.alloc();
    try {
      for (Route r: deletedRoutesStagesMap.keySet()) {
        // A whole route is deleted here. Its DELETE_ROUTE entries are logged before any rows are
        // deleted, because the subquery finds the applications through the route's stage rows.
        // GROUP BY APPL_ID,STAGE_ID can return one application several times, and processedApplIds
        // keeps one entry each.
        if (routesStagesMap.get(r) == null) {
          String sQuery =
                  "SELECT APPL_ID, STAGE_ID FROM " + "GSTAPPL_ACTION_LOG" +
                  " WHERE STAGE_ID IN (" +
                    "SELECT ID FROM " +
                    "GSTAPPL_ROUTES_STAGES" + " WHERE ROUTE_ID=" + r.id +
                  ") GROUP BY APPL_ID,STAGE_ID";
          ResultSet xSqlRes = xSqlConnection.query(sQuery);
          final List<Integer> processedApplIds = new ArrayList<>();
          while (xSqlRes.next()) {
            final int currentApplId = xSqlRes.getInt("APPL_ID");
            if (processedApplIds.contains(currentApplId)) {
              continue;
            }
            processedApplIds.add(currentApplId);
            GuestApplLogger.insertLogLineToSql(new GuestApplLogger.LogLine(
              new Date(),
              currentApplId,
              xSqlRes.getInt("STAGE_ID"),
              0,
              null,
              GuestApplLogger.Action.DELETE_ROUTE
            ));
          }
          sQuery = "DELETE FROM " + "GSTAPPL_ROUTES" + " WHERE ID=" + r.id;
          xSqlConnection.update(sQuery);

          sQuery = "DELETE FROM " + "GSTAPPL_ROUTES_STAGES" +
                  " WHERE ROUTE_ID=" + r.id;
          xSqlConnection.update(sQuery);

          // Places using the deleted route are reset to -1, the auto-approval route id; each
          // update runs on a second pooled connection while this result set is still being read.
          sQuery = "SELECT ID FROM " + "VISIT_PLACE" +
                  " WHERE APPROVAL_ROUTE_ID=" + r.id;
          xSqlRes = xSqlConnection.query(sQuery);
          while (xSqlRes.next()) {
            SqlConnection xSqlConnection1 = SqlPool.alloc();
            sQuery = "UPDATE " + "VISIT_PLACE" + " SET APPROVAL_ROUTE_ID=-1 WHERE ID=" +
                    xSqlRes.getInt("ID");
            xSqlConnection1.update(sQuery);
            SqlPool.release(xSqlConnection1);
          }
          continue;
        }
        // The route remains, so only its removed stages are deleted. The applications logged for
        // each one are those with entries on any stage of the route, and each entry carries the
        // deleted stage's id.
        for (RouteStage rs: deletedRoutesStagesMap.get(r)) {
          String sQuery =
                  "SELECT APPL_ID, STAGE_ID FROM " + "GSTAPPL_ACTION_LOG" +
                  " WHERE STAGE_ID IN (" +
                    "SELECT ID FROM " +
                    "GSTAPPL_ROUTES_STAGES" + " WHERE ROUTE_ID=" + r.id +
                  ") GROUP BY APPL_ID,STAGE_ID";
          ResultSet xSqlRes = xSqlConnection.query(sQuery);

          final List<Integer> processedApplIds = new ArrayList<>();
          while (xSqlRes.next()) {
            final int currentApplId = xSqlRes.getInt("APPL_ID");
            if (processedApplIds.contains(currentApplId)) {
              continue;
            }
            processedApplIds.add(currentApplId);
            GuestApplLogger.insertLogLineToSql(new GuestApplLogger.LogLine(
              new Date(),
              currentApplId,
              rs.id,
              0,
              null,
              GuestApplLogger.Action.DELETE_ROUTE_STAGE
            ));
          }
          sQuery = "DELETE FROM " + "GSTAPPL_ROUTES_STAGES" + " WHERE ID=" + rs.id;
          xSqlConnection.update(sQuery);
        }
      }
      for (Route r: routesStagesMap.keySet()) {
        if (r.isModified) {
          // The generated id must be read back before the stage loop below, because stage inserts
          // and updates write r.id as ROUTE_ID.
          if (r.isNewlyCreated) {
            String sQuery =
                    "INSERT INTO " + "GSTAPPL_ROUTES" +
                    " (NAME) VALUES (?)";
            xSqlConnection.update(sQuery, r.name);

            r.isNewlyCreated = false;
            r.id = xSqlConnection.queryLastAutoId("GSTAPPL_ROUTES");

          } else { // update
            // A stored name is needed before a rename can be logged. Nothing is written when the
            // stored name is missing or empty, or when it equals r.name.
            String previousName = null;
            String sQuery =
                    "SELECT NAME FROM " + "GSTAPPL_ROUTES" + " WHERE ID=" + r.id;
            ResultSet xSqlRes = xSqlConnection.query(sQuery);
            if (xSqlRes.next()) {
              previousName = xSqlRes.getString("NAME");
            }

            if (previousName != null && !previousName.isEmpty() && !r.name.equals(previousName)) {
              sQuery =
                      "SELECT APPL_ID, STAGE_ID FROM " + "GSTAPPL_ACTION_LOG" +
                      " WHERE STAGE_ID IN (" +
                      "SELECT ID FROM " +
                      "GSTAPPL_ROUTES_STAGES" + " WHERE ROUTE_ID=" + r.id +
                      ") GROUP BY APPL_ID,STAGE_ID";
              xSqlRes = xSqlConnection.query(sQuery);

              final List<Integer> processedApplIds = new ArrayList<>();
              while (xSqlRes.next()) {
                final int currentApplId = xSqlRes.getInt("APPL_ID");
                if (processedApplIds.contains(currentApplId)) {
                  continue;
                }
                processedApplIds.add(currentApplId);
                GuestApplLogger.insertLogLineToSql(new GuestApplLogger.LogLine(
                  new Date(),
                  currentApplId,
                  xSqlRes.getInt("STAGE_ID"),
                  0,
                  r.name,
                  GuestApplLogger.Action.RENAME_ROUTE
                ));
              }

              sQuery = "UPDATE " + "GSTAPPL_ROUTES" +
                      " SET NAME=? WHERE ID=" + r.id;
              xSqlConnection.update(sQuery, r.name);
            }
          }
        }

        // Stages are checked even when the route itself is unmodified; only stages with isModified
        // are written.
        for (RouteStage rs: routesStagesMap.get(r)) {
          if (!rs.isModified) {
            continue;
          }
          if (rs.isNewlyCreated) {
            String sQuery =
                    "INSERT INTO " + "GSTAPPL_ROUTES_STAGES" +
                    " (NAME,ROUTE_ID,NOTIFY_CREATOR,NOTIFY_ROLES,ORDER_IDX) VALUES (?," +
                    r.id + "," + (rs.isNotifyCreator ? 1 : 0) + "," + (rs.isNotifyRoles ? 1 : 0) + "," +
                    rs.idx + ")";
            xSqlConnection.update(sQuery, rs.name);

            rs.isNewlyCreated = false;
            rs.id = xSqlConnection.queryLastAutoId("GSTAPPL_ROUTES_STAGES");
          } else {
            String previousName = null;
            String sQuery =
                    "SELECT NAME FROM " + "GSTAPPL_ROUTES_STAGES" + " WHERE ID=" +
                    rs.id;
            ResultSet xSqlRes = xSqlConnection.query(sQuery);
            if (xSqlRes.next()) {
              previousName = xSqlRes.getString("NAME");
            }

            // Unlike routes, the UPDATE below runs even when the name is unchanged, so changes to
            // idx, flags or route move are saved either way.
            if (previousName != null && !previousName.isEmpty() && !rs.name.equals(previousName)) {
              sQuery =
                      "SELECT APPL_ID, STAGE_ID FROM " + "GSTAPPL_ACTION_LOG" +
                      " WHERE STAGE_ID IN (" +
                      "SELECT ID FROM " +
                      "GSTAPPL_ROUTES_STAGES" + " WHERE ROUTE_ID=" + r.id +
                      ") GROUP BY APPL_ID,STAGE_ID";
              xSqlRes = xSqlConnection.query(sQuery);

              final List<Integer> processedApplIds = new ArrayList<>();
              while (xSqlRes.next()) {
                final int currentApplId = xSqlRes.getInt("APPL_ID");
                if (processedApplIds.contains(currentApplId)) {
                  continue;
                }
                processedApplIds.add(currentApplId);
                GuestApplLogger.insertLogLineToSql(new GuestApplLogger.LogLine(
                  new Date(),
                  xSqlRes.getInt("APPL_ID"),
                  rs.id,
                  0,
                  rs.name,
                  GuestApplLogger.Action.RENAME_ROUTE_STAGE
                ));
              }
            }
            sQuery =
            "UPDATE " + "GSTAPPL_ROUTES_STAGES" +
            " SET NAME=?" +
            ",ROUTE_ID=" + r.id +
            ",NOTIFY_CREATOR=" + (rs.isNotifyCreator ? 1 : 0) +
            ",NOTIFY_ROLES=" + (rs.isNotifyRoles ? 1 : 0) +
            ",ORDER_IDX=" + rs.idx +
            " WHERE ID=" + rs.id;
            xSqlConnection.update(sQuery, rs.name);
          }

          // Save rolesList.
          ArrayList<Integer> xRolesListIDs = new ArrayList<Integer>();
          // Null roles are skipped and the id set replaces the stage's bindings. For a new stage
          // rs.id is already the generated id, and duplicate roles collapse in the HashSet.
          for (Role role: rs.rolesList) {
            if (role != null) {
              xRolesListIDs.add(role.id);
            }
          }
          DbCommonRequests.writeSetToDb("GSTAPPL_STAGEROLEBINDINGS",
                                       "STAGE_ID", rs.id,
                                       "ROLE_ID", new HashSet<Integer>(xRolesListIDs));
          // The flag is cleared only after the bindings are written, so items not reached before
          // an SQLException keep their flags and are written again on the next save.
          rs.isModified = false;
        }
        r.isModified = false;
      }
    } catch (SQLException xE) {
      Common.logException(xE);
    } finally {
      SqlPool.release(xSqlConnection);
      xSqlConnection = null;
    }
  }

  /**
   * Deletes every queued role by id, then inserts or updates each modified role and rewrites its
   * employee bindings.
   */
  public void saveRolesToDb() {
    SqlConnection xSqlConnection = SqlPool.alloc();
    try {
      for (Role r: deletedRolesList) {
        String sQuery =
        "DELETE FROM " + "GSTAPPL_ROLES" + " WHERE ID=" + r.id;
        xSqlConnection.update(sQuery);
      }

      for (Role r: rolesList) {
        if (!r.isModified) {
          continue;
        }
        // The type goes in as its enum name and the permissions as 1/0; only the name is a bound
        // parameter. Reading the generated id back gives the binding write below the real role id.
        if (r.isNewlyCreated) {
          String sQuery =
            "INSERT INTO " + "GSTAPPL_ROLES" +
            " (NAME,TYPE,CAN_EDIT_RULES,CAN_MOVE_BACK,CAN_EDIT_APPL_PERIOD) VALUES (?,'" + r.roleType.name() + "'," +
            (r.isCanEditRules ? 1 : 0) + "," + (r.isCanMoveBack ? 1 : 0) + "," + (r.isCanEditApplPeriod ? 1 : 0) + ")";
          xSqlConnection.update(sQuery, r.name);

          r.isNewlyCreated = false;
          r.id = xSqlConnection.queryLastAutoId("GSTAPPL_ROLES");
        } else {
          String sQuery =
          "UPDATE " + "GSTAPPL_ROLES" +
          " SET NAME=?,TYPE='" + r.roleType.name() +
          "',CAN_EDIT_RULES=" + (r.isCanEditRules ? 1 : 0) +
          ",CAN_MOVE_BACK=" + (r.isCanMoveBack ? 1 : 0) +
          ",CAN_EDIT_APPL_PERIOD=" + (r.isCanEditApplPeriod ? 1 : 0) +
          " WHERE ID=" + r.id;
          xSqlConnection.update(sQuery, r.name);
        }
        // Save employee bindings.
        DbCommonRequests.writeSetToDb("GSTAPPL_EMPROLEBINDINGS",
                                     "ROLE_ID", r.id,
                                     "EMP_ID", new HashSet<Integer>(r.empsList));
      }
    } catch (SQLException xE) {
      Common.logException(xE);
    } finally {
      SqlPool.release(xSqlConnection);
      xSqlConnection = null;
    }
  }

  /**
   * The copy holds new objects, and neither the isModified/isNewlyCreated flags nor the deletion
   * queues are carried over.
   */
  public GuestApplDataHolder derive() {
    GuestApplDataHolder slaveHolder = new GuestApplDataHolder();
    copy(this, slaveHolder);
    return slaveHolder;
  }

  /**
   * Roles and routes here are replaced with fresh copies of the slave's, so references to this
   * holder's old objects no longer belong to it.
   */
  public void commitFrom(GuestApplDataHolder slaveHolder) {
    copy(slaveHolder, this);
    notifyNotifierListeners();
  }

  /**
   * Only holderTo's role list and route map are cleared; its deletion queues are left untouched.
   * Roles are copied first so that each copied stage can be bound by id to holderTo's new Role
   * objects; a stage role whose id is not among the copied roles is dropped.
   */
  private static void copy(GuestApplDataHolder holderFrom, GuestApplDataHolder holderTo) {
    holderTo.rolesList.clear();
    holderTo.routesStagesMap.clear();

    // Roles.
    for (Role r: holderFrom.rolesList) {
      Role role = new Role();
      role.id = r.id; role.roleType = r.roleType; role.isCanEditRules = r.isCanEditRules;
      role.isCanMoveBack = r.isCanMoveBack; role.isCanEditApplPeriod = r.isCanEditApplPeriod;
      role.name = r.name; role.empsList = new ArrayList<Integer>();
      for (int iEmpID: r.empsList) {
        role.empsList.add(iEmpID);
      }
      holderTo.rolesList.add(role);
    }

    // Routes with stages.
    for (Route r: holderFrom.routesStagesMap.keySet()) {
      Route route = new Route();
      route.id = r.id; route.name = r.name;
      ArrayList<RouteStage> xRouteStages = new ArrayList<RouteStage>();
      for (RouteStage rs: holderFrom.routesStagesMap.get(r)) {
        RouteStage routeStage = new RouteStage();
        routeStage.id = rs.id; routeStage.idx = rs.idx; routeStage.routeId = rs.routeId;
        routeStage.isNotifyCreator = rs.isNotifyCreator; routeStage.isNotifyRoles = rs.isNotifyRoles;
        routeStage.name = rs.name; routeStage.rolesList = new ArrayList<Role>();
        for (Role xRole: rs.rolesList) {
          Role role = null;
          for (Role roleFromList: holderTo.rolesList) {
            if (roleFromList.id == xRole.id) {
              role = roleFromList;
              break;
            }
          }
          if (role != null) {
            routeStage.rolesList.add(role);
          }
        }
        xRouteStages.add(routeStage);
      }
      holderTo.routesStagesMap.put(route, xRouteStages);
    }
  }

  // ---------------- Accessors / Helpers ----------------------------------
  public Role getRoleByID(int iRoleID) {
    // Returns the first match, so among unsaved roles, which all keep id 0, it returns the
    // earliest.
    for (Role r: rolesList) {
      if (r.id == iRoleID) {
        return r;
      }
    }
    return null;
  }

  public Route getRouteByID(int iRouteID) {
    // The auto-approval route (-1) is never a key here, so its id gives null.
    for (Route r: routesStagesMap.keySet()) {
      if (r.id == iRouteID) {
        return r;
      }
    }
    return null;
  }

  public RouteStage getRouteStageByRouteAndRSId(Route route, int iRouteStageID) {
    // Unsaved stages still have id 0 and can't be found by id here.
    if (route == null || iRouteStageID <= 0) {
      return null;
    }
    ArrayList<RouteStage> xRouteStages = routesStagesMap.get(route);
    if (xRouteStages == null || xRouteStages.isEmpty()) {
      return null;
    }
    for (RouteStage rs: xRouteStages) {
      if (iRouteStageID == rs.id) {
        return rs;
      }
    }
    return null;
  }

  public GuestApplDataHolder.RouteStage getFirstRouteStageByRoute(Route route) {
    if (route == null) {
      return null;
    }
    ArrayList<RouteStage> xRouteStages = routesStagesMap.get(route);
    if (xRouteStages == null || xRouteStages.isEmpty()) {
      return null;
    }
    // The first stage is the one with idx 0, not the one at list position 0.
    for (RouteStage rs: xRouteStages) {
      if (rs.idx == 0) {
        return rs;
      }
    }
    return null;
  }

  public GuestApplDataHolder.RouteStage getLastRouteStageByRoute(Route route) {
    RouteStage xMostIdxRS = null;
    if (route == null) {
      return xMostIdxRS;
    }
    ArrayList<RouteStage> xRouteStages = routesStagesMap.get(route);
    if (xRouteStages == null || xRouteStages.isEmpty()) {
      return xMostIdxRS;
    }
    // The highest idx wins; on a tie the earlier stage is kept.
    for (RouteStage rs: xRouteStages) {
      if (xMostIdxRS == null || xMostIdxRS.idx < rs.idx) {
        xMostIdxRS = rs;
      }
    }
    return xMostIdxRS;
  }

  public RouteStage getNextRouteStageByRouteAndCurrentRSId(Route route, int iCurrentRouteStageID) {
    if (route == null || iCurrentRouteStageID <= 0) {
      return null;
    }
    ArrayList<RouteStage> xRouteStages = routesStagesMap.get(route);
    if (xRouteStages == null || xRouteStages.isEmpty()) {
      return null;
    }
    // Example: idx 0,1,2 gives size 3; current idx 2 gives 3, which is not less than 3, so the
    // result is null. An unknown current id also gives null.
    for (RouteStage rs: xRouteStages) {
      if (iCurrentRouteStageID == rs.id) {
        int iCurrentStageIdx = rs.idx;
        int iNextStageIdx = iCurrentStageIdx + 1;
        if (iNextStageIdx < xRouteStages.size()) { // => NULL otherwise.
          for (RouteStage routeStage: xRouteStages) {
            if (routeStage.idx == iNextStageIdx) {
              return routeStage;
            }
          }
        }
      }
    }
    return null;
  }

  public RouteStage getPreviousRouteStageByRouteAndCurrentRSId(Route route, int iCurrentRouteStageID) {
    if (route == null || iCurrentRouteStageID <= 0) {
      return null;
    }
    ArrayList<RouteStage> xRouteStages = routesStagesMap.get(route);
    if (xRouteStages == null || xRouteStages.isEmpty()) {
      return null;
    }
    // Current idx 0 gives -1, so the result is null.
    for (RouteStage rs: xRouteStages) {
      if (iCurrentRouteStageID == rs.id) {
        int iCurrentStageIdx = rs.idx;
        int iPreviousStageIdx = iCurrentStageIdx - 1;
        if (iPreviousStageIdx >= 0) { // ==> NULL otherwise.
          for (RouteStage routeStage: xRouteStages) {
            if (routeStage.idx == iPreviousStageIdx) {
              return routeStage;
            }
          }
        }
      }
    }
    return null;
  }


  public Route getRouteByRouteStageID(int iRouteStageID) {
    // getRouteByApplId passes 0 when no log row exists, which matches only a stage still at id 0,
    // so the usual result then is null.
    for (Route r: routesStagesMap.keySet()) {
      for (RouteStage rs: routesStagesMap.get(r)) {
        if (rs != null && rs.id == iRouteStageID) {
          return r;
        }
      }
    }
    return null;
  }

  public Set<Route> getRoutesByRole(Role role) {
    Set<Route> routesName = new HashSet<>();

    // The HashSet holds each route once, whichever of its stages has the role.
    for (Map.Entry<Route, ArrayList<RouteStage>> entry: routesStagesMap.entrySet()) {
      for (RouteStage routeStage: entry.getValue()) {
        for (Role r: routeStage.rolesList) {
          if (r.id == role.id) {
            routesName.add(entry.getKey());
          }
        }
      }
    }
    return routesName;
  }

  public Set<Role> getRolesByEmpId(final int empId) {
    final ArrayList<Role> allRoles = rolesList;
    final Set<Role> profileRoles = new HashSet<>();
    // A role is added when its empsList contains empId; the HashSet uses Role.hashCode over the
    // content fields.
    for (final Role role: allRoles) {
      for (final int i: role.empsList) {
        if (empId == i) {
          profileRoles.add(role);
        }
      }
    }
    return profileRoles;
  }

  /**
   * The chosen stage is the highest STAGE_ID in the application's log, an order by id, not by log
   * time. It is then resolved against the stages held in memory, so the holder must be loaded, and
   * a stage no longer held gives null.
   */
  public Route getRouteByApplId(final int applId) {
    int routeStageId = 0;
    SqlConnection xSqlConnection = SqlPool.alloc();
    try {
      final ResultSet resultSet =
      xSqlConnection.query(
        "SELECT STAGE_ID FROM " + "GSTAPPL_ACTION_LOG" +
        " WHERE APPL_ID=" + applId +
        " ORDER BY STAGE_ID DESC LIMIT 1"
      );
      if (resultSet.next()) {
        routeStageId = resultSet.getInt("STAGE_ID");
      }
    } catch (final SQLException ex) {
      Common.logException(ex);
    } finally {
      SqlPool.release(xSqlConnection);
      xSqlConnection = null;
    }

    return getRouteByRouteStageID(routeStageId);
  }
}

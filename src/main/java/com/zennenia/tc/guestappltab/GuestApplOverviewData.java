package com.zennenia.tc.guestappltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.guestappl.GuestApplDataHolder;
import com.zennenia.tc.guestappl.GuestApplLogger;
import com.zennenia.tc.guestappl.GuestApplRoutines;
import com.zennenia.tc.tools.DbCommonRequests;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

//----------------------------------------------------------------------------------------------------------------------

// данные заявки на гостей для отображения в obverview
public class GuestApplOverviewData
{
    /**
     * Value of the GSTAPPL TYPE column. The ResultSet constructor parses it with valueOf and reads
     * the validity period only for APPLICATION.
     */
    public enum Type
    {
        APPLICATION, // заявка
        BLACK_LIST   // черный список
    }

    public enum ApplStatus // статус заявки
    {
        /** На утверждении */
        UNDER_APPROVAL,
        /** Уверждено */
        APPROVED,
        /** Отклонено */
        DECLINED;

        /**
         * Shows the localized text stored under GuestAppl.Editor.Status plus the constant name,
         * for example GuestAppl.Editor.Status.APPROVED.
         */
        @Override
        public String toString()
        {
            return Common.getStr("GuestAppl.Editor.Status." + name());
        }
    }

    @Getter
    private int id = 0; // ID в БД
    @Getter
    private int ownerId; // ID владельца (подразделения)
    @Getter
    private String createdBy; // фамилия, имя и отчество автора заявки (guest part)
    @Getter
    @Setter
    private String visitPurpose; // цель визита
    @Getter
    @Setter
    private String visitPlaceName; // место назначения
    @Getter
    @Setter
    private boolean qrAfterApproval; //отправлять qr-код при утверждении

    @Getter
    @Setter
    private String number; // номер заявки
    @Getter
    @Setter
    private ApplStatus status; // статус
    @Getter
    @Setter
    private int comeToId; // ID физического лица, к которому идём
    @Getter
    @Setter
    private Date periodBegin; // период действия (начиная с какой даты включительно)
    @Getter
    @Setter
    private Date periodEnd; // период действия (заканчивая какой датой включительно)
    @Getter
    @Setter
    private Date creationTime;

    /**
     * 0 means no route, and -1 marks an auto-approval route when there is no current stage.
     * setRouteID writes both this and routeIDForFilter.
     */
    private int routeID = 0; // ID маршрута согласования
    /**
     * Equals routeID when that is non-zero. Otherwise it comes from the route linked to the
     * application, or is 0 if there is none.
     */
    private int routeIDForFilter = 0; // ID маршрута согласования для фильтрации belowMe/onlyMine
    @Getter
    @Setter
    private int routeStageID = 0; // ID стадии согласования, на которой находится заявка
    public boolean isRulesChanged = false; // изменялись ли правила (представление прав на гостей?) - если изменялись, то
                                   // надо перезаписать в БД при сохранении
    private HashSet<Integer> rulesIdSet = new HashSet<>(); // полный набор ID представлений прав на гостей
    /**
     * Starts as true for APPROVED status. When the current stage is the last one of its route, it
     * is also true if that stage has been agreed.
     */
    public boolean isAgreedCompletely = false; // согласована на текущей стадии ?
    /**
     * These lists are final and exposed by reference through the Lombok getters. The add methods
     * append to them, and clear empties all four.
     */
    @Getter
    private final List<String> guestNames = new ArrayList<>();
    @Getter
    private final List<String> peopleNamesForSearch = new ArrayList<>();
    @Getter
    private final List<String> carNumbersForSearch = new ArrayList<>();
    @Getter
    private final List<String> docNumbersForSearch = new ArrayList<>();


    public GuestApplOverviewData()
    {
    }


 // экранирование кавычек для подстановки строки в SQL-литерал
    private static String escapeSql(String value)
    {
        // Doubles each single quote so the value fits inside a quoted SQL literal, for example
        // it's becomes it''s. A null value passes through as null.
        return (value == null) ? null : value.replace("'", "''");
    }


 // конструктор создаёт новую запись в GSTAPPL и настраивает new GuestAppl на новую запись в GSTAPPL
    public static GuestApplOverviewData createNewAppl(int xOwnerId)
    {
        // Only the owner, period and ID are set on the returned object; status, route and lists
        // keep their defaults.
        GuestApplOverviewData vGuestAppl = new GuestApplOverviewData();
        vGuestAppl.ownerId = xOwnerId;
        Date xCurrentDate = new Date();
        vGuestAppl.periodBegin = Common.truncDate(xCurrentDate);
        // The end is one minute before the truncated value of now plus 24 hours. If truncDate cuts
        // to midnight, a call at 14:30 gives a period from 00:00 to 23:59 of the same day.
        vGuestAppl.periodEnd = new Date(Common.truncDate(new Date(xCurrentDate.getTime() + 1000L * 60 * 60 * 24)).getTime() - 60000L);
        SqlConnection vSqlConn = SqlPool.alloc();

        try
        {
            String vQuery = String.format("INSERT INTO GSTAPPL (TYPE, OWNER_ID, CREATEDTIME, PERIOD_BEGIN, PERIOD_END) VALUES " +
                                          "('APPLICATION', %d, '%s', '%s', '%s')", vGuestAppl.ownerId, Common.formatDatetime(xCurrentDate),
                                          Common.formatDatetime(vGuestAppl.periodBegin), Common.formatDatetime(vGuestAppl.periodEnd));
            // Reads the new key on the same connection right after the insert, before the finally
            // block releases the connection.
            vSqlConn.update(vQuery);
            vGuestAppl.id = vSqlConn.queryLastAutoId("GSTAPPL");
        }
        catch (SQLException e)
        {
            Common.logException(e);
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
            // On failure the caller gets null instead of an object with id 0. The connection is
            // still released by finally.
            return null;
        }
        finally
        {
            SqlPool.release(vSqlConn);
            vSqlConn = null;
        }

        return vGuestAppl;
    }


 // конструктор создаёт новый узел black-list в GSTAPPL и настраивает new GuestAppl на новую запись в GSTAPPL
    public static GuestApplOverviewData createNewBlackListNode(int xOwnerId)
    {
        GuestApplOverviewData vGuestAppl = new GuestApplOverviewData();
        vGuestAppl.ownerId = xOwnerId;
        // Black-list nodes have no validity period. Only the creation time is written, and it is
        // also kept on the object.
        vGuestAppl.periodBegin = null;
        vGuestAppl.periodEnd = null;

        vGuestAppl.creationTime = new Date();
        SqlConnection vSqlConn = SqlPool.alloc();

        try
        {
            String vQuery = String.format("INSERT INTO GSTAPPL (TYPE, OWNER_ID, CREATEDTIME) VALUES " +
                                          "('BLACK_LIST', %d, '%s')", vGuestAppl.ownerId, Common.formatDatetime(vGuestAppl.creationTime));
            vSqlConn.update(vQuery);
            vGuestAppl.id = vSqlConn.queryLastAutoId("GSTAPPL");
        }
        catch (SQLException e)
        {
            Common.logException(e);
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
            return null;
        }
        finally
        {
            SqlPool.release(vSqlConn);
            vSqlConn = null;
        }

        return vGuestAppl;
    }


 // конструктор из БД
    public GuestApplOverviewData(ResultSet xRS) throws SQLException
    {
        // A missing or unknown TYPE makes valueOf throw. That is logged and the constructor
        // returns early, leaving id 0 and every other field at its default. SQLException is
        // rethrown so database failures reach the caller.
        Type xType = null;

        try
        {
            xType = Type.valueOf(xRS.getString("TYPE"));
        }
        catch (SQLException ex)
        {
            throw ex;
        }
        catch (Exception e)
        {
            Common.logException("GuestApplOverviewData constructor type exception:\n", e);
            return;
        }

        id = xRS.getInt("ID");
        ownerId = xRS.getInt("OWNER_ID");
        number = Common.bytesToStr(xRS.getBytes("NUMBER"));

        // A null or empty STATUS means no status. Any other text must match an ApplStatus
        // constant, or valueOf throws IllegalArgumentException out of the constructor.
        if ((xRS.getString("STATUS") == null) || ("".equals(xRS.getString("STATUS"))))
        {
            status = null;
        }
        else
        {
            status = ApplStatus.valueOf(xRS.getString("STATUS"));
        }

        isAgreedCompletely = ApplStatus.APPROVED.equals(status);

        // Автор заявки
        createdBy = xRS.getString("CREATED_BY");
        // A null author becomes an empty string, and the service marker GUEST_APPLICATIONS_SERVICE
        // is replaced by its localized text.
        if (createdBy == null)
        {
            createdBy = "";
        }
        else if (createdBy.equals("GUEST_APPLICATIONS_SERVICE"))
        {
            createdBy = Common.getStr("GUEST_APPLICATIONS_SERVICE");
        }

        qrAfterApproval = xRS.getBoolean("QR_AFTER_APPROVAL");

        // The current stage is looked up by application ID. If the stage's route is not in the
        // data holder, routeID stays 0.
        GuestApplDataHolder.RouteStage xRS_ = GuestApplLogger.getCurrentRouteStageFromSqlByApplId(id);

        if (xRS_ != null)
        {
            GuestApplDataHolder.Route xR = null;

            if ((xR = Database.getGuestApplDataHolder().getRouteByID(xRS_.routeId)) != null)
            {
                routeID = xR.id;
                routeStageID = xRS_.id;
                GuestApplDataHolder.RouteStage xLastRS = Database.getGuestApplDataHolder().getLastRouteStageByRoute(xR);

                // Stage agreement counts as full agreement only at the last stage of the route. At
                // earlier stages, the status-based value set above stands.
                if ((xLastRS != null) && (xLastRS.id == xRS_.id))
                {
                    isAgreedCompletely = GuestApplRoutines.isStageAgreed(id, routeID, routeStageID) || ApplStatus.APPROVED.equals(status);
                }
            }
        }
        else // xRS_ == null
        {
            // When there is no current stage, -1 tells auto-approval applications apart from those
            // with no route at all.
            if (GuestApplLogger.isAutoApprovalRoute(id))
            {
                routeID = -1; // not zero, use the value -1
            }
            else
            {
                routeID = 0;
            }
        }

        // When routeID is 0, the filter route is looked up separately, so filtering can still use
        // the route linked to the application.
        if (routeID == 0)
        {
            GuestApplDataHolder.Route routeForFilter = Database.getGuestApplDataHolder().getRouteByApplId(id);
            if (routeForFilter != null)
            {
                routeIDForFilter = routeForFilter.id;
            }
            else
            {
                routeIDForFilter = 0;
            }
        }
        else
        {
            routeIDForFilter = routeID;
        }

        try
        {
            // On failure the error is logged and shown, rulesIdSet keeps the empty set from its
            // initializer, and isRulesChanged stays false.
            rulesIdSet = DbCommonRequests.readSetFromDb("GSTAPPL_RULEBINDINGS", "APP_ID", id, "RULE_ID");
        }
        catch (SQLException xSQLE)
        {
            Common.logException(xSQLE);
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
        }

        // Applications carry a period. Black-list nodes get their creation time instead, and the
        // creation time is not read for applications.
        if (xType == Type.APPLICATION)
        {
            periodBegin = xRS.getTimestamp("PERIOD_BEGIN");
            periodEnd = xRS.getTimestamp("PERIOD_END");
        }
        else
        {
            periodBegin = null;
            periodEnd = null;
            creationTime = xRS.getTimestamp("CREATEDTIME");
        }
    }


 // конструктор создаёт новую запись в GSTAPPL и настраивает new GuestAppl на новую запись в GSTAPPL
    public static GuestApplOverviewData createCopyAppl(int xOwnerId,
                                                       Date xPeriodBegin, Date xPeriodEnd,
                                                       String xVisitPurpose, String xVisitPlaceName,
                                                       int xComeToId)
    {
        // Purpose, place and come-to ID go only into the inserted row. The returned object holds
        // just the owner, the period and the new ID.
        GuestApplOverviewData vGuestAppl = new GuestApplOverviewData();
        vGuestAppl.ownerId = xOwnerId;
        Date xCurrentDate = new Date();
        vGuestAppl.periodBegin = xPeriodBegin;
        vGuestAppl.periodEnd = xPeriodEnd;
        SqlConnection vSqlConn = SqlPool.alloc();

        try
        {
            // Only the two free-text fields go through escapeSql. The numbers are written with %d
            // and the dates through formatDatetime.
            String vQuery = String.format("INSERT INTO GSTAPPL (TYPE, OWNER_ID, CREATEDTIME, PERIOD_BEGIN, PERIOD_END, VISIT_PURPOSE, VISIT_PLACE_NAME, COMETO_ID) VALUES " +
                    "('APPLICATION', %d, '%s', '%s', '%s', '%s', '%s', %d)", vGuestAppl.ownerId, Common.formatDatetime(xCurrentDate),
                    Common.formatDatetime(vGuestAppl.periodBegin), Common.formatDatetime(vGuestAppl.periodEnd),
                    escapeSql(xVisitPurpose), escapeSql(xVisitPlaceName), xComeToId);
            vSqlConn.update(vQuery);
            vGuestAppl.id = vSqlConn.queryLastAutoId("GSTAPPL");
        }
        catch (SQLException e)
        {
            Common.logException(e);
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
            return null;
        }
        finally
        {
            SqlPool.release(vSqlConn);
            vSqlConn = null;
        }

        return vGuestAppl;
    }


    /**
     * Keeps the filter route in step with the route, so after this call both getters return the
     * same value.
     */
    public void setRouteID(int iRouteID)
    {
        routeID = iRouteID;
        routeIDForFilter = iRouteID;
    }

    public int getRouteID()
    {
        return routeID;
    }

    public int getRouteIDForFilter()
    {
        return routeIDForFilter;
    }

    /**
     * Stores the given set itself, without copying it, and raises isRulesChanged.
     */
    public void setRulesIDs(HashSet<Integer> rulesIdSetArg)
    {
        rulesIdSet = rulesIdSetArg;
        isRulesChanged = true;
    }

    public HashSet<Integer> getRulesIDs()
    {
        return rulesIdSet;
    }

    public void addGuestName(String name)
    {
        guestNames.add(name);
    }

    public void addPeopleNameForSearch(String name)
    {
        peopleNamesForSearch.add(name);
    }

    public void addCarNumberForSearch(String number)
    {
        carNumbersForSearch.add(number);
    }

    public void addDocNumberForSearch(String docNumber)
    {
        docNumbersForSearch.add(docNumber);
    }

    /**
     * Empties only the four name and number lists; IDs, period, status and rules are left as they
     * are.
     */
    public void clear()
    {
        guestNames.clear();
        peopleNamesForSearch.clear();
        carNumbersForSearch.clear();
        docNumbersForSearch.clear();
    }
}

//----------------------------------------------------------------------------------------------------------------------

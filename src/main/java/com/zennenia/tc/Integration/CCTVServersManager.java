package com.zennenia.tc.Integration;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.param.cctv.CCTVDominationAutoEditor;
import com.zennenia.tc.tools.editor.Notifier;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;
import java.util.stream.Collectors;

/**
 * Класс для работы со списком серверов видеонаблюдения:
 * хранение серверов, загрузка из данных из БД, сохранение
 * изменений, а так же различные вспомогательные методы.
 */
public class CCTVServersManager implements Notifier
{
    /**
     * Класс исключения для данного класса.
     * Нужен для выброса исключений как ошибок
     */
    public static class CCTVServersManagerException extends Exception
    {
        CCTVServersManagerException(String text)
        {
            super(text);
        }
    }
    
    //Экземпляр данного класса, для реализации шаблона Singleton
    private static CCTVServersManager instance=null;
    //сами сервера
    private Vector<CCTVServer> servers;
    /**
     * Список серверов, которые надо удалить при сохранении.
     * Пока изменения не сохранены, сервера только отмечаются удаляемыми:
     * они убираются из списка текущих серверов и добавляются в список
     * удаляемых серверов. Из БД они удаляются при сохранении.
     */
    private Vector<CCTVServer> remServers;
    /**
     * Список типов сервера, в которые необходимо отправить уведомление, что
     * произошло обновление параметров сервера.
     */
    private HashSet<CCTVServer.CCTVServerType> initialTypesToNotify;
    /**
     * Список всех типов серверов видеонаблюдения.
     */
    private ArrayList<CCTVServer.CCTVServerType> allTypes = new ArrayList<>();
    /**
     * Список всех типов серверов видеонаблюдения, с которыми возможна
     * работа через подключение к серверу по ip и просмотр онлайн видео.
     */
    private ArrayList<CCTVServer.CCTVServerType> allLiveTypes;
    /**
     * Список всех типов серверов видеонаблюдения, с которыми возможна
     * работа через экспорт/импорт фотографий.
     */
    private ArrayList<CCTVServer.CCTVServerType> allFRTypes;

    /**
     * Private so that instances are only made through get(); the constructor fills the type lists
     * and then loads servers from the database.
     */
    private CCTVServersManager()
    {
        allTypes.add(CCTVServer.CCTVServerType.EWCLID);
        allTypes.add(CCTVServer.CCTVServerType.DOMINATION_OLD);
        allTypes.add(CCTVServer.CCTVServerType.DOMINATION);
        allTypes.add(CCTVServer.CCTVServerType.DOMINATION_AUTO);
        allTypes.add(CCTVServer.CCTVServerType.TRASSIR);
        allTypes.add(CCTVServer.CCTVServerType.INTELLECT);
        allTypes.add(CCTVServer.CCTVServerType.MACROSCOP);
        allTypes.add(CCTVServer.CCTVServerType.NTECH);
        allTypes.add(CCTVServer.CCTVServerType.VIDEONET);
        allTypes.add(CCTVServer.CCTVServerType.MILESTONE);
        allTypes.add(CCTVServer.CCTVServerType.DEVLINE);
        allTypes.add(CCTVServer.CCTVServerType.ONVIF);
        allTypes.add(CCTVServer.CCTVServerType.IPCAMERA);
        allTypes.add(CCTVServer.CCTVServerType.EXTERNAL);
        allTypes.add(CCTVServer.CCTVServerType.AXXON_NEXT);
        allTypes.add(CCTVServer.CCTVServerType.NOMEROK);
        allTypes.add(CCTVServer.CCTVServerType.EXACQ);
        allTypes.add(CCTVServer.CCTVServerType.PANASONIC);
        allTypes.add(CCTVServer.CCTVServerType.PANASONIC_INSIGHT);
        allTypes.add(CCTVServer.CCTVServerType.AUTOMARSHAL);
        allTypes.add(CCTVServer.CCTVServerType.ISS);
        allTypes.add(CCTVServer.CCTVServerType.REVISOR);
        allTypes.add(CCTVServer.CCTVServerType.ASF950);
        allTypes.add(CCTVServer.CCTVServerType.HIK_THERMAL);
        allTypes.add(CCTVServer.CCTVServerType.HIK_CENTRAL);
        allTypes.add(CCTVServer.CCTVServerType.BEWARD);

        allLiveTypes = new ArrayList<>();
        allLiveTypes.add(CCTVServer.CCTVServerType.TRASSIR);
        allLiveTypes.add(CCTVServer.CCTVServerType.INTELLECT);
        allLiveTypes.add(CCTVServer.CCTVServerType.MACROSCOP);
        allLiveTypes.add(CCTVServer.CCTVServerType.MILESTONE);
        allLiveTypes.add(CCTVServer.CCTVServerType.DEVLINE);
        allLiveTypes.add(CCTVServer.CCTVServerType.ONVIF);
        allLiveTypes.add(CCTVServer.CCTVServerType.IPCAMERA);
        allLiveTypes.add(CCTVServer.CCTVServerType.AXXON_NEXT);
        allLiveTypes.add(CCTVServer.CCTVServerType.EXACQ);
        allLiveTypes.add(CCTVServer.CCTVServerType.PANASONIC);
        allLiveTypes.add(CCTVServer.CCTVServerType.PANASONIC_INSIGHT);
        allLiveTypes.add(CCTVServer.CCTVServerType.ISS);
        allLiveTypes.add(CCTVServer.CCTVServerType.DOMINATION);
        allLiveTypes.add(CCTVServer.CCTVServerType.REVISOR);
        allLiveTypes.add(CCTVServer.CCTVServerType.HIK_THERMAL);
        allLiveTypes.add(CCTVServer.CCTVServerType.HIK_CENTRAL);
        allLiveTypes.add(CCTVServer.CCTVServerType.BEWARD);

        allFRTypes = new ArrayList<>();
        allFRTypes.add(CCTVServer.CCTVServerType.IPCAMERA);
        allFRTypes.add(CCTVServer.CCTVServerType.MACROSCOP);
        allFRTypes.add(CCTVServer.CCTVServerType.NTECH);
        allFRTypes.add(CCTVServer.CCTVServerType.TRASSIR);
        allFRTypes.add(CCTVServer.CCTVServerType.EXTERNAL);
        allFRTypes.add(CCTVServer.CCTVServerType.INTELLECT);
        allFRTypes.add(CCTVServer.CCTVServerType.ISS);
        allFRTypes.add(CCTVServer.CCTVServerType.ASF950);

        reload();
    }

    public ArrayList<CCTVServer.CCTVServerType> getAllTypes()
    {
        return allTypes;
    }

    public ArrayList<CCTVServer.CCTVServerType> getAllLiveTypes()
    {
        return allLiveTypes;
    }

    public ArrayList<CCTVServer.CCTVServerType> getAllFRTypes()
    {
        return allFRTypes;
    }

    /**
     * Перезагружает список серверов
     */
    public void reload()
    {
        servers=new Vector<>();
        remServers=new Vector<CCTVServer>();
        initialTypesToNotify=new HashSet<>();
        // The two placeholder entries "not changed" and "not selected" are always the first two
        // items after a reload; isServersEmpty and addServer skip them.
        servers.add(new CCTVServer("",CCTVServer.CCTVServerType.NOT_CHANGED));
        servers.add(new CCTVServer("",CCTVServer.CCTVServerType.NOT_SELECTED));
        SqlConnection xSqlConnection=SqlPool.alloc();
        try {
            final String query="SELECT ID, NAME, TYPE, IP, PORT, LOGIN, PASSWD, "
                    + "PARAM1, PARAM2, PARAM3, PARAM4, PARAM5, PARAM6, PARAM7, PARAM8, URL, "
                    + "FG_VIDEO, FG_PHOTO, FG_SET_GUEST_PHOTO, FG_MAXFRAMEWIDTH, FG_MAXFRAMEHEIGHT, "
                    + "FG_MAXFPS, FG_PRESECONDS, FG_POSTSECONDS, FG_ONVIF_TOKEN, FG_ONVIF_NAME, FG_ONVIF_TYPE "
                    + "FROM CCTVSERVERS ORDER BY TYPE, NAME";
            ResultSet result=xSqlConnection.query(query);
            while(result.next())
            {
                servers.add(new CCTVServer(result));
                // Remembers every type present at load time so that saveToSql notifies it even if
                // all its servers were removed or unchanged.
                initialTypesToNotify.add(servers.get(servers.size()-1).getServerType());
            }
        } catch (SQLException xE) {
            Common.logException(xE);
            // A database error during loading is treated as fatal; the list then holds only the
            // two placeholders and any rows read before the failure.
            Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            SqlPool.release(xSqlConnection);
        }
    }

    /**
     * Возвращает список серверов.
     * @return список серверов.
     */
    public Vector<CCTVServer> getServers()
    {
        return servers;
    }

    /**
     * Возвращает список серверов, которые попадают под определенные типы.
     * @param serverTypes список типов серверов, которые возвращать.
     * @return список серверов.
     */
    public Vector<CCTVServer> getServers(Vector<CCTVServer.CCTVServerType> serverTypes)
    {
        Vector<CCTVServer> serversByTypes=new Vector<CCTVServer>();
        int serverNum=0;
        while(serverNum<servers.size())
        {
            for(int i=0;i<serverTypes.size();i++)
            {
                if(servers.elementAt(serverNum).getServerType()==serverTypes.elementAt(i))
                {
                    serversByTypes.addElement(servers.get(serverNum));
                    break;
                }
            }
            serverNum++;
        }
        return serversByTypes;
    }

    /**
     * Определяет пустой ли список серверов.
     * Список серверов считается пустым, если в
     * нем содержатся только значения "не
     * выбрано" и "не изменено".
     * @return true, если список серверов пуст.
     */
    public boolean isServersEmpty()
    {
        if(servers==null) return true;
        if(servers.size()==0) return true;
        boolean empty=true;
        for(CCTVServer item: servers)
        {
            final CCTVServer.CCTVServerType type=item.getServerType();
            if(type==CCTVServer.CCTVServerType.NOT_CHANGED||type==CCTVServer.CCTVServerType.NOT_SELECTED)
            {
                //Do nothing here
            } else
            {
                empty=false;
                break;
            }
        }
        return empty;
    }

    /**
     * Добавляет новый сервер в список. При этом соблюдается порядок, при котором сначала серверы
     * сортируются по типу, а затем по имени.
     * @param name имя сервера CCTV.
     * @param type тип сервера CCTV.
     * @return инстанс добавленного сервера.
     * @throws CCTVServersManagerException в том случае, если сервер с таким именем уже существует в списке.
     */
    public CCTVServer addServer(String name,CCTVServer.CCTVServerType type) throws CCTVServersManagerException
    {
        // Names are compared case-sensitively here, while the sort order ignores case.
        for(CCTVServer item:servers)
        {
            if(item.getName().equals(name))
                throw new CCTVServersManagerException(Common.getStr("CCTVParamsPanel.Error.ServerExist"));
        }
        CCTVServer newServer=new CCTVServer(name,type);
        boolean typeFound=false;
        for(int i=0;i<servers.size();i++)
        {
            if(servers.get(i).getServerType()==CCTVServer.CCTVServerType.NOT_CHANGED||
                    servers.get(i).getServerType()==CCTVServer.CCTVServerType.NOT_SELECTED)
                continue;
            if(typeFound==false)
            {
                // Finds the first server whose type name is not before the new type; from then on
                // position is decided by name or by a later type.
                if(servers.get(i).getServerType().name().compareTo(type.name()) >= 0)
                {
                    typeFound=true;
                }
            }
            if(typeFound==true)
            {
                if (servers.get(i).getName().compareToIgnoreCase(name) >= 0
                        || servers.get(i).getServerType().name().compareTo(type.name()) > 0)
                {
                    servers.insertElementAt(newServer,i);
                    return newServer;
                }
            }
        }
        // Reached when every real server sorts before the new one, or when the list holds only
        // placeholders.
        servers.add(newServer);
        return newServer;
    }

    /**
     * Пометка сервера на удаление из БД при сохранении. Данный метод убирает указанный
     * сервер из списка серверов и вносит его в список удаляемых серверов, чтобы он
     * был удален из БД при сохранении.
     * @param server удаляемый сервер.
     */
    public void removeServer(CCTVServer server)
    {
        servers.remove(server);
        remServers.add(server);
    }

    /**
     * Сохранение списков серверов CCTV. Все серверы при этом сохраняются в БД.
     */
    public void saveToSql()
    {
        HashSet<CCTVServer.CCTVServerType> toNotify=new HashSet<CCTVServer.CCTVServerType>();
        String exceptionMessage="";
        SqlConnection xSqlConnection=SqlPool.alloc();
        try {
            for(CCTVServer.CCTVServerType type:initialTypesToNotify)
                toNotify.add(type);
            for(CCTVServer server:remServers)
            {
                if(server.removeFromSql(xSqlConnection))
                {
                    toNotify.add(server.getServerType());
                }
            }
            for(CCTVServer server:servers)
            {
                try {
                    // A type with its own save handles the server itself; such a server does not
                    // add its type to the notify set here.
                    if(server.getServerType().customSave(server)==true)
                    {
                        continue;
                    }
                    if(server.saveToSql(xSqlConnection))
                    {
                        toNotify.add(server.getServerType());
                    }
                } catch (Exception xE) {
                    if(exceptionMessage.isEmpty())
                    {
                        exceptionMessage += xE.toString();
                    } else
                    {
                        exceptionMessage += "\n" + xE;
                    }
                }
            }
            for(CCTVServer.CCTVServerType type:toNotify)
            {
                type.notifyServer();
            }
            notifyNotifierListeners();
        } catch (SQLException xE) {
            Common.logException(xE);
            Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            // Reload runs even after a failure, so unsaved additions and removal marks are dropped
            // and the list matches the database.
            SqlPool.release(xSqlConnection);
            reload();
            if(!exceptionMessage.isEmpty())
            {
                Common.error(MainWindow.get(), exceptionMessage);
            }
        }
    }

    /**
     * Определяет есть ли в списке серверов CCTV сервер с указанным именем.
     * @param name имя искомого сервера.
     * @return true, если сервер с указанным именем существует.
     */
    public boolean containsName(String name)
    {
        for(CCTVServer item:servers)
        {
            if(item.getName().equals(name))
                return true;
        }
        return false;
    }

    /**
     * Определяет можно ли добавлять новый сервер заданного типа.
     * Количество серверов некоторых типов ограничено (значение -1 означает отсутствие ограничения).
     * @param type тип сервера.
     * @return true, если можно добавлять сервер.
     */
    public boolean canAddServer(CCTVServer.CCTVServerType type)
    {
        // -1 means no limit; otherwise counts servers of the type in memory, including unsaved
        // ones.
        if(type.getMaximumServers()==-1)
            return true;
        int serversCount=0;
        for(CCTVServer item:servers)
        {
            if(item.getServerType() == type)
                serversCount++;
        }
        return type.getMaximumServers() > serversCount;
    }

    /**
     * Проверяет активирован ли сервер определенного типа. Серверы активируются путем добавления в базу данных. После
     * любых изменений в списке серверов, их необходимо сохранить и только после этого они активируются.
     * @param type тип искомого сервера.
     * @return true если сервер такого типа активирован.
     */
    public boolean isServerTypeActivated(CCTVServer.CCTVServerType type)
    {
        // Reads the database rather than the in-memory list, so only saved servers count.
        SqlConnection xSqlConnection=SqlPool.alloc();
        try {
            final String query="SELECT ID FROM CCTVSERVERS WHERE TYPE = ?";
            ResultSet result=xSqlConnection.query(query, type.name());
            return result.next();
        } catch (SQLException xE) {
            Common.logException(xE);
            Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return false;
        } finally {
            SqlPool.release(xSqlConnection);
        }
    }

    /**
     * Проверяет активирован ли какой-нибудь один из серверов заданного набора типов. Серверы активируются путем добавления в базу данных. После
     * любых изменений в списке серверов, их необходимо сохранить и только после этого они активируются.
     * @param types типы искомых серверов.
     * @return true если хоть один из заданных видов серверов активирован.
     */
    public boolean isServerTypeActivated(CCTVServer.CCTVServerType... types)
    {
        if(types == null || types.length <= 0)
            return false;
        SqlConnection xSqlConnection=SqlPool.alloc();
        try {
            // DOMINATION_AUTO is left out of the first query and checked separately below. If it
            // is the only type asked for, the first query is skipped.
            String inList = Arrays.stream(types).filter(item -> item != CCTVServer.CCTVServerType.DOMINATION_AUTO)
                            .collect(Collectors.toSet()).stream()
                            .map(type -> String.format("'%s'", type.name()))
                            .collect(Collectors.joining(","));
            String query;
            ResultSet resultSet;
            if (!inList.isEmpty()) {
                query = String.format("SELECT COUNT(ID) AS R FROM CCTVSERVERS WHERE TYPE IN (%s)", inList);
                resultSet = xSqlConnection.query(query);
                while (resultSet.next()) {
                    if (resultSet.getInt("R") > 0) {
                        return true;
                    }
                }
            }
            // DOMINATION_AUTO считается активированным только при протоколе HTTP_REST
            if (Arrays.stream(types).anyMatch(item -> item == CCTVServer.CCTVServerType.DOMINATION_AUTO)) {
                query = "SELECT COUNT(ID) AS R FROM CCTVSERVERS WHERE TYPE = '" + CCTVServer.CCTVServerType.DOMINATION_AUTO.name() + "' AND PARAM1 = '" + CCTVDominationAutoEditor.Protocol.HTTP_REST.name() + "'";
                resultSet = xSqlConnection.query(query);
                while (resultSet.next()) {
                    if (resultSet.getInt("R") > 0) {
                        return true;
                    }
                }
            }
            return false;
        } catch (SQLException ex) {
            Common.logException(ex);
            Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return false;
        } finally {
            SqlPool.release(xSqlConnection);
        }
    }

    /**
     * Возвращает инстанс сервера по его идентификатору.
     * @param id идентификатор сервера видеонаблюдения.
     * @return инстанс сервера, если сервер с действующим не найден, то возвращается специальный сервер
     * для логических исключений, если он тоже в списке не найден, то null.
     */
    public CCTVServer getServerById(int id)
    {
        for(CCTVServer item:servers)
        {
            if(item.getId()==id) return item;
        }
        if(id!=CCTVServer.CCTVServerType.NOT_SELECTED.getId())
        {
            return getServerById(CCTVServer.CCTVServerType.NOT_SELECTED.getId());
        } else
        {
            return null;
        }
    }

    public CCTVServer getDefaultServer(CCTVServer.CCTVServerType type)
    {
        return new CCTVServer("default", type);
    }

    /**
     * Получение единственного экземпляра данного класс. Реализация шаблона Singleton
     * @return экземпляр CCTVServersManager.
     */
    public static CCTVServersManager get()
    {
        if(instance==null)
        {
            instance=new CCTVServersManager();
        }
        return instance;
    }
}

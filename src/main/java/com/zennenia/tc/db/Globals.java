/*
 * Reads and writes named integer and string parameters, kept in the PARAMI and PARAMB entity sets,
 * through one of two back ends chosen once when the class loads. In client mode, reads come from a
 * static in-memory cache loaded from the JSON entity provider. Writes go to the provider, and
 * provider events that arrive through call keep the cache current and notify entity listeners. In
 * any other mode, each call borrows a pooled SQL connection and queries the table of the same name
 * directly. Missing or failing lookups are logged and fall back to 0, "", an empty Optional or a
 * supplier value; only setIntOrThrow passes failures up to the caller.
 */
package com.zennenia.tc.db;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.provider.Event;
import com.zennenia.tc.db.orm.provider.FilteredCallback;
import com.zennenia.tc.db.orm.provider.JsonFilter;
import com.zennenia.tc.db.orm.provider.jsonEntity.JsonEntity;
import com.zennenia.tc.db.orm.provider.jsonEntity.JsonEntityProvider;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.tools.editor.EntityNotifier;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

public class Globals extends FilteredCallback<JsonEntity> implements EntityNotifier<String> {

  /**
   * These two names serve three roles at once: filter values for provider events, keys of
   * paramCache and SQL table names.
   */
  private static final List<String> GLOBALS_ENTITIES = Arrays.asList("PARAMI", "PARAMB");

  /**
   * Maps each entity name to its parameters, keyed by their NAME field, for the single instance.
   * The constructor only fills it in client mode, and the client-mode read paths assume both inner
   * maps exist.
   */
  private static final ConcurrentHashMap<String, ConcurrentHashMap<String, JsonEntity>> paramCache = new ConcurrentHashMap<>();

  private static final Globals INSTANCE;

  static {
    try {
      // Only the CLIENT app type selects the JSON provider path; every other app type uses SQL.
      boolean mode = AppTypeHolder.getAppType() == AppTypeHolder.AppType.CLIENT;
      INSTANCE = new Globals(mode);
    }
    catch (JSONException e) {
      // INSTANCE is final and must be assigned, so a filter-building failure is reported as fatal
      // and rethrown, which fails class initialisation.
      Common.fatalErrorNoOwner(Common.getStr("Globals.initError"));
      throw new RuntimeException(Common.getStr("Globals.initError"));
    }
  }

  private final boolean useJsonProvider;

  private Globals(boolean useJsonProvider) throws JSONException {
    super(createJsonFilter());
    this.useJsonProvider = useJsonProvider;
    if (useJsonProvider) {
      // The cache is loaded before this object registers as a provider listener; after that,
      // call() keeps it current.
      initializeCache();
      JsonEntityProvider.getInstance().addProviderListener(this);
    }
  }

  /**
   * Builds {"filters":[{fieldName:entityName,type:EQ,value:PARAMI},{…,value:PARAMB}],"type":"OR"},
   * so an entity matches when its entityName equals either name.
   */
  private static JsonFilter createJsonFilter() throws JSONException {
    JSONArray filtersArray = new JSONArray();
    for (String paramName : GLOBALS_ENTITIES) {
      filtersArray.put(new JSONObject().put("fieldName", "entityName").put("type", "EQ").put("value",
          paramName));
    }
    return new JsonFilter(new JSONObject().put("filters", filtersArray).put("type", "OR"));
  }

  /**
   * For each entity name, this ensures an inner map exists and puts every entity the provider
   * returns for that name, keyed by its NAME. A read failure is logged, and that map keeps
   * whatever it already held.
   */
  private void initializeCache() {
    GLOBALS_ENTITIES.forEach(name -> {
      paramCache.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
      try {
        for (JsonEntity jsonEntity : JsonEntityProvider.getInstance().read(name, null)) {
          // The catch sits outside this loop, so one entity without a NAME field stops loading the
          // rest of that name's list.
          paramCache.get(name).put(jsonEntity.value.getString("NAME"), jsonEntity);
        }
      }
      catch (Message.EndOfBufferException | ExecutionException | InterruptedException | JSONException e) {
        Common.logException(e);
      }
    });
  }

  public static Globals get() {
    return INSTANCE;
  }

  /**
   * Returns 0 in both modes when the parameter is absent or its value can't be read, so 0 can't be
   * told apart from "missing"; getIntOptional can.
   */
  public int getInt(String param) {
    if (useJsonProvider) {
      JsonEntity jsonEntity = paramCache.get("PARAMI").get(param);
      if (jsonEntity != null) {
        try {
          return jsonEntity.value.getInt("PARAMVALUE");
        }
        catch (JSONException e) {
          Common.logException(e);
        }
      }
    } else {
      // The finally block returns the connection to the pool on every exit, including the early
      // return of 0.
      SqlConnection connection = SqlPool.alloc();
      try {
        ResultSet resultSet = connection.query("SELECT PARAMVALUE FROM PARAMI WHERE NAME=?", param);
        if (!resultSet.next())
          return 0;
        return resultSet.getInt("PARAMVALUE");
      }
      catch (SQLException ex) {
        Common.logException(ex);
      }
      finally {
        SqlPool.release(connection);
      }
    }
    return 0;
  }

  /**
   * Returns the stored value or, if there is none, stores and returns the supplier's value. In
   * client mode the cache isn't written here, so until a provider ADD event arrives, a repeated
   * call runs the supplier again and sends another create.
   */
  public int computeIfAbsentInt(String param, Supplier<Integer> supplier) {
    if (useJsonProvider) {
      ConcurrentHashMap<String, JsonEntity> cache = paramCache.get("PARAMI");
      JsonEntity jsonEntity = cache.get(param);
      if (jsonEntity != null) {
        try {
          return jsonEntity.value.getInt("PARAMVALUE");
        }
        catch (JSONException e) {
          Common.logException(e);
          // An unreadable stored value is replaced by a supplier value that is returned but not
          // stored.
          return supplier.get();
        }
      }

      Integer value = supplier.get();

      JSONObject object = new JSONObject();
      try {
        object.put("NAME", param).put("PARAMVALUE", value);
        // Key -1 marks an entity that the provider has not yet assigned a key to.
        JsonEntityProvider.getInstance().create(new JsonEntity("PARAMI", -1, object));
      }
      catch (JSONException | Message.EndOfBufferException | ExecutionException | InterruptedException e) {
        // If the create fails, the error is logged and the supplier value is still returned,
        // although nothing was persisted.
        Common.logException(e);
      }

      return value;
    } else {
      SqlConnection connection = SqlPool.alloc();
      try {
        ResultSet resultSet = connection.query("SELECT PARAMVALUE FROM PARAMI WHERE NAME=?", param);
        if (resultSet.next())
          return resultSet.getInt("PARAMVALUE");
        else {
          Integer value = supplier.get();
          connection.update("INSERT INTO PARAMI(NAME, PARAMVALUE) VALUES(?,?)", param, value);
          return value;
        }
      }
      catch (SQLException ex) {
        // Any SQL failure, the insert included, falls back to the supplier. If the select found no
        // row and the insert then threw, the supplier therefore runs twice and returns two
        // separate values.
        Common.logException(ex);
        return supplier.get();
      }
      finally {
        SqlPool.release(connection);
      }
    }
  }

  /**
   * Works like getInt against PARAMB, with "" as the result for a missing or unreadable value.
   */
  public String getString(String param) {
    if (useJsonProvider) {
      JsonEntity jsonEntity = paramCache.get("PARAMB").get(param);
      if (jsonEntity != null) {
        try {
          return jsonEntity.value.getString("PARAMVALUE");
        }
        catch (JSONException e) {
          Common.logException(e);
        }
      }
    } else {
      SqlConnection connection = SqlPool.alloc();
      try {
        ResultSet resultSet = connection.query("SELECT PARAMVALUE FROM PARAMB WHERE NAME=?", param);
        if (!resultSet.next())
          return "";
        return resultSet.getString("PARAMVALUE");
      }
      catch (SQLException ex) {
        Common.logException(ex);
      }
      finally {
        SqlPool.release(connection);
      }
    }
    return "";
  }

  /**
   * Works like computeIfAbsentInt against PARAMB, with the same fallbacks and the same uncached
   * create in client mode.
   */
  public String computeIfAbsentString(String param, Supplier<String> supplier) {
    if (useJsonProvider) {
      ConcurrentHashMap<String, JsonEntity> cache = paramCache.get("PARAMB");
      JsonEntity jsonEntity = cache.get(param);
      if (jsonEntity != null) {
        try {
          return jsonEntity.value.getString("PARAMVALUE");
        }
        catch (JSONException e) {
          Common.logException(e);
          return supplier.get();
        }
      }

      String value = supplier.get();

      JSONObject object = new JSONObject();
      try {
        object.put("NAME", param).put("PARAMVALUE", value);
        JsonEntityProvider.getInstance().create(new JsonEntity("PARAMB", -1, object));
      }
      catch (JSONException | Message.EndOfBufferException | ExecutionException | InterruptedException e) {
        Common.logException(e);
      }

      return value;
    } else {
      SqlConnection connection = SqlPool.alloc();
      try {
        ResultSet resultSet = connection.query("SELECT PARAMVALUE FROM PARAMB WHERE NAME=?", param);
        if (resultSet.next())
          return resultSet.getString("PARAMVALUE");
        else {
          String value = supplier.get();
          connection.update("INSERT INTO PARAMB(NAME, PARAMVALUE) VALUES(?,?)", param, value);
          return value;
        }
      }
      catch (SQLException ex) {
        Common.logException(ex);
        return supplier.get();
      }
      finally {
        SqlPool.release(connection);
      }
    }
  }

  /**
   * Failures are logged and swallowed by setParam.
   */
  public void setInt(String param, int value) {
    setParam(param, "PARAMI", value);
  }

  /**
   * Does the same write as setInt, but every failure reaches the caller.
   */
  public void setIntOrThrow(String param, int value) throws SQLException, JSONException, Message.EndOfBufferException, ExecutionException, InterruptedException {
    setParamOrThrow(param, "PARAMI", value);
  }

  public void setString(String param, String value) {
    setParam(param, "PARAMB", value);
  }

  /**
   * An empty result covers both a missing parameter and a failed lookup.
   */
  public Optional<Integer> getIntOptional(String param) {
    if (useJsonProvider) {
      JsonEntity jsonEntity = paramCache.get("PARAMI").get(param);
      if (jsonEntity != null) {
        try {
          return Optional.of(jsonEntity.value.getInt("PARAMVALUE"));
        }
        catch (JSONException e) {
          Common.logException(e);
        }
      }
    } else {
          SqlConnection connection = SqlPool.alloc();
          try {
            ResultSet resultSet = connection.query("SELECT PARAMVALUE FROM PARAMI WHERE NAME=?", param);
            if (resultSet.next())
              return Optional.of(resultSet.getInt("PARAMVALUE"));
          }
          catch (SQLException ex) {
            Common.logException(ex);
          }
          finally {
            SqlPool.release(connection);
          }
        }
      return Optional.empty();
  }

  public Optional<String> getStringOptional(String param) {
    if (useJsonProvider) {
      JsonEntity jsonEntity = paramCache.get("PARAMB").get(param);
      if (jsonEntity != null) {
        try {
          return Optional.of(jsonEntity.value.getString("PARAMVALUE"));
        }
        catch (JSONException e) {
          Common.logException(e);
        }
      }
    } else {
    SqlConnection connection = SqlPool.alloc();
    try {
      ResultSet resultSet = connection.query("SELECT PARAMVALUE FROM PARAMB WHERE NAME=?", param);
      if (resultSet.next())
        return Optional.of(resultSet.getString("PARAMVALUE"));
    }
    catch (SQLException ex) {
      Common.logException(ex);
    }
    finally {
      SqlPool.release(connection);
    }
    }
    return Optional.empty();
  }

  /**
   * Entry point for provider events; in SQL mode it ignores them.
   */
  @Override
  public void call(Event event, JsonEntity jsonEntity) {
    if (useJsonProvider) {
      updateCache(event, jsonEntity);
    }
  }

  private <T> void setParam(String param, String entityName, T value) {
    try {
      setParamOrThrow(param, entityName, value);
    }
    catch (SQLException | JSONException | Message.EndOfBufferException | ExecutionException | InterruptedException e) {
      Common.logException(e);
    }
  }

  /**
   * In client mode, an existing entity is updated under its provider key and a new one is created
   * with key -1. The cache is then overwritten at once without waiting for an event, so a new
   * parameter stays cached with key -1 until a provider ADD event replaces the entry.
   */
  private <T> void setParamOrThrow(String param, String entityName, T value) throws JSONException,
                                                                     Message.EndOfBufferException,
                                                                     ExecutionException, InterruptedException, SQLException {
    if (useJsonProvider) {
      ConcurrentHashMap<String, JsonEntity> cache = paramCache.get(entityName);
      JsonEntity jsonEntity = cache.get(param);
      JSONObject object = new JSONObject();
      object.put("NAME", param).put("PARAMVALUE", value);
      int key;
      if (jsonEntity != null) {
        key = jsonEntity.key;
        JsonEntityProvider.getInstance().update(new JsonEntity(entityName, jsonEntity.key, object));
      } else {
        key = -1;
        JsonEntityProvider.getInstance().create(new JsonEntity(entityName, -1, object));
      }
      cache.put(param, new JsonEntity(entityName, key, object));
    } else {
      SqlConnection connection = SqlPool.alloc();
      try{
        // Table names can't be bound as parameters, so entityName is concatenated into the SQL;
        // its callers pass only PARAMI or PARAMB. The existence check chooses between UPDATE and
        // INSERT.
        ResultSet resultSet = connection.query("SELECT 1 FROM " + entityName + " WHERE NAME=?", param);
        boolean paramExists = resultSet.next();
        if (paramExists) {
          connection.update("UPDATE " + entityName + " SET PARAMVALUE=? WHERE NAME=?", value, param);
        } else {
          connection.update("INSERT INTO " + entityName + "(NAME, PARAMVALUE) VALUES(?,?)", param, value);
        }
      } finally {
        SqlPool.release(connection);
      }
    }
  }

  private void updateCache(Event event, JsonEntity jsonEntity) {
    // A null map means the entity is neither PARAMI nor PARAMB, or the cache was never loaded, so
    // the event is ignored.
    ConcurrentHashMap<String, JsonEntity> cache = paramCache.get(jsonEntity.getName());
    if (cache == null) return;

    try {
      String param = jsonEntity.value.getString("NAME");
      switch (event) {
        // ADD and UPDATE both replace the entry under its NAME, and REMOVE drops it.
        case ADD, UPDATE -> cache.put(param, jsonEntity);
        case REMOVE -> cache.remove(param);
      }
      // Listeners hear the parameter name after every handled event kind, but not when the NAME
      // can't be read.
      INSTANCE.notifyEntityListeners(param);
    }
    catch (JSONException e) {
      Common.logException(e);
    }

  }

  /**
   * Reloads all parameters from the provider into the existing maps, overwriting entries that have
   * the same NAME.
   */
  @Override
  public void reinit() {
    initializeCache();
  }
}

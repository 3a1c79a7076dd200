/*
 * Keeps indication actions (LED blink patterns plus a sound setting) in memory and persists them
 * to the IND_ACTIONS table, storing each action's LED and sound settings as a JSON CONFIGURATION
 * column. Every public accessor loads the table lazily on first use through loadList, which parses
 * each row's JSON into LED and sound row objects and gives each row an in-memory id. Changes go
 * through the Repository base class, which later hands collected updates, removals and insertions
 * to onCommit for writing. A caller-supplied ActionsCallback translates between database sound ids
 * and in-memory sound ids in both directions.
 */
package com.zennenia.tc.param.ind.repos;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.param.ind.repos.rows.IndicationSound;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationAction;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationActionLed;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationActionSound;
import com.zennenia.tc.param.ind.utils.Utils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ActionsRepository extends Repository<IndicationAction> {

  private static final String TABLE_NAME = "IND_ACTIONS";

  /**
   * Bridge to the sound store: memIdOfSoundId is used when reading a row's sound_id from JSON,
   * getSoundForMemId when writing a sound reference back as a database id.
   */
  public interface ActionsCallback {

    long memIdOfSoundId(int sndId);

    IndicationSound getSoundForMemId(long memId);
  }

  private final ActionsCallback mCallback;
  private boolean mIsLoaded;
  /**
   * Shared between loadList and generateMemoryId, so ids stay unique across loaded and newly
   * created actions; e.g. loading three rows assigns 0, 1 and 2, and the next generateMemoryId
   * call returns 3.
   */
  private long mMemoryIdCounter;

  public ActionsRepository(final ActionsCallback callback) {
    super();
    mCallback = Objects.requireNonNull(callback);
    mMemoryIdCounter = 0;
    mIsLoaded = false;
  }

  public long generateMemoryId() {
    return mMemoryIdCounter++;
  }


  /**
   * Each public accessor and mutator below loads the table on first use so the base class rows are
   * populated before they are read or changed.
   */
  public List<IndicationAction> getActions() {
    if (!mIsLoaded) {
      loadList();
    }
    return super.getRows();
  }

  public IndicationAction getActionForId(final int id) {
    if (!mIsLoaded) {
      loadList();
    }
    return super.getRowByPrimaryKey(new Object[]{id});
  }

  public IndicationAction getActionForMemoryId(long id) {
    if (!mIsLoaded) {
      loadList();
    }
    return super.getRowByMemoryId(id);
  }

  public void insertOrUpdate(IndicationAction newAction) {
    if (!mIsLoaded) {
      loadList();
    }
    // Passes false for the base class flag, unlike loadList, which passes true when adding rows
    // read from the database.
    super.insertOrUpdate(Objects.requireNonNull(newAction), false);
  }

  @Override
  public boolean update(IndicationAction oldAction, IndicationAction newAction) {
    // Read-only actions are refused before any loading, returning false without touching the
    // stored rows.
    if (oldAction.isReadOnly()) {
      return false;
    }
    if (!mIsLoaded) {
      loadList();
    }
    return super.update(oldAction, newAction);
  }

  @Override
  public void remove(IndicationAction action) {
    // Read-only actions are ignored silently, with no load and no removal.
    if (action.isReadOnly()) {
      return;
    }
    if (!mIsLoaded) {
      loadList();
    }
    super.remove(Objects.requireNonNull(action));
  }

  /** Detaches the given sound from every action that references it. */
  public void invalidateSound(long soundMemId) {
    if (!mIsLoaded) {
      loadList();
    }
    // All matching actions are changed inside one batch, which is executed once after the loop.
    super.beginBatchedUpdate();
    for (IndicationAction action : super.getRows()) {
      long sndId = action.getSndWavMemId();
      // The -1 check skips actions with no sound reference, so passing -1 as soundMemId matches
      // nothing.
      if (sndId != -1 && soundMemId == sndId) {
        final IndicationActionSound.SndType newSndType =
            action.getSndType() == IndicationActionSound.SndType.DISCRETE
                ? IndicationActionSound.SndType.DISCRETE
                : action.getSndType();
        // The replacement sound keeps the timing values but has memory id -1; pause comes from the
        // digital second time for DIGITAL and from the wave delta otherwise, and the repeat count
        // is picked the same way.
        final IndicationActionSound newSound =
            new IndicationActionSound(
                newSndType,
                action.getSndDigTime1(),
                newSndType == IndicationActionSound.SndType.DIGITAL
                    ? action.getSndDigTime2()
                    : action.getSndWavDelta(),
                newSndType == IndicationActionSound.SndType.DIGITAL
                    ? action.getSndDigRepCount()
                    : action.getSndWavRepCount(),
                -1);
        // Keeps memory id, database id, name, LEDs and type, and builds the replacement with
        // readOnly false.
        final IndicationAction newAction =
            new IndicationAction(
                action.memoryId(),
                action.getId(),
                action.getName(),
                action.getLeds(),
                newSound,
                false, action.getType());
        super.update(action, newAction);
      }
    }
    super.executeBatchedUpdate();
  }

  @Override
  protected Collection<IndicationAction> onCommit(SqlConnection connection,
                                                  final Map<IndicationAction, Object[]> updates,
                                                  final Collection<IndicationAction> removes,
                                                  final Collection<IndicationAction> insertions)
      throws SQLException {

    // For each updated action, the stored JSON is read back and only the changed columns are
    // patched into it, so JSON keys this class does not model are kept as stored.
    for (Map.Entry<IndicationAction, Object[]> pair : updates.entrySet()) {
      final IndicationAction action = pair.getKey();
      final Object[] columns = pair.getValue();
      // An empty column list means nothing changed, so no query is issued for that action.
      if (columns.length == 0) {
        continue;
      }
      try {
        // Throws SQLException if the row is gone; only JSONException is caught here, so that
        // exception leaves onCommit.
        final JSONObject configuration = getCurrentConfiguration(connection, action.getId());
        boolean configChange = false;

        final JSONArray leds = configuration.getJSONArray("leds");
        // Only the first LED entry is patched; any further LEDs in the stored JSON are left as
        // they were.
        final JSONObject led1 = leds.getJSONObject(0);
        final JSONObject sound = configuration.getJSONObject("sound");

        for (Object column : columns) {
          // A NAME change goes to its own column, so it does not set configChange.
          if (column.equals("NAME")) {
            continue;
          }

          configChange = true;
          if (column.equals("LED_TYPE")) {
            led1.put("type", action.getLedType().name());
          } else if (column.equals("LED_L1")) {
            final JSONArray colors = led1.getJSONArray("colors");
            // If a first color already exists only its duration changes; otherwise a new color is
            // appended only when color 1 is non-zero.
            if (colors.length() > 0) {
              colors.getJSONObject(0).put("duration", action.getLedTime1());
            } else if (action.getLedColor1() != 0) {
              final JSONObject color = new JSONObject();
              color.put("code", action.getLedColor1());
              color.put("duration", action.getLedTime1());
              colors.put(color);
            }
          } else if (column.equals("LED_L2")) {
            final JSONArray colors = led1.getJSONArray("colors");
            // Index 1 exists only when at least two colors are stored; otherwise a color is
            // appended when color 2 is non-zero.
            if (colors.length() > 1) {
              colors.getJSONObject(1).put("duration", action.getLedTime2());
            } else if (action.getLedColor2() != 0) {
              final JSONObject color = new JSONObject();
              color.put("code", action.getLedColor2());
              color.put("duration", action.getLedTime2());
              colors.put(color);
            }
          } else if (column.equals("LED_C1")) {
            final JSONArray colors = led1.getJSONArray("colors");
            if (colors.length() > 0) {
              colors.getJSONObject(0).put("code", action.getLedColor1());
            } else if (action.getLedColor1() != 0) {
              final JSONObject color = new JSONObject();
              color.put("code", action.getLedColor1());
              color.put("duration", action.getLedTime1());
              colors.put(color);
            }
          } else if (column.equals("LED_C2")) {
            final JSONArray colors = led1.getJSONArray("colors");
            if (colors.length() > 1) {
              colors.getJSONObject(1).put("code", action.getLedColor2());
            } else if (action.getLedColor2() != 0) {
              final JSONObject color = new JSONObject();
              color.put("code", action.getLedColor2());
              color.put("duration", action.getLedTime2());
              colors.put(color);
            }
          } else if (column.equals("LED_REP_COUNT")) {
            led1.put("repeat_count", action.getLedRepCount());
          } else if (column.equals("SND_TYPE")) {
            sound.put("type", action.getSndType().name());
          } else if (column.equals("SND_DIG_L1")) {
            sound.put("duration", action.getSndDigTime1());
          } else if (column.equals("SND_DIG_L2") || column.equals("SND_WAV_REP_DELTA")) {
            sound.put("pause", action.getSndType() == IndicationActionSound.SndType.DIGITAL
                ? action.getSndDigTime2()
                : action.getSndWavDelta());
          } else if (column.equals("SND_DIG_REP_COUNT") || column.equals("SND_WAV_REP_COUNT")) {
            sound.put("repeat_count", action.getSndType() == IndicationActionSound.SndType.DIGITAL
                ? action.getSndDigRepCount()
                : action.getSndWavRepCount());
          } else if (column.equals("SND_WAV_ID")) {
            final long soundMemId = action.getSndWavMemId();
            // -1 means no sound, written as JSON null; otherwise the memory id is resolved to the
            // sound's database id through the callback.
            if (soundMemId == -1) {
              sound.put("sound_id", JSONObject.NULL);
            } else {
              sound.put("sound_id", mCallback.getSoundForMemId(soundMemId).getId());
            }
          }
        }

        List<Object> params = new ArrayList<>();
        final StringBuilder query = new StringBuilder("UPDATE " + TABLE_NAME + " SET ");
        final boolean nameChanged = Arrays.asList(columns).contains("NAME");
        final boolean someChanged = configChange || nameChanged;

        // With both changes the statement becomes "UPDATE IND_ACTIONS SET NAME=?,CONFIGURATION=?
        // WHERE ID=?"; with only a name it is "SET NAME=? WHERE ID=?".
        if (nameChanged) {
          query.append("NAME=?");
          params.add(action.getName());
        }
        if (configChange) {
          if (nameChanged) {
            query.append(",");
          }
          query.append("CONFIGURATION=?");
          params.add(configuration.toString());
        }
        query.append(" WHERE ID=?");
        params.add(action.getId());

        if (someChanged) {
          connection.update(query.toString(), params.toArray());
        }

      } catch (JSONException e) {
        Common.logException(e);
      }
    }

    for (IndicationAction remove : removes) {
      connection.update("DELETE FROM " + TABLE_NAME + " WHERE ID=" + remove.getId());
    }

    // Inserted actions get their database id only after the INSERT, so copies carrying the new id
    // are collected and returned to the base class.
    ArrayList<IndicationAction> newInsertions = new ArrayList<>();
    for (IndicationAction action : insertions) {
      IndicationSound sound = null;
      long sndWavMemId = action.getSndWavMemId();
      if (sndWavMemId != -1) {
        sound = mCallback.getSoundForMemId(sndWavMemId);
      }

      final boolean isPostgres =
          SqlConnectionFactory.getDbmsType() == SqlConnection.DbmsType.EXTERNAL_POSTGRES;
      JSONObject configuration = null;
      // If the JSON cannot be built the error is logged and this action is neither inserted nor
      // returned.
      try {
        configuration = getConfigurationJson(action, sound);
      } catch (JSONException e) {
        Common.logException(e);
        continue;
      }
      // On PostgreSQL the text parameter is cast through jsonb for the JSON column; other
      // databases receive the plain string.
      if (isPostgres) {
        connection.update(
            "INSERT INTO " +
                TABLE_NAME +
                " (NAME, CONFIGURATION, READONLY, TYPE) VALUES (?, " +
                "to_json(?::jsonb), ?, '" + action.getType().name() + "')",
            action.getName(),
            configuration.toString(),
            action.isReadOnly());
      } else {
        connection.update(
            "INSERT INTO " +
                TABLE_NAME +
                " (NAME, CONFIGURATION, READONLY, TYPE) VALUES (?, ?, ?, '"
                + action.getType().name() + "')",
            action.getName(),
            configuration.toString(),
            action.isReadOnly());
      }
      // The generated ID is read right after the INSERT on the same connection.
      final int newId = connection.queryLastAutoId(TABLE_NAME);
      // The returned copy keeps the memory id and sound but always carries readOnly false, while
      // the INSERT above wrote the action's own readOnly value.
      final IndicationAction newAction =
          new IndicationAction(
              action.memoryId(),
              newId,
              action.getName(),
              action.getLeds(),
              action.getSound(),
              false, action.getType());
      newInsertions.add(newAction);
    }
    return newInsertions;
  }

  /**
   * Builds the full JSON for a new row, with a single LED numbered 1, e.g.
   * {"leds":[{"number":1,"type":...,"colors":[{"code":...,"duration":...}],"repeat_count":...}],"sound":{"type":...,"duration":...,"pause":...,"repeat_count":...,"sound_id":null}}.
   */
  private static JSONObject getConfigurationJson(
      final IndicationAction action, final IndicationSound sound) throws JSONException {

    final JSONObject configuration = new JSONObject();
    final JSONArray leds = new JSONArray();
    final JSONObject led = new JSONObject();

    led.put("number", 1);
    led.put("type", action.getLedType().name());

    final JSONArray colors = new JSONArray();
    final JSONObject color1 = new JSONObject();
    color1.put("code", action.getLedColor1());
    color1.put("duration", action.getLedTime1());
    // Color 1 is always written, even when its code is 0; color 2 only when non-zero.
    colors.put(color1);
    if (action.getLedColor2() != 0) {
      final JSONObject color2 = new JSONObject();
      color2.put("code", action.getLedColor2());
      color2.put("duration", action.getLedTime2());
      colors.put(color2);
    }
    led.put("colors", colors);

    led.put("repeat_count", action.getLedRepCount());

    leds.put(led);
    configuration.put("leds", leds);

    final JSONObject jSound = new JSONObject();
    jSound.put("type", action.getSndType().name());
    jSound.put("duration", action.getSndDigTime1());
    jSound.put(
        "pause",
        action.getSndType() == IndicationActionSound.SndType.DIGITAL
            ? action.getSndDigTime2()
            : action.getSndWavDelta());
    jSound.put(
        "repeat_count",
        action.getSndType() == IndicationActionSound.SndType.DIGITAL
            ? action.getSndDigRepCount()
            : action.getSndWavRepCount());
    // A sound id is written only for DISCRETE sounds whose sound was resolved; all other cases
    // store JSON null.
    jSound.put(
        "sound_id",
        action.getSndType() == IndicationActionSound.SndType.DISCRETE && sound != null
            ? sound.getId()
            : JSONObject.NULL);
    configuration.put("sound", jSound);

    return configuration;
  }

  private void loadList() {
    final SqlConnection connection = SqlPool.alloc();
    // Without a connection the method returns before setting mIsLoaded, so the next accessor call
    // tries again.
    if (connection == null) {
      return;
    }
    try {
      // Actions referenced by default bindings are left out
      final ResultSet r =
          connection.query(
              "SELECT ID,NAME,CONFIGURATION,READONLY,TYPE FROM " +
                  TABLE_NAME +
                  " WHERE ID NOT IN (SELECT ACTION_ID FROM IND_BINDING_DEFAULT " +
                  "GROUP BY ACTION_ID) ORDER BY ID");
      // Rows arrive ordered by ID, so memory ids follow database id order; a parse error in any
      // row ends the loop, keeping the rows already added.
      while (r.next()) {
        int dbId = r.getInt("ID");
        String name = r.getString("NAME");
        name = Utils.checkName(name);
        String configPlain = r.getString("CONFIGURATION");
        boolean readOnly = r.getBoolean("READONLY");
        IndicationAction.ActionType type =
            IndicationAction.ActionType.valueOf(r.getString("TYPE"));
        JSONObject config = new JSONObject(configPlain);
        List<IndicationActionLed> leds = parseLedsConfig(config);
        IndicationActionSound sound = parseSoundConfig(config);
        IndicationAction action =
            new IndicationAction(
                mMemoryIdCounter++,
                dbId,
                name,
                leds,
                sound,
                readOnly, type);
        super.insertOrUpdate(action, true);
      }
    } catch (SQLException | JSONException e) {
      Common.logException(e);
    } finally {
      SqlPool.release(connection);
    }
    // Set after any query attempt, including one that logged an exception, so the table is not
    // reread later.
    mIsLoaded = true;
  }

  private List<IndicationActionLed> parseLedsConfig(JSONObject config) throws JSONException {
    final List<IndicationActionLed> leds = new ArrayList<>();
    // A missing "leds" key yields an empty list, while missing keys inside an LED entry throw
    // JSONException to loadList.
    if (config.has("leds")) {
      JSONArray ledsJson = config.getJSONArray("leds");
      JSONObject ledJson;
      JSONObject colorJson;
      for (int i = 0; i < ledsJson.length(); i++) {
        ledJson = ledsJson.getJSONObject(i);
        if (ledJson != null) {
          int ledNumber = ledJson.getInt("number");
          IndicationActionLed.LedType ledType =
              IndicationActionLed.LedType.valueOf(ledJson.getString("type"));
          final int ledRepeatCount = ledJson.getInt("repeat_count");
          final List<IndicationActionLed.LedColor> colors = new ArrayList<>();
          JSONArray colorsJson = ledJson.getJSONArray("colors");
          for (int j = 0; j < colorsJson.length(); j++) {
            colorJson = colorsJson.getJSONObject(j);
            if (colorJson != null) {
              int code = colorJson.getInt("code");
              int duration = colorJson.getInt("duration");
              colors.add(new IndicationActionLed.LedColor(code, duration));
            }
          }
          leds.add(new IndicationActionLed(ledNumber, ledType, colors, ledRepeatCount));
        }
      }
    }
    return leds;
  }

  private IndicationActionSound parseSoundConfig(JSONObject config) throws JSONException {
    // No "sound" key gives a NONE sound with zero timings and a null sound reference.
    if (!config.has("sound")) {
      return new IndicationActionSound(IndicationActionSound.SndType.NONE, 0, 0, 0, null);
    } else {
      JSONObject soundJson = config.getJSONObject("sound");
      IndicationActionSound.SndType sndType =
          IndicationActionSound.SndType.valueOf(soundJson.getString("type"));
      int sndDuration = soundJson.getInt("duration");
      int sndPause = soundJson.getInt("pause");
      int sndRepCount = soundJson.getInt("repeat_count");
      int sndId = -1;
      if (soundJson.has("sound_id") && !soundJson.isNull("sound_id")) {
        sndId = soundJson.getInt("sound_id");
      }
      // Absent, null or non-positive ids become -1; a positive database id, e.g. 7, is replaced by
      // the memory id the callback returns for it, narrowed to int.
      sndId = sndId <= 0 ? -1 : (int) mCallback.memIdOfSoundId(sndId);
      return new IndicationActionSound(sndType, sndDuration, sndPause, sndRepCount, sndId);
    }
  }

  /**
   * Reads the stored JSON for one action so onCommit can patch it; a missing row raises
   * SQLException rather than returning null.
   */
  private JSONObject getCurrentConfiguration(final SqlConnection connection, final int actionId)
      throws SQLException, JSONException {
    final ResultSet rs =
        connection.query("SELECT CONFIGURATION FROM " +
            TABLE_NAME +
            " WHERE ID=?", actionId);
    if (rs.next()) {
      final String configJson = rs.getString("CONFIGURATION");
      return new JSONObject(configJson);
    } else {
      throw new SQLException("Configuration not found for action ID: " + actionId);
    }
  }
}

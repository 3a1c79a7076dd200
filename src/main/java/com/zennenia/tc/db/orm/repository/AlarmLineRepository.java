/*
 * Reads and writes the alarm-line settings kept as columns of DEVICES rows. getByItems selects
 * rows by the ids of the given items and turns each row into an AlarmLine through mapToObj, and
 * update writes the same five columns back by id. The overloads without a connection borrow one
 * from SqlPool and release it in finally, while the others run on the caller's connection. The
 * device-conf methods group rows by a shared LINKPARAM1 value: getLinkParam1ById finds that value
 * for one device, and the other two read or reassign the line type and delay among the rows that
 * share it.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hwtab.alarmline.dto.AlarmLine;
import com.zennenia.tc.hwtab.alarmline.dto.AlarmLineDisarm;
import com.zennenia.tc.hwtab.alarmline.dto.AlarmLineMode;
import com.zennenia.tc.hwtab.alarmline.dto.AlarmLineType;
import com.zennenia.tc.hwtab.confedit.dto.AlarmLineDeviceConf;
import com.zennenia.tc.tools.SqlUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;

@NullMarked
public class AlarmLineRepository extends Repository {
	@Override
	public Class<AlarmLineRepository> getType() {
		return AlarmLineRepository.class;
	}

	public List<AlarmLine> getByItems(Collection<HwDataItem> items) throws SQLException {
		Objects.requireNonNull(items);
		var connection = SqlPool.alloc();
		try {
			return getByItems(connection, items);
		} finally {
			SqlPool.release(connection);
		}
	}

	public List<AlarmLine> getByItems(SqlConnection connection, Collection<HwDataItem> items) throws SQLException {
		Objects.requireNonNull(items);
		// Returns before any query is run. The list returned here is the immutable
		// Collections.emptyList, unlike the ArrayList returned otherwise, so callers must not add
		// to it.
		if (items.isEmpty()) {
			return Collections.emptyList();
		}
		// The ids from each item's getId are built into text by SqlUtils.toIdString and spliced
		// into the IN clause rather than bound as parameters.
		String idsString = SqlUtils.toIdString(items, HwDataItem::getId);
		// Only rows whose ALARMLINE is not OFF, whose ALARM_DB_MIGRATION is 1 and whose LINKTYPE
		// is ETHACTIVE_SERIAL are returned, so ids without such a row are left out and the result
		// can be shorter than items.
		String query = """
				SELECT
				    ID,
				    ALARMLINE,
				    ALARMLINE_DELAY,
				    ARMING_METHOD,
				    ARMING_PIN,
				    DISARM_WHEN_ENTER
				FROM
				    DEVICES
				WHERE
				    ID IN %s
				AND
				    ALARMLINE != 'OFF'
				AND
				    ALARM_DB_MIGRATION = 1
				AND
				    LINKTYPE = 'ETHACTIVE_SERIAL'
				""".formatted(idsString);
		ArrayList<AlarmLine> result = new ArrayList<>();

		try (ResultSet resultSet = connection.query(query)) {
			while (resultSet.next()) {
				AlarmLine alarmLine = mapToObj(resultSet);
				result.add(alarmLine);
			}
		}
		result.trimToSize();
		return result;
	}

	public void update(AlarmLine alarmLine) throws SQLException {
		Objects.requireNonNull(alarmLine);
		// The connection is declared outside try so that finally can reach it; if alloc throws,
		// connection is still null when release is called.
		SqlConnection connection = null;
		try {
			connection = SqlPool.alloc();
			update(connection, alarmLine);
		} finally {
			SqlPool.release(connection);
		}
	}

	public void update(SqlConnection connection, AlarmLine alarmLine) throws SQLException {
		Objects.requireNonNull(alarmLine);
		String query = """
				UPDATE
				    DEVICES
				SET
				    ALARMLINE=?,
				    ALARMLINE_DELAY=?,
				    ARMING_METHOD=?,
				    ARMING_PIN=?,
				    DISARM_WHEN_ENTER=?
				WHERE
				    ID=?
				""";

		// Values bind to the placeholders in order, with id last for the WHERE clause. Enums are
		// stored by name() so that mapToObj's valueOf calls can read them back.
		connection.update(
				query,
				alarmLine.type().name(),
				alarmLine.delay(),
				alarmLine.mode().name(),
				String.valueOf(alarmLine.pin()),
				alarmLine.disarm().name(),
				alarmLine.id()
		);
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException for column text that matches no constant name,
	 * and NullPointerException for a NULL column.
	 */
	private static AlarmLine mapToObj(ResultSet result) throws SQLException {
		int id = result.getInt("ID");
		AlarmLineType type = AlarmLineType.valueOf(result.getString("ALARMLINE"));
		int delay = result.getInt("ALARMLINE_DELAY");
		AlarmLineMode mode = AlarmLineMode.valueOf(result.getString("ARMING_METHOD"));
		String pin = result.getString("ARMING_PIN");
		AlarmLineDisarm disarm = AlarmLineDisarm.valueOf(result.getString("DISARM_WHEN_ENTER"));
		return new AlarmLine(id, type, delay, mode, pin, disarm);
	}

	public String getLinkParam1ById(SqlConnection connection, int apId) throws SQLException {
		try (ResultSet resultSet = connection.query("""
				SELECT
				    LINKPARAM1
				FROM
				    DEVICES
				WHERE
				    ID=%s""".formatted(apId)
		)) {
			resultSet.next();
			return resultSet.getString("LINKPARAM1");
		}
	}

	/**
	 * Uses the first row with this LINKPARAM1 whose ALARMLINE equals the type's name. LINKPARAM2
	 * becomes the access point, matching how updateAlarmLineDeviceConf uses accessPoint() as
	 * LINKPARAM2. AlarmLineDeviceConf.getDefault() is returned when no row matches.
	 */
	public @NonNull AlarmLineDeviceConf getAlarmLineDeviceConf(
			SqlConnection connection,
			String linkParam1,
			AlarmLineType alarmLineType
	) throws SQLException {
		try (ResultSet resultSet = connection.query(
				"""
						SELECT
						    LINKPARAM2,
						    ALARMLINE_DELAY
						FROM
						    DEVICES
						WHERE
						    LINKPARAM1=?
						AND
						    ALARMLINE='%s'
						""".formatted(alarmLineType.name()), linkParam1)) {
			if (resultSet.next()) {
				return new AlarmLineDeviceConf(
						resultSet.getInt("LINKPARAM2"),
						resultSet.getInt("ALARMLINE_DELAY")
				);
			} else {
				return AlarmLineDeviceConf.getDefault();
			}
		}
	}

	/**
	 * The first statement gives the type and delay to the row at accessPoint, and the second sets
	 * OFF on every other row of the same LINKPARAM1 that still has that type. Example: rows with
	 * LINKPARAM2 1, 2 and 3 where row 2 holds type T, saved with accessPoint 3, leave row 3 as T
	 * and row 2 as OFF. Both statements run on the caller's connection.
	 */
	public void updateAlarmLineDeviceConf(
			SqlConnection connection,
			AlarmLineType alarmLineType,
			AlarmLineDeviceConf alarmLineDeviceConf,
			String linkParam1
	) throws SQLException {
		int linkParam2 = alarmLineDeviceConf.accessPoint();
		connection.update("""
				UPDATE
				    DEVICES
				SET
				    ALARMLINE='%s',
				    ALARMLINE_DELAY=?
				WHERE
				    LINKPARAM1=?
				AND
				    LINKPARAM2=?
				""".formatted(alarmLineType.name()),
				alarmLineDeviceConf.delay(),
				linkParam1,
				String.valueOf(linkParam2)
		);
		connection.update("""
				UPDATE
				    DEVICES
				SET
				    ALARMLINE='%s'
				WHERE
				    ALARMLINE='%s'
				AND
				    LINKPARAM1=?
				AND
				    LINKPARAM2!=?
				""".formatted(AlarmLineType.OFF.name(), alarmLineType.name()),
				linkParam1,
				String.valueOf(linkParam2)
		);
	}
}

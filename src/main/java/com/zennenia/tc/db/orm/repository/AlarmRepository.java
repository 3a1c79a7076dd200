package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.alarm.Alarm;
import com.zennenia.tc.alarm.LineMode;
import com.zennenia.tc.alarm.LineType;
import com.zennenia.tc.alarm.Type;
import com.zennenia.tc.db.SqlConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Reads and writes the ALARMLINES tree, in which every row points to its parent through PARENT_ID.
 */
public final class AlarmRepository extends Repository {
	@Override
	public Class<?> getType() {
		return AlarmRepository.class;
	}

	/**
	 * @param lineTypes line types to select
	 * @return collection with ordering by id
	 */
	public List<Alarm> getAllFilteredByLineTypeOrderById(Set<LineType> lineTypes) throws SQLException {
		Objects.requireNonNull(lineTypes);
		// An empty filter returns early, since "IN ()" would be invalid SQL.
		if (lineTypes.isEmpty()) {
			return new ArrayList<>();
		}

		// Names are quoted into the SQL text. For example, {A, B} becomes ('A','B').
		String lineTypeFilter = lineTypes.stream()
				.map(Enum::name)
				.map(lineTypeName -> "'" + lineTypeName + "'")
				.collect(Collectors.joining(",", "(", ")"));

		String query = """
				SELECT *
				FROM ALARMLINES
				WHERE LINETYPE IN %s
				ORDER BY ID
				""".formatted(lineTypeFilter);

		ResultSet resultSet = SqlConnection.staticQuery(query);
		List<Alarm> result = new ArrayList<>();

		while (resultSet.next()) {
			Alarm alarm = mapToObject(resultSet);
			result.add(alarm);
		}

		return result;
	}

	/**
	 * @return Key = child node id, Value = parent node id.
	 */
	public Map<Integer, Integer> getParents() throws SQLException {
		String query = """
				SELECT ID, PARENT_ID
				FROM ALARMLINES
				""";

		ResultSet resultSet = SqlConnection.staticQuery(query);
		Map<Integer, Integer> result = new HashMap<>();

		while (resultSet.next()) {
			int id = resultSet.getInt("ID");
			int parentId = resultSet.getInt("PARENT_ID");
			// A NULL PARENT_ID is read by getInt as 0.
			result.put(id, parentId);
		}

		return result;
	}

	/**
	 * Saves alarm to database.
	 * @param connection database connection
	 * @param alarm alarm tree entity
	 * @return {@link Alarm} with valid id if insert in database successful
	 */
	public Alarm save(SqlConnection connection, Alarm alarm) throws SQLException {
		Objects.requireNonNull(connection);
		Objects.requireNonNull(alarm);

		// The enum values are inlined as quoted literals, while the free-text fields are bound as
		// parameters.
		String type = "'" + (alarm.isLine() ? Type.LINE.name() : Type.GROUP.name()) + "'";
		String lineType = "'" + alarm.getType().name() + "'";
		String spnxType = "'" + alarm.getMode().name() + "'";
		// An access-point id of -1 is stored as NULL.
		String ap = alarm.getAPId() == -1 ? "NULL" : "'" + alarm.getAPId() + "'";
		String rubezhType = "'" + alarm.getRubezhType().name() + "'";

		String query = """
				INSERT INTO ALARMLINES
				(PARENT_ID, TYPE, ORDER_IDX, NAME, NUMBER, LINETYPE, AP, ZONE, SPNXTYPE, RUBEZHTYPE)
				VALUES (?, %s, ?, ?, ?, %s, %s, ?, %s, %s)
				""".formatted(type, lineType, ap, spnxType, rubezhType);

		connection.update(
				query,
				alarm.getParentId(),
				alarm.getOrderIdx(),
				alarm.getName(),
				alarm.getNumber(),
				alarm.getZone() - 1
		);
		// The generated id is read right after the insert on the same connection, so both steps
		// must share it. The passed alarm is changed in place and returned.
		int id = connection.queryLastAutoId("ALARMLINES");
		alarm.setId(id);
		return alarm;
	}

	/**
	 * Selects only the direct children of the parent.
	 * Return empty {@link Set} if nothing to select.
	 */
	public Set<Integer> getAllChildrenForParent(SqlConnection connection, int parentId) throws SQLException {
		Objects.requireNonNull(connection);
		Set<Integer> result = new HashSet<>();
		try (ResultSet rs = connection.query("SELECT ID FROM ALARMLINES WHERE PARENT_ID=?", parentId)) {
			while (rs.next()) {
				int id = rs.getInt("ID");
				result.add(id);
			}
		}
		return result;
	}

	/**
	 * Delete {@link Alarm} nodes from database by their ids.
	 * @param connection database connection
	 * @param alarms collection of nodes to deletion
	 */
	public void delete(SqlConnection connection, List<Alarm> alarms) throws SQLException {
		Objects.requireNonNull(connection);
		Objects.requireNonNull(alarms);
		if (alarms.isEmpty()) {
			return;
		}
		String idString = alarms.stream().map(Alarm::getId).map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
		// Runs on the connection passed in, so it is part of the caller's transaction.
		connection.update("DELETE FROM ALARMLINES WHERE ID IN " + idString);
	}

	/**
	 * Delete from database {@link Alarm} nodes by parent reference.
	 */
	public void deleteByParentId(SqlConnection connection, int parentId) throws SQLException {
		Objects.requireNonNull(connection);
		// Only direct children are removed, not deeper descendants.
		connection.update("DELETE FROM ALARMLINES WHERE PARENT_ID=?", parentId);
	}

	/**
	 * Retrieve all branches with leaves from branch represented by param.
	 * LineType in param lineTypes must be match with {@link Alarm#getType()}.
	 * @param root of the branches tree.
	 * @param lineTypes tree nodes those are match with param
	 * @return root followed by the nodes of its branch, selected recursively.
	 */
	public List<Alarm> getSubTreeFilteredByLineType(Alarm root, Set<LineType> lineTypes) throws SQLException {
		Objects.requireNonNull(root);
		Objects.requireNonNull(lineTypes);
		if (lineTypes.isEmpty()) {
			return new ArrayList<>();
		}

		String lineTypeFilter = lineTypes.stream()
				.map(Enum::name)
				.map(lineTypeName -> "'" + lineTypeName + "'")
				.collect(Collectors.joining(",", "(", ")"));

		// The recursion only walks through nodes whose line type matches. A non-matching node cuts
		// off its whole subtree, even when descendants would match.
		String query = """
				WITH RECURSIVE CTE AS (
				    SELECT
				           ID, PARENT_ID, TYPE, ORDER_IDX,
				           NAME, NUMBER, LINETYPE, AP, ZONE,
				           SPNXTYPE, RUBEZHTYPE, CAM_SERVER_ID,
				           CAM_PARAM1, CAM_PARAM2, CAM_PARAM3, CAM_PARAM4
				    FROM ALARMLINES
				    WHERE PARENT_ID=%d AND LINETYPE IN %s

				    UNION ALL

				    SELECT r.ID, r.PARENT_ID, r.TYPE, r.ORDER_IDX,
				           r.NAME, r.NUMBER, r.LINETYPE, r.AP, r.ZONE,
				           r.SPNXTYPE, r.RUBEZHTYPE, r.CAM_SERVER_ID,
				           r.CAM_PARAM1, r.CAM_PARAM2, r.CAM_PARAM3, r.CAM_PARAM4
				    FROM ALARMLINES r
				    JOIN CTE c ON r.PARENT_ID=c.ID
				    WHERE r.LINETYPE IN %s
				)
				SELECT *
				FROM CTE;
				""".formatted(root.getId(), lineTypeFilter, lineTypeFilter);

		ResultSet resultSet = SqlConnection.staticQuery(query);
		List<Alarm> result = new ArrayList<>();
		// The root is added as given, not re-read from the database and not checked against the
		// filter.
		result.add(root);

		while (resultSet.next()) {
			Alarm alarm = mapToObject(resultSet);
			result.add(alarm);
		}

		return result;
	}

	private static Alarm mapToObject(ResultSet resultSet) throws SQLException {
		int id = resultSet.getInt("ID");
		int parentId = resultSet.getInt("PARENT_ID");
		Type type = Type.valueOf(resultSet.getString("TYPE"));
		String name = Common.bytesToStr(resultSet.getBytes("NAME"));
		LineType lineType = LineType.valueOf(resultSet.getString("LINETYPE"));
		int deviceId = resultSet.getInt("AP");
		// ZONE is stored zero-based and the in-memory value is one-based, so a stored 0 becomes
		// zone 1. Any write-back must subtract 1.
		int zone = resultSet.getInt("ZONE") + 1;
		String number = Common.bytesToStr(resultSet.getBytes("NUMBER"));
		LineMode lineMode = LineMode.valueOf(resultSet.getString("SPNXTYPE"));
		Alarm.RubezhType rubezhType = Alarm.RubezhType.valueOf(resultSet.getString("RUBEZHTYPE"));
		int orderIdx = resultSet.getInt("ORDER_IDX");

		Alarm alarmItem = new Alarm(
				id,
				parentId,
				type,
				name,
				lineType,
				deviceId,
				number,
				lineMode,
				zone,
				rubezhType,
				orderIdx
		);

		VideoChannel channel = new VideoChannel();
		// Fills the video channel from the CAM_-prefixed columns, so the query must select them;
		// the recursive query lists them explicitly.
		channel.setFromSqlRow(resultSet, "CAM_", true, false);
		alarmItem.setVideoCHannel(channel);

		return alarmItem;
	}
}

package com.zennenia.tc.db.orm.repository.userrights;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.repository.Repository;
import com.zennenia.tc.param.operatorrights.bindings.BoolAccessType;
import com.zennenia.tc.param.operatorrights.bindings.RepBindUser;
import com.zennenia.tc.tools.SqlUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.NullMarked;

/**
 * Repository for report-to-user bindings in REPBINDUSER; each row holds only a user and a report,
 * so every loaded binding is FULL.
 */
@NullMarked
public final class RepBindUserRepository extends Repository {
	
	@Override
	public Class<?> getType() {
		return RepBindUserRepository.class;
	}

	/**
	 * Находит все привязки отчетов к пользователю с указанным ID.
	 */
	public Set<RepBindUser> getByUserId(int userId) throws SQLException {
		SqlConnection connection = null;
		try {
			// The connection is taken from the pool inside try so that finally always returns it,
			// even when the query throws.
			connection = SqlPool.alloc();
			return getByUserId(connection, userId);
		} finally {
			SqlPool.release(connection);
		}
	}
	
	/**
	 * Находит все привязки отчетов к пользователю с указанным ID.
	 */
	public Set<RepBindUser> getByUserId(final SqlConnection connection, final int userId) throws SQLException {
		Objects.requireNonNull(connection);
		var resultSet = connection.query("""
				SELECT USER_ID, REP_ID
				FROM REPBINDUSER
				WHERE USER_ID=?
				""", userId);
		
		// A set, so duplicate rows collapse into one binding when RepBindUser equality is by
		// value.
		final var result = new HashSet<RepBindUser>();
		while (resultSet.next()) {
			result.add(mapToObject(resultSet));
		}
		
		return result;
	}
	
	/**
	 * Находит все привязки отчетов к пользователям из указанного списка.
	 */
	public Collection<RepBindUser> getByUserIds(SqlConnection connection, final Set<Integer> ids) throws SQLException {
		
		Objects.requireNonNull(connection);
		Objects.requireNonNull(ids);
		
		// The id list is formatted straight into the SQL text, so each query's text depends on how
		// many ids are passed.
		var resultSet = connection.query("""
			SELECT USER_ID, REP_ID
			FROM REPBINDUSER
			WHERE USER_ID IN %s
			""".formatted(SqlUtils.toIdString(ids)));
		
		final var result = new HashSet<RepBindUser>();
		while (resultSet.next()) {
			result.add(mapToObject(resultSet));
		}
		
		return result;
	}
	
	private RepBindUser mapToObject(final ResultSet resultSet) throws SQLException {
		final int userId  = resultSet.getInt("USER_ID"),
							empId = resultSet.getInt("REP_ID");
		
		// The table has no access column; a row's presence means FULL, and absence is the only way
		// to express NO.
		return new RepBindUser(userId, empId, BoolAccessType.FULL);
	}
	
	/**
	 * Сохраняет новые привязки в базу данных. Предыдущие привязки не удаляются, а новые привязки тихо игнорируются, если соответствующие
	 * отчеты юзера уже привязаны.
	 *
	 * Удаляет все привязки, у которых {@link RepBindUser#access()} равен {@link BoolAccessType#NO}. Используйте такие привязки,
	 * чтобы удалить связь пользователя с отчетом.
	 */
	public void save(final SqlConnection connection, final Collection<RepBindUser> bindings) throws SQLException {
		Objects.requireNonNull(connection);
		Objects.requireNonNull(bindings);
		
		// убираем из бд все записи, которые характеризуют НЕ наличие привязки
		String deleteString = bindings.stream()
																	.filter(entity -> entity.access() == BoolAccessType.NO)
																	.map(entity -> entity.userId() + "," + entity.repId())
																	.map(str -> "(" + str + ")").collect(Collectors.joining(","));
		// With no NO entries, the joined string is empty and the DELETE is skipped, because "IN
		// ()" is not valid SQL.
		if (!deleteString.isEmpty()) {
			connection.update("""
								DELETE FROM REPBINDUSER
								WHERE (USER_ID, REP_ID) IN (%s)
								""".formatted(deleteString));
		}
		
		// вставляем только те привязки, которые пришли в виде FULL
		String insertString = bindings.stream()
																	.filter(entity -> entity.access() == BoolAccessType.FULL)
																	.map(entity -> entity.userId() + "," + entity.repId())
																	.map(str -> "(" + str + ")").collect(Collectors.joining(","));
		
		// Only FULL entries are inserted; any other access value is neither inserted nor deleted.
		if (insertString.isEmpty()) {
			return;
		}
		
		// On duplicates the Postgres branch does nothing, and the other branch rewrites REP_ID
		// with the same value, so either way an existing row stays as it is.
		if (SqlConnectionFactory.getDbmsType().isPostgres()) {
			connection.update("""
							INSERT INTO REPBINDUSER (USER_ID, REP_ID)
							VALUES %s
							ON CONFLICT (USER_ID, REP_ID) DO NOTHING
            """.formatted(insertString));
      
    } else {
			connection.update("""
								INSERT INTO REPBINDUSER (USER_ID, REP_ID)
								VALUES %s
								ON DUPLICATE KEY UPDATE REP_ID=VALUES(REP_ID)
								""".formatted(insertString));
    }
	}
	
	/**
	 * Удаляет все привязки отчетов для указанных пользователей.
	 */
	public void deleteAllByUserId(final SqlConnection connection, final Collection<Integer> userIds) throws SQLException {
		Objects.requireNonNull(connection);
		
		// An empty list returns early so that no "IN ()" clause is sent.
		if (userIds.isEmpty()) {
			return;
		}
		
		connection.update("""
				DELETE FROM REPBINDUSER
				WHERE USER_ID IN %s
				""".formatted(SqlUtils.toIdString(userIds)));
	}
}

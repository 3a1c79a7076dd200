/*
 * Caches available, enabled users from the PERSONAL table in a map keyed by ID and serves them
 * through getAll and getById. The map either comes from the constructor or is built by load, which
 * queries on an I/O executor. load replaces the whole map in one volatile write, so readers see
 * either the old map or the new one, never a partial one. Reading before any map exists throws
 * NullPointerException.
 */
package com.zennenia.tc.personal.userentityrights;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.tools.CachedDataSource;
import com.zennenia.tc.tools.execution.ExecutorProvider;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/** Источник данных профилей пользователей. */
@RequiredArgsConstructor
public final class UserEntityRightsUsersDataSource implements CachedDataSource<UserEntityRightsUser, Integer> {
    private final Executor ioExecutor = ExecutorProvider.ioBound();
    /**
     * This is null after the no-argument constructor that Lombok generates, until load completes.
     * The Map constructor stores the given map as is.
     */
    private volatile @Nullable Map<Integer, UserEntityRightsUser> profiles;

    public UserEntityRightsUsersDataSource(Map<Integer, UserEntityRightsUser> profiles) {
        this.profiles = profiles;
    }

    /**
     * Loads users in the background and replaces the cache at once. The future fails with the
     * SQLException or runtime exception raised while loading.
     */
    CompletableFuture<Void> load() {
        // The future is completed by hand so that a checked SQLException from the executor task
        // can fail it.
        CompletableFuture<Void> future = new CompletableFuture<>();
        ioExecutor.execute(() -> {
            try {
                // toMap throws on a duplicate ID, which also fails the future.
                profiles = loadUsers().stream().collect(Collectors.toMap(UserEntityRightsUser::id, Function.identity()));
                future.complete(null);
            }
            catch (SQLException | RuntimeException e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    @Override
    public Collection<UserEntityRightsUser> getAll() {
        // Returns a view of the map current at call time; a later load swaps maps, so this
        // collection keeps showing the old users.
        return Objects.requireNonNull(profiles, "Datasource not initialized").values();
    }

    @Override
    public Optional<UserEntityRightsUser> getById(Integer id) {
        Map<Integer, UserEntityRightsUser> cache = Objects.requireNonNull(profiles, "Datasource not initialized");
        return Optional.ofNullable(cache.get(id));
    }

    private static List<UserEntityRightsUser> loadUsers() throws SQLException {
        // Only rows with STATUS 'AVAILABLE' and USER_ENABLED = 1 are loaded.
        String query = """
        \sSELECT ID, USER_LOGIN FROM PERSONAL WHERE STATUS = 'AVAILABLE' AND USER_ENABLED = 1""";

        List<UserEntityRightsUser> result = new ArrayList<>();
        try (ResultSet resultSet = SqlConnection.staticQuery(query)) {
            while (resultSet.next()) {
                int id = resultSet.getInt("ID");
                // A NULL login makes the record constructor throw NullPointerException, which load
                // catches and uses to fail its future.
                String login = resultSet.getString("USER_LOGIN");
                UserEntityRightsUser user = new UserEntityRightsUser(id, login);
                result.add(user);
            }
        }

        return result;
    }
}

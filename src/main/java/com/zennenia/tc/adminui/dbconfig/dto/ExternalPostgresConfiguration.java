/*
 * Record that holds the connection settings for an external PostgreSQL server. It carries the
 * host, port, credentials, a main database and scheme, and a separate database and scheme pair for
 * each of five named services. The port is kept as text.
 */
package com.zennenia.tc.adminui.dbconfig.dto;

import lombok.NonNull;

import org.jspecify.annotations.NullMarked;

@NullMarked
public record ExternalPostgresConfiguration(
  @NonNull String host,
  @NonNull String port,
  @NonNull String database,
  @NonNull String login,
  @NonNull String password,
  @NonNull String scheme,
  @NonNull String authServiceDatabase,
  @NonNull String authServiceScheme,
  @NonNull String eventsServiceDatabase,
  @NonNull String eventsServiceScheme,
  @NonNull String notificationServiceDatabase,
  @NonNull String notificationServiceScheme,
  @NonNull String visitRequestServiceDatabase,
  @NonNull String visitRequestServiceScheme,
  @NonNull String syncServiceDatabase,
  @NonNull String syncServiceScheme
) {

}

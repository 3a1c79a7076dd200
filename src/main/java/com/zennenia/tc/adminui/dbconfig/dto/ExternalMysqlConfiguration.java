/*
 * Record that holds the connection settings for an external MySQL server, along with a local
 * service flag and name.
 */
package com.zennenia.tc.adminui.dbconfig.dto;

import lombok.NonNull;

import org.jspecify.annotations.NullMarked;

@NullMarked
public record ExternalMysqlConfiguration(
  @NonNull String host,
  @NonNull String port,
  @NonNull String login,
  @NonNull String password,
  boolean localService,
  @NonNull String localServiceName
) {

}

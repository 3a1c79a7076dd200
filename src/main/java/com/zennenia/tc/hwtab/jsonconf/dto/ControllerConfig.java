/*
 * Top-level configuration record grouping a version, branch ids and the reader, common and
 * access-point sections; Lombok @Builder adds a builder, and @NullMarked treats every component as
 * non-null.
 */
package com.zennenia.tc.hwtab.jsonconf.dto;

import com.zennenia.tc.hwtab.jsonconf.dto.records.AccessPointsCommonConfig;
import com.zennenia.tc.hwtab.jsonconf.dto.records.CommonConfig;
import com.zennenia.tc.hwtab.jsonconf.dto.records.FullAccessPointsConfig;
import com.zennenia.tc.hwtab.jsonconf.dto.records.FullReadersConfig;

import lombok.Builder;

import org.jspecify.annotations.NullMarked;

@NullMarked
@Builder
public record ControllerConfig(
  int version,
  int[] branchIds,
  FullReadersConfig readers,
  CommonConfig common,
  AccessPointsCommonConfig accessPointsCommon,
  FullAccessPointsConfig accessPoints
  ) {

  /**
   * The no-argument constructor fills defaults: version 2, a single branch id and new default
   * section objects.
   */
  public ControllerConfig() {
    this(
      2,
      new int[]{0x4E},
      new FullReadersConfig(),
      new CommonConfig(),
      new AccessPointsCommonConfig(),
      new FullAccessPointsConfig()
    );
  }
}

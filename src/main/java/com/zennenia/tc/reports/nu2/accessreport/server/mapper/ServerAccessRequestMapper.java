/*
 * Builds the outgoing server request from a calculation task. It formats the report date as an ISO
 * local date and passes the access point ids along.
 */
package com.zennenia.tc.reports.nu2.accessreport.server.mapper;

import com.zennenia.tc.reports.nu2.accessreport.domain.AccessCalculationTask;
import com.zennenia.tc.reports.nu2.accessreport.server.dto.ServerAccessRequestDto;

import java.util.List;
import java.util.Objects;

public class ServerAccessRequestMapper {

    public ServerAccessRequestDto toDto(AccessCalculationTask task) {

        Objects.requireNonNull(task);

        // List.copyOf rejects null ids and detaches the request from later changes to the task's
        // list.
        return new ServerAccessRequestDto(
                ServerDateJsonHelper.formatRequired(task.reportDate()),
                task.accessObjectId(),
                List.copyOf(task.accessPointIds())
        );
    }
}

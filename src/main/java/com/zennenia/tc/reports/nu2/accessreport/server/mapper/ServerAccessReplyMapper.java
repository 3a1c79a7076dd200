package com.zennenia.tc.reports.nu2.accessreport.server.mapper;

import com.zennenia.tc.reports.nu2.accessreport.calculation.AccessServiceException;
import com.zennenia.tc.reports.nu2.accessreport.domain.AccessCalculationReply;
import com.zennenia.tc.reports.nu2.accessreport.domain.AccessDecision;
import com.zennenia.tc.reports.nu2.accessreport.domain.AccessInfo;
import com.zennenia.tc.reports.nu2.accessreport.domain.AccessPairResult;
import com.zennenia.tc.reports.nu2.accessreport.server.dto.ServerAccessPointReplyDto;
import com.zennenia.tc.reports.nu2.accessreport.server.dto.ServerAccessReplyDto;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class ServerAccessReplyMapper {

    /**
     * Every server-reported failure or protocol breach surfaces as AccessServiceException. A
     * normal return holds one pair result per access point, in the order the server sent them.
     */
    public AccessCalculationReply toDomain(ServerAccessReplyDto dto) throws AccessServiceException {

        Objects.requireNonNull(dto);

        // The date is checked before the error status, so a reply with both a bad date and a
        // global error reports the date problem.
        LocalDate reportDate = parseReportDate(dto);

        // A non-null global error_status always ends in an exception. The shape is checked first.
        // A blank status then counts as a protocol violation, and any other text is reported as a
        // calculation failure that carries the server's message.
        if (dto.errorStatus() != null) {

            validateNoAccessPointsWithGlobalError(dto);

            if (dto.errorStatus().isBlank()) {
                throw new AccessServiceException(
                        "Protocol violation: blank global error_status for accessObjectId=" +
                                dto.accessObjectId()
                );
            }

            throw new AccessServiceException(
                    "Access calculation failed for accessObjectId=" +
                            dto.accessObjectId() +
                            ": " +
                            dto.errorStatus()
            );
        }

        List<ServerAccessPointReplyDto> accessPoints = dto.accessPoints();

        // Null and empty lists are both rejected, so a successful reply never has zero pairs.
        if (accessPoints == null || accessPoints.isEmpty()) {
            throw new AccessServiceException(
                    "Protocol violation: empty access_points for accessObjectId=" +
                            dto.accessObjectId()
            );
        }

        List<AccessPairResult> result = new ArrayList<>(accessPoints.size());

        for (ServerAccessPointReplyDto accessPointReply : accessPoints) {

            // A null entry aborts the whole mapping with NullPointerException rather than
            // AccessServiceException.
            Objects.requireNonNull(accessPointReply);

            int accessPointId = accessPointReply.accessPointId();

            // Ids are not checked for duplicates. Each entry becomes its own pair tied to the
            // reply's accessObjectId.
            result.add(
                    new AccessPairResult(
                            dto.accessObjectId(),
                            accessPointId,
                            toAccessInfoStrict(accessPointReply, dto.accessObjectId())
                    )
            );
        }

        return new AccessCalculationReply(
                reportDate,
                dto.accessObjectId(),
                result
        );
    }

    private static LocalDate parseReportDate(ServerAccessReplyDto dto) throws AccessServiceException {

        String reportDate = dto.reportDate();

        // Blank covers whitespace-only text as well as empty text, so neither reaches the parser.
        if (reportDate == null || reportDate.isBlank()) {
            throw new AccessServiceException(
                    "Protocol violation: missing report_date for accessObjectId=" +
                            dto.accessObjectId()
            );
        }

        try {
            // Malformed text is wrapped with the raw value in the message, and the parse exception
            // is kept as the cause.
            return ServerDateJsonHelper.parseRequired(reportDate);
        } catch (DateTimeParseException exception) {
            throw new AccessServiceException(
                    "Protocol violation: invalid report_date='" +
                            reportDate +
                            "' for accessObjectId=" +
                            dto.accessObjectId(),
                    exception
            );
        }
    }

    /**
     * Only presence is tested, so even an empty access_points list next to a global error is a
     * violation.
     */
    private static void validateNoAccessPointsWithGlobalError(
            ServerAccessReplyDto dto
    ) throws AccessServiceException {

        if (dto.accessPoints() != null) {
            throw new AccessServiceException(
                    "Protocol violation: global error_status cannot be combined with access_points for accessObjectId=" +
                            dto.accessObjectId()
            );
        }
    }

    /**
     * Each pair must set exactly one of error_status and result. A non-blank error yields
     * AccessInfo.error() and a result is parsed strictly. Both missing, both present, or a blank
     * value throws.
     */
    private static AccessInfo toAccessInfoStrict(
            ServerAccessPointReplyDto dto,
            int accessObjectId
    ) throws AccessServiceException {

        if (dto.errorStatus() != null) {

            validateNoResultWithPairError(dto, accessObjectId);

            if (dto.errorStatus().isBlank()) {
                throw new AccessServiceException(
                        "Protocol violation: blank pair error_status for accessObjectId=" +
                                accessObjectId +
                                ", accessPointId=" +
                                dto.accessPointId()
                );
            }

            return AccessInfo.error();
        }

        String result = dto.result();

        if (result == null || result.isBlank()) {
            throw new AccessServiceException(
                    "Protocol violation: missing result and error_status for accessObjectId=" +
                            accessObjectId +
                            ", accessPointId=" +
                            dto.accessPointId()
            );
        }

        // Null flags count as false, so a missing has_additional_checks or has_rule_conditions
        // never fails the mapping.
        return new AccessInfo(
                parseAccessResultStrict(
                        result,
                        accessObjectId,
                        dto.accessPointId()
                ),
                Boolean.TRUE.equals(dto.hasAdditionalChecks()),
                Boolean.TRUE.equals(dto.hasRuleConditions())
        );
    }

    private static void validateNoResultWithPairError(
            ServerAccessPointReplyDto dto,
            int accessObjectId
    ) throws AccessServiceException {

        // Any non-null result counts here, even a blank one, so an error paired with an empty
        // result string is still rejected.
        if (dto.result() != null) {
            throw new AccessServiceException(
                    "Protocol violation: pair error_status cannot be combined with result for accessObjectId=" +
                            accessObjectId +
                            ", accessPointId=" +
                            dto.accessPointId()
            );
        }
    }

    private static AccessDecision parseAccessResultStrict(
            String value,
            int accessObjectId,
            int accessPointId
    ) throws AccessServiceException {

        Objects.requireNonNull(value);

        // Lowercasing with Locale.ROOT makes matching case-insensitive whatever the default
        // locale, so "Partial" and "PARTIAL" both map to PARTIAL.
        return switch (value.toLowerCase(Locale.ROOT)) {

            case "allow" -> AccessDecision.ALLOW;

            // The server's "none" word maps to the deny decision.
            case "none" -> AccessDecision.DENY;

            case "partial" -> AccessDecision.PARTIAL;

            default -> throw new AccessServiceException(
                    "Protocol violation: unknown result='" +
                            value +
                            "' for accessObjectId=" +
                            accessObjectId +
                            ", accessPointId=" +
                            accessPointId
            );
        };
    }
}

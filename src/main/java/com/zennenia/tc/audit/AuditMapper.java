/*
 * Turns an AuditLog into an AuditDTO, which AuditService serializes to JSON. The DTO carries the
 * operator's login and role, the path of audit points from the root down to the log's own point,
 * up to two described objects, and the new values. toDto drives the build. auditPointToDto walks
 * parent links to build the path, and auditValuesMapToDto turns each value-map entry into a
 * key/value/quoted triple. The mapper holds no state, so one instance can be shared.
 */
package com.zennenia.tc.audit;

import com.zennenia.tc.audit.dto.AuditDTO;
import com.zennenia.tc.audit.dto.AuditObjectDTO;
import com.zennenia.tc.audit.dto.AuditPointDTO;
import com.zennenia.tc.audit.dto.AuditValueDTO;
import com.zennenia.tc.audit.dto.OperatorDTO;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditValuesMap;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

public class AuditMapper {

  /**
   * auditLog must be non-null. login and roleName go into the operator exactly as given.
   */
  public AuditDTO toDto(AuditLog auditLog, String login, String roleName) {
    Objects.requireNonNull(auditLog);
    AuditDTO.AuditDTOBuilder builder = AuditDTO.builder()
        .operator(
            OperatorDTO.builder()
                .login(login)
                .role(roleName)
                .build()
        )
        .path(auditPointToDto(auditLog.point()));

    // Objects are added in first-then-second order. When both are null, objects is never set on
    // the builder.
    List<AuditObjectDTO> objectDTOList = new ArrayList<>();
    if (auditLog.firstObject() != null) {
      objectDTOList.add(AuditObjectDTO.builder()
          .type(auditLog.firstObject().getType().toString())
          .info(auditValuesMapToDto(auditLog.firstObject().getValues()))
          .build());
    }
    if (auditLog.secondObject() != null) {
      objectDTOList.add(AuditObjectDTO.builder()
          .type(auditLog.secondObject().getType().toString())
          .info(auditValuesMapToDto(auditLog.secondObject().getValues()))
          .build());
    }
    if (!objectDTOList.isEmpty()) {
      builder = builder.objects(objectDTOList);
    }

    // An empty or null newValues map leaves newValues unset rather than setting an empty list.
    if (auditLog.newValues() != null && !auditLog.newValues().isEmpty()) {
      builder = builder.newValues(auditValuesMapToDto(auditLog.newValues()));
    }
    return builder.build();
  }

  /**
   * Returns the path ordered root first. For point C whose parent is B, whose parent is A, the
   * result is [A, B, C].
   */
  private List<AuditPointDTO> auditPointToDto(AuditPoint auditPoint) {
    Objects.requireNonNull(auditPoint);
    LinkedList<AuditPointDTO> result = new LinkedList<>();
    toDtoListRecursive(auditPoint, result);
    return result;
  }

  /**
   * Each call prepends the current point and then recurses into its parent, so the farthest
   * ancestor ends up at the head. Recursion stops at a null parent, and its depth equals the chain
   * length.
   */
  private void toDtoListRecursive(@Nullable AuditPoint auditPoint, LinkedList<AuditPointDTO> result) {
    if (auditPoint == null) {
      return;
    }
    AuditPointDTO dto = AuditPointDTO.builder()
        .type(auditPoint.getType().toLocalizedString())
        .name(auditPoint.getName())
        .build();
    // Prepending reverses the child-to-parent walk order.
    result.addFirst(dto);
    toDtoListRecursive(auditPoint.getParent(), result);
  }

  private List<AuditValueDTO> auditValuesMapToDto(AuditValuesMap values) {
    Objects.requireNonNull(values);
    // Entries keep the order of getList(). Stream.toList returns an unmodifiable list.
    return values.getList().stream()
        .map(it -> AuditValueDTO.builder()
            .key(it.fieldName())
            .value(it.auditValue().value())
            .quoted(it.auditValue().quoted())
            .build())
        .toList();
  }
}

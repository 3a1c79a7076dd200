package com.zennenia.tc.adminui.dbservice.customupdate387;

import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;

public class CustomUpdate387 {

  /**
   * Runs only when the KEYGUARD_ENABLED global is non-zero; otherwise no role is read or changed.
   */
  public static void execute(SqlConnection connection) throws Exception {
    if (Globals.get().getInt("KEYGUARD_ENABLED") != 0) {
      updatePersonalStorageFlagInRoles(connection);
    }

  }

  /**
   * Устанавливает для ролей флаг "Доступ к персональному хранилищу" (USER_T_PERSONAL_STORAGE) при условии, что для роли
   * установлено "Запись в персональное хранилище" (USER_T_PERSONAL), и сохраняет изменённые роли.
   *
   * @param connection не null
   */
  private static void updatePersonalStorageFlagInRoles(SqlConnection connection) throws Exception {
    RolesRepositoryForUpdate387 rolesRepository = new RolesRepositoryForUpdate387();
    for (RoleItemForUpdate387 item : rolesRepository.getAll()) {
      // Roles that already have the storage grant are skipped, so only changed roles are written
      // and running the update again does nothing.
      if (item.getGrantValue("USER_T_PERSONAL") && !item.getGrantValue("USER_T_PERSONAL_STORAGE")) {
        item.addGrantValue("USER_T_PERSONAL_STORAGE");
        rolesRepository.updateRole(connection, item);
      }
    }
  }

}

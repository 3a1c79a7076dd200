/*
 * Builds command lines for MySQL tools found in the root path's server folder. They connect as
 * root to the local server, through a named pipe or on port 3305. The password from the users
 * config is added unless the caller already passed one, and the caller's arguments always come
 * last.
 */
package com.zennenia.tc.adminui.dbservice;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.Common;
import com.zennenia.tc.db.DbUsersCfg;
import com.zennenia.tc.db.MysqlHelper;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.tools.PassTools;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class MysqlExeHelper {

  public static ProcessBuilder createProcessBuilder(final String exeName, final List<String> args) {
    if (AppTypeHolder.getAppType() != AppTypeHolder.AppType.ADMIN_UI
      && AppTypeHolder.getAppType() != AppTypeHolder.AppType.ADMIN_UI_CMD
    ) {
      Common.fatalErrorNoOwner("ASSERT: trying to run mysql.exe/mysqldump.exe not from admin-ui context");
    }

    final var xDbUsersCfg = new DbUsersCfg();
    xDbUsersCfg.loadFromCfg();

    final Vector<String> argList = new Vector<>();
    argList.add(Common.getRootPath() + "/server/" + exeName);
    // raise the client packet limit to 256 MB
    argList.add("--max_allowed_packet=268435456");
    if (MysqlHelper.get().useNamedPipe()) {
      argList.add("--protocol=PIPE");
      argList.add("--socket=" + MysqlHelper.get().getNamedPipeName());
    } else {
      argList.add("--port=3305");
    }
    argList.add("--user=root");
    // An explicit "--password=" argument from the caller takes priority. Otherwise the stored
    // password is escaped for backslashes before double quotes and for double quotes, then
    // appended as "-p<pass>", or left out when it is empty.
    if (Arrays.stream(args.toArray()).noneMatch(arg -> arg.toString().startsWith("--password="))) {
      var pass = PassTools.escapeBackSlashBeforeDoubleQuote(xDbUsersCfg.getPass(SqlConnection.DbmsType.INTERNAL_MYSQL));
      pass = PassTools.escapePassDoubleQuote(pass);
      if (!pass.isEmpty()) {
        argList.add("-p" + pass);
      }
    }
    argList.addAll(args);
    return new ProcessBuilder(argList);
  }

  /**
   * Convenience overload that wraps the varargs in a fixed-size list.
   */
  public static ProcessBuilder createProcessBuilder(final String exeName, final String... args) {
    return createProcessBuilder(exeName, Arrays.asList(args));
  }

}

/*
 * Holds two kinds of helper. convertConf moves old configuration settings into Globals and server
 * records. createInstance and createInstanceCOM create the application or COM-connector object for
 * a platform version, and try the newest platform first when the version is not one of the three
 * known values.
 */
package com.zennenia.tc.reports.onec;

import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.orm.provider.OneC8Servers.OneC8Server;
import com.zennenia.tc.db.orm.provider.OneC8Servers.OneC8ServersProvider;
import com.jacob.activeX.ActiveXComponent;

public class OnecTools {
    /**
     * Each setting it migrates is reset afterwards, so repeating the call changes nothing further.
     */
    public static void convertConf(){
        boolean bV77Disabled = Configuration.get().getValueBoolean("OnecV77.Disabled");
        boolean bV81Disabled = Configuration.get().getValueBoolean("OnecV81.Disabled");
        String connStr = Configuration.get().getValue("OnecV81.ConnectionString");

        if (bV77Disabled) {
            Globals.get().setInt("ONECV77_ENABLED", 0);
            Configuration.get().setValueBoolean("OnecV77.Disabled", false);
            Configuration.get().flush();
        }
        // When this flag was set, the connection string is left in place here. Because the flag is
        // reset to false, the next call sees the string and migrates it.
        if (bV81Disabled) {
            Configuration.get().setValueBoolean("OnecV81.Disabled", false);
            Configuration.get().flush();
        }
        if (connStr != null && connStr.length()>0
                && !bV81Disabled)
        {
            Configuration.get().setValue("OnecV81.ConnectionString", "");
            Configuration.get().flush();

            // A string already held by any server record, compared exactly, is not added again.
            long count = OneC8ServersProvider.getInstance().getAll().stream()
                    .filter(e -> e.connectionString.equals(connStr))
                    .count();

            if (count < 1) {
                try {
                    // The new record gets id -1, automatic platform detection, ZUP version SECOND
                    // and the APPLICATION component; an error while creating it is ignored.
                    OneC8ServersProvider.getInstance().create(new OneC8Server( 
                            -1, 
                            "",
                            connStr,
                            "AUTO",
                            "SECOND",
                            "APPLICATION", 0));
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * A known version tries only its own ProgID and returns null if that fails. Any other value
     * tries V83, V82 and V81 in that order, so a null version on a machine with only 8.2 yields
     * the V82 object.
     */
    static ActiveXComponent createInstance(OnecPlatform platformVer) {
        if ( platformVer == OnecPlatform.V8_1 ) {
            try {
                return new ActiveXComponent("V81.Application");
            } catch (Exception exc) {
            }
            return null;
        } else if ( platformVer == OnecPlatform.V8_2 ) {
            try {
                return new ActiveXComponent("V82.Application");
            } catch (Exception exc) {
            }
            return null;
        } else if ( platformVer == OnecPlatform.V8_3 ) {
            try {
                return new ActiveXComponent("V83.Application");
            } catch (Exception exc) {
            }
            return null;
        }

        try {
            return new ActiveXComponent("V83.Application");
        } catch (Exception exc) {
        }

        try {
            return new ActiveXComponent("V82.Application");
        } catch (Exception exc) {
        }

        try {
            return new ActiveXComponent("V81.Application");
        } catch (Exception exc) {
        }

        return null;
    }

    /**
     * Follows the same selection and fallback order as createInstance, using the COMConnector
     * ProgIDs.
     */
    static ActiveXComponent createInstanceCOM(OnecPlatform platformVer) {
        if ( platformVer == OnecPlatform.V8_1 ) {
            try {
                return new ActiveXComponent("V81.COMConnector");
            } catch (Exception exc) {
            }
            return null;
        } else if ( platformVer == OnecPlatform.V8_2 ) {
            try {
                return new ActiveXComponent("V82.COMConnector");
            } catch (Exception exc) {
            }
            return null;
        } else if ( platformVer == OnecPlatform.V8_3 ) {
            try {
                return new ActiveXComponent("V83.COMConnector");
            } catch (Exception exc) {
            }
            return null;
        }

        try {
            return new ActiveXComponent("V83.COMConnector");
        } catch (Exception exc) {
        }

        try {
            return new ActiveXComponent("V82.COMConnector");
        } catch (Exception exc) {
        }

        try {
            return new ActiveXComponent("V81.COMConnector");
        } catch (Exception exc) {
        }

        return null;
    }
}

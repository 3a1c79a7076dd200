/*
 * Picks and creates an Onec implementation from stored server records. createInstance(id) reads
 * one record, fills defaults and chooses the class by its ZUP version. The no-argument form tries
 * every record in turn and then falls back to the 7.7 implementation.
 */
package com.zennenia.tc.reports.onec;

import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.orm.provider.OneC8Servers.OneC8Server;
import com.zennenia.tc.db.orm.provider.OneC8Servers.OneC8ServersProvider;
import com.zennenia.tc.param.ZupVer;
import com.zennenia.tc.param.Onec8ParamsEditPanel.OnecComponentType;
import com.zennenia.tc.reports.fw.ReportingException;

public class OnecFactory {
    /**
     * Tries the configured 8.x servers in order and returns the first instance created; connection
     * errors are ignored. If none succeeds, the 7.7 instance is returned when ONECV77_ENABLED is
     * non-zero. Otherwise the result is null.
     */
    public static Onec createInstance() throws ReportingException {
        for (OneC8Server server : OneC8ServersProvider.getInstance().getAll()) {
            try {
                Onec r = createInstance(server.id);
                if (r != null) {
                    return r;
                }
            } catch (ReportingException ignored) {
            }
        }

        if (Globals.get().getInt("ONECV77_ENABLED") != 0) {
            Onec r = Onec77.createInstance();
            if (r != null) {
                return r;
            }
        }
        return null;
    }
    /**
     * An id above -1 selects a stored 8.x server, -1 selects the 7.7 implementation when enabled,
     * and any lower id returns null.
     */
    public static Onec createInstance(int id) throws ReportingException {
        String onec8connString = null;
        OnecPlatform platformVer = null;
        ZupVer zupVer = null;
        OnecComponentType onecComponentType = null;

        if (id>-1) {
            OneC8Server server = OneC8ServersProvider.getInstance().get(id);
            if (server != null) {
                // An empty or null zupVersion defaults to THIRD and an empty or null componentType
                // defaults to APPLICATION, so a record with both blank yields Onec8Zup3 over the
                // application object. An unrecognised stored name makes valueOf throw
                // IllegalArgumentException, which is not a ReportingException.
                String sZupVer = server.zupVersion;
                String sComponentType = server.componentType;

                onec8connString = server.connectionString;
                platformVer = OnecPlatform.getByDbField(server.platformVersion);
                zupVer = ZupVer.valueOf((sZupVer != null && !sZupVer.isEmpty()) ? sZupVer : ZupVer.THIRD.name());
                onecComponentType = OnecComponentType.valueOf((sComponentType != null && !sComponentType.isEmpty()) ? sComponentType : OnecComponentType.APPLICATION.name());
            }

            // A missing record leaves the connection string null, and a version other than THIRD
            // or SECOND leaves r null; both end in a null result.
            if (onec8connString != null) {
                Onec r = null;
                if (ZupVer.THIRD.equals(zupVer)) {
                    r = Onec8Zup3.createInstance(platformVer, onec8connString, onecComponentType);
                } else if (ZupVer.SECOND.equals(zupVer)) {
                    r = Onec81.createInstance(platformVer, onec8connString, onecComponentType);
                }
                if (r != null) {
                    return r;
                }
            }
        } else if (id == -1 && Globals.get().getInt("ONECV77_ENABLED") != 0) {
            Onec r = Onec77.createInstance();
            if (r != null) {
                return r;
            }
        }
        return null;
    }
}

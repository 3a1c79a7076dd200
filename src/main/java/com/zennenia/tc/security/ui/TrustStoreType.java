/*
 * Enumerates the trust store kinds offered by the dialog. Each kind can be restricted to certain
 * OS types, lists its file extensions and gives a localized label.
 */
package com.zennenia.tc.security.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.OsType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public enum TrustStoreType {
    /**
     * DEFAULT and JKS have no OS restriction. WINDOWS_ROOT is offered only on Windows.
     */
    DEFAULT, WINDOWS_ROOT(OsType.WINDOWS),
    JKS {
        @Override
        public String[] getSupportedFileExtensions() {
            return new String[]{"jks"};
        }
    },
    /**
     * Because of this restriction, Windows lists DEFAULT, WINDOWS_ROOT and JKS, while Linux lists
     * DEFAULT, JKS and PKCS12.
     */
    PKCS12(OsType.LINUX, OsType.MACINTOSH) {
        @Override
        public String[] getSupportedFileExtensions() {
            return new String[]{"p12", "pfx"};
        }
    };

    /**
     * Null means the type is offered on every OS.
     */
    private final Set<OsType> osTypes;

    TrustStoreType() {
        this.osTypes = null;
    }

    TrustStoreType(OsType... osTypes) {
        this.osTypes = new HashSet<>(Arrays.asList(osTypes));
    }

    /**
     * Types that do not override this return an empty array.
     */
    public String[] getSupportedFileExtensions() {
        return new String[0];
    }

    /**
     * The resource key is built from the constant name, so renaming a constant needs a matching
     * resource entry.
     */
    @Override
    public String toString() {
        return Common.getStr("SecurityParametersDialog.TrustStoreType." + name());
    }

    /**
     * Results keep declaration order.
     */
    public static TrustStoreType[] getSupportedTypes() {
        OsType currentOsType = Common.getOsType();
        return Arrays
                .stream(values())
                .filter(it -> it.osTypes == null || it.osTypes.contains(currentOsType))
                .toArray(TrustStoreType[]::new);
    }
}
